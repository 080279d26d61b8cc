/*
 * Runs a chain of numbered startup jobs before opening the next screen. The chain starts with a
 * disclaimer and a theme prompt, then gets one startup JSON object, either replayed from a
 * preference cache under 24 hours old or fetched from the server. Later jobs apply parts of that
 * object: the server URL, a version check, the default and hidden seasons, favourite and top
 * seasons, a notice message and a language prompt. doNextJob advances currentJob and hands each
 * job to onJSONRetrieved, which handles it and calls doNextJob again, so the chain runs straight
 * through until a dialog pauses it and that dialog's button resumes it. Failures either rerun the
 * same job by stepping currentJob back or set stopJobs to halt the chain.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.PushService;
import com.zennoria.soccer.util.SoccerNotifications;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loader extends Activity implements JSONAsyncActivity {
	public static final String ACTION_SHOW_MATCH = "com.zennoria.soccer.loader.SHOW_MATCH";
	public static final String JSON_MATCH_DATA = "com.zennoria.soccer.loader.JSON_MATCH_DATA";
	public static final String PREF_STARTUP_TIME = "startup_time";

	private SharedPreferences preferences;
	private final String PREF_LOAD_TIMES = "load_times";
	private final String PREF_STARTUP_DATA = "startup_data";
	private final String PREF_STARTUP_VERSION = "startup_version";

	private SoccerProvider provider;

	private SoccerDBUtil dbu;
	private TextView message;
	private View progress;

	private String installer;

	/**
	 * Job ids in run order. doNextJob steps currentJob up by one through them and also uses it to
	 * index jobMessages, so reordering these changes both the run order and the label shown.
	 */
	private final int JOB_DISCLAIMER = 0;
	private final int JOB_THEME = 1;
	private final int JOB_GET_URL = 2;
	private final int JOB_CHECK_VERSION = 3;
	private final int JOB_GET_DEFAULT_SEASON = 4;
	private final int JOB_GET_DEFAULT_HIDDEN = 5;
	private final int JOB_GET_START_UP = 6;
	private final int JOB_GET_MESSAGES = 7;
	private final int JOB_GET_WHATSNEW = 8;
	private final int JOB_SET_TO_CYRILLIC = 9;
	/**
	 * Parsed startup response, set at JOB_GET_URL from cache or server and read by the later jobs.
	 * It is cleared at the final step after being cached.
	 */
	private JSONObject startup;
	/**
	 * Favourite season whose idc matches the defaultseason2 config, found at JOB_GET_START_UP. It
	 * is null when none matches or the lookup failed, and then the final step does not open
	 * SeasonInfo.
	 */
	private JSONObject jsonDefaultLeague;
	
	/**
	 * One label per job index, plus a trailing empty entry for index 10, the final step reached
	 * after JOB_SET_TO_CYRILLIC.
	 */
	private final String[] jobMessages = {
			"Important note...",
			"Theme picker...",
			" ",
			"Validating version...",
			"Getting default country league...",
			"Tournaments: updating default...",
			"Start up values...",
			"Checking notifications...",
			"Checking what's new...",
			"To cyrillic check...",
			""
		};
	/**
	 * Set by any job that ends the chain. doNextJob then only hides the progress view and returns,
	 * leaving the activity showing its message.
	 */
	private Boolean stopJobs = false;
	/**
	 * -1 means the chain has not started; otherwise this is the index of the job running or
	 * waiting at a dialog.
	 */
	private int currentJob = -1;

	/**
	 * Prepares the screen and shared helpers; the job chain itself starts in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loader);

		if (Application.loaded && Application.debug)
			Log.d("debug", "debug: Application already loaded");

		SoccerUtils.getVersionName(this);
		((TextView) findViewById(R.id.loaderVersion)).setText(Application.getVersion(this));
		findViewById(R.id.loaderProIndicator).setVisibility(Application.proVersion ? View.VISIBLE
				: View.GONE);
		preferences = SoccerUtils.getPreferences(this);

		provider = new SoccerProvider(this, new Bundle());
		dbu = new SoccerDBUtil(this);

		message = (TextView) findViewById(R.id.loaderMessage);
		progress = findViewById(R.id.loaderProgress);

		// first_launch is written only at the final step of a completed chain, so an install that
		// never finished loading still counts as a first launch.
		Application.firstLaunch =  dbu.getConfig("first_launch") == null;
		dbu.clearTable("url_404");

		// Counts loads; the very first load also sets the notification sound option to 2.
		int loadTimes = preferences.getInt(PREF_LOAD_TIMES, 0);
		loadTimes++;
		preferences.edit().putInt(PREF_LOAD_TIMES, loadTimes).commit();
		if (loadTimes == 1)
			preferences.edit().putInt("notifications_sound_option", 2).commit();

		Application.showRating = false;
		if (preferences.getBoolean("push_service", true))
			PushService.actionStart(this);
		else
			PushService.actionStop(this);

		TextView tv = (TextView) findViewById(R.id.loaderLeagues);
		// Background text views are hidden on Froyo. From API 11, where View.setAlpha exists, they
		// are drawn white at 5% opacity.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			tv.setVisibility(View.GONE);
			findViewById(R.id.loaderCountries).setVisibility(View.GONE);
			findViewById(R.id.loaderWords).setVisibility(View.GONE);
		} else {
			tv.setText(Html.fromHtml(getString(R.string.leagues)));
			if (Build.VERSION.SDK_INT >= 11) {
				tv.setTextColor(Color.WHITE);
				tv.setAlpha(0.05f);
				tv = (TextView) findViewById(R.id.loaderCountries);
				tv.setTextColor(Color.WHITE);
				tv.setAlpha(0.05f);
				tv = (TextView) findViewById(R.id.loaderWords);
				tv.setTextColor(Color.WHITE);
				tv.setAlpha(0.05f);
			}
		}
		// Outside debug builds the activity finishes when the package manager reports no installer
		// package. installer is also sent as vi in the startup request.
		if (!Application.debug) {
			installer = getApplicationContext().getPackageManager()
					.getInstallerPackageName(getApplicationContext().getPackageName());
			if (installer == null) {
				finish();
			}
		}
	}

	/**
	 * Starts the chain only while currentJob is -1, so resuming while a dialog waits does not
	 * start a second run.
	 */
	protected void onResume() {
		super.onResume();
		if (currentJob == -1)
			doNextJob();
	}

	private void doNextJob() {
		if (stopJobs) {
			progress.setVisibility(View.INVISIBLE);
			return;
		}

		// When the app was loaded earlier, currentJob becomes -1, which matches no case, so the
		// switch goes straight to the default step and opens the next screen.
		if (Application.loaded)
			currentJob = -1;
		else {
			currentJob++;
			message.setText(jobMessages[currentJob]);
		}

		if (Application.debug)
			Log.d("debug", "debug: loader doNextJob() job=" + currentJob);

		switch (currentJob) {
		case JOB_DISCLAIMER:
			onJSONRetrieved(JOB_DISCLAIMER, "");
			break;
		case JOB_THEME:
			onJSONRetrieved(JOB_THEME, "");
			break;
		case JOB_GET_URL: {
			String favs = dbu.getFavouriteSeasons().trim();
			// An empty stored version, as on a first run, also counts as an update. An update
			// drops the shield cache files and bypasses the cached startup data.
			Boolean appUpdated = !preferences.getString(PREF_STARTUP_VERSION, "")
					.equals(Application.getVersion(this));
			if (appUpdated) {
				SoccerUtils.removeShieldCacheFiles(this);
				if (Application.debug)
					Log.d("debug", "debug: loader removeShieldCacheFiles()");
			}

			// 86400000 ms is 24 hours. Data saved 10 hours ago gives a difference of 36000000,
			// which is under the limit, so the cached JSON is replayed. After repeatLastJob or any
			// failure the saved time is 0, and the difference far exceeds the limit.
			if (!appUpdated
					&& (System.currentTimeMillis() - preferences.getLong(PREF_STARTUP_TIME, 0) < 86400000L)) {
				try {
					String strJson = preferences.getString(PREF_STARTUP_DATA, "");
					if (!strJson.equals("")) {
						JSONObject json = new JSONObject(strJson);
						// fromcache marks replayed data so later steps skip server-only work:
						// storing bookmarks, the start-with-season and cyrillic prompts, and
						// re-caching.
						json.put("fromcache", true);
						// This call runs the following jobs synchronously through doNextJob.
						// Application.loaded is true afterwards only if the whole chain reached
						// the default step without stopping at a dialog; a dialog leaves
						// currentJob past JOB_GET_URL and goes on with the chain itself.
						onJSONRetrieved(currentJob, json.toString());
						if (Application.loaded || currentJob > JOB_GET_URL) {
							if (Application.debug)
								Log.d("debug", "debug: App loaded from cache");
							// Return when the cached run finished or waits at a dialog. Otherwise
							// fall through and fetch the startup data from the server.
							return;
						}
					}
				} catch (Exception e) {
					// Unparsable cached data falls through to the server request below.
					e.printStackTrace();
					startup = null;
				}
			}
			if (Application.debug)
				Log.d("debug", "debug: App loaded from server");
			// Requests the startup object with this activity as listener and JOB_GET_URL as id.
			// The chain resumes when the answer arrives in onJSONRetrieved or onJSONFailed.
			provider.syncJSON(this,
					JOB_GET_URL,
					"s=startup&v=" + Application.getVersion(this) //
							+ "&vt=" + (Application.proVersion ? "p" : "f") //
							+ "&vi=" + installer //
							+ "&fav=" + favs //
							+ "&ic=" + SoccerUtils.getIsoCod(this) //
							+ "&dv=" + Application.getDeviceId(this) //
							+ "&sbk=" + dbu.getSeasonsBookmarked());
			} break;
		case JOB_CHECK_VERSION:
			onJSONRetrieved(JOB_CHECK_VERSION, "");
			break;
		case JOB_GET_DEFAULT_SEASON:
			// Runs only while no default season is stored; otherwise the chain moves straight on
			// to the next job.
			if (dbu.getConfig("defaultseason2") == null)
				onJSONRetrieved(JOB_GET_DEFAULT_SEASON, "");
			else
				doNextJob();
			break;
		case JOB_GET_DEFAULT_HIDDEN:
			// Hidden seasons are applied only on a first launch.
			if (Application.firstLaunch)
				onJSONRetrieved(JOB_GET_DEFAULT_HIDDEN, "");
			else
				doNextJob();
			break;
		case JOB_GET_START_UP:
			onJSONRetrieved(JOB_GET_START_UP, "");
			break;
		case JOB_GET_MESSAGES:
			onJSONRetrieved(JOB_GET_MESSAGES, "");
			break;
		case JOB_GET_WHATSNEW:
			// This job is passed over by advancing at once.
			doNextJob();
			break;
		case JOB_SET_TO_CYRILLIC:
			onJSONRetrieved(JOB_SET_TO_CYRILLIC, "");
			break;
		default:
			// Only server-fetched data is cached, together with its time and the app version.
			// Replayed data keeps the earlier timestamp, so the cache expires 24 hours after the
			// last server fetch.
			if (startup != null && !startup.optBoolean("fromcache", false)) {
				// Cache if from server
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong(PREF_STARTUP_TIME, System.currentTimeMillis());
				editor.putString(PREF_STARTUP_DATA, startup.toString());
				editor.putString(PREF_STARTUP_VERSION, Application.getVersion(this));
				editor.commit();
			}
			progress.setVisibility(View.INVISIBLE);
			startup = null;
			// Marks the app loaded, so a later Loader launch skips the jobs through the check near
			// the top of doNextJob.
			Application.loaded = true;

			Intent intent;
			Bundle extras = getIntent().getExtras();
			// A match payload in the launching intent, as from a notification, takes priority over
			// the default screen.
			String matchData = extras != null ? extras.getString(Loader.JSON_MATCH_DATA) : null;
			if (matchData != null) {
				((Application) getApplication()).cleanUpActivities(false);

				intent = new Intent(this, MatchInfo.class);
				intent.putExtra("com.zennoria.soccer.match.info.FROM_NOTIFICATION", true);
				intent.putExtra("com.zennoria.soccer.match.info.JSON_DATA", matchData.toString());

				// When the payload came with a goal id, a service intent clears that goal's
				// notification.
				if (extras.getString("goal_id") != null) {
					Intent deleteGoal = SoccerNotifications.getGoalDeleteIntent(this,
							extras.getString("goal_id"));
					startService(deleteGoal);
				}
			} else {
				// The default league opens only when the user chose it in askStartWithSeason. Its
				// menu item is 1000000 plus its idc, so idc 42 gives 1000042. A missing idc falls
				// back to Live.
				if (jsonDefaultLeague != null && preferences.getBoolean("start_with_season", false)) {
					try {
						intent = new Intent(this, SeasonInfo.class);
						intent.putExtra("com.zennoria.soccer.season.JSON_SEASON_DATA",jsonDefaultLeague.toString());
						intent.putExtra("com.zennoria.soccer.menufragment.item_selected",	1000000 + jsonDefaultLeague.getInt("idc"));
					} catch (JSONException e) {
						e.printStackTrace();
						intent = new Intent(this, Live.class);
					}
				} else {
					intent = new Intent(this, Matches.class);
					intent.putExtra("com.zennoria.soccer.menufragment.item_selected", 2);
				}
			}
			// Recorded only here, so Application.firstLaunch turns false on the next onCreate.
			dbu.setConfig("first_launch", "n");
			// Match launches start at once. Otherwise the next screen starts after 750 ms, or at
			// once if posting the delayed task throws.
			if (matchData != null) {
				startActivity(intent);
				finish();
			} else
				try {
					final Intent i = intent;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							startActivity(i);
							finish();
						}
					}, 750L);
				} catch (Exception e) {
					startActivity(intent);
					finish();
				}
		}
	}

	/**
	 * Shows the disclaimer unless the user hid it for good or already accepted it for this version
	 * string, so each new version asks again. Returns true when the dialog is shown, and the chain
	 * then waits for its buttons. Cancel finishes the activity; OK stores both choices and calls
	 * doNextJob.
	 */
	private boolean askDisclaimer(final String version) {
		boolean result = false;

		if (!preferences.getBoolean("hidedisclaimer", false)
				&& !preferences.getString("askdisclaimed", "").equals(version)) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View v = getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			final CheckBox cbdsa = (CheckBox) v.findViewById(R.id.dialogDontShowAgain);
			dialog.setView(v, 0, 0, 0, 0);
			v.findViewById(R.id.dialogCancelDisclaimer).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			v.findViewById(R.id.dialogOkDisclaimer).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					preferences.edit().putBoolean("hidedisclaimer", cbdsa.isChecked()).commit();
					preferences.edit().putString("askdisclaimed", version).commit();
					dialog.dismiss();
					doNextJob();
				}
			});
			dialog.show();
			result = true;
		}
		return result;
	}

	/**
	 * Asks for a theme only while none is stored, which the -1 default signals. Each spinner
	 * selection is written as the theme at once, and onNothingSelected stores position 0. OK only
	 * resumes the chain. Returns true when the dialog is shown.
	 */
	private boolean askTheme() {
		boolean result = false;
		final int CURRENT_THEME = preferences.getInt("theme", -1);

		if (CURRENT_THEME < 0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View v = getLayoutInflater().inflate(R.layout.dialog_theme, null);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			Spinner sTheme = (Spinner) v.findViewById(R.id.dialogThemeSpinner);
			dialog.setView(v, 0, 0, 0, 0);

			sTheme.setSelection(0);
			sTheme.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View item, int position, long idx) {
					if (preferences.getInt("theme", -1) != position)
						preferences.edit().putInt("theme", position).commit();
				}

				public void onNothingSelected(AdapterView<?> parent) {
					onItemSelected(parent, null, 0, 0);
				}
			});

			v.findViewById(R.id.dialogOkDisclaimer).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					doNextJob();
				}
			});
			dialog.show();
			result = true;
		}
		return result;
	}

	/**
	 * Reruns the current job: doNextJob's increment undoes the decrement, so 2 becomes 1 and then
	 * 2 again. Zeroing the startup time expires the cache, so a rerun of JOB_GET_URL asks the
	 * server.
	 */
	private void repeatLastJob() {
		currentJob--;
		preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
		doNextJob();
	}

	/**
	 * Steps back so doNextJob repeats the same job, and shows the problems view. Unlike
	 * repeatLastJob, this leaves the startup time as it is.
	 */
	public void onJSONFailed(int id, String url) {
		currentJob--;

		findViewById(R.id.loaderProblems).setVisibility(View.VISIBLE);
		doNextJob();
	}

	/**
	 * Handles a job id with its JSON, which is an empty string for jobs that only read startup.
	 * Each case either returns early to wait on a dialog that resumes the chain, returns after
	 * setting stopJobs, or breaks to the doNextJob call at the end.
	 */
	public void onJSONRetrieved(int id, String json) {
		// A null reply, or a JOB_GET_URL reply that does not start with { and end with }, reruns
		// the job instead of being parsed.
		if (json == null || (id == JOB_GET_URL && (!json.startsWith("{") || !json.endsWith("}")))) {
			try {
				findViewById(R.id.loaderProblems).setVisibility(View.VISIBLE);
			} catch (Exception e) {}

			repeatLastJob();
			return;
		}

		switch (id) {
		case JOB_DISCLAIMER:
			try {
				if (askDisclaimer(Application.getVersion(this)))
					return;
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_THEME:
			try {
				if (askTheme())
					return;
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_GET_URL: {
			try {
				startup = new JSONObject(json);
				// The later jobs read these keys from startup, and a reply missing any of them is
				// fetched again. cl and nst are not checked here, so a missing nst fails later at
				// JOB_GET_START_UP.
				if (!startup.has("gu") || !startup.has("cv") || !startup.has("ntf") || !startup.has("fvs") ||
						!startup.has("top") || !startup.has("dh")) {
					// Missing JSON items, repeat
					repeatLastJob();
					return;
				}

				JSONObject retrieved = startup.getJSONObject("gu");
				if (retrieved.getString("result").equals("ok")) {
					SharedPreferences.Editor pEdit = preferences.edit();
					pEdit.putString("url", retrieved.getString("url"));
					pEdit.commit();
					provider.setBaseURL(retrieved.getString("url"));
				} else {
					message.setText("I'm sorry, can't find servers");
					message.setVisibility(View.VISIBLE);
					stopJobs = true;
				}
				// A positive pro flag switches the app to the pro version for this session and
				// shows the indicator.
				if (startup.optInt("pro", 0) > 0) {
					Application.proVersion = true;
					try {
						findViewById(R.id.loaderProIndicator).setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
				// Bookmarked seasons are stored only from fresh, non-empty server data.
				if (!startup.optBoolean("fromcache", false) && !startup.optString("sbk", "").equals(""))
					dbu.setSeasonsBookmarked(startup.optString("sbk"));

			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		}
		case JOB_CHECK_VERSION:
			try {
				// Any result other than ok disables this version, and the chain stops at the
				// trailing doNextJob.
				if (!startup.getJSONObject("cv").getString("result").equals("ok")) {
					message.setText("Version " + Application.getVersion(this) + " is disabled");
					message.setVisibility(View.VISIBLE);
					stopJobs = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_GET_DEFAULT_SEASON:
			try {
				// An empty or absent cl leaves defaultseason2 unset, so this job runs again on the
				// next launch.
				if (!startup.optString("cl").equals("")) {
					dbu.setConfig("defaultseason2", startup.getString("cl"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_GET_DEFAULT_HIDDEN:
			try {
				// dh is a comma-separated list of season ids, each stored with its position: "5,9"
				// calls setHiddenSeason(5, 0, false) and then (9, 1, false). A non-numeric piece,
				// or an empty dh that splits into one empty piece, throws and stops the chain.
				String[] ids = startup.getString("dh").split(",");
				for (int i = 0; i < ids.length; i++) {
					dbu.setHiddenSeason(Integer.valueOf(ids[i]), i, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_GET_START_UP:
			try {
				JSONObject cachedJSONArray = null;
				// Make json default league available
				try {
					if (Application.firstLaunch)
						cachedJSONArray = startup.getJSONObject("fvs");
					else
						cachedJSONArray = new JSONObject(dbu.getConfig("favseasonjson"));
					if (Application.firstLaunch)
						dbu.setConfig("favseasonjson", cachedJSONArray.toString());
					String defaultSeason = dbu.getConfig("defaultseason2");
					JSONArray ja = cachedJSONArray.getJSONArray("items");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject json2 = ja.getJSONObject(i);
						if (json2.getString("idc").equals(defaultSeason)) {
							jsonDefaultLeague = json2;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					jsonDefaultLeague = null;
				}

				dbu.setConfig("topseasonjson", startup.getJSONArray("top").toString());
				dbu.setNoShield(startup.getString("nst").toString());

				// Only a first launch with fresh server data asks about starting with the season,
				// and askStartWithSeason continues the chain from there.
				if (Application.firstLaunch && !startup.optBoolean("fromcache", false)) {
					askStartWithSeason();
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;

		case JOB_GET_MESSAGES:
			try {
				JSONObject ntf = startup.getJSONObject("ntf");
				String idm = dbu.getConfig("messages");
				// The messages config holds the id of the last notice confirmed, so each notice id
				// is shown until OK is pressed once. Blank text shows nothing and records nothing.
				if (idm != null && idm.equals(ntf.getString("id"))) {
					break;
				} else {
					String mess = ntf.getString("text");
					if (showConfigMessage(mess, getResources().getString(R.string.app_name),
							"messages", ntf.getString("id"))) {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_GET_WHATSNEW:
			try {
				JSONObject jobj = new JSONObject(json);
				String mess = jobj.getString("text");
				if (showConfigMessage(mess,
						"What's new in " + Application.getVersion(this), "whatsnew",
						Application.getVersion(this))) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
			break;
		case JOB_SET_TO_CYRILLIC:
			try {
				// The language prompt is offered only with fresh server data. Every branch of
				// askToCyrillic continues the chain itself.
				if (!startup.optBoolean("fromcache", false)) {
					askToCyrillic();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
				message.setText("Connection failure. Check App updates or retry later.");
				message.setVisibility(View.VISIBLE);
				stopJobs = true;
				return;
			}
		}
		// Reached by every case that neither waits on a dialog nor hit an exception. With stopJobs
		// set, it only hides the progress view.
		doNextJob();
	}

	/**
	 * Shows a non-cancelable notice when mess has non-blank text and returns true. Its OK button
	 * stores val under config key id, which lets callers skip a notice already seen, then resumes
	 * the chain. For null or blank text it returns false and stores nothing.
	 */
	private Boolean showConfigMessage(String mess, String title, final String id,
			final String val) {
		Boolean result;
		if (mess != null && !mess.trim().equals("")) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dbu.setConfig(id, val);
					doNextJob();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(mess);
			builder.setPositiveButton("OK", dialogClickListener);
			builder.setCancelable(false);
			builder.show();
			result = true;
		} else
			result = false;
		return result;
	}

	/**
	 * Offers once, tracked by ask_sws, a two-row choice between the default league and all
	 * matches. Row 0 sets start_with_season, which the final step uses to open SeasonInfo. With no
	 * default league it only marks ask_sws and continues.
	 */
	private void askStartWithSeason() {
		if (!preferences.getBoolean("start_with_season", false)) {
			if (jsonDefaultLeague == null) {
				preferences.edit().putBoolean("ask_sws", true).commit();
				doNextJob();
			} else {
				if (!preferences.getBoolean("ask_sws", false)) {
					preferences.edit().putBoolean("ask_sws", true).commit();
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final View v = getLayoutInflater().inflate(R.layout.common_dialog, null);
					builder.setCancelable(false);
					final AlertDialog dialog = builder.create();
					dialog.setView(v, 0, 0, 0, 0);
					final ListView list = (ListView) v.findViewById(R.id.list);
					// Row 0 shows the default league's name and country flag, and row 1 the
					// all-matches entry with the cint flag. getItem returns null because clicks
					// use only the position.
					list.setAdapter(new BaseAdapter() {
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null)
								convertView = getLayoutInflater().inflate(
										R.layout.country_list_item, null);
							TextView txtLeague = (TextView) convertView
									.findViewById(R.id.countryName);
							ImageView imgFlag = (ImageView) convertView
									.findViewById(R.id.countryFlag);
							if (position == 0) {
								txtLeague.setText(jsonDefaultLeague.optString("nombre"));
								imgFlag.setImageResource(SoccerUtils.flagId(parent.getContext(),
										jsonDefaultLeague.optString("pais")));
							} else {
								txtLeague.setText(R.string.menu_allmatch);
								imgFlag.setImageResource(SoccerUtils.flagId(parent.getContext(),
										"cint"));
							}
							return convertView;
						}

						public Object getItem(int position) {
							return null;
						}

						public long getItemId(int position) {
							return position;
						}

						public int getCount() {
							return 2;
						}
					});
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

							if (position == 0)
								preferences.edit().putBoolean("start_with_season", true)
										.commit();

							dialog.dismiss();
							doNextJob();
						}
					});
					dialog.show();
				} else
					doNextJob();
			}
		}
	}
	
	/**
	 * Asks Russian-language users once, tracked by ask_to_cyrillic, whether to enable cyrillic; OK
	 * applies the checkbox to Application and stores it as to_cyrillic. Users who already have
	 * to_cyrillic on, users in other languages, and users already asked continue straight on.
	 */
	private void askToCyrillic() {
		if (preferences.getBoolean("to_cyrillic", false)) {
			doNextJob();
		} else if (!preferences.getBoolean("ask_to_cyrillic", false) && Application.getLanguange().equals("ru")) {

			preferences.edit().putBoolean("ask_to_cyrillic", true).commit();

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View v = getLayoutInflater().inflate(R.layout.dialog_ask_cyrillic, null);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.setView(v, 0, 0, 0, 0);
			final CheckBox cb = (CheckBox) v.findViewById(R.id.dialogEnableCyrillic);
			v.findViewById(R.id.dialogOkCyrillic).setOnClickListener(new View.OnClickListener() {
				public void onClick(View clickedButton) {
					boolean checked = cb.isChecked();
					Application.setToCyrillic(checked);
					preferences.edit().putBoolean("to_cyrillic", checked)
							.commit();
					dialog.dismiss();
					doNextJob();
				}
			});
			dialog.show();

		} else
			doNextJob();
	}

}
