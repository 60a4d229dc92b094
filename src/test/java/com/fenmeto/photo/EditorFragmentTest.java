/*
 * Robolectric tests that drive the editor screen through its views with simulated touches. Each
 * test starts EditorActivity with a 400 by 300 photo already placed in the PhotoEditor singleton.
 * The rendered frames are read from the drawing surface through the SurfaceCompositor shadow.
 * Sticker geometry is checked in fractions of the frame, so expected pixel moves are divided by
 * the frame's size. The last tests build StickerPackLoader directly to check partial and failing
 * loads. PhotoEditor is a singleton, so tearDown clears both of its bitmaps, and tests do not see
 * each other's images.
 */
package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import phone.CameraDevice;
import phone.Phone;
import phone.SurfaceCompositor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFragmentTest {
	// A single flat colour, so any pixel the stickers leave uncovered can be told apart from
	// sticker pixels.
	private static final int PHOTO_COLOR = Color.rgb(0, 128, 255);
	/** pack001/circle.svg is a red circle, 100x100; pack001/rect.svg an orange rectangle, 200x100. */
	private static final int CIRCLE_COLOR = 0xffe53935;
	private static final int RECT_COLOR = 0xfffb8c00;

	private ActivityController<EditorActivity> controller;
	private EditorFragment editor;
	private View editView;
	private EditorSurfaceView drawView;

	@Before
	public void setUp() {
		// Runs before anything is built, so the photo and the activity see the prepared device.
		Phone.setUp();
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO_COLOR);
		// The photo must be in place before the activity is built, since the editor reads it while
		// starting.
		PhotoEditor.instance().setBitmap(photo);
		controller = Robolectric.buildActivity(EditorActivity.class).setup();
		Phone.settle();
		// Both of these run before any frame is read from the surface.
		Phone.showSurfaces(controller.get());
		editor = (EditorFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
		editView = editor.getView().findViewById(R.id.editView);
		drawView = (EditorSurfaceView) editor.getView().findViewById(R.id.drawView);
	}

	@After
	public void tearDown() {
		PhotoEditor.instance().setBitmap(null);
		PhotoEditor.instance().setEditedBitmap(null);
	}

	@Test
	public void backgroundIsThePhotoFittedIntoTheEditArea() {
		Bitmap frame = frame();
		// 4/3 is the photo's 400 by 300 ratio. The loose tolerance allows for rounding to whole
		// pixels.
		assertEquals(4f / 3f, (float) frame.getWidth() / frame.getHeight(), 0.02f);
		// Fitted means one side fills the edit area and the other is no larger.
		assertTrue(frame.getWidth() == editView.getWidth() || frame.getHeight() == editView.getHeight());
		GalleryFragmentTest.assertColor(PHOTO_COLOR, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
		MainActivityTest.assertTitleInTheAppFont(controller.get());
	}

	@Test
	public void choosingATabLoadsItsPackOnceWithTheProgressBarMeanwhile() throws Exception {
		TabLayout tabs = (TabLayout) editor.getView().findViewById(R.id.sliding_tabs);
		View progress = editor.getView().findViewById(R.id.progressView);
		assertEquals(EditorFragment.PACK_COUNT, tabs.getTabCount());
		// The expected count is read from the assets, so adding stickers to the pack does not
		// break the test.
		int stickers = RuntimeEnvironment.getApplication().getAssets().list("pack003").length;

		tabs.getTabAt(2).select();
		// The progress bar shows as soon as the tab is chosen, before loading finishes.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Phone.settle();
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(stickers, grid().getAdapter().getItemCount());
		assertNotNull(((android.widget.ImageView) cell(0).findViewById(R.id.imageView)).getDrawable());

		tabs.getTabAt(0).select();
		// Coming back to a tab already loaded does not show the progress bar again. The grid is
		// filled straight away with the same count.
		tabs.getTabAt(2).select();
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(stickers, grid().getAdapter().getItemCount());
	}

	@Test
	public void eachCellShowsItsOwnStickerWhenTheTabChangesWhileThumbnailsDraw() {
		// Thumbnail drawing is held back, so the tab can change while drawing for the earlier tab
		// is still pending.
		List<Runnable> drawing = GalleryFragmentTest.holdBackgroundTasks();
		TabLayout tabs = (TabLayout) editor.getView().findViewById(R.id.sliding_tabs);
		tabs.getTabAt(1).select();
		Phone.settle();
		tabs.getTabAt(2).select();
		Phone.settle();
		// The list is copied because running a command can start further tasks, which the executor
		// adds to the same list.
		for (Runnable command : new ArrayList<>(drawing)) {
			command.run();
		}
		Phone.settle();
		for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
			EditorFragment.StickerPickerViewHolder holder =
					(EditorFragment.StickerPickerViewHolder) grid().findViewHolderForAdapterPosition(i);
			// Each cell must show the cached bitmap for its own sticker, not one drawn for the tab
			// shown earlier.
			assertSame(editor.mStickerBitmapCache.get(holder.mSticker.getSVG()),
					((BitmapDrawable) holder.mImageView.getDrawable()).getBitmap());
		}
	}

	@Test
	public void tappingAStickerAddsItSelectedInTheMiddle() {
		StickerDrawingCommand sticker = add(0);
		// Positions are fractions of the frame, so 0.5 is the centre on each axis.
		assertEquals(0.5f, sticker.getX(), 0f);
		assertEquals(0.5f, sticker.getY(), 0f);
		GalleryFragmentTest.assertColor(CIRCLE_COLOR, frame().getPixel(frame().getWidth() / 2, frame().getHeight() / 2));

		View frameView = editor.getView().findViewById(R.id.sticker_select_view);
		assertEquals(View.VISIBLE, frameView.getVisibility());
		// The frame view and the buttons are compared in edit-view pixels, within 1 pixel for
		// rounding.
		RectF rect = stickerRect(sticker);
		assertEquals(rect.left, frameView.getLeft(), 1f);
		assertEquals(rect.bottom, frameView.getBottom(), 1f);
		assertCentredAt(R.id.erase_button, rect.left, rect.top);
		assertCentredAt(R.id.flip_button, rect.right, rect.top);
		assertCentredAt(R.id.transform_button, rect.right, rect.bottom);
	}

	@Test
	public void tapsStepDownThroughOverlappingStickersThenToNone() {
		StickerDrawingCommand lower = add(0);
		StickerDrawingCommand upper = add(1);
		// The upper sticker is drawn last and starts out selected. The taps all land at its
		// centre, which also lies inside the lower one.
		PointF centre = centre(upper);
		Touch touch = new Touch(editView);

		// Tapping the selected sticker steps down to the next sticker below that point. Below the
		// lowest, the selection becomes none, and the next tap starts again from the top.
		touch.tap(centre.x, centre.y);
		assertSame(lower, current());
		touch.tap(centre.x, centre.y);
		assertNull(current());
		assertEquals(View.GONE, editor.getView().findViewById(R.id.sticker_select_view).getVisibility());
		touch.tap(centre.x, centre.y);
		assertSame(upper, current());
	}

	@Test
	public void dragSelectsAndMovesTheStickerUnderTheFinger() {
		StickerDrawingCommand sticker = add(0);
		PointF centre = centre(sticker);
		int width = frame().getWidth();
		int height = frame().getHeight();
		// With one sticker, a tap on the selected sticker steps down to nothing below it, so the
		// selection is cleared.
		new Touch(editView).tap(centre.x, centre.y);
		assertNull(current());

		// The drag starts on an unselected sticker. It selects the sticker and moves it by the
		// finger's total offset of 36 by 27 pixels.
		new Touch(editView).drag(centre.x, centre.y, centre.x + 20, centre.y + 10, centre.x + 36, centre.y + 27);
		// Positions are fractions of the frame. For example, with an 800-pixel frame, 36 pixels
		// add 0.045.
		assertEquals(0.5f + 36f / width, sticker.getX(), 0.001f);
		assertEquals(0.5f + 27f / height, sticker.getY(), 0.001f);
		assertSame(sticker, current());

		// With the lower sticker selected, a drag on the upper one, off the lower, moves the upper.
		StickerDrawingCommand upper = add(1);
		RectF lowerRect = stickerRect(sticker);
		new Touch(editView).tap(lowerRect.centerX(), lowerRect.bottom - 2);
		assertSame(sticker, current());
		RectF upperRect = stickerRect(upper);
		new Touch(editView).drag(upperRect.left + 2, upperRect.centerY(), upperRect.left + 12, upperRect.centerY(),
				upperRect.left + 22, upperRect.centerY());
		assertSame(upper, current());
		// The drag covers 20 pixels, from left + 2 to left + 22. The upper sticker was added at
		// 0.5.
		assertEquals(0.5f + 20f / width, upper.getX(), 0.001f);
	}

	@Test
	public void pinchScalesUpToTwiceTheRenderAndTwistRotates() {
		StickerDrawingCommand sticker = add(0);
		// The height-to-width ratio is taken before the pinch, to check that scaling keeps it.
		float ratio = sticker.getHeight() / sticker.getWidth();
		PointF c = centre(sticker);
		// Each step gives both fingers' positions. The distance between the fingers grows from 180
		// to 2400 pixels, far beyond the limit, so the width stops at SCALE_MAX.
		new Touch(editView).twoFingers(c.x - 90, c.y, c.x + 90, c.y, c.x - 150, c.y, c.x + 150, c.y,
				c.x - 400, c.y, c.x + 400, c.y, c.x - 1200, c.y, c.x + 1200, c.y);
		assertEquals(EditorFragment.SCALE_MAX, sticker.getWidth(), 0.001f);
		assertEquals(ratio, sticker.getHeight() / sticker.getWidth(), 0.001f);

		// Pointer 0 goes from the left of pointer 1 to above it: a quarter turn clockwise.
		new Touch(editView).twoFingers(c.x - 90, c.y, c.x + 90, c.y, c.x - 64, c.y - 64, c.x + 64, c.y + 64,
				c.x, c.y - 90, c.x, c.y + 90);
		// Rotation is in degrees, and clockwise on screen is positive.
		assertEquals(90f, sticker.getRotation(), 0.5f);
	}

	@Test
	public void transformButtonScalesAndRotatesAboutTheCentre() {
		StickerDrawingCommand sticker = add(1);
		float width = sticker.getWidth();
		PointF c = centre(sticker);
		View button = editor.getView().findViewById(R.id.transform_button);
		// The centre of the transform button is the drag's starting point. The button sits at the
		// sticker's bottom-right corner.
		float x = button.getLeft() + button.getWidth() / 2f;
		float y = button.getTop() + button.getHeight() / 2f;

		// Half as far again from the centre, a quarter turn clockwise.
		new Touch(editView).drag(x, y, x + 5, y + 10, c.x - 1.5f * (y - c.y), c.y + 1.5f * (x - c.x));
		assertEquals(1.5f * width, sticker.getWidth(), 0.01f);
		assertEquals(90f, sticker.getRotation(), 0.5f);
		// x stays exactly 0.5, because the transform works about the sticker's own centre.
		assertEquals(0.5f, sticker.getX(), 0f);
		// The turned rectangle is drawn whole: its end below the centre shows.
		Bitmap frame = frame();
		// Turned a quarter, the 200 by 100 rectangle reaches half its width below the centre. 0.35
		// of the width, times the frame width to convert to pixels, stays inside it. For example,
		// a width of 0.3 in an 800-pixel frame gives 84 pixels.
		GalleryFragmentTest.assertColor(RECT_COLOR, frame.getPixel(frame.getWidth() / 2,
				frame.getHeight() / 2 + (int) (0.35f * sticker.getWidth() * frame.getWidth())));
	}

	@Test
	public void flipMirrorsAndEraseRemovesTheSelectedSticker() {
		StickerDrawingCommand sticker = add(0);
		// The tap goes through the edit view at the button's centre, just as a finger would.
		tapOn(R.id.flip_button);
		assertTrue(sticker.isFlippedX());

		tapOn(R.id.erase_button);
		assertFalse(editor.getDrawingCommands().contains(sticker));
		assertNull(current());
		assertEquals(View.GONE, editor.getView().findViewById(R.id.sticker_select_view).getVisibility());
	}

	@Test
	public void nextRendersPhotoAndStickersForPublishing() {
		add(0);
		Bitmap frame = frame();
		// Next is expected to render the current frame into the PhotoEditor singleton and start
		// PublishActivity.
		shadowOf(controller.get()).clickMenuItem(R.id.action_next);

		assertEquals(PublishActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		Bitmap edited = PhotoEditor.instance().getEditedBitmap();
		assertEquals(frame.getWidth(), edited.getWidth());
		assertEquals(frame.getHeight(), edited.getHeight());
		GalleryFragmentTest.assertColor(CIRCLE_COLOR, edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2));
		// A corner pixel, away from the circle in the middle, still shows the photo.
		GalleryFragmentTest.assertColor(PHOTO_COLOR, edited.getPixel(2, 2));

		// The editor's up arrow is expected to finish the activity.
		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void loaderResumesACancelledLoadAndDeliversOnlyWholePacks() throws Exception {
		// An array, so the anonymous subclass can change the flag. A captured local must be
		// effectively final.
		final boolean[] cancel = {true};
		StickerPackLoader loader = new StickerPackLoader("pack001", RuntimeEnvironment.getApplication()) {
			@Override
			public boolean isLoadInBackgroundCanceled() {
				// Cancelled once, after the first sticker.
				if (cancel[0] && mStickerPack != null && mStickerPack.getStickers().size() == 1) {
					cancel[0] = false;
					return true;
				}
				return false;
			}
		};
		List<StickerPack> delivered = deliveries(loader);

		loader.startLoading();
		Phone.settle();
		// The cancelled load delivers nothing: a partial pack is never delivered.
		assertTrue(delivered.isEmpty());
		// The partial pack stays in the loader's field after the cancel.
		Sticker first = loader.mStickerPack.getStickers().get(0);

		loader.startLoading();
		Phone.settle();
		assertEquals(1, delivered.size());
		List<Sticker> stickers = delivered.get(0).getStickers();
		assertEquals(RuntimeEnvironment.getApplication().getAssets().list("pack001").length, stickers.size());
		// The first sticker is the same object, so the second load carried on from the partial
		// pack and did not parse the sticker again.
		assertSame(first, stickers.get(0));
	}

	@Test
	public void loaderLeavesOutAStickerThatFailsToParse() throws Exception {
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"><rect width=\"10\" height=\"10\"/></svg>";
		File apk = File.createTempFile("pack", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// Pairs of entry name and content. b.svg gets only the first half of the markup, so it
		// cannot be parsed.
		String[] files = {"a.svg", svg, "b.svg", svg.substring(0, svg.length() / 2), "c.svg", svg};
		for (int i = 0; i < files.length; i += 2) {
			zip.putNextEntry(new ZipEntry("assets/pack/" + files[i]));
			zip.write(files[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		// The asset manager is built and given the zip by reflection, since addAssetPath is not
		// public API.
		final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		StickerPackLoader loader = new StickerPackLoader("pack", RuntimeEnvironment.getApplication()) {
			@Override
			public Context getContext() {
				// The loader reads assets through its context, so the wrapper makes it see only
				// the zip's pack folder.
				return new ContextWrapper(super.getContext()) {
					@Override
					public AssetManager getAssets() {
						return assets;
					}
				};
			}
		};
		List<StickerPack> delivered = deliveries(loader);
		loader.startLoading();
		Phone.settle();
		assertEquals(1, delivered.size());
		List<Sticker> stickers = delivered.get(0).getStickers();
		// The broken b.svg is left out and the others keep their order. A sticker's path is the
		// folder plus the file name.
		assertEquals(2, stickers.size());
		assertEquals("pack/c.svg", stickers.get(1).getPath());
	}

	@Test
	public void stickerRectIsNormalizedForANegativeWidth() {
		StickerDrawingCommand command = new StickerDrawingCommand(null, 0.5f, 0.5f, -0.2f, 0.1f, 0f);
		RectF rect = command.getNormalizedRectInCanvasRect(100f, 100f);
		// Width -0.2 and height 0.1 on a 100 by 100 canvas, centred at 50,50, give a rect 20 wide
		// and 10 high whose left is less than its right.
		assertEquals(new RectF(40f, 45f, 60f, 55f), rect);
	}

	private static List<StickerPack> deliveries(StickerPackLoader loader) {
		final List<StickerPack> delivered = new ArrayList<>();
		// The listener id 0 is arbitrary. Every delivered pack is added to the list that is
		// returned.
		loader.registerListener(0, new Loader.OnLoadCompleteListener<StickerPack>() {
			@Override
			public void onLoadComplete(Loader<StickerPack> l, StickerPack pack) {
				delivered.add(pack);
			}
		});
		return delivered;
	}

	private StickerDrawingCommand add(int position) {
		// A click on a grid cell adds its sticker. The editor then makes the new command current.
		cell(position).performClick();
		Phone.settle();
		return current();
	}

	private StickerDrawingCommand current() {
		// Reads the editor's private selection, which has no getter.
		return ReflectionHelpers.getField(editor, "mCurrentCommand");
	}

	private RecyclerView grid() {
		return (RecyclerView) editor.getView().findViewById(R.id.gridView);
	}

	private View cell(int position) {
		return grid().findViewHolderForAdapterPosition(position).itemView;
	}

	/** The sticker's rect in the edit view. */
	private RectF stickerRect(StickerDrawingCommand sticker) {
		RectF rect = sticker.getNormalizedRectInCanvasRect(drawView.getWidth(), drawView.getHeight());
		// getLeft and getTop move the rect from drawView's own coordinates to its parent's, where
		// the touches are sent.
		rect.offset(drawView.getLeft(), drawView.getTop());
		return rect;
	}

	private PointF centre(StickerDrawingCommand sticker) {
		RectF rect = stickerRect(sticker);
		return new PointF(rect.centerX(), rect.centerY());
	}

	private void assertCentredAt(int id, float x, float y) {
		View button = editor.getView().findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(x, button.getLeft() + button.getWidth() / 2f, 1f);
		assertEquals(y, button.getTop() + button.getHeight() / 2f, 1f);
	}

	private void tapOn(int id) {
		View button = editor.getView().findViewById(id);
		new Touch(editView).tap(button.getLeft() + button.getWidth() / 2f, button.getTop() + button.getHeight() / 2f);
		Phone.settle();
	}

	private Bitmap frame() {
		// Runs before each read, so the frame reflects every change made so far.
		Phone.settle();
		return ((SurfaceCompositor) Shadow.extract(drawView)).getFrame();
	}
}
