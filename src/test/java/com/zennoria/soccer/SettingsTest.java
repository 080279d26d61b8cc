/*
 * Robolectric tests of the settings activity, reached by clicking the first screen's settings view
 * and built from the intent that click started. Each test opens it on one pager page, then drives
 * its checkboxes, spinners and chat nickname field, checking stored preferences, toasts, the
 * actions of started services and any activity started once the screen is destroyed. The
 * controller and activity are kept in fields set by openSettings, so every helper depends on
 * openSettings having run first. Before each test the device id is fixed, and after each test the
 * default locale is restored.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.provider.Settings.Secure;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zennoria.Application;
import com.zennoria.soccer.util.SoccerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 59-61: the settings screen, reached from the action bar of the first screen. */
public class SettingsTest extends AppTestBase {
	/**
	 * Read once when the class loads, so the after-hook restores the default that held before any
	 * test switched to Russian.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	private ActivityController<Settings> settings;
	private Settings s;

	@Before
	public void phone() {
		// Gives the content resolver the same device id before every test, so code reading
		// Secure.ANDROID_ID sees one fixed value.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "phone1");
	}

	@After
	public void locale() {
		Locale.setDefault(LOCALE);
	}

	private Matches openFirstScreen() {
		return open(Matches.class, startApp(), R.id.lvPartidosEx);
	}

	/**
	 * Tests pass page 0 for general, 1 for notifications and 2 for chat settings.
	 */
	private void openSettings(Matches m, int page) {
		m.findViewById(R.id.viewSettings).performClick();
		settings = Robolectric.buildActivity(Settings.class, nextStarted()).setup();
		s = settings.get();
		((ViewPager) s.findViewById(R.id.pager)).setCurrentItem(page);
		// Waits up to 3000 ms until both the first-page checkbox and the chat nickname field
		// exist, whichever page was selected.
		pump(3000, () -> s.findViewById(R.id.settingsStartWithSeason) != null && s.findViewById(R.id.settingsChatNick) != null);
		// The result is discarded: the call only drains services started while opening, so later
		// checks see just those the clicks start.
		services();
	}

	private List<String> services() {
		List<String> l = new ArrayList<>();
		// getNextStartedService removes each intent it returns, so the loop empties the queue and
		// a second call right after returns an empty list; actions keep their start order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			l.add(i.getAction());
		return l;
	}

	private CheckBox box(int id) {
		return (CheckBox) s.findViewById(id);
	}

	private void click(int id) {
		s.findViewById(id).performClick();
	}

	private void nick(String nick) {
		EditText et = (EditText) s.findViewById(R.id.settingsChatNick);
		et.setText(nick);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Pressing Done sends the nickname; the wait ends when the progress view is GONE again,
		// meaning the request has finished.
		pump(10000, () -> s.findViewById(R.id.settingsChatNickProgress).getVisibility() == View.GONE);
	}

	@Test
	public void generalSettingsAreStored() {
		openSettings(openFirstScreen(), 0);
		assertFalse(box(R.id.settingsStartWithSeason).isChecked());
		assertFalse("Cyrillic only for Russian", box(R.id.settingsToCyrillic).isEnabled());
		assertTrue(text(s, R.id.settingsVersionInfo).endsWith(" 3.17"));

		click(R.id.settingsStartWithSeason);
		click(R.id.settingsNoShields);
		click(R.id.settingsNarrowFont);
		click(R.id.settingsResync);

		assertTrue(prefs().getBoolean("start_with_season", false));
		assertTrue(prefs().getBoolean("no_shields", false));
		assertTrue(SoccerUtils.getShieldDownload(s).noShields);
		// Clicking the narrow-font box stores false, so the check passes only if the click turned
		// the setting off, not if it was never written.
		assertFalse(prefs().getBoolean("settings_narrow_font", true));
		assertFalse(Application.getNarrowFontEnabled(s));
		// Resync resets the stored startup time to 0; -1 would mean the key was never written.
		assertEquals(0, prefs().getLong("startup_time", -1));
		settings.pause().stop().destroy();
		// Destroying the screen starts nothing here, in contrast to the theme test below.
		assertNull("no restart without a theme change", nextStarted());
	}

