/*
 * SurfaceView that redraws on a background thread only when drawing is enabled and the content is
 * marked dirty. A delegate supplies the buffer size during measure, hears of size changes, and
 * provides the DrawingCommand list that is run in order each frame. The thread is made when the
 * surface is created, and it is stopped and joined when the surface is destroyed. setNeedsDisplay
 * and setShouldDraw set volatile flags, then wake the thread through a shared lock.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class EditorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = EditorSurfaceView.class.getName();

	private EditorSurfaceDelegate mEditorSurfaceDelegate;

	private SurfaceHolder mHolder;

	private DrawingThread mDrawingThread;

	/**
	 * The drawing thread reads both flags and draws a frame only when both are true.
	 */
	private volatile boolean shouldDraw = false;
	private volatile boolean isDirty = false;

	public void setShouldDraw(boolean shouldDraw) {
		this.shouldDraw = shouldDraw;
		Log.d(TAG, "shouldDraw = " + Boolean.toString(this.shouldDraw));

		// Marking dirty makes enabling draw repaint at once.
		if (this.shouldDraw && mDrawingThread != null) {
			isDirty = true;
			mDrawingThread.awake();
		}
	}

	public EditorSurfaceView(Context context) {
		super(context);
		init();
	}

	public EditorSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditorSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	void init() {
		// Register for events related to the lifecycle of the SurfaceView.
		mHolder = getHolder();
		mHolder.addCallback(this);

		// Tell the framework to deliver certain events to your view.
		setFocusable(true);
		requestFocus();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mEditorSurfaceDelegate != null) {
			// Fixes the surface buffer to the delegate's size, so the buffer can differ from the
			// view's size and is scaled to it.
			Size size = mEditorSurfaceDelegate.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
			mHolder.setFixedSize(size.width, size.height);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startDrawing();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged width=" + width + " height=" + height);
		if (mEditorSurfaceDelegate != null) {
			mEditorSurfaceDelegate.onSurfaceChanged(width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopDrawing();
	}

	public void setNeedsDisplay() {
		// The flag is set before waking so that the notified thread sees the pending work.
		isDirty = true;

		if (mDrawingThread != null) {
			mDrawingThread.awake();
		}
	}

	private void startDrawing() {
		Log.d(TAG, "starting drawing.");
		// A fresh thread each time, since a Thread can be started only once.
		mDrawingThread = new DrawingThread(this);
		mDrawingThread.startDrawing();
	}

	private void stopDrawing() {
		Log.d(TAG, "stopping drawing.");
		mDrawingThread.stopDrawing();
		try {
			// Waits until run returns, so no frame is drawn after the surface is gone; an
			// interrupt ends the wait early.
			mDrawingThread.join();
		} catch (InterruptedException e) {
		}
	}

	public class DrawingThread extends Thread {
		private final EditorSurfaceView mSurfaceView;
		private volatile boolean canDraw = false;
		private Object mPauseLock = new Object();

		public DrawingThread(EditorSurfaceView surfaceView) {
			super("EditorSurfaceViewDrawingThread");
			mSurfaceView = surfaceView;
		}

		void startDrawing() {
			canDraw = true;
			start();
		}

		void stopDrawing() {
			canDraw = false;
			awake();
		}

		void awake() {
			synchronized (mPauseLock) {
				mPauseLock.notifyAll();
			}
		}

		@Override
		public void run() {
			Log.d(TAG, "drawing started.");
			while (canDraw) {
				if (shouldDraw && isDirty && mSurfaceView.getHolder().getSurface().isValid()) {
					Canvas canvas = mSurfaceView.getHolder().lockCanvas();
					if (canvas != null) {
						// Cleared before drawing, so a setNeedsDisplay that arrives mid-frame
						// leaves it true and causes one more frame.
						isDirty = false;
						doDraw(canvas);
						mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
					}
				}

				synchronized (mPauseLock) {
					// Flags are checked again under the lock. awake notifies under the same lock,
					// so a wake after this check reaches the wait and is not lost, and a stop
					// before it skips the wait.
					if (canDraw && (!isDirty || !shouldDraw)) { // only sleep if canDraw is still true.
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							// loop...
						}
					}
				}
			}
			Log.d(TAG, "drawing stopped.");
		}

		private void doDraw(Canvas canvas) {
			// Fetched from the delegate each frame; a null list draws nothing.
			List<DrawingCommand> drawingCommands = mSurfaceView.getDrawingCommands();
			if (drawingCommands != null) {
				for (DrawingCommand drawingCommand : drawingCommands) {
					drawingCommand.execute(canvas);
				}
			}
		}
	}

	public static class Size {
		final int width;
		final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * onMeasure must not return null, because its width and height are read without a check.
	 */
	interface EditorSurfaceDelegate {
		Size onMeasure(EditorSurfaceView editorSurfaceView, int widthMeasureSpec, int heightMeasureSpec);

		void onSurfaceChanged(int width, int height);

		List<DrawingCommand> getDrawingCommands();
	}

	public void setDrawingCommandDelegate(EditorSurfaceDelegate editorSurfaceDelegate) {
		mEditorSurfaceDelegate = editorSurfaceDelegate;
	}

	public List<DrawingCommand> getDrawingCommands() {
		return mEditorSurfaceDelegate != null ? mEditorSurfaceDelegate.getDrawingCommands() : null;
	}
}
