/*
 * Shows seven swipeable pages of soccer matches, from three days before today to three days after,
 * each a FragmentMatches with its own MatchesExpandableAdapter. One Runnable posted on a Handler
 * drives refreshing, and every post is preceded by removeCallbacks, so at most one run is pending.
 * Page settling, resume, the refresh menu and the bells toggle all reschedule that same Runnable.
 * The static visibleTournamentsChanged flag and the stored day in preferences decide when a page
 * gets a full reload instead of a live sync. Pause and low memory empty every adapter; the next
 * refresh refills them.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Matches extends SoccerFragmentActivity {
	
	public static class FragmentMatches extends Fragment {

		private View view;

		/**
		 * Lives on the fragment, not its view, so the adapter is initialized and the first load is
		 * started only once even when the view is rebuilt.
		 */
		public Boolean initialized = false;
		public Boolean visibleTournamentsChanged = false;
				
		public MatchesExpandableAdapter adapter;
		public ExpandableListView listView;
		
		public FragmentMatches() {
			adapter = new MatchesExpandableAdapter();
			adapter.setIdContext(FRAGMENT_TODAY);
			listView = null;
		}
		
		public void onDestroy() {
			if (adapter != null) {adapter.clear();}
			adapter = null;
			listView = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A cached view is reused; it must be detached from its old parent first, because
			// Android refuses to add a view that already has a parent.
			if (view != null) {
		        if (view.getParent() != null){
		            ((ViewGroup)view.getParent()).removeView(view);
		        }
		        return view;
		    }

		    view = inflater.inflate(R.layout.matches, null);

		    if (!initialized) {
		    	adapter.initialize(this.getActivity());
		    }
		    listView = (ExpandableListView) view.findViewById(R.id.lvPartidosEx);
			listView.setAdapter(adapter);
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					MatchesExpandableAdapter a = (MatchesExpandableAdapter) parent.getExpandableListAdapter();
					a.itemClick(groupPosition, childPosition);
					return true;
				}
			});
			adapter.setParent(listView);
		    if (!initialized) {
		    	initialized = true;
		    	// Only the today page (ID 4) loads while being created; other pages load when the
		    	// pager settles on them.
		    	if (getArguments().getInt("ID") == FRAGMENT_TODAY) {
		    		((Matches) getActivity()).updateCurrentMatches(this, view);			    	
		    	}
		    }
			return view;
		}
		
		public int getDayOffset() {
			// IDs 1 to 7 map to offsets -3 to +3, e.g. ID 1 gives 1 - 4 = -3.
			return getArguments().getInt("ID") - FRAGMENT_TODAY;
		}
	}

	public static final String JSON_MATCH_DATA = "com.zennoria.soccer.matches.JSON_MATCH_DATA";

	public static final String PREF_TODAY = "today";
	public static final String PREF_TODAY_MATCHES = "today_matches";

	private static final int FRAGMENT_3DAY_BEFORE = 1;
	private static final int FRAGMENT_YESTERDAY = 3;
	private static final int FRAGMENT_TODAY = 4;
	private static final int FRAGMENT_TOMORROW = 5;
	private static final int FRAGMENT_3DAY_AFTER = 7;
	
	/**
	 * Schedules timerTask; onDestroy sets it to null.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Activity-wide flag, set when the stored day no longer matches. timerTask copies it into
	 * every fragment's own flag and then clears it.
	 */
	public static boolean visibleTournamentsChanged = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.activity_matches);

		setUpNavigationDrawer();

		menuResId = R.menu.activity_live_matches;

        mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
        // On a fresh start no lookup is done; after a restore, fragments already held by the
        // fragment manager are looked up by ID so they are reused, not duplicated.
        FragmentManager fm = savedInstanceState == null ? null : getSupportFragmentManager();

        for (int i = FRAGMENT_3DAY_BEFORE; i <= FRAGMENT_3DAY_AFTER; i++) {
        	FragmentMatches fragment = savedInstanceState == null ? null : (FragmentMatches) getFragmentById(fm, i);
        	if (fragment == null) {
        		Bundle args = new Bundle (); 
        		args.putInt("ID", i);
        		
        		fragment = new FragmentMatches();
        		
        		fragment.setArguments(args);
        	}
        	// IDs 3, 4 and 5 use fixed labels; the rest get a long date from their offset, e.g. ID
        	// 7 gives offset +3.
        	String title = i == FRAGMENT_YESTERDAY ? getString(R.string.yesterday) : i == FRAGMENT_TODAY ? getString(R.string.today) : i == FRAGMENT_TOMORROW ? getString(R.string.tomorrow) : new SoccerDateUtil(getResources()).dateLong(SoccerDateUtil.dateString(fragment.getDayOffset()));
        	mTabsAdapter.addItem(fragment, title);
		}
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTabsAdapter);
        
        // Bind the title indicator to the pager
        TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);
        // Initial position 3 is the fourth tab, which holds ID 4 (today), because tabs are added
        // from ID 1 at index 0.
        indicator.setViewPager(mViewPager, FRAGMENT_YESTERDAY);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	// Set to the current ID on page selection, so a refresh runs only once scrolling goes
        	// idle on that page; the -1 start means no refresh before any selection.
        	private int old = -1;
 			@Override public void onPageScrollStateChanged(int state) {
 		    	Fragment f = mTabsAdapter.getItem(mViewPager.getCurrentItem());
 				int fid = f.getArguments().getInt("ID");
 				if (state == ViewPager.SCROLL_STATE_IDLE && old == fid) {
 					try {
						SoccerUtils.clearShieldsCache(500);

						FragmentMatches fm = (FragmentMatches) f;
 						if (fm != null && fm.adapter != null) {
 							// A full reload is needed for a page never loaded, left empty, or
 							// flagged; otherwise yesterday to tomorrow get a live sync and other
 							// days are just redrawn.
 							if (fm.adapter.firstLoad || fm.adapter.getGroupCount() == 0 || fm.visibleTournamentsChanged) {
 								updateCurrentMatches(fm, null);
 							}
 							else {
 								int id = getCurrentFragmentId();
 								if (id >= FRAGMENT_YESTERDAY && id <= FRAGMENT_TOMORROW) {
 									updateLiveMatches();
 								}
 								else {
 									fm.adapter.notifyDataSetChanged();
 								}
 							}
 						}
 					}
 					catch (Exception e) {
 						e.printStackTrace();
 					}
 				}
 			}
 			@Override public void onPageScrolled(int position, float positionOffset, int positionPixelsOffset) {}
 			@Override public void onPageSelected(int index) {
 				old = getCurrentFragmentId();
 			}
 		});
        
		addAd((LinearLayout)findViewById(R.id.lyActivityMain));		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setTitle(R.string.title_matches);
        findViewById(R.id.switchViewBellsContainer).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		// Nulls the Handler and timerTask.
		mHandler = null;
		timerTask = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The incoming intent carries the match; the extra is removed from it, since getExtras()
		// returns a copy.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.get(JSON_MATCH_DATA) != null) {
				String json = extras.getString(Matches.JSON_MATCH_DATA);
				launchMatch(json);
				intent.removeExtra(Matches.JSON_MATCH_DATA);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			FragmentMatches f = (FragmentMatches) getCurrentFragment();
			if (f != null && f.adapter != null && f.initialized) {
				// clearMatchesAdapter sets pendingShields to 1, so a page returning from pause is
				// redrawn here.
				if (pendingShields > 0) {
					f.adapter.notifyDataSetChanged();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (!visibleTournamentsChanged) {
			// Offset 0 is today's date; if it differs from the stored day, the next timer run
			// reloads everything.
			if (dayHasChanged(SoccerDateUtil.dateString(0))) {
				visibleTournamentsChanged = true;
			}
		}
    	mHandler.removeCallbacks(timerTask);
		// The first refresh runs 750 ms after resume; later runs use 30 s.
		mHandler.postDelayed(timerTask, 750);			    	
	}
	
	@Override
    public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(timerTask);
		// Empties every page's adapter while the screen is hidden; onResume's timer run reloads
		// it.
		clearMatchesAdapter();
	}
	
	@Override 
	public void onLowMemory() {
		super.onLowMemory();
		clearMatchesAdapter();
	}
	
	private void clearMatchesAdapter() {
		try {
			for (int i = 0; i < mTabsAdapter.getCount(); i++) {
				Fragment f = (Fragment) mTabsAdapter.getItem(i);
				if (f != null) {
					if (f instanceof FragmentMatches) {
						FragmentMatches fm = (FragmentMatches) f;
						if (fm.adapter != null) {
							fm.adapter.clear();
						}
					}
				}
			}
			// Makes onResume redraw the current page after its data was emptied.
			pendingShields = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Periodic refresh: live matches for yesterday/today/tomorrow, full reload otherwise
	private Runnable timerTask = new Runnable() {		
		public void run() {
			// While paused, nothing runs and nothing is rescheduled; onResume restarts the cycle.
			if (!getPaused()) {
				try {
			    	int fid = getCurrentFragmentId();
					if (visibleTournamentsChanged) {
						// Every tab item is a FragmentMatches, as added in onCreate, so the cast
						// holds.
						for (int i = 0; i < mTabsAdapter.getCount(); i++) {
							((FragmentMatches) mTabsAdapter.getItem(i)).visibleTournamentsChanged = true;
						}
						updateCurrentMatches(null, null);
					}
					else {
						if (fid < FRAGMENT_YESTERDAY || fid > FRAGMENT_TOMORROW) {
							updateCurrentMatches(null, null);
						}
						else {
							updateLiveMatches();
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Runs even if an update threw, so the flag is consumed and the 30 s cycle
					// continues.
					visibleTournamentsChanged = false;
			    	mHandler.removeCallbacks(timerTask);
					mHandler.postDelayed(timerTask, 30000);			    	
				}
			}
		}
	};
	
	@Override
	public boolean doMenuItemClick(int id, Object target) {
		boolean consumed = true;
		switch (id) {
			case R.id.menu_refresh:
				mHandler.removeCallbacks(timerTask);
				// Runs the refresh now instead of waiting for the next 30 s tick.
				mHandler.post(timerTask);
				break;
			case R.id.menu_expand:
				try {
					FragmentMatches f = (FragmentMatches) getCurrentFragment();
					if (f != null && f.getView() != null) {
						ExpandableListView lv = (ExpandableListView) f.getView().findViewById(R.id.lvPartidosEx);
						 // Expands every group the adapter reports; collapse below mirrors this.
						 for (int i = 0; i < f.adapter.getGroupCount(); i++) {
							 lv.expandGroup(i);
						 }
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.menu_collapse:
				try {
					FragmentMatches f = (FragmentMatches) getCurrentFragment();
					if (f != null && f.getView() != null) {
						ExpandableListView lv = (ExpandableListView) f.getView().findViewById(R.id.lvPartidosEx);
						 for (int i = 0; i < f.adapter.getGroupCount(); i++) {
							 lv.collapseGroup(i);
						 }
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				consumed = false;
		}
		return consumed;
	}
	
	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {
			case R.id.switchViewBellsContainer:
		    	// Toggling the bells view triggers a refresh after one second, besides the base
		    	// handling.
		    	mHandler.removeCallbacks(timerTask);
				mHandler.postDelayed(timerTask, 1000);
				super.onClickHandler(v);
				break;
			// Consumed here with no action, so the base handler never sees it.
			case R.id.actionLiveOnly:
				break;
			default: 
				super.onClickHandler(v);
				break;
		}
	}

	@Override
	public void launchMatch(String json) {
		if (json != null) {
			try {
				// The timer is stopped before leaving; if the JSON lacks "id", the exception is
				// logged, nothing is launched, and the timer stays stopped until onResume.
				mHandler.removeCallbacks(timerTask);
				JSONObject o = new JSONObject(json);
				String mid = o.getString("id");
				super.launchMatch(mid);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean dayHasChanged(String today) {
		// A missing preference reads as "x", so with no stored day the day always counts as
		// changed.
		return !today.equals(mPreferences.getString(PREF_TODAY, "x"));
	}
	
	private void updateCurrentMatches(FragmentMatches f, View v) {
		try {
			if (f == null) {
				f = (FragmentMatches) getCurrentFragment();
			}
			// Without a view passed in or attached to the fragment there is no list to fill, so
			// nothing is scheduled either.
			if (f == null || f.adapter == null || (v == null && f.getView() == null)) {
				return;
			}
			// During onCreateView getView() is still null, so that caller passes the new view in.
			ExpandableListView lv = (ExpandableListView) (v == null ? f.getView() : v).findViewById(R.id.lvPartidosEx);
			if (lv != null) {
				String today = SoccerDateUtil.dateString(f.getDayOffset());
				boolean dayChanged = dayHasChanged(today);
				if (dayChanged) {
					visibleTournamentsChanged = true;
				}
				// Stored matches are shown at once only on a first load, with no pending flag and
				// an unchanged day; a stored string containing "groupvalue" is skipped.
				if (!f.visibleTournamentsChanged && f.adapter.firstLoad && !dayChanged) {
					try {
						String json = mPreferences.getString(PREF_TODAY_MATCHES, "");
						if (json != null && !json.equals("") && !json.contains("groupvalue")) {
							JSONObject partidos = new JSONObject(json);
							f.adapter.addAll(partidos);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				int fid = getFragmentId(f);
				// The sync is skipped only when the page is unflagged, outside IDs 3 to 5, already
				// has groups, and its date differs from the stored day.
				if (f.visibleTournamentsChanged || ((fid > FRAGMENT_YESTERDAY - 1 && fid < FRAGMENT_TOMORROW + 1) || f.adapter.getGroupCount() == 0 || !dayChanged)) {
					f.visibleTournamentsChanged = false;;
					// Set before syncing so the adapter treats this as a full load; the false
					// argument marks it as a non-live sync.
					f.adapter.firstLoad = true;
					f.adapter.syncDayMatches(lv, today, false);
				}
		    	mHandler.removeCallbacks(timerTask);
				mHandler.postDelayed(timerTask, 30000);			    	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateLiveMatches() {
		try {
			FragmentMatches f = (FragmentMatches) getCurrentFragment();
			if (f != null && f.adapter != null) {
				// With no list view the page cannot be synced, so the activity restarts itself
				// with its current intent.
				if (f.listView == null) {
					Intent i = getIntent();
					finish();
					startActivity(i);
				}
				else {
					if (f.visibleTournamentsChanged || f.adapter.getGroupCount() == 0) {
						updateCurrentMatches(null, null);
					}
					else {
						int fid = getFragmentId(f);
						// IDs 3 to 5 (yesterday to tomorrow) get the live sync (true); other pages
						// are not synced here but the timer is still rescheduled.
						if (fid > FRAGMENT_YESTERDAY - 1 && fid < FRAGMENT_TOMORROW + 1) {
							ExpandableListView lv = (ExpandableListView) f.getView().findViewById(R.id.lvPartidosEx);
							String today = SoccerDateUtil.dateString(f.getDayOffset());
							f.adapter.syncDayMatches(lv, today, true);
						}
				    	mHandler.removeCallbacks(timerTask);
						mHandler.postDelayed(timerTask, 30000);			    	
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
