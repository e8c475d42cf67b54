package com.lti.trucam2printrelay.CustomUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Picture view that the user zooms with two fingers and pans with one, within the picture's
 * bounds. The zoom stays while new pictures are set, until resetZoom().
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;

    // The user's zoom and pan, applied on top of fitting the picture into the view
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] v = new float[9];
                zoomMatrix.getValues(v);
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, v[Matrix.MSCALE_X] * detector.getScaleFactor()));
                float factor = zoom / v[Matrix.MSCALE_X];
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        applyMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on panning from the finger that stays down
                index = index == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    /** Back to the whole picture. */
    public void resetZoom() {
        zoomMatrix.reset();
        applyMatrix();
    }

    /**
     * The part of the current picture that the view shows at the present zoom, cut from the
     * picture's own bitmap at its own resolution; the whole picture when not zoomed.
     */
    public Bitmap getZoomedImageFromSource() {
        Drawable drawable = getDrawable();
        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF shown = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(shown);
        shown.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        float toSourceX = (float) source.getWidth() / drawable.getIntrinsicWidth();
        float toSourceY = (float) source.getHeight() / drawable.getIntrinsicHeight();
        int left = Math.round(shown.left * toSourceX);
        int top = Math.round(shown.top * toSourceY);
        int width = Math.max(1, Math.min(source.getWidth() - left, Math.round(shown.width() * toSourceX)));
        int height = Math.max(1, Math.min(source.getHeight() - top, Math.round(shown.height() * toSourceY)));
        return Bitmap.createBitmap(source, left, top, width, height);
    }

    // Fits the picture into the view, then applies the zoom with the pan kept inside the picture.
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(picture, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        RectF fitted = new RectF();
        matrix.mapRect(fitted, picture);

        float[] v = new float[9];
        zoomMatrix.getValues(v);
        float zoom = v[Matrix.MSCALE_X];
        v[Matrix.MTRANS_X] = Math.max(fitted.right * (1 - zoom), Math.min(fitted.left * (1 - zoom), v[Matrix.MTRANS_X]));
        v[Matrix.MTRANS_Y] = Math.max(fitted.bottom * (1 - zoom), Math.min(fitted.top * (1 - zoom), v[Matrix.MTRANS_Y]));
        zoomMatrix.setValues(v);

        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }
}
