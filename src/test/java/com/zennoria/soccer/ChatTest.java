package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennoria.soccer.util.PushService;
import com.zennoria.soccer.util.SoccerFragmentActivity.FragmentChat;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-30: the chat tab of the season screen, through the push service and the broker. */
public class ChatTest extends AppTestBase {
	private ActivityController<SeasonInfo> season;
	private ServiceController<PushService> push;
	private FragmentChat chat;

	@Before
	public void phone() {
		// A fixed ANDROID_ID, so every test sees the same device.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "phone1");
	}

	@After
	public void stopPush() throws Exception {
		if (push != null) {
			// Taken before destroy, whose disconnect and quitSafely end this thread; joining waits
			// for the disconnect, at most 20 s.
			Thread thread = worker().getLooper().getThread();
			push.destroy();
			// the next test's client has the same id: this one must have left the broker first
			thread.join(20000);
		}
	}

	/**
	 * Read by reflection because the field is private.
	 */
	private Handler worker() throws Exception {
		Field f = PushService.class.getDeclaredField("worker");
		f.setAccessible(true);
		return (Handler) f.get(push.get());
	}

	/** Hands every service intent the app asked for to the push service and waits until it has acted on them. */
	private List<String> services() throws Exception {
		List<String> actions = new ArrayList<>();
		// Drains every queued service intent in order; the service is built from the first.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (push == null)
				push = Robolectric.buildService(PushService.class, i).create();
			push.withIntent(i).startCommand(0, 0);
			actions.add(i.getAction() + " " + i.getStringExtra("topic"));
		}
		CountDownLatch done = new CountDownLatch(1);
		// The worker handler is first in, first out, so when this runs every command posted before
		// it has run.
		worker().post(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return actions;
	}

	private void openChat() throws Exception {
		season = FollowTest.openSeason(this);
		TabsAdapter tabs = (TabsAdapter) ((ViewPager) season.get().findViewById(R.id.pager)).getAdapter();
		// The chat is the last tab.
		chat = (FragmentChat) tabs.getItem(tabs.getCount() - 1);
		pump(5000, () -> chat.started);
		// Opening the chat subscribes the season's channel.
		assertTrue(services().contains("subscribe chat_season_1234"));
		season.get().findViewById(R.id.viewChat).performClick();
		pump(3000, () -> chat.list.isShown() && chat.list.getChildCount() > 0);
	}

	private View view(int id) {
		return chat.getView().findViewById(id);
	}

	/**
	 * n indexes the list's child views, row 0 being the top one shown.
	 */
	private View row(int n, int id) {
		View row = chat.list.getChildAt(n);
		return row == null ? null : row.findViewById(id);
	}

	/** Waits until the list (newest first) has redrawn to show the text in row n, then checks it. */
	private void assertRow(int n, int id, String expected) {
		// A timeout falls through to assertEquals, which reports the text actually shown.
		pump(5000, () -> row(n, id) != null && expected.equals(((TextView) row(n, id)).getText().toString()));
		assertEquals(expected, ((TextView) row(n, id)).getText().toString());
	}

	private void post(String text) throws Exception {
		// Taps the write button only while the write box is hidden.
		if (view(R.id.mensajeWriteContainer).getVisibility() == View.GONE)
			view(R.id.mensajeWrite).performClick();
		((EditText) view(R.id.mensajeTexto)).setText(text);
		view(R.id.mensajePost).performClick();
		// Delivers the publish intent the post queued.
		services();
	}

	private static void otherPhoneSays(String channel, String text) throws Exception {
		// A client id of its own, since an MQTT broker drops the older connection when a second
		// client connects with the same id.
		MqttClient c = new MqttClient(broker.url(), "phone2", new MemoryPersistence());
		c.connect();
		c.publish(channel, new JSONObject().put("tipo", "mensaje").put("canal", channel).put("nick", "leo").put("device_id", "dev-leo")
				.put("texto", text).put("tiempo", System.currentTimeMillis() / 1000).toString().getBytes("UTF-8"), 1, false);
		c.disconnect();
		c.close();
	}

