package com.telvono.parkeasy_android.custom_view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image fits the view at first, zooms up to 4x with a pinch and pans with a
 * drag. The image never leaves a gap at an edge it can cover, and stays centred on an axis where
 * it is smaller than the view.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    // 1 is the fitted size
    private float zoom = 1f;
    private PointF lastTouch = new PointF();

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the super constructor calls this before the fields exist
        if (imageMatrix != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        // The drag follows the centre of the fingers that stay down.
        int liftedIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int fingers = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == liftedIndex)
                continue;
            x += event.getX(i);
            y += event.getY(i);
            fingers++;
        }
        if (fingers == 0)
            return true;
        x /= fingers;
        y /= fingers;

        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            imageMatrix.postTranslate(x - lastTouch.x, y - lastTouch.y);
            applyMatrix();
        }
        lastTouch.set(x, y);
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        zoom = 1f;
        imageMatrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
        setImageMatrix(imageMatrix);
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(edgeCorrection(bounds.left, bounds.right, getWidth()),
                edgeCorrection(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    /**
     * The shift that centres an image side shorter than the view, or closes a gap at either end.
     */
    private static float edgeCorrection(float start, float end, int viewSize) {
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }
}
