/*
 * Shows a drawable through an image matrix that the user can pan with one finger and pinch-zoom
 * with two. The scroll offsets mScreenDX and mScreenDY measure how far the image centre sits from
 * the view centre. The matrix is built by centring the image on the origin, scaling it, shifting
 * it by that offset and moving it to the view centre. Setup waits for the first draw after a
 * drawable is set, because it needs the view size and the drawable bounds. Each touch event
 * updates scale or offset and then rebuilds the matrix, clamping the offset to limits derived from
 * the current scale.
 */
package com.bradebex.vcemobileandroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bradebex.vcemobileandroid.R;

public class ZoomImageView extends ImageView {
    /**
     * Read from an integer resource. It serves both as the ratio of maximal scale to fit-to-view
     * scale and as the minimal finger distance, in pixels, for a pinch to count.
     */
    private final int mMaxScalingMultiplier = getContext().getResources().getInteger(R.integer.zoomImageView_maxScalingMultiplier);

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Cleared whenever a new drawable is set, so the next draw recomputes sizes, limits and scale.
     */
    private boolean mAlreadyInitialized = false;

    // image dimensions
    private int mImageWidth;
    private int mImageHeight;

    // half view dimensions
    private int mViewHalfWidth;
    private int mViewHalfHeight;

    // minimal scroll values, keeping the right and bottom image edges at the view edges
    private float mMinScreenDX = 0;
    private float mMinScreenDY = 0;

    // maximal scroll values, keeping the left and top image edges at the view edges
    private float mMaxScreenDX = 0;
    private float mMaxScreenDY = 0;

    // current and old scroll values
    private float mScreenDX;
    private float mScreenDY;
    private float mOldScreenDX;
    private float mOldScreenDY;

    // scale limits
    private float mMinScale;
    private float mMaxScale;

    // current scale, and the state saved when a gesture starts
    private float mScale;
    private float mOldDist;
    private float mOldScale;

    // the drag start point and the midpoint between two fingers when scaling starts
    private final PointF mTouchStartPoint = new PointF();
    private final PointF mMidPoint = new PointF();

    private final Matrix mImageMatrix = new Matrix();
    private final Matrix mTmpMatrix = new Matrix();

    private int mode = NONE;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Setup runs here rather than in a constructor because it needs the laid-out view size and
        // the drawable bounds.
        initialize();
        super.onDraw(canvas);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mAlreadyInitialized = false;

