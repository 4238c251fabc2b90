/*
 * Wraps the fix window and toggles a started flag whenever its start or stop check fires, passing
 * the new flag to each listener. add feeds a fix and asks check4Stop while started and check4Start
 * otherwise; setStarted forces the toggle only when the flag differs.
 */
package de.zallalin.tracking.util;

import java.util.ArrayList;

public class ObServer {

	private DataStore store = new DataStore();
	private ArrayList<ObServerStatusListener> list = new ArrayList<ObServerStatusListener>();
	boolean started = false;
	
	private void fireObServerStatusEvent() {
		for (ObServerStatusListener l :list) 
			l.onStatusChanged(started);
	}

	public void addListener(ObServerStatusListener listener) {
		list.add(listener);
	}
	
	public void removeListener(ObServerStatusListener listener) {
		list.remove(listener);
	}

	/**
	 * Listeners are told before the window is cleared, so getLocations inside onStatusChanged
	 * still returns the buffered fixes.
	 */
	private void startNow() {
		started = ! started;
		fireObServerStatusEvent();
		store.clear();
	}
	
	public void add(Location location) {
		store.add(location);
		boolean check =  started ? store.check4Stop(location.getTime()) : store.check4Start(location.getTime()) ;
		if (check) startNow();
	}
	
	public boolean isStarted() {
		return started;
	}

	public Location[] getLocations() {
		return store.toArray(new Location[0]);
	}

	public void setStarted(boolean started) {
		if (this.started ^ started) 
			startNow(); 
	}
	
	public interface ObServerStatusListener {
		void onStatusChanged(boolean status);
	}

}
