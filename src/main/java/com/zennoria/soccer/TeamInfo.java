/*
 * Shows one team's details in a swipeable set of tabs, built from the team JSON passed in the
 * launching intent. TeamInfo sends server requests and keeps the latest response in lastData.
 * onJSONRetrieved then hands slices of that response to the info, players, matches, lineups and
 * chat fragments. A repeating handler task refreshes live matches every 30 seconds while the
 * activity is not paused. The syncing timestamp limits how often requests are sent.
 * FragmentTeamLineups sends its own per-match requests and animates players who were not in the
 * previously shown lineup.
 */
package com.zennoria.soccer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.WDLView;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.PlayersExpandableAdapter;
import com.zennoria.soccer.adapter.PlayersSpinnerAdapter;
import com.zennoria.soccer.item.PlayersItem;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each fragment stores its FRAGMENT_* value under the "ID" argument. The page listener,
 * doMenuItemClick and the getFragmentById lookups use that value to tell which tab they are
 * working with.
 */
public class TeamInfo extends SoccerFragmentActivity {
	/**
	 * The JSON_* constants tag requests and responses, and the FRAGMENT_* constants identify tabs.
	 * They are separate number spaces, so the value 1 means the info request in one set and the
	 * info tab in the other.
	 */
	public final static int JSON_TEAM_INFO = 1;
	private final static int FRAGMENT_INFO = 1;
	private final static int FRAGMENT_MATCHES = 2;
	private final static int FRAGMENT_PLAYERS = 3;
	private final static int FRAGMENT_LINEUPS = 4;
	private final static int JSON_TEAM_PLAYERS = 2;
	private final static int JSON_TEAM_MATCHES = 3;
	private final static int JSON_TEAM_CHAT = 4;
	private final static int JSON_TEAM_LINEUPS = 5;

	/**
	 * Intent extra key whose string value is parsed into jTeam in onCreate. Its "id",
	 * "id_temporada", "nombre" and tab flag fields are read from there.
	 */
	public final static String EXTRA_TEAM_DATA = "com.zennoria.soccer.team.JSON_TEAM_DATA";

