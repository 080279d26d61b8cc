package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.stubs.Broker;
import com.zennoria.stubs.DataServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: one replacement data server and broker for the whole run, the app's settings pointed
 * at them, the installer check passed the way a store install passes it, and the app's static state
 * put back between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static: one server and broker serve every test in the run, started by the first test.
	 */
	protected static DataServer server;
	protected static Broker broker;
	private static final Map<Field, Object> STATICS = new HashMap<>();
	private static final String[] STATEFUL = { "com.zennoria.Application", "com.zennoria.soccer.MenuFragment",
			"com.zennoria.soccer.Live", "com.zennoria.soccer.Matches", "com.zennoria.soccer.News",
			"com.zennoria.soccer.util.SoccerUtils", "com.zennoria.soccer.util.SoccerProvider",
			"com.zennoria.soccer.util.GetURLContents", "com.zennoria.soccer.database.SoccerDBUtil",
			"com.zennoria.soccer.util.ConnectionChangeReceiver", "com.zennoria.soccer.util.PushService" };

	protected android.app.Application app;

	@Before
	public void setUpApp() throws Exception {
		if (server == null) {
			broker = Broker.start(0);
			// The broker starts first because the data server listens to its url.
			DataServer s = DataServer.start(0);
			s.listenTo(broker.url());
			// Assigned last, so a failed start leaves server null and the next test tries again.
			server = s;
		}
		resetStatics();
		app = RuntimeEnvironment.getApplication();
		// com.android.vending is the Play Store's package, as on a store install.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		// commit() writes at once, so the app reads these settings from its first query.
		prefs().edit().putString("url", server.baseUrl()).putString("mqtt_url", broker.url()).commit();
		SoccerUtils.imageHost = server.baseUrl();
	}

	/**
	 * The first call records each non-final static of the listed classes; every later call writes
	 * those values back, undoing the last test's changes.
	 */
	private static void resetStatics() throws Exception {
		for (String name : STATEFUL) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				// Static finals cannot be set by reflection, so they are skipped.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				f.setAccessible(true);
				if (STATICS.containsKey(f))
					f.set(null, STATICS.get(f));
				else
					STATICS.put(f, f.get(null));
			}
		}
	}

	protected SharedPreferences prefs() {
		return SoccerUtils.getPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper and lets the app's background requests finish, for up to ms (real) or until done. */
	protected static void pump(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Advances the paused main looper 100 ms of virtual time per round; the 20 ms real
			// sleep lets background threads move on. The ms limit is wall clock and at least one
			// round always runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done != null && done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without rethrowing.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	protected static void pump(long ms) {
		pump(ms, null);
	}

	/** Starts an activity as the app starts it and waits until its view holds id (or the time is up). */
	protected <T extends Activity> T open(Class<T> cls, Intent intent, int waitForId) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		T a = c.get();
		pump(8000, () -> {
			View v = a.findViewById(waitForId);
			// The activity is returned even when the view never shows, so callers check what they
			// need.
			return v != null && v.isShown();
		});
		return a;
	}

	/** The next activity the app asked to start, as an intent for {@link #open}. */
	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Launches the app as the launcher does and answers its prompts the plain way (OK, "all matches");
	 * returns the intent of the first screen it starts, or null when it stops without one.
	 */
	protected Intent startApp() {
		open(Loader.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), R.id.loaderMessage);
		return untilScreen();
	}

	/** Answers the loader's prompts the plain way until it starts a screen; returns its intent. */
	protected Intent untilScreen() {
		// At most 10 prompts are answered before giving up with null.
		for (int i = 0; i < 10; i++) {
			pump(10000, () -> shadowOf(app).peekNextStartedActivity() != null || showingDialog() != null);
			Intent next = nextStarted();
			Dialog d = showingDialog();
			// A started screen wins over a dialog; neither one ends the loop.
			if (next != null || d == null)
				return next;
			answer(d);
		}
		return null;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static Dialog showingDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Answers a dialog with its OK (or first list row) and lets the app go on. */
	protected static void answer(Dialog d) {
		// The disclaimer and Cyrillic OK buttons come before any list or positive button.
		for (int id : new int[] { R.id.dialogOkDisclaimer, R.id.dialogOkCyrillic }) {
			View v = d.findViewById(id);
			if (v != null) {
				v.performClick();
				return;
			}
		}
		ListView list = d.findViewById(R.id.list);
		if (list != null)
			list.performItemClick(list, 1, 1);
		else
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the app act on the answer.
		pump(300);
	}
}
