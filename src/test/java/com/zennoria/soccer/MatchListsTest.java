/*
 * Robolectric tests for the app's match lists: today and the other days in Matches, the Live
 * screen, the tournaments list, bookmarks with their search, and how team shields and names are
 * drawn. Most tests start from NavigationTest.firstScreen, wait for the test server's answers with
 * pump or settle, then tap rows, switches and menu items. They check the adapters' contents, the
 * intents started, the bookmark database through SoccerDBUtil, and the shared preferences. The
 * shield tests follow an ImageView's processed tag, comparing it with ShieldDownload.calcId of the
 * team's picture URL.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.SeasonsItem;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.util.Locale;

import static com.zennoria.soccer.NavigationTest.awaitStarted;
import static com.zennoria.soccer.NavigationTest.choose;
import static com.zennoria.soccer.NavigationTest.firstScreen;
import static com.zennoria.soccer.NavigationTest.rows;
import static com.zennoria.soccer.NavigationTest.settle;
import static com.zennoria.soccer.NavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MatchListsTest extends AppTestBase {

	/**
	 * Looks the list up inside the view NavigationTest.rows returns for this id, not straight on
	 * the activity as days does, so any waiting rows does comes before the lookup.
	 */
	private static ExpandableListView list(Activity a, int id) {
		return (ExpandableListView) rows(a, id).findViewById(id);
	}

	/**
	 * Takes the by-day list from the activity with no wait of its own, so callers use it only
	 * after firstScreen or open has filled it.
	 */
	private static ExpandableListView days(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.lvPartidosEx);
	}

	/**
	 * flat counts group headers and children in one sequence. Flat 1 is therefore the first child
	 * of group 0, as the match-row test confirms by comparing the started intent with getChild(0,
	 * 0). Passing the row's own id makes the listener see what a real tap would give it.
	 */
	private static void tapRow(ExpandableListView lv, int flat) {
		lv.performItemClick(lv.getChildAt(flat), flat, lv.getItemIdAtPosition(flat));
	}

	@Test
	public void matchesByDayListsTodayAndLoadsADayWhenItsTabIsReached() {
		Matches m = firstScreen(this);
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// Seven day tabs, and the pager starts on the one titled Today.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Today", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		ExpandableListView lv = days(m);
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		assertEquals(3, lv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(1));
		assertEquals("CD Costa Azul", text(lv.getChildAt(1), R.id.partidoEquipo1));
		// Today's answer is also kept in prefs; the cached-reply test depends on it being there.
		assertTrue(prefs().getString(Matches.PREF_TODAY_MATCHES, "").contains("\"id\":907"));

		// Tab 4 is the day after today. Its fragment's list is taken from the TabsAdapter and
		// waited on, because that day is only fetched once its tab is reached.
		pager.setCurrentItem(4);
		ExpandableListView tomorrow = ((Matches.FragmentMatches) ((TabsAdapter) pager.getAdapter()).getItem(4)).listView;
		settle(m, () -> tomorrow.getExpandableListAdapter().getGroupCount() > 0);
		assertEquals(1, tomorrow.getExpandableListAdapter().getGroupCount());
		assertTrue(tomorrow.getExpandableListAdapter().getChild(0, 0).toString().contains("\"id\":917"));
	}

	@Test
	public void todaysCachedReplyIsShownWhenTheServerFailsButOnlyOnTheSameDay() {
		Intent first = startApp();
		// This first open fills today's cache from a working server.
		rows(open(Matches.class, first, R.id.lvPartidosEx), R.id.lvPartidosEx);
		prefs().edit().putString("url", server.baseUrl() + "/shields").commit(); // answers 404
		// The url now fails, yet this second open still shows two groups, so they must come from
		// the cache written above.
		Matches cached = open(Matches.class, first, R.id.lvPartidosEx);
		assertEquals(2, list(cached, R.id.lvPartidosEx).getExpandableListAdapter().getGroupCount());

		// Moving PREF_TODAY to a past day makes the stored reply belong to another day, so it is
		// no longer used.
		prefs().edit().putString(Matches.PREF_TODAY, "01-01-2000").commit();
		Matches old = open(Matches.class, first, R.id.lvPartidosEx);
		// Gives the failing request time to end before the list is checked for emptiness.
		pump(1000);
		assertEquals(0, days(old).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void emptyDayShowsTheNoMatchesLabel() {
		Intent first = startApp();
		prefs().edit().putBoolean("view_bells", true).commit(); // bell filter with no bookmarks
		Matches m = open(Matches.class, first, R.id.tvNoPartidos);
		// With nothing to show, the label is visible and the list is GONE rather than left empty.
		assertTrue(m.findViewById(R.id.tvNoPartidos).isShown());
		assertEquals(View.GONE, m.findViewById(R.id.lvPartidosEx).getVisibility());
	}

	@Test
	public void liveScreenShowsLiveMatchesAndTogglesToAllOfToday() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_HOME);
		Live l = open(Live.class, nextStarted(), R.id.lvPartidosEx);
		ExpandableListView lv = list(l, R.id.lvPartidosEx);
		// The live-only button counts 2 live matches, one per group. One click turns the filter
		// off, and the same groups then hold today's 3 and 2 matches, as in the by-day list.
		assertEquals("2", text(l.findViewById(R.id.actionLiveOnly), R.id.actionLiveOnlyNumber));
		assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(1));

		l.findViewById(R.id.actionLiveOnly).performClick();
		assertEquals(3, lv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(1));
	}

	@Test
	public void liveListExpandsOnlyDefaultFavouriteAndFollowedTournaments() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_HOME);
		Live l = open(Live.class, nextStarted(), R.id.lvPartidosEx);
		ExpandableListView lv = list(l, R.id.lvPartidosEx);
		View toggle = l.findViewById(R.id.actionLiveOnly);
		// This click switches to all of today; only the first group opens by default.
		toggle.performClick();
		assertTrue(lv.isGroupExpanded(0));
		assertFalse(lv.isGroupExpanded(1));

		// Two more clicks (live only, then back) rebuild the groups after team 22 is followed, and
		// group 1 must now open as well.
		SoccerUtils.getDBU(l).addBookmark("team", 22, "Kingsbridge United");
		toggle.performClick();
		toggle.performClick();
		assertTrue(lv.isGroupExpanded(1));
	}

	@Test
	public void broughtToFrontWithAMatchOpensThatMatchOnly() throws Exception {
		// The id is sent as a JSON string; getInt on the started screen's data still reads it as
		// 908, since org.json converts numeric strings.
		Intent first = new Intent(app, Matches.class).putExtra(Matches.JSON_MATCH_DATA, "{\"id\":\"907\"}");
		ActivityController<Matches> c = Robolectric.buildActivity(Matches.class, first).setup();
		rows(c.get(), R.id.lvPartidosEx);
		// Delivering a new intent to the running screen opens the match it names.
		c.newIntent(new Intent(app, Matches.class).putExtra(Matches.JSON_MATCH_DATA, "{\"id\":\"908\"}"));
		Intent i = awaitStarted();
		assertEquals(908, new JSONObject(i.getStringExtra("com.zennoria.soccer.match.info.JSON_DATA")).getInt("id"));
		c.newIntent(new Intent(app, Matches.class)); // no match: nothing opens
		pump(1000);
		assertNull(nextStarted());
	}

	@Test
	public void matchRowOpensTheMatchAndLongPressLetsTheBellFollowIt() {
		Matches m = firstScreen(this);
		ExpandableListView lv = days(m);
		tapRow(lv, 1);
		Intent i = nextStarted();
		assertEquals(MatchInfo.class.getName(), i.getComponent().getClassName());
		// The started screen gets the row's JSON exactly as the adapter holds it, not a rebuilt
		// copy.
		assertEquals(lv.getExpandableListAdapter().getChild(0, 0).toString(), i.getStringExtra("com.zennoria.soccer.match.info.JSON_DATA"));

		// A long press puts the list into bookmark mode, which shows each row's bell switch.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 0);
		pump(500);
		// Row 1 holds match 908; its switch both bookmarks it and adds its push topic to
		// mqttServiceTopics.
		lv.getChildAt(1).findViewById(R.id.partidoSwitchBookmarkContainer).performClick();
		assertTrue(SoccerUtils.getDBU(m).isBookmarked("match", 908));
		assertTrue(prefs().getString("mqttServiceTopics", "").contains("match_908"));

		tapRow(lv, 1); // leaves bookmark mode only
		assertNull(nextStarted());
	}

	@Test
	public void tournamentsListSetsFavouriteAndVisibleAndOpensTheTournament() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_SEASONS);
		Seasons s = open(Seasons.class, nextStarted(), R.id.lvTemporadas);
		ExpandableListView lv = list(s, R.id.lvTemporadas);
		assertEquals(3, lv.getExpandableListAdapter().getGroupCount());
		// Flat 0 is the country header and flat 1 is the first tournament in it.
		assertEquals("ENGLAND", text(lv.getChildAt(0), R.id.headerText));
		assertEquals("Premier Division", text(lv.getChildAt(1), R.id.temporadaNombre));

		// Marking a favourite stores the season both as a favourite flag and inside the
		// favseasonjson config.
		lv.getChildAt(1).findViewById(R.id.cbFavorito).performClick();
		pump(300);
		SoccerDBUtil dbu = SoccerUtils.getDBU(s);
		assertTrue(dbu.isFavorite(45));
		assertTrue(dbu.getConfig("favseasonjson").contains("Premier Division"));
		tapMenu(s, 1000045L); // the drawer now lists it
		assertTrue(nextStarted().getStringExtra("com.zennoria.soccer.season.JSON_SEASON_DATA").contains("Premier Division"));
		// Hidden seasons are kept as one comma-wrapped string, so a single id can be found as
		// ",45,".
		lv.getChildAt(1).findViewById(R.id.cbVisible).performClick();
		assertTrue(dbu.getHiddenSeasons().contains(",45,"));

		tapRow(lv, 1);
		assertTrue(nextStarted().getStringExtra("com.zennoria.soccer.season.JSON_SEASON_DATA").contains("Premier Division"));
	}

	@Test
	public void hideAllAndShowAllSwitchEveryTournament() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_SEASONS);
		Seasons s = open(Seasons.class, nextStarted(), R.id.lvTemporadas);
		ExpandableListView lv = list(s, R.id.lvTemporadas);
		SoccerDBUtil dbu = SoccerUtils.getDBU(s);
		choose(s, "Hide all");
		// A string of the form ",a,b,c," splits into an empty first part and three ids, so length
		// 4 means three seasons are hidden.
		pump(3000, () -> dbu.getHiddenSeasons().split(",").length == 4);
		assertFalse(((SeasonsItem) lv.getExpandableListAdapter().getChild(2, 0)).visible);
		choose(s, "Show all");
		pump(3000, () -> ((SeasonsItem) lv.getExpandableListAdapter().getChild(2, 0)).visible);
		// Show all clears the string completely instead of leaving bare commas.
		assertEquals("", dbu.getHiddenSeasons());
	}

	@Test
	public void bookmarksListOpensAndDeletesBookmarks() {
		Matches m = firstScreen(this);
		SoccerDBUtil dbu = SoccerUtils.getDBU(m);
		dbu.addBookmark("team", 11, "Atletico Rivera");
		dbu.addBookmark("player", 11001, "Pablo Ortega");
		dbu.addBookmark("season", 1234, "Spain,Liga Central");
		tapMenu(m, MenuFragment.MENU_BOOKMARKS);
		Bookmarks b = open(Bookmarks.class, nextStarted(), R.id.lvBookmarks);
		ExpandableListView lv = list(b, R.id.lvBookmarks);
		// Each group has one child here, so headers sit at flat 0, 2 and 4 and names at 1, 3 and
		// 5.
		assertEquals("Atletico Rivera", text(lv.getChildAt(1), R.id.marcadorNombre));
		assertEquals("Pablo Ortega", text(lv.getChildAt(3), R.id.marcadorNombre));
		// The season was bookmarked as "Spain,Liga Central" and only the part after the comma is
		// shown.
		assertEquals("Liga Central", text(lv.getChildAt(5), R.id.marcadorNombre));

		tapRow(lv, 1);
		assertEquals(TeamInfo.class.getName(), awaitStarted().getComponent().getClassName());

		lv.getChildAt(5).findViewById(R.id.marcadorBorrar).performClick();
		// The delete waits for the confirmation dialog; answering it removes the bookmark, and the
		// emptied group then shows its placeholder text.
		answer(showingDialog());
		assertFalse(dbu.isBookmarked("season", 1234));
		assertEquals(b.getString(R.string.message_nofollowing_seasons), text(lv.getChildAt(5), R.id.marcadorNombre));
	}

	@Test
	public void muteAllAndNotifyAllSwitchTeamsAndSeasonsButNotPlayersWithoutPro() {
		Matches m = firstScreen(this);
		SoccerDBUtil dbu = SoccerUtils.getDBU(m);
		dbu.addBookmark("team", 11, "Atletico Rivera");
		dbu.addBookmark("player", 11001, "Pablo Ortega");
		tapMenu(m, MenuFragment.MENU_BOOKMARKS);
		Bookmarks b = open(Bookmarks.class, nextStarted(), R.id.lvBookmarks);
		ExpandableListView lv = list(b, R.id.lvBookmarks);
		assertTrue(dbu.isBookmarkedAndNotifies(2, 11));
		// Mute all and Notify all switch the team's notifications. The player stays without them,
		// since this run is not the pro version.
		choose(b, "Mute all");
		assertFalse(dbu.isBookmarkedAndNotifies(2, 11));
		choose(b, "Notify all");
		assertTrue(dbu.isBookmarkedAndNotifies(2, 11));
		assertFalse(dbu.getBookmarkNotifica("player", 11001));

		// The player's bell shows the pro-only toast, while the team's bell (row 1) opens an
		// options dialog.
		lv.getChildAt(3).findViewById(R.id.marcadorNotificar).performClick();
		assertEquals(b.getString(R.string.message_only_proversion), ShadowToast.getTextOfLatestToast());
		lv.getChildAt(1).findViewById(R.id.marcadorNotificar).performClick();
		Dialog options = showingDialog();
		assertTrue(options != null && options.isShowing());
	}

	@Test
	public void searchShowsPlayersAndTeamsAndOpensThem() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_BOOKMARKS);
		Bookmarks b = open(Bookmarks.class, nextStarted(), R.id.lvBookmarks);
		ExpandableListView marks = list(b, R.id.lvBookmarks);
		tapRow(marks, 1); // "no teams followed" row
		settle(b, () -> b.findViewById(R.id.busquedaText).isShown());
		EditText t = (EditText) b.findViewById(R.id.busquedaText);
		// "Har" matches one player and one team. The count label reads 2, with players in group 0
		// and teams in group 1.
		t.setText("Har");
		t.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ExpandableListView lv = list(b, R.id.exResultados);
		assertEquals("2", text(b.getWindow().getDecorView(), R.id.busquedaCoincidencias));
		assertTrue(lv.getExpandableListAdapter().getChild(0, 0).toString().contains("Harry Coleman"));
		assertTrue(lv.getExpandableListAdapter().getChild(1, 0).toString().contains("Harbour City"));

		// Flat 1 is the first child of group 0, the player found.
		tapRow(lv, 1);
		assertEquals(PlayerInfo.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void searchNeedsThreeLettersAfterDigitsAndSignsAreStripped() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_BOOKMARKS);
		Bookmarks b = open(Bookmarks.class, nextStarted(), R.id.lvBookmarks);
		EditText t = (EditText) b.findViewById(R.id.busquedaText);
		// Digits and signs are stripped from the text first. "h4r!" becomes "hr", too short to
		// search, so the field shows an error and no results arrive.
		t.setText("h4r!");
		t.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("hr", t.getText().toString());
		assertEquals(b.getString(R.string.error_search_too_short), t.getError().toString());
		pump(1000);
		assertEquals(0, ((ExpandableListView) b.findViewById(R.id.exResultados)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void shieldsComeFromTheServerExceptForNoShieldTeams() {
		Matches m = firstScreen(this);
		View row = days(m).getChildAt(3); // Union Sierra - Racing Valle
		pump(8000, () -> row.findViewById(R.id.partidoEscudo1).getVisibility() == View.VISIBLE);
		// Team 1's shield comes from the server, so its default image is hidden. Team 2 is a
		// no-shield team and keeps only the default.
		assertEquals(View.VISIBLE, row.findViewById(R.id.partidoEscudo1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.partidoDefEscudo1).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.partidoDefEscudo2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.partidoEscudo2).getVisibility());
	}

	private static String processed(ImageView iv, int team) {
		// Pumps for up to 20 s until the view's tag names this team's shield. The tag is returned
		// even when the wait runs out, so the caller's assertEquals reports what the view actually
		// took.
		pump(20000, () -> ShieldDownload.calcId(SoccerUtils.getTeamPictureURL(team, true)).equals(iv.getTag(R.integer.tagImageViewProcessed)));
		return (String) iv.getTag(R.integer.tagImageViewProcessed);
	}

	/** Runs the looper without moving its clock until the view has taken this team's shield. */
	private static String processedAtOnce(ImageView iv, int team) throws InterruptedException {
		String id = ShieldDownload.calcId(SoccerUtils.getTeamPictureURL(team, true));
		// Up to 1000 rounds of 20 ms of real time leave the download thread about 20 s. idle only
		// runs what is already due, so a fade started on the view does not advance meanwhile.
		for (int i = 0; i < 1000 && !id.equals(iv.getTag(R.integer.tagImageViewProcessed)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return (String) iv.getTag(R.integer.tagImageViewProcessed);
	}

	@Test
	public void aShieldViewGivenAnotherTeamDuringItsFadeShowsTheNewShield() throws Exception {
		Matches m = firstScreen(this);
		ShieldDownload sd = SoccerUtils.getShieldDownload(m);
		pump(20000, () -> sd.getTasksCount() == 0); // the list's own shields first
		ImageView iv = new ImageView(m), out = new ImageView(m), other = new ImageView(m);
		ShadowChoreographer.setPaused(true); // frames wait for the clock, as on a phone
		try {
			SoccerUtils.setImageViewBigTeamPicture(iv, out, 11, 0);
			processedAtOnce(iv, 11);
			// One frame's delay lets the fade begin; the next line checks it is running and not
			// finished.
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			assertTrue(iv.getAnimation().hasStarted() && !iv.getAnimation().hasEnded());
			// Team 12 is asked for while team 11's fade is still running, and the view must still
			// end on team 12's shield.
			SoccerUtils.setImageViewBigTeamPicture(iv, out, 12, 0);
			assertEquals(ShieldDownload.calcId(SoccerUtils.getTeamPictureURL(12, true)), processedAtOnce(iv, 12));
		} finally {
			ShadowChoreographer.setPaused(false);
		}
		SoccerUtils.setImageViewBigTeamPicture(other, null, 12, 0); // from the memory cache at once
		// The same Bitmap instance in both views shows that iv ended up with the cached team 12
		// shield.
		assertSame(((BitmapDrawable) other.getDrawable()).getBitmap(), ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}

	@Test
	public void aShieldAskedForBeforeTheLastResultIsHandledStillLoads() throws Exception {
		Matches m = firstScreen(this);
		ShieldDownload sd = SoccerUtils.getShieldDownload(m);
		pump(20000, () -> sd.getTasksCount() == 0);
		ImageView iv = new ImageView(m), out = new ImageView(m);
		SoccerUtils.setImageViewBigTeamPicture(iv, out, 11, 0);
		for (int i = 0; i < 1000 && sd.getTasksCount() > 0; i++)
			Thread.sleep(5); // the worker is done with it; its result still waits in the looper
		// Asked for after the worker finished team 11 but before its result left the looper; the
		// newer request must still load.
		SoccerUtils.setImageViewBigTeamPicture(iv, out, 12, 0);
		assertEquals(ShieldDownload.calcId(SoccerUtils.getTeamPictureURL(12, true)), processed(iv, 12));
	}

	@Test
	public void teamNamesUseTheNarrowFontOrCyrillicWhenAskedFor() {
		Matches m = firstScreen(this);
		TextView name = (TextView) days(m).getChildAt(1).findViewById(R.id.partidoEquipo1);
		// By default team names use the app's narrow "custom" font family.
		String font = ((ShadowTypeface) Shadow.extract(name.getTypeface())).getFontDescription().getFamilyName();
		assertTrue(font, font.contains("custom"));

		// The default locale is saved here and put back in the finally block.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("ru", "RU"));
			prefs().edit().putBoolean("to_cyrillic", true).commit();
			Application.setToCyrillic(true);
			Matches ru = open(Matches.class, m.getIntent(), R.id.lvPartidosEx);
			View row = list(ru, R.id.lvPartidosEx).getChildAt(1);
			// With Cyrillic switched on, the team name holds only Cyrillic letters and spaces, and
			// the day header also allows colons.
			assertTrue(text(row, R.id.partidoEquipo1).matches("[\\p{IsCyrillic} ]+"));
			assertTrue(text(days(ru).getChildAt(0), R.id.headerText).matches("[\\p{IsCyrillic} :]+"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
