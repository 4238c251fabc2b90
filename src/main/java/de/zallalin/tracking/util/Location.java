package de.zallalin.tracking.util;

/**
 * An Android location carrying an extra height; Long.MIN_VALUE there means no height.
 */
public class Location extends android.location.Location {
	private long heigh;
	
	public Location(android.location.Location location, long heigh) {
		super(location);
		this.heigh = heigh;
	}
	
	public long getHeight() { return heigh; }
		
}