        super.setImageDrawable(drawable);
    }

    private void initialize() {
        if (!mAlreadyInitialized && getDrawable() != null) {
            mAlreadyInitialized = true;

            mImageWidth = 1;
            mImageHeight = 1;
            mScale = 1.0f;
            mMaxScreenDX = 0;
            mMaxScreenDY = 0;

            Rect bounds = getDrawable().getBounds();
            mImageWidth = bounds.width();
            mImageHeight = bounds.height();

            int width = getWidth();
            int height = getHeight();

            mViewHalfWidth = width / 2;
            mViewHalfHeight = height / 2;

            // Fit-to-view scale, for example 0.5 for a 960x800 image in a 480x800 view, since
            // min(480/960, 800/800) = 0.5; the maximum is this times the multiplier.
            mMinScale = Math.min((float)width / mImageWidth, (float)height / mImageHeight);
            mMaxScale = mMinScale * mMaxScalingMultiplier;

            // A small image is never enlarged at start: 240x400 in 480x800 fits at 2.0, but the
            // minimum and starting scale become 1.0, while the maximum stays 2.0 times the
            // multiplier.
            mMinScale = (mMinScale < 1.0f) ? mMinScale : 1.0f;
            mScale = mMinScale;

            updateMinMaxXY();
            updateMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A negative distance is stored because no pinch is active. Drag moves are
                // measured from this saved offset and start point, so each move sets an absolute
                // position rather than adding up deltas.
                saveState(-1);

                mTouchStartPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                float currentDist = spacing(event);
                // A second finger closer than the multiplier value does not start a zoom, and the
                // mode stays as it was.
                if (currentDist > mMaxScalingMultiplier) {
                    saveState(currentDist);
                    mode = ZOOM;
                    saveMidPoint(mMidPoint, event);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting either finger ends the gesture, and a finger still down does nothing
                // until a new down event.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    modifyPosition(event.getX() - mTouchStartPoint.x, event.getY() - mTouchStartPoint.y);

                } else if (mode == ZOOM) {
                    float currentDist = spacing(event);

                    if (currentDist > mMaxScalingMultiplier) {
                        // The ratio is taken against the distance saved when the pinch began and
                        // applied to the scale saved then, so the scale does not drift over many
                        // move events.
                        modifyScale(currentDist / mOldDist);
                    }
                }
                break;
        }

        // Every event, including those that change nothing, rebuilds the matrix and re-clamps the
        // scroll.
        updateMatrix();

        return true;
    }

    private void saveState(float oldDist) {
        mOldScreenDX = mScreenDX;
        mOldScreenDY = mScreenDY;
        mOldScale = mScale;
        mOldDist = oldDist;
    }

    private void modifyScale(float scaleSpan) {
        mScale = mOldScale * scaleSpan;

        if (mScale > mMaxScale) {
            mScale = mMaxScale;

        } else if (mScale < mMinScale) {
            mScale = mMinScale;
        }

        // Uses the clamped scale, so the offset moves only as much as the image actually grew or
        // shrank.
        float trueScaleSpan = mScale / mOldScale;

        float xDiff = mMidPoint.x - mViewHalfWidth;
        float yDiff = mMidPoint.y - mViewHalfHeight;

        float[] points = { mOldScreenDX, mOldScreenDY };

        mTmpMatrix.set(null);
        // Scales the old offset about the pinch midpoint, taken relative to the view centre, so
        // the image point under the fingers stays put. With a span of 2, a midpoint 100 px right
        // of centre and an old DX of 0, the new DX is 100 + (0 - 100) * 2 = -100.
        mTmpMatrix.postScale(trueScaleSpan, trueScaleSpan, xDiff, yDiff);
        mTmpMatrix.mapPoints(points);

        mScreenDX = points[0];
        mScreenDY = points[1];

        updateMinMaxXY();
    }

    private void updateMinMaxXY() {
        // With a half width of 240 and an image shown 1000 px wide, the minimum is 240 - 500 =
        // -260 and DX may range over [-260, 260]. If the image is shown 400 px wide, min(0, 40) =
        // 0 pins DX to 0, keeping the image centred.
        mMinScreenDX = Math.min(0f, mViewHalfWidth - mScale * mImageWidth * 0.5f);
        mMinScreenDY = Math.min(0f, mViewHalfHeight - mScale * mImageHeight * 0.5f);

        mMaxScreenDX = -mMinScreenDX;
        mMaxScreenDY = -mMinScreenDY;
    }

    private void modifyPosition(float tX, float tY) {
        mScreenDX = mOldScreenDX + tX;
        mScreenDY = mOldScreenDY + tY;
    }

    private void updateMatrix() {
        boundScroll();

        mImageMatrix.set(null);
        // Order matters, because each post call applies after the previous ones: centre the image
        // on the origin, scale about it, apply the scroll, then move to the view centre.
        mImageMatrix.postTranslate(-mImageWidth / 2, -mImageHeight / 2);
        mImageMatrix.postScale(mScale, mScale);
        mImageMatrix.postTranslate(mScreenDX, mScreenDY);
        mImageMatrix.postTranslate(mViewHalfWidth, mViewHalfHeight);

        setImageMatrix(mImageMatrix);
    }

    private void boundScroll() {
        if (mScreenDX > mMaxScreenDX) {
            mScreenDX = mMaxScreenDX;

        } else if (mScreenDX < mMinScreenDX) {
            mScreenDX = mMinScreenDX;
        }

        if (mScreenDY > mMaxScreenDY) {
            mScreenDY = mMaxScreenDY;

        } else if (mScreenDY < mMinScreenDY) {
            mScreenDY = mMinScreenDY;
        }
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Distance between the first two pointers; it is called only on pointer-down or in zoom
        // mode, when a second pointer exists.
        return FloatMath.sqrt(x * x + y * y);
    }

    private static void saveMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Average of the first two pointers, in view coordinates, written into the given point.
        point.set(x / 2, y / 2);
    }
}
