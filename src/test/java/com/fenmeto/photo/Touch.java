/*
 * Sends touch gestures to a view, one MotionEvent per call, with a finger pointer for each (x, y)
 * pair. send builds and dispatches a single event; drag, twoFingers and tap string sends into
 * whole gestures that start with ACTION_DOWN and end with ACTION_UP. downTime is set on each
 * ACTION_DOWN and shared by every later event of that gesture.
 */
package com.fenmeto.photo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * A finger or two on a view, as the touch screen reports them: each call sends one event with a
 * pointer for each (x, y) pair given.
 */
final class Touch {
	private final View view;
	/**
	 * Set on each ACTION_DOWN and given to every event of that gesture, as MotionEvent expects.
	 */
	private long downTime;

	Touch(View view) {
		this.view = view;
	}

	Touch send(int action, float... xy) {
		// Each pointer takes two values; an odd value at the end is ignored.
		int count = xy.length / 2;
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture comes a second after the last, so that two taps are not a double tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0 and 1 in the order of the pairs, so each finger keeps its id from
			// one event to the next.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		// The second finger is the one that comes down or lifts in a pointer action.
		int pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
				? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
		// The event time is the current uptime, which idleFor has moved on for a new gesture; no
		// meta keys or buttons, precision 1, device 0 and no edge flags.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), pointerAction, count,
				properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled right after dispatch, so a view under test must not keep it.
		event.recycle();
		return this;
	}

	/** One finger down at the first point, moved through the others, and lifted at the last. */
	Touch drag(float... xy) {
		send(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			send(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		// With a single pair no moves are sent, so tap is a DOWN and an UP at one point.
		return send(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Two fingers down at the first two points, moved to each next pair, and lifted. */
	Touch twoFingers(float... xys) {
		send(MotionEvent.ACTION_DOWN, xys[0], xys[1]);
		send(MotionEvent.ACTION_POINTER_DOWN, xys[0], xys[1], xys[2], xys[3]);
		// Each step of four values moves both fingers together.
		for (int i = 4; i < xys.length; i += 4) {
			send(MotionEvent.ACTION_MOVE, xys[i], xys[i + 1], xys[i + 2], xys[i + 3]);
		}
		// last is the start of the final two points: POINTER_UP still reports both fingers there,
		// and UP then lifts the first finger at its final point.
		int last = xys.length - 4;
		send(MotionEvent.ACTION_POINTER_UP, xys[last], xys[last + 1], xys[last + 2], xys[last + 3]);
		return send(MotionEvent.ACTION_UP, xys[last], xys[last + 1]);
	}

	Touch tap(float x, float y) {
		return drag(x, y);
	}
}
