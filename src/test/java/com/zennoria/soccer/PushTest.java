/*
 * Exercises the push path end to end: a Paho client plays the push server and publishes match
 * events as JSON onto MQTT topics, the app's PushService turns them into notifications, and the
 * tests read those back from the shadow NotificationManager. Service intents the app queues are
 * fed by runPush to one ServiceController-driven instance, which then waits for the service's
 * "PushService" worker thread to drain. Since absence is hard to wait for, fence proves an event
 * was handled: a chat line published after it arrives only once the event has been processed.
 * Every test starts with a fresh device id, an empty FCM topic list and its own publisher
 * connection, and stopPush destroys the service afterwards.
 */
package com.zennoria.soccer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.ChatMessagesListener;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.PushService;
import com.zennoria.soccer.util.SoccerUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25, 63-68: push topics, the push service, match notifications, mute, goal dismissal, FCM, boot. */
public class PushTest extends AppTestBase {
	/**
	 * The single service instance of a test: runPush creates it on the first PushService intent,
	 * and stopPush destroys it.
	 */
	private ServiceController<PushService> push;
	/**
	 * Publisher standing in for the push server; its client id carries System.nanoTime, so it
	 * never collides on the broker with the app's own client or an earlier test's publisher.
	 */
	private MqttClient pub;
	/**
	 * Start ids passed to onStartCommand, counting up from 1, so each command gets a distinct id
	 * as the system would give.
	 */
	private int startId = 1;
	/**
	 * Lines delivered through listener(); connected and fence poll it for their own unique
	 * strings.
	 */
	private final List<String> chat = new ArrayList<>();

	@Before
	public void setUpPush() throws Exception {
		// a device id of its own, so no earlier test's MQTT session is taken over
		prefs().edit().putString("deviceID", "t" + System.nanoTime()).commit();
		// The topic list is a static field of CloudMessagingService, so it is emptied here;
		// otherwise bootRestoresTopicSubscriptions could see topics left by earlier tests.
		CloudMessagingService.clearSubscriptions();
		// MemoryPersistence keeps the QoS 1 delivery state in memory, so no files outlive the
		// test.
		pub = new MqttClient(broker.url(), "pub" + System.nanoTime(), new MemoryPersistence());
		pub.connect();
	}

	@After
	public void stopPush() throws Exception {
		// Null when the test never ran the service, as in the settings or FCM tests.
		if (push != null)
			push.destroy(); // its worker disconnects; the next test's client has an id of its own
		pub.disconnect();
		pub.close();
	}

