package com.zennoria.soccer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zennoria.Application;
import com.zennoria.HttpUtil;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.GetURLContents;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Match screen tests. Every fetch through GetURLContents.hu is recorded, and chosen requests can
 * be made to fail or have their answers changed.
 */
public class MatchInfoTest extends AppTestBase {
	/** Every request the app sent in this test; requests containing {@link #failing} get no answer. */
	static final List<String> asked = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Read by the HttpUtil override, which can run off the test thread; volatile makes the test's
	 * writes visible there.
	 */
	static volatile String failing;
	/** Requests containing {@link #editing} get their answer changed by {@link #edit} before the app reads it. */
	static volatile String editing;
	static volatile Edit edit;

	interface Edit {
		String apply(String answer) throws Exception;
	}

	@Before
	public void recordRequests() {
		record();
	}

	static void record() {
		asked.clear();
		failing = null;
		editing = null;
		// GetURLContents.hu is static and outlives a test, so record() runs before each one and
		// resets the failing and editing filters with it.
		GetURLContents.hu = new HttpUtil() {
			@Override
			public String URLToString(URL u) throws IOException {
				asked.add(u.toString());
				// A failing URL is recorded but never sent, and null comes back as if no answer
				// arrived.
				String s = failing != null && u.toString().contains(failing) ? null : super.URLToString(u);
				try {
					// The edit applies only to a real answer; null passes through unchanged.
					return s != null && editing != null && u.toString().contains(editing) ? edit.apply(s) : s;
				} catch (Exception e) {
					// An edit that throws surfaces to the app as a failed fetch.
					throw new IOException(e);
				}
			}
		};
	}

	static int count(String part) {
		// Streaming a synchronizedList needs its lock held by hand, or an add from another thread
		// would race the iteration.
		synchronized (asked) {
			return (int) asked.stream().filter(u -> u.contains(part)).count();
		}
	}

	// job 48: a live match opened from its row in Matches: s=md, header, tabs after the row's flags, 30 s polling
	@Test
	public void liveMatchFromRowShowsHeaderTabsAndPolls() {
		MatchInfo mi = openMatch(907);
		assertEquals(1, count("s=md&t=1234&m=907&"));
		assertEquals(1, count("&d=lu2,lu,ev,su,bt"));
		assertEquals(List.of("Players", "Line-up", "Events", "Stats", "Preview", "Averages", "Chat",
				"News: Atletico Rivera", "News: Real Montes"), tabs(mi));
		// Index 2 is the Events tab in the list above.
		assertEquals(2, ((ViewPager) mi.findViewById(R.id.pager)).getCurrentItem());
		View header = ((ListView) mi.findViewById(R.id.lvEventos)).getChildAt(0);
		assertEquals("Atletico Rivera", text(header, R.id.Equipo1));
		assertEquals("Real Montes", text(header, R.id.Equipo2));
		assertEquals("1 : 0", text(header, R.id.Resultado));
		assertEquals("LIGA CENTRAL 2024/25", text(header, R.id.NombreTemporada));
		// A live match shows its minute, 67, in the date field.
		assertTrue(text(header, R.id.Fecha).startsWith("67:"));
		assertEquals(View.VISIBLE, header.findViewById(R.id.LineUpContainer).getVisibility());
		assertEquals(View.VISIBLE, mi.findViewById(R.id.matchProgressContainer).getVisibility());

		// Advances the looper clock by one poll period; pump then waits for the request that
		// fires.
		later(30);
		pump(3000, () -> count("s=md&") == 2);
		assertEquals(2, count("s=md&t=1234&m=907&"));
		menu(mi, "Refresh");
		pump(3000, () -> count("s=md&") == 3);
		assertEquals(3, count("s=md&"));

		mi.findViewById(R.id.viewTournament).performClick();
		Intent season = nextStarted();
		assertEquals(SeasonInfo.class.getName(), season.getComponent().getClassName());
		assertEquals(11, season.getIntExtra("com.zennoria.soccer.season.HIGHLIGHT_1", 0));
		assertEquals(12, season.getIntExtra("com.zennoria.soccer.season.HIGHLIGHT_2", 0));
	}

