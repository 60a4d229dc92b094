/*
 * An image view that drives its ImageView through a matrix built from one zoom and one
 * translation, both in view pixels. Touches go to a pinch detector that zooms about the fingers'
 * focus. A drag pans by the finger's movement. Every change ends in updateMatrix, which clamps the
 * translation against the view and bitmap sizes before setting the matrix. getZoomedRect turns the
 * same state back into the visible fraction of the bitmap.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap the user zooms with a pinch and pans with a one-finger drag. The zoom
 * is the scale from bitmap pixels to view pixels. An image smaller than the view stays centred on
 * that axis; a larger one never shows a gap at its edges.
 */
public class TouchImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	/**
	 * Both limits start at 1, so zoom stays fixed at 1 until a caller sets them.
	 */
	private float mMinZoom = 1f;
	private float mMaxZoom = 1f;
	private float mZoom = 1f;
	/**
	 * The view position of the bitmap's top-left corner, in view pixels.
	 */
	private float mTranslateX;
	private float mTranslateY;
	/**
	 * The finger position from the previous touch event, used to turn moves into pan deltas.
	 */
	private float mLastX;
	private float mLastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomAbout(mZoom * detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
	}

	/**
	 * Shows the bitmap at zoom 1, centred, forgetting the previous position.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mZoom = 1f;
		// Before layout the view size is 0 and this offset is negative. onSizeChanged re-clamps
		// it. For example, a 400-pixel bitmap gets -200 now, then 300 once the view is 1000 wide.
		mTranslateX = bitmap == null ? 0f : (getWidth() - bitmap.getWidth()) / 2f;
		mTranslateY = bitmap == null ? 0f : (getHeight() - bitmap.getHeight()) / 2f;
		super.setImageBitmap(bitmap);
		updateMatrix();
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Zooms about the view's centre, within the minimum and maximum zoom.
	 */
	public void setZoom(float zoom) {
		zoomAbout(zoom, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * The visible part of the bitmap, as fractions of its width and height, within 0 and 1.
	 */
	public RectF getZoomedRect() {
		if (mBitmap == null) {
			// With no bitmap, an empty rect is returned.
			return new RectF();
		}
		float width = mBitmap.getWidth() * mZoom;
		float height = mBitmap.getHeight() * mZoom;
		// For example, a 640-pixel-wide bitmap at zoom 1.5 is 960 pixels wide. With a translation
		// of -240 in a 480-pixel view, left is 240/960 = 0.25 and right is 720/960 = 0.75.
		return new RectF(clampFraction(-mTranslateX / width), clampFraction(-mTranslateY / height),
				clampFraction((getWidth() - mTranslateX) / width),
				clampFraction((getHeight() - mTranslateY) / height));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event, including those the drag below ignores.
		mScaleDetector.onTouchEvent(event);
		// The drag follows the first finger still down, so lifting a finger does not make it jump.
		int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
				&& event.getActionIndex() == 0 ? 1 : 0;
		float x = event.getX(index);
		float y = event.getY(index);
		// Moves during a pinch do not pan. mLast is still updated, so the pan resumes from the
		// current finger position without a jump.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
			mTranslateX += x - mLastX;
			mTranslateY += y - mLastY;
			updateMatrix();
		}
		mLastX = x;
		mLastY = y;
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	private void zoomAbout(float zoom, float focusX, float focusY) {
		// The requested zoom is clamped first. The translation below then uses the clamped value.
		float newZoom = Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
		// Keeps the bitmap point under the focus fixed, using the old mZoom, so mZoom must be
		// updated only afterwards. For example, at zoom 1, translation 0 and focus 100, zooming to
		// 2 gives translation -100, and bitmap x 100 stays at view x 100.
		mTranslateX = focusX - (focusX - mTranslateX) * newZoom / mZoom;
		mTranslateY = focusY - (focusY - mTranslateY) * newZoom / mZoom;
		mZoom = newZoom;
		updateMatrix();
	}

	/**
	 * Keeps the image centred or its edges outside the view, then shows it through the matrix.
	 */
	private void updateMatrix() {
		// getDrawable can still be null when no bitmap has reached the superclass. The matrix is
		// then left unchanged.
		if (mBitmap == null || getDrawable() == null) {
			return;
		}
		// Clamping runs on every update, so any later zoom or view size corrects a translation
		// that was out of range.
		mTranslateX = clampTranslation(mTranslateX, getWidth(), mBitmap.getWidth() * mZoom);
		mTranslateY = clampTranslation(mTranslateY, getHeight(), mBitmap.getHeight() * mZoom);
		// The drawable's own size can differ from the bitmap's by the screen density.
		mMatrix.setScale(mZoom * mBitmap.getWidth() / getDrawable().getIntrinsicWidth(),
				mZoom * mBitmap.getHeight() / getDrawable().getIntrinsicHeight());
		mMatrix.postTranslate(mTranslateX, mTranslateY);
		setImageMatrix(mMatrix);
	}

	private static float clampTranslation(float translation, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			// Content no larger than the view is centred. For example, 400 in 1000 gives 300.
			return (viewSize - contentSize) / 2f;
		}
		// Larger content is kept from leaving a gap. For example, content 960 in a 480 view allows
		// translations from -480 to 0.
		return Math.max(viewSize - contentSize, Math.min(0f, translation));
	}

	private static float clampFraction(float fraction) {
		return Math.max(0f, Math.min(1f, fraction));
	}
}
