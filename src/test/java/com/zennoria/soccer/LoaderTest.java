/*
 * Robolectric tests of the Loader startup screen against the shared stub data server. They cover
 * the installer gate, launch counters and the push service start, the disclaimer and theme
 * prompts, fetching and caching the startup answer, the values stored from it, the server message,
 * the Cyrillic prompt and the choice of first screen. Tests shape the server's reply by fetching
 * its usual answer with answerOf, editing it and queueing it in server.once, and they simulate
 * later launches with relaunch.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Startup (Loader): jobs 1-14 of notes/jobs.md "A. Startup". */
public class LoaderTest extends AppTestBase {

	/**
	 * The server is shared by the whole run, so its request log and queued replacement answers are
	 * emptied before each test.
	 */
	@Before
	public void clearServer() {
		server.requests.clear();
		server.once.clear();
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Disclaimer already accepted for good and a theme chosen: the launch goes straight to the server. */
	private void pastIntro() {
		prefs().edit().putBoolean("hidedisclaimer", true).putInt("theme", 0).commit();
	}

	private Loader launch() {
		// Waits for the loader view, then for its first dialog or started screen.
		Loader l = open(Loader.class, launcher(), R.id.loaderMessage);
		step();
		return l;
	}

	/** Waits until the loader shows a dialog or starts a screen. */
	private void step() {
		pump(10000, () -> shadowOf(app).peekNextStartedActivity() != null || showingDialog() != null);
	}

	/** A new process: the statics are gone, prefs and DB stay. */
	private Intent relaunch() {
		// Clears the loaded flag so the loader treats this as a fresh start; the base class
		// restores the other statics only between tests.
		Application.loaded = false;
		open(Loader.class, launcher(), R.id.loaderMessage);
		return untilScreen();
	}

	private long startups() {
		// Counts the startup requests logged since the log was last cleared.
		return server.requests.stream().filter(r -> r.contains("s=startup")).count();
	}

	private JSONObject answerOf(String query) throws Exception {
		// Fetches the server's usual answer directly so a test can edit it. The log is cleared
		// afterwards, so this fetch never counts as an app request and later counts start from
		// zero.
		try (InputStream in = new URL(server.baseUrl() + "/data_317.php?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.requests.clear();
		}
	}

	private String cfg(String key) {
		return new SoccerDBUtil(app).getConfig(key);
	}

	private int shownDialogs() {
		// Counts all dialogs shown so far; an unchanged count across a relaunch shows that no new
		// prompt appeared.
		return ShadowDialog.getShownDialogs().size();
	}

	// job 1
	@Test
	public void installerGate() {
		// Without a recorded installer, the loader already finishes in onCreate.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
		Loader l = Robolectric.buildActivity(Loader.class, launcher()).create().get();
		assertTrue(l.isFinishing());

		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		pastIntro();
		assertNotNull(startApp());
		assertEquals(1, startups());
		// The first request names the installer package.
		assertTrue(server.requests.get(0).contains("&vt=f&vi=com.android.vending&"));
	}

	// job 2
	@Test
	public void launchHousekeeping() {
		launch();
		// load_times counts launches, and the sound option is given 2 while unset; a stored 1
		// survives the next launch.
		assertEquals(1, prefs().getInt("load_times", 0));
		assertEquals(2, prefs().getInt("notifications_sound_option", 0));
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertEquals("start", push.getAction());

		// With push_service false, the launch stops the service instead of starting it.
		prefs().edit().putInt("notifications_sound_option", 1).putBoolean("push_service", false).commit();
		launch();
		assertEquals(2, prefs().getInt("load_times", 0));
		assertEquals(1, prefs().getInt("notifications_sound_option", 0));
		assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
	}

	// job 3
	@Test
	public void disclaimer() {
		launch();
		Dialog d = showingDialog();
		assertNotNull(d.findViewById(R.id.dialogDontShowAgain));
		d.findViewById(R.id.dialogOkDisclaimer).performClick();
		// OK without "don't show again" leaves hidedisclaimer false but records the version the
		// disclaimer was shown for; the theme prompt follows.
		assertFalse(prefs().getBoolean("hidedisclaimer", true));
		assertEquals("3.17", prefs().getString("askdisclaimed", ""));
		assertNotNull(showingDialog().findViewById(R.id.dialogThemeSpinner));
	}

	@Test
	public void disclaimerOncePerVersionUnlessHidden() {
		// A stored theme and ask_sws skip the other prompts. An askdisclaimed value equal to the
		// current version means no disclaimer.
		prefs().edit().putInt("theme", 0).putBoolean("ask_sws", true).putString("askdisclaimed", "3.17").commit();
		assertNotNull(startApp());
		assertFalse(disclaimerShown());

		// An older recorded version shows the disclaimer again.
		prefs().edit().putString("askdisclaimed", "3.16").commit();
		Application.loaded = false;
		launch();
		assertTrue(disclaimerShown());
		Dialog d = showingDialog();
		d.findViewById(R.id.dialogDontShowAgain).performClick();
		d.findViewById(R.id.dialogOkDisclaimer).performClick();
		assertTrue(prefs().getBoolean("hidedisclaimer", false));
		assertNotNull(untilScreen());

		// Once hidden, the disclaimer no longer returns after a version change.
		prefs().edit().putString("askdisclaimed", "3.16").commit();
		assertNotNull(relaunch());
		assertFalse(disclaimerShown());
	}

	private static boolean disclaimerShown() {
		Dialog d = showingDialog();
		return d != null && d.findViewById(R.id.dialogDontShowAgain) != null;
	}

	@Test
	public void disclaimerCancelCloses() {
		Loader l = launch();
		// Cancel finishes the loader before any startup request is sent.
		showingDialog().findViewById(R.id.dialogCancelDisclaimer).performClick();
		assertTrue(l.isFinishing());
		pump(500);
		assertEquals(0, startups());
	}

	// job 4
	@Test
	public void themePicker() {
		prefs().edit().putBoolean("hidedisclaimer", true).commit();
		launch();
		Dialog d = showingDialog();
		((Spinner) d.findViewById(R.id.dialogThemeSpinner)).setSelection(1);
		pump(300);
		assertEquals(1, prefs().getInt("theme", -1));
		d.findViewById(R.id.dialogOkDisclaimer).performClick();
		pump(5000, () -> startups() == 1);
		assertEquals(1, startups());
	}

	// job 5
	@Test
	public void startupFromServer() throws Exception {
		pastIntro();
		// The stored url points at an old path. The first request must go there, and afterwards
		// the stored url is the server's base url.
		prefs().edit().putString("url", server.host() + "/old").commit();
		assertNotNull(startApp());
		assertTrue(server.requests.get(0).startsWith("/old/data_317.php?s=startup&v=3.17&"));
		assertEquals(server.baseUrl(), prefs().getString("url", ""));
		assertEquals("3.17", prefs().getString("startup_version", ""));
		// The saved time must come from this run, within the last minute.
		assertTrue(System.currentTimeMillis() - prefs().getLong("startup_time", 0) < 60000);
		assertTrue(new JSONObject(prefs().getString("startup_data", "")).has("gu"));
	}

	@Test
	public void startupCacheRules() {
		pastIntro();
		assertNotNull(startApp());
		long cached = prefs().getLong("startup_time", 0);
		assertNotNull(relaunch());
		assertEquals("a start within 24 h reads the cache", 1, startups());
		assertEquals("the cache does not renew itself", cached, prefs().getLong("startup_time", 0));

		// 86,400,001 ms is one millisecond past 24 h, so the cache counts as too old and a second
		// request follows.
		prefs().edit().putLong("startup_time", System.currentTimeMillis() - 86400001L).commit();
		assertNotNull(relaunch());
		assertEquals(2, startups());

		// A different stored version also makes the cache stale.
		prefs().edit().putString("startup_version", "3.16").commit();
		assertNotNull(relaunch());
		assertEquals(3, startups());
	}

	@Test
	public void badStartupAnswerRepeatsRequest() throws Exception {
		pastIntro();
		// An HTML reply is not a valid answer: the problems notice shows and the request is
		// repeated, and the repeat gets the usual answer.
		server.once.put("startup", "<html>busy</html>");
		Loader l = open(Loader.class, launcher(), R.id.loaderMessage);
		assertNotNull(untilScreen());
		assertEquals(View.VISIBLE, l.findViewById(R.id.loaderProblems).getVisibility());
		assertEquals(2, startups());

		JSONObject a = answerOf("s=startup");
		a.remove("dh");
		server.once.put("startup", a.toString());
		prefs().edit().putLong("startup_time", 0).commit();
		assertNotNull(relaunch());
		// answerOf cleared the log, so two requests here mean an answer lacking "dh" is also
		// rejected and fetched again.
		assertEquals(2, startups());
	}

	// job 5: the server moves season bookmarks to the competition's current season
	@Test
	public void seasonBookmarksFollowServer() throws Exception {
		pastIntro();
		new SoccerDBUtil(app).setConfig("bookmarks", "[{\"tipo\":\"season\",\"id\":1233,\"nombre\":\"Liga Central\",\"notifica\":\"s\"},"
				+ "{\"tipo\":\"team\",\"id\":11,\"nombre\":\"CD Costa\",\"notifica\":\"s\"}]");
		assertNotNull(startApp());
		// The season bookmark's id is sent with the request; the answer replaces 1233 with 1234,
		// while the team bookmark keeps its id.
		assertTrue(server.requests.get(0).contains("&sbk=1233,0"));
		JSONArray b = new JSONArray(cfg("bookmarks"));
		assertEquals(1234, b.getJSONObject(0).getInt("id"));
		assertEquals(11, b.getJSONObject(1).getInt("id"));
	}

	// job 6
	@Test
	public void versionDisabledStops() throws Exception {
		pastIntro();
		JSONObject a = answerOf("s=startup");
		// A cv result of "no" disables this version: the loader shows the message, hides its
		// progress and goes no further.
		a.put("cv", new JSONObject().put("result", "no"));
		server.once.put("startup", a.toString());
		Loader l = open(Loader.class, launcher(), R.id.loaderMessage);
		TextView message = l.findViewById(R.id.loaderMessage);
		pump(10000, () -> message.getText().toString().contains("disabled"));
		assertEquals("Version 3.17 is disabled", message.getText().toString());
		pump(1000);
		assertNull(nextStarted());
		assertNull(showingDialog());
		assertEquals(View.INVISIBLE, l.findViewById(R.id.loaderProgress).getVisibility());
	}

	// jobs 7, 8, 9
	@Test
	public void firstLaunchStoresStartupValues() throws Exception {
		pastIntro();
		JSONObject a = answerOf("s=startup");
		a.put("dh", "1233,1401");
		server.once.put("startup", a.toString());
		assertNotNull(startApp());
		assertEquals("34", cfg("defaultseason2"));
		// The dh list is stored with a comma at each end.
		assertEquals(",1233,1401,", new SoccerDBUtil(app).getHiddenSeasons());
		assertEquals("34", new JSONObject(cfg("favseasonjson")).getJSONArray("items").getJSONObject(0).getString("idc"));
		assertEquals(3, new JSONArray(cfg("topseasonjson")).length());
		assertTrue(new SoccerDBUtil(app).isNoShield(16));
	}

	@Test
	public void laterLaunchKeepsFirstLaunchValues() throws Exception {
		pastIntro();
		assertNotNull(startApp());
		String favs = cfg("favseasonjson");
		JSONObject a = answerOf("s=startup");
		// The second answer changes cl, dh, top and fvs. With the cache expired the app fetches
		// it, but only top replaces its stored value.
		a.put("cl", "45").put("dh", "1301").put("top", new JSONArray()).put("fvs", new JSONObject().put("ids", "").put("items", new JSONArray()));
		server.once.put("startup", a.toString());
		prefs().edit().putLong("startup_time", 0).commit();
		assertNotNull(relaunch());
		// One request, because answerOf cleared the log after the first launch.
		assertEquals(1, startups());
		assertEquals("34", cfg("defaultseason2"));
		assertEquals(",0,", new SoccerDBUtil(app).getHiddenSeasons());
		assertEquals(favs, cfg("favseasonjson"));
		assertEquals("[]", cfg("topseasonjson"));
	}

	// job 10 (and job 14: the season as first screen)
	@Test
	public void startWithSeason() throws Exception {
		pastIntro();
		launch();
		ListView list = showingDialog().findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Liga Central", text(row, R.id.countryName));
		// Choosing the default league makes its season the first screen and sets ask_sws, the flag
		// other tests set to skip this prompt.
		list.performItemClick(row, 0, 0);
		assertTrue(prefs().getBoolean("start_with_season", false));
		assertTrue(prefs().getBoolean("ask_sws", false));
		Intent i = untilScreen();
		assertEquals(SeasonInfo.class.getName(), i.getComponent().getClassName());
		assertEquals(1000034, i.getIntExtra("com.zennoria.soccer.menufragment.item_selected", 0));
		assertEquals(1234, new JSONObject(i.getStringExtra("com.zennoria.soccer.season.JSON_SEASON_DATA")).getInt("id"));
		SeasonInfo si = open(SeasonInfo.class, i, R.id.pager);
		assertEquals("Liga Central", text(si, R.id.ab_title));
	}

	@Test
	public void noPromptWithoutDefaultLeague() throws Exception {
		pastIntro();
		// An empty cl leaves no default league: no dialog at all, ask_sws still set, and the match
		// list as first screen.
		server.once.put("startup", answerOf("s=startup").put("cl", "").toString());
		Intent i = startApp();
		assertEquals(0, shownDialogs());
		assertTrue(prefs().getBoolean("ask_sws", false));
		assertNull(cfg("defaultseason2"));
		assertEquals(Matches.class.getName(), i.getComponent().getClassName());
	}

	// job 11
	@Test
	public void serverMessageShownOnce() throws Exception {
		pastIntro();
		JSONObject a = answerOf("s=startup");
		a.put("ntf", new JSONObject().put("id", "7").put("text", "Servers move tonight"));
		server.once.put("startup", a.toString());
		launch();
		answer(showingDialog()); // start-with-season prompt
		step();
		// The message dialog comes before any screen starts and is titled with the app name.
		AlertDialog d = (AlertDialog) showingDialog();
		assertEquals("Servers move tonight", shadowOf(d).getMessage().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(d).getTitle().toString());
		assertNull(nextStarted());
		d.onBackPressed(); // the message stays until OK
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump(100);
		// Only after OK is the message id stored, which keeps the message from showing on the
		// relaunch below.
		assertEquals("7", cfg("messages"));
		assertNotNull(untilScreen());

		int shown = shownDialogs();
		assertNotNull(relaunch());
		assertEquals(shown, shownDialogs());
	}

	// job 13
	@Test
	@Config(qualifiers = "ru")
	public void cyrillicPrompt() {
		// Under the Russian locale, the loader offers Cyrillic after the start-with-season prompt.
		pastIntro();
		launch();
		answer(showingDialog()); // start-with-season prompt
		step();
		Dialog d = showingDialog();
		d.findViewById(R.id.dialogEnableCyrillic).performClick();
		d.findViewById(R.id.dialogOkCyrillic).performClick();
		assertTrue(prefs().getBoolean("to_cyrillic", false));
		assertTrue(Application.getToCyrillic(app));
		assertNotNull(untilScreen());

		// Turning the option off and expiring the cache still brings no second prompt.
		prefs().edit().putBoolean("to_cyrillic", false).putLong("startup_time", 0).commit();
		int shown = shownDialogs();
		assertNotNull(relaunch());
		assertEquals("asked once", shown, shownDialogs());
	}

	// job 14
	@Test
	public void firstScreenMatches() {
		pastIntro();
		Intent i = startApp();
		assertEquals(Matches.class.getName(), i.getComponent().getClassName());
		// The match list is the default first screen, with drawer item 2 selected and first_launch
		// stored as "n".
		assertEquals(2, i.getIntExtra("com.zennoria.soccer.menufragment.item_selected", 0));
		assertEquals("n", cfg("first_launch"));
		Matches m = open(Matches.class, i, R.id.lvPartidosEx);
		ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvPartidosEx);
		pump(8000, () -> lv.getChildCount() > 0);
		// The list must be laid out and show both groups of the stub's answer.
		assertTrue(lv.getHeight() > 0);
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void firstScreenFromNotification() throws Exception {
		pastIntro();
		JSONObject item = answerOf("s=mh&m=907");
		String match = item.toString();
		// A notification launch: the action carries the match id as a suffix, and the extras carry
		// the match JSON and the goal id.
		Intent n = new Intent(app, Loader.class).setAction(Loader.ACTION_SHOW_MATCH + ".907")
				.putExtra(Loader.JSON_MATCH_DATA, match).putExtra("goal_id", "907.Goal 1-0");
		open(Loader.class, n, R.id.loaderMessage);
		Intent i = untilScreen();
		assertEquals(MatchInfo.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(MatchInfo.EXTRA_MATCH_FROM_NOTIFICATION, false));
		assertEquals(match, i.getStringExtra(MatchInfo.EXTRA_MATCH_DATA));
		Intent delete;
		// Skips other service intents, such as the launch's start, until the goal-deletion one.
		// Its ".907" suffix is why PushService matches actions by prefix.
		do delete = shadowOf(app).getNextStartedService(); while (!delete.getAction().startsWith(PushService.ACTION_DELETE_MATCH_GOAL));
		assertEquals(PushService.ACTION_DELETE_MATCH_GOAL + ".907", delete.getAction());
		assertEquals("907.Goal 1-0", delete.getStringExtra("goal_id"));
		MatchInfo mi = open(MatchInfo.class, i, R.id.Equipo1);
		assertTrue(mi.findViewById(R.id.Equipo1).isShown());
		// The match screen shows the team named in the notification's JSON.
		assertEquals(item.getString("equipo_1"), text(mi, R.id.Equipo1));
	}
}