	// job 48: tabs follow the data's flags: an upcoming match has no players, line-up, events or stats tab
	@Test
	public void upcomingMatchOpensOnPreviewWithoutMatchTabs() {
		MatchInfo mi = openMatch(909);
		assertEquals(List.of("Preview", "Averages", "Chat"), tabs(mi));
		// An upcoming match opens on its first tab, Preview.
		assertEquals(0, ((ViewPager) mi.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.GONE, mi.findViewById(R.id.viewMPS).getVisibility());
		assertEquals(View.GONE, mi.findViewById(R.id.viewPlay).getVisibility());
	}

	// job 48: a row older than the server's data (no line-up yet) restarts the screen with the server's tabs
	@Test
	public void staleRowFlagsRestartTheScreenWithTheServersTabs() throws Exception {
		Intent row = rowIntent(this, 907);
		JSONObject o = new JSONObject(row.getStringExtra(MatchInfo.EXTRA_MATCH_DATA));
		// The row claims no line-up, but the server says "s", so the screen finishes and starts
		// again with the server's data and tabs.
		o.put("lu", "n").put("lu2", "n");
		row.putExtra(MatchInfo.EXTRA_MATCH_DATA, o.toString());
		MatchInfo mi = open(MatchInfo.class, row, R.id.pager);
		pump(8000, mi::isFinishing);
		assertTrue(mi.isFinishing());
		Intent again = nextStarted();
		assertEquals("s", new JSONObject(again.getStringExtra(MatchInfo.EXTRA_MATCH_DATA)).getString("lu"));
		assertTrue(tabs(openMatch(this, again)).containsAll(List.of("Players", "Line-up")));
	}

	// job 48: a finished match with its player stats and videos in is not polled again; its events start with the final whistle
	@Test
	public void finishedMatchStopsPolling() {
		MatchInfo mi = openMatch(908);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		// Row 0 is the header; in a finished match row 1 is the final whistle.
		assertEquals("finish", ((JSONObject) lv.getAdapter().getItem(1)).optString("accion"));
		// 61 s covers two 30 s periods, yet only the first request is made.
		later(61);
		pump(1500);
		assertEquals(1, count("s=md&"));
	}

	// job 48: a failed s=md leaves the screen without data until it is asked again 30 s later
	@Test
	public void failedAnswerIsRetriedAfter30Seconds() {
		// Every s=md request gets no answer, so the tournament button stays hidden.
		failing = "s=md&";
		MatchInfo mi = open(MatchInfo.class, rowIntent(this, 907), R.id.pager);
		pump(3000);
		int n = count("s=md&");
		assertEquals(View.GONE, mi.findViewById(R.id.viewTournament).getVisibility());
		failing = null;
		later(30);
		// The retry 30 s later brings data, with exactly one more request.
		pump(8000, () -> mi.findViewById(R.id.viewTournament).isShown());
		assertEquals(n + 1, count("s=md&"));
		assertTrue(((ListView) mi.findViewById(R.id.lvEventos)).getAdapter().getCount() > 3);
	}

	// job 48 menu: delete bookmark drops the finished match's bookmark and its push topic (jobs.md slip #12)
	@Test
	public void menuDeleteBookmarkDropsItsPushTopic() {
		SoccerDBUtil dbu = SoccerUtils.getDBU(app);
		dbu.addBookmark("match", 908, "CD Costa Azul - Deportivo Llano");
		// Stores the topics derived from the bookmarks before opening, so deleting the bookmark
		// must drop "match_908" from them.
		prefs().edit().putString("mqttServiceTopics", dbu.getBookmarkPushSubcriptions(app)).commit();
		MatchInfo mi = openMatch(908);
		menu(mi, "Delete bookmark");
		assertFalse(dbu.isBookmarked("match", 908));
		assertFalse(prefs().getString("mqttServiceTopics", "").contains("match_908"));
	}

	// job 49: the line-up tab draws both XIs with formations, shows the XI stats and opens a player
	@Test
	public void lineUpTabDrawsPitchStatsAndOpensPlayer() {
		MatchInfo mi = openMatch(907);
		showTab(mi, "Line-up");
		View lu = mi.findViewById(R.id.svLineUpField);
		assertEquals("Atletico Rivera 4-4-2", text(lu, R.id.tvLineUpNombre1) + " " + text(lu, R.id.tvLineUpFormacion1));
		assertEquals("Real Montes 4-4-2", text(lu, R.id.tvLineUpNombre2) + " " + text(lu, R.id.tvLineUpFormacion2));
		View scorer = player(lu, "11011");
		// Without the pro version the rating shows "N/P".
		assertEquals("N/P", text(scorer, R.id.tvLineupRating));
		assertEquals("1", text(scorer, R.id.tvLineupGoals));

		mi.findViewById(R.id.imLineUpButtonStats).performClick();
		pump(1000);
		assertEquals(View.VISIBLE, mi.findViewById(R.id.materialLineUpStats).getVisibility());
		assertEquals(4, ((ListView) mi.findViewById(R.id.lvLineUpStats)).getAdapter().getCount());

		scorer.performClick();
		Intent p = waitStarted(this);
		assertEquals(PlayerInfo.class.getName(), p.getComponent().getClassName());
		assertEquals(1, count("s=ph&p=11011&"));
	}

	// job 49: ratings are shown only in the pro version; the substitutions switch puts the player who came on in the slot
	@Test
	public void lineUpRatingsForProAndSubstitutionsSwitch() {
		Application.proVersion = true;
		MatchInfo mi = openMatch(907);
		showTab(mi, "Line-up");
		View lu = mi.findViewById(R.id.svLineUpField);
		assertTrue(text(player(lu, "11011"), R.id.tvLineupRating).matches("\\d+\\.\\d"));
		View slot = player(lu, "12008");
		mi.findViewById(R.id.imLineUpButtonSubstitutes2).performClick();
		pump(1000);
		// After the switch the same slot view holds the substitute 12012 instead of 12008.
		assertEquals("12012", slot.getTag(R.integer.tagPlayerId));
	}

	// job 49: in the pro version a line-up player without a rating shows none, and the line-up is still drawn
	@Test
	public void lineUpPlayerWithoutRatingKeepsTheLineUp() throws Exception {
		Application.proVersion = true;
		Intent row = rowIntent(this, 907);
		// Only player 11011 gets an empty rating; the edited answer is served once for the md
		// request.
		JSONObject md = new JSONObject(TeamInfoTest.get("s=md&m=907&d=ev,lu,lu2,su"));
		JSONArray rows = md.getJSONArray("alineacion");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optInt("id_jugador") == 11011) rows.getJSONObject(i).put("rating", "");
		server.once.put("md", md.toString());
		MatchInfo mi = openMatch(this, row);
		showTab(mi, "Line-up");
		View lu = mi.findViewById(R.id.svLineUpField);
		assertEquals("Real Montes 4-4-2", text(lu, R.id.tvLineUpNombre2) + " " + text(lu, R.id.tvLineUpFormacion2));
		assertEquals("", text(player(lu, "11011"), R.id.tvLineupRating));
	}

