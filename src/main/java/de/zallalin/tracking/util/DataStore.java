/*
 * Keeps a rolling window of recent fixes and decides from it whether the device has started or
 * stopped moving. Each add widens the height range and flips the motion state when the speed
 * crosses the barrier. It then drops fixes older than the interval and recomputes the range if a
 * dropped fix held an extreme. check4Start and check4Stop read the motion state, its last change
 * time and the height spread, and clear resets all of them.
 */
package de.zallalin.tracking.util;

import android.util.Log;

import java.util.ArrayList;

class DataStore extends ArrayList<Location> {
    private static final long serialVersionUID = -8588281472511821943L;
    /**
     * Window length in milliseconds, and also how long a motion state must last for start or stop
     * to fire.
     */
    private long interval = 60000;                // used barrire 1 min
	private float speedBarrier = 10;           //km/h
	private long heightBarrier = 30;              //m
	private long heightBarrierStop = 10;          //m
	/**
	 * Extremes of the known heights in the window; the sentinel values mean no height has been
	 * seen yet.
	 */
	long maxHeight = Long.MIN_VALUE;
	long minHeight = Long.MAX_VALUE;
	boolean isInMotion = false;
	long lastChangeTime = System.currentTimeMillis();

	private void removeOldData(long time) {
		int rmIndex = -1; boolean recalib = false;
		for (int i = 0 ; i < this.size() ; i++) {
		    Location location = get(i);
		    if (location.getTime() < time -  interval ) {
		        if (!recalib && (location.getHeight() == maxHeight 
		        	|| location.getHeight() == minHeight)) 
		        		recalib = true;	
		        rmIndex = i;  
		    }
        }
		// removeRange drops indices 0 to rmIndex, so fixes must arrive in ascending time order; a
		// rescan of the rest is needed only when a dropped fix held the max or min.
		if (rmIndex >= 0)        
			removeRange(0, rmIndex + 1);
		if (recalib) {
            maxHeight = Long.MIN_VALUE;
            minHeight = Long.MAX_VALUE;
			for (Location l: this)
				setMinMax(l);
		}
	}

	private void setMinMax(Location l) {
		final long height = l.getHeight();
		if (height != Long.MIN_VALUE) {
			maxHeight = maxHeight > height ? maxHeight : height;
			minHeight = minHeight < height ? minHeight : height;
		}		
	}

	@Override
	public boolean add(Location location) {
		setMinMax(location);
		boolean rv = super.add(location);
		// Speed is in m/s, so 3 m/s gives 10.8 km/h, above the 10 km/h barrier, and counts as
		// moving.
		final boolean isMoving = location.getSpeed() * 3.6f > speedBarrier;
		if ( isInMotion ^ isMoving) {
			isInMotion = isMoving;
			lastChangeTime = location.getTime();
		} 
        removeOldData(location.getTime());
		return rv;
	}

	@Override
	public void clear() {
		maxHeight = Long.MIN_VALUE;
		minHeight = Long.MAX_VALUE;
		lastChangeTime = System.currentTimeMillis();
		isInMotion = false;
		super.clear();
	}
	
	public boolean check4Start(long currentTime) {
		boolean rv = false;
		if (isInMotion && currentTime - lastChangeTime > interval) {
			rv = true;
		} else if (maxHeight - minHeight > heightBarrier) {
			rv = true;
		}
		Log.i("check4Start", "return: " + rv + " / Height diff: " +
				(maxHeight - minHeight) + " Barrier:" + heightBarrier + ", isInMotion: " + isInMotion + " until: " + 
				(currentTime - lastChangeTime) / 1000);
		return rv;
	}
	
	public boolean check4Stop(long currentTime) {
		boolean rv = false;
		if (!isInMotion) {
			// Stop needs no motion for over a minute and a height spread below 10 m.
			if (currentTime - lastChangeTime > interval && (maxHeight - minHeight) < heightBarrierStop) {
				rv = true;
			}
		}
		Log.i("check4Stop", "return: " + rv + " / Height diff: " +
				(maxHeight - minHeight) + " Barrier:" + heightBarrierStop + ", isInMotion: " + isInMotion + " until: " + 
				(currentTime - lastChangeTime) / 1000);
		return rv;

	}

}
