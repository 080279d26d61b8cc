package com.zennoria.soccer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.soccer.adapter.TeamsExpandableAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 42-46: the team screen and its info, players, matches and line-ups tabs. */
public class TeamInfoTest extends AppTestBase {

	/** A reply of the replacement server, read as the app reads it (first line). */
	static String get(String query) throws Exception {
		// Only the first line of the reply is read, and an empty reply makes nextLine throw
		// NoSuchElementException.
		try (Scanner s = new Scanner(new URL(server.baseUrl() + "/data_317.php?" + query).openStream(), "UTF-8")) {
			return s.nextLine();
		}
	}

	/** The team screen as launchTeam opens it: the s=th reply as its data. */
	TeamInfo team(int id) throws Exception {
		return open(TeamInfo.class, new Intent(app, TeamInfo.class).putExtra(TeamInfo.EXTRA_TEAM_DATA, get("s=th&t=" + id)), R.id.tiNombre);
	}

	/** Moves the pager to a tab and lets its scroll settle, as a swipe does. */
	static void tab(Activity a, int i) {
		ViewPager p = (ViewPager) a.findViewById(R.id.pager);
		p.setCurrentItem(i);
		// 20 rounds of 100 ms give the pager 2 s of main-looper time. computeScroll is called by
		// hand each round so the scroll keeps moving.
		for (int k = 0; k < 20; k++) {
			p.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void clickChild(ExpandableListView l, int group, int child) {
		// getChildAt counts only the rows on screen, so the flat position is shifted by the first
		// visible one. A row that is scrolled off gives a null view.
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		l.performItemClick(l.getChildAt(flat - l.getFirstVisiblePosition()), flat, l.getItemIdAtPosition(flat));
	}

	/** Waits for the next screen the app starts and returns the JSON extra it carries. */
	static JSONObject started(Class<?> cls, String extra) throws Exception {
		pump(8000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// This fails on the class name before the extra is read, so a wrong screen never gets
		// parsed as JSON.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return new JSONObject(i.getStringExtra(extra));
	}

	static float weight(View v) {
		// The cast holds only for views laid out in a LinearLayout. Any other parent throws
		// ClassCastException.
		return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight;
	}

	/**
	 * These are the extra keys the match and player screens receive their JSON under, as read by
	 * started().
	 */
	static final String MATCH = "com.zennoria.soccer.match.info.JSON_DATA", PLAYER = "com.zennoria.soccer.jugador.JSON_PLAYER_DATA";

	// job 42: a standings row opens the team screen, which then follows its live match every 30 s
	@Test
	public void standingsRowOpensTeamScreenThatFollowsItsLiveMatch() throws Exception {
		SeasonInfo season = open(SeasonInfo.class, new Intent(app, SeasonInfo.class).putExtra(SeasonInfo.EXTRA_SEASON_DATA, get("s=sth&to=1234")), R.id.pager);
		tab(season, 2);
		ExpandableListView rows = (ExpandableListView) season.findViewById(R.id.lvEquiposEx);
		// The wait covers both the adapter's data and more than one drawn row, because clickChild
		// needs the row's view as well as its position.
		pump(8000, () -> rows.getExpandableListAdapter().getGroupCount() > 0 && rows.getChildCount() > 1);
		TeamsExpandableAdapter teams = (TeamsExpandableAdapter) rows.getExpandableListAdapter();
		int child = 0;
		while (((JSONObject) teams.getChild(0, child)).optInt("id") != 11) child++;
		clickChild(rows, 0, child);
		TeamInfo t = open(TeamInfo.class, nextStarted(), R.id.tiNombre);

		assertEquals("Atletico Rivera", text(t, R.id.ab_title));
		assertEquals("Atletico Rivera", text(t, R.id.tiNombre));
		assertEquals(View.VISIBLE, t.findViewById(R.id.tiInLive).getVisibility());
		View live = ((ViewGroup) t.findViewById(R.id.teamProximosPartidos)).getChildAt(0);
		assertEquals(View.VISIBLE, live.findViewById(R.id.partidoMinutoContainer).getVisibility());

		@SuppressWarnings("unchecked")
		JSONObject m = ((Map<Integer, JSONObject>) field(server, "matches")).get(907);
		try {
			// The wait is longer than the 30 s refresh, so at least one reload sees minute 68.
			m.put("m", "68");
			pump(40000, () -> text(live, R.id.partidoMinuto).equals("68"));
		} finally {
			// The minute is put back even when the wait fails, because the server is shared by the
			// other tests.
			m.put("m", "67");
		}
		assertEquals("68", text(live, R.id.partidoMinuto));
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// job 43: standings, last and next matches, stats with WDL and goal-minute bars; taps open season and match
	@Test
	public void infoTabShowsStandingsMatchesAndStats() throws Exception {
		TeamInfo t = team(11);
		View stand = ((ViewGroup) t.findViewById(R.id.teamClasificacion)).getChildAt(0);
		assertEquals("1", text(stand, R.id.equipoPosicion));
		assertEquals("6", text(stand, R.id.equipoPoints));
		assertEquals("LIGA CENTRAL", text(stand, R.id.equipoTemporada));
		View last = ((ViewGroup) t.findViewById(R.id.teamUltimoPartido)).getChildAt(0);
		assertEquals("Deportivo Llano", text(last, R.id.partidoEquipo1));
		assertEquals("1 : 2", text(last, R.id.partidoResultado));
		assertEquals(3, ((ViewGroup) t.findViewById(R.id.teamProximosPartidos)).getChildCount());

		assertEquals("3", text(t, R.id.tiTotalMatches));
		assertEquals("2", text(t, R.id.tiTMBValor1));
		// 2 wins of 3 matches give weights of 66 and 34, which add to 100.
		assertEquals(66f, weight(t.findViewById(R.id.tiTMBValor1)), 0);
		assertEquals(34f, weight(t.findViewById(R.id.tiTMBValorX)), 0);
		assertEquals(View.VISIBLE, t.findViewById(R.id.tiGoalMinute).getVisibility());
		assertEquals("3", text(t, R.id.tiGoalMinText30));
		assertEquals(12f, weight(t.findViewById(R.id.tiGoalMin30)), 0);
		assertEquals("2", text(t, R.id.tiAgainstMinText60));

		stand.performClick();
		pump(8000, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent season = nextStarted();
		assertEquals(SeasonInfo.class.getName(), season.getComponent().getClassName());
		// The season screen is told to highlight team 11, the team whose standings row was tapped.
		assertEquals(11, season.getIntExtra("com.zennoria.soccer.season.HIGHLIGHT_1", 0));
		last.performClick();
		assertEquals(905, started(MatchInfo.class, MATCH).getInt("id"));
	}

	// job 43, a team that has not played yet: no last match, no stats blocks
	@Test
	public void infoTabOfTeamWithoutPlayedMatchesShowsNotAvailable() throws Exception {
		TeamInfo t = team(25);
		ViewGroup last = (ViewGroup) t.findViewById(R.id.teamUltimoPartido);
		// A team with no played match still gets one row, a placeholder without the match fields.
		assertEquals(1, last.getChildCount());
		assertNull(last.getChildAt(0).findViewById(R.id.partidoEquipo1));
		assertEquals(View.GONE, t.findViewById(R.id.tiTotalInfo).getVisibility());
		assertEquals(View.GONE, t.findViewById(R.id.tiGoalMinute).getVisibility());
		assertEquals(View.GONE, t.findViewById(R.id.tiInLive).getVisibility());
		assertEquals("4", text(t, R.id.tiPlayers));
	}

	// job 44: squad of the first tournament, the spinner reloads another one (s=tp), a row opens the player
	@Test
	public void playersTabReloadsForTournamentAndOpensPlayer() throws Exception {
		TeamInfo t = team(11);
		tab(t, 0);
		ExpandableListView l = (ExpandableListView) t.findViewById(R.id.lvJugadoresEx);
		assertEquals("Pablo Ortega", text(l.getChildAt(2), R.id.jugadorNombre));
		assertEquals("3", text(l.getChildAt(2), R.id.jugadorTotalMatches));

		Spinner tournaments = (Spinner) t.findViewById(R.id.jugadoresTorneos);
		tournaments.setSelection(1);
		// The same row reloads for the second tournament, so the wait is for its count to change
		// from 3 to 1.
		pump(8000, () -> text(l.getChildAt(2), R.id.jugadorTotalMatches).equals("1"));
		assertEquals("1", text(l.getChildAt(2), R.id.jugadorTotalMatches));
		assertEquals("1401", ((View) tournaments.getParent()).findViewById(R.id.viewTournament).getTag());

		clickChild(l, 0, 1);
		JSONObject p = started(PlayerInfo.class, PLAYER);
		assertEquals(11001, p.getInt("id"));
		assertEquals("s", p.getString("pms"));
	}

	// job 45: live, next and played groups from s=ti; a row opens the match
	@Test
	public void matchesTabGroupsMatchesAndOpensOne() throws Exception {
		TeamInfo t = team(11);
		tab(t, 2);
		ExpandableListView l = (ExpandableListView) t.findViewById(R.id.lvPartidosEx);
		assertEquals(3, l.getExpandableListAdapter().getGroupCount());
		assertEquals(1, l.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(2, l.getExpandableListAdapter().getChildrenCount(1));
		assertEquals(3, l.getExpandableListAdapter().getChildrenCount(2));
		// Group 1 holds the next matches; its first row is match 911.
		clickChild(l, 1, 0);
		assertEquals(911, started(MatchInfo.class, MATCH).getInt("id"));
	}

	// job 46: line-up of the latest match; quick next taps load only the last one; a highlight follows the
	// player's name across matches; the match header opens the match
	@Test
	public void lineupsTabNavigatesAndKeepsHighlight() throws Exception {
		TeamInfo t = team(11);
		tab(t, 3);
		ViewGroup campo = (ViewGroup) t.findViewById(R.id.alineacionCampo);
		pump(8000, () -> goalkeeper(campo) != null);
		assertEquals("Real Montes", text(t, R.id.alineacionRival));
		View gk = goalkeeper(campo);
		assertEquals("P Ortega", text(gk, R.id.playerName));
		assertEquals(Color.WHITE, ((TextView) gk.findViewById(R.id.shirtNumber)).getCurrentTextColor());
		gk.performLongClick();
		// A long click marks the player, which turns the shirt number from white to black.
		assertEquals(Color.BLACK, ((TextView) gk.findViewById(R.id.shirtNumber)).getCurrentTextColor());

		t.findViewById(R.id.alineacionSiguiente).performClick();
		// The second tap comes 200 ms after the first, while the first line-up may still be
		// loading. Only the line-up of the last tap may end up shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		t.findViewById(R.id.alineacionSiguiente).performClick();
		pump(8000, () -> t.findViewById(R.id.alineacionProgress).getVisibility() == View.GONE
				&& text(t, R.id.alineacionRival).equals("Harbour City"));
		assertEquals("Harbour City", text(t, R.id.alineacionRival));
		assertEquals(View.GONE, t.findViewById(R.id.alineacionProgress).getVisibility());
		// The mark is still on after the new line-up because it follows the player's name, not the
		// match.
		assertEquals(Color.BLACK, ((TextView) gk.findViewById(R.id.shirtNumber)).getCurrentTextColor());

		t.findViewById(R.id.alineacionDatosPartido).performClick();
		assertEquals(920, started(MatchInfo.class, MATCH).getInt("id"));
	}

	/** The goalkeeper on the pitch (line 1 is drawn in the bottom row), or null before a line-up is drawn. */
	static View goalkeeper(ViewGroup campo) {
		return ((ViewGroup) campo.getChildAt(campo.getChildCount() - 1)).getChildAt(0);
	}

	// job 46 (jobs.md slip 21): a player tapped while the next line-up loads opens, and the line-up still arrives
	@Test
	public void lineupArrivesWhenPlayerTappedWhileItLoads() throws Exception {
		TeamInfo t = team(11);
		tab(t, 3);
		ViewGroup campo = (ViewGroup) t.findViewById(R.id.alineacionCampo);
		pump(8000, () -> goalkeeper(campo) != null);
		// the server's lock held: both requests stay unanswered until both taps are done, as on a slow network
		synchronized (server) {
			t.findViewById(R.id.alineacionSiguiente).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, t.findViewById(R.id.alineacionProgress).getVisibility());
			goalkeeper(campo).performClick();
		}
		// The player screen opens even though the line-up request was still unanswered.
		assertEquals(11001, started(PlayerInfo.class, PLAYER).getInt("id"));
		pump(8000, () -> t.findViewById(R.id.alineacionProgress).getVisibility() == View.GONE);
		assertEquals(View.GONE, t.findViewById(R.id.alineacionProgress).getVisibility());
	}
}
