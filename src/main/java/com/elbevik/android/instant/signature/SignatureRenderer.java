/*
 * Renders stored signature strokes into a small alpha-only bitmap. The paths given through
 * setPaths are scaled from landscape screen size down to a 215-pixel-wide image and stroked in
 * thin black. setPaths must be called before renderThumbnail, which iterates the list.
 */
package com.elbevik.android.instant.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import com.elbevik.android.instant.ElbevikApp;

import java.util.ArrayList;

public final class SignatureRenderer {

	private ArrayList<Path> paths;
	
	public final Bitmap renderThumbnail(int width) {
		DisplayMetrics metrics = ElbevikApp.getInstance().getApplicationContext().getResources().getDisplayMetrics();
    	Paint paint = new Paint();
    	Matrix matrix = new Matrix();
    	
    	int screenRealWidth = metrics.widthPixels;
    	int screenRealHeight = metrics.heightPixels;
    	// The longer display side is taken as the width, so the scale matches a landscape drawing
    	// in either orientation. On a 1920x1080 screen the ratio is 215/1920, about 0.112, giving
    	// a 215x120 bitmap.
    	if (metrics.heightPixels > metrics.widthPixels) {
    		screenRealWidth = metrics.heightPixels;
    		screenRealHeight = metrics.widthPixels;
    	}
		// Thumbnail width is fixed, independent of the argument
		float ratio = 215f / screenRealWidth;
		Bitmap canvasBitmap = Bitmap.createBitmap(215, (int)(screenRealHeight * ratio), Bitmap.Config.ALPHA_8);
		Canvas bitmapCanvas = new Canvas(canvasBitmap);
    	
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(50));
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.5f);
		
		matrix.setScale(ratio, ratio);
		
		// Draw signature
		for (Path path : paths) {
			// Each path is copied before transforming, so the caller's paths keep their screen
			// coordinates.
			Path newPath = new Path(path);
			newPath.transform(matrix);
			bitmapCanvas.drawPath(newPath, paint);
		}
		
		return canvasBitmap;
	}
	
	public final ArrayList<Path> getPaths() {
		return paths;
	}

	public final void setPaths(ArrayList<Path> paths) {
		this.paths = paths;
	}
}
