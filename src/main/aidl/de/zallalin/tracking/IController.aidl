package de.zallalin.tracking;

import de.zallalin.tracking.IStatusListener;

interface IController {
	void startLogger();
	void stopLogger();
	boolean getStatus();
	void addListener(IStatusListener listener);
	void removeListener(IStatusListener listener);
}
