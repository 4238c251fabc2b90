/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a device library that no
 * registry serves: only the members this project calls. It keeps its overlays and draws them over
 * a plain background through a Web Mercator projection; it loads and renders no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int TILE_SIZE = 256;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite;
	int zoomLevel = 1;
	GeoPoint center = new GeoPoint(0, 0);

	/**
	 * Unlike the add-on, this stub needs no API key in the attributes and does not require a
	 * MapActivity as its context.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/** The stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		final double worldSize = TILE_SIZE * Math.pow(2, zoomLevel);
		final double centerX = worldX(center, worldSize), centerY = worldY(center, worldSize);
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(worldX(in, worldSize) - centerX + getWidth() / 2.0);
				out.y = (int) Math.round(worldY(in, worldSize) - centerY + getHeight() / 2.0);
				return out;
			}
		};
	}

	private static double worldX(GeoPoint p, double worldSize) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
	}

	private static double worldY(GeoPoint p, double worldSize) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF2E4A2E : 0xFFEEEEE0);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, true);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
