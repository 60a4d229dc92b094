/*
 * Sets up app-wide services at process start: installs a default font through Calligraphy, then
 * starts JPush and tags the device with a language tag taken from the system locale. setJPushTag
 * is static so activities can call it again when the configuration changes.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
		                                      .setDefaultFontPath("VarelaRound-Regular.ttf")
		                                      .setFontAttrId(R.attr.fontPath)
		                                      .build()
		);

		// JPush debug logging follows the build type, and init runs before the tag is sent.
		JPushInterface.setDebugMode(BuildConfig.DEBUG);
		JPushInterface.init(this);
		setJPushTag(this);
	}

	public static void setJPushTag(Context context) {
		// Reads the system-wide locale rather than this context's, so the tag follows the device
		// setting.
		Locale currentLocale = Resources.getSystem().getConfiguration().locale;
		String tag = "en";

		if (currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			tag = "Hans";
		} else if (currentLocale.equals(Locale.TRADITIONAL_CHINESE)) {
			tag = "Hant";
		} else {
			// Locale scripts are read only on API 21 and up. For example, language zh with script
			// Hant in region HK gives Hant, while zh with no script keeps en.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					if (currentLocale.getISO3Language().equals("zho")) {
						String script = currentLocale.getScript();
						if (script.equals("Hant")) {
							tag = "Hant";
						} else if (script.equals("Hans")) {
							tag = "Hans";
						}
					}
				} catch (MissingResourceException e) {
					e.printStackTrace();
				}
			}
		}

		Set<String> tagSet = new HashSet<String>();
		tagSet.add(tag);
		// Sends a set holding just this one tag; the null argument means no result callback.
		JPushInterface.setTags(context, tagSet, null);
	}
}
