/*
 * Drives the match player-statistics screen the way a user reaches it: open a match, tap its stats
 * button, wait for the list to fill, then check rows, tabs, card icons and the screens a row or
 * the menu launches. The helpers rows and row always read the list inside the pager's current
 * page, so they follow tab changes made with setCurrentItem. The count(...) assertions check which
 * query strings reached the test server.
 */
package com.zennoria.soccer;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennoria.Application;
import com.zennoria.soccer.item.MatchPlayerStatsItem;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import static com.zennoria.soccer.MatchInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MatchPlayersStatsTest extends AppTestBase {

	@Before
	public void recordRequests() {
		// Called before every test, ahead of any screen being opened; the later count(...) checks
		// on query strings depend on requests being recorded.
		record();
	}

	/** Opens the player stats screen with the match screen's button, as the user does. */
	MatchPlayersStats openStats(int matchId) {
		MatchInfo mi = openMatch(this, rowIntent(this, matchId));
		// Checking visibility first makes a hidden button fail here, with a clear message, instead
		// of at the click.
		assertEquals(View.VISIBLE, mi.findViewById(R.id.viewMPS).getVisibility());
		mi.findViewById(R.id.viewMPS).performClick();
		MatchPlayersStats s = open(MatchPlayersStats.class, nextStarted(), R.id.mpsLvPlayers);
		// Waits up to 8000 ms for the first rows; a failed answer never meets this condition, so
		// failedAnswerLeavesEmptyLists opens the screen without this helper.
		pump(8000, () -> rows(s).getAdapter().getCount() > 0);
		return s;
	}

	static ListView rows(MatchPlayersStats s) {
		ViewPager vp = (ViewPager) s.findViewById(R.id.pager);
		// Takes the pager child at the current item's index, so this relies on the pager's child
		// order matching its page order.
		return (ListView) vp.getChildAt(vp.getCurrentItem()).findViewById(R.id.mpsLvPlayers);
	}

	static View row(MatchPlayersStats s, int p) {
		ListView lv = rows(s);
		// Passing a null convertView makes the adapter build a fresh row, so its content can be
		// read without the list being laid out.
		return lv.getAdapter().getView(p, null, lv);
	}

	// job 53: the match screen's button opens the players' stats by team; a row opens the player, the menu the tournament
	@Test
	public void playerStatsFromMatchScreen() {
		MatchPlayersStats s = openStats(907);
		assertTrue(count("s=mps&m=907&") > 0);
		ViewPager vp = (ViewPager) s.findViewById(R.id.pager);
		// Four tabs are expected, the first titled Summary.
		assertEquals(4, vp.getAdapter().getCount());
		assertEquals("Summary", vp.getAdapter().getPageTitle(0));
		ListView lv = rows(s);
		// Position 0 is the team header row; players start at position 1.
		assertEquals("ATLETICO RIVERA", text(row(s, 0), R.id.headerText));
		assertEquals("P. Ortega", text(row(s, 1), R.id.mpsNombre));
		// Outside the pro version the rating cell stays empty; the next test turns pro on and
		// expects a number there.
		assertEquals("", text(row(s, 1), R.id.mpsRating));
		assertEquals("11001", ((MatchPlayerStatsItem) lv.getAdapter().getItem(1)).get("id_jugador"));

		// Position 1 is the first player, whose id 11001 was checked above and must appear in the
		// player request.
		lv.performItemClick(null, 1, 1);
		assertEquals(PlayerInfo.class.getName(), waitStarted(this).getComponent().getClassName());
		assertEquals(1, count("s=ph&p=11001&"));

		menu(s, "Tournament");
		assertEquals(SeasonInfo.class.getName(), waitStarted(this).getComponent().getClassName());
		assertEquals(1, count("s=sth&to=1234&"));
	}

	// job 53: each tab draws its own columns; ratings only in the pro version
	@Test
	public void tabsShowTheirColumnsAndProRatings() {
		// Set before the screen opens so the rows are built with ratings.
		Application.proVersion = true;
		MatchPlayersStats s = openStats(908);
		// The rating must look like digits, a comma and one digit.
		assertTrue(text(row(s, 1), R.id.mpsRating).matches("\\d+,\\d"));
		ViewPager vp = (ViewPager) s.findViewById(R.id.pager);
		vp.setCurrentItem(1);
		// Gives the newly selected page time to build and fill its list before row() reads it.
		pump(1500);
		assertNotNull(row(s, 1).findViewById(R.id.mpsTackles));
		vp.setCurrentItem(3);
		pump(1500);
		assertNotNull(row(s, 1).findViewById(R.id.mpsPassPercent));
	}

	// job 53: a player sent off with a second yellow shows the yellow-red card
	@Test
	public void secondYellowShowsTheYellowRedCard() {
		// Only answers whose request contains "s=mps&" go through edit, which rewrites the
		// server's JSON before the app sees it.
		editing = "s=mps&";
		edit = answer -> {
			JSONArray a = new JSONArray(answer);
			// The first entry of the answer is the player shown at row 1; all three card fields
			// are set to "1".
			a.getJSONObject(0).put("amarilla", "1").put("doble_amarilla", "1").put("roja", "1");
			return a.toString();
		};
		MatchPlayersStats s = openStats(907);
		ImageView card = (ImageView) row(s, 1).findViewById(R.id.mpsImYellow);
		// The drawable's source resource id shows which card image the row chose.
		assertEquals(R.drawable.ic_yellow_red, shadowOf(card.getDrawable()).getCreatedFromResId());
	}

	// job 53: without an answer the lists stay empty
	@Test
	public void failedAnswerLeavesEmptyLists() {
		// The stats request fails, so this test opens the screen by hand and waits a fixed time,
		// because openStats would wait for rows that never come.
		failing = "s=mps&";
		MatchInfo mi = openMatch(this, rowIntent(this, 907));
		mi.findViewById(R.id.viewMPS).performClick();
		MatchPlayersStats s = open(MatchPlayersStats.class, nextStarted(), R.id.mpsLvPlayers);
		pump(2000);
		// The request must still have been sent, so the empty list comes from the failed answer
		// and not from a missing request.
		assertTrue(count("s=mps&m=907&") > 0);
		assertEquals(0, rows(s).getAdapter().getCount());
	}
}
