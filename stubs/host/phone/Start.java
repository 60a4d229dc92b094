/*
 * The start: Robolectric plays the phone, and this class plays what the phone does and nothing
 * more. It registers the phone's stand-ins, copies the pictures of -Dphotos=DIR into the phone's
 * DCIM/<DIR's name>, starts the launcher activity of the manifest, answers its permission requests
 * as a user tapping Allow, creates the surfaces on screen, prints what is shown and writes a
 * screenshot to target/screen.png. -Dscene=FILE is what the camera sees.
 * Run: mvn -B test -Dtest=Start -Dphotos=DIR
 */
package phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Phone.setUp();
		String photos = System.getProperty("photos", "");
		if (!photos.isEmpty()) {
			File folder = new File(photos);
			File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder.getName());
			dcim.mkdirs();
			for (File photo : folder.listFiles()) {
				Files.copy(photo.toPath(), new File(dcim, photo.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		String scene = System.getProperty("scene", "");
		if (!scene.isEmpty()) {
			CameraDevice.scene = BitmapFactory.decodeFile(scene);
		}

		android.app.Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		Phone.settle();
		// Unlike a person at a real phone, this answers every request with Allow. It stops as soon
		// as the last request is the one already answered.
		while (Phone.answerPermissions(controller, true)) {
			Phone.settle();
		}
		Activity activity = controller.get();
		Phone.showSurfaces(activity);

		StringBuilder toolbar = new StringBuilder();
		texts(findShownToolbar(activity.getWindow().getDecorView()), toolbar);
		System.out.println("shown: " + activity.getClass().getName());
		System.out.println("toolbar:" + toolbar);
		File screen = new File("target", "screen.png");
		FileOutputStream out = new FileOutputStream(screen);
		Phone.screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + screen.getAbsolutePath());
	}

	private static View findShownToolbar(View view) {
		if (view instanceof Toolbar && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findShownToolbar(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown()) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