	@Test
	public void chatTabShowsHistoryAndLiveMessages() throws Exception {
		openChat();
		TextView badge = (TextView) season.get().findViewById(R.id.viewChatCount);
		int n = chat.adapter.getCount();
		assertRow(n - 1, R.id.mensajeCuerpo, "Great season so far");
		assertRow(n - 1, R.id.mensajeNick, "ann");
		// The badge shows the message count.
		assertEquals("" + n, badge.getText().toString());
		assertTrue(badge.isShown());

		otherPhoneSays("chat_season_1234", "Hola a todos");
		pump(10000, () -> chat.adapter.getCount() == n + 1);

		assertRow(0, R.id.mensajeCuerpo, "Hola a todos");
		assertRow(0, R.id.mensajeNick, "leo");
		assertEquals("" + (n + 1), badge.getText().toString());
	}

	@Test
	public void sentMessageShowsOnceAndTheServerKeepsIt() throws Exception {
		prefs().edit().putString("chat_nick", "neo").commit();
		openChat();
		int n = chat.adapter.getCount();
		post("Hello from phone1");
		// Waits until the newest entry is flagged "received"; the count check below then shows it
		// was added once.
		pump(10000, () -> ((JSONObject) chat.adapter.getItem(0)).optBoolean("received"));

		assertEquals(n + 1, chat.adapter.getCount());
		assertRow(0, R.id.mensajeCuerpo, "Hello from phone1");
		assertRow(0, R.id.mensajeNick, "neo");
		pump(5000, () -> row(0, R.id.mensajeOk) != null && FollowTest.iconOf(row(0, R.id.mensajeOk)) == R.drawable.ic_ok);
		assertEquals(R.drawable.ic_ok, FollowTest.iconOf(row(0, R.id.mensajeOk)));
		assertEquals(View.GONE, row(0, R.id.mensajeTraducir).getVisibility());

		season.pause();
		// Pausing leaves the channel.
		assertTrue(services().contains("unsubscribe chat_season_1234"));
		season.resume();
		// After resume the entry carries the server's "id", still in a single row.
		pump(10000, () -> ((JSONObject) chat.adapter.getItem(0)).has("id"));
		assertEquals(n + 1, chat.adapter.getCount());
		assertRow(0, R.id.mensajeCuerpo, "Hello from phone1");
	}