	/**
	 * Team JSON from the intent. It is the source for teamId, seasonId, the title and the tab
	 * flags, and is set to null in onDestroy.
	 */
	private JSONObject jTeam = null;
	private int teamId, seasonId;
	/**
	 * Last parsed response of an info or matches request, or null before the first one arrives.
	 * Later redraws with a null json argument read from this object instead of the network.
	 */
	private JSONObject lastData = null;
	/**
	 * Time in milliseconds when the last info or matches request was sent, or 0 when none is
	 * pending. It is reset to 0 by any handled response and by onPause.
	 */
	private long syncing = 0;
	/**
	 * Row in the info tab's upcoming-matches list for a match with status 2, set by
	 * FragmentTeamInfo.setData. Its tagMatchId tag identifies the match that updateLiveMatchView
	 * may update.
	 */
	private View vLiveMatch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_team_info);

		setUpNavigationDrawer();
		
		menuResId = R.menu.activity_team_info;
		bookmarkType = "team";
		
		FragmentManager fm = getSupportFragmentManager();
		
		mTabsAdapter = new TabsAdapter(this, fm);
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);


		// Any failure while parsing the extra or building tabs is only printed. The page listener
		// below is still attached afterwards.
		try {
			Bundle extra = getIntent().getExtras();
			jTeam = new JSONObject(extra.getString(EXTRA_TEAM_DATA));
			teamId = Integer.valueOf(jTeam.getString("id"));
			seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

			// Tab order follows the flags: players, info, matches, lineups, news, then chat. Only
			// an "s" value adds an optional tab. After recreation, existing fragments are looked
			// up by id instead of being created again; a tab the pager never showed has none and
			// gets a new one.
			if (jTeam.getString("pl").equals("s"))
				mTabsAdapter.addItem(savedInstanceState == null ? new FragmentTeamPlayers() : getFragmentById(fm,FRAGMENT_PLAYERS), getString(R.string.title_players_stats));
			mTabsAdapter.addItem(savedInstanceState == null ? new FragmentTeamInfo() : getFragmentById(fm,FRAGMENT_INFO), getString(R.string.title_information));
			mTabsAdapter.addItem(savedInstanceState == null ? new FragmentTeamMatches() : getFragmentById(fm,FRAGMENT_MATCHES), getString(R.string.title_matches));
			if (jTeam.optString("lu").equals("s")) {
				Fragment fl = savedInstanceState == null ? null : getFragmentById(fm,FRAGMENT_LINEUPS);
				mTabsAdapter.addItem(fl != null ? fl : new FragmentTeamLineups(), getString(R.string.title_lineup));
			}
			if (jTeam.getString("nw").equals("s")) {
				Fragment fn = savedInstanceState == null ? null : getFragmentById(fm,NewsAdapter.FragmentNews.FRAGMENT_NEWS);
				mTabsAdapter.addItem(fn != null ? fn : NewsAdapter.FragmentNews.getInstance("team", teamId), getString(R.string.title_news));
			}
			
			
			// The chat tab depends only on the "chat_service" preference, which defaults to on,
			// not on a team flag. Its channel name is built from the team id.
			if ( mPreferences.getBoolean("chat_service", true) ) {
				chatChannel = "chat_team_"+teamId;

				Fragment fc = savedInstanceState == null ? null : getFragmentById(fm,FRAGMENT_CHAT);
				mTabsAdapter.addItem(fc != null ? fc : new FragmentChat(), getString(R.string.title_chat));
			}
			
			mViewPager = (ViewPager)findViewById(R.id.pager);
			mViewPager.setAdapter(mTabsAdapter);
			// When a players tab was added it sits at index 0, so starting at index 1 opens the
			// information tab first in both cases.
			indicator.setViewPager(mViewPager,jTeam.getString("pl").equals("s") ? 1 : 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		indicator.setOnPageChangeListener(new OnPageChangeListener() {
			// Id of the fragment current at the last onPageSelected. It starts at -1, so no
			// refresh happens until a page has been selected.
			private int old = -1;
			@Override public void onPageSelected(int position) { old = getCurrentFragmentId(); }
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Reads the current fragment's "ID" argument to decide which tab-specific refresh
				// applies.
				Fragment f = mTabsAdapter.getItem(mViewPager.getCurrentItem());
				int fid = f.getArguments().getInt("ID");
				// Refreshing waits until scrolling settles on the page last selected.
				// This avoids reloading tabs that are only swept past.
				if (state == ViewPager.SCROLL_STATE_IDLE && old == fid) {
					if(adView != null) 
						adView.setVisibility(fid != FRAGMENT_CHAT ? View.VISIBLE : View.GONE );
					findViewById(R.id.changeFeed).setVisibility(fid == NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE);
					switch (fid) {
					case FRAGMENT_INFO: updateTeamInfo(mViewPager, JSON_TEAM_INFO, false); break;
					case FRAGMENT_MATCHES: updateTeamMatches(mViewPager, false); break;
					case FRAGMENT_PLAYERS: updateTeamPlayers(); break;
					case FRAGMENT_LINEUPS: updateTeamLineups(mViewPager, false); break;
					case NewsAdapter.FragmentNews.FRAGMENT_NEWS: ((NewsAdapter.FragmentNews)f).readCountry(); break;
					}
				}
			}
		});

	}


	/**
	 * Sets the title on every start from the team's "nombre" field. optString avoids an exception
	 * when the field is absent.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setTitle(jTeam.optString("nombre"));
	}

	/**
	 * Removes pending timer runs before dropping the handler and runnable, so the 30-second task
	 * cannot fire after destruction.
	 */
	@Override
	protected void onDestroy() {
		if ( mHandler != null )
			mHandler.removeCallbacks(timerTask);
		mHandler = null;
		timerTask = null;
		jTeam = null;
		clearMatchesAdapter();
		vLiveMatch = null;
		super.onDestroy();
	}

	/**
	 * Shows the ad on first resume, repaints matches if shields were pending, and starts the live
	 * timer. On the first resume without data it also selects the info tab and requests team info.
	 */
	@Override
	public void onResume()  {
		super.onResume();

		if ( adView == null )
			addAd((LinearLayout)findViewById(R.id.lyActivityMain));

		// pendingShields is a counter from the base activity. When it is positive, the matches
		// list is redrawn so images loaded meanwhile appear.
		if ( pendingShields > 0 ) {
			try {
				FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
				if (f != null && f.adapter != null) {
					f.adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// No cached response yet and the pager has laid out pages. This is the first load path, so
		// the timer starts only after 30 seconds. When data is already cached, the else branch
		// runs live updates after 750 ms.
		if ( lastData == null && mViewPager != null && mViewPager.getChildCount() > 0 ) {
			// Skips sending a second request when one is already pending.
			if ( syncing == 0 ) {
				// getFragmentId(0) is the tab at index 0. When that is not info, the players tab
				// occupies index 0 and info is at index 1.
				mViewPager.setCurrentItem(getFragmentId(0) == FRAGMENT_INFO ? 0 : 1);
				updateTeamInfo(mViewPager, JSON_TEAM_INFO, false);
			}
			// Removing before posting keeps at most one queued run of timerTask from this path.
			mHandler.removeCallbacks(timerTask);
			mHandler.postDelayed(timerTask, 30000);
		} else {
			mHandler.removeCallbacks(timerTask);
			mHandler.postDelayed(timerTask, 750);
		}
		updateNotificationBell(teamId);

		int fid = getCurrentFragmentId();
		findViewById(R.id.changeFeed).setVisibility(fid == NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE);

		// The chat is fetched again on resume only when the team data is already cached and a chat
		// tab exists.
		if ( lastData != null  && getFragmentById(FRAGMENT_CHAT) != null )
			updateTeamChat();
	}

	/**
	 * Stops the live timer and clears syncing, so the next updateTeamInfo call is not held back by
	 * a request that was in flight at pause time.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(timerTask);
		syncing = 0;
		clearMatchesAdapter();
	}

	@Override
	public void onLowMemory() {
		clearMatchesAdapter();
		super.onLowMemory();
	}

	/**
	 * Empties the matches adapter when the matches fragment and its adapter exist. The cast and
	 * lookup sit inside the try, so any exception there is only printed.
	 */
	private void clearMatchesAdapter() {
		try {
			FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
			if ( f != null && f.adapter != null )
				f.adapter.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles expand, collapse and legend items. It returns false when the item is not handled
	 * here or when the current tab's list has one group or none.
	 */
	@Override
	public boolean doMenuItemClick(int id, Object item) {
		boolean ok = true;
		ExpandableListView lv = null;
		int tabId = mTabsAdapter.getItem(mViewPager.getCurrentItem()).getArguments().getInt("ID");

		switch ( id ) {
		case R.id.menu_expand:
		case R.id.menu_collapse:
			switch (tabId) {
			case FRAGMENT_MATCHES: lv = (ExpandableListView) findViewById(R.id.lvPartidosEx); break;
			case FRAGMENT_PLAYERS: lv = (ExpandableListView) findViewById(R.id.lvJugadoresEx); break;
			}
			// Expanding or collapsing applies to every group, but only when the list has more than
			// one group. With a single group the call does nothing and reports false.
			if ( lv != null && lv.getExpandableListAdapter().getGroupCount() > 1 ) {
				for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
					if ( id == R.id.menu_expand )
						lv.expandGroup(i);
					else
						lv.collapseGroup(i);
				}
			} else 
				ok = false;
			break;

		case R.id.menu_legend:
			Legend.showLegend(this, getSupportFragmentManager(), R.array.team_legend );
			break;

		default:
			ok = false;
		}

		return ok;
	}

	/**
	 * The notification switch toggles alerts for this team using its id and name. Every other view
	 * is passed to the base handler.
	 */
	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {

		case R.id.switchNotificationContainer: 
			switchNotification(teamId, jTeam.optString("nombre"));
			break;
			
		default:
			super.onClickHandler(v);
		}
	}

	/**
	 * Exposes teamId to the fragments. The lineups fragment reads the field directly when building
	 * its request.
	 */
	public int getTeamId() { return teamId; }

	/**
	 * Returns the tagMatchId tag of the live row as a string, or "0" when there is no live row.
	 * Any exception also leaves "0".
	 */
	public String getLiveMatchId() {
		String s = "0";
		try {
			s = vLiveMatch == null ? "0" : vLiveMatch.getTag(R.integer.tagMatchId) + "";
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Returns true when there is no live row, when o is null, or when o matches the live row's id
	 * and was applied. It returns false only when o refers to another match.
	 */
	public boolean updateLiveMatchView(JSONObject o) {
		boolean ok;
		if ( vLiveMatch == null ) {
			ok = true;
		} else if ( o == null ) {
			// A null update means the match is no longer live, so the minute display and the info
			// tab's in-live marker are hidden.
			vLiveMatch.findViewById(R.id.partidoMinutoContainer).setVisibility(View.GONE);
			Fragment f = getFragmentById(FRAGMENT_INFO);
			if ( f != null && f.getView() != null )
				f.getView().findViewById(R.id.tiInLive).setVisibility(View.GONE);
			ok = true;
		} else {
			if ( o.optString("id").equals(getLiveMatchId()) ) {
				((TextView)vLiveMatch.findViewById(R.id.partidoResultado)).setText(o.optString("resultado"));
				((TextView)vLiveMatch.findViewById(R.id.partidoMinuto)).setText(o.optString("tiempo"));
				// rc holds one character per side, and a non-'0' character is copied into that
				// side's counter. For example, "10" shows 1 for the first team and leaves the
				// second counter as it was.
				String rc = o.optString("rc");
				if (rc.charAt(0) != '0') {
					TextView roja = (TextView)vLiveMatch.findViewById(R.id.partidoRojas1);
					roja.setText("" + rc.charAt(0));
					roja.setVisibility(View.VISIBLE);
				}
				if (rc.charAt(1) != '0') {
					TextView roja = (TextView)vLiveMatch.findViewById(R.id.partidoRojas2);
					roja.setText("" + rc.charAt(1));
					roja.setVisibility(View.VISIBLE);
				}
				ok = true;
			} else {
				ok = false;
			}
		}
		return ok; 
	}

	/**
	 * Skips when a request was sent less than 120 seconds ago (syncing holds its time) or when
	 * force is true. Otherwise it either redraws from lastData or sends a request.
	 */
	public void updateTeamInfo(View v, int actionId, Boolean force) {
		if ( System.currentTimeMillis() - syncing < 1000 * 120 || force ) 
			return;
		try {
			// The ids are parsed again from jTeam on every call, so they always match the intent
			// data.
			teamId = Integer.valueOf(jTeam.getString("id"));
			seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

			// With cached data, an info action is answered locally with a null json, which makes
			// onJSONRetrieved reuse lastData. A matches action always goes to the server.
			if ( lastData != null && actionId == JSON_TEAM_INFO ) {
				onJSONRetrieved(actionId,null);
			} else {
				// The request carries the team id, the provider's time zone offset and the value
				// of SoccerUtils.getIsoCod. The action id is passed along so the response can be
				// routed by onJSONRetrieved.
				provider.syncJSON(this, actionId, "s=ti&t="+teamId+"&ss=0&off="+provider.timeZoneOffset+"&ic="+SoccerUtils.getIsoCod(this));
				syncing = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Players come only from the cached response, so nothing is shown until an info or matches
	 * response has been parsed.
	 */
	private void updateTeamPlayers() {
		onJSONRetrieved(JSON_TEAM_PLAYERS, null); 
	}

	/**
	 * Asks the matches adapter to sync first, then fills the tab from lastData's "matches" entry.
	 * When that entry is gone, it requests the data again through updateTeamInfo with the matches
	 * action.
	 */
	private void updateTeamMatches(View v, Boolean cache) {
		FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
		if ( f != null )
			try {
				teamId = Integer.valueOf(jTeam.getString("id"));
				seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

				// cache is forwarded unchanged to the adapter's own sync.
				f.syncTeamMatches(seasonId, teamId, cache);
				if ( lastData != null && lastData.has("matches") ) {
					onJSONRetrieved(JSON_TEAM_MATCHES,null);
				} else {
					updateTeamInfo(mViewPager,JSON_TEAM_MATCHES, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Called from the 30-second timer. It does nothing until the matches fragment exists.
	 */
	private void updateLiveMatches(View v) {
		FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
		if ( f != null )
			f.syncLiveMatches(teamId);
	}

	/**
	 * The lineups list also comes from lastData ("lus"), so there is nothing to do before the
	 * first response.
	 */
	private void updateTeamLineups(View v, Boolean cache) {
		if ( lastData != null ) onJSONRetrieved(JSON_TEAM_LINEUPS, null); 
	}

	/**
	 * The chat response arrives with id JSON_TEAM_CHAT and is parsed directly in onJSONRetrieved
	 * rather than stored in lastData.
	 */
	private void updateTeamChat() {
		provider.syncJSON(this, JSON_TEAM_CHAT, "s=ch&ch=" + getChatChannel() );
	}

	/**
	 * The handler is bound to the thread that creates the activity. Its posted runnables therefore
	 * run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// A paused activity stops the cycle here, because the finally block that reposts is
			// never reached. onResume starts the cycle again.
			if ( getPaused() ) return;
			try { updateLiveMatches(mViewPager);} 
			catch (Exception e) { e.printStackTrace(); } 
			finally {
				// Reposted even when the update throws, so a single failure does not stop live
				// refreshing.
				mHandler.postDelayed(timerTask, 1000 * 30); 
			}
		}
	};

	/**
	 * Routes team responses to the tabs. A null json means redraw from lastData. A firstLoad
	 * pushes the new data into every tab, not only the one that asked for it.
	 */
	@Override
	public void onJSONRetrieved(int id, String json) {
		// Responses for ids not listed here belong to the base activity.
		if ( id != JSON_TEAM_INFO && id != JSON_TEAM_MATCHES && id != JSON_TEAM_PLAYERS && id != JSON_TEAM_CHAT && id != JSON_TEAM_LINEUPS ) {
			super.onJSONRetrieved(id, json);
			return;
		}

		hideWaitView();
		Boolean firstLoad = false;
		// Clearing syncing lets the next updateTeamInfo call send a request without waiting out
		// the 120-second window.
		syncing = 0;

		// Both info and matches requests return the full team payload, so either response replaces
		// lastData.
		Boolean isTeamInfo = id == JSON_TEAM_INFO || id == JSON_TEAM_MATCHES;
		if ( json != null && isTeamInfo ) {
			try {
				// firstLoad is true only for the first successful parse. An unparsable response
				// returns before any tab is touched and leaves lastData unchanged.
				firstLoad = lastData == null ? true : false;
				lastData = new JSONObject(json);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		Fragment f;
		try { 
			f = getFragmentById(FRAGMENT_INFO);
			// FragmentTeamInfo.setData fills its view only once (tagChecked), so later info
			// redraws leave the content as it is.
			if ( (id == JSON_TEAM_INFO || firstLoad) && f != null )
				try {
					((FragmentTeamInfo)f).setData(lastData.getJSONObject("info"),teamId,jTeam.getString("nombre"));
				} catch (Exception e) {
					e.printStackTrace();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		f = getFragmentById(FRAGMENT_PLAYERS);
		// There is no null check on the fragment here. When the players tab is absent, the cast
		// and call throw and the exception is only printed.
		if ( id == JSON_TEAM_PLAYERS || firstLoad ) {
			try { 
				((FragmentTeamPlayers)f).setTournaments(lastData.getJSONArray("players_s"));
				((FragmentTeamPlayers)f).setData(lastData.getJSONArray("players"));
			}catch (Exception e) { 
				e.printStackTrace(); 
			}
		}

		f = getFragmentById(FRAGMENT_MATCHES);
		// The matches tab is filled only after its view exists. A later matches redraw can fill it
		// once the view is created.
		if ( (id == JSON_TEAM_MATCHES || firstLoad) && f != null && f.getView() != null) {
			try { 
				((FragmentTeamMatches)f).setData(lastData.getJSONObject("matches"));
				// Dropping "matches" after handing it over makes the next updateTeamMatches call
				// fetch fresh matches instead of reusing them.
				lastData.remove("matches"); 
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
		}
		f = getFragmentById(FRAGMENT_LINEUPS);
		if ( (id == JSON_TEAM_LINEUPS || firstLoad) && f != null && f.getView() != null ) {
			try { ((FragmentTeamLineups)f).setData(lastData.getJSONArray("lus")); }catch (Exception e) { e.printStackTrace(); }
		}
		
		// On a chat response the messages come from json. On a first load they come from the
		// "chat" object embedded in the team payload.
		f = getFragmentById(FRAGMENT_CHAT);
		if ( (id == JSON_TEAM_CHAT || firstLoad) && f != null ) {
			try {
				JSONArray array = id == JSON_TEAM_CHAT ? (new JSONObject(json)).getJSONArray("mensajes")
						: lastData.getJSONObject("chat").getJSONArray("mensajes");
				((FragmentChat)f).start(this, getChatChannel(), array);
			} catch (Exception e) { e.printStackTrace(); }
		}

	}

	/**
	 * Info tab. Its view is inflated once, kept hidden until setData fills it, and then shows
	 * standings, the last match, upcoming matches and statistics.
	 */
	public static class FragmentTeamInfo extends Fragment {
		private View view;

		/**
		 * Stores the FRAGMENT_INFO id in the arguments, which the activity reads to identify this
		 * tab.
		 */
		public FragmentTeamInfo() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_INFO);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			view = null;
			super.onDestroy();
		}

		/**
		 * The inflated view is cached and reused. It is first detached from any old parent,
		 * because a View can belong to only one parent.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if ( view != null ) {
				if ( view.getParent() != null )
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			view = inflater.inflate(R.layout.team_info, null);
			// Kept hidden until setData has content. Creating the view then asks the activity to
			// load or redraw team info.
			view.setVisibility(View.GONE);
			((TeamInfo)getActivity()).updateTeamInfo(view, JSON_TEAM_INFO, false);
			return view;
		}

		/**
		 * Runs once per view: tagChecked is set on the first pass and blocks later calls. Any JSON
		 * or view error stops the filling at that point and is only printed.
		 */
		public void setData(JSONObject o, int teamId, String name) {
			if ( view != null && view.getTag(R.integer.tagChecked) == null )
				try {
					view.setVisibility(View.VISIBLE);
					view.setTag(R.integer.tagChecked, true);
					SoccerUtils.setImageViewBigTeamPicture(((ImageView)view.findViewById(R.id.tiEscudo)), ((ImageView)view.findViewById(R.id.tiDefEscudo)), teamId, 1);
					TextView tv = ((TextView)view.findViewById(R.id.tiNombre));
					// Names shorter than 15 characters get a larger 20sp size. Longer names keep
					// the size from the layout.
					if ( name.length() < 15 )
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
					tv.setText(name);

					LayoutInflater inflator = getActivity().getLayoutInflater();
					SoccerDateUtil sdu = new SoccerDateUtil(getActivity());
					JSONArray ar;
					JSONObject  o1;
					View        v;
					ViewGroup   layout;
					MatchClickListener clickMatch = new MatchClickListener();
					SeasonClickListener clickSeason = new SeasonClickListener();

					if ( o.has("country") )
						((TextView)view.findViewById(R.id.tiPais)).setText( o.getJSONObject("country").getString("cn").toUpperCase());

					layout = ((ViewGroup)view.findViewById(R.id.teamClasificacion));
					{
						// Each standings entry becomes a row, and only the first is visible. The
						// others stay hidden until the view-more toggle shows them. An empty array
						// shows a not-available placeholder instead.
						if ( o.has("stand") ) {
							ar = o.getJSONArray("stand");
							if(ar.length() == 0)
								 layout.addView(inflator.inflate(R.layout.soccer_not_available, null));
							
							for (int i = 0; i < ar.length(); i++) {
								o1 = ar.getJSONObject(i);
								v  = inflator.inflate(R.layout.teams_list_item_meanings, null);
								// The top separator is hidden on the first row only, and the
								// view-more control appears on that row when more than one entry
								// exists.
								v.findViewById(R.id.equipoSepTop).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
								if ( ar.length() > 1 && i == 0)
									v.findViewById(R.id.equipoViewMore).setVisibility(View.VISIBLE);
								v.setVisibility(i == 0 ? View.VISIBLE : View.GONE);

								((TextView)view.findViewById(R.id.tiPais)).setText( o1.getString("cn").toUpperCase() );
								// Each entry also writes its own "cn" into tiPais, so after the
								// loop it holds the last entry's value.
								int flagId = SoccerUtils.flagId(getActivity(),o1.getString("ic"));
								if ( i > 0 )
									((TextView)v.findViewById(R.id.equipoPosicion)).setTextColor(Color.LTGRAY);
								((TextView)v.findViewById(R.id.equipoPosicion)).setText(o1.getString("po"));
								((TextView)v.findViewById(R.id.equipoPoints)).setText(o1.getString("p"));
								((TextView)v.findViewById(R.id.equipoWin)).setText(o1.getString("w"));
								((TextView)v.findViewById(R.id.equipoDraw)).setText(o1.getString("d"));
								((TextView)v.findViewById(R.id.equipoLost)).setText(o1.getString("l"));
								((TextView)v.findViewById(R.id.equipoPeriodo)).setText(o1.getString("pe"));
								((TextView)v.findViewById(R.id.equipoTemporada)).setText(o1.getString("sn").toUpperCase());

								// An empty "ic" hides the flag image instead of showing a flag
								// resource.
								if ( o1.getString("ic").equals("") )
									v.findViewById(R.id.equipoPaisTemporada).setVisibility(View.GONE);
								else
									((ImageView)v.findViewById(R.id.equipoPaisTemporada)).setImageResource(flagId);

								((WDLView)v.findViewById(R.id.equipoWdl)).setWDL(o1.getString("wdl"));

								// The tag carries the season id that SeasonClickListener passes to
								// launchSeason.
								v.setClickable(true);
								v.setTag(o1.getString("id"));
								v.setOnClickListener(clickSeason);

								layout.addView(v);
							}
							// Rows 1 and above flip together. Their new visibility is the opposite
							// of row 1's current visibility, and the label switches between view
							// more and view less.
							if ( ar.length() > 1 ) {
								view.findViewById(R.id.equipoViewMore).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										ViewGroup layout = ((ViewGroup)getActivity().findViewById(R.id.teamClasificacion));
										// The layout is looked up again through the activity, so
										// this works on the same teamClasificacion container the
										// rows were added to.
										int visibility = layout.getChildAt(1).getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
										for (int i=1; i<layout.getChildCount(); i++)
											layout.getChildAt(i).setVisibility(visibility);
										((TextView)v.findViewById(R.id.equipoViewMoreText)).setText(visibility == View.GONE ? R.string.view_more : R.string.view_less);
									}
								});
							}
						}
					}

					layout = ((ViewGroup)view.findViewById(R.id.teamUltimoPartido));
					{
						// Only the first "prior" entry is shown. An empty array shows the
						// not-available placeholder.
						if ( o.has("prior") ) {
							ar = o.getJSONArray("prior");
							if(ar.length() > 0){

								o1 = ar.getJSONObject(0);
								v  = inflator.inflate(R.layout.matches_list_item, null);
								v.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
								((ImageView)v.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(getActivity(),o1.getString("ic")));
								((TextView)v.findViewById(R.id.headerText)).setText(o1.getString("sn").toUpperCase());

								((TextView)v.findViewById(R.id.partidoEquipo1)).setText( o1.getString("tn1") );
								((TextView)v.findViewById(R.id.partidoEquipo2)).setText( o1.getString("tn2") );
								((TextView)v.findViewById(R.id.partidoHora)).setText( sdu.dateLocalDate(o1.getString("dt"), o1.getString("ho")) );

								// Same per-side character scheme as updateLiveMatchView, for
								// example "01" shows 1 on the second team only.
								String rc = o1.getString("rc");
								if (rc.charAt(0) != '0') {
									TextView roja = (TextView)v.findViewById(R.id.partidoRojas1);
									roja.setText("" + rc.charAt(0));
									roja.setVisibility(View.VISIBLE);
								}
								if (rc.charAt(1) != '0') {
									TextView roja = (TextView)v.findViewById(R.id.partidoRojas2);
									roja.setText("" + rc.charAt(1));
									roja.setVisibility(View.VISIBLE);
								}
								v.findViewById(R.id.imSeparador).setVisibility(View.GONE);

								// '*' marks the winning side in the result
								int p = o1.getString("re").indexOf('*');
								// Example: "*2-1" gives p = 0, so team 1 is bold and "2-1" is
								// shown. "2-1*" gives p = 3, so team 2 is bold. With no '*' the
								// text is shown as it is.
								if ( p >= 0 ) {
									((SCTextView)v.findViewById(p == 0 ? R.id.partidoEquipo1 : R.id.partidoEquipo2)).setTypefaceStyle(Typeface.BOLD);
									((TextView)v.findViewById(R.id.partidoResultado)).setText( o1.getString("re").replace("*","") );
								}
								else
									((TextView)v.findViewById(R.id.partidoResultado)).setText( o1.getString("re") );
								// The tag is the match id that MatchClickListener passes to
								// launchMatch.
								v.setClickable(true);
								v.setTag(o1.getString("id"));
								v.setOnClickListener(clickMatch);
								layout.addView(v);
								// Team images are set after the row is added to the layout.
								SoccerUtils.setImageViewTeamPicture(((ImageView)v.findViewById(R.id.partidoEscudo1)),((ImageView)v.findViewById(R.id.partidoDefEscudo1)),o1.getInt("t1"),1,false);
								SoccerUtils.setImageViewTeamPicture(((ImageView)v.findViewById(R.id.partidoEscudo2)),((ImageView)v.findViewById(R.id.partidoDefEscudo2)),o1.getInt("t2"),1,false);

							}else{
								layout.addView(inflator.inflate(R.layout.soccer_not_available, null));
							}
						}
					}

					layout = ((ViewGroup)view.findViewById(R.id.teamProximosPartidos));
					{
						if ( o.has("next") ) {
							ar = o.getJSONArray("next");
							// Tracks the previous entry's "sid", so a group header appears on the
							// first row and again whenever "sid" changes. For example, sids 7, 7,
							// 9 show headers on rows 0 and 2.
							int oldSid = 0;
							for (int i = 0; i < ar.length(); i++) {
								o1 = ar.getJSONObject(i);
								int sid = o1.getInt("sid");
								v  = inflator.inflate(R.layout.matches_list_item, null);
								v.findViewById(R.id.partidoGroupValue2).setVisibility(i == 0 || oldSid != sid ? View.VISIBLE : View.GONE);
								v.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
								oldSid = sid;
								// Status 2 marks the row as live. It shows the minute instead of
								// the time, flags the info tab, and records the row in the
								// activity's vLiveMatch. With several live entries, the last one
								// is kept.
								if ( o1.getInt("st") == 2 ) {
									view.findViewById(R.id.tiInLive).setVisibility(View.VISIBLE);
									((TeamInfo)getActivity()).vLiveMatch = v;
									v.setTag(R.integer.tagMatchId, o1.getString("id"));
									v.findViewById(R.id.partidoMinutoContainer).setVisibility(View.VISIBLE);
									v.findViewById(R.id.partidoHora).setVisibility(View.GONE);
									TextView tv1 = (TextView) v.findViewById(R.id.partidoMinuto);
									tv1.setText( o1.getString("mi"));
									MatchesExpandableAdapter.setTiempoColor(getActivity(), tv1, 2, o1.getString("mi"));
								}
								((ImageView)v.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(getActivity(),o1.getString("ic")));
								((TextView)v.findViewById(R.id.headerText)).setText(o1.getString("sn").toUpperCase());
								((TextView)v.findViewById(R.id.partidoEquipo1)).setText( o1.getString("tn1") );
								((TextView)v.findViewById(R.id.partidoEquipo2)).setText( o1.getString("tn2") );
								TextView resultado = (TextView)v.findViewById(R.id.partidoResultado);
								resultado.setText( o1.getString("re") );
								// The separator is hidden under the last row only.
								v.findViewById(R.id.imSeparador).setVisibility(i == ar.length() - 1 ? View.GONE : View.VISIBLE);
								// For status 4 the result slot shows the local kick-off hour in a
								// larger themed colour, and the hour slot shows the local date.
								if (o1.getInt("st") == 4) {
									resultado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
									resultado.setTextColor(SoccerUtils.getThemeColor(getActivity(),R.attr.match_item_hora));
									resultado.setText(sdu.dateLocalHour(o1.getString("dt"), o1.getString("ho")));
									((TextView)v.findViewById(R.id.partidoHora)).setText( sdu.dateLocalDate(o1.getString("dt"), o1.getString("ho")) );
								}
								v.setClickable(true);
								v.setTag(o1.getString("id"));
								v.setOnClickListener(clickMatch);
								layout.addView(v);
								SoccerUtils.setImageViewTeamPicture(((ImageView)v.findViewById(R.id.partidoEscudo1)),((ImageView)v.findViewById(R.id.partidoDefEscudo1)),o1.getInt("t1"),1,false);
								SoccerUtils.setImageViewTeamPicture(((ImageView)v.findViewById(R.id.partidoEscudo2)),((ImageView)v.findViewById(R.id.partidoDefEscudo2)),o1.getInt("t2"),1,false);
							}
							if(ar.length() == 0)
								 layout.addView(inflator.inflate(R.layout.soccer_not_available, null));
						}
					}
					
					// Statistics blocks stay hidden unless their counts are positive. Percentages
					// use integer arithmetic, and decimals are shown with a comma.
					if ( o.has("stats") ) {
						v = view;
						o1 = o.getJSONObject("stats");
						String[] ved;
						int w, d, l, tm;

						// Player count, age and height are shown only when "players" is positive.
						// Dots in the age and height values become commas.
						if ( o1.optInt("players") > 0 ) {
							v.findViewById(R.id.tiPlayersInfo).setVisibility(View.VISIBLE);
							((TextView)v.findViewById(R.id.tiPlayers)).setText(o1.optString("players"));
							((TextView)v.findViewById(R.id.tiPlayersAge)).setText(o1.optString("age").replace('.', ','));
							((TextView)v.findViewById(R.id.tiPlayersHeight)).setText(o1.optString("height").replace('.', ',')+" cm");
						}
						// tm is the total match count used as the divisor for the averages. For
						// example, 17 goals in 10 matches gives round(17.0) / 10 = 1.7, shown as
						// "1,7".
						if ( o1.optInt("total_matches") > 0 ) {
							tm = o1.optInt("total_matches");
							v.findViewById(R.id.tiTotalInfo).setVisibility(View.VISIBLE);
							// "total_ved" is a comma list of three counts, read as win, draw and
							// loss by their bar ids. The draw text is taken from index 1, but the
							// draw weight is derived from the other two.
							ved = o1.getString("total_ved").split(",");

							((TextView)v.findViewById(R.id.tiTotalMatches)).setText(tm+"");
							((TextView)v.findViewById(R.id.tiTotalGoals)).setText(o1.optString("total_goals"));
							((TextView)v.findViewById(R.id.tiTotalGoalsAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("total_goals") / tm))) / 10)+"").replace('.', ','));
							((TextView)v.findViewById(R.id.tiTotalAgainst)).setText(o1.optString("total_against"));
							((TextView)v.findViewById(R.id.tiTotalAgainstAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("total_against") / tm))) / 10)+"").replace('.', ','));

							// Example with "5,3,2" and tm = 10: w = 50, l = 20, d = 30. With
							// "1,1,1" and tm = 3, integer division gives 33 and 33, so d = 34
							// makes the three weights add up to 100.
							w = (Integer.valueOf(ved[0]) * 100) / tm;
							l = (Integer.valueOf(ved[2]) * 100) / tm;
							// When rounding pushes w + l to 100 or more, the middle segment gets
							// weight 0 instead of a negative one.
							d = w + l >= 100 ? 0 : 100 - w - l;
							View bar = v.findViewById(R.id.tiTotalMatchesBar);
							bar.findViewById(R.id.tiTMBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							((TextView)bar.findViewById(R.id.tiTMBValor1)).setText(ved[0]);
							bar.findViewById(R.id.tiTMBValorX).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, d));
							((TextView)bar.findViewById(R.id.tiTMBValorX)).setText(ved[1]);
							bar.findViewById(R.id.tiTMBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, l));
							((TextView)bar.findViewById(R.id.tiTMBValor2)).setText(ved[2]);

							bar = v.findViewById(R.id.tiTotalGoalsBar);
							// tm is reused as the goals-for plus goals-against total. w is the
							// share scored (half when there are no goals), and the against bar
							// mirrors it as 100 - w.
							tm = o1.optInt("total_goals") + o1.optInt("total_against");
							w = tm == 0 ? 50 : (o1.optInt("total_goals") * 100) / tm;
							bar.findViewById(R.id.tiTGBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							bar.findViewById(R.id.tiTGBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));

							bar = v.findViewById(R.id.tiTotalAgainstBar);
							bar.findViewById(R.id.tiTABValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));
							bar.findViewById(R.id.tiTABValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
						}

						// Same layout as the totals block, but built from "matches", "goals",
						// "against" and related fields. tm becomes the divisor again.
						if ( o1.optInt("matches") > 0 ) {
							tm = o1.optInt("matches");
							v.findViewById(R.id.tiMatchesInfo).setVisibility(View.VISIBLE);
							ved = o1.getString("ved").split(",");

							((TextView)v.findViewById(R.id.tiMatches)).setText(o1.optString("matches"));
							((TextView)v.findViewById(R.id.tiMatchesGoals)).setText(o1.optString("goals"));
							((TextView)v.findViewById(R.id.tiMatchesGoalsAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("goals") / o1.optInt("matches")))) / 10)+"").replace('.', ','));
							((TextView)v.findViewById(R.id.tiMatchesAgainst)).setText(o1.optString("against"));
							((TextView)v.findViewById(R.id.tiMatchesAgainstAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("against") / o1.optInt("matches")))) / 10)+"").replace('.', ','));
							((TextView)v.findViewById(R.id.tiMatchesOnTarget)).setText(o1.optString("ontarget"));
							((TextView)v.findViewById(R.id.tiMatchesOnTargetAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("ontarget") / o1.optInt("matches")))) / 10)+"").replace('.', ','));
							((TextView)v.findViewById(R.id.tiMatchesAccuracy)).setText(o1.optString("accuracy").replace('.', ',')+"%");
							((TextView)v.findViewById(R.id.tiMatchesOwnTarget)).setText(o1.optString("owntarget"));
							((TextView)v.findViewById(R.id.tiMatchesOwnTargetAv)).setText(((((double)(Math.round(10.0 * (double) o1.optInt("owntarget") / o1.optInt("matches")))) / 10)+"").replace('.', ','));
							((TextView)v.findViewById(R.id.tiMatchesCalamity)).setText(o1.optString("calamity").replace('.', ',')+"%");
							((TextView)v.findViewById(R.id.tiMatchesPossession)).setText(o1.optString("possession").equals("") ? "-" : o1.optString("possession").replace('.', ',')+"%");
							
							((TextView)v.findViewById(R.id.tiMatchesTitle)).setText(getString(R.string.title_matches)+" "+getString(R.string.with_stats));

							// The own-target row is hidden when "owntarget" is zero or missing.
							if ( o1.optInt("owntarget") <= 0 )
								v.findViewById(R.id.rowOwnTarget).setVisibility(View.GONE);
							
							// Same win/draw/loss split as above, computed from "ved" over this
							// block's match count.
							w = (Integer.valueOf(ved[0]) * 100) / tm;
							l = (Integer.valueOf(ved[2]) * 100) / tm;
							d = w + l >= 100 ? 0 : 100 - w - l;
							View bar = v.findViewById(R.id.tiMatchesBar);
							bar.findViewById(R.id.tiMBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							((TextView)bar.findViewById(R.id.tiMBValor1)).setText(ved[0]);
							bar.findViewById(R.id.tiMBValorX).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, d));
							((TextView)bar.findViewById(R.id.tiMBValorX)).setText(ved[1]);
							bar.findViewById(R.id.tiMBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, l));
							((TextView)bar.findViewById(R.id.tiMBValor2)).setText(ved[2]);

							// Goals for against goals against. For example, 12 and 8 give tm = 20
							// and w = 60, so the against bar gets 40 and 60 in reverse order.
							bar = v.findViewById(R.id.tiGoalsBar);
							tm = o1.optInt("goals") + o1.optInt("against");
							w = (o1.optInt("goals") * 100) / tm;
							bar.findViewById(R.id.tiGBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							bar.findViewById(R.id.tiGBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));

							bar = v.findViewById(R.id.tiAgainstBar);
							bar.findViewById(R.id.tiABValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100- w));
							bar.findViewById(R.id.tiABValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));

							// On target against own target, reusing w for both mirrored bars.
							bar = v.findViewById(R.id.tiOnTargetBar);
							tm = o1.optInt("ontarget") + o1.optInt("owntarget");
							w = (o1.optInt("ontarget") * 100) / tm;
							bar.findViewById(R.id.tiOTValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							bar.findViewById(R.id.tiOTValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));

							bar = v.findViewById(R.id.tiOwnTargetBar);
							bar.findViewById(R.id.tiOWTValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));
							bar.findViewById(R.id.tiOWTValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));

							// "possession" and "accuracy" are used directly as percentage weights,
							// with the rest of 100 going to the second segment.
							bar = v.findViewById(R.id.tiPossessionBar);
							w = o1.optInt("possession");
							bar.findViewById(R.id.tiPBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							bar.findViewById(R.id.tiPBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));

							bar = v.findViewById(R.id.tiAccuracyBar);
							w = o1.optInt("accuracy");
							bar.findViewById(R.id.tiACBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
							bar.findViewById(R.id.tiACBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));
							
							// A missing "calamity" yields -1, which hides its row instead of
							// drawing a bar.
							w = o1.optInt("calamity", -1);
							if ( w < 0 )
								v.findViewById(R.id.rowCalamity).setVisibility(View.GONE);
							else {
								bar = v.findViewById(R.id.tiCalamityBar);
								bar.findViewById(R.id.tiCBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, w));
								bar.findViewById(R.id.tiCBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - w));
							}
						}

						
						// "goal_minute" is a comma list of key=value pairs. The second-to-last
						// pair's value decides whether the block is shown. The pairs before it
						// each fill a bar and label whose ids are found by name.
						if ( o1.has("goal_minute") ) {
							v = view.findViewById(R.id.tiGoalMinute);
							
							// The last pair is also parsed into t. When the list has fewer than
							// two pairs, the index m.length - 2 is out of range and the outer
							// catch ends the fill.
							String[] m = o1.getString("goal_minute").split(",");
							
							if ( m.length > 0 ) {
								if ( Integer.valueOf(m[m.length-2].split("=")[1]) > 0 )
									v.setVisibility(View.VISIBLE);
								int t = Integer.valueOf(m[m.length-1].split("=")[1]);
							}
							
							String[] parts;
							// Only the pairs before the final two are drawn.
							int last = m.length - 2;
							int max = 25;
							int maxWidth = 100;
							v = view.findViewById(R.id.tiGoalMinute);
							int height = SoccerUtils.pixelsFromDp(getResources(), 10);
							for (int i = 0; i < last; i++) {
								parts = m[i].split("=");
								// The resource id is looked up by name from the pair's key, for
								// example key "15" looks up the id named tiGoalMin15 in the app's
								// package.
								View barra = v.findViewById(getResources().getIdentifier("tiGoalMin"+parts[0], "id", "com.zennoria.soccer"));
								// Bar weight is value * 100 / 25 with integer division, so a value
								// of 5 gives 20 and 25 gives 100.
								barra.setLayoutParams(new LinearLayout.LayoutParams(0, height, (Integer.valueOf(parts[1]) * maxWidth)/max));
								((TextView)v.findViewById(getResources().getIdentifier("tiGoalMinText"+parts[0], "id", "com.zennoria.soccer"))).setText(parts[1]);
							}
						}

						// Same parsing and drawing as goal_minute, applied to the goals-against
						// bars and labels named tiAgainstMin and tiAgainstMinText.
						if ( o1.has("goal_minute_ag") ) {
							v = view.findViewById(R.id.tiGoalMinuteAg);
							
							String[] m = o1.getString("goal_minute_ag").split(",");
							
							if ( m.length > 0 ) {
								if ( Integer.valueOf(m[m.length-2].split("=")[1]) > 0 )
									v.setVisibility(View.VISIBLE);
								int t = Integer.valueOf(m[m.length-1].split("=")[1]);
							}
							
							String[] parts;
							int last = m.length - 2;
							int max = 25;
							int maxWidth = 100;
							v = view.findViewById(R.id.tiGoalMinuteAg);
							int height = SoccerUtils.pixelsFromDp(getResources(), 10);
							for (int i = 0; i < last; i++) {
								parts = m[i].split("=");
								View barra = v.findViewById(getResources().getIdentifier("tiAgainstMin"+parts[0], "id", "com.zennoria.soccer"));
								barra.setLayoutParams(new LinearLayout.LayoutParams(0, height, (Integer.valueOf(parts[1]) * maxWidth)/max));
								((TextView)v.findViewById(getResources().getIdentifier("tiAgainstMinText"+parts[0], "id", "com.zennoria.soccer"))).setText(parts[1]);
							}

						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		/**
		 * Opens the season stored as the row's tag (a standings entry's "id").
		 */
		private class SeasonClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				((TeamInfo)getActivity()).launchSeason(v.getTag()+"");
			}
		}

		/**
		 * Opens the match stored as the row's tag (a match entry's "id").
		 */
		private class MatchClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				((TeamInfo)getActivity()).launchMatch(v.getTag()+"");
			}
		}

	}

	/**
	 * Players tab: an expandable list of players plus a tournament spinner. The spinner selection
	 * syncs the list for another tournament.
	 */
	public static class FragmentTeamPlayers extends Fragment {
		private PlayersExpandableAdapter adapter;
		private PlayersSpinnerAdapter adapter_s;
		private ExpandableListView list;
		private Spinner spinner;
		private View view;

		/**
		 * The "ID" argument marks this fragment as the players tab for the activity's lookups.
		 */
		public FragmentTeamPlayers() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_PLAYERS);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if ( adapter != null ) adapter.clear();
			adapter = null;
			adapter_s = null;
			list = null;
			view = null;
			super.onDestroy();
		}

		/**
		 * Reuses the cached view after detaching it from its old parent. A new adapter is created
		 * only when none exists.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if ( view != null ) {
				if ( view.getParent() != null )
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			view =  inflater.inflate(R.layout.team_players, null);

			// The adapter survives view re-creation until onDestroy clears it.
			if ( adapter == null ) { 
				adapter = new PlayersExpandableAdapter(); 
				adapter.initialize(getActivity());
			}

			list = ((ExpandableListView)view.findViewById(R.id.lvJugadoresEx));
			list.setAdapter(adapter);
			list.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					PlayersExpandableAdapter a = (PlayersExpandableAdapter) parent.getExpandableListAdapter();
					PlayersItem item = (PlayersItem) a.getChild(groupPosition, childPosition);
					item.Click(getActivity());
					return false;
				}
			});

			// The spinner is stored here and gets its adapter later in setTournaments.
			spinner = (Spinner)view.findViewById(R.id.jugadoresTorneos);
			
			return view;
		}

		/**
		 * Sets the tournament list only once, and only after onCreateView has found the spinner.
		 * Later calls return at once.
		 */
		public void setTournaments(JSONArray data) {
			if ( spinner == null || adapter_s != null ) return;
			try { 
				adapter_s = PlayersSpinnerAdapter.getInstance(data); 
				spinner.setAdapter(adapter_s);
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					// Spinner reports the initial selection once its adapter is set. ready skips
					// syncing on that first report, so only choices made after it reload players.
					// Every selection still stores the tournament id as a tag.
					private boolean ready = false;
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						try {
							JSONObject o = ((PlayersSpinnerAdapter)parent.getAdapter()).getJSONObject(position);
							getView().findViewById(R.id.viewTournament).setTag(o.getString("id_torneo"));
							// The selected entry's "tid" and "id" values go to the players sync.
							if ( ready ) adapter.syncTeamPlayers(list, o.getInt("tid"), o.getInt("id"));
							ready = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
		}

		/**
		 * Data is added only while the adapter is empty, so repeated first-load deliveries do not
		 * duplicate players. After a fill, the last group is expanded.
		 */
		public void setData(JSONArray data) {
			if ( adapter == null ) return;
			try {
				if ( adapter.getGroupCount() == 0 ) {
					adapter.addAll(data);
					if ( adapter.getGroupCount() > 0 )
						list.expandGroup(adapter.getGroupCount()-1);
				}
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches tab, backed by a MatchesExpandableAdapter that can sync season matches and live
	 * matches itself.
	 */
	public static class FragmentTeamMatches extends Fragment {
		/**
		 * Public so the activity can notify or clear it from onResume, onPause, onLowMemory and
		 * onDestroy.
		 */
		public MatchesExpandableAdapter adapter;
		private ExpandableListView list;
		private View view;

		/**
		 * The "ID" argument marks this fragment as the matches tab.
		 */
		public FragmentTeamMatches() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_MATCHES);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if ( adapter != null ) adapter.clear();
			adapter = null;
			list = null;
			view = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if ( view != null ) {
				if ( view.getParent() != null )
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			view =  inflater.inflate(R.layout.team_matches, null);

			// setIdContext passes the FRAGMENT_MATCHES value to the adapter along with the
			// activity.
			if ( adapter == null ) { 
				adapter = new MatchesExpandableAdapter(); 
				adapter.initialize(getActivity());
				adapter.setIdContext(FRAGMENT_MATCHES);
			}

			list = ((ExpandableListView)view.findViewById(R.id.lvPartidosEx));
			list.setAdapter(adapter);
			list.setOnChildClickListener(new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					adapter.itemClick(groupPosition, childPosition);
					return false;
				}
			});
			// The adapter is given the list view it fills.
			adapter.setParent(list);
			return view;
		}

		/**
		 * Fills once per view (tagChecked) and only into an empty adapter, so synced matches are
		 * not overwritten by the cached payload.
		 */
		public void setData(JSONObject data) {
			if ( view != null && view.getTag(R.integer.tagChecked) == null )
				try { 
					view.setTag(R.integer.tagChecked, true);
					if ( adapter != null && adapter.getGroupCount() == 0 ) 
						adapter.addAll(data);
				} 
				catch (Exception e) { 
					e.printStackTrace(); 
				}
		}

		/**
		 * Delegates to the adapter. It does nothing before onCreateView has created one.
		 */
		public void syncTeamMatches(int seasonId, int teamId, boolean cache) {
			if ( adapter != null )
				adapter.syncTeamMatches(list, seasonId, teamId, cache);
		}

		/**
		 * Passes 0 as the adapter's second argument together with the team id.
		 */
		public void syncLiveMatches(int teamId) {
			if ( adapter != null )
				adapter.syncLiveMatches(list, 0, teamId);
		}
	}

	/**
	 * Lineups tab. It steps through the team's matches with previous and next buttons, requests
	 * each match's lineup, and lays players out in rows on a pitch view.
	 */
	public static class FragmentTeamLineups extends Fragment implements JSONAsyncActivity {
		/**
		 * Used to delay lineup requests while the user is still tapping the navigation buttons.
		 */
		private Handler handler = new Handler();
		/**
		 * Base request id. The shown match index is added to it, so a response can be matched to
		 * the index it was requested for.
		 */
		private  final static int JSON_TEAM_LINEUP_INFO = 40;
		private JSONArray data;
		private int index;
		private View view;
		
		/**
		 * Index of the lineup last drawn, or -1 before the first. It makes duplicate responses
		 * return early and enables the substitution animation.
		 */
		private int priorIndex = -1;
		/**
		 * Set by addCurrentPlayer to 1 or -1, based on the sign of the last player id in the drawn
		 * lineup. 0 means nothing has been drawn yet.
		 */
		private int currentType = 0;
		/**
		 * Names in the lineup being drawn. A copy of the previous list decides which names are
		 * new.
		 */
		private Vector<String> currentPlayers = null;
		/**
		 * Names toggled by long press. They keep the highlighted shirt across lineups because
		 * matching is by name.
		 */
		private Vector<String> highlightedPlayers = new Vector<String>();

		public FragmentTeamLineups() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_LINEUPS);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			view = null;
			super.onDestroy();
		}

		/**
		 * Buttons move index by one within data's bounds. The request for a new index waits 500
		 * ms.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if ( view != null ) {
				if ( view.getParent() != null )
					((ViewGroup)view.getParent()).removeView(view);
				return view;
			}
			view = inflater.inflate(R.layout.team_lineups, null);
			OnClickListener navigate = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( data == null ) return;
					// The previous button steps back. Any other view using this listener steps
					// forward.
					int i = v.getId() == R.id.alineacionAnterior ? index - 1 : index + 1;
					if ( i >= 0 && i < data.length() ) {
						index = i;
						// only sync if the user stopped navigating within the delay
						handler.postDelayed(new Runnable() {							
							// Captures the index at post time. Example: three quick taps post
							// three runnables, and only the last still matches index when it runs.
							final int runningIndex = index;
							@Override
							public void run() {
								if ( runningIndex == index ) syncMatchLineup();
							}
						}, 500);
					}
				}
			};
			view.findViewById(R.id.alineacionAnterior).setOnClickListener(navigate);
			view.findViewById(R.id.alineacionSiguiente).setOnClickListener(navigate);
			
			// Opens the match whose id syncMatchLineup stored in the tagMatchId tag. Nothing
			// happens before a tag is set.
			view.findViewById(R.id.alineacionDatosPartido).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( v.getTag(R.integer.tagMatchId) != null )
						((SoccerFragmentActivity)getActivity()).launchMatch(v.getTag(R.integer.tagMatchId).toString());
				}
			});

			return view;
		}

		/**
		 * Accepts the lineups array and draws the current index. A null array resets index to 0.
		 */
		public void setData(JSONArray data) {
			if ( view != null && view.getTag(R.integer.tagChecked) == null ) {
				if ( data == null )
					index = 0;
				this.data = data;
				syncMatchLineup();
			}
		}

		/**
		 * Shows header data for data[index] and requests its lineup. Positions used: 0 match id, 1
		 * home flag (1 means home), 2 date, 3 rival, 4 description, 5 result.
		 */
		public void syncMatchLineup() {
			View v = getView();
			try {
				// An out-of-range index or a null data array throws here, and the exception is
				// printed only in debug builds.
				JSONArray partido = data.getJSONArray(index);
				SoccerDateUtil sdu = new SoccerDateUtil(getResources());
				
				((TextView)v.findViewById(R.id.alineacionDescripcion)).setText(partido.optString(4));
				((TextView)v.findViewById(R.id.alineacionRival)).setText(partido.optString(3));
				((TextView)v.findViewById(R.id.alineacionFecha)).setText(sdu.toLocal(partido.optString(2)));
				((ImageView)v.findViewById(R.id.alineacionHomeAway)).setImageResource(partido.optInt(1) == 1 ? R.drawable.ic_home : R.drawable.ic_away);
				// A result is shown only when it contains ':'. Otherwise the result view is
				// hidden.
				if ( partido.optString(5).contains(":") ) {
					v.findViewById(R.id.alineacionResultado).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.alineacionResultado)).setText(partido.optString(5));
				} else 
					v.findViewById(R.id.alineacionResultado).setVisibility(View.GONE);
				
				// The background is chosen from the result text and the home flag.
				v.findViewById(R.id.alineacionResultado).setBackgroundResource(SoccerUtils.resultadoBackground(partido.optString(5),partido.optInt(1) == 1));
				v.findViewById(R.id.alineacionDatosPartido).setTag(R.integer.tagMatchId, partido.optString(0));

				((View)v.findViewById(R.id.alineacionSiguiente).getParent()).setVisibility(index == data.length() - 1 ? View.INVISIBLE : View.VISIBLE);
				((View)v.findViewById(R.id.alineacionAnterior).getParent()).setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
				// The next and previous controls above become INVISIBLE at the ends, which keeps
				// their space in the layout.
				TeamInfo activity = (TeamInfo)getActivity();
				// A new provider is created per request, and the id encodes the index. Example:
				// index 3 sends id 43, which onJSONRetrieved accepts only while index is still 3.
				new SoccerProvider(activity, new Bundle()).syncJSON(this, JSON_TEAM_LINEUP_INFO+index, "s=tmlu&t="+activity.teamId+"&m="+partido.optInt(0));
				v.findViewById(R.id.alineacionProgress).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				if ( Application.debug )
					e.printStackTrace();
			}
		}

		@Override
		public void onJSONFailed(int id, String url) {
			if ( getView() != null ) getView().findViewById(R.id.alineacionProgress).setVisibility(View.GONE);
		}

		/**
		 * Hides the progress indicator for every response. It ignores stale ids and an index
		 * already drawn, and returns without drawing when the JSON does not parse.
		 */
		@Override
		public void onJSONRetrieved(int id, String json) {
			View v = getView();
			if ( v == null ) return;
				
			v.findViewById(R.id.alineacionProgress).setVisibility(View.GONE);
			// Rejects responses for the lineup already on screen and responses whose id belongs to
			// another index.
			if ( priorIndex == index || id != JSON_TEAM_LINEUP_INFO + index ) return;
			JSONArray jugadores;
			
			try {
				// The response is an array of strings, each holding line|player
				// id|shirt|name|rating separated by '|'.
				jugadores = new JSONArray(json);
			} catch (Exception e) {
				if ( Application.debug )
					e.printStackTrace();
				return;
			}

			// Saves the previous type and names before clearing, so new players can be detected
			// below.
			if ( currentPlayers == null ) currentPlayers = new Vector<String>();
			int priorType = currentType;
			Vector<String> priorPlayers = new Vector<String>(currentPlayers);
			currentPlayers.clear();
			currentType = 0;

			ViewGroup campo = (ViewGroup) v.findViewById(R.id.alineacionCampo);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Rows are filled from the pitch's last child upward. lineaIndex ends one above the
			// last row used, and playerIndex is the slot within the current row.
			int i, linea = 0, lineaIndex = campo.getChildCount() - 1, playerIndex = -1;
			ViewGroup lv = null;
			for ( i = 0 ; i < jugadores.length() ; i++ ) {
				// The split uses an escaped '|' because split takes a regular expression.
				String[] datos = jugadores.optString(i).split("\\|");

				// A new line value starts the next row up. Unused slots left in the finished row
				// are hidden. Entries therefore need to arrive grouped by line.
				if ( Integer.valueOf(datos[0]) != linea ) {
					if ( lv != null ){
						for ( int j = playerIndex ; j < lv.getChildCount() ; j++ )
							lv.getChildAt(j).setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
					}
					linea = Integer.valueOf(datos[0]);
					lv = (ViewGroup) campo.getChildAt(lineaIndex);
					lineaIndex--;
					playerIndex = 0;
				}
				
				// Existing slot views are reused. A slot is inflated only when the row has no
				// child at playerIndex, and it is then added at the end of the loop body.
				ViewGroup pv = (ViewGroup) lv.getChildAt(playerIndex);
				if ( pv == null ) {
					pv = (ViewGroup) inflater.inflate(R.layout.team_lineup_field_item, lv, false);
					pv.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					pv.setOnClickListener(playerClick);
					pv.setOnLongClickListener(playerLongClick);
				}

				// Records the name and updates currentType from the sign of the id.
				addCurrentPlayer(Integer.valueOf(datos[1]),datos[3]);
				
				// The displayed name is the short name with its dots removed. Highlight lookups
				// and long presses use this same text.
				final String	playerName = SoccerUtils.shortName(datos[3]).replace(".", "");
				TextView	tv	= ((TextView)pv.findViewById(R.id.playerName));
				
				// players not in the previous lineup slide in with a substitution colour
				if ( priorType == currentType && priorIndex >= 0 && priorPlayers.indexOf(datos[3]) < 0 ) {
					final TextView animatedTv = tv;
					// Stepping forward uses the substituted colour and stepping back uses the
					// substitute colour.
					final int playerColor = priorIndex < index ? R.color.lineup_substituted : R.color.lineup_substitute;
					// The old text slides up by its own height, starting after a 100 ms offset.
					// The end of that slide starts the in animation, which sets the new name and
					// colour as it drops back into place.
					Animation out = new TranslateAnimation(Animation.ABSOLUTE , 0, Animation.ABSOLUTE , 0, Animation.ABSOLUTE , 0, Animation.ABSOLUTE , -tv.getHeight());
					final Animation in = new TranslateAnimation(Animation.ABSOLUTE , 0, Animation.ABSOLUTE , 0, Animation.ABSOLUTE , -tv.getHeight(), Animation.ABSOLUTE , 0);
					in.setAnimationListener(new  AnimationListener() {
						@Override public void onAnimationStart(Animation animation) { 
							animatedTv.setText(playerName); 
							animatedTv.setTextColor(getResources().getColor(playerColor));
						}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override public void onAnimationEnd(Animation animation) {}
					});
					out.setAnimationListener(new  AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override public void onAnimationEnd(Animation animation) { animatedTv.startAnimation(in); }					
					});
					in.setDuration(100);
					in.setInterpolator(new AccelerateInterpolator());
					out.setDuration(100);
					out.setStartOffset(100);
					out.setInterpolator(new AccelerateInterpolator());
					tv.startAnimation(out);
				} else {
					tv.setText(playerName);
					tv.setTextColor(getResources().getColor(R.color.lineup_aligned));
				}
				
				// A rating is shown only when it is not "0.00" and the pro flag is set.
				if ( !datos[4].equals("0.00") && Application.proVersion ) {
					pv.findViewById(R.id.rating).setVisibility(View.VISIBLE);
					SoccerUtils.ratingSetCommonTextView(((TextView)pv.findViewById(R.id.rating)), datos[4], true);
				} else
					pv.findViewById(R.id.rating).setVisibility(View.GONE);
				tv = ((TextView)pv.findViewById(R.id.shirtNumber));
				// Shirt number "0" is shown empty.
				tv.setText( datos[2].equals("0") ? "" : datos[2]);
				tv.setTextColor(linea == 1 && !isHighlighted(playerName) ? Color.WHITE : Color.BLACK);
				if ( isHighlighted(playerName) )
					((ImageView)pv.findViewById(R.id.shirt)).setImageResource(R.drawable.box_team_lineup_player_hl);
				else
					((ImageView)pv.findViewById(R.id.shirt)).setImageResource(linea == 1 ? R.drawable.box_team_lineup_gk : R.drawable.box_team_lineup_player);
				
				pv.setTag(R.integer.tagPlayerId,datos[1]);
				pv.setVisibility(View.VISIBLE);

				// Only a newly inflated slot sits at an index equal to the child count, so reused
				// slots are not added twice.
				if ( playerIndex == lv.getChildCount() ) 
					lv.addView(pv);
				playerIndex++;
 			}

			// Finishes the last row the same way as a row change inside the loop.
			if ( lv != null ){
				for ( int j = playerIndex ; j < lv.getChildCount() ; j++ )
					lv.getChildAt(j).setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}

			// Rows above the last one used are hidden, so a lineup with fewer lines does not leave
			// old players visible.
			for ( i = lineaIndex ; i >= 0 ; i-- ) {
				campo.getChildAt(i).setVisibility(View.GONE);
			}
			
 			// Marks this index as drawn, which blocks duplicate responses for it and sets the
 			// direction for the next animation.
 			priorIndex = index;
		}

		/**
		 * Lazily creates the list. currentType ends up reflecting the last player added.
		 */
		private void addCurrentPlayer(int playerId, String playerName) {
			if ( currentPlayers == null ) currentPlayers = new Vector<String>();
			currentType = playerId > 0 ? 1 : -1;
			currentPlayers.add(playerName);
		}

		/**
		 * Matches by display name, so the same name is highlighted in every lineup where it
		 * appears.
		 */
		private boolean isHighlighted(String playerName) {
			return highlightedPlayers != null && highlightedPlayers.indexOf(playerName) >= 0;
		}

		/**
		 * Opens the player whose id was stored in the tagPlayerId tag during drawing.
		 */
		private OnClickListener playerClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SoccerFragmentActivity)getActivity()).launchPlayer(v.getTag(R.integer.tagPlayerId).toString());
			}
		};

		/**
		 * Toggles the highlight for the pressed player by name and vibrates briefly. Returning
		 * true consumes the long press, so the click listener does not also fire.
		 */
		private OnLongClickListener playerLongClick = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SoccerUtils.shortVibration(v.getContext());
				if ( highlightedPlayers == null ) highlightedPlayers = new Vector<String>();
				String playerName = ((TextView)v.findViewById(R.id.playerName)).getText().toString();
				// A name not yet in the list is added. A name already in the list is removed, and
				// its normal shirt is restored.
				boolean activate = highlightedPlayers.indexOf(playerName) < 0;
				if ( activate ) {
					highlightedPlayers.add(playerName);
					((ImageView)v.findViewById(R.id.shirt)).setImageResource(R.drawable.box_team_lineup_player_hl);
					((TextView)v.findViewById(R.id.shirtNumber)).setTextColor(Color.BLACK);
				} else {
					highlightedPlayers.remove(playerName);
					ViewGroup campo = (ViewGroup) getView().findViewById(R.id.alineacionCampo);
					// The goalkeeper row is identified as the pitch's last child, matching the row
					// that onJSONRetrieved fills first.
					boolean isGk = v.getParent() == campo.getChildAt(campo.getChildCount()-1);
					((ImageView)v.findViewById(R.id.shirt)).setImageResource(isGk ? R.drawable.box_team_lineup_gk : R.drawable.box_team_lineup_player);
					((TextView)v.findViewById(R.id.shirtNumber)).setTextColor(isGk ? Color.WHITE : Color.BLACK);
				}
				return true;
			}
		};
	
	}
}
