/*
 * Robolectric tests of the matches home-screen widget. Each test adds a widget through the shadow
 * AppWidgetManager so that its update runs, waits until the DATA preference is stored, and then
 * reads the drawn views or the rows built by the WidgetMatchesService factory. The tests either
 * clear or keep that preference and MatchesListFactory's static data, which controls which fetch a
 * later check can observe.
 */
package com.zennoria.soccer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zennoria.soccer.util.WidgetMatchesService;
import com.zennoria.soccer.widget.MatchesListFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {
	/**
	 * Preference key that holds the widget's fetched matches. The tests wait for it to appear and
	 * remove it to force a new fetch.
	 */
	private static final String DATA = "com.zennoria.widget.matches.list.DATA";

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Adds the widget as the launcher does (its update runs) and waits for the fetch to be stored. */
	private int addWidget() {
		int id = widgets().createWidget(WidgetMatches.class, R.layout.widget_matches);
		pump(8000, () -> prefs().contains(DATA));
		return id;
	}

	/** The widget as drawn from every update the app has sent so far. */
	private View shown(int id) {
		widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
		return widgets().getViewFor(id);
	}

	private RemoteViewsService.RemoteViewsFactory rows() {
		RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(WidgetMatchesService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		f.onCreate();
		return f;
	}

	/** The fill-in intent the row's RemoteViews carries (what the host merges into the list's template). */
	private static Intent fillIn(RemoteViews rv) throws Exception {
		// Goes through private framework fields by reflection. It returns the fill-in intent from
		// the first action whose class is SetOnClickResponse, or null when the row has none. If
		// those private names change, this throws NoSuchFieldException.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		for (Object a : (List<?>) actions.get(rv)) {
			if (!a.getClass().getSimpleName().equals("SetOnClickResponse"))
				continue;
			Field r = a.getClass().getDeclaredField("mResponse");
			r.setAccessible(true);
			Object response = r.get(a);
			Field fi = response.getClass().getDeclaredField("mFillIntent");
			fi.setAccessible(true);
			return (Intent) fi.get(response);
		}
		return null;
	}

	@Test
	public void widgetListsTodaysMatchesAndOpensOne() throws Exception {
		int id = addWidget();
		View w = shown(id);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widget_matches_list).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.widget_no_matches).getVisibility());
		assertNotEquals(app.getString(R.string.message_updating), text(w, R.id.appwidget_text));

		RemoteViewsService.RemoteViewsFactory f = rows();
		assertTrue(f.getCount() > 0);
		RemoteViews rv = f.getViewAt(0);
		View row = rv.apply(app, new FrameLayout(app));
		String team1 = text(row, R.id.widget_item_team1);
		assertFalse(team1.isEmpty());

		// a tap on the row, as the host sends it: the list's template filled in with the row's intent
		PendingIntent template = (PendingIntent) w.findViewById(R.id.widget_matches_list).getTag();
		// The saved intent is copied so that fillIn changes the copy, not the intent kept inside
		// the template.
		Intent tap = new Intent(shadowOf(template).getSavedIntent());
		// With flags 0, fillIn merges the row's extras but keeps any component the template
		// already sets.
		tap.fillIn(fillIn(rv), 0);
		open(Loader.class, tap, R.id.loaderMessage);
		Intent match = null;
		// Runs at most ten rounds. Each round waits for a started activity or a showing dialog,
		// takes the activity if there is one, and otherwise answers the dialog and tries again.
		for (int i = 0; i < 10 && match == null; i++) { // Loader's first-run prompts, answered as startApp does
			pump(10000, () -> shadowOf(app).peekNextStartedActivity() != null || showingDialog() != null);
			match = nextStarted();
			if (match == null && showingDialog() != null)
				answer(showingDialog());
		}
		assertEquals(MatchInfo.class.getName(), match.getComponent().getClassName());
		assertEquals(team1, new JSONObject(match.getStringExtra("com.zennoria.soccer.match.info.JSON_DATA")).getString("equipo_1"));
	}

	@Test
	public void syncButtonRefetches() {
		int id = addWidget();
		// Both the stored data and the factory's static copy are cleared, so the count checked
		// below can only come from the fetch that the sync click starts.
		prefs().edit().remove(DATA).commit();
		MatchesListFactory.setData(null);
		shown(id).findViewById(R.id.widget_sync).performClick();
		pump(8000, () -> prefs().contains(DATA));
		assertTrue(MatchesListFactory.getDataCount() > 0);
	}

	@Test
	public void failedFetchKeepsCachedRows() throws Exception {
		addWidget();
		int cached = MatchesListFactory.getDataCount();
		assertTrue(cached > 0);
		int port;
		// Binding to port 0 gets a free port. Once the socket is closed nothing listens there, so
		// requests to that URL fail to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		prefs().edit().putString("url", "http://localhost:" + port).commit();
		String conn = app.getString(R.string.connection_problems);
		// A second widget's update fetches from the unreachable URL. The test expects the rows
		// cached by the first fetch to remain.
		int id = widgets().createWidget(WidgetMatches.class, R.layout.widget_matches);
		pump(8000, () -> conn.equals(text(shown(id), R.id.appwidget_text)));
		View w = shown(id);
		assertEquals(conn, text(w, R.id.appwidget_text));
		assertEquals(View.GONE, w.findViewById(R.id.widget_no_matches).getVisibility());
		assertEquals(cached, rows().getCount());
	}
}
