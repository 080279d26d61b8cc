/*
 * Base activity for the app's screens: it drives a custom action bar, a navigation drawer, an
 * optional ad banner, bookmark and notification toggles, and a ViewPager of tab fragments that may
 * include an embedded chat fragment. Detail screens are opened through launchSeason, launchTeam,
 * launchMatch and launchPlayer. Each one sends a request through provider.syncJSON with this
 * activity as the callback, and onJSONRetrieved or onJSONFailed then clears the in-flight id and,
 * on success, starts the matching activity with the JSON as an extra. Chat runs on two one-second
 * loops: the activity's taskChatUpdate, started in onResume and stopped in onPause, and
 * FragmentChat's own loop, started in start() and stopped in onDestroy. onPause and onDestroy use
 * mMenuDrawerFragment and mTabsAdapter without null checks, so a subclass has to assign both (the
 * drawer through setUpNavigationDrawer) before the activity can pause or be destroyed.
 */
package com.zennoria.soccer.util;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zennoria.Application;
import com.zennoria.soccer.Live;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.Matches;
import com.zennoria.soccer.MenuFragment;
import com.zennoria.soccer.PlayerInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.RateApp;
import com.zennoria.soccer.SeasonInfo;
import com.zennoria.soccer.Settings;
import com.zennoria.soccer.TeamInfo;
import com.zennoria.soccer.adapter.ChatAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerFragmentActivity extends AppCompatActivity implements JSONAsyncActivity {
    /**
     * Request ids passed to syncJSON and matched in onJSONRetrieved and onJSONFailed. Each id
     * pairs with one of the launching fields below.
     */
    private final int JSON_SEASON_INFO = 1001,
            JSON_TEAM_INFO = 1002,
            JSON_MATCH_INFO = 1003,
            JSON_PLAYER_INFO = 1004;
    /**
     * Value stored under the "ID" argument of the chat fragment. getFragmentById and
     * navigateToFragment find the chat tab by it; being negative, it never equals the 0 that
     * getCurrentFragmentId returns when there is no pager.
     */
    protected static final int FRAGMENT_CHAT = -432;
    /**
     * Evaluated once when the instance is built. When it is false, addAd does nothing.
     */
    private final boolean adEnabled = !Application.proVersion;
    protected TabsAdapter mTabsAdapter;
    protected ViewPager mViewPager;
    protected AdView adView;
    /**
     * active follows onStart/onStop. paused starts true and is cleared only in onResume, so
     * taskChatUpdate does nothing and stops reposting until the first resume.
     */
    private boolean active = true, paused = true;
    public SoccerProvider provider;
    protected SoccerDBUtil dbu;
    public SharedPreferences mPreferences;
    /**
     * Back presses counted for the two-press exit on menu screens. exitTask resets it to 0 three
     * seconds after the first press.
     */
    private int exitAttempts = 0;
    /**
     * Id of the detail request currently in flight for each kind. While it is set, a new request
     * for the same id is dropped. A different id replaces it and sends a new request.
     */
    private String
            launchingPlayer = null,
            launchingSeason = null,
            launchingTeam = null,
            launchingMatch = null;
    /**
     * Menu resource inflated into both the options menu and the popup built for viewMenu. 0 means
     * the screen has no menu.
     */
    protected int menuResId = 0;
    /**
     * Kind of item the screen shows; the code compares it against "team", "match" and "player".
     * When it is null, the notification bell, bookmark toggling and season highlighting are all
     * skipped.
     */
    protected String bookmarkType;
    /**
     * Checked states for the favorite and visible menu items. They are copied onto the popup menu
     * each time it is rebuilt, because the popup does not persist between clicks.
     */
    protected boolean stFavorite = false,
            stVisible = false;
    private FinishReceiver mFinishReceiver = null;
    /**
     * Value returned by SoccerUtils.cancelShieldsDownload when the activity pauses.
     */
    public int pendingShields = 0;
    protected MenuFragment mMenuDrawerFragment;
    public Menu optionsMenu;
    /**
     * Runs exitTask and the chat polling loop on the thread that created the activity.
     */
    private Handler mHandler = new Handler();
    private Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            exitAttempts = 0;
        }
    };
    /**
     * Chat polling loop. Once onResume posts it, it reposts itself every 1000 ms until the
     * activity is paused, and onPause also removes any pending run.
     */
    private Runnable taskChatUpdate = new Runnable() {
        // Adapter size seen on the previous tick, so the list jumps to the top only when the
        // message count changes.
        private int count = 0;

        @Override
        public void run() {
            // When paused, the run returns without reposting, which ends the loop.
            if (!getPaused()) {
                // The adapter is redrawn only while the chat tab is the current page. The loop
                // keeps ticking on other pages so the refresh resumes as soon as the user switches
                // back.
                if (getCurrentFragmentId() == FRAGMENT_CHAT) {
                    try {
                        FragmentChat f = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
                        if (f != null) {
                            if (f.list != null) {
                                f.adapter.notifyDataSetChanged();
                                // Example: 5 messages on the last tick and 6 now moves the list to
                                // row 0. An unchanged count leaves the scroll position alone.
                                if (count != f.adapter.getCount()) {
                                    f.list.setSelection(0);
                                }
                                count = f.adapter.getCount();
                                f.checkNoMessages();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The repost is outside the fragment check and the try block, so neither a page
                // switch nor an exception stops the loop.
                mHandler.postDelayed(taskChatUpdate, 1000);
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme must be set before super.onCreate so the views inflated afterwards use it.
            // An index outside THEMES throws, and the catch leaves the default theme in place.
            this.setTheme(Settings.THEMES[SoccerUtils.getPreferences(this).getInt("theme", 0)]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        mPreferences = SoccerUtils.getPreferences(this);
        // Each activity gets its own provider. onDestroy finalizes it and drops the reference.
        provider = new SoccerProvider(this, new Bundle());
        dbu = new SoccerDBUtil(SoccerFragmentActivity.this);
        this.launchingPlayer = null;
        this.launchingSeason = null;
        this.launchingTeam = null;
        this.launchingMatch = null;
        // One-shot flag: it is cleared before RateApp starts, so only the first activity created
        // after the flag was raised shows the rating screen.
        if (Application.showRating) {
            Application.showRating = false;
            startActivity(new Intent(SoccerFragmentActivity.this, RateApp.class));
        }
    }

    public View getActionBarView() {
        return findViewById(R.id.actionBar);
    }

    protected void onStart() {
        super.onStart();
        this.active = true;
        ViewGroup ab = (ViewGroup) getActionBarView();
        if (ab != null) {
            // The bar layout is inflated only into an empty container, so onStart running again
            // after a stop does not add a second copy.
            if (ab.getChildCount() == 0) {
                getLayoutInflater().inflate(R.layout.soccer_action_bar, ab);
                // Below Honeycomb the viewMenu button is hidden.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    View v = ab.findViewById(R.id.viewMenu);
                    v.setVisibility(View.GONE);
                }
            }
        }
        // Registered once per instance here and unregistered only in onDestroy, so the receiver
        // keeps listening while the activity is stopped.
        if (mFinishReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.zennoria.ACTION_FINISH_ALL");
            mFinishReceiver = new FinishReceiver();
            registerReceiver(mFinishReceiver, intentFilter);
        }
        updateNickNameView();
    }

    protected void onStop() {
        this.active = false;
        super.onStop();
    }

    protected void onDestroy() {
        // The chat loop is removed before the handler and runnable fields are nulled. Otherwise a
        // pending post could run against a destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(taskChatUpdate);
        }
        taskChatUpdate = null;
        chatChannel = null;
        // Each tab's view is stripped of drawables and children. A failure on one tab is swallowed
        // so the remaining tabs are still cleaned.
        for (int i = 0; i < mTabsAdapter.getCount(); i++) {
            try {
                View v = mTabsAdapter.getItem(i).getView();
                // The counter is reset per tab, so the debug log reports the drawables released by
                // that tab alone.
                SoccerUtils.unbindedDrawable = 0;
                SoccerUtils.unbindDrawables(v);
                if (Application.debug)
                    Log.d("debug", "debug: Tab=" + i + " Unbinded Drawables=" + SoccerUtils.unbindedDrawable);
                if (v != null && v instanceof ViewGroup) {
                    ((ViewGroup) v).removeAllViews();
                }
            } catch (Exception e) {
            }
        }
        optionsMenu = null;
        bookmarkType = null;
        dbu = null;
        mViewPager = null;
        mTabsAdapter = null;
        mPreferences = null;
        mHandler = null;
        exitTask = null;
        if (provider != null) {
            // The provider is finalized explicitly before the reference is dropped.
            provider.finalize();
            provider = null;
        }
        if (mFinishReceiver != null) {
            // Pairs with the registration in onStart and must happen before super.onDestroy.
            unregisterReceiver(mFinishReceiver);
            mFinishReceiver = null;
        }
        super.onDestroy();
        System.gc();
    }

    public void onLowMemory() {
        super.onLowMemory();
        SoccerUtils.clearShieldsCache();
    }

    protected void onPause() {
        // The drawer is closed and the action bar is set back to its non-menu state, so the screen
        // does not come back with the drawer layout half-applied.
        mMenuDrawerFragment.closeDrawer();
        updateActionBar(false);
        ((Application) getApplication()).activityPaused();
        // Pending shield downloads are cancelled, and the returned count is kept in
        // pendingShields.
        pendingShields = SoccerUtils.cancelShieldsDownload();
        paused = true;
        // Stops the chat polling loop; onResume starts it again.
        mHandler.removeCallbacks(taskChatUpdate);
        // Returns null when the screen has no chat tab or no adapter. Only screens with chat
        // unsubscribe from chatChannel and mark the fragment as not started.
        FragmentChat chat = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
        if (chat != null) {
            chat.started = false;
            PushService.actionUnsubscribe(SoccerFragmentActivity.this, chatChannel);
        }
        super.onPause();
        overridePendingTransition(0, 0);
    }

    protected void onResume() {
        super.onResume();
        this.paused = false;
        ConnectionChangeReceiver.checkOnline(SoccerFragmentActivity.this);
        int selected = 0;
        // The selected drawer item comes from the launching intent. It is 0 when the extra is
        // absent, which marks a screen opened as a detail view rather than from the menu.
        if (getIntent().getExtras() != null) {
            selected = getIntent().getExtras().getInt(MenuFragment.EXTRA_MENU_ITEM_SELECTED);
        }
        ((Application) getApplication()).activityResumed(selected != 0 && selected < MenuFragment.MENU_FAV_SEASON,SoccerFragmentActivity.this);
        // 0 maps to MENU_NONE. onBackPressed and onClickHandler then treat the screen as a plain
        // back-and-finish screen.
        MenuFragment.setSelected(selected == 0 ? MenuFragment.MENU_NONE : selected);
        MenuFragment.findAndRefresh(SoccerFragmentActivity.this);
        statusViewBell();
        Fragment f = getCurrentFragment();
        if (f != null) {
            // The news tab rereads its country and hides the wait view at once, without waiting
            // for data.
            if (f instanceof NewsAdapter.FragmentNews) {
                ((NewsAdapter.FragmentNews) f).readCountry();
                hideWaitView();
            }
        }
        // The welcome flag is written on the first launch only, and only if it was not already
        // stored.
        if (Application.firstLaunch && !mPreferences.getBoolean("user_welcome", false)) {
            mPreferences.edit().putBoolean("user_welcome", true).commit();
        }
        View v = findViewById(R.id.waitView);
        if (v != null) {
            // Below Honeycomb the wait view is hidden here straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                v.setVisibility(View.GONE);
            }
        }
        updateNickNameView();
        // The button shows ic_ab_atras when selected is 0 and ab_menu otherwise. The tag keeps
        // selected so updateActionBar can decide whether to rotate the icon, which it does only
        // when the tag is 0.
        v = getActionBarView().findViewById(R.id.ab_menu_button_dots);
        ((ImageView)v).setImageResource(selected == 0 ? R.drawable.ic_ab_atras : R.drawable.ab_menu);
        v.setTag(R.integer.tagChecked, selected);
        Fragment chatFragment = getFragmentById(FRAGMENT_CHAT);
        // A chat left in nick-setting mode switches to read mode once a non-empty "chat_nick" is
        // stored, for example after the user comes back from another screen.
        if (chatFragment != null && ((FragmentChat)chatFragment).mode == FragmentChat.CHAT_MODE_SET_NICK &&
            !mPreferences.getString("chat_nick", "").equals("")) {
            ((FragmentChat)chatFragment).setChatMode(FragmentChat.CHAT_MODE_READ);
        }
        if (chatFragment != null) {
            // "chat_service" defaults to true. When it is off, the chat shortcut viewChat is
            // hidden.
            if (mPreferences.getBoolean("chat_service", true)) {
                ((FragmentChat)chatFragment).checkNoMessages();
            } else {
                findViewById(R.id.viewChat).setVisibility(View.GONE);
            }
        }
        // onPause removes this runnable, so a pause/resume pair never leaves two loops running.
        mHandler.post(taskChatUpdate);
    }

    @Override
    public void setTitle(int titleId) {
        // Titles go into the custom ab_title view instead of the platform action bar.
        TextView title = (TextView)findViewById(R.id.ab_title);
        title.setText(getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView t = (TextView)findViewById(R.id.ab_title);
        t.setText(title);
    }

    /**
     * Animates only when the delay is positive, the API level is Ice Cream Sandwich or later, and
     * the text is non-empty and differs from the text shown. Otherwise the text is set directly.
     * If the subtitle was hidden, it is measured while invisible, the title is pushed down by half
     * its height plus 1, and both slide into place. Example: a height of 20 and a width of 120
     * start the title 11 px lower and the subtitle 120 px to the left.
     */
    public void setSubtitle(CharSequence subtitle, long animateDelay) {
        final TextView sub = (TextView)findViewById(R.id.ab_subtitle);
        Boolean changed = !subtitle.equals("") && !subtitle.equals(sub.getText().toString());
        if (animateDelay > 0 && changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (sub.getVisibility() == View.GONE) {
                View title = findViewById(R.id.ab_title);
                sub.setVisibility(View.INVISIBLE);
                sub.setText(subtitle);
                // measure(0, 0) uses unspecified specs, giving the text's natural size before any
                // layout pass.
                sub.measure(0, 0);
                title.setTranslationY((sub.getMeasuredHeight() / 2) + 1);
                sub.setTranslationX(-sub.getMeasuredWidth());
                sub.invalidate();
                title.invalidate();
                title.animate().translationY(0).setStartDelay(animateDelay).setDuration(750).start();
                sub.animate().translationX(0).setStartDelay(animateDelay).setDuration(1000).setListener(new Animator.AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The subtitle stays invisible through the start delay and appears only
                        // when its slide begins.
                        sub.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                }).start();
            } else {
                // The subtitle was already visible, so only the new text slides in from the left
                // and the title stays put.
                sub.setText(subtitle);
                sub.measure(0, 0);
                sub.setTranslationX(-sub.getMeasuredWidth());
                sub.invalidate();
                sub.animate().translationX(0).setStartDelay(animateDelay).setDuration(1000).start();
            }
        } else {
            // Fallback path: an empty subtitle hides the view, and anything else shows it.
            sub.setText(subtitle);
            sub.setVisibility(subtitle.equals("") ? View.GONE : View.VISIBLE);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        // A zero delay never animates.
        setSubtitle(subtitle, 0);
    }

    /**
     * Channel the chat adapter is bound to when the chat view is first created, and the channel
     * onPause unsubscribes from. onDestroy nulls it.
     */
    public String chatChannel;

    public String getChatChannel() {
        return chatChannel;
    }

    /**
     * Back press priority: a chat in write mode drops to read mode; otherwise an open drawer is
     * closed; otherwise MENU_NONE screens go back normally. Menu screens need two presses within 3
     * seconds: the first shows a toast, and the second resets Application.loaded, goes home, stops
     * shield work and finishes.
     */
    public void onBackPressed() {
        Fragment f = getCurrentFragment();
        if (f != null && getFragmentId(f) == FRAGMENT_CHAT && ((FragmentChat)f).mode == FragmentChat.CHAT_MODE_WRITE) {
            ((FragmentChat)f).setChatMode(FragmentChat.CHAT_MODE_READ);
        } else if (this.mMenuDrawerFragment == null || !this.mMenuDrawerFragment.closeDrawer()) {
            switch (MenuFragment.getSelected()) {
                case MenuFragment.MENU_NONE:
                    super.onBackPressed();
                    System.gc();
                    break;
                default:
                    if (exitAttempts == 0) {
                        exitAttempts++;
                        Toast.makeText(this, getResources().getString(R.string.message_exit), Toast.LENGTH_SHORT).show();
                        // exitTask clears the counter after 3000 ms, so a second press after that
                        // starts the sequence over.
                        mHandler.postDelayed(exitTask, 3000);
                    } else {
                        Application.loaded = false;
                        ((Application)getApplication()).goHome(this);
                        SoccerUtils.cancelShieldsDownload();
                        // The shield cache is dropped together with the downloads, because the app
                        // is leaving its home flow here.
                        SoccerUtils.clearShieldsCache();
                        super.onBackPressed();
                    }
                    break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for a positive resource id. The menu is kept in optionsMenu so
        // statusFavorite can sync its favorite item later.
        super.onCreateOptionsMenu(menu);

        if (menuResId > 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(this.menuResId, menu);
        }
        this.optionsMenu = menu;
        return true;
    }

    /**
     * Hook for subclasses. Both the options menu and the viewMenu popup route item ids here, and
     * the base returns false so every id falls through.
     */
    public boolean doMenuItemClick(int id, Object item) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item toggles the drawer instead of navigating up.
                this.mMenuDrawerFragment.toggleDrawer();
                handled = true;
                break;
            default:
                // Ids the subclass does not claim through doMenuItemClick go to the superclass
                // handler.
                handled = doMenuItemClick(item.getItemId(), item);
                if (!handled) {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }
        return handled;
    }

    protected void addAd(LinearLayout ly) {
        if (adEnabled) {
            try {
                // The layout is scanned for an existing AdView, so calling this again does not add
                // a second banner.
                for (int i = ly.getChildCount() - 1; i >= 0; i--) {
                    if (ly.getChildAt(i) instanceof AdView) {
                        return;
                    }
                }

                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("YOUR_AD_UNIT_ID");
                ly.addView(adView);
                AdRequest.Builder builder = new AdRequest.Builder();
                // Requests are marked for the emulator test device.
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                adView.loadAd(builder.build());
            } catch (Exception e) {
                Log.d("debug", "debug: error adding ad " + e);
                // On any failure while building or loading, the reference is cleared and the
                // layout is left as it was up to that point.
                adView = null;
            }
        }
    }

    protected Fragment getFragment(int position) {
        // null when no adapter has been set.
        return mTabsAdapter == null ? null : mTabsAdapter.getItem(position);
    }

    protected int getFragmentId(Fragment f) {
        // Bundle.getInt returns 0 when "ID" is missing. A fragment without arguments throws here.
        return f.getArguments().getInt("ID");
    }

    protected int getFragmentId(int position) {
        return getFragmentId(getFragment(position));
    }

    public Fragment getCurrentFragment() {
        return mViewPager == null ? null : getFragment(mViewPager.getCurrentItem());
    }

    protected int getCurrentFragmentId() {
        // Returns 0 without a pager, a value that never matches FRAGMENT_CHAT.
        return mViewPager == null ? 0 : getFragmentId(mViewPager.getCurrentItem());
    }

    protected View getCurrentFragmentView() {
        // Returns the pager child at the index equal to the current page.
        return mViewPager == null ? null : mViewPager.getChildAt(mViewPager.getCurrentItem());
    }

    /**
     * Linear search of the adapter's positions for the first fragment whose "ID" argument equals
     * id. Fragments without arguments are skipped, and the result is null when nothing matches or
     * there is no adapter.
     */
    protected Fragment getFragmentById(int id) {
        Fragment fragment = null;
        if (mTabsAdapter != null) {
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                Bundle args = getFragment(i).getArguments();
                if (args != null) {
                    if (args.getInt("ID") == id) {
                        fragment = getFragment(i);
                        break;
                    }
                }
            }
        }
        return fragment;
    }

    /**
     * Same search as above, but over the fragments held by the given FragmentManager instead of
     * the tabs adapter.
     */
    protected Fragment getFragmentById(FragmentManager fm, int id) {
        Fragment fragment = null;
        List<Fragment> frgs = fm.getFragments();
        for (int i = 0; i < frgs.size(); i++) {
            Bundle args = frgs.get(i).getArguments();
            if (args != null) {
                if (args.getInt("ID") == id) {
                    fragment = frgs.get(i);
                    break;
                }
            }
        }
        return fragment;
    }

    /**
     * Confirms the tab exists, then finds its position and switches the pager to it. Example: with
     * the chat at position 2, the pager moves to page 2 and the method returns true. An absent id
     * returns false and leaves the page unchanged.
     */
    public boolean navigateToFragment(int fragmentId) {
        if (getFragmentById(fragmentId) != null) {
            for (int i = 0; i < mTabsAdapter.getCount(); i++) {
                if (getFragmentId(i) == fragmentId) {
                    mViewPager.setCurrentItem(i);
                    return true;
                }
            }
        }
        return false;
    }

    protected void setUpNavigationDrawer() {
        // The DrawerLayout is stored in the static Application.appMenu. The layout must already
        // contain drawer_layout and navigation_drawer, otherwise the fragment lookup yields null
        // and setUp throws.
        Application.appMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuDrawerFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mMenuDrawerFragment.setUp(R.id.navigation_drawer, Application.appMenu);
    }

    public Boolean getActive() {
        return this.active;
    }

    public Boolean getPaused() {
        return this.paused;
    }

    /**
     * Shared click dispatcher keyed on view id. Team and season views carry their id in the tag; a
     * null tag does nothing.
     */
    public void onClickHandler(View v) {
        switch (v.getId()) {
            case R.id.Escudo1:
            case R.id.Escudo2:
            case R.id.ContainerEquipo1:
            case R.id.ContainerEquipo2: {
                if (v.getTag() != null)
                    this.launchTeam(v.getTag().toString());
            }
            break;
            case R.id.headerSeasonInfo:
            case R.id.NombreTemporada:
            case R.id.viewTournament:
                if (v.getTag() != null)
                    this.launchSeason(v.getTag().toString());
                break;
            case R.id.viewSettings:
                Intent is = new Intent(this, Settings.class);
                startActivity(is);
                break;
            case R.id.ab_menu_button:
            case R.id.ab_app_name:
            case R.id.ab_titles:
            case R.id.ab_subtitle:
            case R.id.ab_menu_button_dots:
                // On MENU_NONE screens the action bar title area acts as back and finishes the
                // activity. Elsewhere it toggles the drawer.
                if (MenuFragment.getSelected() == MenuFragment.MENU_NONE) {
                    this.finish();
                } else {
                    mMenuDrawerFragment.toggleDrawer();
                }
                break;
            case R.id.viewShowSearch:
                // The search field lives in the button's grandparent. It is shown when currently
                // gone, getting focus and the keyboard, and hidden otherwise, along with the
                // keyboard.
                View parent = (View) (v.getParent()).getParent();
                View search = parent.findViewById(R.id.ab_search);
                boolean show = search.getVisibility() == View.GONE;
                statusSearchViews(parent, show);
                if (show) {
                    search.requestFocus();
                    SoccerUtils.toggleSoftKeyboard(search);
                } else {
                    SoccerUtils.hideSoftKeyboard(search);
                }
                break;
            case R.id.switchViewBellsContainer:
                // Live and Matches are flagged so their lists refilter. The "view_bells"
                // preference (default false) is inverted, and the toast appears only when
                // filtering turns on.
                Live.visibleTournamentsChanged = true;
                Matches.visibleTournamentsChanged = true;
                Boolean viewBells = mPreferences.getBoolean("view_bells", false);
                mPreferences.edit().putBoolean("view_bells", !viewBells).commit();
                if (!viewBells) {
                    Toast.makeText(this, getString(R.string.filter_bookmarks), Toast.LENGTH_SHORT).show();
                }
                statusViewBell();
                break;
            case R.id.changeFeed:
                Fragment news = getCurrentFragment();
                if (news instanceof NewsAdapter.FragmentNews) {
                    ((NewsAdapter.FragmentNews) news).showCountryPicker();
                }
                break;
            case R.id.viewChat:
                this.navigateToFragment(FRAGMENT_CHAT);
                break;
            case R.id.viewMenu:
                // A fresh popup is built on each click, with the favorite and visible items
                // pre-checked from stFavorite and stVisible and clicks routed to doMenuItemClick.
                if (menuResId != 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        openOptionsMenu();
                    } else {
                        PopupMenu popup = new PopupMenu(this, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(menuResId, popup.getMenu());
                        MenuItem item = popup.getMenu().findItem(R.id.menu_add_favorite);
                        if (null != item) {
                            item.setChecked(stFavorite);
                        }
                        item = popup.getMenu().findItem(R.id.menu_switch_visible);
                        if (null != item) {
                            item.setChecked(stVisible);
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return doMenuItemClick(item.getItemId(), item);
                            }
                        });

                        // On MatchInfo screens the delete-bookmark item is shown only when the
                        // match's "estado" is 1 and the match is bookmarked under bookmarkType. It
                        // is hidden when there is no match, and other screens keep it as inflated.
                        item = popup.getMenu().findItem(R.id.menu_del_bookmark);
                        if (null != item) {
                            if (this instanceof MatchInfo) {
                                JSONObject match = ((MatchInfo) this).getMatch();
                                item.setVisible(match != null ? match.optInt("estado") == 1 &&
                                        dbu.isBookmarked(this.bookmarkType, match.optInt("id")) : false);
                            }
                        }

                        popup.show();
                    }
                }
                break;
            default:
        }
    }

    public void launchSeason(String seasonId) {
        // A request for the same id as one already in flight is ignored until onJSONRetrieved
        // or onJSONFailed clears the matching launching field.
        if (!seasonId.equals(launchingSeason)) {
            launchingSeason = seasonId;
            // The activity passes itself as the callback, so the reply arrives in onJSONRetrieved
            // or onJSONFailed under JSON_SEASON_INFO.
            this.provider.syncJSON(this, JSON_SEASON_INFO, "s=sth&to=" + seasonId);
        }
    }

    /**
     * The id must be non-null and numeric, since Integer.valueOf throws otherwise. Ids of 0 or
     * less send nothing and leave launchingPlayer unchanged; for example "0" is ignored.
     */
    public void launchPlayer(String playerId) {
        if (!playerId.equals(launchingPlayer)) {
            if (Integer.valueOf(playerId) > 0) {
                launchingPlayer = playerId;
                this.provider.syncJSON(this, JSON_PLAYER_INFO, "s=ph&p=" + playerId);
            }
        }
    }

    public void launchTeam(String teamId) {
        // Same guard as launchSeason: repeating the in-flight team id is ignored.
        if (!teamId.equals(launchingTeam)) {
            launchingTeam = teamId;
            this.provider.syncJSON(this, JSON_TEAM_INFO, "s=th&t=" + teamId);
        }
    }

    public void launchMatch(String matchId) {
        // Same guard for matches: a repeated in-flight match id is dropped.
        if (!matchId.equals(launchingMatch)) {
            launchingMatch = matchId;
            this.provider.syncJSON(this, JSON_MATCH_INFO, "s=mh&m=" + matchId);
        }
    }

    @Override
    public void onJSONFailed(int id, String url) {
        // Clearing the field lets the same id be requested again after a failure. Unknown ids
        // change nothing.
        if (id == JSON_SEASON_INFO) launchingSeason = null;
        else if (id == JSON_TEAM_INFO) launchingTeam = null;
        else if (id == JSON_MATCH_INFO) launchingMatch = null;
        else if (id == JSON_PLAYER_INFO) launchingPlayer = null;
    }

    @Override
    public void onJSONRetrieved(int id, String json) {
        Intent is;
        switch (id) {
            case JSON_SEASON_INFO:
                // The launching field is cleared before the activity starts, so the same season
                // can be opened again later.
                launchingSeason = null;
                is = new Intent(this, SeasonInfo.class);
                is.putExtra(SeasonInfo.EXTRA_SEASON_DATA, json);
                // On a team screen the team is highlighted, and on a match screen both teams are.
                // A bookmarkType of "team" or "match" requires this activity to be a TeamInfo or
                // MatchInfo respectively, or the cast throws.
                if (bookmarkType != null) {
                    if (bookmarkType.equals("team")) {
                        is.putExtra(SeasonInfo.EXTRA_HIGHLIGHT_1, ((TeamInfo) this).getTeamId());
                    } else if (bookmarkType.equals("match")) {
                        JSONObject match = ((MatchInfo) this).getMatch();
                        if (match != null) {
                            is.putExtra(SeasonInfo.EXTRA_HIGHLIGHT_1, match.optInt("id_equipo_1"));
                            is.putExtra(SeasonInfo.EXTRA_HIGHLIGHT_2, match.optInt("id_equipo_2"));
                        }
                    }
                }
                is.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(is);
                break;
            case JSON_TEAM_INFO:
                launchingTeam = null;
                Intent it = new Intent(this, TeamInfo.class);
                it.putExtra(TeamInfo.EXTRA_TEAM_DATA, json);
                it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);
                break;
            case JSON_MATCH_INFO:
                launchingMatch = null;
                Intent im = new Intent(this, MatchInfo.class);
                try {
                    // The match JSON gets "from_listview" set to false. If parsing fails, the
                    // extra is left out but MatchInfo is still started.
                    JSONObject match = new JSONObject(json);
                    match.put("from_listview", false);
                    im.putExtra(MatchInfo.EXTRA_MATCH_DATA, match.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                im.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(im);
                break;
            case JSON_PLAYER_INFO:
                launchingPlayer = null;
                try {
                    JSONObject player = new JSONObject(json);
                    String info = player.optString("info");
                    // An "info" of "n", or an empty or missing one, shows a toast instead of
                    // opening PlayerInfo. The break inside the try leaves the switch. If parsing
                    // fails, the raw JSON is still passed on.
                    if (info.equals("n") || info.equals("")) {
                        Toast.makeText(this, getResources().getString(R.string.message_without_information), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent ip = new Intent(this, PlayerInfo.class);
                ip.putExtra(PlayerInfo.JSON_PLAYER_DATA, json);
                ip.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(ip);
                break;
        }
    }

    protected void statusSearchViews(View parent, boolean visible) {
        // Toggles the search field and swaps the button icon between search and cancel.
        parent.findViewById(R.id.ab_search).setVisibility(visible ? View.VISIBLE : View.GONE);
        ImageView v = (ImageView) parent.findViewById(R.id.viewShowSearch);
        v.setImageResource(visible ? R.drawable.ic_action_cancel_search : R.drawable.ic_action_search);
    }

    protected void statusViewBell() {
        Boolean viewBells = mPreferences.getBoolean("view_bells", false);
        View v = findViewById(R.id.switchViewBells);
        ((ImageView) v).setImageResource(viewBells ? R.drawable.ic_switch_bookmark_on : SoccerUtils.getThemeResource(this, R.attr.switchViewBookmarkOff));
    }

    /**
     * Sets the check state on the item that was clicked, which may be from the popup, then on the
     * options menu's favorite item, so both menus agree. Below Honeycomb the title swaps between
     * add and delete text. A non-MenuItem argument only updates stFavorite.
     */
    protected void statusFavorite(Object item, Boolean checked) {
        boolean old = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        if (item instanceof MenuItem) {
            ((MenuItem) item).setChecked(checked);
            if (old) {
                ((MenuItem) item).setTitle(checked ? R.string.menu_del_favorite : R.string.menu_add_favorite);
            }
            if (this.optionsMenu != null) {
                item = this.optionsMenu.findItem(R.id.menu_add_favorite);
            }
        }
        if (item instanceof MenuItem) {
            ((MenuItem) item).setChecked(checked);
            if (old) {
                ((MenuItem) item).setTitle(!checked ? R.string.menu_add_favorite : R.string.menu_del_favorite);
            }
        }
        this.stFavorite = checked;
    }

    /**
     * Both branches cast to MenuItem, so item must be one. The favorite is stored as the opposite
     * of the item's current check state, the menus are updated to match, and the drawer menu is
     * refreshed.
     */
    protected void switchFavorite(Object item, int id, String jsonSeason) {
        boolean isChecked;
        if (item instanceof MenuItem) {
            isChecked = ((MenuItem) item).isChecked();
        } else {
            isChecked = ((MenuItem) item).isChecked();
        }
        dbu.setFavoriteSeason(id, 0, isChecked ? false : true, jsonSeason);
        statusFavorite(item, isChecked ? false : true);
        MenuFragment.findAndRefresh(SoccerFragmentActivity.this);
    }

    private int getBellResourceId(boolean isOn) {
        // Returns 0 (no drawable) when bookmarkType is null.
        return bookmarkType == null ? 0 : isOn ? R.drawable.ic_ab_viewbell_on : R.drawable.ic_ab_viewbell_off;
    }

    /**
     * Shows the bell container. The bell icon reflects whether the item is bookmarked, and the
     * indicator dot appears only when "notifications_service" (default true) is on and the
     * bookmark's notify flag is set.
     */
    public void updateNotificationBell(int id) {
        if (this.bookmarkType != null) {
            boolean notificationsEnabled = mPreferences.getBoolean("notifications_service", true);
            findViewById(R.id.switchNotificationContainer).setVisibility(View.VISIBLE);
            boolean notifica = notificationsEnabled && dbu.getBookmarkNotifica(bookmarkType, id);
            boolean isOn = dbu.isBookmarked(bookmarkType, id);
            ((ImageView) findViewById(R.id.switchNotification)).setImageResource(getBellResourceId(isOn));
            findViewById(R.id.switchNotificationIndicator).setVisibility(!notifica ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * With notifications off globally, this is a plain bookmark add/remove toggle. With them on,
     * activate starts as the inverse of the stored notify flag and the branches below update the
     * database; the flag is then re-read, so the push sync and the settings dialog reflect what
     * was stored. Example: an unbookmarked team gets bookmarked, its per-item config key is
     * removed, and the dialog opens.
     */
    protected void switchNotification(int id, String nombre) {
        if (bookmarkType != null) {
            boolean notificationsEnabled = mPreferences.getBoolean("notifications_service", true);
            if (!notificationsEnabled) {
                if (dbu.isBookmarked(bookmarkType, id)) {
                    dbu.delBookmark(bookmarkType, id);
                } else {
                    dbu.addBookmark(bookmarkType, id, nombre);
                }
                updateNotificationBell(id);
            } else {
                boolean activate = !this.dbu.getBookmarkNotifica(bookmarkType, id);
                if (activate || bookmarkType.equals("player")) {
                    // Si se van a activar las notificaciones en una marca o si voy a alternar una marca de jugador
                    // Compruebo si debo registrar marca o alternarla.
                    boolean bookmarked = dbu.isBookmarked(bookmarkType, id);
                    // Branch outcomes, in order: not yet bookmarked means add it; player already
                    // bookmarked means delete it; player otherwise means toggle its notify flag;
                    // an already bookmarked match only has its config key dropped.
                    if (activate && !bookmarked) {
                        dbu.addBookmark(bookmarkType, id, nombre);
                        mPreferences.edit().remove(SoccerUtils.calcNotificationConfigKey(bookmarkType, id)).commit();
                        if (bookmarkType.equals("player")) {
                            Toast.makeText(this, getResources().getString(R.string.message_added_to_bookmarks), Toast.LENGTH_SHORT).show();
                        }
                    } else if (activate && bookmarked && bookmarkType.equals("player")) {
                        dbu.delBookmark(bookmarkType, id);
                    } else if (bookmarkType.equals("player")) {
                        dbu.switchNotificaBookmark(this, bookmarkType, id);
                    } else if (bookmarkType.equals("match")) {
                        mPreferences.edit().remove(SoccerUtils.calcNotificationConfigKey(bookmarkType, id)).commit();
                    }
                    activate = this.dbu.getBookmarkNotifica(bookmarkType, id);
                    updateNotificationBell(id);
                }
                // When notifications end up on, the push topics are resynced. A player being
                // turned off is unsubscribed from its own "player_<id>" topic.
                if (activate) {
                    syncBookmarks();
                } else {
                    if (bookmarkType.equals("player")) {
                        PushService.actionUnsubscribe(this, bookmarkType + "_" + id);
                    }
                }
                // Non-player items open the notification settings dialog, even when activate is
                // false.
                if (!bookmarkType.equals("player")) {
                    SoccerNotificationSettings settings = new SoccerNotificationSettings(this);
                    settings.show(activate, bookmarkType, id);
                }
            }
        }
    }

    private void updateActionBar(Boolean menuVisible) {
        View ab = getActionBarView();
        if (ab != null) {
            // Rotation uses property animators, which need Ice Cream Sandwich or later. A missing
            // or non-Integer tag throws and is caught, skipping only the rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    View v = ab.findViewById(R.id.ab_menu_button_dots);
                    // Only the menu icon (not the back arrow) is rotated
                    if ((Integer) v.getTag(R.integer.tagChecked) == 0) {
                        v.animate().rotation(menuVisible ? 180 : 0).setDuration(250).start();
                    }
                } catch (Exception e) {
                    if (Application.debug) {
                        e.printStackTrace();
                    }
                }
            }
            // Menu-visible state shows the settings button and hides the actions and titles; false
            // restores them.
            ab.findViewById(R.id.ab_settings).setVisibility(menuVisible ? View.VISIBLE : View.GONE);
            ab.findViewById(R.id.ab_actions).setVisibility(menuVisible ? View.GONE : View.VISIBLE);
            ab.findViewById(R.id.ab_titles).setVisibility(menuVisible ? View.GONE : View.VISIBLE);
        }
    }

    protected void syncBookmarks(Boolean inmediate) {
        // The topic list built from the bookmarks is stored under "mqttServiceTopics" before
        // PushService is asked to subscribe, so the service reads the new list.
        mPreferences.edit().putString("mqttServiceTopics", dbu.getBookmarkPushSubcriptions(SoccerFragmentActivity.this)).commit();
        PushService.subscribeToTopics(SoccerFragmentActivity.this);

        // While bookmark filtering is on, Live and Matches are flagged to refilter, since the
        // bookmark set may have changed.
        if (mPreferences.getBoolean("view_bells", false)) {
            Live.visibleTournamentsChanged = true;
            Matches.visibleTournamentsChanged = true;
        }
    }

    public void syncBookmarks() {
        syncBookmarks(false);
    }

    protected void hideWaitView() {
        View v = findViewById(R.id.waitView);
        // Nothing happens when the wait view is missing or already gone.
        if (v != null && v.getVisibility() != View.GONE) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    final View container = v.findViewById(R.id.waitContainer);
                    final View progress = v.findViewById(R.id.waitProgress);
                    // The progress view animates to full opacity over 100 ms after a 100 ms delay.
                    // When that ends, the container slides right by 1.2 times its width in 210 ms,
                    // and both views are hidden at the end. Example: a 500 px container travels
                    // 600 px.
                    ViewPropertyAnimator animation = progress.animate();
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB_MR2) {
                        animation.setStartDelay(100);
                    }
                    animation.alpha(1)
                            .setDuration(100)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    Animation translate = new TranslateAnimation(0, container.getWidth() * 1.2f, 0, 0);
                                    translate.setInterpolator(new AccelerateInterpolator());
                                    translate.setDuration(210);
                                    translate.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            container.setVisibility(View.GONE);
                                            v.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    container.startAnimation(translate);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            })
                            .start();
                } catch (Exception e) {
                    if (Application.debug) {
                        e.printStackTrace();
                    }
                    // If anything throws while setting up the animation, the wait view is hidden
                    // outright.
                    v.setVisibility(View.GONE);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    public void updateNickNameView() {
        try {
            TextView nickView = (TextView) findViewById(R.id.menuExtraInfo);
            // An empty nickname falls back to the app name. Any exception, such as a layout
            // without menuExtraInfo, is swallowed.
            String nick = Application.getNickName(SoccerFragmentActivity.this);
            if (nick.equals("")) {
                nick = getString(R.string.app_name);
            }
            nickView.setText(nick);
        } catch (Exception e) {
        }
    }

    /**
     * Finishes the activity when the broadcast has no extras, when this activity's own selected
     * item is 0 or less or at least MENU_FAV_SEASON, or when the "ALL" extra is true. Main-menu
     * screens (1 to MENU_FAV_SEASON-1) therefore survive unless "ALL" is sent. Example: a detail
     * screen with selected 0 always closes.
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            int selected = 0;
            if (getIntent().getExtras() != null) {
                selected = getIntent().getExtras().getInt(MenuFragment.EXTRA_MENU_ITEM_SELECTED);
            }
            Boolean proceed = (extras == null || (selected <= 0 || selected >= MenuFragment.MENU_FAV_SEASON) || extras.getBoolean("ALL", false));
            if (Application.debug) {
                Log.d("debug", "debug: finishing received selected=" + selected + " proceed=" + proceed);
            }
            if (proceed) {
                SoccerFragmentActivity.this.finish();
            }
        }
    }

    /**
     * Chat tab. The constructor stamps the "ID" argument so the activity can find it, the inflated
     * view is reused across onCreateView calls, incoming messages arrive through
     * onChatMessageReceived once start() registers it as Application.mChatListener, and a
     * one-second loop redraws the list when refresh is set.
     */
    public static class FragmentChat extends Fragment implements ChatMessagesListener {
        public ChatAdapter adapter;
        public boolean started;
        /**
         * count feeds the empty-state toggle and the unread counter. refresh is set to 1 by each
         * incoming message and back to 0 by setData.
         */
        private int count, refresh;
        private View noMessages, counter, view;
        public ListView list;
        /**
         * Handler created on the thread that constructs the fragment; it drives taskNotifyAdapter.
         */
        Handler notifyAdapter = new Handler();
        Runnable taskNotifyAdapter = new Runnable() {
            @Override
            public void run() {
                if (adapter != null && refresh > 0) {
                    adapter.notifyDataSetChanged();
                }
                // This loop reposts itself every second from start() until the fragment is
                // destroyed, and redraws only after a message has arrived since the last setData.
                notifyAdapter.postDelayed(this, 1000);
            }
        };

        /**
         * Modes used by setChatMode, with values 1, 2 and 4.
         */
        public static final int CHAT_MODE_SET_NICK = 1,
                CHAT_MODE_READ = 2,
                CHAT_MODE_WRITE = 4;
        /**
         * Starts at 0, which is none of the modes, so the first setChatMode call always takes
         * effect.
         */
        public int mode;

        public FragmentChat() {
            Bundle args = new Bundle();
            args.putInt("ID", FRAGMENT_CHAT);
            setArguments(args);
            this.started = false;
            this.refresh = 0;
            this.adapter = new ChatAdapter();
        }

        /**
         * context must be an Activity because of the cast below. Subscribes to the channel,
         * installs this fragment as the app-wide chat listener, loads the initial messages and
         * updates the counters.
         */
        public void start(Context context, String canal, JSONArray mensajes) {
            if (Application.debug) {
                Log.d("debug", "debug: chat starting channel=" + canal);
            }
            PushService.actionSubscribe(context, canal);
            Application.mChatListener = this;
            this.started = true;
            setData(mensajes);
            checkNoMessages((Activity) context);
            // A restart after a pause keeps a single loop.
            notifyAdapter.removeCallbacks(taskNotifyAdapter);
            notifyAdapter.postDelayed(taskNotifyAdapter, 1000);
        }

        private void setData(JSONArray mensajes) {
            this.refresh = 0;
            this.adapter.setMensajes(mensajes);
            // A null array yields a count of 0 and is handed to the adapter as is.
            this.count = mensajes != null ? mensajes.length() : 0;
        }

        public void checkNoMessages() {
            checkNoMessages(getActivity());
        }

        /**
         * Once the view exists, it toggles between the empty text and the list. The counter view
         * is looked up in the activity once and cached; it shows count, hides at 0 and drops to 9
         * sp from 100 on (never enlarged again). Whenever the counter and an activity are present,
         * viewChat is made visible.
         */
        public void checkNoMessages(Activity activity) {
            if (noMessages != null) {
                boolean empty = count == 0;
                noMessages.setVisibility(empty ? View.VISIBLE : View.GONE);
                list.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            if (counter == null && activity != null) {
                counter = activity.findViewById(R.id.viewChatCount);
            }
            if (counter != null) {
                ((TextView) counter).setText("" + count);
                counter.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
                if (count >= 100) {
                    ((TextView) counter).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                }
                if (activity != null) {
                    activity.findViewById(R.id.viewChat).setVisibility(View.VISIBLE);
                }
            }
        }

        public void setChatMode(int mode) {
            // Repeating the current mode is ignored, and so is going from nick-setting straight to
            // write mode, so writing needs a nickname first. Before the view exists, only the mode
            // is recorded.
            if (mode == this.mode || (this.mode == CHAT_MODE_SET_NICK && mode == CHAT_MODE_WRITE)) return;
            if (view == null) {
                this.mode = mode;
                return;
            }
            final View ac = view.findViewById(R.id.mensajeAccion);
            final View sn = ac.findViewById(R.id.mensajeSetNickname);
            final View wr = ac.findViewById(R.id.mensajeWrite);

            final View wc = view.findViewById(R.id.mensajeWriteContainer);
            final View et = wc.findViewById(R.id.mensajeTexto);
            final View sh = view.findViewById(R.id.mensajeMaterialShadow);
            switch (mode) {
                case CHAT_MODE_SET_NICK:
                    // A cambiar nickname
                    ac.setVisibility(View.VISIBLE);
                    sn.setVisibility(View.VISIBLE);
                    wr.setVisibility(View.GONE);
                    wc.setVisibility(View.GONE);
                    sh.setVisibility(View.GONE);
                    break;
                case CHAT_MODE_READ:
                    ac.setVisibility(View.VISIBLE);
                    sn.setVisibility(View.GONE);
                    wr.setVisibility(View.VISIBLE);

                    // Read mode: the write box slides up by its own height and is hidden at the
                    // end, the action row slides in from twice its height below, and the shadow
                    // fades out. Example: a 48 px action row starts 96 px lower. The keyboard is
                    // hidden when the action row lands.
                    Animation a = new TranslateAnimation(0, 0, 0, -wc.getHeight());
                    a.setDuration(300);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            wc.setVisibility(View.GONE);
                        }
                    });
                    wc.startAnimation(a);

                    Animation b = new TranslateAnimation(0, 0, ac.getHeight() * 2, 0);
                    b.setDuration(300);
                    b.setInterpolator(new AccelerateDecelerateInterpolator());
                    b.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            wc.setVisibility(View.GONE);
                            SoccerUtils.hideSoftKeyboard(et);
                        }
                    });
                    ac.startAnimation(b);

                    Animation sa = new AlphaAnimation(1, 0);
                    sa.setDuration(300);
                    sa.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sh.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    sh.startAnimation(sa);
                    break;
                case CHAT_MODE_WRITE:
                    sn.setVisibility(View.GONE);
                    // Write mode: the box is made invisible and measured because a gone view
                    // reports a height of 0. It slides down from minus its measured height,
                    // becoming visible at the start and taking focus and the keyboard at the end,
                    // while the action row slides away and the shadow fades in.
                    wc.setVisibility(View.INVISIBLE);
                    wc.measure(0, 0);
                    Animation aw = new TranslateAnimation(0, 0, -wc.getMeasuredHeight(), 0);
                    aw.setDuration(300);
                    aw.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            wc.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            wc.setVisibility(View.VISIBLE);
                            et.requestFocus();
                            SoccerUtils.showSoftKeyboard(et);
                        }
                    });
                    wc.startAnimation(aw);

                    Animation bw = new TranslateAnimation(0, 0, 0, ac.getHeight() * 2);
                    bw.setDuration(300);
                    bw.setInterpolator(new AccelerateDecelerateInterpolator());
                    bw.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ac.setVisibility(View.GONE);
                        }
                    });
                    ac.startAnimation(bw);

                    Animation swa = new AlphaAnimation(0, 1);
                    swa.setDuration(300);
                    swa.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            sh.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    sh.startAnimation(swa);
                    break;
                default:
                    // Unknown modes return before the mode field is updated.
                    return;
            }
            // Reached only after one of the three modes has been laid out.
            this.mode = mode;
        }

        public void createView(LayoutInflater inflater) {
            // Builds the view once. The host must be a SoccerFragmentActivity, and the channel is
            // read from it here, so chatChannel has to be set before the chat view is first
            // created.
            if (view == null) {
                final SoccerFragmentActivity activity = (SoccerFragmentActivity) getActivity();
                view = inflater.inflate(R.layout.chat, null);
                noMessages = view.findViewById(R.id.tvNoMensajes);
                adapter.setCanal(activity.getChatChannel());
                list = (ListView) view.findViewById(R.id.lvMensajes);
                list.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                final SharedPreferences prefs = activity.mPreferences;
                String nick = prefs.getString("chat_nick", "");
                final EditText et = (EditText) view.findViewById(R.id.mensajeTexto);

                View sn = view.findViewById(R.id.mensajeSetNickname);
                sn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent iSettings = new Intent(v.getContext(), Settings.class);
                        // The nick-setting prompt opens Settings on its page 2.
                        iSettings.putExtra(Settings.EXTRA_INITIAL_PAGE, 2);
                        v.getContext().startActivity(iSettings);
                    }
                });

                final View writeContainer = view.findViewById(R.id.mensajeWriteContainer);
                View writeButton = view.findViewById(R.id.mensajeWrite);
                writeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The write button toggles between write and read based on whether the
                        // write box is currently gone.
                        boolean show = writeContainer.getVisibility() == View.GONE;
                        setChatMode(show ? CHAT_MODE_WRITE : CHAT_MODE_READ);
                    }
                });

                // Tapping the shadow returns to read mode.
                view.findViewById(R.id.mensajeMaterialShadow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setChatMode(CHAT_MODE_READ);
                    }
                });

                View post = view.findViewById(R.id.mensajePost);
                post.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Read mode is restored before anything else. Blank text sends nothing and
                        // keeps the input, and a missing nick only shows a toast.
                        setChatMode(CHAT_MODE_READ);
                        Context c = v.getContext();
                        String nick = prefs.getString("chat_nick", "");
                        String texto = et.getText().toString();

                        if (!texto.trim().equals("")) {
                            if (nick.equals("")) {
                                Toast.makeText(c, getString(R.string.settings_chat_nick_invalid), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // The message carries the channel, nick, device id, trimmed
                                    // text and time in seconds. It is added to the local list
                                    // first, then published both to the channel and to "server".
                                    JSONObject message = new JSONObject();
                                    message.put("tipo", "mensaje");
                                    message.put("canal", adapter.getCanal());
                                    message.put("nick", nick);
                                    message.put("device_id", Application.getDeviceId(c));
                                    message.put("texto", texto.trim());
                                    message.put("tiempo", System.currentTimeMillis() / 1000);
                                    JSONObject extra = new JSONObject();
                                    // The app version gets a "p" suffix in the pro build.
                                    extra.put("app", Application.getVersion(c) + (Application.proVersion ? "p" : ""));
                                    extra.put("lang", SoccerUtils.getSupportedLanguage(prefs, c));
                                    message.put("extra", extra);
                                    String mensaje = message.toString();
                                    adapter.addMensaje(mensaje, false);
                                    PushService.actionPublish(c, adapter.getCanal(), mensaje);
                                    PushService.actionPublish(c, "server", mensaje);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The field is cleared and the counters refreshed only on the path
                                // where a nick was present.
                                et.setText("");
                                checkNoMessages();
                            }
                        }
                    }
                });

                et.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Back on key release in the text field returns to read mode and consumes
                        // the key. Other keys pass through.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    setChatMode(CHAT_MODE_READ);
                                    handled = true;
                                    break;
                            }
                        }
                        return handled;
                    }
                });

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Items are the JSONObjects the adapter returns. Example: with text "hi"
                        // and a tapped nick "ana", the field becomes "hi @ana " with the cursor at
                        // the end, and write mode opens.
                        JSONObject message = (JSONObject) parent.getItemAtPosition(position);
                        String nick = message.optString("nick");
                        if (!nick.equals("") && !nick.equals(Application.getNickName(getView().getContext()))) {
                            EditText et = (EditText) getView().findViewById(R.id.mensajeTexto);
                            String text = et.getText().toString().trim();
                            // A nickname is appended only when the text does not already contain
                            // "@nick" followed by a space or the end of the text. Tapping your own
                            // message or one with no nick does nothing.
                            if (!(text + " ").contains("@" + nick + " ")) {
                                text = et.getText().toString().trim() + " @" + nick;
                                et.setText(text.trim() + " ");
                                et.setSelection(et.getText().length());
                                setChatMode(CHAT_MODE_WRITE);
                            }
                        }
                    }
                });

                // The flag shows the current language. The dialog lists lang_codes with flags and
                // lang_names matched by position, so both arrays must have the same length.
                final ImageView vlang = (ImageView) view.findViewById(R.id.mensajeSetLang);
                final String lang = SoccerUtils.getSupportedLanguage(prefs, getActivity());
                vlang.setImageResource(SoccerUtils.langId(getActivity(), lang));
                vlang.setOnClickListener(new View.OnClickListener() {
                    String[] codes, names;

                    @Override
                    public void onClick(View v) {
                        // The arrays are reloaded on each click into the fields that the dialog
                        // adapter reads.
                        codes = v.getContext().getResources().getStringArray(R.array.lang_codes);
                        names = v.getContext().getResources().getStringArray(R.array.lang_names);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setItems(codes, null);
                        builder.setAdapter(new BaseAdapter() {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                if (convertView == null) {
                                    // inflater is the createView parameter captured by this inner
                                    // class.
                                    convertView = inflater.inflate(R.layout.country_list_item, null);
                                }
                                int flg = SoccerUtils.langId(parent.getContext(), codes[position]);
                                ((ImageView) convertView.findViewById(R.id.countryFlag)).setImageResource(flg);
                                ((TextView) convertView.findViewById(R.id.countryName)).setText(names[position]);
                                return convertView;
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public Object getItem(int position) {
                                return codes == null ? null : codes[position];
                            }

                            @Override
                            public int getCount() {
                                return codes == null ? 0 : codes.length;
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen code updates the flag, is saved as
                                // "user_default_language", and becomes the adapter's target
                                // language.
                                vlang.setImageResource(SoccerUtils.langId(getActivity(), codes[which]));
                                prefs.edit().putString("user_default_language", codes[which]).commit();
                                adapter.toLanguage = codes[which];
                            }
                        });
                        builder.create().show();
                    }
                });
                // The starting mode depends on whether a "chat_nick" is stored; the counters are
                // then synced.
                setChatMode(nick.equals("") ? CHAT_MODE_SET_NICK : CHAT_MODE_READ);
                checkNoMessages();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            if (view != null) {
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);
                return view;
            } else {
                createView(inflater);
                return view;
            }
        }

        @Override
        public void onDestroy() {
            // Stops the notify loop so it cannot outlive the fragment.
            notifyAdapter.removeCallbacks(taskNotifyAdapter);
            super.onDestroy();
        }

        @Override
        public void onChatMessageReceived(String message) {
            // true marks a received message. Setting refresh lets the next loop tick redraw the
            // list, and count is taken from the adapter so it includes this message.
            this.adapter.addMensaje(message, true);
            this.count = this.adapter.getCount();
            this.refresh = 1;
        }

        @Override
        public String getChannel() {
            // null when there is no adapter.
            return this.adapter == null ? null : this.adapter.getCanal();
        }
    }

}
