package de.zallalin.tracking;

interface IStatusListener {
	void onStatusChanged(boolean status);
}
