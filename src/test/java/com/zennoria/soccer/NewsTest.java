/*
 * Tests the News screen's tabs: the news feed and its source picker, transfers with a country
 * picker, search and a link behind a disclaimer, and covers with paging and a date picker. Every
 * test reaches News from the drawer of whatever screen the app starts on. Tests that need an
 * unusual answer put one into server.once under a service key before opening the screen. The
 * children and from helpers read only the child rows the expandable transfers list currently
 * shows.
 */
package com.zennoria.soccer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

public class NewsTest extends AppTestBase {

	/** Reaches News as the user does: start the app, tap the drawer's News item. */
	private News openNews() throws Exception {
		// The launch intent's class is resolved by name, so the test builds whichever screen the
		// app starts on; setup() takes it through create, start and resume.
		Intent first = startApp();
		assertNotNull(first);
		@SuppressWarnings("unchecked")
		Class<? extends AppCompatActivity> cls = (Class<? extends AppCompatActivity>) Class.forName(first.getComponent().getClassName());
		AppCompatActivity a = Robolectric.buildActivity(cls, first).setup().get();
		pump(500);
		ListView drawer = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getListView();
		int pos = 0;
		// Walks the drawer until the News row; the loop expects such a row to exist.
		while (drawer.getItemIdAtPosition(pos) != MenuFragment.MENU_NEWS)
			pos++;
		drawer.performItemClick(null, pos, MenuFragment.MENU_NEWS);
		Intent news = nextStarted();
		assertEquals(News.class.getName(), news.getComponent().getClassName());
		return open(News.class, news, R.id.lvNoticias);
	}

	@Test
	public void newsFeedFromDrawer() throws Exception {
		News n = openNews();
		ListView lv = (ListView) n.findViewById(R.id.lvNoticias);
		pump(8000, () -> lv.getCount() > 0);
		assertTrue(lv.getCount() > 0);
		JSONObject first = (JSONObject) lv.getAdapter().getItem(0);
		assertFalse(first.optString("ti").isEmpty());
		// The first item's source is kept so the check after switching sources can tell the lists
		// apart.
		String firstSource = first.getString("ic");

		// tap -> the article in the browser; share -> a chooser with the text
		lv.performItemClick(null, 0, 0);
		// Tapping an article starts an intent whose data is the item's "ur" value.
		assertEquals(first.getString("ur"), nextStarted().getDataString());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.newsShare).performClick();
		// Sharing starts a chooser; the wrapped intent in EXTRA_INTENT carries the text.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first.getString("ti")));