	@Test
	public void themeChangeRestartsThroughLoader() {
		openSettings(openFirstScreen(), 0);
		((Spinner) s.findViewById(R.id.settingsTheme)).setSelection(2);
		// The spinner reports a new selection through a posted callback, so the stored theme
		// appears only after the looper runs.
		pump(3000, () -> prefs().getInt("theme", 0) == 2);
		assertEquals(2, prefs().getInt("theme", 0));

		settings.pause().stop().destroy();
		assertEquals(Loader.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void cyrillicCanBeSwitchedInRussian() {
		Locale.setDefault(new Locale("ru"));
		// commit writes synchronously, so the flag is in place before the activity reads it.
		prefs().edit().putBoolean("ask_to_cyrillic", true).commit();
		openSettings(openFirstScreen(), 0);
		assertTrue(box(R.id.settingsToCyrillic).isEnabled());

		click(R.id.settingsToCyrillic);
		assertTrue(prefs().getBoolean("to_cyrillic", false));
		assertTrue(Application.getToCyrillic(s));
	}

	@Test
	public void deleteImagesEmptiesTheCache() {
		Matches m = openFirstScreen();
		File dir = SoccerUtils.getShieldDownload(m).cacheDir;
		// Waits up to 15 s for the first screen to cache more than one image, so deleting has
		// something to remove.
		pump(15000, () -> dir.listFiles().length > 1);
		openSettings(m, 0);
		assertTrue(s.findViewById(R.id.settingsDeleteImages).isEnabled());

		click(R.id.settingsDeleteImages);
		assertEquals(0, dir.listFiles().length);
		assertFalse(s.findViewById(R.id.settingsDeleteImages).isEnabled());
		assertEquals(s.getString(R.string.settings_remove_cache_images_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationSettingsAndPushFollowTheSwitches() {
		openSettings(openFirstScreen(), 1);
		assertEquals(View.VISIBLE, s.findViewById(R.id.settingsNotProVersion).getVisibility());
		assertFalse("player toggles are pro-only", box(R.id.settingsNotPlayerGoal).isEnabled());

		click(R.id.settingsNotVibration);
		assertFalse(prefs().getBoolean("notifications_vibration", true));
		((Spinner) s.findViewById(R.id.settingsNotSound)).setSelection(0);
		pump(3000, () -> prefs().getInt("notifications_sound_option", -1) == 0);
		assertEquals(0, prefs().getInt("notifications_sound_option", -1));
		// Sound option 0 also switches the plain sound flag off.
		assertFalse(prefs().getBoolean("notifications_sound", true));

		click(R.id.settingsNotifications);
		assertFalse(prefs().getBoolean("notifications_service", true));
		assertFalse(box(R.id.settingsNotVibration).isEnabled());
		// Turning notifications off starts and stops no service while chat remains on.
		assertEquals("chat still needs push", List.of(), services());

		click(R.id.settingsChat);
		assertFalse(s.findViewById(R.id.settingsChatNick).isEnabled());
		// With both notifications and chat off, push is stopped and its preference cleared;
		// switching notifications back on starts it again.
		assertEquals(List.of("stop"), services());
		assertFalse(prefs().getBoolean("push_service", true));

		click(R.id.settingsNotifications);
		assertEquals(List.of("start"), services());
		assertTrue(prefs().getBoolean("push_service", false));
	}

	@Test
	public void proEnablesPlayerToggles() {
		// Set before opening, so the page is built with the pro-only player toggles enabled.
		Application.proVersion = true;
		openSettings(openFirstScreen(), 1);
		assertEquals(View.GONE, s.findViewById(R.id.settingsNotProVersion).getVisibility());
		assertTrue(box(R.id.settingsNotPlayerGoal).isEnabled());

		click(R.id.settingsNotPlayerGoal);
		assertFalse(prefs().getBoolean("notify_player_goal", true));
	}

	@Test
	public void freeNicknameIsRegisteredAndStored() {
		openSettings(openFirstScreen(), 2);
		nick("neo61");

		assertEquals("neo61", prefs().getString("chat_nick", ""));
		assertEquals(View.VISIBLE, s.findViewById(R.id.settingsChatNickValid).getVisibility());
		assertEquals(s.getString(R.string.settings_chat_nick_valid), ShadowToast.getTextOfLatestToast());
		assertEquals("neo61", text(s, R.id.menuExtraInfo));
	}

	@Test
	public void takenOrInvalidNicknameIsRefused() {
		openSettings(openFirstScreen(), 2);
		EditText et = (EditText) s.findViewById(R.id.settingsChatNick);
		// "ann" goes to the server, which reports it as taken; nothing is stored.
		nick("ann");
		assertEquals(s.getString(R.string.settings_chat_nick_exists), et.getError().toString());
		assertEquals("", prefs().getString("chat_nick", ""));

		et.setText("ann_2");
		// "ann_2" is rejected as invalid without a request, so the error is already set without
		// pumping and progress never shows.
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(s.getString(R.string.settings_chat_nick_invalid), et.getError().toString());
		assertEquals("not sent", View.GONE, s.findViewById(R.id.settingsChatNickProgress).getVisibility());
		assertEquals("", prefs().getString("chat_nick", ""));
	}
}
