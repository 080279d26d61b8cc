package com.zennoria.soccer;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zennoria.Application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.zennoria.soccer.TeamInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 47: the player screen with its info, stats and played-matches tabs. */
public class PlayerInfoTest extends AppTestBase {

	/** The player screen as launchPlayer opens it: the s=ph reply as its data. */
	PlayerInfo player(int id) throws Exception {
		// The player data is the s=ph reply, passed in the way the app's launcher passes it.
		Intent i = new Intent(app, PlayerInfo.class).putExtra(PlayerInfo.JSON_PLAYER_DATA, get("s=ph&p=" + id));
		ActivityController<PlayerInfo> c = Robolectric.buildActivity(PlayerInfo.class, i).create().start().postCreate(null);
		for (int layout : new int[] { R.layout.player_info, R.layout.player_stats, R.layout.pms_summary, R.layout.chat })
			c.get().getLayoutInflater().inflate(layout, null); // loaded first, so the server is held only briefly
		synchronized (server) { // as on a phone, the tabs are laid out before the s=pd answer comes
			c.resume().visible();
			// Runs the main looper for 100 ms while the server is held, so the tabs are built
			// before any s=pd data is applied.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		PlayerInfo p = c.get();
		// A filled-in name means the s=pd answer has been applied.
		pump(8000, () -> !text(p, R.id.piName).isEmpty());
		return p;
	}

	ExpandableListView stats(PlayerInfo p) {
		tab(p, 1);
		ExpandableListView l = (ExpandableListView) p.findViewById(R.id.lvPlayerStatsEx);
		// More than two child views means the header, the team row and at least one stat row are
		// laid out.
		pump(8000, () -> l.getChildCount() > 2);
		return l;
	}

	// job 47: info tab from s=pd; tapping the photo hides the data panels
	@Test
	public void infoTabShowsPlayerAndPhotoTapHidesPanels() throws Exception {
		PlayerInfo p = player(11001);
		assertEquals("Pablo Ortega", text(p, R.id.ab_title));
		assertEquals("Pablo Ortega", text(p, R.id.piName));
		assertTrue(text(p, R.id.piAge).endsWith("02-02-2003"));
		assertEquals("GOALKEEPER", text(p, R.id.piPosition));
		assertEquals("191CM", text(p, R.id.piHeight));
		assertEquals("SPAIN", text(p, R.id.piCountry));
		// Player 11001 is a goalkeeper, so only the GK marker is shown.
		assertEquals(View.VISIBLE, p.findViewById(R.id.GK).getVisibility());
		assertNotEquals(View.VISIBLE, p.findViewById(R.id.FW).getVisibility());
		assertEquals("10", text(p, R.id.piBarraValorD));
		assertEquals(View.VISIBLE, p.findViewById(R.id.piValoracionG).getVisibility());

		p.findViewById(R.id.piFoto).performClick();
		// Hiding the panels may not happen at once, so the test waits up to 3 s.
		pump(3000, () -> p.findViewById(R.id.piLyDatos).getVisibility() == View.GONE);
		assertEquals(View.GONE, p.findViewById(R.id.piLyDatos).getVisibility());
	}

	// job 47: stats per competition, no rating without the pro flag; the team row opens the team, the
	// competition header opens the season
	@Test
	public void statsTabListsCompetitionsAndOpensTeamAndSeason() throws Exception {
		ExpandableListView l = stats(player(11010));
		assertEquals(2, l.getExpandableListAdapter().getGroupCount());
		// Flat children of the list: 0 is the competition header, 1 is the team row, and later
		// rows are stat values.
		assertEquals("LIGA CENTRAL", text(l.getChildAt(0), R.id.headerText));
		assertEquals("ATLETICO RIVERA", text(l.getChildAt(1), R.id.pstNombre));
		assertEquals(View.GONE, l.getChildAt(1).findViewById(R.id.pstRating).getVisibility());
		assertEquals("2", text(l.getChildAt(4), R.id.psValue));

		// Group 0, child 0 is the team row, which opens TeamInfo for team 11.
		clickChild(l, 0, 0);
		assertEquals(11, started(TeamInfo.class, TeamInfo.EXTRA_TEAM_DATA).getInt("id"));
		l.getChildAt(0).findViewById(R.id.headerSeasonInfo).performClick();
		assertEquals(1234, started(SeasonInfo.class, SeasonInfo.EXTRA_SEASON_DATA).getInt("id"));
	}

	// job 47: with the pro flag the team row of each competition shows the season rating
	@Test
	public void statsRatingShowsOnlyForPro() throws Exception {
		// The pro flag is set before the screen is built, so the stats are rendered as for a pro
		// user.
		Application.proVersion = true;
		ExpandableListView l = stats(player(11010));
		View rating = l.getChildAt(1).findViewById(R.id.pstRating);
		assertEquals(View.VISIBLE, rating.getVisibility());
		assertFalse(text(l.getChildAt(1), R.id.pstRating).isEmpty());
	}

	// job 47: played matches (s=pms) grouped by competition; a goalkeeper's shots column counts saves;
	// a row opens the match
	@Test
	public void playedMatchesTabListsMatchesAndOpensOne() throws Exception {
		PlayerInfo p = player(11001);
		tab(p, 2);
		ListView l = (ListView) p.findViewById(R.id.pmsLvStats);
		pump(8000, () -> l.getCount() > 0 && l.getChildCount() > 1);
		assertEquals(6, l.getCount());
		// For a goalkeeper, the shots column is titled with the saves label.
		assertEquals(p.getString(R.string.lb_short_saves2), text(p, R.id.pmsTituloShots));
		assertEquals("REAL MONTES", text(l.getChildAt(1), R.id.pmsEquipo));
		// Without the pro flag, the rating cell stays empty.
		assertEquals("", text(l.getChildAt(1), R.id.pmsRating));

		l.performItemClick(l.getChildAt(1), 1, l.getItemIdAtPosition(1));
		assertEquals(907, started(MatchInfo.class, MATCH).getInt("id"));
	}

	// job 47: after a rotation on the info tab the played-matches tab, never shown before, still opens
	@Test
	public void playedMatchesTabOpensAfterARotation() throws Exception {
		Intent i = new Intent(app, PlayerInfo.class).putExtra(PlayerInfo.JSON_PLAYER_DATA, get("s=ph&p=11001"));
		ActivityController<PlayerInfo> c = Robolectric.buildActivity(PlayerInfo.class, i).setup();
		pump(8000, () -> !text(c.get(), R.id.piName).isEmpty());
		// Recreated before tab 2 is ever shown, so the played-matches page is first built after
		// the state is restored.
		c.recreate();
		tab(c.get(), 2);
		ListView l = (ListView) c.get().findViewById(R.id.pmsLvStats);
		pump(8000, () -> l.getCount() > 0);
		assertEquals(6, l.getCount());
	}
}