	/** Runs the service intents the app asked for on the one PushService, then lets its worker finish. */
	private void runPush() throws Exception {
		// Drains every started-service intent Robolectric recorded; intents for other services are
		// discarded, not put back.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (!i.getComponent().getClassName().equals(PushService.class.getName()))
				continue;
			// create runs once, and later intents are delivered to the same live instance, like
			// repeated startService calls on a running service.
			if (push == null)
				push = Robolectric.buildService(PushService.class, i).create();
			push.withIntent(i).startCommand(0, startId++);
		}
		// The worker is found by thread name; posting a countdown to its looper and awaiting it
		// proves every message queued before it has run. post returns false when the looper is
		// quitting, and then there is nothing to wait for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && t.isAlive() && "PushService".equals(t.getName())) {
				CountDownLatch done = new CountDownLatch(1);
				if (new Handler(((HandlerThread) t).getLooper()).post(done::countDown))
					assertTrue(done.await(10, TimeUnit.SECONDS));
			}
	}

	/** Starts the service as Loader/Settings ask for it and waits until it is connected. */
	private void startPush() throws Exception {
		PushService.actionStart(app);
		connected();
	}

	/** Runs what the app asked for, with a chat channel open, until a chat line comes through. */
	private void connected() throws Exception {
		// A chat_news subscription gives a round trip broker, service, chat listener; a probe
		// arriving through it is the only sign here that the MQTT connection is up.
		PushService.actionSubscribe(app, "chat_news");
		runPush();
		String probe = "probe" + System.nanoTime();
		// Messages published before the service has subscribed are lost (QoS 1, not retained), so
		// a probe is resent up to 20 times, 500 ms apart, about 10 s in all.
		for (int i = 0; i < 20 && !chat.contains(probe); i++) {
			// Set again on every round for the same reason as in fence.
			Application.mChatListener = listener();
			pub.publish("chat_news", probe.getBytes(), 1, false);
			pump(500, () -> chat.contains(probe));
		}
		assertTrue(chat.contains(probe));
		runPush(); // the (re)subscription on connect
	}

	/**
	 * Keeps every line for channel "chat_news", the channel getChannel reports to the app.
	 */
	private ChatMessagesListener listener() {
		return new ChatMessagesListener() {
			public void onChatMessageReceived(String message) {
				chat.add(message);
			}

			public String getChannel() {
				return "chat_news";
			}
		};
	}

	/** Messages are handled in order: once a chat line sent after an event arrived, the event was handled. */
	private void fence() throws Exception {
		String f = "fence" + System.nanoTime();
		Application.mChatListener = listener(); // a chat tab may have taken it
		pub.publish("chat_news", f.getBytes(), 1, false);
		// Waits at most 5 s; the assert then fails instead of the test hanging.
		pump(5000, () -> chat.contains(f));
		assertTrue(chat.contains(f));
	}

	/**
	 * Stores the bookmark in the app database, then writes the topic list built from all bookmarks
	 * into mqttServiceTopics; following team 11 alone gives "ws/team_11", which the bell test
	 * checks against.
	 */
	private void follow(String type, int id) {
		SoccerDBUtil dbu = SoccerUtils.getDBU(app);
		dbu.addBookmark(type, id, "x");
		prefs().edit().putString("mqttServiceTopics", dbu.getBookmarkPushSubcriptions(app)).commit();
	}

	private static JSONObject get(String query) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/data_317.php?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A match event as the push server sends it: the match row (s=mh) with its minute, a type and a text. */
	private static JSONObject event(int match, String tipo, String texto) throws Exception {
		// Uses the server's real s=mh row, so notification text shows the same teams and score the
		// app would load; only the minute is forced to "67'".
		JSONObject p = get("s=mh&m=" + match).put("minuto", "67'");
		// "sec" joins type, match and text, e.g. "goal9072-1"; resending an identical event
		// therefore repeats its sec, which bookmarkOptionsAndSwitchFilterEvents relies on.
		return new JSONObject().put("tipo", tipo).put("sec", tipo + match + texto).put("texto", texto).put("partido", p);
	}

	private void publish(String topic, JSONObject event) throws Exception {
		// QoS 1 and not retained: the broker keeps no copy for subscribers that connect later.
		pub.publish(topic, event.toString().getBytes(StandardCharsets.UTF_8), 1, false);
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager nm() {
		return shadowOf(manager());
	}

	/** Title and text of the notification shown under id, or null. */
	private String shown(int id) {
		Notification n = nm().getNotification(id);
		// Joined as "title | text", e.g. "Goal | 2-1, Atletico Rivera - Real Montes"; callers
		// split on " |" when only the title matters.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Publishes an event and returns the notification it became under id. */
	private String notified(String topic, JSONObject event, int id) throws Exception {
		// Cancelled first, so a notification found under id afterwards can only come from this
		// event.
		manager().cancel(id);
		publish(topic, event);
		// If nothing appears within 5 s, shown returns null and the caller's comparison fails.
		pump(5000, () -> nm().getNotification(id) != null);
		return shown(id);
	}

	/** Swipes a notification away: its delete intent reaches the service. */
	private void swipe(int id) throws Exception {
		// The delete intent only queues a service start, so runPush is needed for the service to
		// see it; cancel mirrors the system removing the swiped notification.
		nm().getNotification(id).deleteIntent.send();
		manager().cancel(id);
		runPush();
	}

	/** Taps a notification: Loader opens and goes on to the match screen. */
	private MatchInfo tap(Notification n) throws Exception {
		// The content intent starts Loader; open drives it until its message view is there.
		n.contentIntent.send();
		open(Loader.class, nextStarted(), R.id.loaderMessage);
		// Up to 10 rounds: each waits for a started activity or a dialog; a dialog is answered and
		// waiting resumes, so Loader may ask several questions before it moves on to MatchInfo.
		for (int k = 0; k < 10; k++) {
			pump(10000, () -> shadowOf(app).peekNextStartedActivity() != null || showingDialog() != null);
			Intent next = nextStarted();
			if (next != null)
				return open(MatchInfo.class, next, R.id.switchNotificationContainer);
			answer(showingDialog());
		}
		throw new AssertionError("no match screen");
	}

	/** Clicks the match screen's bell and returns the notification options dialog it opens. */
	private View bell(MatchInfo mi) {
		mi.findViewById(R.id.switchNotificationContainer).performClick();
		pump(300);
		// Tests click button3 (OK, follow) or button1 (unfollow) inside this container.
		return showingDialog().findViewById(R.id.buttonsContainer);
	}

	// job 25
	@Test
	public void bellSubscribesMatchTopicAndUnfollowDropsIt() throws Exception {
		follow("team", 11);
		startPush();
		// The goal notification is what tap later opens, so the match screen is reached as a user
		// would reach it.
		notified("ws/team_11", event(907, "goal", "2-1"), 907);
		MatchInfo mi = tap(nm().getNotification(907));

		bell(mi).findViewById(R.id.button3).performClick(); // OK
		assertEquals("ws/team_11,ws/match_907", prefs().getString("mqttServiceTopics", ""));
		// Applies the new subscription, so the kick-off on ws/match_907 can reach the app.
		runPush();
		assertEquals("Kick-off", notified("ws/match_907", event(907, "start", ""), 907).split(" \\|")[0]);

		bell(mi).findViewById(R.id.button1).performClick(); // unfollow
		assertEquals("ws/team_11", prefs().getString("mqttServiceTopics", ""));
		runPush();
		// Cleared so an earlier notification cannot be mistaken for one from the red card.
		manager().cancelAll();
		publish("ws/match_907", event(907, "red", "Red card: Kevin Moreau"));
		fence();
		assertNull(shown(907));
	}

	// job 63
	@Test
	public void loaderStartsPushServiceUnlessSwitchedOff() throws Exception {
		// A launcher intent makes Loader run as on a cold start.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		open(Loader.class, launcher, R.id.loaderMessage);
		// peek leaves the intent queued, so connected's runPush still delivers it.
		assertEquals("start", shadowOf(app).peekNextStartedService().getAction());
		connected();

		prefs().edit().putBoolean("push_service", false).commit();
		open(Loader.class, launcher, R.id.loaderMessage);
		assertEquals("stop", shadowOf(app).peekNextStartedService().getAction());
		runPush();
		// With push_service false, Loader asks for "stop", and once that command runs the service
		// stops itself.
		assertTrue(shadowOf(push.get()).isStoppedBySelf());
	}

	// job 63
	@Test
	public void settingsStopPushWhenChatAndNotificationsAreOff() {
		// Chat is switched off first, so notifications are the only reason the service runs;
		// unticking them leaves nothing that needs it.
		prefs().edit().putBoolean("chat_service", false).commit();
		Settings s = open(Settings.class, new Intent(app, Settings.class), R.id.settingsNotifications);
		CheckBox notifications = (CheckBox) s.findViewById(R.id.settingsNotifications);
		notifications.performClick();
		// getNextStartedService removes each intent, so every later assert sees only the newest
		// request.
		assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
		assertFalse(prefs().getBoolean("push_service", true));
		notifications.performClick();
		assertEquals("start", shadowOf(app).getNextStartedService().getAction());
		assertTrue(prefs().getBoolean("push_service", false));

		// chat on while notifications stay on: push is already running, nothing is asked
		((CheckBox) s.findViewById(R.id.settingsChat)).performClick();
		assertNull(shadowOf(app).getNextStartedService());
	}

	// job 64
	@Test
	public void matchEventsBecomeNotifications() throws Exception {
		follow("match", 907);
		startPush();
		String teams = ", Atletico Rivera - Real Montes";
		// Non-goal notifications show the match's current score from s=mh with ':' turned into
		// '-', while a goal shows its own text as the score.
		String result = get("s=mh&m=907").getString("resultado").replace(':', '-');
		assertEquals("Goal | 2-1" + teams, notified("ws/match_907", event(907, "goal", "2-1"), 907));
		Notification goal = nm().getNotification(907);
		// The goal carries a mute action and a delete intent; the full-time notification at the
		// end carries no action.
		assertEquals("Mute match", goal.actions[0].title.toString());
		assertNotNull(goal.deleteIntent);
		assertEquals("Red card: Kevin Moreau | " + result + teams,
				notified("ws/match_907", event(907, "red", "Red card: Kevin Moreau"), 907));
		// Matched by pattern because the middle part of the line-ups text is not fixed here.
		assertTrue(notified("ws/match_907", event(907, "lineup", ""), 907).matches("Line-ups available \\| .+" + teams));
		assertEquals("Kick-off | " + result + teams, notified("ws/match_907", event(907, "start", ""), 907));
		assertEquals("Full time | " + result + teams, notified("ws/match_907", event(907, "finish", ""), 907));
		assertEquals(0, nm().getNotification(907).actions == null ? 0 : nm().getNotification(907).actions.length);
	}

	// job 64: player events
	@Test
	public void playerEventsNeedProAndTheirSwitch() throws Exception {
		Application.proVersion = true;
		follow("player", 11010);
		startPush();
		JSONObject e = event(907, "player-goal", "Diego Marin scores").put("pid", 11010);
		// Player events are posted under the negated player id, -11010, not under the match id
		// 907.
		assertEquals("Diego Marin scores | 1 - 0, Atletico Rivera - Real Montes", notified("ws/player_11010", e, -11010));

		manager().cancelAll();
		// The yellow-card switch off drops player-yellow; afterwards pro off drops player-assist
		// although its switch was never touched.
		prefs().edit().putBoolean("notify_player_yellow", false).commit();
		publish("ws/player_11010", event(907, "player-yellow", "Diego Marin booked").put("pid", 11010));
		fence();
		assertNull(shown(-11010));
		Application.proVersion = false;
		publish("ws/player_11010", event(907, "player-assist", "Diego Marin assists").put("pid", 11010));
		fence();
		assertNull(shown(-11010));
	}

	// job 64: bookmark chain, per-bookmark options, notifications switch, duplicates
	@Test
	public void bookmarkOptionsAndSwitchFilterEvents() throws Exception {
		follow("team", 22);
		// team 22 follows everything but goals (options: line-up, start, end, goals, red)
		prefs().edit().putString(SoccerUtils.calcNotificationConfigKey("team", 22), "[true,true,true,false,true]").commit();
		startPush();
		publish("ws/team_22", event(915, "goal", "1-0"));
		fence();
		assertNull(shown(915));
		assertTrue(notified("ws/team_22", event(915, "red", "Red off"), 915).startsWith("Red off |"));

		manager().cancelAll();
		publish("ws/team_22", event(915, "red", "Red off")); // same "sec": already shown once
		fence();
		assertNull(shown(915));
		// The master switch off suppresses even a start event that the bookmark's options allow.
		prefs().edit().putBoolean("notifications_service", false).commit();
		publish("ws/team_22", event(915, "start", ""));
		fence();
		assertNull(shown(915));
	}

	// job 65
	@Test
	public void muteActionMutesMatchAndBellUnmutes() throws Exception {
		follow("match", 907);
		startPush();
		notified("ws/match_907", event(907, "goal", "2-1"), 907);
		Notification goal = nm().getNotification(907);
		// The mute action is a service intent, so runPush handles it; the notification is then
		// gone and muted_matches maps 907 to 1.
		goal.actions[0].actionIntent.send();
		runPush();
		assertNull(shown(907));
		assertEquals("{\"907\":1}", prefs().getString("muted_matches", ""));
		publish("ws/match_907", event(907, "red", "Red card: Kevin Moreau"));
		fence();
		assertNull(shown(907));

		MatchInfo mi = tap(goal);
		bell(mi).findViewById(R.id.button3).performClick();
		// OK on the bell of a muted match stores 0 for it rather than removing the entry.
		assertEquals("{\"907\":0}", prefs().getString("muted_matches", ""));
		runPush();
		assertNotNull(notified("ws/match_907", event(907, "finish", ""), 907));
	}

	// job 66
	@Test
	public void dismissedGoalIsNotShownAgainWithItsScorer() throws Exception {
		follow("match", 907);
		startPush();
		notified("ws/match_907", event(907, "goal", "2-1"), 907);
		swipe(907);
		// The scorer update carries the same score "2-1" as the swiped goal, so it is dropped.
		publish("ws/match_907", event(907, "goal-player", "2-1").put("jugador", "Diego Marin"));
		fence();
		assertNull(shown(907));
		notified("ws/match_907", event(907, "goal", "3-1"), 907); // left: a red card replaces it
		notified("ws/match_907", event(907, "red", "Red card"), 907);
		// This goal is swiped, so the scorer for 3-2 is dropped, while the scorer for 3-1, whose
		// goal was replaced rather than swiped, is still shown.
		notified("ws/match_907", event(907, "goal", "3-2"), 907);
		swipe(907);
		publish("ws/match_907", event(907, "goal-player", "3-2").put("jugador", "Diego Marin"));
		fence();
		assertNull(shown(907));
		JSONObject next = event(907, "goal-player", "3-1").put("jugador", "Raul Iglesias");
		// The scorer joins the title as "Goal - name"; the text is the score and teams.
		assertEquals("Goal - Raul Iglesias | 3-1, Atletico Rivera - Real Montes", notified("ws/match_907", next, 907));
	}

	// job 67
	@Test
	public void firebaseMessageBecomesNotificationAndNewTokenIsSent() throws Exception {
		follow("match", 907);
		CloudMessagingService fcm = Robolectric.buildService(CloudMessagingService.class).create().get();
		JSONObject e = event(907, "red", "Red card: Kevin Moreau");
		Map<String, String> data = new HashMap<>();
		// RemoteMessage data holds only strings, so each field is copied with getString; the
		// nested "partido" object travels as its JSON text.
		for (Iterator<String> k = e.keys(); k.hasNext();) {
			String key = k.next();
			data.put(key, e.getString(key));
		}
		// Delivered directly, without the broker; the notification is already there when the next
		// line reads it.
		fcm.onMessageReceived(new RemoteMessage(data));
		assertTrue(shown(907).startsWith("Red card: Kevin Moreau | "));

		open(Loader.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), R.id.loaderMessage);
		fcm.onNewToken("tok-1");
		// The server records the previous token sent along with each new one: tok-1 comes with "",
		// tok-2 with "tok-1", and the latest one is kept in fcm_token.
		pump(5000, () -> server.oldToken("tok-1") != null);
		fcm.onNewToken("tok-2");
		pump(5000, () -> server.oldToken("tok-2") != null);
		assertEquals("", server.oldToken("tok-1"));
		assertEquals("tok-1", server.oldToken("tok-2"));
		assertEquals("tok-2", prefs().getString("fcm_token", ""));
	}

	// job 68
	@Test
	public void bootRestoresTopicSubscriptions() throws Exception {
		follow("match", 907);
		follow("team", 11);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		pump(300);
		// topics is a private static field of CloudMessagingService, read by reflection; it must
		// list the bookmark topics in the order they were followed.
		Field f = CloudMessagingService.class.getDeclaredField("topics");
		f.setAccessible(true);
		assertEquals(Arrays.asList("ws/match_907", "ws/team_11"), f.get(null));
	}

	// chat lines published to the "server" topic come back as chat history (s=ch)
	@Test
	public void chatLinePublishedToServerIsKeptForHistory() throws Exception {
		startPush();
		// tiempo is in seconds; device_id ties the line to this app install.
		JSONObject line = new JSONObject().put("tipo", "mensaje").put("canal", "chat_match_915").put("nick", "zoe")
				.put("device_id", Application.getDeviceId(app)).put("texto", "Late winner?").put("tiempo", System.currentTimeMillis() / 1000)
				.put("extra", new JSONObject().put("app", "3.17").put("lang", "en"));
		// A line published to the "server" topic is stored by the data server, and storing happens
		// on its own time, so s=ch is polled and any request error counts as not there yet.
		PushService.actionPublish(app, "server", line.toString());
		runPush();
		pump(5000, () -> {
			try {
				return get("s=ch&ch=chat_match_915").toString().contains("Late winner?");
			} catch (Exception x) {
				return false;
			}
		});
		JSONObject kept = get("s=ch&ch=chat_match_915").getJSONArray("mensajes").getJSONObject(0);
		assertEquals("zoe", kept.getString("nick"));
		assertEquals("Late winner?", kept.getString("texto"));
	}
}
