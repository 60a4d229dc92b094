/*
 * Robolectric tests of PhotoFragment, the camera page of MainActivity. They cover when the camera
 * opens and closes with page changes and pause, the preview size and parameters, the flash cycle,
 * switching cameras, the shutter path to a saved file and the editor, how sensor and display
 * rotation combine, and the centred square crop. showCameraPage builds the activity and fills the
 * shared controller and photo fields, which the helpers then use; camera() reads the fragment's
 * private mCamera by reflection. startWithCamera grants the camera permission first, so the page
 * opens the camera without asking. tearDown clears the PhotoEditor singleton's bitmap and resets
 * the display rotation, so no test sees state left by another.
 */
package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import phone.CameraDevice;
import phone.Phone;
import phone.SurfaceCompositor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFragmentTest {
	private ActivityController<MainActivity> controller;
	private PhotoFragment photo;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		// PhotoEditor is reached through instance(), so a bitmap set by the shutter would
		// otherwise still be there in the next test.
		PhotoEditor.instance().setBitmap(null);
		setDisplayRotation(Surface.ROTATION_0);
	}

	@Test
	public void cameraIsAskedForThenOpenedOnShowAndReleasedOnHideAndPause() {
		showCameraPage();
		assertEquals(Manifest.permission.CAMERA,
				shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
		// Without the camera permission being answered, the page holds no camera.
		assertNull(camera());

		// Granting the camera request opens the back camera, id 0, and shows the preview layout.
		Phone.answerPermissions(controller, true);
		Camera back = camera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, view(R.id.camera_preview_layout).getVisibility());

		// Leaving the page releases the camera and clears the field; coming back opens a new one,
		// and pausing the activity releases that one too.
		pager().setCurrentItem(0);
		Phone.settle();
		assertTrue(shadowOf(back).isReleased());
		assertNull(camera());

		pager().setCurrentItem(1);
		Phone.settle();
		Camera again = camera();
		controller.pause();
		assertTrue(shadowOf(again).isReleased());
	}

	@Test
	public void previewRunsOnTheCameraAtItsAspectRatio() {
		startWithCamera();
		Phone.showSurfaces(controller.get());
		CameraPreview preview = (CameraPreview) view(R.id.camera_preview);
		assertTrue(shadowOf(camera()).isPreviewing());
		assertSame(preview.getHolder(), shadowOf(camera()).getPreviewDisplay());

		// The back sensor is turned 90 degrees: a 320x240 preview shows 240 wide, 320 high.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		Camera.Size size = camera().getParameters().getPreviewSize();
		// Because the sensor is turned 90 degrees, the height is the width times the preview's
		// long side over its short side; for example, a 480-wide view with a 320x240 preview must
		// be (int) (480 * 320 / 240) = 640 high.
		assertEquals((int) (preview.getWidth() * (float) size.width / size.height), preview.getHeight());
		// No size has both sides as long as the screen is wide, so the first listed ones stay.
		assertEquals(camera().getParameters().getSupportedPreviewSizes().get(0), size);
		assertEquals(camera().getParameters().getSupportedPictureSizes().get(0), camera().getParameters().getPictureSize());
		// On each open the page itself sets auto focus.
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
	}

	@Test
	public void flashStepsThroughItsModesAndIsKeptPerCamera() {
		startWithCamera();
		ImageView flash = (ImageView) view(R.id.flashButton);
		// The flash starts at auto, and each tap moves auto, on, off, with the icon following each
		// step.
		assertEquals("auto", camera().getParameters().getFlashMode());
		assertEquals(R.drawable.button_flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());

		flash.performClick();
		assertEquals("on", camera().getParameters().getFlashMode());
		assertEquals(R.drawable.button_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals("off", camera().getParameters().getFlashMode());
		assertEquals(R.drawable.button_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

		// The front camera shows its own starting mode, auto; switching back restores the back
		// camera's off, so the mode is kept per camera id.
		view(R.id.switchCameraButton).performClick();
		assertEquals("auto", camera().getParameters().getFlashMode());
		view(R.id.switchCameraButton).performClick();
		assertEquals("off", camera().getParameters().getFlashMode());
		assertEquals(R.drawable.button_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void switchTogglesBetweenBackAndFront() {
		startWithCamera();
		View switchButton = view(R.id.switchCameraButton);
		assertEquals(View.VISIBLE, switchButton.getVisibility());
		switchButton.performClick();
		// Id 1 is the front camera, and with the display at rotation 0 it also gets a display
		// orientation of 90.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		// The last used camera opens again on resume.
		controller.pause().resume();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		switchButton.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void shutterSavesTheUprightPictureAndOpensTheEditorWithItsSquare() {
		startWithCamera();
		Camera.Size size = camera().getParameters().getPictureSize();
		view(R.id.shutterButton).performClick();

		// The camera's shot goes to DCIM/Camera, and it must be the only file there.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// The picture is stored upright, so its sides are those of the picture size swapped.
		assertEquals(size.height, picture.getWidth());
		assertEquals(size.width, picture.getHeight());
		// Turned clockwise: the sensor's top left (red) and top right (green) are the upright
		// picture's right side.
		GalleryFragmentTest.assertColor(Color.RED, picture.getPixel(picture.getWidth() - 10, 10));
		GalleryFragmentTest.assertColor(Color.GREEN, picture.getPixel(picture.getWidth() - 10, picture.getHeight() - 10));

		// The first broadcast asks the media scanner to index the new file.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());

		assertEquals(EditorActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// The editor gets the shot cropped to a square whose side is the short side of the upright
		// picture, size.height.
		Bitmap square = PhotoEditor.instance().getBitmap();
		assertEquals(size.height, square.getWidth());
		assertEquals(size.height, square.getHeight());

		// The front sensor is turned the other way, and its shots are mirrored.
		view(R.id.switchCameraButton).performClick();
		view(R.id.shutterButton).performClick();
		java.util.List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast is the scan of the second shot, so its Uri leads to that file.
		picture = BitmapFactory.decodeFile(scans.get(scans.size() - 1).getData().getPath());
		GalleryFragmentTest.assertColor(Color.GREEN, picture.getPixel(picture.getWidth() - 10, 10));
		GalleryFragmentTest.assertColor(Color.RED, picture.getPixel(picture.getWidth() - 10, picture.getHeight() - 10));
	}

	@Test
	public void shutterHandsThePictureOnWhenItsFolderCannotBeMade() throws Exception {
		startWithCamera();
		Camera.Size size = camera().getParameters().getPictureSize();
		// DCIM/Camera points into a plain file.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File file = new File(dcim, "file");
		assertTrue(file.createNewFile());
		// DCIM/Camera becomes a symbolic link to a path under a plain file, so the folder can
		// neither be found nor created.
		java.nio.file.Files.createSymbolicLink(new File(dcim, "Camera").toPath(), new File(file, "Camera").toPath());

		view(R.id.shutterButton).performClick();
		// No file is written, so no scan is broadcast, yet the editor still gets the square
		// picture.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertEquals(size.height, PhotoEditor.instance().getBitmap().getWidth());
	}

	@Test
	public void aSingleCameraHasNoSwitchWhenThePageIsMadeAgain() {
		// With only a back camera listed, the page must hide its switch button.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		startWithCamera();
		android.support.v4.app.FragmentManager fragments = controller.get().getSupportFragmentManager();
		// Detaching and attaching the fragment builds its view again, and that new view must also
		// hide the switch.
		fragments.beginTransaction().detach(photo).commitNow();
		fragments.beginTransaction().attach(photo).commitNow();
		Phone.settle();
		assertEquals(View.GONE, view(R.id.switchCameraButton).getVisibility());
	}

	@Test
	public void withoutABackCameraThePageOpensNoneAndPausesCleanly() {
		// The only camera faces front and the package manager reports no camera feature; the page,
		// pause and resume must then run without throwing and open no camera.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, false);
		startWithCamera();
		pager().setCurrentItem(0);
		controller.pause().resume();
		assertNull(camera());
	}

	@Test
	public void orientationsFollowSensorAndDisplay() {
		startWithCamera();
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.getCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		Camera.getCameraInfo(1, front);
		// At rotation 0 the JPEG rotation equals each sensor's turn: 90 for the back camera and
		// 270 for the front.
		assertEquals(90, photo.getJpegRotation(back));
		assertEquals(270, photo.getJpegRotation(front));
		assertEquals(90, displayOrientation(1));

		setDisplayRotation(Surface.ROTATION_90);
		// Turning the display 90 degrees adds that to the back camera (90 + 90 = 180) and takes it
		// from the front (270 - 90 = 180); the display orientation of both cameras becomes 0.
		assertEquals(180, photo.getJpegRotation(back));
		assertEquals(180, photo.getJpegRotation(front));
		assertEquals(0, displayOrientation(0));
		assertEquals(0, displayOrientation(1));
	}

	@Test
	public void squareCropIsCentred() {
		// Example: a 300x200 bitmap crops to 200x200 starting (300 - 200) / 2 = 50 in from the
		// left, so the blue pixel at (50, 0) ends at (0, 0); the tall case crops 50 from the top
		// in the same way.
		Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		wide.setPixel(50, 0, Color.BLUE);
		Bitmap square = PhotoFragment.createSquareCroppedBitmap(wide);
		assertEquals(200, square.getWidth());
		assertEquals(200, square.getHeight());
		assertEquals(Color.BLUE, square.getPixel(0, 0));

		Bitmap tall = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		tall.eraseColor(Color.RED);
		tall.setPixel(0, 50, Color.BLUE);
		square = PhotoFragment.createSquareCroppedBitmap(tall);
		assertEquals(200, square.getHeight());
		assertEquals(Color.BLUE, square.getPixel(0, 0));
	}

	private int displayOrientation(int cameraId) {
		Camera camera = Camera.open(cameraId);
		// mCamera is set as well, so the fragment's field and the argument name the same open
		// camera.
		ReflectionHelpers.setField(photo, "mCamera", camera);
		photo.setCameraDisplayOrientationAndParameters(cameraId, camera);
		return shadowOf(camera).getDisplayOrientation();
	}

	private static void setDisplayRotation(int rotation) {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		// The shadow display's rotation is what the fragment reads as the screen's turn.
		shadowOf(windowManager.getDefaultDisplay()).setRotation(rotation);
	}

	private void showCameraPage() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Phone.settle();
		// This answers the request made at launch; the camera request comes only once the page is
		// shown, which showCameraPage does next.
		Phone.answerPermissions(controller, true);
		// Index 1 holds the PhotoFragment, after the gallery page.
		photo = (PhotoFragment) controller.get().getSupportFragmentManager().getFragments().get(1);
		pager().setCurrentItem(1);
		Phone.settle();
	}

	private void startWithCamera() {
		// With the permission granted beforehand, showing the page opens the camera at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		showCameraPage();
	}

	private ViewPager pager() {
		return (ViewPager) controller.get().findViewById(R.id.pager);
	}

	private View view(int id) {
		return photo.getView().findViewById(id);
	}

	private Camera camera() {
		// Reads the fragment's private field directly, so the tests see exactly which camera it
		// holds, or null.
		return ReflectionHelpers.getField(photo, "mCamera");
	}
}
