/*
 * Firebase messaging service that keeps a static in-memory topic list in line with a
 * comma-separated list stored in preferences, and handles incoming data messages. Topics are kept
 * in slash form but subscribed with underscores. Each incoming data message is turned into JSON
 * and handed to a lazily created SoccerNotifications handler; dispatchAction forwards goal
 * deletions to that same handler. A changed registration token is uploaded together with the old
 * one on a background task.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennoria.Application;
import com.zennoria.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudMessagingService extends FirebaseMessagingService {

	private static SoccerNotifications notificationHandler = null;
	/**
	 * Topic names in slash form, shared statically so that subscribe and unsubscribe skip
	 * duplicates and unknown topics.
	 */
	private static List<String> topics = new ArrayList<>();


	public static void unsubscribe(String topic) {
        // Empty names and "ws/" are ignored. Example: the default "," splits into an empty array,
        // and ",a/b," gives "" and "a/b", of which only "a/b" is acted on.
        if (!"".equals(topic) && !"ws/".equals(topic) && topics.contains(topic)) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.replace("/", "_"));
			topics.remove(topic);
        	logDebug("unsubscription from >" + topic + "<");
        }
	}

	public static void unsubscribeStoredTopics(Context c) {
		// Only stored topics that are also in the in-memory list are actually unsubscribed.
		String[] storedTopics = SoccerUtils.getPreferences(c).getString("mqttServiceTopics", ",").split(",");

        for( int i = 0; i < storedTopics.length; i++) {
			String topic = storedTopics[i];
			unsubscribe(topic);
        }
	}

	public static void clearSubscriptions() {
		logDebug("subscription list clearing with " + topics.size() + " items");
		topics.clear();
	}

	public static void dispatchAction(Bundle extra) {
		if (CloudMessagingService.notificationHandler != null) {
			// If no message has created the handler yet, the action is dropped.
			CloudMessagingService.notificationHandler.goalDeleted(extra);
		}
	}

    private static void logDebug(String what) {
        if (Application.debug) {
            Log.d("FCM", what);
        }
    }

	public static void subscribe(String topic) {
        if (!"".equals(topic) && !"ws/".equals(topic) && !topics.contains(topic)) {
			FirebaseMessaging.getInstance().subscribeToTopic(topic.replace("/", "_"));
			topics.add(topic);
        	logDebug("subscription to >" + topic + "<");
        }
	}

	public static void restoreSubscriptions(Context c) {
		String data = SoccerUtils.getPreferences(c).getString("mqttServiceTopics", ",");
		// The fixed-size list from Arrays.asList is only read, for the contains checks in the loop
		// below.
		List<String> storedTopics = Arrays.asList(data.split(","));

		for( int i = 0; i < storedTopics.size(); i++) {
			String topic = storedTopics.get(i);
			subscribe(topic);
		}

		// backwards, as unsubscribe() removes items from the list
		for( int i = topics.size() - 1; i >= 0; i--) {
			if (! storedTopics.contains(topics.get(i))) {
				unsubscribe(topics.get(i));
			}
		}

    }


	@Override
	public void onMessageReceived(RemoteMessage message) {
		logDebug("onMessageReceived()");
        SharedPreferences prefs = SoccerUtils.getPreferences(this);

        // Notifications are handled unless the "notifications_service" preference has been turned
        // off.
        if (prefs.getBoolean("notifications_service", true)) {
            if (message.getData().size() > 0) {
                logDebug(message.getData().toString());
				// The handler is created once and kept static so that dispatchAction can reach it.
				if (notificationHandler == null) {
					notificationHandler = new SoccerNotifications(this);
				}
                try {
                    // The data fields arrive as strings; "partido" holds the match as JSON text.
                    JSONObject data = new JSONObject(message.getData());
                    // If "partido" is missing or not valid JSON, a JSONException is thrown and the
                    // message is skipped after printing the trace.
                    data.put("partido", new JSONObject(data.getString("partido")));
                    notificationHandler.treatNotification(prefs, data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        super.onMessageReceived(message);
	}

	@Override
	public void onNewToken(String token) {
    	SharedPreferences prefs = SoccerUtils.getPreferences(this);
		String oldToken  = prefs.getString("fcm_token", "");
		// The server is contacted only when the token changes. The old token, or "" on first run,
		// goes in the "ol" parameter.
		if (token.equals(oldToken) == false) {
			prefs.edit().putString("fcm_token", token).apply();
			String params = SoccerProvider.baseURL + "/data_317.php?";
			params += "s=fcm&tk=" + token;
			params += "&ol=" + oldToken;
			new TokenUploadTask().execute(params);
		}

	};

	/**
	 * Fetches the URL in the background and returns the body as a string, or null on a malformed
	 * URL or an I/O error.
	 */
	private static class TokenUploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				return new HttpUtil().URLToString(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (Application.debug) {
				Log.d("FCM", "fcm token updated: " + (result == null ? "yes" : "no") );
			}
		}
	}
}
