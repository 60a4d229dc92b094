package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.design.widget.TabLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
	private static final int PHOTO_COLOR = Color.rgb(0, 128, 255);
	/** pack001/circle.svg is a red circle, 100x100; pack001/rect.svg an orange rectangle, 200x100. */
	private static final int CIRCLE_COLOR = 0xffe53935;

	private ActivityController<EditorActivity> controller;
	private EditorFragment editor;
	private View editView;
	private EditorSurfaceView drawView;

	@Before
	public void setUp() {
		Phone.setUp();
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO_COLOR);
		PhotoEditor.instance().setBitmap(photo);
		controller = Robolectric.buildActivity(EditorActivity.class).setup();
		Phone.settle();
		View dv = controller.get().findViewById(R.id.drawView); View ev = controller.get().findViewById(R.id.editView);
		System.out.println("DEBUG req " + ReflectionHelpers.getField(dv, "mRequestedWidth") + "x" + ReflectionHelpers.getField(dv, "mRequestedHeight") + " view " + dv.getWidth() + "x" + dv.getHeight() + " edit " + ev.getWidth() + "x" + ev.getHeight());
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
	public void backgroundIsThePhotoFittedIntoTheEditArea() throws Exception {
		Bitmap frame = frame();
		assertEquals(4f / 3f, (float) frame.getWidth() / frame.getHeight(), 0.02f);
		assertTrue(frame.getWidth() == editView.getWidth() || frame.getHeight() == editView.getHeight());
		GalleryFragmentTest.assertColor(PHOTO_COLOR, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
		FileOutputStream out = new FileOutputStream("/tmp/editor.png");
		Phone.screenshot(controller.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Bitmap frame() {
		Phone.settle();
		return ((SurfaceCompositor) Shadow.extract(drawView)).getFrame();
	}
}
