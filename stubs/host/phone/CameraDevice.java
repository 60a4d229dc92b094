/*
 * Stand-in for the phone's camera device: Robolectric's camera, whose takePicture hands the JPEG
 * callback a real picture at the current picture size, with the EXIF orientation that a phone's
 * camera writes for its sensor's orientation. As on a phone, a camera opens with its default
 * parameters, and the display orientation leaves the sensor's orientation as it is. The scene is the bitmap set in "scene", or else
 * four coloured quarters (red, green / blue, yellow) that show how a picture is turned.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
	/** What the lens sees; null makes the coloured quarters. */
	public static Bitmap scene;

	@RealObject private Camera camera;
	private int displayOrientation;

	@Implementation
	protected static Camera open(int cameraId) {
		ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters")
				.remove(cameraId);
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected void setDisplayOrientation(int degrees) {
		displayOrientation = degrees;
	}

	@Override
	public int getDisplayOrientation() {
		return displayOrientation;
	}

	/**
	 * Callbacks run at once on the calling thread, and raw is never called; Android's Camera
	 * delivers them later and calls raw, with null data when no raw buffer was given.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = scene != null
				? Bitmap.createScaledBitmap(scene, size.width, size.height, true)
				: quarters(size.width, size.height);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(getLastOpenedCameraId(), info);
		try {
			File file = File.createTempFile("camera", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation(info.orientation)));
			exif.saveAttributes();
			byte[] data = Files.readAllBytes(file.toPath());
			file.delete();
			if (jpeg != null) {
				jpeg.onPictureTaken(data, camera);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static int exifOrientation(int sensorOrientation) {
		switch (sensorOrientation) {
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			default:
				return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	private static Bitmap quarters(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			int left = (i % 2) * width / 2;
			int top = (i / 2) * height / 2;
			canvas.drawRect(left, top, left + width / 2, top + height / 2, paint);
		}
		return bitmap;
	}
}
