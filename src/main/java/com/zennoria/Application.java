/*
 * Keeps app-wide state in static fields: settings are read from preferences on first access and
 * then served from memory, the activity-visible flag is flipped by activityResumed and
 * activityPaused, and shared helpers live here (the shield downloader, the Cyrillic converter, the
 * menu drawer). The setters only overwrite the in-memory copy, so a getter returns the set value
 * without going back to preferences. A pause schedules a delayed check that cancels shield
 * downloads only if no activity has resumed in the meantime. goHome broadcasts a finish-all
 * action, drops the downloader, finalizes the utils state and saves the converter dictionary.
 */
package com.zennoria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;

import com.zennoria.soccer.util.ChatMessagesListener;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerUtils;
import com.habiutils.CyrillicConverter;

public class Application extends android.app.Application {
	public static Boolean firstLaunch = false;

	public static boolean proVersion = false;

	public static boolean loaded = false;
	public static boolean showRating = false;
	public static boolean debug = false;

	public static ShieldDownload shieldDownloader;

	private static String nickName = null;
	private static String deviceId = null;
	private static Boolean notificationsEnabled = null;
	private static Boolean chatEnabled = null;
	private static Boolean narrowFont = null;
	private static String version = null;

	/**
	 * Read by the delayed task in activityPaused to decide whether the app is still in the
	 * background.
	 */
	private static boolean activityVisible = false;

	private static String language = null;

	public static ChatMessagesListener mChatListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void setNotificationsEnabled(Boolean status) {
		notificationsEnabled = status;
	}

	public static void setNarrowFont(Boolean status) {
		narrowFont = status;
	}

	public static void setChatEnabled(Boolean status) {
		chatEnabled = status;
	}

	public static void setNickName(String value) {
		nickName = value;
	}

	public static void setDeviceId(String value) {
		deviceId = value;
	}

	public static String getVersion(Context ctx) {
		if (version == null) {
			version = SoccerUtils.getVersionName(ctx);
		}
		return version;
	}

	/**
	 * Defaults to true when the preference key is absent; a null cache means "not yet read", so a
	 * value given to the setter is never replaced by the stored one.
	 */
	public static Boolean areNotificationsEnabled(Context ctx) {
		if (notificationsEnabled == null) {
			notificationsEnabled = SoccerUtils.getPreferences(ctx).getBoolean(
					"notifications_service", true);
		}
		return notificationsEnabled;
	}

	public static Boolean getNarrowFontEnabled(Context ctx) {
		if (narrowFont == null) {
			narrowFont = SoccerUtils.getPreferences(ctx).getBoolean(
					"settings_narrow_font", true);
		}
		return narrowFont;
	}

	public static Boolean isChatEnabled(Context ctx) {
		if (chatEnabled == null) {
			chatEnabled = SoccerUtils.getPreferences(ctx).getBoolean(
					"chat_service", true);
		}
		return chatEnabled;
	}

	public static String getNickName(Context ctx) {
		if (nickName == null) {
			nickName = SoccerUtils.getPreferences(ctx).getString("chat_nick",
					"");
		}
		return nickName;
	}

	/**
	 * An empty stored ID falls back to ANDROID_ID, which is cached but not written back. Example:
	 * stored "" gives ANDROID_ID, and later calls return it without reading preferences.
	 */
	public static String getDeviceId(Context ctx) {
		if (deviceId == null) {
			deviceId = SoccerUtils.getPreferences(ctx).getString("deviceID", "");
		}
		// create new one
		if (deviceId == null || deviceId.equals("")) {
			deviceId = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	/**
	 * Returns null until getDeviceId or setDeviceId has run.
	 */
	public static String getCachedDeviceId() {
		return deviceId;
	}
	
	/**
	 * Cached after the first call; activityResumed refreshes it, so a locale change shows up on
	 * the next resume.
	 */
	public static String getLanguange(){
		if (language == null) {
			language = SoccerUtils.getLanguageIsoCod();
		}
		return language;
	}

	private static Boolean toCyrillic = null;
	private static CyrillicConverter converter = null;

	public static void setToCyrillic(Boolean value) {
		toCyrillic = value;
	}

	/**
	 * The preference alone is not enough: the result is true only when it is set and the language
	 * code is "ru".
	 */
	public static Boolean getToCyrillic(Context ctx) {
		if (toCyrillic == null) {
			toCyrillic = SoccerUtils.getPreferences(ctx).getBoolean(
					"to_cyrillic", false);
		}
		if (toCyrillic && getLanguange().equals("ru")){
			return true;
		}
		return false;
	}

	public static CyrillicConverter getConverter(Context ctx) {
		if (converter == null) {
			converter = new CyrillicConverter(ctx.getCacheDir().toString());
		}
		return converter;
	}
	
	public static void saveConverterDictionary(){
		if (converter != null){
			converter.saveDictionary();
		}
	}

	public void activityResumed(Boolean isRoot, Activity activity) {
		activityVisible = true;
		language = SoccerUtils.getLanguageIsoCod();
	}

	/**
	 * The Handler is bound to the calling thread's looper. The task runs 60000 ms later and
	 * re-checks activityVisible, so a resume within that minute keeps the downloads. The
	 * dictionary is saved either way, but only if a downloader existed at pause time.
	 */
	public void activityPaused() {
		activityVisible = false;
		if (shieldDownloader != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activityVisible && shieldDownloader != null) {
						try {
							shieldDownloader.cancel();
							if (debug){
								Log.d("debug", "debug: cancelled all shield tasks");
							}
						} catch (Exception e) {
						}
					}
					Application.saveConverterDictionary();
				}
			}, 60000);
		}
	}

	public static DrawerLayout appMenu;

	/**
	 * The "ALL" extra tells receivers whether the root activity should finish too.
	 */
	public void cleanUpActivities(Boolean alsoRoot) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra("ALL", alsoRoot);
		broadcastIntent.setAction("com.zennoria.ACTION_FINISH_ALL");
		sendBroadcast(broadcastIntent);

		System.gc();
	}
	
	public void goHome(Context ctx) {
		cleanUpActivities(true);			
		// If shieldDownloader is null, the exception from the first call is swallowed and the
		// later steps of this method still run.
		try {
			shieldDownloader.clear(false);
			shieldDownloader.cancel();
			shieldDownloader = null;
			if (debug){
				Log.d("debug", "debug: Finishing shield tasks and cache");	
			}
		} catch (Exception e) {
		}
		
		SoccerUtils.finalizeDBU();
		if (Application.converter != null){
			Application.converter.saveDictionary();
		}		
	}	
}
