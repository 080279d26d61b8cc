/*
 * Shows one football season in swipeable tabs: an optional rankings tab, then matches, then teams
 * or standings, then optional news and chat. The tabs are built from the season JSON passed in the
 * launching intent. Season data comes either from a cached reply in the config store, replayed
 * shortly after resume, or from a network sync through provider.syncJSON. Both arrive in
 * onJSONRetrieved, which checks the reply version and may relaunch the activity with corrected
 * season data. It then caches the reply and fills the fragments and the team-filter arrays. A
 * self-reposting timer refreshes live matches and teams while the activity is in the foreground.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.RankingsAdapter;
import com.zennoria.soccer.adapter.RankingsSpinnerAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonInfo extends SoccerFragmentActivity {
	// Propiedades de los id de los fragmentos
	private static final int FRAGMENT_INFO = 1; 
	/**
	 * Fragment IDs are stored in each fragment's "ID" argument and looked up through
	 * getFragmentById. They share the switch statements with
	 * NewsAdapter.FragmentNews.FRAGMENT_NEWS and FRAGMENT_CHAT, so all of these values must stay
	 * distinct.
	 */
	private static final int FRAGMENT_RANKINGS = 2;
	private static final int FRAGMENT_TEAMS = 3;
	private static final int FRAGMENT_MATCHES = 4;
	
	// Propiedades del contexto de temporada
	public static final String EXTRA_SEASON_DATA = "com.zennoria.soccer.season.JSON_SEASON_DATA";
	/**
	 * EXTRA_SELECT_PAGE counts pages after the optional rankings tab. EXTRA_RELAUNCH marks an
	 * intent restarted with other season data, which stops the id check in onJSONRetrieved from
	 * relaunching it again.
	 */
	public static final String EXTRA_SELECT_PAGE = "com.zennoria.soccer.season.SELECT_PAGE";
	public static final String EXTRA_RELAUNCH = "com.zennoria.soccer.season.RELAUNCH";
	public static final String EXTRA_HIGHLIGHT_1 = "com.zennoria.soccer.season.HIGHLIGHT_1";
	public static final String EXTRA_HIGHLIGHT_2 = "com.zennoria.soccer.season.HIGHLIGHT_2";
	/**
	 * lastData becomes true once a reply has been accepted, and loadFromCache resets it after a
	 * cache replay. onResume treats false as a fresh start. lastHash is sent with each sync so the
	 * server can report unchanged data.
	 */
	private boolean lastData = false;
	private String lastHash = null;
	/**
	 * Season descriptor from the intent; onJSONRetrieved may overwrite its "nw", "rk", "tipo",
	 * "id" and "periodo" keys before relaunching with it.
	 */
	private JSONObject jSeason;
	
	/**
	 * Filled by onJSONRetrieved from the "datos", "periodos" and "objetos" sections; they stay
	 * null until the first accepted reply.
	 */
	private JSONArray datosRankings;
	private JSONObject datosPeriodos;
	/**
	 * arrayGrupos and arrayGruposId are parallel, and index 0 always means all teams with id "0".
	 * Each arrayEquipos entry is split on "|", where index 0 is the name, 1 the code used in the
	 * filter, 2 a numeric picture id and 3 an "@"-delimited group list.
	 */
	private String[] arrayGrupos;
	private String[] arrayGruposId;
	private String[] arrayEquipos;
	/**
	 * seasonId keys the cache and the sync queries, idc keys the favorite and hidden-season
	 * lookups. tipo 1 shows a teams tab and opens on the first page. Timed team syncing runs only
	 * when tipo is 0.
	 */
	private int seasonId;
	private int idc;
	private int tipo;
	/**
	 * Team ids to highlight, taken from the intent; 0 when absent.
	 */
	private int hlTeam_1 = 0;
	private int hlTeam_2 = 0;
	/**
	 * Both keys are suffixed with seasonId, so each season keeps its own cached reply and its own
	 * filter string.
	 */
	private String CONFIG_DATA;
	private String CONFIG_FILTER_SELECTED;
	
	/**
	 * Request ids for syncJSON and onJSONRetrieved. DIRECT marks a replay of the cached reply: it
	 * never takes the hash-skip path and does not hide the wait view.
	 */
	private static final int JSON_SEASON_INFO = 1;
	private static final int JSON_SEASON_INFO_DIRECT = 2;
	private static final int JSON_SEASON_CHAT = 3;

	// Timer para actualizar partidos
	private Handler mHandler = new Handler();
	/**
	 * Runs on the main-thread handler and reposts itself, so it repeats every 30 seconds until
	 * onPause or onDestroy removes it.
	 */
	private Runnable timerTask = new Runnable() {
		@Override 
		public void run() {
			// Actualización de partidos con marcador
			try {
				FragmentSeasonMatches fm = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
				FragmentSeasonTeams ft = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
				// Nothing is refreshed unless both fragments exist and the matches list is not
				// flinging. A fling in the teams list also suppresses both updates below.
				if (fm != null && fm.adapter.scrolling != AbsListView.OnScrollListener.SCROLL_STATE_FLING
					&& ft != null) {
					boolean scrolling = ft != null && ft.adapter.scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
					if (fm.list.getCount() > 0 && !scrolling) {
						updateLiveMatches();
					}
					// Team rows are synced only for tipo 0, while the teams tab is showing, and
					// only after fresh data has arrived.
					if (tipo == 0 && getCurrentFragmentId() == FRAGMENT_TEAMS && lastData && !scrolling) {
						ft.adapter.syncTeams(ft.list, seasonId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Reposting sits in finally, so a failing tick does not stop the timer.
				mHandler.postDelayed(timerTask, 30000);
			}
		}
	};
	
	// Datos comunes a todas las pestañas
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_info);
        setUpNavigationDrawer();

        // Revisar los parametros
        menuResId = R.menu.activity_season_info;
        bookmarkType = "season";
        
        Bundle extras = this.getIntent().getExtras();
        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);
                
        try {
			// Any failure from here on is only logged, leaving the tabs after the failing step
			// unadded.
			jSeason = new JSONObject (extras.getString(EXTRA_SEASON_DATA));
			hlTeam_1 = extras.getInt(EXTRA_HIGHLIGHT_1, 0);
			hlTeam_2 = extras.getInt(EXTRA_HIGHLIGHT_2, 0);
			if (Application.debug) Log.d("debug", "debug: SeasonInfo.onNewIntent() " + jSeason);

			// The season id is stored as a string in the JSON and parsed to an int here.
			seasonId = Integer.valueOf(jSeason.getString("id"));
			CONFIG_DATA = "season_data" + seasonId;
			CONFIG_FILTER_SELECTED = "season_filter_selected_" + seasonId;
			idc = jSeason.getInt("idc");
			tipo = jSeason.getInt("tipo");
			stFavorite = dbu.isFavorite(idc);
			String hidden = dbu.getHiddenSeasons();
			// The hidden list is comma-delimited with surrounding commas, so matching ",idc,"
			// avoids partial hits; for example idc 12 does not match ",112,".
			stVisible = !(hidden.contains(","+idc+","));

			FragmentManager fm = getSupportFragmentManager();			
			mTabsAdapter = new TabsAdapter(this, fm);
			if (jSeason.getString("rk").equals("s")) {
				// After recreation the fragment manager already holds restored fragments, and
				// reusing them avoids duplicates. Tab order is rankings (only when "rk" is "s"),
				// matches, teams, news (only when "nw" is "s"), then chat (only when the
				// chat_service preference allows it).
				Fragment f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_RANKINGS);
				mTabsAdapter.addItem(f != null ? f : new FragmentSeasonRanking(), getString(R.string.title_rankings));
			}
			Fragment f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_MATCHES);
			mTabsAdapter.addItem(f != null ? f : new FragmentSeasonMatches(), getString(R.string.title_matches));
			f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_TEAMS);
			mTabsAdapter.addItem(f != null ? f : new FragmentSeasonTeams(), 
					(tipo == 1 ? getString(R.string.title_teams) : getString(R.string.title_standings)));
			if (jSeason.getString("nw").equals("s")) {
				// pestaña de noticias
				f = savedInstanceState == null ? null : getFragmentById(fm, NewsAdapter.FragmentNews.FRAGMENT_NEWS);
				mTabsAdapter.addItem(f != null ? f : NewsAdapter.FragmentNews.getInstance("season", idc), getString(R.string.title_news));
			}
			if (mPreferences.getBoolean("chat_service", true)) {
				chatChannel = "chat_season_" + seasonId;
				// pestaña de chat
				f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_CHAT);
				mTabsAdapter.addItem(f != null ? f : new FragmentChat(), getString(R.string.title_chat));
			}

			mViewPager = (ViewPager)findViewById(R.id.pager);
			mViewPager.setAdapter(mTabsAdapter);
			ViewPager pager = mViewPager;
			// The page index skips the rankings tab when it exists. Example: tipo 0, no extra and
			// rankings present gives 1 + 1 = page 2, the teams tab. Without rankings the same case
			// gives page 1.
			int selected = tipo == 1 ? 0 : extras.getInt(EXTRA_SELECT_PAGE, 1);
			indicator.setViewPager(pager, selected + (jSeason.getString("rk").equals("s") ? 1 : 0));
			
		} catch (Exception e) {
			e.printStackTrace();
		}        
    
		/* Eventos de cambio de pestaña */
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// old holds the fragment ID last reported by onPageSelected. The per-tab refresh below
			// runs only when the pager comes to rest on that page, not while dragging.
			private int old = -1;

			@Override
			public void onPageSelected(int position) {
				old = getCurrentFragmentId();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				Fragment f = mTabsAdapter.getItem(mViewPager.getCurrentItem());
				int fid = f.getArguments().getInt("ID");
				if (state == ViewPager.SCROLL_STATE_IDLE && old == fid) {
					// The ad is hidden on the chat tab, and the feed button is shown only on the
					// news tab.
					if (adView != null) adView.setVisibility(fid == FRAGMENT_CHAT ? View.GONE : View.VISIBLE);
					findViewById(R.id.changeFeed).setVisibility(fid == NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE);
					switch(fid) {
					case NewsAdapter.FragmentNews.FRAGMENT_NEWS:
						NewsAdapter.FragmentNews fn = (NewsAdapter.FragmentNews) getCurrentFragment();
						fn.readCountry();
						break;
					case FRAGMENT_RANKINGS:
						// The rankings spinner lives in the fragment's view, so nothing is done
						// until that view exists.
						if (f.getView() != null) {
							updateRankingsSpinner();
							if (((FragmentSeasonRanking) f).adapter != null) {
								((FragmentSeasonRanking) f).adapter.recalc();
							}
						}
						break;
					case FRAGMENT_MATCHES:
						((FragmentSeasonMatches) f).adapter.notifyDataSetChanged();
						break;
					case FRAGMENT_TEAMS:
						((FragmentSeasonTeams) f).adapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
			}
			
		});
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Set the title
		if (jSeason != null) {
    		// The title falls back to empty when the season JSON could not be read.
    		this.setTitle(jSeason.optString("nombre"));
    	} else {
    		this.setTitle("");
    	}
		
    }
    
    @Override
    protected void onDestroy() {
    	if (mHandler != null) {
    		try {
    			// Also drops a cache replay still pending from loadFromCache.
    			mHandler.removeCallbacksAndMessages(null);
    		} catch (Exception e) {}
    	}
    	mHandler = null;
    	timerTask = null;
    	datosRankings = null;
    	datosPeriodos = null;
    	jSeason = null;
    	super.onDestroy();
    }
    
    /* Carga desde BD ya que va a venir directo */
    public void loadFromCache() {
    	// After 750 ms the cached reply is replayed as DIRECT, which also stores its hash in
    	// lastHash. lastData is then reset so the replay does not count as fresh. About 1250 ms
    	// later updateCurrent(false) finds lastData false and starts a network sync that carries
    	// that hash.
    	mHandler.postDelayed(new Runnable() {
    		public void run() {
    			String ultimaInfo = dbu.getConfig(CONFIG_DATA);
        		if (ultimaInfo != null) {
        			if (Application.debug) Log.d("debug", "debug: SeasonInfo.load from cache");
        			onJSONRetrieved(JSON_SEASON_INFO_DIRECT, ultimaInfo);
        		}
        		lastData = false;
        		mHandler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					FragmentSeasonMatches fragment = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
    					if (fragment != null && fragment.adapter != null) {
    						// Marking the first load lets the matches adapter treat the coming
    						// network reply as an initial fill.
    						fragment.adapter.firstLoad = true;
    					}
    					updateCurrent(false);
    				}
    			}, 1250);
        		addAd((LinearLayout) findViewById(R.id.lyActivityMain));
        	}
    	}, 750);
    }
    
 	@Override
    public void onResume() {
    	super.onResume();
    	// Without fresh data the activity loads from cache and waits 30 s for the first timer
    	// tick. With fresh data it refreshes the chat and ticks after 5 s.
    	Boolean isStart = !lastData;
    	if (jSeason != null) {
    		this.setTitle(jSeason.optString("nombre"));
    	}
    	if (!isStart && getFragmentById(FRAGMENT_CHAT) != null) {
    		updateSeasonChat();
    	}
    	if (isStart) {
    		loadFromCache();
    	}
    	// Refrescar partidos si hay escudos pendientes
    	if (pendingShields > 0) {
    		try {
    			FragmentSeasonMatches fragment = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
    			if (fragment != null && fragment.adapter != null) {
    				fragment.adapter.notifyDataSetChanged();
    			}
    		} catch (Exception e) { e.printStackTrace(); }
    	}
    	// Removing before posting keeps only one timer queued, even when onResume runs repeatedly.
    	mHandler.removeCallbacks(timerTask);
		mHandler.postDelayed(timerTask, isStart ? 30000 : 5000);
		updateNotificationBell(seasonId);
		int fid = getCurrentFragmentId();
		findViewById(R.id.changeFeed).setVisibility(fid == NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Detener actualizacion de partidos (deja de estar en primer plano)
    	mHandler.removeCallbacks(timerTask);
    	clearMatchesAdapter();
    }
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		clearMatchesAdapter();
	}
    
    /**
     * Any failure here, including a missing fragment, is caught and logged.
     */
    private void clearMatchesAdapter() {
		try {
    		FragmentSeasonMatches fragment = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
			if (fragment.adapter != null) { fragment.adapter.clear(); }
		} catch (Exception e) { e.printStackTrace(); } 
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items show the favorite and visibility state computed in onCreate, then updated by
		// doMenuItemClick.
		boolean res = super.onCreateOptionsMenu(menu);
		MenuItem i = menu.findItem(R.id.menu_add_favorite);
		if (i != null) { statusFavorite(i, stFavorite); }
		i = menu.findItem(R.id.menu_switch_visible);
		if (i != null) { i.setChecked(stVisible); }
		return res;
	}
    
	@Override
	public boolean doMenuItemClick(int id, Object item) {
		boolean status = true;
		ExpandableListView lv = null;
		// Returns true only when the action was handled. It returns false for unknown ids, for
		// expand or collapse without a list or with at most one group, and for history before
		// period data has arrived.
		switch(id) {
		// Usados por equipos y partidos
		case R.id.menu_expand:
		case R.id.menu_collapse:
			switch (getCurrentFragmentId()) {
			case FRAGMENT_TEAMS:
				lv = (ExpandableListView) findViewById(R.id.lvEquiposEx);
				break;
			case FRAGMENT_MATCHES:
				lv = (ExpandableListView) findViewById(R.id.lvPartidosEx);
				break;
			}
			// Multiples jornadas?
			if (lv != null && lv.getExpandableListAdapter().getGroupCount() > 1) {		
				for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
					if (id == R.id.menu_expand) {
						lv.expandGroup(i);
					} else {
						lv.collapseGroup(i);
					}
				}
			} else {
				status = false;
			}
			break;

		// Usados por temporada
		case R.id.menu_legend:
			Legend.showLegend(this, getSupportFragmentManager(), R.array.season_legend);
			break;
		case R.id.menu_history:
			// Period data arrives with the first accepted reply, so history is unavailable before
			// that.
			if (datosPeriodos == null) {
				status = false;
			} else {
				try {
					// Each period carries a display name in "periodo" and a full season JSON in
					// "data". "current" is the index checked initially.
					final JSONArray periodos = datosPeriodos.getJSONArray("periodos");
					CharSequence[] periodosNombre = new CharSequence[periodos.length()];
					for (int i = 0; i < periodos.length(); i++) {
						periodosNombre[i] = periodos.getJSONObject(i).getString("periodo");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setSingleChoiceItems(periodosNombre, 
							datosPeriodos.getInt("current"),  
							new DialogInterface.OnClickListener() {									
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = getIntent();
									if (i != null) {
										try {
											// The chosen period's season JSON replaces the extra,
											// and EXTRA_RELAUNCH stops the id check from
											// restarting again. finish runs before startActivity
											// so this screen is replaced rather than stacked.
											i.putExtra(EXTRA_SEASON_DATA, periodos.getJSONObject(which).getString("data"));
											i.putExtra(EXTRA_RELAUNCH, true);
											finish();
											startActivity(i);
											dialog.dismiss();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
					builder.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		
		// Usados por menu general
		case R.id.menu_switch_visible:
			boolean isChecked = (item instanceof MenuItem) ? ((MenuItem) item).isChecked() : ((MenuItem) item).isChecked();
			dbu.setHiddenSeason(idc, 0, !isChecked);
			if (item instanceof MenuItem) { 
				((MenuItem) item).setChecked(!isChecked);
			} else {
				((MenuItem) item).setChecked(!isChecked);
				if (optionsMenu != null) {
					try { optionsMenu.findItem(R.id.menu_switch_visible).setChecked(!isChecked); } catch (Exception e) {}
				}
			}
			// stVisible mirrors the new checked state so a rebuilt menu shows it.
			stVisible = !isChecked;
			break;
		case R.id.menu_add_favorite:
			switchFavorite(item, idc, jSeason.toString());
			// When the season has just become a favorite and is not yet bookmarked, notifications
			// are also switched, labelled "pais,nombre".
			if (stFavorite && !dbu.isBookmarked(bookmarkType, seasonId)) {
				switchNotification(seasonId, jSeason.optString("pais") + "," + jSeason.optString("nombre"));
			}
			break;
		case R.id.menu_default_season:
			// A default season must be a favorite, so it is favorited first if needed. Its idc is
			// then stored and the start-with-season preference is enabled.
			if (!dbu.isFavorite(idc)) {
				switchFavorite(optionsMenu == null ? item : optionsMenu.findItem(R.id.menu_add_favorite), idc, jSeason.toString());
			}
			dbu.setConfig("defaultseason2", "" + idc);
			mPreferences.edit().putBoolean("start_with_season", true).commit();
			break;
		default:
			status = false;
			break;
		}
		return status;
	}
	
	/**
	 * Toggles a team code inside the filter preference, which is plain concatenated codes. It
	 * appends the code when absent and removes every occurrence when present, returning true when
	 * added. Example: with selection "AB", code "B" gives "A" and returns false, and code "C"
	 * gives "ABC" and returns true.
	 */
	private boolean switchTeamFiltered(String team_code) {
		String selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
		int pos = selected.indexOf(team_code);
		mPreferences.edit().putString(CONFIG_FILTER_SELECTED, 
				pos < 0 ? selected.concat(team_code) : selected.replace(team_code, "")).commit();
		return pos < 0;
	}
	
	public void onClickHandler(View v) {
		switch(v.getId()) {
		case R.id.switchNotificationContainer:
			switchNotification(seasonId, jSeason.optString("pais") + "," + jSeason.optString("nombre"));
			// Actualizar adaptador partidos
			Fragment fm = getCurrentFragment();
			// Notification state is drawn by the matches rows, so that list is redrawn when it is
			// showing.
			if (fm != null && getFragmentId(fm) == FRAGMENT_MATCHES) {
				if (((FragmentSeasonMatches) fm).adapter != null) {
					((FragmentSeasonMatches) fm).adapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.viewFilter:
			FragmentSeasonTeams fragment = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
			// The dialog needs the team list from a reply; before the first reply the tap does
			// nothing.
			if (fragment != null && arrayEquipos != null) {
				/* adapter y spinner comunes */
				final FilterTeamsAdapter adapter = new FilterTeamsAdapter();
				FilterSpinnerAdapter spinnerAdapter = new FilterSpinnerAdapter(this, R.layout.common_dialog_spinner, arrayGrupos);
				final View dialogView = getLayoutInflater().inflate(R.layout.common_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this); // Todo pasa por crear un builder
				final AlertDialog dialog = builder.create();
				dialog.setView(dialogView, 0, 0, 0, 0);
				// More than two entries means the "all teams" entry plus at least two groups; only
				// then is the group spinner with its select-all icon shown.
				if (arrayGrupos != null && arrayGrupos.length > 2) { // Hay más de un grupo o fase
					dialogView.findViewById(R.id.spinnerContainer).setVisibility(View.VISIBLE);
					Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
					spinner.setAdapter(spinnerAdapter);
					final ImageView selectAllIcon = (ImageView) dialogView.findViewById(R.id.spinnerButton);
					// The dialog starts on the all-teams list so the icon reflects the whole
					// selection.
					adapter.setSeason("0");
					selectAllIcon.setImageResource(adapter.isAllSelected() 
							? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
					selectAllIcon.setOnClickListener(new View.OnClickListener() {
						// Marcar y desmarcar todos los items
						@Override
						public void onClick(View v) {
							boolean allSelected = adapter.switchSelectAll();
							((ImageView) v).setImageResource(allSelected 
									? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
						}
					});
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							// Spinner positions index arrayGruposId, so position 0 maps to "0",
							// all teams.
							adapter.setSeason(arrayGruposId[position]);
							selectAllIcon.setImageResource(adapter.isAllSelected() 
									? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}
				ListView lv = (ListView) dialogView.findViewById(R.id.list);
				lv.setAdapter(adapter);
				ViewGroup button = (ViewGroup) dialogView.findViewById(R.id.button1);
				TextView tv = (TextView) button.getChildAt(0);
				tv.setText(R.string.all_teams);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					// Captured when the dialog is built; selection is cleared and data reloaded
					// if a filter existed at that moment or teams were ticked since.
					String selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
					@Override
					public void onClick(View v) {
						if (!selected.equals("") || !mPreferences.getString(CONFIG_FILTER_SELECTED, "").equals("")) {
							mPreferences.edit().putString(CONFIG_FILTER_SELECTED, "").commit();
							updateSeasonDataWithFilters();
						}
						dialog.dismiss();
					}
				});
				// The selection button reloads only when the filter string differs from its value
				// when the dialog was built, so ticking and unticking the same team costs no sync.
				button = (ViewGroup) dialogView.findViewById(R.id.button3);
				tv = (TextView) button.getChildAt(0);
				tv.setText(R.string.selection);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					String selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
					@Override
					public void onClick(View v) {
						if (!selected.equals(mPreferences.getString(CONFIG_FILTER_SELECTED, ""))) {
							updateSeasonDataWithFilters();
						}
						dialog.dismiss();
					}
				});
				dialogView.findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
				dialog.show();
			}
			break;
		default:
			super.onClickHandler(v);
		}
		
	}
	
	/**
	 * With fresh data the cached reply is replayed so a newly built fragment view gets filled
	 * without network. Otherwise a sync starts only when onlyIfCached is false. Fragments call it
	 * with true from onCreateView.
	 */
	private void updateCurrent(Boolean onlyIfCached) {
		if (lastData) {
			String ultimaInfo = dbu.getConfig(CONFIG_DATA);
			onJSONRetrieved(JSON_SEASON_INFO_DIRECT, ultimaInfo);		
		} else if (!onlyIfCached) {
			updateSeasonData();
		}
	}
	
	/**
	 * Does nothing without a provider. The query carries the season id, time-zone offset, country
	 * code and filter string, plus the last hash when one is known. The filter icon shows on when
	 * the filter string is non-empty.
	 */
	public void updateSeasonData() {
		if (provider != null) {
			String seasonFilterSelected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
			String hash = lastHash == null || lastHash.equals("") ? "" : "&hash=" + lastHash;
			provider.syncJSON(this, JSON_SEASON_INFO, "s=td&t=" + seasonId 
					+ "&off=" + provider.timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(this) 
					+ "&sfs=" + seasonFilterSelected + hash);
			try {
				((ImageView) findViewById(R.id.viewFilter)).setImageResource(
						seasonFilterSelected.equals("") ? R.drawable.ic_ab_select_off : R.drawable.ic_ab_select_on);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Both fragments must exist. Teams are emptied and both adapters are marked first-load, so the
	 * filtered reply repopulates them and reapplies the initial expansion.
	 */
	private void updateSeasonDataWithFilters() {
		final FragmentSeasonTeams ft = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
		final FragmentSeasonMatches fm = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
		if (ft != null && fm != null) {
			ft.adapter.clear();
			ft.adapter.firstLoad = true;
			fm.adapter.firstLoad = true;
			updateSeasonData();
		}
	}
	
	/**
	 * The spinner adapter is created once with its listener; later calls only reset its data when
	 * the number of rankings changed. Selecting an entry asks the ranking adapter for that entry's
	 * values.
	 */
	public void updateRankingsSpinner() {
		final FragmentSeasonRanking fragment = (FragmentSeasonRanking) getFragmentById(FRAGMENT_RANKINGS);
		if (fragment != null && fragment.getView() != null && fragment.adapter != null) {
			// FragmentSeasonRanking
			Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.rankingDatos);
			if (spinner != null && datosRankings != null && datosRankings.length() > 0) { 
				SpinnerAdapter rankingDatosAdapter = spinner.getAdapter();
				if (rankingDatosAdapter == null) {
					 rankingDatosAdapter = RankingsSpinnerAdapter.getInstance(this, R.layout.rankings_spinner, datosRankings);
					spinner.setAdapter(rankingDatosAdapter);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							String dato = ((RankingsSpinnerAdapter) parent.getAdapter()).getDato(position);
							fragment.adapter.getValues(dato);
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
				} else if (spinner.getCount() != datosRankings.length()) {
					((RankingsSpinnerAdapter) rankingDatosAdapter).setData(getResources(), datosRankings);
				}
			}
		}
	}
	
	private void updateLiveMatches() {
		FragmentSeasonMatches fragment = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
		if (fragment != null && fragment.adapter != null) {
			fragment.adapter.syncLiveMatches(fragment.list, seasonId, 0);
		}
	}

	private void updateSeasonChat() {
		provider.syncJSON(this, JSON_SEASON_CHAT, "s=ch&ch=" + getChatChannel());
	}
	/**
	 * Handles the three season request ids and passes all others to the base activity. The finally
	 * block also runs on the early returns inside.
	 */
	@Override
	public void onJSONRetrieved(int id, String response) {
		if (id == JSON_SEASON_INFO || id == JSON_SEASON_INFO_DIRECT || id == JSON_SEASON_CHAT) {
			try {
				JSONObject jObject = null;
				boolean isInfo = (id == JSON_SEASON_INFO || id == JSON_SEASON_INFO_DIRECT);
				if (isInfo) {
					try {
						jObject = new JSONObject(response);
						// Replies whose "v" is not "2" are dropped before anything is cached or
						// shown.
						if (!jObject.optString("v").equals("2")) {
							return;
						}
						// Comprobar id
						JSONObject jInfo = jObject.getJSONObject("info");
						Intent intent = getIntent();
						if (Application.debug) Log.d("debug", "debug: SeasonInfo " + MenuFragment.getSelected() 
								+ " > 1000000 ids " + jInfo.getInt("newid") + " != " + jInfo.getInt("id"));
						// A relaunch happens only when the selected menu id is above 1000000, the
						// intent is not already a relaunch, and the server's "nw", "rk" or "tipo"
						// differ or "newid" differs from "id". Example: newid 512 with id 510
						// rewrites the season id to 512 and restarts.
						if (MenuFragment.getSelected() > 1000000 && !intent.getExtras().getBoolean(EXTRA_RELAUNCH) 
								&& (!jInfo.getString("nw").equals(jSeason.getString("nw"))
										|| !jInfo.getString("rk").equals(jSeason.getString("rk"))
										|| jInfo.getInt("tipo") != jSeason.getInt("tipo")
										|| jInfo.getInt("newid") != jInfo.getInt("id"))) {
							// Selections at or above 2000000 trigger a championship resync; lower
							// ones update the stored favorite season and refresh the menu.
							if (MenuFragment.getSelected() >= 2000000l) {
								// id real temporada, recargar campeonatos
								SoccerUtils.resyncOnReload(this);
							} else {
								dbu.updateDataFavSeason(jInfo.toString());
								MenuFragment.findAndRefresh(this);	
							}
							jSeason.put("nw", jInfo.getString("nw"));
							jSeason.put("rk", jInfo.getString("rk"));
							jSeason.put("tipo", jInfo.getInt("tipo"));
							jSeason.put("id", jInfo.getInt("newid"));
							jSeason.put("periodo", jInfo.getString("newperiodo"));
							// relanzar con los datos corregidos
							intent.putExtra(EXTRA_RELAUNCH, true);
							intent.putExtra(EXTRA_SEASON_DATA, jSeason.toString());
							startActivity(intent);
							finish();
							return;
						}
						// A network reply whose hash equals the last stored hash is skipped:
						// nothing is cached, no fragment is refreshed, but the data shown counts
						// as fresh. Cache replies never take this path.
						if (id == JSON_SEASON_INFO 
								&& lastHash != null && !lastHash.equals("") && lastHash.equals(jObject.optString("hash"))) {
							lastData = true;
							return;
						}
						// The raw reply becomes the new cache; a DIRECT replay writes the same
						// text back and also sets lastHash from it.
						dbu.setConfig(CONFIG_DATA, response);
						lastData = true;
						lastHash = jObject.optString("hash");
						// Cambio de periodo
						setSubtitle(jSeason.optString("nombre_pais") + " " + jSeason.optString("periodo"), 500);
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
				}
				
				// Actualizar partidos
				Fragment f = getFragmentById(FRAGMENT_MATCHES);
				// Highlights are added before setData so the first load can jump to them. jObject
				// is non-null here for info replies because parse failures returned above.
				if (f != null && isInfo) {
					try {
						((FragmentSeasonMatches) f).addHighlight(hlTeam_1);
						((FragmentSeasonMatches) f).addHighlight(hlTeam_2);
						((FragmentSeasonMatches) f).setData(jObject.getJSONObject("partidos"), id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					
				// Actualizar equipos
				f = getFragmentById(FRAGMENT_TEAMS);
				if (f != null && isInfo) { 
					try {
						((FragmentSeasonTeams) f).addHighlight(hlTeam_1);
						((FragmentSeasonTeams) f).addHighlight(hlTeam_2);
						((FragmentSeasonTeams) f).setData(jObject.getJSONObject("equipos"), id, getCurrentFragmentId());
						findViewById(R.id.viewFilter).setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Actualizar clasificaciones, periodos y filtros
				if (isInfo) {
					// The group and team lists rely on this order: if an earlier section is
					// missing, the later fields keep their previous values.
					try {
						datosRankings = jObject.getJSONArray("datos");
						if (getCurrentFragmentId() == FRAGMENT_RANKINGS) {
							updateRankingsSpinner();
						}
						datosPeriodos = jObject.getJSONObject("periodos");
						// Sections are split on "<". Group names get the all-teams label prepended
						// and ids get "0", keeping both arrays aligned. Example: s "A<B" with si
						// "7<8" gives ["all teams","A","B"] and ["0","7","8"].
						arrayEquipos = jObject.getJSONObject("objetos").getString("t").split("\\<");
						arrayGrupos = (getString(R.string.all_teams) + "<" + jObject.getJSONObject("objetos").getString("s")).split("\\<");
						arrayGruposId = ("0<" + jObject.getJSONObject("objetos").getString("si")).split("\\<");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Actualizar chat
				f = getFragmentById(FRAGMENT_CHAT);
				// The chat fragment starts from a chat reply's messages or from an info reply's
				// "chat" section; an info reply without it starts with an empty list.
				if ((id == JSON_SEASON_CHAT || isInfo) && f != null) {
					try {
						JSONArray messages;
						if (id == JSON_SEASON_CHAT) {
							messages = new JSONObject(response).getJSONArray("mensajes");
						} else if (jObject.has("chat")) {
							messages = jObject.getJSONObject("chat").getJSONArray("mensajes");
						} else {
							messages = new JSONArray(); 
						}
						((FragmentChat) f).start(this, getChatChannel(), messages); 
					} catch (Exception e) { e.printStackTrace(); }
				}				
			}finally {
				// The wait view is hidden only for network replies; a cache replay leaves it up
				// until the sync answers.
				if (id != JSON_SEASON_INFO_DIRECT) {
					hideWaitView();
				}
			}
		} else {
			super.onJSONRetrieved(id, response);
		}
	}
	
	public int getSeasonId() {
		return seasonId;
	}
	
	public int getTipo() {
		return tipo;
	} 
	
	/**
	 * Clase interna usada para el contenido de la información general
	 * */
	public static class FragmentSeasonInfo extends Fragment {
		public FragmentSeasonInfo() {
			Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_INFO);
	        setArguments(args);
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.season_info, null);
		}
		
	}

	/**
	 * Clase interna usada para el contenido de clasificaciones
	 * */
	public static class FragmentSeasonRanking extends Fragment {
		/**
		 * The view, list and adapter are cached across onCreateView calls and released in
		 * onDestroy.
		 */
		private View view = null;
		private ListView list = null;
		public RankingsAdapter adapter = null;
		
		public FragmentSeasonRanking() {
			Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_RANKINGS);
	        setArguments(args);
		}
		
		public void onDestroy() {
			this.adapter = null;
			this.list = null;
			this.view = null;
			super.onDestroy();
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A cached view is reused after detaching it from its previous parent, since a view
			// can only have one parent; the adapter and its data survive.
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup p = (ViewGroup) view.getParent();
					p.removeView(view);
				}
				return view;
			}
			view = inflater.inflate(R.layout.ranking, null);
			list = (ListView) view.findViewById(R.id.lvRanking);
			// The adapter takes the season id from the host, which must be a SeasonInfo.
			adapter = new RankingsAdapter(getActivity(), list, ((SeasonInfo) getActivity()).getSeasonId());
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping a row opens the player whose id is in "id_jugador".
					JSONObject item = (JSONObject) parent.getItemAtPosition(position);
					try {
						((SoccerFragmentActivity) getActivity()).launchPlayer(item.getString("id_jugador"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Clase interna usada para el contenido de equipos
	 * */
	public static class FragmentSeasonTeams extends Fragment {
		private View view = null;
		public ExpandableListView list = null;
		public TeamsExpandableAdapter adapter = null;
		
		public FragmentSeasonTeams() {
			Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_TEAMS);
	        setArguments(args);
		}
		
		public void onDestroy() {
			if (adapter != null) { adapter.clear(); }
			this.adapter = null;
			this.list = null;
			this.view = null;
			super.onDestroy();
		}
		
		/**
		 * The teams header is shown only when the adapter reports season type 0.
		 */
		private void hideHeaderIfNecessary() {
			View v = getView();
			if (v != null && adapter != null) {
				v = v.findViewById(R.id.teamsHeader);
				v.setVisibility(adapter.getSeasonType() == 0 ? View.VISIBLE : View.GONE);
			}
		}
		
		/**
		 * When the list already has rows and the reply is a cache replay, the rows are only
		 * redrawn, so a replay never overwrites shown data. A network reply, or any reply into an
		 * empty list, reloads the adapter.
		 */
		public void setData(JSONObject data, int id, int currentFragmentId) {
			if (adapter != null) {
				if (list.getCount() != 0 && id != JSON_SEASON_INFO) {
					adapter.notifyDataSetChanged();
				} else {
					adapter.addAll(list, data);
					if (currentFragmentId == FRAGMENT_TEAMS) {
						adapter.notifyDataSetChanged();
					}
					if (Application.debug) Log.d("debug", "debug: teams list loaded");
					hideHeaderIfNecessary();
					// On first load, groups with "ex" 1 (the default) are expanded. The search for
					// the first two highlighted teams runs only when there are several groups. A
					// match in group i stores i - 1000, which is negative while there are fewer
					// than 1000 groups. The search stops at the first match inside an expanded
					// group; without one, the last matching group wins. Example: teams in group 1
					// (expanded) and group 3 (not) select group 1; a single match in unexpanded
					// group 2 gives -998, selecting and expanding group 2.
					if (adapter.firstLoad) {
						try {
							int hlg = 0;
							int t1 = 0;
							int t2 = 0;
							int hl2 = 0;
							if (adapter.getGroupCount() > 1 && adapter.highLight != null) {
								hlg = adapter.highLight.size();
							}
							if (hlg > 0) {
								t1 = adapter.highLight.get(0);
							}
							if (hlg > 1) {
								t2 = adapter.highLight.get(1);
							}
							// Preexpandir primer o primeros equipos destacados
							hl2 = hlg;
							for (int i = 0; i < adapter.getGroupCount(); i++) { 
								boolean expand = ((JSONObject) adapter.getGroup(i)).optInt("ex", 1) == 1;
								if (expand) {
									list.expandGroup(i);
								}
								if (hl2 > 0) {
									for (int j = 0; j < adapter.getTeamCount(i); j++) {
										int id_equipo = ((JSONObject) adapter.getChild(i, j)).optInt("id");
										if (id_equipo == t1 || id_equipo == t2) {
											// Marcar el grupo restando 1000 (negativo = encontrado)
											hlg = i - 1000; 
											if (expand) {
												hl2 = hlg;
											}
											break;
										}
									}
								}
							}
							if (hl2 < 0) { hlg = hl2; }
							// Saltar al primero de ellos
							if (hlg < 0) {
								list.setSelectedGroup(hlg + 1000);
								list.expandGroup(hlg + 1000);
							}
						} catch (Exception e) {
							// On any failure every group is expanded instead.
							e.printStackTrace();
							// Expandir todos
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								list.expandGroup(i);
							}
						}
					}
					// Clearing the flag keeps later reloads from resetting the user's expansion.
					adapter.firstLoad = false;					
				}
			}
		}
		public void addHighlight(int team_id) {
			if (adapter != null) {
				adapter.addHighlight(team_id);
			}
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup p = (ViewGroup) view.getParent();
					p.removeView(view);
				}
				return view;
			}
			view = inflater.inflate(R.layout.season_teams, container, false);
			adapter = new TeamsExpandableAdapter();
			adapter.initialize(getActivity());

			list = (ExpandableListView) view.findViewById(R.id.lvEquiposEx);
			list.setAdapter(adapter);
			// A child click opens TeamInfo with that team's JSON; returning false leaves the
			// default click handling in place.
			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					TeamsExpandableAdapter adapter = (TeamsExpandableAdapter) parent.getExpandableListAdapter();
					JSONObject json = (JSONObject) adapter.getChild(groupPosition, childPosition);
					if (json != null) {
						Context c = parent.getContext();
						Intent i = new Intent(c, TeamInfo.class);
						i.putExtra("com.zennoria.soccer.team.JSON_TEAM_DATA", json.toString());
						c.startActivity(i);
					}
					return false;
				}
			});
			((SeasonInfo) getActivity()).updateCurrent(true);	
			return view;
		}
		
	}
	
	/**
	 * Clase interna usada para el contenido de partidos
	 * */
	public static class FragmentSeasonMatches extends Fragment {
		private View view = null;
		public ExpandableListView list = null;
		public MatchesExpandableAdapter adapter = null;
	
		public FragmentSeasonMatches() {
			Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_MATCHES);
	        setArguments(args);
		}
		
		public void onDestroy() {
			if (adapter != null) { adapter.clear(); }
			this.adapter = null;
			this.list = null;
			this.view = null;
			super.onDestroy();
		}
		
		/**
		 * Same rule as the teams fragment: a cache replay into a non-empty list only redraws. A
		 * cache fill also sets firstLoad on the adapter.
		 */
		public void setData(JSONObject jObjectPartidos, int id) {
			if (adapter != null) {
				if (list.getCount() != 0 && id != JSON_SEASON_INFO) {
					adapter.notifyDataSetChanged();
				} else {
					adapter.addAll(jObjectPartidos);
					if (id == JSON_SEASON_INFO_DIRECT) { adapter.firstLoad = true; }
				}
			}
		}
		
		public void addHighlight(int team_id) {
			if (adapter != null) {
				adapter.addHighlight(team_id);
			}
		}
		   
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) {
					ViewGroup p = (ViewGroup) view.getParent();
					p.removeView(view);
				}
				return view;
			}
			view = inflater.inflate(R.layout.season_matches, null);
			adapter = new MatchesExpandableAdapter();
			adapter.initialize(getActivity());
			adapter.setIdContext(3);
			list = (ExpandableListView) view.findViewById(R.id.lvPartidosEx);
			adapter.setParent(list);
			list.setAdapter(adapter);
			list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					MatchesExpandableAdapter a = (MatchesExpandableAdapter) parent.getExpandableListAdapter();
					a.itemClick(groupPosition, childPosition);
					return false;
				}
			});
			((SeasonInfo) getActivity()).updateCurrent(true);
			return view;
		}
	}
	
	/* Adaptador filtros */
	private class FilterTeamsAdapter extends BaseAdapter {
		/**
		 * items holds the rows currently listed, all teams or one group's teams. selected caches
		 * the filter string for getView and is reset to null whenever the selection changes.
		 */
		private String[] items;
		private Boolean allSelected = false;
		private String selected = null;
		private String season = null;
		
		public FilterTeamsAdapter() {
			// Relies on arrayEquipos being loaded, which the dialog checks before building this
			// adapter.
			items = arrayEquipos;
		}

		private View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row tag holds the team code set in getView.
				boolean isSelected = switchTeamFiltered((String) v.getTag());
				((ImageView) v.findViewById(R.id.teamSelected)).setImageResource(isSelected 
						? R.drawable.ic_check_on : R.drawable.ic_check_off);
				selected = null;
			}
		};
		
		public void setSeason(String seasonId) {
			if (season == null || !season.equals(seasonId)) {
				String sel = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
				if (seasonId.equals("0")) {
					items = arrayEquipos;
					allSelected = sel.replaceAll("[^t]", "").length() == items.length;
				} else {
					int selCount = 0;
					String s = "@" + seasonId + "@";
					ArrayList<String> filteredResult = new ArrayList<String>();
					for (int i = 0; i < arrayEquipos.length; i++) {
						String[] team = arrayEquipos[i].split("\\|");
						if (team[3].indexOf(s) >= 0) {
							filteredResult.add(arrayEquipos[i]);
							if (sel.indexOf(team[1]) >= 0) { // selected
								selCount++;
							}
						}
					}
					items = filteredResult.toArray(new String[0]);
					allSelected = selCount == items.length;
				}
				this.notifyDataSetChanged();
			}
		}
		
		/**
		 * Toggles exactly the listed teams whose selected state equals allSelected. When all are
		 * selected each is removed; otherwise each unselected one is added. The flag then flips.
		 */
		public Boolean switchSelectAll() {
			String sel = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
			for (int i = 0; i < items.length; i++) {
				String[] team = items[i].split("\\|");
				if ((sel.indexOf(team[1]) >= 0) == allSelected) {
					switchTeamFiltered(team[1]);
				}
			}
			allSelected = !allSelected;
			selected = null;
			notifyDataSetChanged();
			return allSelected;
		}
		
		public Boolean isAllSelected() {
			return allSelected;
		}

		private String getSeasonName(String[] seasonAux) {
			String str = null;
			if (arrayGrupos != null && arrayGrupos.length > 2) {
				String sid = seasonAux[seasonAux.length - 1]; 
				for (int i = 0; i < arrayGruposId.length; i++) {
					if (arrayGruposId[i].equals(sid)) {
						return arrayGrupos[i];
					}
				}
			} 
			return str;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.common_dialog_list_item, null);
			}
			// The filter string is read once and reused until a toggle resets it.
			if (selected == null) {
				selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
			}
			String[] team = items[position].split("\\|");
			String id = team[1];
			((ImageView) convertView.findViewById(R.id.teamSelected)).setImageResource(selected.indexOf(id) >= 0 
					? R.drawable.ic_check_on : R.drawable.ic_check_off);
			// The third field is parsed as an int for the shield picture; a non-numeric value
			// would throw here.
			SoccerUtils.setImageViewTeamPicture((ImageView) convertView.findViewById(R.id.teamShield), null, Integer.valueOf(team[2]), 1);
			((TextView) convertView.findViewById(R.id.teamName)).setText(team[0]);
			String seasonName = getSeasonName(team[3].split("\\@"));
			View sn = convertView.findViewById(R.id.teamSubtitle);
			if (seasonName != null && !seasonName.equals("")) {
				sn.setVisibility(View.VISIBLE);
				((TextView) sn).setText(seasonName);
			} else {
				sn.setVisibility(View.GONE);
			}
			convertView.setTag(id);
			convertView.setOnClickListener(itemClick);
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}	
	
		@Override
		public Object getItem(int position) {
			return items[position];
		}
		
		@Override
		public int getCount() {
			return items.length;
		}
	}
	
	/* Adaptador spinner filtros */
	private class FilterSpinnerAdapter extends ArrayAdapter<String> {
		public FilterSpinnerAdapter(Context context, int resource,
				String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each spinner row gets the dialog list-item background on top of ArrayAdapter's
			// default text view.
			View v = super.getView(position, convertView, parent);
			v.setBackgroundResource(R.drawable.common_dialog_list_item);
			return v;
		}
		
	}
}
