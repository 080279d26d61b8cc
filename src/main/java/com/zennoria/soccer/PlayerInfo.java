/*
 * Shows one player's profile as swipeable tabs: information and stats always, played matches when
 * the player data marks it, and chat when the preference allows. onCreate parses the player JSON
 * passed in the intent, fills a TabsAdapter and reuses fragments the fragment manager restored.
 * updateCurrent asks the provider for the player data only while lastData is empty; after that it
 * replays the cached response. onJSONRetrieved fills only the tab now showing, then passes chat
 * messages to the chat fragment. Each fragment keeps its inflated view across onCreateView calls,
 * detaching it from its old parent first.
 */
package com.zennoria.soccer;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.adapter.PlayerMatchStatsAdapter;
import com.zennoria.soccer.adapter.PlayerStatsExpandableAdapter;
import com.zennoria.soccer.item.PlayerMatchStatsItem;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo extends SoccerFragmentActivity implements JSONAsyncActivity {
	public static final String JSON_MATCH_DATA = "com.zennoria.soccer.jugador.JSON_MATCH_DATA";
	/**
	 * Intent extra holding the player JSON text that onCreate parses; it must contain "id" and
	 * "pms", or the JSONException catch leaves the tabs after the failing read unbuilt.
	 */
	public static final String JSON_PLAYER_DATA = "com.zennoria.soccer.jugador.JSON_PLAYER_DATA";

	// JSON request: jsonId
	private static final int JSON_PLAYER_INFO = 0;
	/**
	 * Tells onJSONRetrieved to render the cached lastData without parsing anything; only
	 * JSON_PLAYER_INFO parses the incoming text.
	 */
	private static final int JSON_PLAYER_INFO_DIRECT = 1; 
	/**
	 * Chat request; its reply is handled only by the chat block at the end of onJSONRetrieved.
	 */
	private static final int JSON_PLAYER_CHAT = 2;
	
	// FragmentId
	private static final int FRAGMENT_INFO = 1;
	/**
	 * Each fragment's constructor stores its id under the "ID" argument, which survives
	 * recreation, so getFragmentById can find restored fragments by these values.
	 */
	private static final int FRAGMENT_STATS = 2;
	private static final int FRAGMENT_PMS = 4;
	
	/**
	 * jPlayer comes from the intent; lastData holds the last parsed player-info reply, stays null
	 * until the first fetch, and is cleared in onDestroy.
	 */
	private JSONObject jPlayer, lastData = null;
	private int playerId = 0;
	/**
	 * Set only while the information tab renders, then read by FragmentPlayerMatchStats to relabel
	 * its shots column.
	 */
	public boolean isGoalkeeper = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_info);
		setUpNavigationDrawer();
		menuResId = R.menu.activity_player_info;
		bookmarkType = "player";
		
		String 	s = null;
		Bundle 	extras = getIntent().getExtras();
		FragmentManager fm = getSupportFragmentManager(); 
		
		mTabsAdapter = new TabsAdapter(this, fm);
		try {
			jPlayer = new JSONObject(extras.getString(JSON_PLAYER_DATA));
			// The id arrives as a string and is parsed to an int; it keys the data request, the
			// chat channel and the notification switch.
			playerId = Integer.valueOf(jPlayer.getString("id"));
			// A fresh start makes new fragments, while a restore reuses those the fragment manager
			// already holds, so two copies of the same tab are never attached.
			mTabsAdapter.addItem((savedInstanceState == null) ? 
						new FragmentPlayerInfo() : getFragmentById(fm, FRAGMENT_INFO), getString(R.string.title_information));
			mTabsAdapter.addItem((savedInstanceState == null) ? 
						new FragmentPlayerStats() : getFragmentById(fm, FRAGMENT_STATS), getString(R.string.title_stats));
			
			// The played-matches tab exists only when the player data has "pms" equal to "s". Code
			// that looks up FRAGMENT_PMS must therefore allow for null. A restored pager that never
			// showed the tab has no fragment for it, so a new one is made.
			s = jPlayer.getString("pms");
			if (s.equals("s")) {
				Fragment f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_PMS);
				mTabsAdapter.addItem((f == null) ? new FragmentPlayerMatchStats() : f, getString(R.string.title_played_matches));
			}
			
			// The chat tab is on when the preference is absent; for player 42 the channel becomes
			// "chat_play_42".
			if (mPreferences.getBoolean("chat_service", true)) {
				chatChannel = "chat_play_" + playerId;
				Fragment f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_CHAT); 
				mTabsAdapter.addItem((f == null) ? new FragmentChat() : f, getString(R.string.title_chat));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The pager is wired even when JSON parsing failed, in which case it shows only the tabs
		// added before the failure.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		mIndicator.setViewPager(mViewPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		
			// Fragment id recorded at the last page selection; starting at -1 means no idle
			// refresh happens until a page has been selected, so the first load comes from
			// onResume.
			private int old = -1;
			@Override
			public void onPageSelected(int index) {
				old = getCurrentFragmentId();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionPixelsOffset) { }

			@Override
			public void onPageScrollStateChanged(int state) {
				int fid = getCurrentFragmentId();
				// Refreshes only once scrolling has settled and the page shown is the one last
				// selected.
				if(state == ViewPager.SCROLL_STATE_IDLE && old == fid) {
					updateCurrent();
					// The played-matches header also depends on isGoalkeeper, which the
					// information tab may have set since this fragment was built.
					if (fid == FRAGMENT_PMS) {
						FragmentPlayerMatchStats f = (FragmentPlayerMatchStats)getCurrentFragment();
						if (f != null) f.updateGoalKeeperView();
					}
				}
			}
		});
		
		addAd((LinearLayout) findViewById(R.id.lyActivityMain));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// optString gives an empty title when "nombre" is missing instead of throwing.
		setTitle(jPlayer.optString("nombre"));
	}
	
	@Override
	protected void onDestroy() {
		jPlayer = null;
		lastData = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On the first resume lastData is still null, so the chat is filled from the "chat" object
		// inside the player-info reply rather than by a separate chat request.
		updateCurrent();
		updateNotificationBell(playerId);
		if (lastData != null && this.getFragmentById(FRAGMENT_CHAT) != null)
			updatePlayerChat();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean doMenuItemClick(int id, Object item) {
		// Returns true for the three handled ids and false otherwise; expand and collapse act only
		// when the stats tab is current.
		switch(id) {

		case R.id.menu_expand:
			Fragment f = getCurrentFragment();
			if (getFragmentId(f) == FRAGMENT_STATS) {
				ExpandableListView lv = ((FragmentPlayerStats)f).list;
				for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
					lv.expandGroup(i);
				}
			}
			break;
		case R.id.menu_collapse:
			Fragment f2 = getCurrentFragment();
			if (getFragmentId(f2) == FRAGMENT_STATS) {
				ExpandableListView lv = ((FragmentPlayerStats)f2).list;
				for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
					lv.collapseGroup(i);
				}
			}
			break;
		case R.id.menu_legend:
			Legend.showLegend(this, getSupportFragmentManager(), R.array.player_legend);
			break;	
		default:
			return false;
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	private void changeViewVisibility(final View v, final boolean show) {
		// On API 14 and later the view fades over 300 ms: showing starts at alpha 0 and rises to
		// 1, while hiding fades to 0 and sets GONE in onAnimationEnd. Any exception falls through
		// to the immediate visibility change below.
		if (Build.VERSION.SDK_INT >= 14) {
			try {
				  v.setAlpha(show ? 0 : 1);
				  // The view must be visible during either fade, or a fade-in would stay
				  // invisible.
				  v.setVisibility(View.VISIBLE);
				  v.animate()
				      .alpha(show ? 1 : 0)
				      .setDuration(300)
				      .setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) { }
						
						@Override
						public void onAnimationRepeat(Animator animation) { }
						
						@Override
						public void onAnimationEnd(Animator animation) {
							if (!show) v.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) { }
					});
				  return;
		
			} catch (Exception e) { }
		}
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClickHandler(View v) {
		switch(v.getId()) {
		case R.id.piFoto:
			View ly = findViewById(R.id.piLyDatos);
			if (ly != null) {
				// Both panels take the show value computed from piLyDatos, so they stay in step
				// even if piLyDatosCentral had drifted.
				boolean show = (ly.getVisibility() == View.GONE) ? true : false;
				changeViewVisibility(ly, show);
				changeViewVisibility(findViewById(R.id.piLyDatosCentral), show);
			}
			break;
			
		case R.id.switchNotificationContainer:
			// The notification toggle is keyed by playerId and labelled with the player's name.
			switchNotification(playerId, jPlayer.optString("nombre"));
			break;
			
		default: 
			super.onClickHandler(v);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// ------------------------------------------
	
	// Fragment for the information tab
	public static class FragmentPlayerInfo extends Fragment {
		private View 	view;
		
		public FragmentPlayerInfo() {
			Bundle b = new Bundle();
			b.putInt("ID", FRAGMENT_INFO);
			setArguments(b);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d("debug", "debug: PlayerInfo onCreateView()");
			// A cached view may still sit in the ViewGroup from an earlier onCreateView; it is
			// removed first because adding a view that already has a parent throws
			// IllegalStateException.
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup parentViewGroup = (ViewGroup)view.getParent();
					parentViewGroup.removeView(view);
				}
			} else {
				view = inflater.inflate(R.layout.player_info, null);
			}
			return view;
		}
	}

	// ------------------------------------------
	
	// Fragment for the stats tab
	public static class FragmentPlayerStats extends Fragment {
		private PlayerStatsExpandableAdapter adapter;
		public  ExpandableListView list;
		private View view;
		
		public FragmentPlayerStats() {
			Bundle b = new Bundle();
			b.putInt("ID", FRAGMENT_STATS);
			setArguments(b);
		}

		@Override
		public void onDestroy() {
			// Clears the adapter and drops the list so the activity's expand and collapse code no
			// longer reaches a destroyed view.
			if (adapter != null) adapter.clear();
			adapter = null;
			list = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup parentViewGroup = (ViewGroup)view.getParent();
					parentViewGroup.removeView(view);
				}
			} else {
				view = inflater.inflate(R.layout.player_stats, null);
				adapter = new PlayerStatsExpandableAdapter();
				list = (ExpandableListView) view.findViewById(R.id.lvPlayerStatsEx);
				list.setAdapter(adapter);
				list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
							long id) {
						// Only the first child row of a group opens that group's team, using its
						// "ti" field; returning true consumes that click, while other rows fall
						// through to default handling.
						if (childPosition == 0) {
							JSONObject group = (JSONObject)parent.getExpandableListAdapter().getGroup(groupPosition);
							((SoccerFragmentActivity)getActivity()).launchTeam(group.optString("ti"));
						}
						return (childPosition == 0) ? true : false;
					}
				});
			}
			return view;
		}
	}
	
	// ------------------------------------------
	
	// Fragment for the played matches tab
	public static class FragmentPlayerMatchStats extends Fragment {
		private PlayerMatchStatsAdapter aPMS;
		private ListView lPMS;
		private View view = null;

		public FragmentPlayerMatchStats() {
			Bundle b = new Bundle();
			b.putInt("ID", FRAGMENT_PMS);
			setArguments(b);
		}

		@Override
		public void onDestroy() {
			if (aPMS != null) aPMS.clear();
			aPMS = null;
			lPMS = null;
			view = null;
			super.onDestroy();
		}

		public void updateGoalKeeperView() {
			// Does nothing unless the view exists, the fragment is attached and the player is a
			// goalkeeper; it then renames the shots header to saves.
			if (view != null && getActivity() != null && ((PlayerInfo)getActivity()).isGoalkeeper) {
				View tshots = view.findViewById(R.id.pmsTituloShots);
				if (tshots != null) ((TextView)tshots).setText(R.string.lb_short_saves2);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup parentViewGroup = (ViewGroup)view.getParent();
					parentViewGroup.removeView(view);
				}
			} else {
				view = inflater.inflate(R.layout.pms_summary, null);
				// The adapter is built from the container's context, so it expects a non-null
				// container, as the pager supplies.
				aPMS = new PlayerMatchStatsAdapter(container.getContext());	
				// add the data list
				lPMS  = (ListView)view.findViewById(R.id.pmsLvStats);
				lPMS.setAdapter(aPMS);
				lPMS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each row item performs its own click action with the list's context.
						PlayerMatchStatsItem item = (PlayerMatchStatsItem)parent.getItemAtPosition(position);
						item.Click(parent.getContext());
					}
				});

			}
			return view;
		}
	}
	
	// ------------------------------------------

	private void updateCurrent() {
		// The info, stats and chat tabs all go through the player-info path; only the
		// played-matches tab syncs its own adapter.
		switch(getCurrentFragmentId()) {
			default:
				if (lastData == null) {
					// For player 42 the query is "s=pd&p=42"; the reply comes back through
					// onJSONRetrieved with JSON_PLAYER_INFO.
					provider.syncJSON(this, JSON_PLAYER_INFO, "s=pd&p=" + getPlayerId());
				} else {
					onJSONRetrieved(JSON_PLAYER_INFO_DIRECT, null);
				}
				break;
			case FRAGMENT_PMS:
				updatePlayerMatchStats(getCurrentFragmentView());
				break;
		}
	}	
	
	public void updatePlayerMatchStats(View v) {
		// The list is looked up in the activity rather than in v, so nothing syncs when the
		// played-matches view isn't attached.
		ListView lv = (ListView)findViewById(R.id.pmsLvStats);
		if (lv != null) {
			PlayerMatchStatsAdapter adapter = (PlayerMatchStatsAdapter)lv.getAdapter();
			adapter.syncPlayerMatchStats(this, playerId);
		}
	}
	
	private void updatePlayerChat() {
		provider.syncJSON(this, JSON_PLAYER_CHAT, "s=ch&ch=" + getChatChannel());
	}
	
	@Override
	public void onJSONRetrieved(int jsonID, String json) {
		switch (jsonID) {
			case JSON_PLAYER_INFO:
			case JSON_PLAYER_INFO_DIRECT:
				Resources res = getResources();
				try {
					// Only a network reply replaces the cache; the direct path reuses lastData as
					// it is.
					if (jsonID == JSON_PLAYER_INFO) lastData = new JSONObject(json);
					JSONObject info = lastData.getJSONObject("info");
					// The server's position text is lowercased and used as a string resource name,
					// so "Defender" resolves to R.string.defender; getIdentifier returns 0 when no
					// such resource exists, and then the raw text is shown.
					int id = res.getIdentifier(info.optString("position").toLowerCase(), "string", "com.zennoria.soccer");
					String position = (id != 0) ? getString(id) : info.getString("position");
					setSubtitle(position + " (" + info.optString("region_name") + ")",  500);
					// Only the current tab is filled; the other tab is filled on a later
					// updateCurrent when it becomes current.
					switch (getCurrentFragmentId()) {
						case FRAGMENT_INFO:
							id = res.getIdentifier(info.optString("position").toLowerCase(), "string", "com.zennoria.soccer");
						
							// Update Face
							View foto = findViewById(R.id.piFoto);
							if (foto != null) SoccerUtils.setImageViewPlayerPicture(((ImageView)foto), (ImageView)this.findViewById(R.id.piDefFoto), playerId, SoccerUtils.getThemeResource(this, R.attr.emptyPlayerBig), false);
							// Either goalkeeper resource counts, so both spellings switch on the
							// goalkeeper layout.
							isGoalkeeper = (id == R.string.keeper || id == R.string.goalkeeper);
							if (isGoalkeeper) {
								// Get Fragment 4
								FragmentPlayerMatchStats fpms = (FragmentPlayerMatchStats)getFragmentById(FRAGMENT_PMS);
								if (fpms != null) fpms.updateGoalKeeperView();
							}
							
							// Update rest of info
							((TextView)findViewById(R.id.piName)).setText(info.getString("name"));
							((TextView)findViewById(R.id.piAge)).setText(
									(info.getString("age").equals("0") ? "" : (""+ info.getString("age") + "Y   ")) + info.getString("date_of_birth"));
							((TextView)findViewById(R.id.piPosition)).setText(position.toUpperCase());

							
							// Update played positions
							String s = info.getString("played_positions");
							// With no played positions only the main position's marker is shown;
							// otherwise "GK-DC" shows the views with ids GK and DC, and empty
							// pieces from a leading, trailing or doubled dash are skipped.
							if (s.equals("")) {
								// Default case.
								switch (id) {
									case R.string.goalkeeper:
									case R.string.keeper:
										findViewById(R.id.GK).setVisibility(View.VISIBLE);
										break;
									case R.string.defender:
										findViewById(R.id.DC).setVisibility(View.VISIBLE);
										break;
									case R.string.midfielder:
										findViewById(R.id.MC).setVisibility(View.VISIBLE);
										break;
									case R.string.forward:
									case R.string.striker:
										findViewById(R.id.FW).setVisibility(View.VISIBLE);
										break;
								}
							} else {
								// Split the position ids
								String[] values = s.split("-");
								for (int i = 0; i < values.length; i++) {
									if (values[i].equals("")) continue;
									id = res.getIdentifier(values[i], "id", "com.zennoria.soccer");
									findViewById(id).setVisibility(View.VISIBLE);
								}
							}

							
							// Update Data-Bar
							if (info.getString("height").equals("0")) 
								findViewById(R.id.piHeight).setVisibility(View.GONE);								
							else 
								((TextView)findViewById(R.id.piHeight)).setText(info.getString("height") + "CM");
							// A height or weight of "0" means unknown, so that field is hidden
							// instead of showing "0CM" or "0KG".
							if (info.getString("weight").equals("0")) 
								findViewById(R.id.piWeight).setVisibility(View.GONE);
							else
								((TextView)findViewById(R.id.piWeight)).setText(info.getString("weight") + "KG");

							// Update personal data
							if (info.getString("first_name").equals("null") || 
								info.getString("first_name").equals("") || 
								(info.getString("first_name") + " " + info.getString("last_name")).trim().equals(info.getString("name")))
								findViewById(R.id.piFullName).setVisibility(View.GONE);
							else {
								((TextView)findViewById(R.id.piFullName)).setText(info.getString("last_name") + ", " + info.getString("first_name"));
							}

							((TextView)findViewById(R.id.piCountry)).setText(info.getString("region_name").toUpperCase());
							((ImageView)findViewById(R.id.piFlag)).setImageResource(SoccerUtils.flagId(this, info.getString("region_code")));
							
							// Update summary
							JSONArray su = info.getJSONArray("su");
							// Each summary entry is "key|value": "3|75" gives bar piBarra3 a
							// layout weight of 75 at 8dp height and sets label piBarraValor3 to
							// "75", so the value must parse as an integer.
							if (su.length() == 0) {
								findViewById(R.id.piSumario).setVisibility(View.GONE);
								findViewById(R.id.piSumarioNoDisponible).setVisibility(View.VISIBLE);
							} else {
								int bh = SoccerUtils.pixelsFromDp(res, 8);
								findViewById(R.id.piSumario).setVisibility(View.VISIBLE);
								findViewById(R.id.piSumarioNoDisponible).setVisibility(View.GONE);
								for(int i = 0; i < su.length(); i++) {
									String[] dsu = su.getString(i).split("\\|");
									View bar = findViewById(res.getIdentifier("piBarra" + dsu[0], "id", "com.zennoria.soccer"));
									bar.setLayoutParams(new LinearLayout.LayoutParams(0, bh, Integer.valueOf(dsu[1])));
									((TextView)findViewById(res.getIdentifier("piBarraValor" + dsu[0], "id", "com.zennoria.soccer"))).setText(dsu[1]);
								}
								if (su.length() > 0) {
									// The rating legend for goalkeepers and the one for other
									// players are exclusive; exactly one is shown.
									findViewById(R.id.piValoracionG).setVisibility(isGoalkeeper ? View.VISIBLE : View.GONE);
									findViewById(R.id.piValoracionA).setVisibility(isGoalkeeper ? View.GONE : View.VISIBLE);
								}
							}
							break;	
						case FRAGMENT_STATS:
							ExpandableListView lv = (ExpandableListView)this.findViewById(R.id.lvPlayerStatsEx);
							// Data is set only while the list shows no rows, so refreshing the
							// stats tab doesn't reset groups the user has expanded.
							if (lv != null && lv.getChildCount() == 0) {
								// Set stats.
								PlayerStatsExpandableAdapter adapter = (PlayerStatsExpandableAdapter)lv.getExpandableListAdapter();
								adapter.setData(lv, lastData.getJSONArray("stats"));
							}
							break;
					}
				} catch (JSONException e) { e.printStackTrace(); }
				break;
			default:
				// Other request ids go to the shared activity handler.
				super.onJSONRetrieved(jsonID, json);
				break;
		}
		// update chat
		FragmentChat f = (FragmentChat)getFragmentById(FRAGMENT_CHAT);
		// The chat is filled after a network player-info reply from its embedded "chat" object, or
		// after a chat reply from its own JSON; direct replays skip it, and any failure here is
		// caught so it cannot affect the rendering above.
		if ((jsonID == JSON_PLAYER_INFO || jsonID == JSON_PLAYER_CHAT) && f != null) {
			try {
				JSONObject jo = (jsonID == JSON_PLAYER_CHAT) ? (new JSONObject(json)) : (lastData.getJSONObject("info").getJSONObject("chat"));
				JSONArray mensajes = jo.getJSONArray("mensajes");
				f.start(this, getChatChannel(), mensajes);
			} catch (Exception x) { x.printStackTrace(); } 
		}
	}
	
	/**
	 * Used to build the player-info query in updateCurrent.
	 */
	public int getPlayerId() {
		return playerId;
	}

}
