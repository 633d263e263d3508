package com.elbevik.android.instant.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elbevik.android.instant.R;

/**
 * View that only fills the region outside of its padded inner rect
 */
public class TransparentView extends View {

    /** Android drawing rect */
    private final Rect drawingRect;

    /** Drawing rect */
    private final Rect paddedRect;

    /** Drawing path of the outer frame */
    private final Path path;

    /** Paint object */
    private final Paint paint;

    /**
     * Default
     * 
     * @param context
     *            Associated context
     * @param attributes
     *            Associated attributes
     */
    public TransparentView(Context context, AttributeSet attributes) {
        super(context, attributes);

        final Resources resources = context.getResources();
        int colorRef = R.color.black; // default

        // Search for optional attributes
        for (int i = 0; i < attributes.getAttributeCount(); i++) {
            final String attribute = attributes.getAttributeName(i);
            if (attribute.equals("outerColor")) {
                colorRef = attributes.getAttributeResourceValue(i, R.color.black);
            }
        }

        // Layout params from the attributes
        setLayoutParams(new LinearLayout.LayoutParams(context, attributes));

        // Initialize drawing
        this.drawingRect = new Rect();
        this.paddedRect = new Rect();

        // Use for the outer
        this.path = new Path();

        // Use for painting
        this.paint = new Paint();
        this.paint.setColor(resources.getColor(colorRef));
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * On drawing job
     * 
     * @param canvas
     *            Associated canvas
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The padded rect is rebuilt on every draw so that size or padding changes take effect.
        getDrawingRect(this.drawingRect);
        this.paddedRect.left = this.drawingRect.left + getPaddingLeft();
        this.paddedRect.top = this.drawingRect.top + getPaddingTop();
        this.paddedRect.right = this.drawingRect.right - getPaddingRight();
        this.paddedRect.bottom = this.drawingRect.bottom - getPaddingBottom();

        // Draw outer rect
        path.reset();
        path.moveTo(this.drawingRect.left, this.drawingRect.top);
        path.lineTo(this.drawingRect.right, this.drawingRect.top);
        path.lineTo(this.drawingRect.right, this.drawingRect.bottom);
        path.lineTo(this.drawingRect.left, this.drawingRect.bottom);
        path.close();

        // Draw inner area
        path.moveTo(this.paddedRect.left, this.paddedRect.top);
        path.lineTo(this.paddedRect.right, this.paddedRect.top);
        path.lineTo(this.paddedRect.right, this.paddedRect.bottom);
        path.lineTo(this.paddedRect.left, this.paddedRect.bottom);
        path.close();

        // Shape
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, paint);
    }
}
