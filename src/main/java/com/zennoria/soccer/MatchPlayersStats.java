/*
 * Shows the per-player statistics of one match in four swipeable tabs. The match arrives as a JSON
 * string in the intent extra named by JSON_MATCH_DATA. onCreate parses it into jMatch, fills the
 * header with the teams, result, local date and crests, and then registers the four tab fragments
 * with a TabsAdapter behind a ViewPager and a title indicator. Each fragment inflates its layout
 * once, gives its list a MatchPlayerStatsAdapter, and calls back into updateMPSListView, which
 * hands the whole match JSON to that adapter. Tapping a row opens that player by its "id_jugador"
 * value, and the options menu opens the match's season or a legend.
 */
package com.zennoria.soccer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.adapter.MatchPlayerStatsAdapter;
import com.zennoria.soccer.item.MatchPlayerStatsItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayersStats extends SoccerFragmentActivity {
	/**
	 * These values are stored under the "ID" fragment argument so that onCreate can find each
	 * restored fragment by its type; they are not page positions.
	 */
	private static final int FRAGMENT_SUMMARY = 1;
	private static final int FRAGMENT_OFFENSIVE = 2;
	private static final int FRAGMENT_DEFENSIVE = 3;
	private static final int FRAGMENT_PASSING = 4;
	/**
	 * Intent extra key. The value must be a JSON object string, or the parse fails and jMatch
	 * stays null.
	 */
	public static String JSON_MATCH_DATA="com.zennoria.soccer.mps.JSON_DATA";
	private JSONObject jMatch;
	int selectedItem = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_player_stats);
		setUpNavigationDrawer();
		menuResId=R.menu.activity_match_players_stats;
		try{
			jMatch=new JSONObject(getIntent().getExtras().getString(JSON_MATCH_DATA));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The header is filled step by step inside one try, so a missing key or bad value stops it
		// at that point, and the views after it keep their layout defaults.
		try{
			jMatch=new JSONObject(getIntent().getExtras().getString(JSON_MATCH_DATA));
			((TextView)findViewById(R.id.Equipo1)).setText(jMatch.getString("equipo_1"));
			((TextView)findViewById(R.id.Equipo2)).setText(jMatch.getString("equipo_2"));
			((TextView)findViewById(R.id.Resultado)).setText(jMatch.getString("resultado"));
			((TextView)findViewById(R.id.Fecha)).setText(
					new SoccerDateUtil(getResources()).dateLocal(jMatch.getString("fecha"), jMatch.getString("hora")));
			ImageView eq1=(ImageView)findViewById(R.id.Escudo1),eq2=(ImageView)findViewById(R.id.Escudo2);
			SoccerUtils.setImageViewTeamPicture(eq1, jMatch.getInt("id_equipo_1"), 1);
			SoccerUtils.setImageViewTeamPicture(eq2, jMatch.getInt("id_equipo_2"), 1);
			// Each crest tag carries the season and team as a query fragment; for example, season
			// 7 and team 42 give "&ss=7&t=42".
			eq1.setTag("&ss="+jMatch.getString("id_temporada") +"&t="+jMatch.getString("id_equipo_1"));
			eq2.setTag("&ss="+jMatch.getString("id_temporada") +"&t="+jMatch.getString("id_equipo_2"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		FragmentManager fm = getSupportFragmentManager();
		mTabsAdapter = new TabsAdapter(this,fm);
		// Tabs go in the order summary, defensive, offensive, passing, which differs from the
		// FRAGMENT_* numbering. On recreation each fragment is looked up by the "ID" argument its
		// constructor stores, so pages keep their type whatever their position; a page the pager
		// never showed has none, and is made anew.
		mTabsAdapter.addItem(savedInstanceState == null ? new FragmentMPSSummary() : getFragmentById(fm, FRAGMENT_SUMMARY)
				, getString(R.string.title_summary));
		mTabsAdapter.addItem(savedInstanceState == null ? new FragmentMPSDefensive() : getFragmentById(fm, FRAGMENT_DEFENSIVE)
				, getString(R.string.title_defensive));
		Fragment f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_OFFENSIVE);
		mTabsAdapter.addItem(f == null ? new FragmentMPSOffensive() : f
				, getString(R.string.title_offensive));
		f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_PASSING);
		mTabsAdapter.addItem(f == null ? new FragmentMPSPassing() : f
				, getString(R.string.title_passing));
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		final TitlePageIndicator indicator = (TitlePageIndicator)this.findViewById(R.id.titles);
		indicator.setViewPager(mViewPager);
		addAd((LinearLayout)findViewById(R.id.lyActivityMain));
	}
	@Override
	protected void onStart(){
		super.onStart();
		// The title is set in onStart, so it is applied again each time the activity becomes
		// visible.
		setTitle(R.string.title_activity_match_players_stats);
	}
	@Override
	public boolean doMenuItemClick(int itemId, Object item) {
		switch(itemId){
		case R.id.menu_tournament:
			try {
				super.launchSeason(jMatch.getString("id_temporada"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.menu_legend:
			// The legend entries come from the mps_legend string array.
			Legend.showLegend(this, getSupportFragmentManager(), R.array.mps_legend);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Summary tab. The constructor records FRAGMENT_SUMMARY as the "ID" argument used to find this
	 * fragment after recreation. onCreateView builds the view, adapter and list only on its first
	 * call and keeps them in fields. Later calls, such as when the pager recreates the page,
	 * return the same view after detaching it from its old parent, because a view can have only
	 * one parent and adding it again would throw. The host must be a MatchPlayersStats, since the
	 * first call casts getActivity() to it to load the rows.
	 */
	public static class FragmentMPSSummary extends Fragment {
		private View view;
		/**
		 * Each instance has its own adapter, which its onDestroy clears and drops.
		 */
		private MatchPlayerStatsAdapter aMPS;
		private ListView lMPS;

		public FragmentMPSSummary() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SUMMARY);
			setArguments(args);
		}
		@Override
		public void onDestroy(){
			if(aMPS!=null)
				aMPS.clear();
			aMPS=null;
			lMPS=null;
			view=null;
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(view!=null){
				if (view.getParent() != null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
			}else{
				// The layout is inflated with a null root so it is not attached here; the pager
				// adds the returned view to its own container.
				view=inflater.inflate(R.layout.mps_summary, null);
				aMPS= new MatchPlayerStatsAdapter(getActivity());
				// tabIndex is 0 here, 1 for offensive, 2 for defensive and 3 for passing, which
				// matches neither the FRAGMENT_* value nor the page order.
				aMPS.tabIndex = 0;
				lMPS=(ListView)view.findViewById(R.id.mpsLvPlayers);
				lMPS.setAdapter(aMPS);
				lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
					public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
						// The clicked row's MatchPlayerStatsItem supplies the player id that is
						// passed to the activity's launchPlayer.
						MatchPlayerStatsItem item=(MatchPlayerStatsItem)parent.getItemAtPosition(pos);
						((SoccerFragmentActivity)getActivity()).launchPlayer(item.get("id_jugador"));
					}; 
				});
				((MatchPlayersStats)getActivity()).updateMPSListView(view);
			}
			return view;
		}

	}
	/**
	 * Offensive tab; works like the summary fragment, but records FRAGMENT_OFFENSIVE, inflates
	 * mps_offensive and sets tabIndex 1.
	 */
	public static class FragmentMPSOffensive extends Fragment {
		private View view;
		private MatchPlayerStatsAdapter aMPS;
		private ListView lMPS;

		public FragmentMPSOffensive() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_OFFENSIVE);
			setArguments(args);
		}
		@Override
		public void onDestroy(){
			if(aMPS!=null)
				aMPS.clear();
			aMPS=null;
			lMPS=null;
			view=null;
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(view!=null){
				if (view.getParent() != null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
			}else{
				view=inflater.inflate(R.layout.mps_offensive, null);
				aMPS= new MatchPlayerStatsAdapter(getActivity());
				aMPS.tabIndex = 1;
				lMPS=(ListView)view.findViewById(R.id.mpsLvPlayers);
				lMPS.setAdapter(aMPS);
				lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
					public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
						MatchPlayerStatsItem item=(MatchPlayerStatsItem)parent.getItemAtPosition(pos);
						((SoccerFragmentActivity)getActivity()).launchPlayer(item.get("id_jugador"));
					}; 
				});
				((MatchPlayersStats)getActivity()).updateMPSListView(view);
			}
			return view;
		}

	}
	/**
	 * Defensive tab; works like the summary fragment, but records FRAGMENT_DEFENSIVE, inflates
	 * mps_defensive and sets tabIndex 2.
	 */
	public static class FragmentMPSDefensive extends Fragment {
		private View view;
		private MatchPlayerStatsAdapter aMPS;
		private ListView lMPS;

		public FragmentMPSDefensive() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_DEFENSIVE);
			setArguments(args);
		}
		@Override
		public void onDestroy(){
			if(aMPS!=null)
				aMPS.clear();
			aMPS=null;
			lMPS=null;
			view=null;
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(view!=null){
				if (view.getParent() != null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
			}else{
				view=inflater.inflate(R.layout.mps_defensive, null);
				aMPS= new MatchPlayerStatsAdapter(getActivity());
				aMPS.tabIndex = 2;
				lMPS=(ListView)view.findViewById(R.id.mpsLvPlayers);
				lMPS.setAdapter(aMPS);
				lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
					public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
						MatchPlayerStatsItem item=(MatchPlayerStatsItem)parent.getItemAtPosition(pos);
						((SoccerFragmentActivity)getActivity()).launchPlayer(item.get("id_jugador"));
					}; 
				});
				((MatchPlayersStats)getActivity()).updateMPSListView(view);
			}
			return view;
		}

	}
	/**
	 * Passing tab; works like the summary fragment, but records FRAGMENT_PASSING, inflates
	 * mps_passing and sets tabIndex 3.
	 */
	public static class FragmentMPSPassing extends Fragment {
		private View view;
		private MatchPlayerStatsAdapter aMPS;
		private ListView lMPS;

		public FragmentMPSPassing() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_PASSING);
			setArguments(args);
		}
		@Override
		public void onDestroy(){
			if(aMPS!=null)
				aMPS.clear();
			aMPS=null;
			lMPS=null;
			view=null;
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(view!=null){
				if (view.getParent() != null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
			}else{
				view=inflater.inflate(R.layout.mps_passing, null);
				aMPS= new MatchPlayerStatsAdapter(getActivity());
				aMPS.tabIndex = 3;
				lMPS=(ListView)view.findViewById(R.id.mpsLvPlayers);
				lMPS.setAdapter(aMPS);
				lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
					public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
						MatchPlayerStatsItem item=(MatchPlayerStatsItem)parent.getItemAtPosition(pos);
						((SoccerFragmentActivity)getActivity()).launchPlayer(item.get("id_jugador"));
					}; 
				});
				((MatchPlayersStats)getActivity()).updateMPSListView(view);
			}
			return view;
		}

	}
	/**
	 * Loads rows into the list inside v by passing the full match JSON, as a string, to the
	 * syncMatchPlayerStats method of that list's adapter. Any failure, such as a null jMatch or a
	 * view with no mpsLvPlayers list, is printed, and the list stays as it was. The rows therefore
	 * depend on onCreate having set jMatch.
	 */
	public void updateMPSListView(View v){
		try{
			((MatchPlayerStatsAdapter)((ListView)v.findViewById(R.id.mpsLvPlayers)).getAdapter()).syncMatchPlayerStats(jMatch.toString());	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Only hides the wait view; no list is refreshed here.
	 */
	public void updated(){
		hideWaitView();
	}
}
