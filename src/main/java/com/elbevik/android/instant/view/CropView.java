/*
 * Overlay view that darkens an image outside a movable, resizable crop rectangle. When it is
 * focusable in touch mode, it also draws handles and the crop's size in source pixels. The first
 * draw that finds imageRect empty measures the target given to setView and seeds cropRect. After
 * that, touch events move the whole rectangle or drag its edges, kept within imageRect.
 * setRealWidth supplies the source image width, so scale can convert on-screen pixels to image
 * pixels, and setMode picks the default aspect for targets that are not images.
 */
package com.elbevik.android.instant.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class CropView extends ImageView {
	/**
	 * Crop area in this view's coordinates. getCropRect returns this same object, so callers see
	 * later drags.
	 */
	private final Rect cropRect = new Rect();
	
	/**
	 * When non-negative, the initial 500x500 crop is placed with this point as its top-left
	 * corner; -1 centres the crop on the image.
	 */
	private int focusX = -1;
	private int focusY = -1;
	/**
	 * Source pixels per on-screen pixel, used for the size labels and the 4 MP limit. It stays 1
	 * until realWidth is set and the image is measured.
	 */
	private float scale = 1;
	private View target;

	/**
	 * 0 moves the whole rectangle; 1 to 8 name the grabbed handle clockwise from top-left: 1
	 * top-left, 2 top, 3 top-right, 4 right, 5 bottom-right, 6 bottom, 7 bottom-left, 8 left.
	 */
	private int dragMode = 0;
	private float lastX, lastY;
	private int strokeColor =  Color.GREEN;
	/**
	 * 1 gives a 3:4 default crop for targets that are not ImageViews; any other value gives a
	 * square.
	 */
	private int mode = 0;
	private int realWidth;
	/**
	 * On-screen area of the shown image; the crop is kept inside it and the mask covers it.
	 */
	private Rect imageRect = new Rect();
	private final Path maskPath = new Path();
	private final Paint maskPaint = new Paint();

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Translucent black fill for the area outside the crop.
        maskPaint.setColor(0x6f000000);
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	public final Rect getCropRect() {
		return cropRect;
	}
	
	@Override
	public void getDrawingRect(Rect outRect) {
		if (target == null) {
			super.getDrawingRect(outRect);
		} else {
			target.getDrawingRect(outRect);
			outRect.top += target.getTop();
			outRect.bottom += target.getTop();
			outRect.left += target.getLeft();
			outRect.right += target.getLeft();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Get bitmap rectangle
		if (target instanceof ImageView) {
			// Measured only while imageRect is empty, so later draws keep the computed rectangle
			// and the user's crop.
			if (imageRect.isEmpty()) {
				if (target != null && target instanceof ImageView) {
					// The target's drawable must be a BitmapDrawable. A null drawable leaves
					// imageRect empty, and measurement is tried again on the next draw.
					BitmapDrawable bitmapDrawable = (BitmapDrawable) ((ImageView)target).getDrawable();
					if (bitmapDrawable != null) {
						Bitmap bitmap = bitmapDrawable.getBitmap();
						Transformation transformation = new Transformation();
						Animation animation = target.getAnimation();
						Matrix matrix = ((ImageView) target).getImageMatrix();
						float[] values = new float[9];
						float[] tmp = new float[9];
	
						// If rotation has been done, inverse height/width value
						boolean inverseRot = false;
						float fitScale = 0;
						if (animation != null && matrix != null) {
							matrix.getValues(values);
							animation.getTransformation(System.currentTimeMillis(), transformation);
							transformation.getMatrix().getValues(tmp);
							// An animation X scale below 1 in magnitude marks the target as
							// rotated, so the bitmap's height lies across the view.
							if (Math.abs(tmp[Matrix.MSCALE_X]) < 1) {
								// Fit factor: for a 600 px tall bitmap in a 1080 px wide view, fitScale
								// is 1.8.
								fitScale = getWidth() / (float)bitmap.getHeight();
								inverseRot = true;
							}
						}
	
						if (inverseRot) {
							// Rotated case: the bitmap is centred with its sides swapped and
							// scaled by fitScale. For a 400x500 bitmap with this view and the
							// target both 1000x1600, fitScale is 2, and the rect spans 1000 wide
							// by 800 tall with its top at 400.
							imageRect.left = (int) (target.getMeasuredWidth() - (bitmap.getHeight() * fitScale)) / 2;
							imageRect.right = (int) (imageRect.left + (bitmap.getHeight() * fitScale));
							imageRect.top = (int) ((target.getMeasuredHeight() - (bitmap.getWidth() * fitScale)) / 2);
							imageRect.bottom = (int) (imageRect.top + (bitmap.getWidth() * fitScale));
						} else {
							// Otherwise the bitmap is taken as drawn unscaled and centred in the
							// target.
							imageRect.left = (target.getMeasuredWidth() - bitmap.getWidth()) / 2;
							imageRect.right = imageRect.left + bitmap.getWidth();
							imageRect.top = (target.getMeasuredHeight() - bitmap.getHeight()) / 2;
							imageRect.bottom = imageRect.top + bitmap.getHeight();
						}
						int width = imageRect.right - imageRect.left;
						int height = imageRect.bottom - imageRect.top;
	
						// Init crop rect
						int centerX = focusX >= 0 ? focusX + 250 : imageRect.centerX();
						int centerY = focusY >= 0 ? focusY + 250 : imageRect.centerY();
						cropRect.left = centerX - 250;
						cropRect.right = centerX + 250;
						cropRect.top = centerY - 250;
						cropRect.bottom = centerY + 250;
	
						// scale maps the on-screen width to realWidth, and in the rotated case the
						// on-screen height holds the source width. Example: realWidth 4000 over a
						// 1000-wide rect gives scale 4.
						if (inverseRot && realWidth > 0 && height != 0) {
							scale = realWidth / (float)height;
						} else if (realWidth > 0 && width != 0) {
							scale = realWidth / (float)width;
						}
					}
				}
			}
		} else if (cropRect.isEmpty()) {
			getDrawingRect(imageRect);
			// For other targets the crop covers the short side, centred: square, or 3:4 in mode 1.
			// Example: a width of 800 gives a height of 600. Like imageRect above, it is set once,
			// so later draws keep the user's changes.
			if (imageRect.width() > imageRect.height()) {
				cropRect.top = imageRect.top;
				cropRect.bottom = imageRect.bottom;
				if (mode == 1) {
					// Integer maths: an 800x600 area in mode 1 gives a 450-wide crop starting 175
					// in from the left.
					cropRect.left = (imageRect.width() - (imageRect.height() * 3 / 4)) / 2 + imageRect.left;
					cropRect.right = cropRect.left + (imageRect.height() * 3 / 4);
				} else {
					cropRect.left = (imageRect.width() - imageRect.height()) / 2 + imageRect.left;
					cropRect.right = cropRect.left + imageRect.height();
				}
			} else {
				cropRect.left = imageRect.left;
				cropRect.right = imageRect.right;
				if (mode == 1) {
					cropRect.top = (imageRect.height() - (imageRect.width() * 3 / 4)) / 2 + imageRect.top;
					cropRect.bottom = cropRect.top + (imageRect.width() * 3 / 4);
				} else {
					cropRect.top = (imageRect.height() - imageRect.width()) / 2 + imageRect.top;
					cropRect.bottom = cropRect.top + imageRect.width();
				}
			}
		}

        // The mask is the image rectangle with the crop rectangle cut out. Under the even-odd rule
        // the inner area is covered twice and stays unpainted.
        maskPath.reset();
        maskPath.moveTo(imageRect.left, imageRect.top);
        maskPath.lineTo(imageRect.right, imageRect.top);
        maskPath.lineTo(imageRect.right, imageRect.bottom);
        maskPath.lineTo(imageRect.left, imageRect.bottom);
        maskPath.close();
        maskPath.moveTo(cropRect.left, cropRect.top);
        maskPath.lineTo(cropRect.right, cropRect.top);
        maskPath.lineTo(cropRect.right, cropRect.bottom);
        maskPath.lineTo(cropRect.left, cropRect.bottom);
        maskPath.close();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(maskPath, maskPaint);

		// Handles and labels appear only when the view is focusable in touch mode, the same flag
		// that gates touch handling.
		if (isFocusableInTouchMode()) {
			// Draw crop view
			Paint paint = new Paint();
			Path path = new Path();
			paint.setColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(10);

			// Eight 20-pixel marks: an L at each corner and a short bar at the middle of each
			// edge.
			path.moveTo(cropRect.left, cropRect.top + 20);
			path.lineTo(cropRect.left, cropRect.top);
			path.lineTo(cropRect.left + 20, cropRect.top);

			path.moveTo(cropRect.centerX() - 20, cropRect.top);
			path.lineTo(cropRect.centerX() + 20, cropRect.top);

			path.moveTo(cropRect.right - 20, cropRect.top);
			path.lineTo(cropRect.right, cropRect.top);
			path.lineTo(cropRect.right, cropRect.top + 20);

			path.moveTo(cropRect.right, cropRect.centerY() - 20);
			path.lineTo(cropRect.right, cropRect.centerY() + 20);

			path.moveTo(cropRect.right, cropRect.bottom - 20);
			path.lineTo(cropRect.right, cropRect.bottom);
			path.lineTo(cropRect.right - 20, cropRect.bottom);

			path.moveTo(cropRect.centerX() + 20, cropRect.bottom);
			path.lineTo(cropRect.centerX() - 20, cropRect.bottom);

			path.moveTo(cropRect.left + 20, cropRect.bottom);
			path.lineTo(cropRect.left, cropRect.bottom);
			path.lineTo(cropRect.left, cropRect.bottom - 20);
			
			path.moveTo(cropRect.left, cropRect.centerY() - 20);
			path.lineTo(cropRect.left, cropRect.centerY() + 20);

			canvas.drawPath(path, paint);
			
			// Labels show the crop in source pixels. At scale 4, a 500x500 crop reads 2000 px by
			// 2000 px and 4.00 MP.
			int widthInPixel = (int)((cropRect.right - cropRect.left) * scale);
			int heightInPixel = (int)((cropRect.bottom - cropRect.top) * scale);
			String width = widthInPixel + " px";
			String height = heightInPixel + " px";
			String resolution = String.format("%.2f", (double)(widthInPixel * heightInPixel) / 1000000) + " MP";
			
			float px = cropRect.centerX();
			float py = cropRect.top + 20;
			float mx = cropRect.left + 20;
			float my = cropRect.centerY();
			float rx = cropRect.centerX();
			float ry = cropRect.bottom - 20;
			
			Paint textPaint = new Paint();
			textPaint.setColor(strokeColor);
			Rect bounds = new Rect();
			textPaint.getTextBounds(width, 0, width.length(), bounds);
			canvas.drawText(width, px - bounds.centerX(), py, textPaint);
			Rect boundsHeight = new Rect();
			textPaint.getTextBounds(height, 0, height.length(), boundsHeight);
			// The height label is drawn turned a quarter turn counterclockwise about the left
			// edge's midpoint, and save/restore keeps the later text upright.
			canvas.save();
			canvas.rotate(-90f, mx, my);
			canvas.drawText(height, mx - boundsHeight.centerX(), my, textPaint);
			canvas.restore();
			Rect rbounds = new Rect();
			textPaint.getTextBounds(resolution, 0, resolution.length(), rbounds);
			canvas.drawText(resolution, rx - rbounds.centerX(), ry, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false when the view is not focusable in touch mode, and for actions other than
		// down and move. Up needs no reset, because the next down recomputes dragMode.
		boolean processed = true;
		
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		if (isFocusableInTouchMode()) {
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				lastX = x;
				lastY = y;
				boolean horizontal = false, vertical = false;
				boolean left = false, top = false;
				
				// Compute drag mode
				if (x > cropRect.left - 30 && x < cropRect.left + 30) {
					horizontal = true;
					left = true;
				} else if (x > cropRect.right - 30 && x < cropRect.right + 30) {
					horizontal = true;
					left = false;
				}
				if (y > cropRect.top - 30 && y < cropRect.top + 30) {
					vertical = true;
					top = true;
				} else if (y > cropRect.bottom - 30 && y < cropRect.bottom + 30) {
					vertical = true;
					top = false;
				}
				if (horizontal && vertical) {
					if (left && top) {
						dragMode = 1;
					} else if (left) {
						dragMode = 7;
					} else if (top) {
						dragMode = 3;
					} else {
						dragMode = 5;
					}
				} else if (horizontal) {
					if (left) {
						dragMode = 8;
					} else {
						dragMode = 4;
					}
				} else if (vertical) {
					if (top) {
						dragMode = 2;
					} else {
						dragMode = 6;
					}
				} else {
					dragMode = 0;
				}
	
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (dragMode != 0) {
					int left = cropRect.left;
					int top = cropRect.top;
					int right = cropRect.right;
					int bottom = cropRect.bottom;
					
					switch (dragMode) {
					case 1:
					case 7:
					case 8:
						// The new left edge works out to x - 30, so the edge sits 30 pixels left
						// of the finger. Likewise right becomes x + 30, top becomes y - 30 and
						// bottom becomes y + 30.
						left -= (int) (cropRect.left - x) + 30;
						break;
					default:
						break;
					}
					switch (dragMode) {
					case 3:
					case 4:
					case 5:
						right -= (int) (cropRect.right - x) - 30;
						break;
					default:
						break;
					}
					switch (dragMode) {
					case 1:
					case 2:
					case 3:
						top -= (int) (cropRect.top - y) + 30;
						break;
					default:
						break;
					}
					switch (dragMode) {
					case 5:
					case 6:
					case 7:
						bottom -= (int) (cropRect.bottom - y) - 30;
						break;
					default:
						break;
					}
	
					// Each dragged edge is clamped to imageRect.
					if (left < imageRect.left) {
						left = imageRect.left;
					}
					if (top < imageRect.top) {
						top = imageRect.top;
					}
					
					if (right > imageRect.right) {
						right = imageRect.right;
					}
					if (bottom > imageRect.bottom) {
						bottom = imageRect.bottom;
					}
					
					int height = bottom - top;
					int width = right - left;

					boolean modified = false;
					// The new rectangle is applied only if its size in source pixels is at least
					// 4,000,000. Otherwise the rectangle stays put and the handles turn red. At
					// scale 4 this limit is a 500x500 on-screen crop; at scale 1 it is 2000x2000.
					if ((width * scale) * (height * scale) >= 4000000) {
						modified = true;
						strokeColor = Color.GREEN;
					} else {
						strokeColor = Color.RED;
					}

					if (modified) {
						cropRect.left = left;
						cropRect.right = right;
						cropRect.top = top;
						cropRect.bottom = bottom;
					}
					invalidate(cropRect);
				} else {
					// Moving: the finger's change since the last event shifts the centre. The
					// centre is then clamped so the whole rectangle stays inside imageRect.
					// Example: with lastX 300 and x 320, tx is -20 and the rect moves 20 pixels
					// right.
					int tx = (int) (lastX - x);
					int ty = (int) (lastY - y);
					int width = cropRect.right - cropRect.left;
					int height = cropRect.bottom - cropRect.top;

					int centerX = cropRect.centerX() - tx;
					int centerY = cropRect.centerY() - ty;

					if (centerX - width / 2 < imageRect.left) {
						centerX = imageRect.left + width / 2;
					} else if (centerX + width / 2 > imageRect.right) {
						centerX = imageRect.right - width / 2;
					}
					if (centerY - height / 2 < imageRect.top) {
						centerY = imageRect.top + height / 2;
					} else if (centerY + height / 2 > imageRect.bottom) {
						centerY = imageRect.bottom - height / 2;
					}

					// An odd width or height comes back one smaller, since width / 2 is truncated:
					// 501 becomes 500.
					cropRect.left = centerX - width / 2;
					cropRect.right = centerX + width / 2;
					cropRect.top = centerY - height / 2;
					cropRect.bottom = centerY + height / 2;

					invalidate(cropRect);
				}
	
				// Kept for both branches, so the next move measures from this event.
				lastX = x;
				lastY = y;
				
				break;
			default:
				processed = false;
				break;
			}
		} else {
			processed = false;
		}
		
		return processed;
	}

	/**
	 * Read only when the crop is first seeded for a target that is not an ImageView, so it must be
	 * set before the first draw.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Width of the source image in pixels. It must be set before the image is first measured, or
	 * scale stays 1.
	 */
	public void setRealWidth(int realWidth) {
		this.realWidth = realWidth;
	}
	
	/**
	 * An ImageView target has its bitmap measured; any other target is used whole through
	 * getDrawingRect.
	 */
	public void setView(View target) {
		this.target = target;
	}
}
