package com.brirevio.android.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame drawn over a CropImageView. The frame and the image bounds are kept in bitmap
 * coordinates; the matrix maps them to the view.
 */
public class HighlightView {
    /** Hit results of getHit: the edges near the point (combined), or the inside. */
    public static final int GROW_NONE = 0;
    /**
     * Edge flags are single bits so getHit can OR two of them for a corner; MOVE never combines
     * with them.
     */
    public static final int GROW_LEFT_EDGE = 1;
    public static final int GROW_RIGHT_EDGE = 1 << 1;
    public static final int GROW_TOP_EDGE = 1 << 2;
    public static final int GROW_BOTTOM_EDGE = 1 << 3;
    public static final int MOVE = 1 << 4;

    /** How close to an edge, in view pixels, a touch grabs it. */
    private static final float HYSTERESIS = 20F;
    /** The smallest frame side, in view pixels. */
    private static final float MIN_SIZE = 25F;
    private static final int SHADE_COLOR = 0x88000000;

    private final View mContext;
    private final Matrix mMatrix = new Matrix();
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mImageRect;
    private RectF mCropRect;
    private boolean mCircle;
    private boolean mMaintainAspectRatio;
    private float mAspectRatio;
    private boolean mFocus;

    /**
     * @param context the view the frame is drawn on, invalidated when the frame changes
     */
    public HighlightView(View context) {
        mContext = context;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3F);
        mOutlinePaint.setColor(0xFFFF8A00);
    }

    /**
     * Sets the bitmap-to-view matrix (copied), the image bounds and the initial frame in bitmap
     * coordinates, whether the frame is an oval and whether resizing keeps its aspect ratio.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        mMatrix.set(m);
        mImageRect = new RectF(imageRect);
        mCropRect = new RectF(cropRect);
        mCircle = circle;
        mMaintainAspectRatio = maintainAspectRatio;
        // Fixed here from the initial frame; growBy holds width / height at this value when the
        // ratio is kept.
        mAspectRatio = mCropRect.width() / mCropRect.height();
    }

    /** Replaces the bitmap-to-view matrix, e.g. after the view was laid out again, and redraws. */
    void setMatrix(Matrix m) {
        mMatrix.set(m);
        mContext.invalidate();
    }

    public void setFocus(boolean focus) {
        mFocus = focus;
    }

    public boolean hasFocus() {
        return mFocus;
    }

    /** The frame in bitmap pixels, rounded. */
    public Rect getCropRect() {
        // Each edge rounds on its own. E.g. left 0.5, right 10.4 gives width 9, while the float
        // width 9.9 would round to 10.
        return new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top), Math.round(mCropRect.right),
                Math.round(mCropRect.bottom));
    }

    /** The frame in view coordinates. */
    private RectF getDrawRect() {
        RectF r = new RectF(mCropRect);
        mMatrix.mapRect(r);
        return r;
    }

    /** Darkens everything outside the frame and outlines the frame. */
    public void draw(Canvas canvas) {
        RectF r = getDrawRect();
        Path frame = new Path();
        if (mCircle) {
            frame.addOval(r, Path.Direction.CW);
        } else {
            frame.addRect(r, Path.Direction.CW);
        }
        // The clip confines the shade to the outside. Restoring before the outline matters: its
        // stroke straddles the frame edge, and the inner half would be clipped away. clipOutPath
        // needs API 26.
        canvas.save();
        canvas.clipOutPath(frame);
        canvas.drawColor(SHADE_COLOR);
        canvas.restore();
        canvas.drawPath(frame, mOutlinePaint);
    }

    /**
     * What the view point (x, y) touches: a combination of GROW_*_EDGE flags when it is within
     * HYSTERESIS of edges (the nearer one of two opposite edges), else MOVE when it is inside the
     * frame, else GROW_NONE.
     */
    public int getHit(float x, float y) {
        RectF r = getDrawRect();
        int hit = GROW_NONE;
        // Side edges count only within the frame's height widened by HYSTERESIS, so a point far
        // above or below the frame does not grab them.
        if (y > r.top - HYSTERESIS && y < r.bottom + HYSTERESIS) {
            float left = Math.abs(x - r.left);
            float right = Math.abs(x - r.right);
            // On a frame narrower than twice HYSTERESIS, both edges are near; the closer one wins,
            // the left one on a tie. E.g. 30 px wide, point 10 px from the left: left only.
            if (left < HYSTERESIS && left <= right) {
                hit |= GROW_LEFT_EDGE;
            } else if (right < HYSTERESIS) {
                hit |= GROW_RIGHT_EDGE;
            }
        }
        if (x > r.left - HYSTERESIS && x < r.right + HYSTERESIS) {
            float top = Math.abs(y - r.top);
            float bottom = Math.abs(y - r.bottom);
            if (top < HYSTERESIS && top <= bottom) {
                hit |= GROW_TOP_EDGE;
            } else if (bottom < HYSTERESIS) {
                hit |= GROW_BOTTOM_EDGE;
            }
        }
        // Near an edge, even inside the frame, resizing wins over moving.
        if (hit == GROW_NONE && r.contains(x, y)) {
            hit = MOVE;
        }
        return hit;
    }

    /**
     * Applies a drag of (dx, dy) view pixels to what getHit returned: MOVE moves the frame, edge
     * flags resize it so that the dragged edges follow the finger.
     */
    public void handleMotion(int hit, float dx, float dy) {
        if (hit == MOVE) {
            moveBy(dx, dy);
        } else if (hit != GROW_NONE) {
            // Dragging the left or top edge outwards gives a negative delta, so it is negated to
            // mean growth.
            float growX = (hit & GROW_LEFT_EDGE) != 0 ? -dx : (hit & GROW_RIGHT_EDGE) != 0 ? dx : 0;
            float growY = (hit & GROW_TOP_EDGE) != 0 ? -dy : (hit & GROW_BOTTOM_EDGE) != 0 ? dy : 0;
            growBy(growX, growY);
        }
    }

    /** Moves the frame by (dx, dy) view pixels, keeping it within the image. */
    public void moveBy(float dx, float dy) {
        float scale = getScale();
        mCropRect.offset(dx / scale, dy / scale);
        keepInside(mCropRect);
        mContext.invalidate();
    }

    /**
     * Grows the frame by dx view pixels on the left and on the right and by dy on the top and on
     * the bottom (negative values shrink it). With a kept aspect ratio, dx (or dy when dx is 0)
     * decides the size. The frame stays within the image and at least MIN_SIZE on each side.
     */
    public void growBy(float dx, float dy) {
        float scale = getScale();
        // The bitmap size that shows as MIN_SIZE view pixels.
        float minSide = MIN_SIZE / scale;
        // Twice the delta, since the frame grows about its centre and each edge, the dragged one
        // included, then moves by dx.
        float width = mCropRect.width() + 2 * dx / scale;
        float height = mCropRect.height() + 2 * dy / scale;
        if (mMaintainAspectRatio) {
            if (dx == 0) {
                // A purely vertical drag derives the width from the new height.
                width = height * mAspectRatio;
            }
            // The largest width whose height, width / ratio, still fits the image. E.g. image 400
            // x 300, ratio 2: min(400, 600) = 400, height 200.
            float maxWidth = Math.min(mImageRect.width(), mImageRect.height() * mAspectRatio);
            // This lower bound keeps the shorter side at least minSide. E.g. ratio 2: width at
            // least 2 * minSide, height at least minSide.
            width = clamp(width, minSide * Math.max(1F, mAspectRatio), maxWidth);
            height = width / mAspectRatio;
        } else {
            width = clamp(width, minSide, mImageRect.width());
            height = clamp(height, minSide, mImageRect.height());
        }
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        // Resized about the old centre, then shifted back if that pushed an edge past the image.
        mCropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
        keepInside(mCropRect);
        mContext.invalidate();
    }

    /** The bitmap-to-view scale of the matrix. */
    private float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Only the x scale is read, so the matrix is taken as unrotated, with equal scales on both
        // axes.
        return values[Matrix.MSCALE_X];
    }

    /** Shifts r back into the image rect; r is no larger than it. */
    private void keepInside(RectF r) {
        // Each term is nonzero only when that side sticks out. E.g. image 0..100, frame -10..40:
        // dx = 10 + 0, and the frame becomes 0..50.
        float dx = Math.max(mImageRect.left - r.left, 0) + Math.min(mImageRect.right - r.right, 0);
        float dy = Math.max(mImageRect.top - r.top, 0) + Math.min(mImageRect.bottom - r.bottom, 0);
        r.offset(dx, dy);
    }

    /** value limited to [min, max]; max wins when min exceeds it. */
    private static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
