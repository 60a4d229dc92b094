/*
 * Robolectric tests of PublishActivity, which shows the edited picture held by PhotoEditor and
 * offers save and share menu items. edited() puts a 40x30 yellow bitmap with one blue pixel into
 * the singleton before each activity is built, and tearDown clears it so later tests start without
 * a picture. Saving must write a PNG under DCIM/Photo and ask the media scanner to index it.
 * Sharing must go through a chooser to a send intent whose content Uri reads back the same pixels.
 * With no picture, both actions must do nothing.
 */
package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import phone.CameraDevice;
import phone.SurfaceCompositor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishActivityTest {
	@After
	public void tearDown() {
		PhotoEditor.instance().setEditedBitmap(null);
	}

	@Test
	public void showsTheEditedPicture() {
		Bitmap edited = edited();
		PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
		// assertSame requires the view to show the editor's own bitmap instance, not a copy.
		assertSame(edited, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap());
		MainActivityTest.assertTitleInTheAppFont(activity);
	}

	@Test
	public void saveWritesThePngIntoItsDcimFolderAndScansIt() {
		Bitmap edited = edited();
		PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
		// clickMenuItem runs the activity's handling of the menu item as if the user had chosen
		// it.
		shadowOf(activity).clickMenuItem(R.id.action_save);

		// The edited picture goes to DCIM/Photo, a folder apart from the camera's DCIM/Camera.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Photo").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		// sameAs compares every pixel; the match is exact because PNG does not lose data, so the
		// single blue pixel must survive.
		assertTrue(edited.sameAs(BitmapFactory.decodeFile(saved[0].getPath())));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void shareOffersThePngThroughTheFileProvider() throws Exception {
		Bitmap edited = edited();
		PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The read grant lets the chosen app open the content Uri without holding storage
		// permission itself.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file provider's authority and its "shared" path name the PNG; opening the Uri
		// through the content resolver then proves the file was written.
		assertEquals("content://com.fenmeto.photo.fileprovider/shared/photo.png", uri.toString());
		InputStream in = activity.getContentResolver().openInputStream(uri);
		assertTrue(edited.sameAs(BitmapFactory.decodeStream(in)));
		in.close();
	}

	@Test
	public void withoutAPictureSaveAndShareDoNothing() {
		PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
		// Even without a picture the ImageView holds a BitmapDrawable, whose bitmap is null.
		assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap());
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(activity).clickMenuItem(R.id.action_share);

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Photo").listFiles();
		// listFiles gives null when the folder was never created, so both a missing and an empty
		// folder pass.
		assertTrue(saved == null || saved.length == 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	private static Bitmap edited() {
		Bitmap edited = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		edited.eraseColor(Color.YELLOW);
		edited.setPixel(3, 4, Color.BLUE);
		PhotoEditor.instance().setEditedBitmap(edited);
		return edited;
	}
}
