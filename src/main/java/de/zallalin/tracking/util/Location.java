/*
 * Adds a long height to an Android location; DataStore and Tracking treat Long.MIN_VALUE as no
 * height.
 */
package de.zallalin.tracking.util;

public class Location extends android.location.Location {
	private long height;
	
	public Location(android.location.Location location, long height) {
		super(location);
		this.height = height;
	}
	
	public long getHeight() { return height; }
		
}
