/*
 * Robolectric tests of the gallery page of MainActivity. They create photos in DCIM folders with
 * chosen sizes, colours and modification times, answer the storage permission prompt, and check
 * the grid, the album spinner, the zoomable preview and the crop passed to the editor. Several
 * helpers are package-level, so the editor tests can reuse them. holdBackgroundTasks replaces the
 * AsyncTask executor, so thumbnail drawing runs only when a test runs the held commands itself.
 */
package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import phone.CameraDevice;
import phone.Phone;
import phone.SurfaceCompositor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {
	private ActivityController<MainActivity> controller;
	private GalleryFragment gallery;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		PhotoEditor.instance().setBitmap(null);
	}

	@Test
	public void storageIsAskedForAndNothingLoadsWhenRefused() throws IOException {
		photo("Camera", "a.jpg", 64, 48, Color.RED, 1000);
		start();
		// The permission is asked for as soon as the activity starts, before any answer is given.
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));

		Phone.answerPermissions(controller, false);
		assertEquals(0, grid().getAdapter().getItemCount());
		// After a refusal, the spinner holds a single entry and no folders.
		assertEquals(1, spinner().getAdapter().getCount());
	}

	@Test
	public void albumsListEveryFolderAndFilterTheGrid() throws IOException {
		photo("Holiday", "a.jpg", 64, 48, Color.RED, 1000);
		photo("Holiday", "b.jpg", 64, 48, Color.GREEN, 2000);
		photo("Family", "c.jpg", 64, 48, Color.BLUE, 3000);
		// Thumbnails are drawn only after the album changes.
		List<Runnable> drawing = holdBackgroundTasks();
		startAllowed();
		assertEquals(3, grid().getAdapter().getItemCount());

		Spinner spinner = spinner();
		assertEquals(3, spinner.getAdapter().getCount());
		// The combined entry comes first. The folders follow in an order the test does not fix,
		// hence the set.
		assertEquals("Gallery", spinner.getAdapter().getItem(0));
		assertEquals(new HashSet<>(Arrays.asList("Holiday", "Family")),
				new HashSet<>(Arrays.asList(spinner.getAdapter().getItem(1), spinner.getAdapter().getItem(2))));

		// Picks Holiday at whichever index it landed on.
		spinner.setSelection("Holiday".equals(spinner.getAdapter().getItem(1)) ? 1 : 2);
		Phone.settle();
		assertEquals(2, grid().getAdapter().getItemCount());
		// The preview shows the album's newest photo, green at time 2000 over red at 1000.
		assertColor(Color.GREEN, preview().getPixel(0, 0));
		for (Runnable command : new ArrayList<>(drawing)) {
			command.run();
		}
		Phone.settle();
		// Once the held drawing runs, the thumbnails follow the same newest-first order.
		assertColor(Color.GREEN, thumbnail(0).getPixel(0, 0));
		assertColor(Color.RED, thumbnail(1).getPixel(0, 0));
	}

	@Test
	public void gridShowsNewestFirstAndTappingSelects() throws IOException {
		// Times are milliseconds given to setLastModified. The order here is deliberately not the
		// file order.
		photo("Camera", "old.jpg", 64, 48, Color.RED, 1000000);
		photo("Camera", "new.jpg", 64, 48, Color.BLUE, 3000000);
		photo("Camera", "mid.jpg", 64, 48, Color.GREEN, 2000000);
		startAllowed();

		// The newest photo is selected and previewed at start, so Next is enabled at once.
		assertTrue(cell(0).isSelected());
		assertColor(Color.BLUE, preview().getPixel(0, 0));
		assertColor(Color.BLUE, thumbnail(0).getPixel(0, 0));
		assertTrue(nextItem().isEnabled());

		cell(1).performClick();
		Phone.settle();
		assertTrue(cell(1).isSelected());
		assertFalse(cell(0).isSelected());
		assertColor(Color.GREEN, preview().getPixel(0, 0));
	}

	@Test
	public void photosAreTurnedByTheirOrientation() throws IOException {
		File file = photo("Camera", "portrait.jpg", 64, 48, Color.RED, 1000);
		ExifInterface exif = new ExifInterface(file.getPath());
		// ROTATE_90 turns the 64 by 48 photo upright, so the preview reads 48 by 64.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		startAllowed();

		assertEquals(48, preview().getWidth());
		assertEquals(64, preview().getHeight());
		Bitmap thumbnail = thumbnail(0);
		assertTrue(thumbnail.getHeight() > thumbnail.getWidth());
	}

	@Test
	public void nextCropsWhatIsShownIntoTheEditor() throws IOException {
		// A wide photo, blue in its left and right thirds, white in its middle one.
		int[] pixels = new int[1000 * 300];
		for (int i = 0; i < pixels.length; i++) {
			// i % 1000 is the column, and times 3 over 1000 gives its third. For example, column
			// 333 gives 0 (blue), 334 gives 1 (white) and 667 gives 2 (blue).
			pixels[i] = i % 1000 * 3 / 1000 == 1 ? Color.WHITE : Color.BLUE;
		}
		save("Camera", "wide.png", Bitmap.createBitmap(pixels, 1000, 300, Bitmap.Config.ARGB_8888),
				Bitmap.CompressFormat.PNG);
		startAllowed();
		TouchImageView imageView = touchImageView();
		int side = imageView.getWidth();
		assertEquals(side, imageView.getHeight());

		// Shown centred at fill zoom: the photo's height fills the square, its sides are cut.
		RectF shown = imageView.getZoomedRect();
		assertEquals(shown.left, 1f - shown.right, 0.001f);
		assertTrue(nextItem().isEnabled());
		toolbar().getMenu().performIdentifierAction(R.id.action_next, 0);
		Bitmap cropped = PhotoEditor.instance().getBitmap();
		// The photo's 300-pixel height fills the square, so the centred crop is 300 wide, from
		// column 350 to 649, all inside the white third.
		assertEquals(300, cropped.getWidth());
		assertEquals(300, cropped.getHeight());
		assertEquals(Color.WHITE, cropped.getPixel(0, 150));
		assertEquals(Color.WHITE, cropped.getPixel(299, 150));
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());

		// A pinch in stops at fit zoom, where the whole photo is shown.
		float c = side / 2f;
		// The fingers close from 1000 pixels apart to 200, shrinking the zoom until it stops at
		// the minimum.
		new Touch(imageView).twoFingers(c - 500, c, c + 500, c, c - 400, c, c + 400, c, c - 200, c, c + 200, c,
				c - 100, c, c + 100, c);
		toolbar().getMenu().performIdentifierAction(R.id.action_next, 0);
		// At that zoom the whole photo is passed on, uncropped.
		assertEquals(1000, PhotoEditor.instance().getBitmap().getWidth());
		assertEquals(300, PhotoEditor.instance().getBitmap().getHeight());
	}

	@Test
	public void touchImageViewKeepsZoomAndPanWithinTheImage() throws IOException {
		photo("Camera", "wide.jpg", 640, 480, Color.RED, 1000);
		startAllowed();
		TouchImageView imageView = touchImageView();
		float c = imageView.getWidth() / 2f;

		new Touch(imageView).drag(c, c, c + 50, c + 50, c + 500, c + 500);
		// At fill zoom the 480-pixel height fills the square view, so 480 of 640 columns show:
		// 0.75 of the width. The drag to the right stops at the left edge.
		assertRect(0f, 0f, 0.75f, 1f, imageView.getZoomedRect());
		new Touch(imageView).drag(c, c, c - 50, c, c - 900, c - 900);
		// The drag to the left stops at the right edge, 0.25 to 1. Vertically the image fits
		// exactly, so it does not move.
		assertRect(0.25f, 0f, 1f, 1f, imageView.getZoomedRect());

		// Twice the fill zoom at most: 1.5 view pixels a bitmap pixel, 240 of 640 shown.
		new Touch(imageView).twoFingers(c - 90, c, c + 90, c, c - 200, c, c + 200, c, c - 600, c, c + 600, c);
		RectF rect = imageView.getZoomedRect();
		assertEquals(imageView.getWidth() / 1.5f / 640f, rect.width(), 0.01f);
		// Even at maximum zoom, the visible rect stays within the bitmap.
		assertTrue(rect.left >= 0f && rect.right <= 1f && rect.top >= 0f && rect.bottom <= 1f);
	}

	static File photo(String album, String name, int width, int height, int color, long time) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = save(album, name, bitmap, Bitmap.CompressFormat.JPEG);
		// The modification time is what the gallery's newest-first order is checked against.
		file.setLastModified(time);
		return file;
	}

	private static File save(String album, String name, Bitmap bitmap, Bitmap.CompressFormat format)
			throws IOException {
		// The album name is the name of the DCIM subfolder.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(format, 100, out);
		out.close();
		return file;
	}

	/** AsyncTasks started from now on wait in the list returned, until a test runs them. */
	static List<Runnable> holdBackgroundTasks() {
		final List<Runnable> held = new ArrayList<>();
		// The override stays in place after the call, so every later AsyncTask is held too. Any
		// command not run by the test never runs.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				held.add(command);
			}
		});
		return held;
	}

	static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Checks blue, green and red one byte each, within 8 for JPEG loss, and skips alpha.
			// On failure the message shows the actual colour in hex.
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
		}
	}

	private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
		assertEquals(left, rect.left, 0.01f);
		assertEquals(top, rect.top, 0.01f);
		assertEquals(right, rect.right, 0.01f);
		assertEquals(bottom, rect.bottom, 0.01f);
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Phone.settle();
		// The gallery is the pager's first page, so it is the first fragment.
		gallery = (GalleryFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
	}

	private void startAllowed() {
		start();
		// answerPermissions is expected to return true when the prompt was answered.
		assertTrue(Phone.answerPermissions(controller, true));
	}

	private RecyclerView grid() {
		return (RecyclerView) gallery.getView().findViewById(R.id.gridView);
	}

	private View cell(int position) {
		return grid().findViewHolderForAdapterPosition(position).itemView;
	}

	private Bitmap thumbnail(int position) {
		return ((BitmapDrawable) ((ImageView) cell(position).findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private Spinner spinner() {
		return (Spinner) controller.get().findViewById(R.id.spinner);
	}

	private TouchImageView touchImageView() {
		return (TouchImageView) gallery.getView().findViewById(R.id.imageView);
	}

	private Bitmap preview() {
		return ((BitmapDrawable) touchImageView().getDrawable()).getBitmap();
	}

	private Toolbar toolbar() {
		return (Toolbar) gallery.getView().findViewById(R.id.toolbar);
	}

	private MenuItem nextItem() {
		return toolbar().getMenu().findItem(R.id.action_next);
	}
}
