/*
 * Robolectric tests of the follow bell, driven as a user drives it. Each test reaches a season,
 * team, player or match screen through real taps and presses the bell. It then checks the icon,
 * the notification indicator, the database bookmark, the mqttServiceTopics preference, the
 * PushService intents and the options dialog.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-24: the follow bell on season, team, match and player screens and the notification options. */
public class FollowTest extends AppTestBase {

	/** From the first screen, the drawer's favourite season (Liga Central, 1234), with its data loaded. */
	static ActivityController<SeasonInfo> openSeason(AppTestBase t) {
		// The first screen is opened from the intent startApp returns, waiting until its match
		// list is shown.
		Matches m = t.open(Matches.class, t.startApp(), R.id.lvPartidosEx);
		ListView menu = ((ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getListView();
		// Clicks the drawer row whose id is the favourite-season base plus 34; the screen it asks
		// for is then taken from the started-activity queue.
		for (int p = 0; p < menu.getCount(); p++)
			if (menu.getItemIdAtPosition(p) == MenuFragment.MENU_FAV_SEASON + 34)
				menu.performItemClick(menu, p, MenuFragment.MENU_FAV_SEASON + 34);
		ActivityController<SeasonInfo> c = Robolectric.buildActivity(SeasonInfo.class, t.nextStarted()).setup();
		ExpandableListView teams = (ExpandableListView) c.get().findViewById(R.id.lvEquiposEx);
		// The season screen loads in the background, so its teams must be present before a test
		// taps them.
		pump(10000, () -> teams.getExpandableListAdapter().getGroupCount() > 0);
		return c;
	}

	/** Taps a row of an expandable list as the user does and returns the screen it starts. */
	static Intent tapChild(ExpandableListView lv, int group, int child) {
		// A collapsed group's children have no flat position, so the group is expanded before the
		// packed position is converted into the list position that performItemClick expects.
		lv.expandGroup(group);
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		lv.performItemClick(lv, flat, lv.getItemIdAtPosition(flat));
		pump(3000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static int iconOf(View v) {
		// Compares icons by the resource each drawable was created from.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private List<String> servicesStarted() {
		List<String> l = new ArrayList<>();
		// Drains the started-service queue, recording "action topic" for each intent. Calling it
		// and ignoring the result clears earlier intents, so later checks see only those caused by
		// the bell.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			l.add(i.getAction() + (i.getStringExtra("topic") == null ? "" : " " + i.getStringExtra("topic")));
		return l;
	}

	private void bell(Activity a) {
		a.findViewById(R.id.switchNotificationContainer).performClick();
		// Lets the click's handlers and dialogs settle before the assertions.
		pump(300);
	}

	private boolean following(Activity a) {
		return iconOf(a.findViewById(R.id.switchNotification)) == R.drawable.ic_ab_viewbell_on;
	}

	private boolean notifying(Activity a) {
		return a.findViewById(R.id.switchNotificationIndicator).getVisibility() == View.VISIBLE;
	}

	private String topics() {
		return prefs().getString("mqttServiceTopics", null);
	}

	private PlayerInfo openPlayer(SeasonInfo s) {
		TeamInfo t = open(TeamInfo.class, tapChild((ExpandableListView) s.findViewById(R.id.lvEquiposEx), 0, 0), R.id.lvJugadoresEx);
		ExpandableListView players = (ExpandableListView) t.findViewById(R.id.lvJugadoresEx);
		pump(10000, () -> players.getExpandableListAdapter().getGroupCount() > 0);
		// The first child may be a header row; in that case the first player is the second child.
		int c = ((com.zennoria.soccer.item.PlayersItem) players.getExpandableListAdapter().getChild(0, 0)).playerHeader ? 1 : 0;
		return open(PlayerInfo.class, tapChild(players, 0, c), R.id.switchNotificationContainer);
	}

	private MatchInfo openFirstMatch(SeasonInfo s) {
		return open(MatchInfo.class, tapChild((ExpandableListView) s.findViewById(R.id.lvPartidosEx), 0, 0), R.id.switchNotificationContainer);
	}

	@Test
	public void bellFollowsSeasonAndPublishesItsTopic() {
		SeasonInfo s = openSeason(this).get();
		assertFalse(following(s));
		servicesStarted();

		bell(s);

		assertTrue(following(s));
		assertTrue(notifying(s));
		assertTrue(new SoccerDBUtil(s).isBookmarked("season", 1234));
		// One followed season gives exactly its prefixed topic in the preference that PushService
		// syncs from.
		assertEquals("ws/season_1234", topics());
		assertTrue(servicesStarted().contains("sync"));
		assertNotNull("options dialog", showingDialog());
	}

	@Test
	public void withNotificationsOffTheBellOnlyBookmarks() {
		// With the notification service off, the bell only toggles the bookmark: no indicator, no
		// dialog and no topic preference written.
		prefs().edit().putBoolean("notifications_service", false).commit();
		SeasonInfo s = openSeason(this).get();
		TeamInfo t = open(TeamInfo.class, tapChild((ExpandableListView) s.findViewById(R.id.lvEquiposEx), 0, 0),
				R.id.switchNotificationContainer);

		bell(t);
		assertTrue(following(t));
		assertFalse(notifying(t));
		assertNull(showingDialog());
		assertNull(topics());

		bell(t);
		assertFalse(following(t));
		assertFalse(new SoccerDBUtil(t).isBookmarked("team", t.getTeamId()));
	}

	@Test
	public void playerBellWithoutProBookmarksSilently() {
		PlayerInfo p = openPlayer(openSeason(this).get());
		// Waits until the chat listener belongs to this player screen, so its setup has run and
		// the service intents it started can be drained first.
		pump(10000, () -> Application.mChatListener instanceof Fragment
				&& ((Fragment) Application.mChatListener).getActivity() == p);
		servicesStarted();

		bell(p);
		assertEquals(p.getString(R.string.message_added_to_bookmarks), ShadowToast.getTextOfLatestToast());
		assertTrue(following(p));
		assertFalse(notifying(p));
		assertNull(showingDialog());
		// Without pro, the bell only sends an unsubscribe for the bare "player_<id>", which
		// PushService prefixes to "ws/player_<id>".
		assertEquals(List.of("unsubscribe player_" + p.getPlayerId()), servicesStarted());

		bell(p);
		assertFalse(following(p));
	}

	@Test
	public void proPlayerBellCyclesAddMuteRemove() {
		Application.proVersion = true;
		PlayerInfo p = openPlayer(openSeason(this).get());
		String topic = "ws/player_" + p.getPlayerId();

		// With pro, the first tap follows with notifications, the second keeps the bookmark but
		// mutes and unsubscribes, and the third removes the bookmark.
		bell(p);
		assertTrue(following(p) && notifying(p));
		assertEquals(topic, topics());

		bell(p);
		assertTrue(following(p));
		assertFalse(notifying(p));
		assertTrue(servicesStarted().contains("unsubscribe player_" + p.getPlayerId()));

		bell(p);
		assertFalse(following(p));
	}

	@Test
	public void matchOptionsAreStoredPerBookmark() throws Exception {
		MatchInfo m = openFirstMatch(openSeason(this).get());
		int id = m.getMatch().getInt("id");
		bell(m);
		Dialog d = showingDialog();
		ListView options = (ListView) d.findViewById(R.id.list);
		assertEquals(5, options.getCount());

		// Unticks the fourth option and confirms. The stored array must then hold false at index
		// 3; because optBoolean defaults to true, a missing entry would fail that check.
		options.performItemClick(options, 3, 3);
		d.findViewById(R.id.button3).performClick();
		pump(300);

		JSONArray stored = new JSONArray(prefs().getString("not_config_match_" + id, "[]"));
		assertFalse(stored.optBoolean(3, true));
		assertTrue(stored.optBoolean(0, true));
		assertFalse(d.isShowing());
		assertTrue(notifying(m));
		assertEquals("ws/match_" + id, topics());
	}

	@Test
	public void noneSilencesAndUnfollowRemoves() throws Exception {
		MatchInfo m = openFirstMatch(openSeason(this).get());
		int id = m.getMatch().getInt("id");
		bell(m);
		showingDialog().findViewById(R.id.button2).performClick();
		pump(300);
		assertTrue(following(m));
		assertFalse(notifying(m));
		// Choosing none writes all five options as false and leaves only the bare "ws/" in the
		// topic preference, which PushService skips when syncing.
		assertEquals("ws/", topics());
		assertEquals("[false,false,false,false,false]", prefs().getString("not_config_match_" + id, null));

		bell(m);
		// Unfollowing from the dialog deletes both the bookmark and the match's stored options.
		showingDialog().findViewById(R.id.button1).performClick();
		pump(300);
		assertFalse(following(m));
		assertFalse(new SoccerDBUtil(m).isBookmarked("match", id));
		assertFalse(prefs().contains("not_config_match_" + id));
	}
}
