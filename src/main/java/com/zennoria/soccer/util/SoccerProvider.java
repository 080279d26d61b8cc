/*
 * Fetches soccer data from a remote PHP endpoint and loads it into list adapters. Each public sync
 * method stores an action code and the adapter or listener that should get the data. A private
 * download method then builds the query URL, shows a progress bar and starts a GetURLContents task
 * with that code. When the task reports back through onTaskComplete, the code picks how the JSON
 * text is parsed and loaded into the stored target, hides progress and resets the action to none.
 * Only one action, adapter, expandable adapter, list view and listener are held at a time, so each
 * sync call replaces the targets of the one before.
 */
package com.zennoria.soccer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.adapter.MatchCommentaryAdapter;
import com.zennoria.soccer.adapter.MatchLineUp2Adapter;
import com.zennoria.soccer.adapter.MatchPlayerStatsAdapter;
import com.zennoria.soccer.adapter.PlayerMatchStatsAdapter;
import com.zennoria.soccer.adapter.PlayersExpandableAdapter;
import com.zennoria.soccer.adapter.SeasonsExpandableAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.net.URI;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerProvider implements AsyncTaskListener {

	// Soccer data
	public static final String MAIN_SEASON_FILTER_SELECTED = "season_filter_selected_";
	/**
	 * Action codes double as task ids: the current one is passed to GetURLContents.execute, and
	 * onTaskComplete switches on the same values to decide how to load the result.
	 */
	private final int ACTION_NONE			= 0;
	private final int ACTION_SHOW_ACTIVITY	= 1;
	private final int ACTION_SYNC_MATCHES	= 2;
	private final int ACTION_SYNC_PLAYER_MATCHES	= 3;
	private final int ACTION_SYNC_TEAM_MATCHES	= 5;
	private final int ACTION_SYNC_SEASONS	= 6;
	private final int ACTION_SYNC_MPS		= 7;
	private final int ACTION_SYNC_TEAMS		= 9;
	private final int ACTION_SYNC_TEAM_PLAYERS = 10;
	private final int ACTION_SYNC_PMS		= 11;
	private final int ACTION_SYNC_LIVE_MATCHES = 13;
	private final int ACTION_SYNC_MATCH_COMMENTARY = 16;
	private final int ACTION_SYNC_MATCH_LINEUP_2 = 17;
	private final int ACTION_SYNC_CURRENT_MATCHES = 19;
	private final int ACTION_SYNC_UPDATE_MATCHES	= 20;
	private final int ACTION_SYNC_DAY_MATCHES	= 22;
	/**
	 * Base for generic JSON requests: syncJSON adds the caller's type to it and onTaskComplete
	 * subtracts it again, so type 4 travels as 1000004 and comes back to the listener as 4.
	 */
	public final int ACTION_SYNC_JSON = 1000000;
	/**
	 * Static, so a URL read from preferences in any constructor, or set through setBaseURL, is
	 * shared by every instance and by getURLFavSeasons.
	 */
	public static String baseURL		= "http://203.0.113.10/~soccer/soccer";
	/**
	 * Derived from baseURL at class load and again in the constructor; setBaseURL does not rebuild
	 * it.
	 */
	public static String shieldsURL	= baseURL + "/shields";
	
	private Context		context;
	/**
	 * Progress bars found by getProgress and cached; matchProgress is only set when the match
	 * progress container is visible at lookup time.
	 */
	private View		matchProgress;
	private View		abProgress;
	/**
	 * Action of the request in flight, reset to ACTION_NONE after each result is handled.
	 */
	private int			action;
	private SoccerDBUtil dbu;
	/**
	 * Task for the latest download, replaced on every download and used by cancel.
	 */
	private GetURLContents guc;
	/**
	 * When non-null, showActivity replays this text instead of downloading.
	 */
	private String 		JSONMatches;
	/**
	 * Target of the stats, commentary and line-up syncs; the match, season, team and player syncs
	 * use exAdapter and exListView instead.
	 */
	private BaseAdapter adapter;
	private SoccerExpandableAdapter exAdapter;
	private ExpandableListView	exListView;
	
	public static String JSON_DATA	   = "com.zennoria.soccer.JSON_DATA";
	public static String USER		   	= "com.zennoria.soccer.USER";
	public static String PASS		   	= "com.zennoria.soccer.PASS";
	public static String OPTION_FINISH_CONTEXT	= "com.zennoria.soccer.FINISH_CONTEXT";
	public static String OPTION_FINISH_NOTIFY	= "com.zennoria.soccer.FINISH_NOTIFY";
	/**
	 * Offset of the device's default zone from UTC in seconds, for example 7200 for a zone two
	 * hours ahead, evaluated at an instant shifted forward by London's current offset in
	 * milliseconds. Computed once per instance and sent as the off parameter.
	 */
	public final int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis() + 
			TimeZone.getTimeZone("Europe/London").getOffset(System.currentTimeMillis()))/1000;
	
	private JSONAsyncActivity jsonActivity;
	
	/**
	 * If a url preference is present it replaces the shared baseURL, and shieldsURL is rebuilt
	 * from it; if reading preferences throws, the previous URL stays and only a debug log is
	 * written.
	 */
	public SoccerProvider(Context cx, Bundle options) {
		action = ACTION_NONE;
		context = cx;
		dbu = new SoccerDBUtil(cx);
		try {
			SharedPreferences prefs = SoccerUtils.getPreferences(cx);
			baseURL = prefs.getString("url", baseURL);
			shieldsURL = baseURL + "/shields";
		} catch (Exception e) {
			if (Application.debug) Log.d("debug", "no preferences");
		}
	}
	
	/**
	 * Looks up the bars inside the activity header. Any exception, such as a context that is not
	 * an Activity or a missing header, is swallowed and null is returned, which makes
	 * startProgress and endProgress do nothing. The value returned is always abProgress;
	 * matchProgress is filled in as a side effect.
	 */
	private View getProgress () {
		View ret = null;
		try {
			View abContainer = ((Activity)this.context).findViewById(R.id.activityHeader);
			if (abProgress == null) 
				abProgress = abContainer.findViewById(R.id.abProgressBar);
			// Once found, matchProgress stays cached even if its container is hidden later.
			if (matchProgress == null) {
				abContainer = abContainer.findViewById(R.id.matchProgressContainer);
				if ((abContainer == null) || (abContainer.getVisibility() != View.VISIBLE))
					matchProgress = null;
				else matchProgress = abContainer.findViewById(R.id.matchProgressBar);
			}
			ret = abProgress;
		} catch (Exception e) {
		}
		return ret;
	}


	
	/**
	 * Drops the references to views, adapters and the listener, and finalizes the download task
	 * and the database helper.
	 */
	@Override
	public void finalize () {
		context = null;
		matchProgress = null;
		abProgress = null;
		if (guc != null) guc.finalize();
		guc = null;
		if (dbu != null) dbu.finalize();
		dbu = null;
		JSONMatches = null;
		adapter = null;
		exAdapter = null;
		exListView = null;
		jsonActivity = null;
	}

	/**
	 * Changes the URL for all instances; shieldsURL is left as it was.
	 */
	public void setBaseURL (String url) {
		baseURL = url;
	}
	
	public String getBaseURL () {
		return baseURL;
	}
	
	private void setAction (int action) {
		this.action = action;
	}
	
	private int getAction () {
		return action;
	}
	
	/**
	 * Shows a spinner only when the activity's wait view is absent or hidden. The match bar is
	 * preferred over the header bar when it was found.
	 */
	private void startProgress() {
		if ((this.getProgress() == null) || (this.context == null))
			return;
			View waitView = ((Activity)this.context).findViewById(R.id.waitView);
			if ((waitView == null) || (waitView.getVisibility() != View.VISIBLE)) {
			if (matchProgress != null) matchProgress.setVisibility(View.VISIBLE);
			else abProgress.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Hides both bars, whichever one startProgress showed.
	 */
	private void endProgress() {
		if (this.getProgress() == null)
			return;
		
		abProgress.setVisibility(View.GONE);
		if (matchProgress != null) matchProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the favourite-seasons URL from the shared base; tokens are appended as given, without
	 * encoding.
	 */
	public static String getURLFavSeasons (String tokens ) {
		return SoccerProvider.baseURL + "/data" + "_317.php?s=fvs&fav=" + tokens;
	}
	
	/**
	 * Every download method keeps the same order: build the URL, store the new task in guc, show
	 * progress, then execute with the current action so the result can be routed back.
	 */
	private void downloadMatchPlayerStats (int idMatch) {
		String url = baseURL + "/data" + "_317.php?s=mps&m=";
		url += idMatch;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());	
	}
	
	private void downloadPlayerMatchStats (int idPlayer) {
		String url = baseURL + "/data" + "_317.php?s=pms&p=";
		url += idPlayer;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());	
	}
	
	/**
	 * The off and ic parameters carry the time zone offset and the ISO code from SoccerUtils.
	 */
	private void downloadMatches (int ss, Boolean current) {
		String url = baseURL + "/data_317.php?s=m&ss=" + ss +
				"&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context);
		guc = new GetURLContents(this, url);
		startProgress();		
		guc.execute(getAction());
	}
	
	private void downloadPlayerMatches (int idPlayer) {
		String url = baseURL + "/data_317.php?s=pm&p=" + idPlayer;
		guc = new GetURLContents(this, url);
		startProgress();		
		guc.execute(getAction());
	}
	
	private void downloadTeamMatches (int ss, int st, Boolean current) {
		String url = baseURL + "/data_317.php?s=tm&t=" + String.valueOf(st) + "&ss=" + ss +
				"&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context);
		guc = new GetURLContents(this, url);
		startProgress();		
		guc.execute(getAction());	
	}
	
	private void downloadSeasons (String isocod) {
		String url = baseURL + "/data_317.php?s=s&ic=" + isocod;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());		
	}
	
	// download teams for a season
	private void downloadTeams (int ss) {
		// Season filter saved under season_filter_selected_ plus the season id, for example
		// season_filter_selected_12 for ss 12; it stays empty when missing or when preferences
		// cannot be read.
		String sfs = "";
		try {
			SharedPreferences sPref = SoccerUtils.getPreferences(context);
			sfs = sPref.getString(MAIN_SEASON_FILTER_SELECTED + ss, "");
		} catch (Exception e) {
        	e.printStackTrace();
		}
		String url = baseURL + "/data_317.php?s=t&ss=" + String.valueOf(ss) + "&sfs=" + sfs;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());
	}
	
	private void downloadTeamPlayers (int st, int ss) {
		String url = baseURL + "/data_317.php?s=tp&t=" + st + "&ss=" + ss;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());
	}
	
	// download matches for a date
	private void downloadDayMatches (String date, Boolean currentMatches) {
		// Bookmark ids are sent only when the view_bells preference is on; otherwise the ids
		// parameter is left empty.
		Boolean bookmarks = false;
		try {
			SharedPreferences sPref = SoccerUtils.getPreferences(context);
			bookmarks = sPref.getBoolean("view_bells", false);
		} catch (Exception e) {
        	e.printStackTrace();
		}
		// fvt and oct carry the favourite and hidden seasons from the database; ol is 1 when
		// currentMatches is true and 0 otherwise.
		String url = baseURL + "/data_317.php?s=dm" + 
				"&d=" + date +
				"&fvt=" + dbu.getFavouriteSeasons() + "&oct=" + dbu.getHiddenSeasons() +
				"&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context) +
				(currentMatches ? "&ol=1" : "&ol=0") +
				"&ids=" + (bookmarks ? dbu.getBookmarksToFilter() : "");
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());
	}
	
	private void downloadLiveMatches (Boolean onlyLive, int ss, int st) {
		Boolean bookmarks = false;
		String sfs = "";
		try {
			SharedPreferences sPref = SoccerUtils.getPreferences(context);
			bookmarks = sPref.getBoolean("view_bells", false);
			// A season id of zero or less, as passed by syncCurrentMatches, leaves sfs empty.
			if (ss <= 0)
				sfs = "";
			else sfs = sPref.getString(MAIN_SEASON_FILTER_SELECTED + ss, "");
		} catch (Exception e) {
        	e.printStackTrace();
		}
		String url = baseURL + "/data_317.php?s=lm" +
				"&ss=" + ss + "&t=" + st +
				"&fvt=" + dbu.getFavouriteSeasons() + "&oct=" + dbu.getHiddenSeasons() +
				(onlyLive ? "&ol=1" : "&ol=0") +
				"&off=" + timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(context) +
				"&ids=" + (bookmarks ? dbu.getBookmarksToFilter() : "") + 
				"&sfs=" + sfs;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());		
	}
	
	private void downloadMatchCommentary (int idMatch) {
		String url = baseURL + "/data_317.php?s=mc&m=";
		url += idMatch;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());	
	}
	
	private void downloadMatchLineUp2 (int idMatch) {
		String url = baseURL + "/data_317.php?s=mlu2&m=";
		url += idMatch;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());	
	}
	
	/**
	 * The query is appended after the question mark unchanged, so the caller must pass an already
	 * encoded query string.
	 */
	private void downloadJSON (String query) {
		String url = baseURL + "/data_317.php?" + query;
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());
	}
	
	
	private void downloadJSONURL (String relativeURL) {
		String url = baseURL + "/" + relativeURL;
		String [] token = url.split("/");
		String path = "";
		for (int i=3; i<token.length; i++) path += ("/" + token[i]); 
		try {
		    // rebuild the URL so the path gets escaped, keeping the query separator
		    URI uri = new URI(token[0].replace(":", ""),token[2], path, null);
		    // The path-quoting constructor turns the question mark into %3F, so the replace
		    // restores the query separator.
		    url = uri.toURL().toString().replace("%3F", "?");
		} catch (Exception e) {
			// If building the URI throws, the request goes out with the unescaped URL.
			if (Application.debug) Log.d("debug", "debug: downloadJSONURL() " + e);
	    }
		guc = new GetURLContents(this, url);
		startProgress();
		guc.execute(getAction());
	}
	
	/**
	 * Downloads matches for season ss unless JSON text is already held, in which case that text is
	 * replayed through onTaskComplete; the ACTION_SHOW_ACTIVITY branch loads nothing either way.
	 */
	public void showActivity (int ss) {
		this.setAction(ACTION_SHOW_ACTIVITY);
		if (JSONMatches == null) this.downloadMatches(ss, true);
		else this.onTaskComplete(getAction(), "", JSONMatches);
	}
	
	@Override
	public void onTaskComplete(int taskId, String url, String result) {
		
		// A null result for an ordinary action only clears progress and the action. Generic JSON
		// requests carry on so that their listener is told of the failure.
		if ((result == null) && (taskId < ACTION_SYNC_JSON)) {
			endProgress();
			setAction(ACTION_NONE);
			return;
		}
		
		endProgress();
		
		switch (taskId) {
		case ACTION_SHOW_ACTIVITY:
			break;
		case ACTION_SYNC_MATCHES: 
			try {
				JSONObject j = new JSONObject(result);
				exAdapter.addAll(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;	
		case ACTION_SYNC_PLAYER_MATCHES:
			try {
				JSONObject j = new JSONObject (result);
				exAdapter.addAll(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;		
		case ACTION_SYNC_TEAM_MATCHES:
			try {
				JSONObject j = new JSONObject (result);
				exAdapter.addAll(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;	
		case ACTION_SYNC_SEASONS: 
			if (exAdapter != null) {
				try {
					SeasonsExpandableAdapter _adapter = (SeasonsExpandableAdapter) exAdapter;
					// The group count before reloading tells whether this is the first load; all
					// groups are expanded only then, so later refreshes leave expansion as it is.
					int gCount = _adapter.getGroupCount();
					_adapter.initialize(context);
					_adapter.addAll(new JSONArray(result));
					_adapter.notifyDataSetChanged();
					if (gCount == 0) {
						int count = _adapter.getGroupCount();
				        for (int i = 0; i < count; i++) { 
				        	exListView.expandGroup(i); 
				        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;		
		case ACTION_SYNC_TEAMS:
			if (exAdapter != null) {
				try {
					TeamsExpandableAdapter _adapter = (TeamsExpandableAdapter) exAdapter;
					_adapter.addAll(exListView, new JSONObject(result));
					// firstLoad lets all groups expand only on the first result for this adapter;
					// the adapter is refreshed only while the list is on screen.
					if (_adapter.firstLoad) {
						int count = _adapter.getGroupCount();
				        for (int i = 0; i < count; i++) { 
				        	exListView.expandGroup(i); 
				        }
					}
					_adapter.firstLoad = false;
					if (exListView.isShown())
						_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;	
		case ACTION_SYNC_TEAM_PLAYERS:
			if (exAdapter != null) {
				try {
					PlayersExpandableAdapter _adapter = (PlayersExpandableAdapter) exAdapter;
					_adapter.initialize(context);
					_adapter.addAll(new JSONArray(result));
					_adapter.notifyDataSetChanged();
					// Only the last group is expanded, and only if there is one.
					if (_adapter.getGroupCount() > 0)
						exListView.expandGroup(_adapter.getGroupCount()-1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case ACTION_SYNC_MPS:
			if (adapter != null) {
				try {
					MatchPlayerStatsAdapter _adapter = (MatchPlayerStatsAdapter) adapter;
					// Clearing first makes each result replace the earlier rows rather than add to
					// them.
					_adapter.clear();
					_adapter.addAll(new JSONArray(result));
					_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case ACTION_SYNC_PMS:
			if (adapter != null) {
				try {
					PlayerMatchStatsAdapter _adapter = (PlayerMatchStatsAdapter) adapter;
					_adapter.clear();
					_adapter.addAll(new JSONArray(result));
					_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// These results go through updAll, unlike the addAll of the branch below.
		case ACTION_SYNC_LIVE_MATCHES: case ACTION_SYNC_UPDATE_MATCHES:
			if (exAdapter != null) {
				try {
					exAdapter.updAll(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case ACTION_SYNC_CURRENT_MATCHES: case ACTION_SYNC_DAY_MATCHES:
			try {
				exAdapter.addAll(new JSONObject(result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;	
		// Commentary is handed to the adapter as raw text, not parsed here.
		case ACTION_SYNC_MATCH_COMMENTARY:
			((MatchCommentaryAdapter)adapter).addAll(result);
			break;	
		case ACTION_SYNC_MATCH_LINEUP_2:
			// Any exception is caught here, not just JSON errors, so a failed cast is also only
			// printed.
			try {
			((MatchLineUp2Adapter)adapter).addAll(new JSONArray(result));
			} catch (Exception e) {
				e.printStackTrace();				
			}
			break;	
		default: 
			// Generic requests get their type back with the base removed; a null result goes to
			// onJSONFailed together with the requested URL.
			if (taskId >= ACTION_SYNC_JSON) 
				try {
					if (result != null)
						jsonActivity.onJSONRetrieved (taskId - ACTION_SYNC_JSON, result);
					else jsonActivity.onJSONFailed (taskId - ACTION_SYNC_JSON, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		// Runs after every handled result, then frees the provider for the next action.
		System.gc();
		setAction(ACTION_NONE);
		
	}
	
	/**
	 * Needs a download to have been started, since guc is null until then.
	 */
	public void cancel () {
		guc.cancel();
	}
	
	public void saveMatches () {
		
	}
	
	public void removeMatches () {
		
	}

	
	/**
	 * Sync methods set the action before downloading because the download passes getAction() to
	 * the task; they also store the target adapter, replacing any earlier one.
	 */
	public void syncMatchPlayerStats (MatchPlayerStatsAdapter _adapter, int idMatch) {
		this.setAction(ACTION_SYNC_MPS);
		adapter = _adapter;
		downloadMatchPlayerStats (idMatch);
	}
	
	public void syncPlayerMatchStats (PlayerMatchStatsAdapter _adapter, int idPlayer) {
		this.setAction(ACTION_SYNC_PMS);
		adapter = _adapter;
		downloadPlayerMatchStats (idPlayer);
	}
	
	public void syncMatches (SoccerExpandableAdapter _adapter, ExpandableListView lv, int ss, Boolean current) {
		this.setAction(ACTION_SYNC_MATCHES);
		exAdapter = _adapter;
		exListView = lv;
		downloadMatches (ss, current);
	}
	
	public void syncPlayerMatches (SoccerExpandableAdapter adapter, ExpandableListView lv, int idPlayer) {
    	this.setAction(ACTION_SYNC_PLAYER_MATCHES);
    	exAdapter = adapter;
    	exListView = lv;
    	downloadPlayerMatches (idPlayer);
	}
	
	public void syncTeamMatches (SoccerExpandableAdapter adapter, ExpandableListView lv, int ss, int st, Boolean current) {
    	this.setAction(ACTION_SYNC_TEAM_MATCHES);
    	exAdapter = adapter;
    	exListView = lv;
    	downloadTeamMatches (ss, st, current);
	}
	
	public void syncSeasons (SoccerExpandableAdapter adapter, ExpandableListView lv, String i_cod) {
		this.setAction(ACTION_SYNC_SEASONS);
		exAdapter = adapter;
		exListView = lv;
		downloadSeasons (i_cod);
	}
	
	public void syncTeams (TeamsExpandableAdapter adapter, ExpandableListView lv, int ss) {
		this.setAction(ACTION_SYNC_TEAMS);
		exAdapter = adapter;
		exListView = lv;
		downloadTeams (ss);
	}	

	public void syncTeamPlayers (PlayersExpandableAdapter adapter, ExpandableListView lv, int st, int ss) {
		this.setAction(ACTION_SYNC_TEAM_PLAYERS);
		exAdapter = adapter;
		exListView = lv;
		downloadTeamPlayers (st, ss);
	}	
	
	public void syncLiveMatches (SoccerExpandableAdapter adapter, ExpandableListView lv, int ss, int st) {
		this.setAction(ACTION_SYNC_LIVE_MATCHES);
		exAdapter = adapter;
		exListView = lv;
		downloadLiveMatches (true, ss, st);
	}
	
	public void syncDayMatches (SoccerExpandableAdapter adapter, ExpandableListView lv, String date, Boolean currentMatches) {
		// When currentMatches is true the result is treated as live matches and merged with updAll
		// instead of loaded with addAll.
		this.setAction(currentMatches ? ACTION_SYNC_LIVE_MATCHES : ACTION_SYNC_DAY_MATCHES);
		exAdapter = adapter;
		exListView = lv;
		downloadDayMatches (date, currentMatches);
	}
	
	/**
	 * includeFin is inverted into onlyLive, so true sends ol=0; season 0 leaves sfs empty and team
	 * 0 is sent as t=0.
	 */
	public void syncCurrentMatches (SoccerExpandableAdapter adapter, ExpandableListView lv, Boolean includeFin) {
		this.setAction(ACTION_SYNC_CURRENT_MATCHES);
		exAdapter = adapter;
		exListView = lv;
		downloadLiveMatches (!includeFin, 0, 0);
	}
	
	public void syncMatchCommentary (MatchCommentaryAdapter _adapter, int idMatch) {
		this.setAction(ACTION_SYNC_MATCH_COMMENTARY);
		adapter = _adapter;
		downloadMatchCommentary (idMatch);
	}
	
	public void syncMatchLineUp2 (MatchLineUp2Adapter _adapter, int idMatch) {
		this.setAction(ACTION_SYNC_MATCH_LINEUP_2);
		adapter = _adapter;
		downloadMatchLineUp2 (idMatch);
	}	
	
	/**
	 * A negative type gives an id below the base, so the result never reaches the listener.
	 */
	public void syncJSON (JSONAsyncActivity listener, int type, String query) { 
		this.setAction(ACTION_SYNC_JSON + type);
		jsonActivity = listener;
		downloadJSON(query);
	}	
	
	/**
	 * Unlike syncJSON, url is a path relative to baseURL, and downloadJSONURL escapes it.
	 */
	public void syncJSONURL (JSONAsyncActivity listener, int type, String url) { 
		this.setAction(ACTION_SYNC_JSON + type);
		jsonActivity = listener;
		downloadJSONURL(url);
	}
	
}
