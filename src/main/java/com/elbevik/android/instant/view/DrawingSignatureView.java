/*
 * Signature pad. Each finger stroke is collected as points and shown live as a smoothed curve; on
 * lift it is frozen into a Path appended to the stroke list. onDraw paints all finished paths,
 * then the stroke in progress. During a stroke, a dirty rectangle around the latest movement
 * limits redraws. setSignature swaps in a stored path list, and getPaths returns the live list, so
 * the caller shares it with this view.
 */
package com.elbevik.android.instant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingSignatureView extends View {

	private final Paint paint = new Paint();
	/**
	 * Finished strokes; setSignature replaces this list rather than copying into it.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Points of the stroke in progress, emptied when the stroke ends or is cancelled.
	 */
	private final ArrayList<SignaturePoint> points = new ArrayList<SignaturePoint>();
	/**
	 * Dirty area of the latest move, widened by historical samples.
	 */
	private final RectF bounds = new RectF();
	private float lastX;
	private float lastY;
	
	public DrawingSignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(10));
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(4f);
	}
	
	/**
	 * Path builder
	 * @param points {@link SignaturePoint} list
	 * @return {@link Path}
	 */
    private static Path buildPath(ArrayList<SignaturePoint> points) {
    	Path path = new Path();
    	
    	// Path building
    	if (points.size() > 1) {
    		SignaturePoint prev = null;
    		for (SignaturePoint p : points) {
    			// indexOf matches by identity here, since SignaturePoint does not override equals,
    			// so each point finds its own index.
    			int index = points.indexOf(p);
    			if (index == 0) {
    				path.moveTo(p.x, p.y);
    			} else if (prev != null) {
    				// Curves run through the midpoints of neighbouring samples, with each sample
    				// as the control point. The first segment is a straight line, and a final line
    				// reaches the last sample. Example: (0,0), (10,0), (10,10) give lineTo(5,0),
    				// quadTo(10,0,10,5), lineTo(10,10).
    				float ex = (prev.x + p.x) / 2;
    				float ey = (prev.y + p.y) / 2;
    				if (index == 1) {
        				path.lineTo(ex, ey);
    				} else {
    					path.quadTo(prev.x, prev.y, ex, ey);
    				}
    			}
    			prev = p;
    		}
    		if (prev != null) {
    			path.lineTo(prev.x, prev.y);
    		}
    	}
    	
    	return path;
    }
	
    private SignaturePoint newPoint(float x, float y) {
    	SignaturePoint point = new SignaturePoint();
		point.x = x;
		point.y = y;
		
		return point;
    }
    
    /**
     * Refresh history
     * @param event Touch event
     */
    private void addHistory(MotionEvent event) {
    	// Samples batched into this move event are added before its current point, keeping the
    	// stroke in time order, and they widen bounds.
    	int size = event.getHistorySize();
    	for (int i = 0 ; i < size ; i++) {
    		float x = event.getHistoricalX(i);
    		float y = event.getHistoricalY(i);
    		// Min/max computing
    		if (x < bounds.left) {
    			bounds.left = x;
    		} else if (x > bounds.right) {
    			bounds.right = x;
    		}
    		if (y < bounds.top) {
    			bounds.top = y;
    		} else if (y > bounds.bottom) {
    			bounds.bottom = y;
    		}
    		SignaturePoint sp = new SignaturePoint();
    		sp.x = x;
    		sp.y = y;
    		points.add(sp);
    	}
    }
    
    /**
     * Min/max bounds computing
     * @param x X coord
     * @param y y coord
     */
    private void updateBounds(float x, float y) {
		// Bounds start as the segment from the previous event to this one, and addHistory then
		// widens them.
		bounds.left = Math.min(lastX, x);
		bounds.right = Math.max(lastX, x);
		bounds.top = Math.min(lastY, y);
		bounds.bottom = Math.max(lastY, y);
    }
    
    public final ArrayList<Path> getPaths() {
		return paths;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Path path : paths) {
			canvas.drawPath(path, paint);
		}
		// The unfinished stroke is rebuilt from its points on every draw.
		canvas.drawPath(buildPath(points), paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float eventX = event.getX();
		float eventY = event.getY();
		boolean refresh = false;
		boolean handled = false;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			SignaturePoint point = newPoint(eventX, eventY);
    		// Down starts a stroke without a redraw; nothing shows until the first move.
    		points.add(point);
    		lastX = eventX;
    		lastY = eventY;
    		handled = true;
			break;
		case MotionEvent.ACTION_MOVE:
			updateBounds(eventX, eventY);
            addHistory(event);
            point = newPoint(eventX, eventY);
    		points.add(point);
    		handled = true;
    		refresh = true;
			break;
		case MotionEvent.ACTION_UP:
			updateBounds(eventX, eventY);
            addHistory(event);
            point = newPoint(eventX, eventY);
    		points.add(point);
    		// Lift turns the points into a finished path and clears them for the next stroke.
    		paths.add(buildPath(points));
    		points.clear();
    		handled = true;
    		refresh = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A stroke taken over by a parent is dropped.
			points.clear();
			handled = true;
			invalidate();
		}
		
		if (refresh) {
			// Redraws only the dirty area, padded by 2 pixels, which is half the 4-pixel stroke
			// width.
			invalidate((int)(bounds.left - 2), (int)(bounds.top - 2),
					(int)(bounds.right + 2), (int)(bounds.bottom + 2));
			lastX = eventX;
			lastY = eventY;
		}
		
		// Down, move, up and cancel are all consumed; only other actions reach the superclass.
		return handled ? handled : super.onTouchEvent(event);
	}

	/**
	 * Replace existing signature by a new one
	 * @param paths signature paths, ignored when null
	 */
	public void setSignature(ArrayList<Path> paths) {
		if (paths != null) {
			this.paths = paths;
			invalidate();
		}
	}

	/**
	 * Plain coordinate holder. It has no equals override, so list lookups compare identity.
	 */
	final class SignaturePoint {
		float x;
		float y;
		
		@Override
		public final String toString() {
			return x + ", " + y;
		}
	}
}
