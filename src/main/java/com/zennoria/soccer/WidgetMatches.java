/*
 * Home-screen widget that shows today's matches in a scrolling list. onUpdate builds the layout,
 * binds the list to WidgetMatchesService, points clicks at Loader, and starts a WidgetSyncer that
 * fetches JSON through SoccerProvider. Fetched data goes into MatchesListFactory's static store
 * and into preferences, then the list is told to reload. Later refreshes use AlarmManager alarms
 * that broadcast a GETLIST intent back to this provider, which runs another sync. Skipped syncs
 * and failed syncs schedule the next alarm themselves.
 */
package com.zennoria.soccer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zennoria.Application;
import com.zennoria.soccer.widget.MatchesListFactory;
import com.zennoria.soccer.util.AppUtils;
import com.zennoria.soccer.util.ConnectionChangeReceiver;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.WidgetMatchesService;

/**
 * Widget: yet another scrolling list of matches
 */
public class WidgetMatches extends AppWidgetProvider {
	/**
	 * Creates {@link PendingIntent} to refresh matches list (and the widget as
	 * well).
	 * 
	 * @param context
	 * @param widgetId
	 */
	private static PendingIntent createWidgetPendingIntent(Context context, int widgetId) {
		Intent intent = new Intent(context, WidgetMatches.class);
		// onReceive recognises this action by prefix and starts a sync for the widget id carried
		// in the extra.
		intent.setAction("com.zennoria.widget.matches.list.GETLIST");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Intent equality ignores extras, so the intent's own URI is set as its data to make each
		// widget id's intent distinct. This gives every widget its own alarm. It also lets
		// onDeleted rebuild an equal PendingIntent to cancel that alarm.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Every widget uses request code 0, so only the data URI tells the PendingIntents apart.
		// FLAG_ONE_SHOT is passed through AppUtils.flags.
		return PendingIntent.getBroadcast(context, 0, intent, AppUtils.flags(PendingIntent.FLAG_ONE_SHOT));
	}

	/**
	 * Debugging: log widget event into the system logcat
	 * 
	 * @param what
	 *            description
	 */
	public static void logDebug(String what) {
		if (Application.debug) {
			Log.d("debug", "debug: " + "xwidget " + what);
		}
	}

