/*
 * Keeps one application-wide holder that creates Google Analytics trackers on first use and caches
 * them per target, plus static helpers that send screen views, events and exceptions through the
 * APP tracker. initialize() must run once, before getInstance() or any helper, and a second call
 * throws. Each helper fetches the cached tracker, sets its screen name, then sends one hit, and
 * logs failures raised inside its try block instead of rethrowing them.
 */
package net.elnovik.faketime;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app analytics tracker singleton.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static AnalyticsTrackers sInstance;

	/**
	 * Allowed once; only the application context is kept, so passing an activity does not hold on
	 * to that activity.
	 */
	public static synchronized void initialize(Context context) {
		if (sInstance != null) {
			throw new IllegalStateException("Extra call to initialize analytics trackers");
		}

		sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}

		return sInstance;
	}

	private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
	private final Context mContext;

	private AnalyticsTrackers(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Builds the tracker from R.xml.app_tracker on the first request for a target, then returns
	 * the cached one, so every later send reuses it.
	 */
	public synchronized Tracker get(Target target) {
		if (!mTrackers.containsKey(target)) {
			switch (target) {
			case APP:
				Tracker t = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);

				mTrackers.put(target, t);
				break;
			default:
				// Reached only by a Target constant that has no case above.
				throw new IllegalArgumentException("Unhandled analytics target " + target);
			}
		}
		return mTrackers.get(target);
	}

	public static void sendScreenAnalytic(String name) {
		try {
			if (sInstance == null) {
				// Without initialize() this throws IllegalStateException, which the catch below
				// logs, so the hit is dropped rather than passed to the caller.
				AnalyticsTrackers.getInstance();
			}

			Tracker t = sInstance.get(Target.APP);
			// The screen name stays on the shared tracker and goes with later hits as well.
			t.setScreenName(name);
			t.send(new HitBuilders.ScreenViewBuilder().build());
			android.util.Log.d("FAKETIME", "send analytic:" + name);
		} catch (Exception e) {
			android.util.Log.e("FAKETIME", "send analytic error " + e.getMessage(), e);
		}
	}

	public static void sendEventAnalytic(String screen, String category, String action) {
		try {
			if (sInstance == null) {
				AnalyticsTrackers.getInstance();
			}

			Tracker t = sInstance.get(Target.APP);
			t.setScreenName(screen);
			t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
			android.util.Log.d("FAKETIME", "send analytic event: " + category + ",\t" + action);
		} catch (Exception e) {
			android.util.Log.e("FAKETIME", "send analytic error " + e.getMessage(), e);
		}
	}

	public static void sendEventAnalytic(int screen, int category, int action) {
		// Resolves the three string resource ids through the application context, then sends
		// through the String overload.
		sendEventAnalytic(sInstance.mContext.getString(screen), sInstance.mContext.getString(category), sInstance.mContext.getString(action));
	}

	/**
	 *
	 * @param screen string resource of the screen name
	 * @param desc description of the exception
	 * @param fatal true for fatal
	 * @param error the exception
	 */
	public static void sendExceptionAnalytic(int screen, String desc, boolean fatal, Throwable error) {
		try {
			if (sInstance == null) {
				AnalyticsTrackers.getInstance();
			}

			Tracker t = sInstance.get(Target.APP);
			t.setScreenName(sInstance.mContext.getString(screen));
			// The description is desc, a colon, then the full stack trace, e.g.
			// "load:java.io.IOException: ...".
			t.send(new HitBuilders.ExceptionBuilder().setFatal(fatal).setDescription(desc + ":" + android.util.Log.getStackTraceString(error)).build());
			android.util.Log.d("FAKETIME", "send analytic error: " + desc + ",\t" + android.util.Log.getStackTraceString(error));
		} catch (Exception e) {
			android.util.Log.e("FAKETIME", "send analytic error " + e.getMessage(), e);
		}
	}
}
