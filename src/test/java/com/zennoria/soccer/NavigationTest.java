/*
 * Tests moving between screens: drawer rows, the bar's menu button, back presses, the popup menu,
 * launches by id, the bookmark filter, the legend dialog and the offline screen. Every test starts
 * from firstScreen, which builds the launch screen and waits until its expandable list has groups
 * from the server. pump runs the main looper until a condition holds; settle also draws the decor
 * view between steps, so drawer slides make progress. Started activities are taken from the
 * application shadow's queue, and nextStarted or awaitStarted consume one intent each, so
 * consecutive launches are read in order.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zennoria.Application;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {
	/** The first screen, once its list holds the server's rows. */
	static Matches firstScreen(AppTestBase t) {
		// startApp gives the launch intent, open builds Matches from it, and rows waits for the
		// list to hold groups.
		return rows(t.open(Matches.class, t.startApp(), R.id.lvPartidosEx), R.id.lvPartidosEx);
	}

	static <T extends Activity> T rows(T a, int listId) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(listId);
		// Waits up to 8000 ms for at least one group; the activity comes back so the call can wrap
		// open(...).
		pump(8000, () -> lv.getExpandableListAdapter().getGroupCount() > 0);
		return a;
	}

	static Intent awaitStarted() {
		// Peeking leaves the intent queued; the following get removes it, so the next call waits
		// for a later launch.
		pump(8000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the looper in 100 ms steps, drawing the screen (drives drawer and pager slides). */
	static void settle(Activity a, BooleanSupplier done) {
		View root = a.getWindow().getDecorView();
		// The canvas is sized to the decor view, so the view must already be laid out with a
		// nonzero size, since createBitmap rejects zero dimensions.
		Canvas c = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		long end = System.currentTimeMillis() + 8000;
		// Stops as soon as done holds; otherwise it keeps going for at least 30 steps and until
		// 8000 ms of wall time have passed, then returns without failing, so callers assert the
		// state themselves.
		for (int i = 0; !done.getAsBoolean() && (i < 30 || System.currentTimeMillis() < end); i++) {
			pump(0);
			root.draw(c);
		}
	}

	static boolean drawerOpen(Activity a) {
		return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
	}

	static void openDrawer(Activity a) {
		a.findViewById(R.id.ab_menu_button).performClick();
		settle(a, () -> drawerOpen(a));
	}

	/** Taps the drawer row with the given menu id. */
	static void tapMenu(Activity a, long id) {
		ListView menu = (ListView) a.findViewById(android.R.id.list);
		ListAdapter ad = menu.getAdapter();
		// The first row that has this id and is enabled gets tapped; rows with the same id that
		// are disabled are passed over.
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItemId(i) == id && ad.isEnabled(i)) {
				menu.performItemClick(null, i, id);
				return;
			}
		// No matching row fails the test with the id in the message.
		throw new AssertionError("no menu row " + id);
	}

	/** Opens the bar's popup menu and picks the item titled title. */
	static void choose(Activity a, String title) {
		a.findViewById(R.id.viewMenu).performClick();
		pump(300);
		// The popup is the application's latest popup window; its list is found by searching the
		// content view.
		ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
				list.performItemClick(null, i, i);
				pump(300);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	private static ListView findList(View v) {
		ListView l = v instanceof ListView ? (ListView) v : null;
		// Searches depth first and stops at the first ListView; it returns null when none exists,
		// and choose would then fail when it reads the adapter.
		for (int i = 0; l == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			l = findList(((ViewGroup) v).getChildAt(i));
		return l;
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		Matches m = firstScreen(this);
		// Each pair is a menu id and the screen it must start; every tap must also pass that id as
		// EXTRA_MENU_ITEM_SELECTED.
		Object[][] rows = { { 2L, Matches.class }, { 1L, Live.class }, { 3L, Seasons.class }, { 4L, News.class },
				{ 5L, Bookmarks.class }, { 1000034L, SeasonInfo.class }, { 2000045L, SeasonInfo.class } };
		Intent i = null;
		for (Object[] row : rows) {
			tapMenu(m, (Long) row[0]);
			i = nextStarted();
			assertEquals(((Class<?>) row[1]).getName(), i.getComponent().getClassName());
			assertEquals(((Long) row[0]).intValue(), i.getIntExtra(MenuFragment.EXTRA_MENU_ITEM_SELECTED, 0));
		}
		// After the loop, i holds the intent from the last row, 2000045L, whose season data must
		// name the Premier Division.
		assertTrue(i.getStringExtra("com.zennoria.soccer.season.JSON_SEASON_DATA").contains("Premier Division"));
		// A drawer launch leaves Matches running.
		assertFalse(m.isFinishing());
	}

	@Test
	public void drawerLaunchWaitsUntilTheDrawerHasClosed() {
		Matches m = firstScreen(this);
		openDrawer(m);
		tapMenu(m, MenuFragment.MENU_HOME);
		// While the drawer is still open the tap starts nothing yet.
		assertNull(shadowOf(app).peekNextStartedActivity());
		// The launch only appears once the drawer's close has been drawn through.
		settle(m, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(drawerOpen(m));
		assertEquals(Live.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void barButtonTogglesDrawerOnDrawerScreensAndClosesOthers() {
		Matches m = firstScreen(this);
		openDrawer(m);
		assertTrue(drawerOpen(m));
		// Pressing the bar button again closes the drawer and must not finish Matches.
		m.findViewById(R.id.ab_menu_button).performClick();
		settle(m, () -> !drawerOpen(m));
		assertFalse(drawerOpen(m) || m.isFinishing());

		m.findViewById(R.id.viewSettings).performClick();
		Settings s = open(Settings.class, nextStarted(), R.id.pager);
		// Settings is not a drawer screen: no menu row is selected, and its bar button finishes it
		// instead of opening a drawer.
		assertEquals(-1, MenuFragment.getSelected());
		s.findViewById(R.id.ab_menu_button).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void drawerLaunchFinishesDetailScreensButKeepsDrawerScreens() {
		Matches m = firstScreen(this);
		m.findViewById(R.id.viewSettings).performClick();
		Settings detail = open(Settings.class, nextStarted(), R.id.pager);
		// The season opened from the drawer counts as a detail screen, just like Settings.
		tapMenu(m, 1000034L);
		SeasonInfo season = open(SeasonInfo.class, nextStarted(), R.id.pager);
		tapMenu(m, MenuFragment.MENU_SEASONS);
		pump(500);
		// Launching from the drawer finished both detail screens but kept the drawer screen
		// Matches.
		assertTrue(detail.isFinishing() && season.isFinishing());
		assertFalse(m.isFinishing());

		((Application) app).cleanUpActivities(true);
		pump(500);
		assertTrue(m.isFinishing());
	}

	@Test
	public void backClosesTheDrawerThenLeavesOnASecondPressWithinThreeSeconds() {
		Matches m = firstScreen(this);
		openDrawer(m);
		m.onBackPressed();
		settle(m, () -> !drawerOpen(m));
		// The press that only closes the drawer shows no exit toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		m.onBackPressed();
		// The first press with the drawer closed only warns.
		assertEquals(m.getString(R.string.message_exit), ShadowToast.getTextOfLatestToast());
		// Waiting 3100 ms takes the test past the three-second window, so the next press warns
		// again instead of leaving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		ShadowToast.reset();
		m.onBackPressed();
		assertEquals(m.getString(R.string.message_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		// A second press inside the window finishes the screen and clears Application.loaded.
		m.onBackPressed();
		assertTrue(m.isFinishing());
		assertFalse(Application.loaded);
	}

	@Test
	public void openingByIdStartsTheScreenWithTheServerAnswer() {
		Matches m = firstScreen(this);
		ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvPartidosEx);
		// The first visible row is the first group's header; its season button opens the season by
		// id.
		lv.getChildAt(0).findViewById(R.id.headerSeasonInfo).performClick();
		Intent i = awaitStarted();
		assertEquals(SeasonInfo.class.getName(), i.getComponent().getClassName());
		// The intent carries the server's season JSON, so the app fetched it before starting the
		// screen.
		assertTrue(i.getStringExtra("com.zennoria.soccer.season.JSON_SEASON_DATA").contains("\"id\":1234"));

		m.launchTeam("11");
		i = awaitStarted();
		assertEquals(TeamInfo.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("com.zennoria.soccer.team.JSON_TEAM_DATA").contains("Atletico Rivera"));

		m.launchPlayer("11001");
		i = awaitStarted();
		assertEquals(PlayerInfo.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("com.zennoria.soccer.jugador.JSON_PLAYER_DATA").contains("Pablo Ortega"));

		tapMenu(m, MenuFragment.MENU_SEASONS);
		// launchMatch is reached from Seasons; the match JSON must mark that it did not come from
		// a list row.
		open(Seasons.class, nextStarted(), R.id.lvTemporadas).launchMatch("907");
		i = awaitStarted();
		assertEquals(MatchInfo.class.getName(), i.getComponent().getClassName());
		String match = i.getStringExtra("com.zennoria.soccer.match.info.JSON_DATA");
		assertTrue(match.contains("\"id\":907") && match.contains("\"from_listview\":false"));
	}

	@Test
	public void openingAPlayerWithoutInformationToastsAndAFailedOpenCanBeRetried() {
		Matches m = firstScreen(this);
		// Player 99999 has no information, so nothing opens and only a toast appears.
		m.launchPlayer("99999");
		pump(8000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(m.getString(R.string.message_without_information), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		SoccerProvider.baseURL = server.baseUrl() + "/shields"; // a path the server answers with 404
		m.launchTeam("11");
		SoccerProvider.baseURL = server.baseUrl();
		// Each check calls launchTeam again, so the launch that finally succeeds comes from a
		// retry after the failed request.
		pump(8000, () -> {
			m.launchTeam("11"); // ignored while the first request is still out
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		assertEquals(TeamInfo.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void bellSwitchShowsOnlyBookmarkedMatches() {
		Matches m = firstScreen(this);
		ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvPartidosEx);
		// Two groups before filtering.
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		// Bookmarking team 22 makes its match the only one left when the bell filter is on.
		SoccerUtils.getDBU(m).addBookmark("team", 22, "Kingsbridge United");
		m.findViewById(R.id.switchViewBellsContainer).performClick();
		assertEquals(m.getString(R.string.filter_bookmarks), ShadowToast.getTextOfLatestToast());
		// The switch saves its state in the view_bells preference.
		assertTrue(prefs().getBoolean("view_bells", false));
		pump(8000, () -> lv.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(0));
		// The one remaining child is match 915.
		assertTrue(lv.getExpandableListAdapter().getChild(0, 0).toString().contains("\"id\":915"));
	}

	@Test
	public void popupMenuRunsTheChosenItem() {
		Matches m = firstScreen(this);
		ExpandableListView lv = (ExpandableListView) m.findViewById(R.id.lvPartidosEx);
		// Group 0 starts expanded.
		assertTrue(lv.isGroupExpanded(0));
		choose(m, "Collapse all");
		assertFalse(lv.isGroupExpanded(0) || lv.isGroupExpanded(1));
		choose(m, "Expand all");
		assertTrue(lv.isGroupExpanded(0) && lv.isGroupExpanded(1));
	}

	@Test
	public void settingsButtonInTheDrawerOpensSettings() {
		Matches m = firstScreen(this);
		openDrawer(m);
		View settings = m.findViewById(R.id.viewSettings);
		assertTrue(settings.isShown());
		settings.performClick();
		Intent i = nextStarted();
		assertEquals(Settings.class.getName(), i.getComponent().getClassName());
		// The drawer's settings button starts Settings with no extras at all.
		assertNull(i.getExtras());
	}

	@Test
	public void legendListsItsKeysAndSigns() {
		Matches m = firstScreen(this);
		tapMenu(m, MenuFragment.MENU_SEASONS);
		Seasons s = open(Seasons.class, nextStarted(), R.id.lvTemporadas);
		choose(s, "Legend");
		Dialog d = showingDialog();
		ListView list = (ListView) d.findViewById(R.id.lvLeyenda);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(s.getString(R.string.lg_favorite), text(row, R.id.leyendaKey));
		// The first legend row pairs the favourite label with a star, and the legend has two rows.
		assertEquals("★", text(row, R.id.leyendaValue));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void offlineScreenOpensAndClosesWhenTheConnectionIsBack() {
		Intent first = startApp();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported down before Matches is built, so opening it starts Disconnected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		open(Matches.class, first, R.id.lvPartidosEx);
		Intent i = nextStarted();
		assertEquals(Disconnected.class.getName(), i.getComponent().getClassName());
		Disconnected d = open(Disconnected.class, i, android.R.id.content);
		d.onBackPressed();
		// Back on the offline screen only shows a toast and does not leave.
		assertEquals(d.getString(R.string.message_disconnected), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Restoring the network and sending the connectivity broadcast makes the offline screen
		// finish itself.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		pump(500);
		assertTrue(d.isFinishing());
	}
}
