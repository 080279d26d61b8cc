/*
 * Android service that owns one MQTT client and the set of topics it should be subscribed to.
 * Static helpers start the service with an action plus an optional topic and message.
 * onStartCommand handles the notification actions directly and posts every other action to one
 * worker thread, the only thread that reads or changes the topic set and the client. Topics are
 * recorded even while offline and subscribed when a connection completes; incoming messages go to
 * the main thread, to notifications or to the chat listener.
 */
package com.zennoria.soccer.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.zennoria.Application;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the MQTT connection for bookmark notifications and chat channels.
 */
public class PushService extends Service implements MqttCallbackExtended {

	public static final String MQTT_CLIENT_ID = "ws";
	public static final String ACTION_MUTE_MATCH = "com.zennoria.soccer.util.MUTE_MATCH";
	public static final String ACTION_DELETE_MATCH_GOAL = "com.zennoria.soccer.util.DELETE_GOAL";

	private SoccerNotifications soccerNotifications;
	private HandlerThread thread;
	private Handler worker;
	private final Handler main = new Handler(Looper.getMainLooper());
	private MqttClient client;
	// Topics wanted; they are (re)subscribed whenever the connection comes up.
	private final Set<String> topics = new HashSet<String>();

	/**
	 * Creates and connects the client once; while client stays null it retries every 60 s on the
	 * worker. The broker comes from the mqtt_url preference, and the client id is "ws" followed by
	 * the device id.
	 */
	private final Runnable connect = new Runnable() {
		public void run() {
			if (client != null) return;
			try {
				MqttClient c = new MqttClient(SoccerUtils.getPreferences(PushService.this).getString("mqtt_url", "tcp://localhost:1883"),
						MQTT_CLIENT_ID + Application.getDeviceId(PushService.this), new MemoryPersistence());
				c.setCallback(PushService.this);
				MqttConnectOptions options = new MqttConnectOptions();
				// Paho reconnects by itself after a drop, and connectComplete then restores the
				// subscriptions, since the default clean session drops them on the broker.
				options.setAutomaticReconnect(true);
				c.connect(options);
				client = c;
			} catch (Exception e) {
				e.printStackTrace();
				worker.postDelayed(this, 60000);
			}
		}
	};

	public static void actionStart(Context c) { action(c, "start", null, null); }
	public static void actionStop(Context c) { action(c, "stop", null, null); }
	public static void subscribeToTopics(Context c) { action(c, "sync", null, null); }
	public static void actionSubscribe(Context c, String topic) { action(c, "subscribe", topic, null); }
	public static void actionUnsubscribe(Context c, String topic) { action(c, "unsubscribe", topic, null); }
	public static void actionPublish(Context c, String topic, String message) { action(c, "publish", topic, message); }

	private static void action(Context c, String action, String topic, String message) {
		c.startService(new Intent(c, PushService.class).setAction(action).putExtra("topic", topic).putExtra("message", message));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		soccerNotifications = new SoccerNotifications(this);
		thread = new HandlerThread("PushService");
		thread.start();
		worker = new Handler(thread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings no intent: it resumes the connection.
		final String action = intent == null || intent.getAction() == null ? "start" : intent.getAction();
		// Actions may carry a suffix after the constant, such as ACTION_DELETE_MATCH_GOAL +
		// ".907", so they are matched by prefix. The intent is non-null here because a null intent
		// maps to "start".
		if (action.startsWith(ACTION_MUTE_MATCH)) {
			soccerNotifications.muteMatch(SoccerUtils.getPreferences(this), intent.getExtras());
		} else if (action.startsWith(ACTION_DELETE_MATCH_GOAL)) {
			soccerNotifications.goalDeleted(intent.getExtras());
		} else if ("stop".equals(action)) {
			stopSelf();
		} else {
			final String topic = intent == null ? null : intent.getStringExtra("topic");
			final String message = intent == null ? null : intent.getStringExtra("message");
			worker.post(new Runnable() {
				public void run() {
					if ("start".equals(action) || "sync".equals(action)) {
						// Syncs with the comma-separated mqttServiceTopics preference. For
						// example, with preference "ws/season_1234" and topics {ws/team_9,
						// chat_3}, ws/team_9 is unsubscribed, chat_3 stays because chat topics
						// change only through subscribe/unsubscribe, and ws/season_1234 is
						// subscribed.
						List<String> listed = Arrays.asList(SoccerUtils.getPreferences(PushService.this).getString("mqttServiceTopics", "").split(","));
						for (String t : new ArrayList<String>(topics)) {
							if (!t.startsWith("chat_") && !listed.contains(t) && topics.remove(t)) send(t, false);
						}
						for (String t : listed) {
							// Empty entries (an empty preference splits into one) and the bare
							// "ws/" prefix are skipped. add returns false for topics already held,
							// so nothing is subscribed twice.
							if (!t.equals("") && !t.equals(MQTT_CLIENT_ID + "/") && topics.add(t)) send(t, true);
						}
						// The topic set is updated before connecting, so connectComplete
						// subscribes the full list.
						if ("start".equals(action)) connect.run();
					} else if ("subscribe".equals(action)) {
						if (topics.add(topic)) send(topic, true);
					} else if ("unsubscribe".equals(action)) {
						// Bookmark topics may come without the client prefix (e.g. "player_77").
						String t = topic.startsWith("chat_") || topic.contains("/") ? topic : MQTT_CLIENT_ID + "/" + topic;
						if (topics.remove(t)) send(t, false);
					} else if ("publish".equals(action) && client != null) {
						try {
							client.publish(topic, message.getBytes(), 1, false);
						} catch (MqttException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		return START_STICKY;
	}

	private void send(String topic, boolean subscribe) {
		// The set was already updated, so connectComplete later subscribes exactly the wanted
		// topics.
		if (client == null || !client.isConnected()) return;
		try {
			if (subscribe) client.subscribe(topic, 1);
			else client.unsubscribe(topic);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		// Runs on the worker, so the topic set is only touched from that thread.
		worker.post(new Runnable() {
			public void run() {
				for (String t : topics) send(t, true);
			}
		});
	}

	@Override
	public void messageArrived(final String topic, MqttMessage message) {
		// Decoded with the platform default charset; chat_ payloads are dropped when no chat
		// listener is set.
		final String payload = new String(message.getPayload());
		main.post(new Runnable() {
			public void run() {
				if (!topic.startsWith("chat_")) {
					soccerNotifications.treatNotification(SoccerUtils.getPreferences(PushService.this), payload);
				} else if (Application.mChatListener != null) {
					Application.mChatListener.onChatMessageReceived(payload);
				}
			}
		});
	}

	@Override
	public void connectionLost(Throwable cause) {}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {}

	@Override
	public void onDestroy() {
		// Teardown is queued before quitSafely, which still runs messages already due, so the
		// client gets closed. A pending 60 s connect retry is not yet due and is dropped.
		worker.post(new Runnable() {
			public void run() {
				if (client == null) return;
				try {
					try {
						client.disconnectForcibly();
					} finally {
						// close runs even when the forced disconnect throws.
						client.close(true);
					}
				} catch (MqttException e) {
					e.printStackTrace();
				}
				client = null;
			}
		});
		thread.quitSafely();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
