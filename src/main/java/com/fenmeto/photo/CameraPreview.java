/*
 * Sizes a SurfaceView to a given width-to-height ratio and runs a camera preview on it. The
 * preview starts only once a camera has been given and the surface exists. Both start() and
 * surfaceCreated() call startPreview(), so whichever of the two happens last begins it.
 * surfaceDestroyed() stops the preview but keeps the camera, so a recreated surface restarts it.
 * stop() drops the camera, so later surface events leave it alone.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview at its aspect ratio: as wide as allowed, as high as the ratio makes it.
 * The camera itself applies the display orientation and the front camera's mirroring.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = CameraPreview.class.getName();

	private Camera mCamera;
	private float mAspectRatio;
	/**
	 * True between surfaceCreated and surfaceDestroyed. It lets start() begin the preview at once,
	 * or leave that to surfaceCreated when no surface exists yet.
	 */
	private boolean mSurfaceCreated;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * @param aspectRatio the preview's width over its height as displayed
	 */
	public void start(Camera camera, boolean mirrored, int displayOrientation, float aspectRatio) {
		mCamera = camera;
		mAspectRatio = aspectRatio;
		// Asks for a new measure pass, so onMeasure picks up the new ratio.
		requestLayout();
		if (mSurfaceCreated) {
			// Without this call a camera given after the surface exists would never show, because
			// surfaceCreated has already run.
			startPreview();
		}
	}

	/**
	 * Stops the preview and lets the camera go; does nothing when no camera was started.
	 */
	public void stop() {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Cleared so that a later surfaceDestroyed or surfaceCreated does not touch a camera
			// the caller has let go.
			mCamera = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The ratio stays 0 until start() is called, and the view then measures as usual.
		// Otherwise the height comes from the width alone and the height spec is ignored. For
		// example, width 1080 at ratio 0.75 gives height 1440.
		if (mAspectRatio > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, (int) (width / mAspectRatio));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
		if (mCamera != null) {
			// mCamera is kept, so a surface created again restarts the preview with the same
			// camera.
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera != null) {
			try {
				// The display must be set before startPreview. On an IOException the failure is
				// only logged and no preview runs.
				mCamera.setPreviewDisplay(getHolder());
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "failed to start the preview: " + e);
			}
		}
	}
}
