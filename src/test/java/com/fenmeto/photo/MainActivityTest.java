/*
 * Robolectric tests of MainActivity, run with the CameraDevice and SurfaceCompositor shadows. They
 * check the two pager pages and their tab titles, the spinner's album label and its font, the push
 * tag picked from the system locale, re-tagging after a locale change, and the toolbar's close
 * button. tagFor changes the system configuration's locale around one call to
 * Application.setJPushTag and puts it back, then storedTag reads the one tag kept in the JPush
 * preferences. child and assertTitleInTheAppFont are package-static so that PublishActivityTest
 * can reuse them.
 */
package com.fenmeto.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import phone.CameraDevice;
import phone.Phone;
import phone.SurfaceCompositor;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDevice.class, SurfaceCompositor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	@Test
	public void launchShowsGalleryThenCameraPageInTheAppFont() {
		Phone.setUp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.settle();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		// The fragment manager holds both pages right after launch, gallery first, so index 1 is
		// the photo page; PhotoFragmentTest relies on that same index.
		List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
		assertEquals(2, pages.size());
		assertTrue(pages.get(0) instanceof GalleryFragment);
		assertTrue(pages.get(1) instanceof PhotoFragment);
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		assertEquals("Gallery", tabs.getTabAt(0).getText());
		assertEquals("Photo", tabs.getTabAt(1).getText());

		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
		// getSelectedView is the row the spinner's adapter built for the selected entry, so its
		// text and typeface are those the user sees.
		TextView album = (TextView) spinner.getSelectedView();
		assertEquals("Gallery", album.getText().toString());
		// assertSame needs the view to hold the very Typeface that TypefaceUtils.load returns for
		// this asset path, not just an equal one.
		assertSame(TypefaceUtils.load(activity.getAssets(), "VarelaRound-Regular.ttf"), album.getTypeface());
	}

	@Test
	public void pushTagFollowsTheSystemLocale() {
		Context context = RuntimeEnvironment.getApplication();
		// Both the script and the region decide the tag: zh_CN and zh-Hans-SG give Hans, zh_TW and
		// zh-Hant-HK give Hant, and a non-Chinese locale gives its language, "en" for en_US.
		assertEquals("Hans", tagFor(Locale.SIMPLIFIED_CHINESE, context));
		assertEquals("Hant", tagFor(Locale.TRADITIONAL_CHINESE, context));
		assertEquals("Hant", tagFor(Locale.forLanguageTag("zh-Hant-HK"), context));
		assertEquals("Hans", tagFor(Locale.forLanguageTag("zh-Hans-SG"), context));
		assertEquals("en", tagFor(Locale.US, context));
	}

	@Test
	public void languageChangeTagsAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The test runs in Robolectric's default en-US locale, so the tag set at launch is "en".
		assertEquals("en", storedTag(activity));

		// setJPushTag reads the locale from the system Resources, as tagFor shows, so that
		// configuration is changed directly; the finally block puts it back so other tests keep
		// the default locale.
		Configuration configuration = Resources.getSystem().getConfiguration();
		Locale before = configuration.locale;
		configuration.locale = Locale.TRADITIONAL_CHINESE;
		try {
			Configuration changed = new Configuration(activity.getResources().getConfiguration());
			changed.setLocale(Locale.TRADITIONAL_CHINESE);
			controller.configurationChange(changed);
		} finally {
			configuration.locale = before;
		}
		// The same instance shows the activity took the change without being recreated, so the new
		// tag comes from handling the configuration change itself.
		assertSame(activity, controller.get());
		assertEquals("Hant", storedTag(activity));
	}

	@Test
	public void cancelIconClosesTheApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The toolbar is searched for inside the pager's first page view, so the one found belongs
		// to that page.
		Toolbar toolbar = (Toolbar) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.toolbar);
		// The toolbar's ImageButton child is its navigation icon.
		child(toolbar, ImageButton.class).performClick();
		assertTrue(activity.isFinishing());
	}

	/** The toolbar's first child of the given type: its navigation button, or its title. */
	static <T extends View> T child(Toolbar toolbar, Class<T> type) {
		// Only direct children are searched, in layout order; if none matches, an AssertionError
		// names the type that was missing.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (type.isInstance(toolbar.getChildAt(i))) {
				return type.cast(toolbar.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The title of the activity's toolbar, made its action bar, draws with the app's font. */
	static void assertTitleInTheAppFont(Activity activity) {
		// Besides the font, the title text must read "Photo", and the toolbar must carry the id
		// R.id.toolbar.
		TextView title = child((Toolbar) activity.findViewById(R.id.toolbar), TextView.class);
		assertEquals("Photo", title.getText().toString());
		assertSame(TypefaceUtils.load(activity.getAssets(), "VarelaRound-Regular.ttf"), title.getTypeface());
	}

	private static String tagFor(Locale locale, Context context) {
		// The old locale is saved first and restored in finally, so a failing setJPushTag cannot
		// leave the system locale changed.
		Locale before = Resources.getSystem().getConfiguration().locale;
		Resources.getSystem().getConfiguration().locale = locale;
		try {
			Application.setJPushTag(context);
		} finally {
			Resources.getSystem().getConfiguration().locale = before;
		}
		return storedTag(context);
	}

	private static String storedTag(Context context) {
		// With no stored set, the empty default fails the size check below.
		Set<String> tags = context.getSharedPreferences(JPushInterface.PREFERENCES, Context.MODE_PRIVATE)
				.getStringSet(JPushInterface.TAGS, Collections.<String>emptySet());
		// Exactly one tag must be stored, so setting a tag for a new locale has to replace the old
		// tag rather than add to it.
		assertEquals(1, tags.size());
		return tags.iterator().next();
	}
}
