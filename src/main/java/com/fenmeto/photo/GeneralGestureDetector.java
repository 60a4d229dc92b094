/*
 * GestureDetector that also reports each finger-up event to its listener after normal gesture
 * handling, and exposes the listener's in-progress state.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GeneralGestureDetector extends GestureDetector {
	interface UpGestureListener extends OnGestureListener {
		void onUp(MotionEvent event);
		boolean isInProgress();
	}
	UpGestureListener mListener;

	public GeneralGestureDetector(Context context, UpGestureListener listener) {
		super(context, listener);
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final boolean result = super.onTouchEvent(ev);

		// Runs after super.onTouchEvent, so onUp comes after any gesture callbacks for this event.
		// Masking drops the pointer index, so only the last finger's ACTION_UP calls onUp, not
		// ACTION_POINTER_UP.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {
				mListener.onUp(ev);
			}
		}

		return result;
	}

	public boolean isInProgress() {
		return mListener.isInProgress();
	}
}
