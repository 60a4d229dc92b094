/*
 * Stand-in for the push service's SDK, which no registry here serves. It sends nothing anywhere: it
 * keeps the device's current tags in a SharedPreferences file of the app, where they can be read
 * back, and logs them.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	public static final String PREFERENCES = "jpush_stand_in";
	public static final String TAGS = "tags";
	private static final String TAG = "JPushInterface";
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		// Only logs; the SDK's init starts the push service and registers the device.
		Log.d(TAG, "init " + context.getPackageName() + " debug=" + debugMode);
	}

	/**
	 * Replaces the device's tags with the given set. The callback is not called.
	 */
	public static void setTags(Context context, Set<String> tags, Object callback) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putStringSet(TAGS, new HashSet<String>(tags)).commit();
		Log.d(TAG, "tags " + tags);
	}
}
