/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a device library that no
 * registry serves: only the members this project calls. Not a map renderer.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
