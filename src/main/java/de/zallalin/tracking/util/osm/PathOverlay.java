/*
 * Draws a track line on an osmdroid map from GeoPoints added through addPoint. On each draw the
 * points are projected to pixels in insertion order, and consecutive visible points are joined
 * into one Path.
 */
package de.zallalin.tracking.util.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PathOverlay extends Overlay {

	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	Paint paint = new Paint();

	public PathOverlay(int color, Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(5);
		// setColor also replaces the alpha channel, so alpha must be set after it.
		paint.setAlpha(90);
	}
	

	public Paint getPaint() {
		return paint;
	}

	public void addPoint(GeoPoint p) {
		points.add(p);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || points == null || points.size() < 2)
			return;

		MapView.Projection pj = mapView.getProjection();

		Path p = new Path();

		// The left edge is pulled in by 20 pixels, so points in that strip count as off-screen.
		Rect screenRect = mapView.getScreenRect(null);
		screenRect.left += 20;

		Point curPoint = new Point();
		boolean neededAMove = false;

		for (int i = 0; i < points.size(); i++) {
			pj.toPixels(points.get(i), curPoint);

			// An off-screen point ends the current sub-path, so a lone visible point between two
			// hidden ones only gets a moveTo and draws nothing.
			if (!screenRect.contains(curPoint.x, curPoint.y)) {
				neededAMove = false;
				continue;
			}

			// in screen - do we need to move first?
			if (!neededAMove) {
				p.moveTo(curPoint.x, curPoint.y);
				neededAMove = true;
			} else {
				p.lineTo(curPoint.x, curPoint.y);
			}
		}

		if (!p.isEmpty()) {
			canvas.drawPath(p, this.paint);
		}

	}

}