		// source picker on the News tab: the second source's news
		((ViewPager) n.findViewById(R.id.pager)).setCurrentItem(0, false);
		// The source picker button lives on tab 0, so the pager is moved there without animation
		// first.
		n.onClickHandler(n.findViewById(R.id.changeFeed));
		ListView sources = (ListView) showingDialog().findViewById(R.id.list);
		assertTrue(sources.getCount() > 1);
		sources.performItemClick(null, 1, 1);
		// Waits until the first item comes from another source; then no item may still carry the
		// old source.
		pump(8000, () -> !firstSource.equals(((JSONObject) lv.getAdapter().getItem(0)).optString("ic")));
		for (int i = 0; i < lv.getCount(); i++)
			assertNotEquals(firstSource, ((JSONObject) lv.getAdapter().getItem(i)).getString("ic"));
	}

	@Test
	public void noSourcesAnswerShowsNoNews() throws Exception {
		server.requests.clear();
		// A sources answer holding only a newline gives the screen no sources at all.
		server.once.put("nwic", "\n");
		News n = openNews();
		pump(8000, () -> n.findViewById(R.id.tvNoticiasSinDatos).isShown());
		assertTrue(n.findViewById(R.id.tvNoticiasSinDatos).isShown());
		// With no sources, no news request is ever sent and the picker dialog is empty.
		assertFalse(server.requests.stream().anyMatch(r -> r.contains("s=nw&")));
		((ViewPager) n.findViewById(R.id.pager)).setCurrentItem(0, false);
		n.onClickHandler(n.findViewById(R.id.changeFeed));
		assertEquals(0, ((ListView) showingDialog().findViewById(R.id.list)).getCount());
	}

	@Test
	public void noNewsMessageGoesWhenAnotherSourceHasNews() throws Exception {
		// An empty news list makes the screen show its no-data message first.
		server.once.put("nw", "[]");
		News n = openNews();
		pump(8000, () -> n.findViewById(R.id.tvNoticiasSinDatos).isShown());
		((ViewPager) n.findViewById(R.id.pager)).setCurrentItem(0, false);
		n.onClickHandler(n.findViewById(R.id.changeFeed));
		((ListView) showingDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
		ListView lv = (ListView) n.findViewById(R.id.lvNoticias);
		pump(8000, () -> lv.getCount() > 0);
		// The extra pump lets the no-data message's visibility update after the rows arrive.
		pump(500);
		assertTrue(lv.getCount() > 0);
		assertFalse(n.findViewById(R.id.tvNoticiasSinDatos).isShown());
	}

	@Test
	public void transfersCountrySearchAndLink() throws Exception {
		News n = openNews();
		ExpandableListView list = (ExpandableListView) n.findViewById(R.id.lvTransferenciasEx);
		// country picker: "All", then one country
		n.onClickHandler(n.findViewById(R.id.viewChooseCountry));
		pump(500);
		Dialog picker = showingDialog();
		// button1 is the picker's "All" choice, which must bring transfers from both countries and
		// store "cint" as the chosen key.
		picker.findViewById(R.id.button1).performClick();
		pump(8000, () -> from(list, "es") && from(list, "gb"));
		assertFalse(list.isGroupExpanded(list.getExpandableListAdapter().getGroupCount())); // only real groups expand
		assertEquals("cint", prefs().getString("news_transferencias_ic", null));
		assertTrue(from(list, "es") && from(list, "gb"));
		n.onClickHandler(n.findViewById(R.id.viewChooseCountry));
		pump(500);
		ListView countries = (ListView) showingDialog().findViewById(R.id.list);
		countries.performItemClick(null, 1, 1); // gb
		// Waits until every shown transfer has gb on one of its two sides.
		pump(8000, () -> !children(list).isEmpty() && children(list).stream().allMatch(r -> r.optString("ic1").equals("gb") || r.optString("ic2").equals("gb")));
		assertEquals("gb", prefs().getString("news_transferencias_ic", null));
		assertTrue(children(list).stream().allMatch(r -> r.optString("ic1").equals("gb") || r.optString("ic2").equals("gb")));

		// search filter from the action bar
		EditText search = (EditText) n.findViewById(R.id.ab_busqueda);
		search.setText("harbour");
		// The search runs from the keyboard's search action, not from a button.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		list.expandGroup(list.getExpandableListAdapter().getGroupCount() - 1); // the last group is left closed: tap it
		List<JSONObject> found = children(list);
		assertFalse(found.isEmpty());
		for (JSONObject row : found)
			assertTrue((row.optString("tn1") + row.optString("tn2")).toLowerCase().contains("harbour"));

		// the transfer link opens only after the disclaimer
		int flat = 0;
		while (((JSONObject) list.getItemAtPosition(++flat)).optInt("xid") == 0);
		JSONObject row = (JSONObject) list.getItemAtPosition(flat);
		list.performItemClick(null, flat, flat);
		// The tap only shows the disclaimer; nothing starts until its OK button is pressed.
		assertNull(nextStarted());
		showingDialog().findViewById(R.id.dialogOkDisclaimer).performClick();
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The link is built from the row's pid and xid.
		assertEquals("http://www.transfermarkt.com/jumplist/transfers/spieler/" + row.getInt("pid") + "/transfer_id/" + row.getInt("xid"),
				web.getDataString());
	}

	private static boolean from(ExpandableListView list, String ic) {
		// True when any shown transfer has ic on either of its two country keys.
		return children(list).stream().anyMatch(r -> r.optString("ic1").equals(ic) || r.optString("ic2").equals(ic));
	}

	private static List<JSONObject> children(ExpandableListView list) {
		List<JSONObject> l = new ArrayList<>();
		// getCount covers only the visible flat positions, so rows inside collapsed groups are not
		// returned.
		for (int i = 0; i < list.getCount(); i++)
			if (ExpandableListView.getPackedPositionType(list.getExpandableListPosition(i)) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				l.add((JSONObject) list.getItemAtPosition(i));
		return l;
	}

	@Test
	public void coverWithoutImageShowsItsStatus() throws Exception {
		// The single cover in this answer has no image field.
		server.once.put("cov", "[{\"ic\":\"es\",\"cn\":\"Spain\",\"nm\":\"Diario\"}]");
		News n = openNews();
		((ViewPager) n.findViewById(R.id.pager)).setCurrentItem(2, false);
		((TitlePageIndicator) n.findViewById(R.id.titles)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		TextView status = (TextView) n.findViewById(R.id.coverStatus);
		pump(8000, () -> status.isShown());
		assertTrue(status.isShown());
	}

	@Test
	public void coversForPickedDate() throws Exception {
		News n = openNews();
		ViewPager pager = (ViewPager) n.findViewById(R.id.pager);
		TitlePageIndicator tabs = (TitlePageIndicator) n.findViewById(R.id.titles);
		pager.setCurrentItem(2, false);
		tabs.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE); // the swipe settles on Covers
		TextView count = (TextView) n.findViewById(R.id.coverCount);
		pump(8000, () -> count.isShown());
		int covers = n.mfCovers.data.length();
		// The counter reads position/total, starting at 1.
		assertEquals("1/" + covers, count.getText().toString());
		n.onClickHandler(n.findViewById(R.id.navigateNext));
		pump(8000, () -> count.getText().toString().startsWith("2/"));
		assertEquals("2/" + covers, count.getText().toString());

		// date picker: the day before
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday, in the same day-month-year form the screen stores and shows in each cover's
		// "th" field.
		String day = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
		n.onClickHandler(n.findViewById(R.id.changeDate));
		pump(500);
		DatePickerDialog picker = (DatePickerDialog) showingDialog();
		// The dialog's date is set directly and confirmed with its positive button, as a user
		// would.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		pump(8000, () -> count.isShown() && n.mfCovers.data.optJSONObject(0).optString("th").contains(day));
		assertEquals(day, n.mfCovers.fecha);
		// A new date puts the counter back on the first cover, and the day label shows the first
		// two characters of the date, the day of month.
		assertEquals("1/" + covers, count.getText().toString());
		assertEquals(day.substring(0, 2), text(n, R.id.changeDateDay));
	}
}
