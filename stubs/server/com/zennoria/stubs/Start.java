// The start: runs the app under Robolectric as the phone's launcher does, against the replacement data server and broker.
package com.zennoria.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zennoria.soccer.Loader;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Broker broker = Broker.start(0);
		DataServer server = DataServer.start(0);
		server.listenTo(broker.url());
		try {
			Context app = RuntimeEnvironment.getApplication();
			SoccerUtils.getPreferences(app).edit().putString("url", server.baseUrl())
					.putString("mqtt_url", broker.url()).commit();
			SoccerUtils.imageHost = server.baseUrl();
			System.out.println("start: data server " + server.baseUrl() + ", broker " + broker.url());

			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app, Loader.class);
			int n = 0;
			// Unlike a phone, this follows at most 8 started screens and never pauses or stops an
			// earlier activity when the next one opens.
			while (intent != null && n < 8) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
				Activity a = c.get();
				if (!a.isFinishing())
					c.start().postCreate(null).resume().visible();
				pump(3000);
				File png = shot(a, ++n);
				System.out.println("start: screen " + n + " " + cls.getSimpleName() + (a.isFinishing() ? " (closed)" : "")
						+ (png != null ? " -> " + png : ""));
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (intent == null && a instanceof Loader && a.isFinishing())
					System.out.println("start: Loader closed itself: the app was not installed from a store"
							+ " (installer check), so no further screen opens");
			}
		} finally {
			server.stop();
			broker.stop();
		}
	}

	/** Lets the main looper and the app's background tasks run for about ms milliseconds. */
	public static void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Each turn moves the main looper's clock 100 ms while only about 20 ms of real time
			// passes, so posted delays fire sooner than on a phone.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	public static File shot(Activity a, int n) {
		try {
			View v = a.getWindow().getDecorView();
			if (v.getWidth() == 0)
				return null;
			Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			File dir = new File("target/screens");
			dir.mkdirs();
			File f = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return f;
		} catch (Exception e) {
			return null;
		}
	}
}
