/*
 * Extends the platform pinch detector with a two-finger twist that shares the same listener. Each
 * touch event first goes to the scale logic and then updates the twist state. That state is one
 * copied MotionEvent, taken when the listener accepts a twist beginning and recycled when the
 * twist ends. isInProgress reports either gesture, so callers can hold back other touch handling
 * while either runs.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A ScaleGestureDetector that also reports a two-finger twist. The twist starts when a second
 * finger comes down and ends when a finger lifts; each move reports the event that started it
 * beside the current one, both with two pointers.
 */
public class ScaleRotateGestureDetector extends ScaleGestureDetector {
	interface OnRotateGestureListener {
		boolean onRotateBegin(MotionEvent e);

		boolean onRotate(MotionEvent e1, MotionEvent e2);
	}

	private final OnRotateGestureListener mRotateListener;
	private MotionEvent mRotateBeginEvent;

	/**
	 * The type bound makes the caller pass one object that implements both listener interfaces, so
	 * it can be stored for both roles.
	 */
	public <L extends OnScaleGestureListener & OnRotateGestureListener> ScaleRotateGestureDetector(
			Context context, L listener) {
		super(context, listener);
		mRotateListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so pinch state stays current whatever the
		// twist logic does.
		boolean handled = super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the finger that brings the count to exactly two starts a twist. If a third
				// finger comes down, the current twist is not restarted.
				if (event.getPointerCount() == 2) {
					// Recycles any earlier begin event before a new one is taken, so none is
					// leaked.
					endRotate();
					if (mRotateListener.onRotateBegin(event)) {
						// The event is copied because the framework may reuse the original after
						// dispatch. The copy is kept only if the listener accepts the twist.
						mRotateBeginEvent = MotionEvent.obtain(event);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Needs at least two pointers, since the listener reads two fingers from both
				// events.
				if (mRotateBeginEvent != null && event.getPointerCount() >= 2) {
					handled |= mRotateListener.onRotate(mRotateBeginEvent, event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Any lifted finger ends the twist. For example, with three fingers down and one
				// lifted, no twist runs until a finger goes down again with two already down.
				endRotate();
				break;
		}

		return handled;
	}

	@Override
	public boolean isInProgress() {
		// A twist counts as in progress even when no pinch is.
		return super.isInProgress() || mRotateBeginEvent != null;
	}

	private void endRotate() {
		if (mRotateBeginEvent != null) {
			mRotateBeginEvent.recycle();
			mRotateBeginEvent = null;
		}
	}
}
