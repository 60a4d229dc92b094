/*
 * The phone's part, played by the host for the start class and the tests: its media store, its
 * cameras, a user's answer to a permission request, its surfaces, a wait until the app's
 * background work is done, and a screenshot.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

public final class Phone {
	private static ShadowActivity.PermissionsRequest answered;

	private Phone() {
	}

	/** Registers the media store and two cameras: back (sensor at 90) and front (270). */
	public static void setUp() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * Answers the activity's last permission request as a user tapping Allow or Deny: the dialog
	 * pauses the activity, the answer arrives, the activity resumes. Returns false when nothing was
	 * asked since the last answer.
	 */
	public static boolean answerPermissions(ActivityController<? extends Activity> controller, boolean allow) {
		ShadowActivity activity = shadowOf(controller.get());
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		if (request == null || request == answered) {
			return false;
		}
		answered = request;
		controller.pause();
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		controller.resume();
		settle();
		return true;
	}

	/** Creates the surface of every SurfaceView on screen, with a size, that has none yet. */
	public static void showSurfaces(Activity activity) {
		// On a phone the system creates a SurfaceView's surface once the view is laid out and
		// visible. Here the surface exists only after this call, and it is never destroyed.
		for (SurfaceView view : surfaceViews(activity.getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
			SurfaceCompositor compositor = Shadow.extract(view);
			if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && !compositor.isCreated()) {
				compositor.create();
			}
		}
		settle();
	}

	private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaceViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/**
	 * Runs the main looper until it and the app's background threads (AsyncTask, loaders, the
	 * editor's drawing thread) have been quiet for a while, or ten seconds have passed.
	 */
	public static void settle() {
		long deadline = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = backgroundBusy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean backgroundBusy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getName();
			if ((name.contains("AsyncTask") || name.startsWith("EditorSurfaceView"))
					&& thread.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** The screen as the user sees it: the window, with each surface's last frame in its place. */
	public static Bitmap screenshot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		for (SurfaceView view : surfaceViews(decor, new ArrayList<SurfaceView>())) {
			Bitmap frame = ((SurfaceCompositor) Shadow.extract(view)).getFrame();
			if (view.isShown() && frame != null) {
				int[] xy = new int[2];
				view.getLocationInWindow(xy);
				canvas.drawBitmap(frame, null, new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight()), null);
			}
		}
		return screen;
	}
}
