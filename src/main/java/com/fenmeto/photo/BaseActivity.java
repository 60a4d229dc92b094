/*
 * Base for the app's activities: wraps each activity's context with Calligraphy so the default
 * font applies, and re-sends the JPush language tag whenever the configuration changes.
 */
package com.fenmeto.photo;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
	private static final String TAG = BaseActivity.class.getName();

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Locale currentLocale = newConfig.locale;
		Log.d(TAG, "" + currentLocale);
		// setJPushTag reads the system locale itself, not newConfig.
		Application.setJPushTag(getApplicationContext());
	}
}