	/**
	 * Schedules matches list refresh based on app state and device settings
	 * 
	 * @param context
	 * @param widgetId
	 * @param delay
	 */
	public static void scheduleListRefresh(Context context, int widgetId, int delay) {
		// A delay of 0 is logged as 60000 because that is the fallback used below.
		logDebug("setAlarmGetList() widgetId=" + widgetId + " millis=" + (delay == 0 ? 60000 : delay));

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createWidgetPendingIntent(context, widgetId);
		// Below API 31 exact alarms need no check; from API 31 on, canScheduleExactAlarms decides.
		boolean canSchedule = (Build.VERSION.SDK_INT < 31) || alarmManager.canScheduleExactAlarms();
		// A non-zero delay with exact alarms allowed fires exactly then, for example 15000 gives a
		// refresh 15 s from now. Otherwise an inexact alarm is set for 60 s. RTC alarms do not
		// wake a sleeping device.
		if ((delay != 0) && canSchedule) {
			alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L, pendingIntent);
		}
	}

	/**
	 * Binds ListView to its RemoteViewsFactory using RemoteViewsService;
	 * 
	 * @param context
	 * @param views
	 * @param appWidgetId
	 */
	@TargetApi(14)
	static void bindListAdapter(Context context, RemoteViews views, int appWidgetId) {
		Intent adapter = new Intent(context, WidgetMatchesService.class);
		adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The list's rows come from WidgetMatchesService, which receives this widget id in the
		// extra.
		views.setRemoteAdapter(R.id.widget_matches_list, adapter);
	}

	/**
	 * Sends a broadcast to this widget so that it notifies Android that the
	 * remote data set has changed
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static void sendDataChangedCall(Context context, int appWidgetId) {
		// The broadcast loops back to onReceive's CALL_DATACHANGED branch, which makes the list
		// reload from its factory.
		logDebug("setWidgetActionCallDatachanged() widgetId=" + appWidgetId);

		Intent intent = new Intent(context, WidgetMatches.class);
		intent.setAction("com.zennoria.widget.matches.list.CALL_DATACHANGED");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		context.sendBroadcast(intent);
	}

	/**
	 * Initializes widget layout and all click handlers
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_matches);

		bindListAdapter(context, views, appWidgetId);
		PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, Loader.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setPendingIntentTemplate(R.id.widget_matches_list, clickIntent);
		views.setOnClickPendingIntent(R.id.widget_logo, clickIntent);
		views.setOnClickPendingIntent(R.id.widget_no_matches, clickIntent);

		// The full layout is pushed first because sync2 only applies partial updates on top of it.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		new WidgetSyncer(context, appWidgetId, views).sync2();
	}

	/**
	 * Remove widget
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		for (int i = 0; i < appWidgetIds.length; i++) {
			logDebug("onDeleted widget_id=" + appWidgetIds[i]);
			// This cancels the alarm because createWidgetPendingIntent rebuilds an intent equal to
			// the scheduled one.
			alarmManager.cancel(createWidgetPendingIntent(context, appWidgetIds[i]));
		}
	}

	/**
	 * Remove widget
	 */
	@Override
	public void onDisabled(Context context) {
		// Clears the static match data shared through MatchesListFactory, both when the last
		// widget goes and when the first one arrives.
		MatchesListFactory.setData(null);
	}

	/**
	 * Initialize widget
	 */
	@Override
	public void onEnabled(Context context) {
		MatchesListFactory.setData(null);
	}

	/**
	 * Process intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// other callbacks.
		super.onReceive(context, intent);
		if (intent.getAction().startsWith("com.zennoria.widget.matches.list.GETLIST")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			logDebug("onReceive widget_id=" + appWidgetId);
			// A fresh RemoteViews is enough here, since sync2 only sends partial updates.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_matches);
			new WidgetSyncer(context, appWidgetId, remoteViews).sync2();
		} else if (intent.getAction().startsWith("com.zennoria.widget.matches.list.CALL_DATACHANGED")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_matches_list);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			logDebug("onUpdate widget_id=" + appWidgetId);
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Runs one sync attempt for one widget and applies partial updates through the shared
	 * RemoteViews at each stage. It receives the fetch result through the JSONAsyncActivity
	 * callbacks.
	 */
	private class WidgetSyncer implements JSONAsyncActivity {
		private Context context;
		private int widgetId;
		private RemoteViews views;

		public WidgetSyncer(Context context, int appWidgetId, RemoteViews view) {
			this.context = context;
			this.widgetId = appWidgetId;
			this.views = view;
		}

		public void sync2() {
			logDebug("sync() widgetId=" + widgetId);
			AppWidgetManager am = AppWidgetManager.getInstance(context);
			// A network fetch happens only while no app activity is visible, the screen is on and
			// the device is online.
			boolean canSync = !Application.isActivityVisible() && AppUtils.isScreenOn(context) && ConnectionChangeReceiver.isOnline(context);
			if (canSync) {
				views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
				views.setViewVisibility(R.id.widget_sync, View.GONE);
				views.setTextViewText(R.id.appwidget_text, context.getString(R.string.message_updating));
			} else {
				logDebug("screen is off, device not connected or some activity is active");
			}

			// The sync button is wired to an immediate refresh whether or not this attempt
			// fetches.
			views.setOnClickPendingIntent(R.id.widget_sync, createWidgetPendingIntent(context, widgetId));
			am.partiallyUpdateAppWidget(widgetId, views);

			if (canSync) {
				SoccerProvider loader = new SoccerProvider(context, null);
				// Requests data with token 0, the date string for offset 0 and ol=0.
				loader.syncJSON(this, 0, "s=dm&d=" + SoccerDateUtil.dateString(0) + "&ol=0");				
			} else {
				// trying to plan refresh
				scheduleListRefresh(context, widgetId, Application.isActivityVisible() ? 15000 : 0);
			}
		}

		@Override
		public void onJSONFailed(int token, String url) {
			logDebug("onJSONFailed() widgetId=" + widgetId + " url=" + url);
			// Data from an earlier successful fetch is still held by MatchesListFactory, so the
			// list can keep showing it.
			Boolean hasCache = MatchesListFactory.getDataCount() > 0;

			AppWidgetManager am = AppWidgetManager.getInstance(context);
			views.setTextViewText(R.id.appwidget_text, context.getString(R.string.connection_problems));
			views.setViewVisibility(R.id.widget_progress, View.GONE);
			views.setViewVisibility(R.id.widget_sync, View.VISIBLE);
			views.setViewVisibility(R.id.widget_no_matches, !hasCache ? View.VISIBLE : View.GONE);
			am.partiallyUpdateAppWidget(widgetId, views);
			if (hasCache) {
				am.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_matches_list);
			}
			// Every failure schedules another attempt with delay 0, which means 60 s.
			scheduleListRefresh(context, widgetId, 0);
		}

		@Override
		public void onJSONRetrieved(int token, String data) {
			logDebug("onJSONRetrieved() widgetId=" + widgetId + " json="+ (data == null ? "no": data.substring(0, Math.min(20, data.length())) ));
			AppWidgetManager am = AppWidgetManager.getInstance(context);
			// The data is stored first so that getDataCount reflects the new response.
			MatchesListFactory.setData(data);
			boolean hasMatches = MatchesListFactory.getDataCount() > 0;
			SharedPreferences preferences = SoccerUtils.getPreferences(context);
			if (preferences != null) {
				// Keeps the raw JSON in preferences; commit writes synchronously.
				preferences.edit().putString("com.zennoria.widget.matches.list.DATA", data).commit();
			}
			// The status text becomes the current time, formatted in the device's time format.
			views.setTextViewText(R.id.appwidget_text, android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date()));
			views.setViewVisibility(R.id.widget_progress, View.GONE);
			views.setViewVisibility(R.id.widget_sync, View.VISIBLE);
			views.setViewVisibility(R.id.widget_no_matches, !hasMatches ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.widget_matches_list, !hasMatches ? View.GONE : View.VISIBLE);
			am.partiallyUpdateAppWidget(widgetId, views);
			if (hasMatches) {
				am.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_matches_list);
			}			
		}
	}
}
