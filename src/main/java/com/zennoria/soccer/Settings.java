/*
 * Settings screen with three pager tabs (general, notifications, chat) that show and edit values
 * kept in SharedPreferences. Each static fragment fills its widgets from the stored values when
 * its view is built. Clicks come back through onClickHandler, which writes the matching key,
 * updates Application state and then starts or stops PushService from the combined chat and
 * notification flags. A nickname is checked locally in the chat fragment, sent with checkNickname,
 * and confirmed or rejected in the JSON callbacks. A theme change is only recorded during use and
 * acted on in onDestroy.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennoria.Application;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.PushService;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the nickname check result through the JSONAsyncActivity callbacks, keyed by the request
 * id passed to provider.syncJSON.
 */
public class Settings extends SoccerFragmentActivity implements JSONAsyncActivity {

	/**
	 * Request id given to syncJSON in checkNickname and matched in onJSONRetrieved and
	 * onJSONFailed.
	 */
	private static final int JSON_CHECK_NICK = 1;
	/**
	 * Tab ids stored under the "ID" argument by each fragment's constructor.
	 */
	private static final int FRAGMENT_SETTINGS = 1;
	private static final int FRAGMENT_SETTINGS_NOTIFICATIONS = 2;
	private static final int FRAGMENT_SETTINGS_CHAT = 3;
	
	public static final String SETTINGS_URLBASE = "url";

	public static final String SETTINGS_CHAT_NICK = "chat_nick";
	public static final String SETTINGS_LASTNOTIFICATION = "ultima_notificacion";
	public static final String SETTINGS_CHAT = "chat_service";
	public static final String SETTINGS_PUSH = "push_service";
	public static final String SETTINGS_NOTIFICATIONS = "notifications_service";
	public static final String SETTINGS_NOTIFICATION_INTERVAL = "notifications_interval";
	public static final String SETTINGS_START_WITH_SEASON = "start_with_season";
	public static final String SETTINGS_NO_SHIELDS = "no_shields";
	public static final String SETTINGS_TO_CYRILLIC = "to_cyrillic";
	public static final String SETTINGS_NARROW_FONT = "settings_narrow_font";
	public static final String SETTINGS_THEME = "theme";
	public static final String SETTINGS_MUTED_MATCHES = "muted_matches";
	public static final String SETTINGS_NOT_VIBRATION = "notifications_vibration";
	public static final String SETTINGS_NOT_SOUND = "notifications_sound";

	/**
	 * Holds the sound spinner position; SETTINGS_NOT_SOUND is kept beside it as position > 0.
	 */
	public static final String SETTINGS_NOT_SOUND_OPTION = "notifications_sound_option";

	public static final String SETTINGS_USER_LANGUAGE = "user_default_language";
	public static final String SETTINGS_NOT_PLAYER_IN = "notify_player_in";
	public static final String SETTINGS_NOT_PLAYER_OUT = "notify_player_out";
	public static final String SETTINGS_NOT_PLAYER_INJURED = "notify_player_injured";
	public static final String SETTINGS_NOT_PLAYER_YELLOW = "notify_player_yellow";
	public static final String SETTINGS_NOT_PLAYER_RED = "notify_player_red";
	public static final String SETTINGS_NOT_PLAYER_LINED = "notify_player_lined";
	public static final String SETTINGS_NOT_PLAYER_BENCH = "notify_player_bench";
	public static final String SETTINGS_NOT_PLAYER_GOAL = "notify_player_goal";
	public static final String SETTINGS_NOT_PLAYER_PENALTYMISSED = "notify_player_penaltymissed";
	public static final String SETTINGS_NOT_PLAYER_OWNGOAL = "notify_player_owngoal";
	public static final String SETTINGS_NOT_PLAYER_ASSIST = "notify_player_assist";
	public static final String SETTINGS_VIEWBELLS = "view_bells";

	/**
	 * Int extra naming the tab to open: 0 general, 1 notifications, 2 chat, following the addItem
	 * order in onCreate.
	 */
	public static final String EXTRA_INITIAL_PAGE = "com.zennoria.soccer.settings.initial_page";

	// themes
	public static final int[] THEMES = { R.style.AppTheme_Light,
			R.style.AppTheme, R.style.AppTheme_Purple, R.style.AppTheme_Green,
			R.style.AppTheme_Blue };

	/**
	 * Assigned near the end of onCreate and shared by the click handler, the JSON callback and the
	 * chat fragment, which reads it straight from the activity.
	 */
	SharedPreferences mPreferences;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		setUpNavigationDrawer();
		// The global drawer is locked closed while this screen is shown; nothing is done when no
		// menu exists.
		if (Application.appMenu != null)
			Application.appMenu
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		Bundle extras = getIntent().getExtras();

