package com.brirevio.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows a bitmap fitted into the view with the crop frames drawn over it. Dragging inside the
 * focused frame moves it; dragging near its edges or corners resizes it.
 */
public class CropImageView extends ImageView {
    /** The frames drawn over the image. */
    public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

    /** Fits the bitmap into the view, centred. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user zoom and pan on top of the base matrix. */
    private final Matrix mSuppMatrix = new Matrix();
    /** Base then supp; guarded by itself as getImageMatrix may be called from other threads. */
    private final Matrix mDisplayMatrix = new Matrix();

    private Bitmap mBitmap;
    private HighlightView mMotionHighlightView;
    private int mMotionHit;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only with MATRIX does setImageMatrix decide how the image is drawn.
        setScaleType(ScaleType.MATRIX);
    }

    /** Adds a frame and redraws. */
    public void add(HighlightView hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    /** Shows bitmap fitted into the view; resetSupp also drops any zoom and pan. */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageRotateBitmapResetBase(new RotateBitmap(bitmap), resetSupp);
    }

    /** Shows the bitmap fitted into the view; resetSupp also drops any zoom and pan. */
    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap.getBitmap();
        // With no bitmap the image is cleared; the frames still get the matrix below.
        if (mBitmap == null) {
            setImageDrawable(null);
        } else {
            // One drawable pixel per bitmap pixel whatever the densities, so the matrix alone maps
            // bitmap to view coordinates.
            BitmapDrawable drawable = new BitmapDrawable(getResources(), mBitmap);
            drawable.setTargetDensity(mBitmap.getDensity());
            setImageDrawable(drawable);
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        updateMatrix();
    }

    /** The current bitmap-to-view matrix, as a copy. Safe to call from any thread. */
    @Override
    public Matrix getImageMatrix() {
        synchronized (mDisplayMatrix) {
            return new Matrix(mDisplayMatrix);
        }
    }

    /** The user zoom on top of the fitted image; 1 when not zoomed. */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // Only the x scale is read, as the zoom is taken to be the same on both axes.
        return values[Matrix.MSCALE_X];
    }

    /** Centres the image in the view along the chosen axes. */
    public void center(boolean horizontal, boolean vertical) {
        // Before layout the view size is 0 and there is nothing to centre.
        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // Measures where the bitmap lies in the view now, zoom and pan included.
        getImageMatrix().mapRect(rect);
        float dx = horizontal ? getWidth() / 2F - rect.centerX() : 0;
        float dy = vertical ? getHeight() / 2F - rect.centerY() : 0;
        // Added to supp, so it survives the base matrix being recomputed at layout.
        mSuppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is known only after layout, so the fit is redone on each one.
        updateMatrix();
    }

    /**
     * Recomputes the base matrix for the view size (once it is known) and applies base then supp
     * to the image and to every frame.
     */
    private void updateMatrix() {
        mBaseMatrix.reset();
        // With no bitmap or no size yet, the base stays the identity.
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            float w = mBitmap.getWidth();
            float h = mBitmap.getHeight();
            // View 1000 x 800 and bitmap 2000 x 1000 give scale 0.5: a 1000 x 500 image moved down
            // by 150.
            float scale = Math.min(getWidth() / w, getHeight() / h);
            mBaseMatrix.setScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
        }
        Matrix display = new Matrix(mBaseMatrix);
        // Supp is applied after base, so zoom and pan are in view coordinates.
        display.postConcat(mSuppMatrix);
        synchronized (mDisplayMatrix) {
            // Published under the lock for readers on other threads.
            mDisplayMatrix.set(display);
        }
        setImageMatrix(display);
        for (HighlightView hv : mHighlightViews) {
            // Frames use the same matrix as the image, so they stay aligned with it.
            hv.setMatrix(display);
        }
    }

    /** Draws the frames after the image. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : mHighlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                for (HighlightView hv : mHighlightViews) {
                    int hit = hv.getHit(x, y);
                    // Only a focused frame can be grabbed; the first one hit wins.
                    if (hv.hasFocus() && hit != HighlightView.GROW_NONE) {
                        mMotionHighlightView = hv;
                        mMotionHit = hit;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMotionHighlightView != null) {
                    // Moves by the change since the previous event.
                    mMotionHighlightView.handleMotion(mMotionHit, x - mLastX, y - mLastY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMotionHighlightView = null;
                break;
        }
        // Recorded for every event, so the first move is measured from the down.
        mLastX = x;
        mLastY = y;
        // Taking every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
