/*
 * Exercises SeasonInfo, the season screen, against the local data server: each test opens it from
 * an s=sth reply or from a drawer row, pumps the main looper until its lists fill, then checks
 * tabs, list rows, dialogs, preferences and the app database. Tabs are pages of a ViewPager
 * reached by title through the TitlePageIndicator, and frames draws the window while pumping so
 * pages settle and rows get laid out. Row texts are collected by view id from shown views only, so
 * assertions follow what is on screen. Some tests alter the server's data by reflection or point
 * SoccerProvider.baseURL at a missing path to force failures, and put both back before asserting.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SeasonInfoTest extends AppTestBase {
	/**
	 * The six teams of season 1234 in table order, joined by commas as shown() returns them.
	 */
	private static final String LIGA = "Atletico Rivera,Real Montes,Racing Valle,CD Costa Azul,Deportivo Llano,Union Sierra";

	// ---- helpers ----

	private SoccerDBUtil dbu() {
		return SoccerUtils.getDBU(app);
	}

	/** One answer of the data server, as the app reads it (first line). */
	private static String get(String query) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/data_317.php?" + query).openStream()) {
			// Trimmed, so a reply can be stored with setConfig and compared with getConfig
			// unchanged.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Starts the app and taps a drawer row (favourite 1000000+idc, top 2000000+idc); returns the intent it starts. */
	private Intent drawerRow(long id) {
		Intent first = startApp();
		Matches m = open(Matches.class, first, R.id.list);
		ListView menu = (ListView) m.findViewById(android.R.id.list);
		// Rows are found by adapter item id rather than by position.
		for (int k = 0; k < menu.getCount(); k++)
			if (menu.getItemIdAtPosition(k) == id)
				menu.performItemClick(menu, k, id);
		return nextStarted();
	}

	/** Opens the season screen as launchSeason does: the s=sth answer as its season data. */
	private SeasonInfo season(int id) throws Exception {
		return open(new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, get("s=sth&to=" + id)));
	}

	private SeasonInfo open(Intent i) {
		SeasonInfo s = open(SeasonInfo.class, i, R.id.lvEquiposEx);
		// Waits up to 30 s for the first standings group, so callers can read the team list at
		// once.
		pump(30000, () -> ((ExpandableListView) s.findViewById(R.id.lvEquiposEx)).getCount() > 0);
		return s;
	}

	/** Runs the looper and draws the screen, as the phone does while a page settles. */
	private static void frames(Activity a, long ms, BooleanSupplier done) {
		// Drawing into a 320x480 bitmap on every pump makes views lay out and animate as on a
		// device, which the pager's scroll and the lists' rows need.
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		pump(ms, () -> {
			a.getWindow().getDecorView().draw(new Canvas(b));
			return done.getAsBoolean();
		});
	}

	/** Taps the tab with this title in the page indicator. */
	private static void tab(SeasonInfo s, String title) {
		ViewPager pager = (ViewPager) s.findViewById(R.id.pager);
		int i = 0;
		while (!pager.getAdapter().getPageTitle(i).toString().equals(title))
			i++;
		((TitlePageIndicator) s.findViewById(R.id.titles)).setCurrentItem(i);
		int page = i;
		// Done only once the scroll has finished too: with a width of 320, page 2 waits for
		// scrollX 640.
		frames(s, 10000, () -> pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth());
	}

	private static List<String> titles(SeasonInfo s) {
		ViewPager pager = (ViewPager) s.findViewById(R.id.pager);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			l.add(pager.getAdapter().getPageTitle(i).toString());
		return l;
	}

	/** Texts of the views with this id in the rows the list shows, top to bottom. */
	private static String shown(ViewGroup list, int id) {
		List<String> l = new ArrayList<>();
		collect(list, id, l);
		return String.join(",", l);
	}

	private static void collect(View v, int id, List<String> l) {
		// Only shown views count, so hidden panels and collapsed groups are skipped; the walk is
		// depth first in child order, which gives the rows top to bottom.
		if (v.getId() == id && v.isShown())
			l.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), id, l);
	}

	/** The match rows of the season's matches tab, e.g. "Atletico Rivera-Real Montes 1 : 0 67". */
	private static List<String> matches(SeasonInfo s) {
		// Reads the adapter's data instead of views, so matches of every round count, even those
		// off screen.
		ExpandableListAdapter a = ((ExpandableListView) s.findViewById(R.id.lvPartidosEx)).getExpandableListAdapter();
		List<String> l = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				JSONObject m = (JSONObject) a.getChild(g, c);
				l.add(m.optString("equipo_1") + "-" + m.optString("equipo_2") + " " + m.optString("resultado") + " " + m.optString("tiempo"));
			}
		return l;
	}

	/** Picks an item of the season's popup menu (the ••• button). */
	private static void menu(SeasonInfo s, int id) {
		s.findViewById(R.id.viewMenu).performClick();
		pump(300);
		// The popup is the latest popup window Robolectric saw; its content is a ListView of
		// MenuItems, matched by item id.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int k = 0; k < lv.getCount(); k++)
			if (((MenuItem) lv.getAdapter().getItem(k)).getItemId() == id)
				lv.performItemClick(lv.getChildAt(k), k, k);
		// Gives the chosen action time to run before the caller checks its effect.
		pump(500);
	}

	private static ExpandableListView teams(SeasonInfo s) {
		return (ExpandableListView) s.findViewById(R.id.lvEquiposEx);
	}

	/** Changes a match of the replacement server's data for one test (put back by the returned runnable). */
	@SuppressWarnings("unchecked")
	private static Runnable change(int match, String key, Object value) throws Exception {
		// matches is a private map of the server from match id to its JSON; changing that object
		// in place changes the server's next answers.
		Field f = server.getClass().getDeclaredField("matches");
		f.setAccessible(true);
		JSONObject m = ((Map<Integer, JSONObject>) f.get(server)).get(match);
		// The old value is captured here so the returned runnable can put it back, even after a
		// failed assert in the caller's finally.
		Object old = m.get(key);
		m.put(key, value);
		return () -> {
			try {
				m.put(key, old);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	// ---- job 36: season screen ----

	@Test
	public void favouriteSeasonFromDrawerShowsTheSeasonAndCachesIt() {
		// Row id 1000034 is favourite competition 34; the intent passes it on as
		// EXTRA_MENU_ITEM_SELECTED.
		Intent i = drawerRow(1000034);
		assertEquals(1000034, i.getIntExtra(MenuFragment.EXTRA_MENU_ITEM_SELECTED, 0));
		SeasonInfo s = open(i);
		pump(30000, () -> s.findViewById(R.id.waitView).getVisibility() == View.GONE);
		assertEquals("Liga Central", text(s, R.id.ab_title));
		assertEquals("Spain 2024/2025", text(s, R.id.ab_subtitle));
		assertEquals("[Rankings, Matches, Standings, News, Chat]", titles(s).toString());
		assertEquals("Standings", titles(s).get(((ViewPager) s.findViewById(R.id.pager)).getCurrentItem()));
		assertEquals(LIGA, shown(teams(s), R.id.equipoNombre));
		// The season reply is cached under "season_data" plus the season id.
		assertTrue(dbu().getConfig("season_data1234").contains("\"Liga Central\""));
	}

	@Test
	public void staleMenuEntryIsCorrectedAndTheScreenReopened() throws Exception {
		// A favourite stored with nw "n": the screen builds its tabs from it (no News), then
		// finishes and relaunches itself with nw "s", updating the stored favourite too.
		JSONObject stale = new JSONObject(get("s=sth&to=1234")).put("nw", "n");
		dbu().setConfig("favseasonjson", new JSONObject().put("ids", ",34").put("items", new JSONArray().put(stale)).toString());
		SeasonInfo s = open(SeasonInfo.class, new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, stale.toString())
				.putExtra(MenuFragment.EXTRA_MENU_ITEM_SELECTED, 1000034), R.id.lvEquiposEx);
		assertEquals("[Rankings, Matches, Standings, Chat]", titles(s).toString());
		pump(30000, s::isFinishing);
		Intent again = nextStarted();
		assertTrue(again.getBooleanExtra(SeasonInfo.EXTRA_RELAUNCH, false));
		assertEquals("s", new JSONObject(again.getStringExtra(SeasonInfo.EXTRA_SEASON_DATA)).getString("nw"));
		assertEquals("s", new JSONObject(dbu().getConfig("favseasonjson")).getJSONArray("items").getJSONObject(0).getString("nw"));
		assertEquals("[Rankings, Matches, Standings, News, Chat]", titles(open(again)).toString());
	}

	@Test
	public void cachedReplyIsShownWhenTheServerHasNoneButOnlyInVersionTwo() throws Exception {
		// Cached replies for ids the server has none for: 9999 holds a version-2 reply, 9998 the
		// same text with "v" set to "1".
		String reply = get("s=td&t=1234");
		dbu().setConfig("season_data9999", reply);
		dbu().setConfig("season_data9998", reply.replace("\"v\":\"2\"", "\"v\":\"1\""));
		JSONObject gone = new JSONObject(get("s=sth&to=1234")).put("id", 9999);
		SeasonInfo s = open(new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, gone.toString()));
		assertEquals(LIGA, shown(teams(s), R.id.equipoNombre));

		// Opened without open(Intent), which would wait 30 s for rows; the version-1 cache shows
		// none even after 3 s.
		s = open(SeasonInfo.class, new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, gone.put("id", 9998).toString()), R.id.lvEquiposEx);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, teams(s).getCount());
	}

	@Test
	public void leavingAtOnceDropsThePendingCacheReplay() throws Exception {
		Intent i = new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, get("s=sth&to=1234"));
		// Destroyed at once; idling afterwards runs anything still posted, and the test passes as
		// long as nothing throws.
		Robolectric.buildActivity(SeasonInfo.class, i).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the replay was due after 750 ms
	}

	@Test
	public void replyWithTheLastHashIsSkipped() throws Exception {
		// The cached copy differs from the server's reply only in one team name.
		String cached = get("s=td&t=1234").replace("Atletico Rivera", "Cached Rivera");
		dbu().setConfig("season_data1234", cached);
		SeasonInfo s = season(1234);
		pump(30000, () -> s.findViewById(R.id.waitView).getVisibility() == View.GONE);
		// The screen still shows the cached name and the cache is left as it was, so the fresh
		// reply was not applied.
		assertTrue(shown(teams(s), R.id.equipoNombre).startsWith("Cached Rivera,"));
		assertEquals(cached, dbu().getConfig("season_data1234"));
	}

	// ---- job 37: rankings ----

	@Test
	public void rankingsTabListsTheLeadersOfTheChosenStatistic() throws Exception {
		SeasonInfo s = season(1234);
		tab(s, "Rankings");
		ListView list = (ListView) s.findViewById(R.id.lvRanking);
		frames(s, 20000, () -> list.getCount() > 0);
		// "Diego Marin,Raul Iglesias" is 11 + 1 + 13 = 25 characters, so the substring holds
		// exactly the first two names.
		assertEquals("Diego Marin,Raul Iglesias", shown(list, R.id.rankingNombre).substring(0, 25));
		assertTrue(shown(list, R.id.rankingValor).startsWith("2,2,"));
		Spinner spinner = (Spinner) s.findViewById(R.id.rankingDatos);
		assertEquals(4, spinner.getCount());
		// Selecting another of the four statistics loads a new ranking, here led by Luis Campos.
		spinner.setSelection(1);
		frames(s, 20000, () -> shown(list, R.id.rankingNombre).startsWith("Luis Campos,"));
		assertTrue(shown(list, R.id.rankingValor).startsWith("2,1,"));
	}

	@Test
	public void rankingLoadsAgainAfterAFailedRequest() throws Exception {
		SeasonInfo s = season(1234);
		tab(s, "Rankings");
		ListView list = (ListView) s.findViewById(R.id.lvRanking);
		frames(s, 20000, () -> list.getCount() > 0);
		Spinner spinner = (Spinner) s.findViewById(R.id.rankingDatos);
		View progress = s.findViewById(R.id.abProgressBar);
		// A missing path makes the ranking request fail; once the progress bar is gone the old
		// ranking must remain, and after the URL is restored selection 2 must load again.
		SoccerProvider.baseURL = server.host() + "/gone?";
		spinner.setSelection(1);
		frames(s, 20000, () -> progress.getVisibility() == View.GONE);
		SoccerProvider.baseURL = server.baseUrl();
		assertTrue(shown(list, R.id.rankingNombre).startsWith("Diego Marin,"));
		spinner.setSelection(2);
		frames(s, 20000, () -> shown(list, R.id.rankingNombre).startsWith("Tomas Ferro,"));
		assertTrue(shown(list, R.id.rankingNombre).startsWith("Tomas Ferro,"));
	}

	// ---- job 38: season matches ----

	@Test
	public void matchesTabShowsTheRoundsAndRefreshesLiveMatches() throws Exception {
		SeasonInfo s = season(1234);
		tab(s, "Matches");
		assertEquals(12, matches(s).size());
		assertTrue(matches(s).contains("Atletico Rivera-Real Montes 1 : 0 67"));
		ExpandableListView list = (ExpandableListView) s.findViewById(R.id.lvPartidosEx);
		assertTrue(shown(list, R.id.partidoMinuto).contains("67"));
		// Minute 67 becomes 68 on the server; idling 30 s lets the live-match refresh fire, and
		// frames then waits for its answer.
		Runnable undo = change(907, "m", "68");
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			frames(s, 20000, () -> matches(s).contains("Atletico Rivera-Real Montes 1 : 0 68"));
		} finally {
			undo.run();
		}
		assertTrue(shown(list, R.id.partidoMinuto).contains("68"));
	}

	@Test
	public void aFailedRefreshOfTheMatchesStopsTheProgress() throws Exception {
		SeasonInfo s = season(1234);
		tab(s, "Matches");
		View progress = s.findViewById(R.id.abProgressBar);
		SoccerProvider.baseURL = server.host() + "/gone?";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the live matches' refresh
		frames(s, 20000, () -> progress.getVisibility() == View.GONE);
		SoccerProvider.baseURL = server.baseUrl();
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void endOfALiveMatchReloadsMatchesAndStandings() throws Exception {
		SeasonInfo s = season(1234);
		ExpandableListView list = teams(s);
		pump(30000, () -> s.findViewById(R.id.waitView).getVisibility() == View.GONE);
		assertTrue(shown(list, R.id.equipoPuntos).startsWith("6,"));
		// Marks match 907 as ended; the leader's points then go from 6 to 9 and the row shows "FT"
		// instead of a minute.
		Runnable undo = change(907, "e", "f");
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			frames(s, 30000, () -> shown(list, R.id.equipoPuntos).startsWith("9,")
					&& matches(s).contains("Atletico Rivera-Real Montes 1 : 0 FT"));
		} finally {
			undo.run();
		}
		assertEquals("3", text(list.getChildAt(1), R.id.equipoPartidos));
		assertTrue(matches(s).contains("Atletico Rivera-Real Montes 1 : 0 FT"));
	}

	// ---- job 39: standings ----

	@Test
	public void standingsListTheTeamsInTableOrderWithTheirZones() throws Exception {
		SeasonInfo s = season(1234);
		ExpandableListView list = teams(s);
		assertEquals(View.VISIBLE, s.findViewById(R.id.teamsHeader).getVisibility());
		assertEquals(LIGA, shown(list, R.id.equipoNombre));
		assertEquals("1,2,3,4,5,6", shown(list, R.id.equipoPosicion));
		assertEquals("6,4,4,4,1,0", shown(list, R.id.equipoPuntos));
		assertEquals("4,4,3,3,2,1", shown(list, R.id.equipoGFavor));
		assertEquals("2,1,1,3,5,5", shown(list, R.id.equipoGContra));
		list.setSelection(list.getCount() - 1);
		// The zone legend sits at the end of the list, so it only counts once scrolled into view.
		pump(5000, () -> !shown(list, R.id.colorMeaning).isEmpty());
		assertEquals("Continental Cup,Relegation", shown(list, R.id.colorMeaning));
	}

	@Test
	public void cupListsItsTeamsWithoutStandingColumns() throws Exception {
		// Season 1401 is a cup: a Teams tab instead of Standings, no News, it opens on Matches and
		// shows no points.
		SeasonInfo s = season(1401);
		assertEquals("[Rankings, Matches, Teams, Chat]", titles(s).toString());
		assertEquals("Matches", titles(s).get(((ViewPager) s.findViewById(R.id.pager)).getCurrentItem()));
		assertEquals(View.GONE, s.findViewById(R.id.teamsHeader).getVisibility());
		assertEquals(4, shown(teams(s), R.id.equipoNombre).split(",").length);
		assertEquals("", shown(teams(s), R.id.equipoPuntos));
	}

	// ---- job 40: team filter ----

	private Dialog filterDialog(SeasonInfo s) {
		pump(30000, () -> s.findViewById(R.id.viewFilter).isShown());
		s.findViewById(R.id.viewFilter).performClick();
		pump(500);
		return showingDialog();
	}

	@Test
	public void filterShowsOnlyTheMatchesOfTheTickedTeams() throws Exception {
		SeasonInfo s = season(1234);
		Dialog d = filterDialog(s);
		ListView rows = (ListView) d.findViewById(R.id.list);
		// The dialog lists teams in its own order, not the table's.
		assertEquals("Atletico Rivera,Real Montes,CD Costa Azul,Union Sierra,Deportivo Llano,Racing Valle", shown(rows, R.id.teamName));
		rows.getChildAt(0).performClick();
		// Ticking the first team stores "t11_" at once under the season's own key; after OK only
		// its 4 of the 12 matches remain.
		assertEquals("t11_", prefs().getString("season_filter_selected_1234", ""));
		d.findViewById(R.id.button3).performClick();
		pump(30000, () -> matches(s).size() == 4);
		for (String m : matches(s))
			assertTrue(m, m.contains("Atletico Rivera"));
	}

	@Test
	public void allTeamsButtonClearsTeamsTickedInTheDialog() throws Exception {
		SeasonInfo s = season(1234);
		Dialog d = filterDialog(s);
		((ListView) d.findViewById(R.id.list)).getChildAt(0).performClick();
		// The all-teams button also clears a tick not yet confirmed; the default "?" tells an
		// empty value apart from a missing key.
		d.findViewById(R.id.button1).performClick();
		assertEquals("", prefs().getString("season_filter_selected_1234", "?"));
	}

	@Test
	public void allTeamsButtonClearsTheStoredFilter() throws Exception {
		// A stored filter for team 12 is applied at opening, giving 4 matches.
		prefs().edit().putString("season_filter_selected_1234", "t12_").commit();
		SeasonInfo s = season(1234);
		pump(30000, () -> matches(s).size() == 4);
		filterDialog(s).findViewById(R.id.button1).performClick();
		assertEquals("", prefs().getString("season_filter_selected_1234", "?"));
		pump(30000, () -> matches(s).size() == 12);
		assertEquals(12, matches(s).size());
	}

	// ---- job 41: season menu ----

	@Test
	public void menuMakesTheSeasonFavouriteAndDefault() throws Exception {
		// Season 1301 belongs to competition 45: the favourite is stored under 45, its drawer row
		// gets id 1000045, and the default season is saved as "45".
		SeasonInfo s = season(1301);
		menu(s, R.id.menu_add_favorite);
		assertTrue(dbu().isFavorite(45));
		assertTrue(dbu().getConfig("favseasonjson").contains("Premier Division"));
		assertTrue(dbu().isBookmarked("season", 1301));
		ListView drawer = (ListView) s.findViewById(android.R.id.list);
		boolean row = false;
		for (int k = 0; k < drawer.getCount(); k++)
			row |= drawer.getItemIdAtPosition(k) == 1000045;
		assertTrue(row);
		menu(s, R.id.menu_default_season);
		assertEquals("45", dbu().getConfig("defaultseason2"));
		assertTrue(prefs().getBoolean("start_with_season", false));
	}

	@Test
	public void removingTheFavouriteNeverBookmarksTheSeason() throws Exception {
		// With notifications off, the bell removes the bookmark, and removing the favourite
		// afterwards does not add it back.
		prefs().edit().putBoolean("notifications_service", false).commit();
		SeasonInfo s = season(1301);
		menu(s, R.id.menu_add_favorite);
		assertTrue(dbu().isBookmarked("season", 1301));
		s.findViewById(R.id.switchNotificationContainer).performClick();
		assertFalse(dbu().isBookmarked("season", 1301));
		menu(s, R.id.menu_add_favorite);
		assertFalse(dbu().isFavorite(45));
		assertFalse(dbu().isBookmarked("season", 1301));
	}

	@Test
	public void historyReopensTheChosenPeriod() throws Exception {
		SeasonInfo s = season(1234);
		pump(30000, () -> s.findViewById(R.id.waitView).getVisibility() == View.GONE);
		menu(s, R.id.menu_history);
		ListView periods = ((AlertDialog) showingDialog()).getListView();
		// Two periods, the current one at position 1 checked; picking position 0 finishes this
		// screen and opens season 1233.
		assertEquals(2, periods.getCount());
		assertEquals(1, periods.getCheckedItemPosition());
		periods.performItemClick(periods.getChildAt(0), 0, 0);
		Intent i = nextStarted();
		assertTrue(s.isFinishing());
		assertEquals(1233, new JSONObject(i.getStringExtra(SeasonInfo.EXTRA_SEASON_DATA)).getInt("id"));
		SeasonInfo old = open(i);
		pump(30000, () -> text(old, R.id.ab_subtitle).equals("Spain 2023/2024"));
		assertEquals("Atletico Rivera,CD Costa Azul,Real Montes,Union Sierra", shown(teams(old), R.id.equipoNombre));
	}

	@Test
	public void menuHidesTheSeasonAndShowsTheLegend() throws Exception {
		SeasonInfo s = season(1234);
		menu(s, R.id.menu_switch_visible);
		// Hidden seasons are stored as comma-wrapped ids, so ",34," matches competition 34 alone
		// and not 134.
		assertTrue(dbu().getHiddenSeasons().contains(",34,"));
		menu(s, R.id.menu_legend);
		ListView legend = (ListView) showingDialog().findViewById(R.id.lvLeyenda);
		// One legend row for each entry of the season_legend string array.
		assertEquals(app.getResources().getStringArray(R.array.season_legend).length, legend.getCount());
	}
}