		Resources res = getResources();
		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);

		// The order of these addItem calls fixes the page indexes that EXTRA_INITIAL_PAGE refers
		// to.
		mTabsAdapter
				.addItem(new FragmentSettings(), res.getString(R.string.menu_settings));
		mTabsAdapter.addItem(new FragmentSettingsNotifications(),
				res.getString(R.string.settings_notifications));
		mTabsAdapter.addItem(new FragmentSettingsChat(), res.getString(R.string.title_chat));

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);
		// without extras the pager opens on the notifications tab (index 1)
		indicator.setViewPager(mViewPager,
				extras == null ? 1 : extras.getInt(EXTRA_INITIAL_PAGE));

		mPreferences = SoccerUtils.getPreferences(this);
		mThemeChanged = false;
	}

	/**
	 * Set by the theme spinner in FragmentSettings and read in onDestroy; onCreate resets it so
	 * each new instance starts clean.
	 */
	public boolean mThemeChanged = false;

	@Override
	protected void onDestroy() {
		// After a new theme index was stored, goHome is called and Loader is started; an exception
		// is only printed, so super.onDestroy still runs.
		if (mThemeChanged) {
			try {
				((Application) getApplication()).goHome(this);
				Intent restart = new Intent(this, Loader.class);
				startActivity(restart);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mThemeChanged = false;

		super.onDestroy();
	}

	@Override
	public void onClickHandler(View view) {

		// A fresh editor is created for every click and committed after the switch, even for cases
		// that put nothing.
		SharedPreferences.Editor pEdit = mPreferences.edit();

		// Stays null for views that are not CheckBoxes; only the CheckBox cases unbox it.
		Boolean pValue = null;
		if (view instanceof CheckBox)
			pValue = ((CheckBox) view).isChecked();

		// Only the chat and notifications switches can change whether push is needed.
		final boolean checkPush = (view.getId() == R.id.settingsChat || view
				.getId() == R.id.settingsNotifications);
		// Captured before the commit below, so it is the push state stored before this click
		// (default true).
		final boolean pushActive = mPreferences.getBoolean(SETTINGS_PUSH, true);

		switch (view.getId()) {
		case R.id.viewSettings:
			mMenuDrawerFragment.toggleDrawer();
			break;
		case R.id.settingsStartWithSeason:
			pEdit.putBoolean(SETTINGS_START_WITH_SEASON, pValue);
			break;
		case R.id.settingsNarrowFont:
			Application.setNarrowFont(pValue);
			pEdit.putBoolean(SETTINGS_NARROW_FONT, pValue);
			break;
		case R.id.settingsNoShields:
			pEdit.putBoolean(SETTINGS_NO_SHIELDS, pValue);
			// Also updates the in-memory flag on the shield downloader so the change applies
			// without reading the preference again.
			SoccerUtils.getShieldDownload(this).noShields = pValue;
			// Unticking the option cancels any running shield download and clears the shield
			// cache.
			if (!pValue) {
				SoccerUtils.cancelShieldsDownload();
				SoccerUtils.clearShieldsCache();
			}
			break;
		case R.id.settingsDeleteImages:
			SoccerUtils.removeShieldCacheFiles(this);
			// The button stays disabled after the cache files are removed; FragmentSettings
			// enables it again when the view is rebuilt.
			view.setEnabled(false);
			SoccerUtils.cancelShieldsDownload();
			SoccerUtils.clearShieldsCache();
			// Resetting startup_time to 0 is the same step the resync option performs.
			pEdit.putLong("startup_time", 0);
			Toast.makeText(this,
					getResources()
							.getString(R.string.settings_remove_cache_images_done),
					Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.settingsToCyrillic:
			Application.setToCyrillic(pValue);
			pEdit.putBoolean(SETTINGS_TO_CYRILLIC, pValue);
			break;
		case R.id.settingsResync:
			pEdit.putLong("startup_time", 0);
			break;
		case R.id.settingsChat:
			Application.setChatEnabled(pValue);
			pEdit.putBoolean(SETTINGS_CHAT, pValue);
			// Searching the whole pager reaches the chat page's views; if that page is not
			// inflated the call does nothing.
			enableChatOptions(mViewPager);
			break;
		case R.id.settingsNotifications:
			Application.setNotificationsEnabled(pValue);
			pEdit.putBoolean(SETTINGS_NOTIFICATIONS, pValue);
			enableNotificationOptions(mViewPager);
			break;
		case R.id.settingsNotVibration:
			pEdit.putBoolean(SETTINGS_NOT_VIBRATION, pValue);
			break;
		case R.id.settingsNotPlayerIn:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_IN, pValue);
			break;
		case R.id.settingsNotPlayerOut:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_OUT, pValue);
			break;
		case R.id.settingsNotPlayerInjured:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_INJURED, pValue);
			break;
		case R.id.settingsNotPlayerGoal:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_GOAL, pValue);
			break;
		case R.id.settingsNotPlayerPenaltyMissed:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_PENALTYMISSED, pValue);
			break;
		case R.id.settingsNotPlayerOwngoal:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_OWNGOAL, pValue);
			break;
		case R.id.settingsNotPlayerAssist:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_ASSIST, pValue);
			break;
		case R.id.settingsNotPlayerRed:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_RED, pValue);
			break;
		case R.id.settingsNotPlayerYellow:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_YELLOW, pValue);
			break;
		case R.id.settingsNotPlayerLined:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_LINED, pValue);
			break;
		case R.id.settingsNotPlayerBench:
			pEdit.putBoolean(SETTINGS_NOT_PLAYER_BENCH, pValue);
			break;
		default:
			// Ids not handled here fall through to the base activity handler.
			super.onClickHandler(view);
			break;
		}

		// Committed before the push check so the reads below see the value just written.
		pEdit.commit();

		if (checkPush) {
		
			// Push is needed when either service is on, with both defaulting to true. Example:
			// chat on, notifications off gives true; if pushActive was false, actionStart runs and
			// SETTINGS_PUSH becomes true.
			pValue = mPreferences.getBoolean(SETTINGS_CHAT, true)
					|| mPreferences.getBoolean(SETTINGS_NOTIFICATIONS, true);
			
			// pushActive is a primitive, so pValue is unboxed and compared by value, not by
			// reference.
			if (pValue != pushActive) {
				// started or stopped
				if (pValue.booleanValue()) {
					PushService.actionStart(this);
				} else {
					PushService.actionStop(this);
				}
				
				mPreferences.edit().putBoolean(SETTINGS_PUSH, pValue).commit();
	
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applies the enabled state in case the master switches changed while the activity was
		// in the background.
		enableNotificationOptions(mViewPager);
		enableChatOptions(mViewPager);
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	/**
	 * Vibration and sound follow the master notifications box, and every player event box also
	 * needs proVersion. Any exception is swallowed, such as when parent does not contain the
	 * master box (findViewById returns null), so the call then has no effect.
	 */
	public void enableNotificationOptions(View parent) {
		try {

			boolean enabled = ((CheckBox) parent
					.findViewById(R.id.settingsNotifications)).isChecked();

			parent.findViewById(R.id.settingsNotVibration).setEnabled(enabled);
			parent.findViewById(R.id.settingsNotSound).setEnabled(enabled);
		
			parent.findViewById(R.id.settingsNotPlayerIn).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerOut).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerInjured).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerGoal).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerPenaltyMissed)
					.setEnabled(enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerOwngoal).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerAssist).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerRed).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerYellow).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerLined).setEnabled(
					enabled && Application.proVersion);
			parent.findViewById(R.id.settingsNotPlayerBench).setEnabled(
					enabled && Application.proVersion);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The nickname field follows the chat box; a failed lookup is swallowed the same way as in
	 * enableNotificationOptions.
	 */
	public void enableChatOptions(View parent) {
		try {

			boolean enabled = ((CheckBox) parent
					.findViewById(R.id.settingsChat)).isChecked();

			parent.findViewById(R.id.settingsChatNick).setEnabled(enabled);

		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Shows the progress mark, hides the valid mark and sends the device id and nickname as a
	 * query string. The nickname is not URL-encoded; the chat fragment only passes nicknames that
	 * are entirely letters and digits.
	 */
	public void checkNickname(String nickname) {
		findViewById(R.id.settingsChatNickProgress)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.settingsChatNickValid).setVisibility(View.GONE);
		provider.syncJSON(
				this,
				JSON_CHECK_NICK,
				"s=cnk&d="
						+ Application.getDeviceId(this)
						+ "&n="
						+ nickname);
	}

	@Override
	public void onJSONFailed(int id, String url) {
		// Only the progress mark is hidden for a failed nick check before the base class handles
		// the failure.
		switch (id) {
		case JSON_CHECK_NICK:
			findViewById(R.id.settingsChatNickProgress).setVisibility(
					View.GONE);
			break;
		}

		super.onJSONFailed(id, url);
	}

	@Override
	public void onJSONRetrieved(int id, String json) {
		JSONObject response;
		switch (id) {
		// The progress mark is hidden before parsing, so it also goes away when the JSON is
		// malformed or lacks a key and JSONException is printed.
		case JSON_CHECK_NICK:
			findViewById(R.id.settingsChatNickProgress).setVisibility(
					View.GONE);
			try {
				response = new JSONObject(json);
				EditText et = (EditText) findViewById(R.id.settingsChatNick);
				// On "ok", the server's "nick" value is stored, shown in the field and set in
				// Application, so the saved name is the one the server returned. Any other result
				// marks the field as taken and selects its text.
				if (response.getString("result").equals("ok")) {
					
					mPreferences.edit().putString(SETTINGS_CHAT_NICK, response.getString("nick")).commit();
					et.setText(response.getString("nick"));
					Application.setNickName(response.getString("nick"));
					findViewById(R.id.settingsChatNickValid).setVisibility(
							View.VISIBLE);
					updateNickNameView();
					Toast.makeText(this,
							getString(R.string.settings_chat_nick_valid),
							Toast.LENGTH_SHORT).show();
				} else {
					et.setError(getString(R.string.settings_chat_nick_exists));
					et.selectAll();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			super.onJSONRetrieved(id, json);
			break;
		}
	}

	/**
	 * Builds the chat tab from the activity's mPreferences; it casts getActivity() to Settings, so
	 * it only works inside this activity.
	 */
	public static class FragmentSettingsChat extends Fragment {

		public FragmentSettingsChat() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SETTINGS_CHAT);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.settings_chat, null);

			final SharedPreferences prefs = ((Settings) getActivity()).mPreferences;
			// set value
			((CheckBox) v.findViewById(R.id.settingsChat)).setChecked(prefs
					.getBoolean(SETTINGS_CHAT, true));
			((Settings) getActivity()).enableChatOptions(v);
			
			EditText et = ((EditText) v.findViewById(R.id.settingsChatNick));
			et.setText(prefs
					.getString(SETTINGS_CHAT_NICK, ""));
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int action,
						KeyEvent event) {
					if (action == EditorInfo.IME_ACTION_DONE) {
						// hide keyboard
						SoccerUtils.hideSoftKeyboard(v);

						String nick = v.getText().toString();
						
						// Comparing the raw text before trimming means an unchanged nickname sends
						// no request.
						if (nick.equals(prefs.getString(SETTINGS_CHAT_NICK, "")))
							return true;
						
						// check the nick
						nick = nick.replaceAll("[^0-9A-Za-z]", "").trim();

						if (nick.equals("")
								|| !nick.equals(v.getText().toString().trim())) {
							v.setError(getString(R.string.settings_chat_nick_invalid));
							((EditText) v).selectAll();
						} else {
							((Settings) getActivity()).checkNickname(nick);
						}

						// Returning true consumes the Done action; other actions return false and
						// keep their default handling.
						return true;
					} else {
						return false;
					}
				}
			});
			
			return v;
		}
	}

	public static class FragmentSettingsNotifications extends Fragment {

		public FragmentSettingsNotifications() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SETTINGS_NOTIFICATIONS);
			setArguments(args);
		}

		/**
		 * Sets the box from the stored boolean and sets its enabled state separately.
		 */
		private void setCheckBox(View v, SharedPreferences prefs, String key,
				boolean defaultValue, boolean enabled) {
			((CheckBox) v).setChecked(prefs.getBoolean(key, defaultValue));
			v.setEnabled(enabled);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.settings_notifications, null);

			final SharedPreferences prefs = SoccerUtils
					.getPreferences(getActivity());

			// The pro notice is shown only when proVersion is false.
			v.findViewById(R.id.settingsNotProVersion).setVisibility(
					Application.proVersion ? View.GONE : View.VISIBLE);

			setCheckBox(v.findViewById(R.id.settingsNotifications), prefs,
					SETTINGS_NOTIFICATIONS, true, true);
			
			setCheckBox(v.findViewById(R.id.settingsNotVibration), prefs,
					SETTINGS_NOT_VIBRATION, true, true);

			// Player event boxes default to ticked but are enabled only in the pro version;
			// enableNotificationOptions at the end also disables them while the master box is off.
			setCheckBox(v.findViewById(R.id.settingsNotPlayerIn), prefs,
					SETTINGS_NOT_PLAYER_IN, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerOut), prefs,
					SETTINGS_NOT_PLAYER_OUT, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerInjured), prefs,
					SETTINGS_NOT_PLAYER_INJURED, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerGoal), prefs,
					SETTINGS_NOT_PLAYER_GOAL, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerPenaltyMissed),
					prefs, SETTINGS_NOT_PLAYER_PENALTYMISSED, true,
					Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerOwngoal), prefs,
					SETTINGS_NOT_PLAYER_OWNGOAL, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerAssist), prefs,
					SETTINGS_NOT_PLAYER_ASSIST, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerRed), prefs,
					SETTINGS_NOT_PLAYER_RED, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerYellow), prefs,
					SETTINGS_NOT_PLAYER_YELLOW, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerLined), prefs,
					SETTINGS_NOT_PLAYER_LINED, true, Application.proVersion);
			setCheckBox(v.findViewById(R.id.settingsNotPlayerBench), prefs,
					SETTINGS_NOT_PLAYER_BENCH, true, Application.proVersion);

			Spinner sSound = (Spinner) v.findViewById(R.id.settingsNotSound);

			// The stored spinner position is used first. Otherwise it falls back to the older
			// boolean: with no option stored and sound true, position 1 is selected.
			sSound.setSelection(prefs.getInt(SETTINGS_NOT_SOUND_OPTION,
					prefs.getBoolean(SETTINGS_NOT_SOUND, true) ? 1 : 0));

			sSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View item,
						int position, long id) {
					SharedPreferences.Editor editor = prefs.edit();

					// Both keys are written so readers of either stay consistent; position 0 means
					// no sound.
					editor.putBoolean(SETTINGS_NOT_SOUND, position > 0);
					editor.putInt(SETTINGS_NOT_SOUND_OPTION, position);
					editor.commit();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Treated as a choice of position 0, which turns sound off.
					onItemSelected(parent, null, 0, 0);
				}
			});

			((Settings) getActivity()).enableNotificationOptions(v);
			return v;
		}
	}

	/**
	 * Builds the general tab; its click actions are handled in the activity's onClickHandler.
	 */
	public static class FragmentSettings extends Fragment {

		public FragmentSettings() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SETTINGS);
			setArguments(args);
		}

		private void setCheckBox(View v, SharedPreferences prefs, String key,
				boolean defaultValue, boolean enabled) {
			((CheckBox) v).setChecked(prefs.getBoolean(key, defaultValue));
			v.setEnabled(enabled);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.settings, null);

			final SharedPreferences prefs = SoccerUtils
					.getPreferences(getActivity());

			CheckBox cb = (CheckBox) v
					.findViewById(R.id.settingsStartWithSeason);
			// The option defaults to unticked, and the "#" in its label is replaced with the
			// default season name.
			setCheckBox(cb, prefs, SETTINGS_START_WITH_SEASON, false, true);
			cb.setText(getString(R.string.settings_start_with_season).replace(
					"#", getString(R.string.menu_default_season)));

			setCheckBox(v.findViewById(R.id.settingsNoShields), prefs,
					SETTINGS_NO_SHIELDS, false, true);

			// Cyrillic conversion can be changed only when the app language is "ru".
			setCheckBox(v.findViewById(R.id.settingsToCyrillic), prefs,
					SETTINGS_TO_CYRILLIC, false, Application.getLanguange()
							.equals("ru"));

			setCheckBox(v.findViewById(R.id.settingsNarrowFont), prefs,
					SETTINGS_NARROW_FONT, true, true);

			Spinner sLang = (Spinner) v.findViewById(R.id.settingsTheme);

			// Shows the stored theme index, default 0.
			sLang.setSelection(prefs.getInt(SETTINGS_THEME, 0));

			sLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View item,
						int position, long id) {
					// Writing and flagging only on a real change means reselecting the stored
					// index does not set mThemeChanged.
					if (prefs.getInt(SETTINGS_THEME, 0) != position) {
						prefs.edit().putInt(SETTINGS_THEME, position).commit();
						((Settings) getActivity()).mThemeChanged = true;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Treated as a choice of theme 0, which flags a change when another theme was
					// stored.
					onItemSelected(parent, null, 0, 0);
				}
			});

			try {
				// The delete button is enabled when the shield cache directory holds more than one
				// file. Any exception, such as a null directory or a null listFiles result,
				// enables it.
				v.findViewById(R.id.settingsDeleteImages).setEnabled(
						SoccerUtils.getShieldDownload(getActivity()).cacheDir
								.listFiles().length > 1);
			} catch (Exception e) {
				v.findViewById(R.id.settingsDeleteImages).setEnabled(true);
			}

			((TextView) v.findViewById(R.id.settingsVersionInfo))
					.setText(getString(R.string.app_name)
							+ " "
							+ (Application.proVersion ? "PRO " : "")
							+ Application.getVersion(getActivity()));

			// Also shows the app name, a PRO marker when proVersion is set, and the version.
			return v;
		}
	}
}
