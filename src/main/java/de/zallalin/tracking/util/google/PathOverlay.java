/*
 * Keeps the track as GeoPoints in the order they were added. On each non-shadow draw pass it
 * projects them to pixels and strokes them as one translucent line with round joins. Runs of
 * points outside the view are skipped and split the line into separate subpaths, so no segment is
 * drawn towards a point off screen. Points are only ever appended, and every draw projects all of
 * them again, so panning or zooming needs no other update.
 */
package de.zallalin.tracking.util.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * The track on a Google MapView, drawn as util.osm.PathOverlay draws it on an OSM MapView.
 */
public class PathOverlay extends Overlay {

	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	Paint paint = new Paint();

	public PathOverlay(int color, Context context) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStrokeWidth(5);
		// Must follow setColor, which also sets alpha from the color value.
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
		// The shadow pass draws nothing. Fewer than two points could give at most a single moveTo,
		// which strokes nothing.
		if (shadow || points.size() < 2)
			return;

		Projection pj = mapView.getProjection();
		Path p = new Path();
		Rect screenRect = new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
		// Points within 20 px of the left edge count as off screen.
		screenRect.left += 20;

		Point curPoint = new Point();
		boolean neededAMove = false;

		for (int i = 0; i < points.size(); i++) {
			pj.toPixels(points.get(i), curPoint);

			// An off-screen point breaks the line, so the next visible point starts a new subpath.
			if (!screenRect.contains(curPoint.x, curPoint.y)) {
				neededAMove = false;
				continue;
			}
			if (!neededAMove) {
				p.moveTo(curPoint.x, curPoint.y);
				neededAMove = true;
			} else {
				p.lineTo(curPoint.x, curPoint.y);
			}
		}

		// The path is empty when every point was off screen.
		if (!p.isEmpty()) {
			canvas.drawPath(p, this.paint);
		}
	}
}