	// job 50: tapping an event opens its player; long-press, share sends the event as text
	@Test
	public void eventsTabOpensPlayerAndSharesEvent() {
		MatchInfo mi = openMatch(907);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		// Row 4 is a goal in this data.
		int goal = 4;
		assertEquals("goal", ((JSONObject) lv.getAdapter().getItem(goal)).optString("accion"));
		lv.performItemClick(lv.getChildAt(goal), goal, goal);
		assertEquals(PlayerInfo.class.getName(), waitStarted(this).getComponent().getClassName());
		assertEquals(1, count("s=ph&p=11011&"));

		Intent chooser = share(lv, goal);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
				send.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Min. 38] Raul Iglesias - Goal | 1-0, Atletico Rivera vs Real Montes. Soccer"));
	}

	// job 50: the kick-off row shares the match; the header and prediction rows offer no share (jobs.md slip #19)
	@Test
	public void syntheticEventRowsShareOnlyKickOff() {
		MatchInfo mi = openMatch(907);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		// The last row is the prediction, the one before it kick-off, and row 0 the header.
		int n = lv.getAdapter().getCount();
		assertTrue(share(lv, n - 2).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("Kick-off | 1 - 0, Atletico Rivera vs Real Montes. Soccer"));
		for (int p : new int[] { 0, n - 1 }) {
			// Resets shown dialogs so one left from the earlier position is not counted.
			ShadowDialog.reset();
			// Rows without sharing return false and open no dialog.
			assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(p), p, p));
			assertNull(showingDialog());
		}
	}

	// job 50: a match that ends with the same events tells its list of the new final-whistle row
	@Test
	public void refreshToFinishedNotifiesTheFinalWhistleRow() {
		MatchInfo mi = openMatch(907);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		int[] changed = { 0 };
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0]++;
			}
		});
		editing = "s=md&";
		edit = s -> {
			JSONObject o = new JSONObject(s);
			// estado 1 turns the match finished while its events stay the same; the list must
			// still be told so the final-whistle row appears.
			o.getJSONObject("partido").put("estado", 1);
			return o.toString();
		};
		menu(mi, "Refresh");
		pump(5000, () -> changed[0] > 0);
		assertEquals("finish", ((JSONObject) lv.getAdapter().getItem(1)).optString("accion"));
		assertTrue(changed[0] > 0);
	}

	// job 50: the prediction row comes back when a refresh brings predictions after one without
	@Test
	public void predictionsShowAgainAfterARefreshWithout() {
		editing = "s=md&";
		// An empty "predict" list hides the prediction row.
		edit = s -> new JSONObject(s).put("evextra", new JSONObject("{\"predict\":[]}")).toString();
		MatchInfo mi = openMatch(907);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		int last = lv.getAdapter().getCount() - 1;
		View row = lv.getAdapter().getView(last, null, lv);
		assertEquals(View.GONE, row.getVisibility());
		editing = null;
		menu(mi, "Refresh");
		// The old row is passed back as the convertView; it must be reused and made visible again,
		// not left hidden from the earlier answer.
		pump(5000, () -> lv.getAdapter().getView(last, row, lv).getVisibility() == View.VISIBLE);
		assertEquals(row, lv.getAdapter().getView(last, row, lv));
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.exInitialPredictionContainer).getVisibility());
	}

	// job 50: a goal whose season count comes without the "|" separator is listed without it
	@Test
	public void goalWithOneFieldExtraIsListed() {
		editing = "s=md&";
		edit = s -> {
			JSONObject o = new JSONObject(s);
			for (int i = 0; i < o.getJSONArray("eventos").length(); i++) {
				JSONObject e = o.getJSONArray("eventos").getJSONObject(i);
				// Cuts extra_2 at the first "|", leaving one field; the row then hides its extra
				// view.
				if (e.getString("accion").equals("goal")) e.put("extra_2", e.getString("extra_2").split("\\|")[0]);
			}
			return o.toString();
		};
		MatchInfo mi = openMatch(907);
		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		assertEquals("goal", ((JSONObject) lv.getAdapter().getItem(4)).optString("accion"));
		assertFalse(((JSONObject) lv.getAdapter().getItem(4)).optString("extra_2").contains("|"));
		assertEquals(View.GONE, lv.getAdapter().getView(4, null, lv).findViewById(R.id.eventoExtra).getVisibility());
	}

	/** Long-presses the event row and picks the first option (share); returns the intent started. */
	Intent share(ListView lv, int p) {
		// Calls the listener directly; the position doubles as the row id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(p), p, p);
		AlertDialog d = (AlertDialog) showingDialog();
		d.getListView().performItemClick(null, 0, 0);
		return waitStarted(this);
	}

	// job 51: the match's videos come from this server and play in a WebView dialog or open outside
	@Test
	public void videosPlayFromThisServer() {
		MatchInfo mi = openMatch(908);
		mi.findViewById(R.id.viewPlay).performClick();
		ListView list = (ListView) showingDialog().findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Dialog player = showingDialog();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) player.findViewById(R.id.html)).getLastLoadDataWithBaseURL();
		// The page loads under a fixed local base url; the video src points at this server with
		// autoplay=1.
		assertEquals("http://127.0.0.1", page.baseUrl);
		assertTrue(page.data, page.data.contains("src=\"" + server.baseUrl() + "/video/908-1?autoplay=1\""));
		player.findViewById(R.id.videoLink).performClick();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.baseUrl() + "/video/908-1", view.getDataString());

		ListView lv = (ListView) mi.findViewById(R.id.lvEventos);
		// Row 2 of the finished match carries a video icon.
		View icon = lv.getChildAt(2).findViewById(R.id.eventoVideo);
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		page = shadowOf((WebView) showingDialog().findViewById(R.id.html)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains(server.baseUrl() + "/video/908-"));
	}

	// job 52: players, stats, preview and averages tabs show the match; their rows open players and matches
	@Test
	public void playersStatsPreviewAndAverageTabs() {
		MatchInfo mi = openMatch(907);
		showTab(mi, "Players");
		ListView players = (ListView) mi.findViewById(R.id.lvJugadores);
		// More rows than the two XIs of 11.
		assertTrue(players.getAdapter().getCount() > 22);
		players.performItemClick(null, 2, 2);
		assertEquals(PlayerInfo.class.getName(), waitStarted(this).getComponent().getClassName());
		assertEquals(1, count("s=ph&p=11001&"));

		showTab(mi, "Stats");
		assertEquals(4, ((ExpandableListView) mi.findViewById(R.id.lvSumarioEx)).getExpandableListAdapter().getGroupCount());
		showTab(mi, "Averages");
		assertTrue(((ListView) mi.findViewById(R.id.lvAverage)).getAdapter().getCount() > 10);
		showTab(mi, "Preview");
		View preview = ((ListView) mi.findViewById(R.id.lvPreview)).getChildAt(0);
		View last = ((ViewGroup) preview.findViewById(R.id.h2hPartidos1)).getChildAt(0);
		assertEquals("Deportivo Llano", text(last, R.id.h2hEquipo));
		last.performClick();
		assertEquals(MatchInfo.class.getName(), waitStarted(this).getComponent().getClassName());
		assertEquals(1, count("s=mh&m=905&"));
	}

	/**
	 * Finds the line-up item whose tag holds the player id as a String; throws if there is none.
	 */
	static View player(View root, String id) {
		List<View> l = new ArrayList<>();
		collect(root, l);
		for (View v : l)
			if (v.getId() == R.id.lyLineupItemMain && id.equals(v.getTag(R.integer.tagPlayerId))) return v;
		throw new AssertionError("no line-up item for " + id);
	}

	static void collect(View v, List<View> l) {
		l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), l);
	}

	/** Opens the screen's menu button and picks the item with this title. */
	static void menu(android.app.Activity mi, String title) {
		mi.findViewById(R.id.viewMenu).performClick();
		pump(300);
		// The menu shows as a popup window; its ListView is searched for inside the latest one.
		ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (list.getAdapter().getItem(p).toString().equals(title)) {
				list.performItemClick(null, p, p);
				pump(300);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** The intent a tap on the match's row in today's Matches list starts. */
	static Intent rowIntent(AppTestBase t, int matchId) {
		// Opens Matches on item 2 and taps the row through the adapter, so the intent is exactly
		// the row's own.
		Matches m = t.open(Matches.class, new Intent(RuntimeEnvironment.getApplication(), Matches.class)
				.putExtra("com.zennoria.soccer.menufragment.item_selected", 2), R.id.lvPartidosEx);
		ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvPartidosEx);
		pump(8000, () -> lv.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((JSONObject) a.getChild(g, c)).optInt("id") == matchId) {
					((MatchesExpandableAdapter) a).itemClick(g, c);
					return t.nextStarted();
				}
		throw new AssertionError("no row for match " + matchId);
	}

	/** Opens the match screen from the intent and waits for its first answer (the tournament button shows). */
	static MatchInfo openMatch(AppTestBase t, Intent i) {
		// The tournament button appears with the first answer; 500 ms more lets the remaining
		// posted work run.
		MatchInfo mi = t.open(MatchInfo.class, i, R.id.viewTournament);
		pump(500);
		return mi;
	}

	MatchInfo openMatch(int matchId) {
		return openMatch(this, rowIntent(this, matchId));
	}

	static List<String> tabs(MatchInfo mi) {
		ViewPager vp = (ViewPager) mi.findViewById(R.id.pager);
		List<String> l = new ArrayList<>();
		for (int p = 0; p < vp.getAdapter().getCount(); p++) l.add(vp.getAdapter().getPageTitle(p).toString());
		return l;
	}

	static void showTab(MatchInfo mi, String title) {
		((ViewPager) mi.findViewById(R.id.pager)).setCurrentItem(tabs(mi).indexOf(title));
		pump(1500);
	}

	/**
	 * Moves only the main looper's clock; work on other threads still needs pump.
	 */
	static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Intent waitStarted(AppTestBase t) {
		pump(8000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return t.nextStarted();
	}
}