	/** Redraws of the chat list in the three seconds after another phone's message has arrived. */
	private int redrawsAfterAMessage(int[] redraws, String text) throws Exception {
		int n = chat.adapter.getCount();
		otherPhoneSays("chat_season_1234", text);
		pump(10000, () -> chat.adapter.getCount() == n + 1);
		// Counts only redraws after the message is in, over 3 s of virtual time.
		redraws[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return redraws[0];
	}

	@Test
	public void listRedrawsAsOftenAfterAPauseAndStopsWithTheScreen() throws Exception {
		openChat();
		int[] redraws = { 0 };
		chat.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		int before = redrawsAfterAMessage(redraws, "Hola");
		assertTrue(before > 0);
		season.pause();
		services();
		season.resume();
		pump(10000, () -> chat.started);
		services();
		// After a pause and resume the same message costs the same number of redraws.
		assertEquals(before, redrawsAfterAMessage(redraws, "Otra vez"));

		season.pause().stop().destroy();
		redraws[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A destroyed screen redraws no more.
		assertEquals(0, redraws[0]);
	}

	@Test
	public void tappingAMessageRepliesInWriteModeAndBackReturnsToRead() throws Exception {
		prefs().edit().putString("chat_nick", "neo").commit();
		openChat();
		assertEquals(View.GONE, view(R.id.mensajeSetNickname).getVisibility());
		assertEquals(View.GONE, view(R.id.mensajeWriteContainer).getVisibility());

		// The last row holds the oldest message, from ann.
		int ann = chat.adapter.getCount() - 1;
		chat.list.performItemClick(chat.list.getChildAt(ann), ann, ann);
		pump(3000, () -> view(R.id.mensajeWriteContainer).isShown());
		assertEquals("@ann ", ((EditText) view(R.id.mensajeTexto)).getText().toString());
		assertTrue(view(R.id.mensajeWriteContainer).isShown());
		// a typed letter passes the pre-IME stage untouched, so the keyboard gets it first
		assertFalse(view(R.id.mensajeTexto).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals("@ann ", ((EditText) view(R.id.mensajeTexto)).getText().toString());

		// Back key up leaves write mode.
		view(R.id.mensajeTexto).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pump(3000, () -> view(R.id.mensajeWriteContainer).getVisibility() == View.GONE);
		assertEquals(View.GONE, view(R.id.mensajeWriteContainer).getVisibility());
	}

	@Test
	public void withoutNicknameTheChatLinksToTheSettingsChatPage() throws Exception {
		openChat();
		assertEquals(View.VISIBLE, view(R.id.mensajeSetNickname).getVisibility());
		assertEquals(View.GONE, view(R.id.mensajeWrite).getVisibility());

		view(R.id.mensajeSetNickname).performClick();
		Settings s = open(Settings.class, nextStarted(), R.id.settingsChatNick);
		// The settings open on their third page.
		assertEquals(2, ((ViewPager) s.findViewById(R.id.pager)).getCurrentItem());

		prefs().edit().putString("chat_nick", "neo").commit();
		// The nickname is read again on resume.
		season.pause().resume();
		assertEquals(View.VISIBLE, view(R.id.mensajeWrite).getVisibility());
		assertEquals(View.GONE, view(R.id.mensajeSetNickname).getVisibility());
	}

	@Test
	public void chosenLanguageIsStoredAndSentWithMessages() throws Exception {
		prefs().edit().putString("chat_nick", "neo").commit();
		openChat();
		view(R.id.mensajeWrite).performClick();
		pump(3000, () -> view(R.id.mensajeSetLang).isShown());
		view(R.id.mensajeSetLang).performClick();
		AlertDialog d = (AlertDialog) showingDialog();
		// Row 1 of the language list is "es", as checked below.
		d.getListView().performItemClick(d.getListView(), 1, 1);

		assertEquals("es", prefs().getString("user_default_language", null));
		assertEquals(SoccerUtils.langId(app, "es"), FollowTest.iconOf(view(R.id.mensajeSetLang)));
		post("Hola");
		assertRow(0, R.id.mensajeCuerpo, "Hola");
		assertEquals("es", row(0, R.id.mensajeIdioma).getTag());
	}

	@Test
	public void translateShowsTheAnswerUnderTheMessage() throws Exception {
		openChat();
		int ann = chat.adapter.getCount() - 1;
		assertEquals(View.GONE, row(ann, R.id.mensajeTraduccion).getVisibility());

		row(ann, R.id.mensajeTraducir).performClick();
		pump(10000, () -> row(ann, R.id.mensajeTraduccion) != null && row(ann, R.id.mensajeTraduccion).isShown());

		assertRow(ann, R.id.mensajeTraduccionTexto, "[en] Great season so far");
	}

	@Test
	public void refusedTranslationEndsTheSpinnerAndCanBeAskedAgain() throws Exception {
		MatchInfoTest.record();
		MatchInfoTest.editing = "translate.php";
		// Rewrites each translate.php answer so its code reads 503.
		MatchInfoTest.edit = s -> s.replace("\"code\":200", "\"code\":503");
		openChat();
		int ann = chat.adapter.getCount() - 1;
		row(ann, R.id.mensajeTraducir).performClick();
		// The refusal shows a toast.
		pump(10000, () -> ShadowToast.getLatestToast() != null);
		pump(3000, () -> row(ann, R.id.mensajeProgreso).getVisibility() == View.GONE);
		assertEquals(View.GONE, row(ann, R.id.mensajeProgreso).getVisibility());

		row(ann, R.id.mensajeTraducir).performClick();
		// A second tap sends a second request, so the first refusal left the row usable.
		pump(10000, () -> MatchInfoTest.count("translate.php") == 2);
		assertEquals(2, MatchInfoTest.count("translate.php"));
	}
}
