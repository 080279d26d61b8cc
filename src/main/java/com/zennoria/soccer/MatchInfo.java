/*
 * Shows one match as a set of swipeable tabs, built from the match JSON passed in the launch
 * intent, and keeps those tabs filled from one match-data request. onCreate picks the tabs from
 * "s" flags in that JSON. Each tab fragment, when its view is first created, asks the activity to
 * update its own section. updateMatchInfo either replays the cached response in lastData or starts
 * a request, and onJSONRetrieved parses the reply, replaces jMatch and jSeason and pushes each
 * section into the fragment that exists for it. A Handler runs timerTask to refetch every 30 or 60
 * seconds while resumed, and secondsTask advances the live clock once per second; if the needed
 * set of tabs changes, the activity restarts itself with the new data.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennoria.Application;
import com.zennoria.HabiMaterial;
import com.zennoria.SCTextView;
import com.zennoria.soccer.adapter.LineUpStatsAdapter;
import com.zennoria.soccer.adapter.MatchEventsAdapter;
import com.zennoria.soccer.adapter.MatchLineUp2Adapter;
import com.zennoria.soccer.adapter.MatchesAverageAdapter;
import com.zennoria.soccer.adapter.MatchesPreviewAdapter;
import com.zennoria.soccer.adapter.MatchesSummaryExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.item.MatchLineUp2Item;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the match JSON, the cached response and the refresh timers; the nested
 * fragments only render what it hands them through setData and call back into its update methods.
 */
public class MatchInfo extends SoccerFragmentActivity {

	/**
	 * Request codes passed to onJSONRetrieved: the first marks a real network reply that must be
	 * parsed, the second a replay of the already parsed lastData.
	 */
	static final private int JSON_MATCH_INFO = 1;
	static final private int JSON_MATCH_INFO_DIRECT = 2;

	/**
	 * Tab ids stored in each fragment's "ID" argument; the powers of two let lu2, lu, su and
	 * preview presence be summed into tabsValue and compared as one number.
	 */
	static final private int FRAGMENT_EVENTS = 1;
	static final private int FRAGMENT_LINEUP2 = 2;
	static final private int FRAGMENT_LINEUP = 4;
	static final private int FRAGMENT_SUMMARY = 8;
	static final private int FRAGMENT_COMMENTARY = 16;
	static final private int FRAGMENT_PREVIEW = 64;
	static final private int FRAGMENT_AVERAGE = 128;

	/**
	 * Negative ids for the two news tabs, so they cannot collide with the positive tab ids.
	 */
	static final private int FRAGMENT_NEWS_1 = -1;
	static final private int FRAGMENT_NEWS_2 = -2;

	/**
	 * Intent extra keys; the match data travels as a JSON string, and the notification flag only
	 * affects which tab opens first.
	 */
	static final public String EXTRA_MATCH_DATA = "com.zennoria.soccer.match.info.JSON_DATA";
	static final public String EXTRA_MATCH_FROM_NOTIFICATION = "com.zennoria.soccer.match.info.FROM_NOTIFICATION";

	/**
	 * jMatch starts as the intent's match JSON and is replaced by each reply's "partido" object;
	 * jSeason is only set once a reply with "temporada" arrives, so code reading it before then
	 * hits null.
	 */
	private JSONObject jMatch, jSeason;
	private SoccerDateUtil sdu;
	/**
	 * Last parsed reply; update calls replay from it while it holds the wanted key, and timerTask
	 * clears it to force a fresh request.
	 */
	private JSONObject lastData = null;
	/**
	 * Id of the tab that started the request in flight, or -1 when none is pending; while it is
	 * set, new non-cached requests are skipped.
	 */
	private int syncingPage = -1;
	/**
	 * Hash of the last rendered "alineacion" array; 0 means the line-up has not been drawn yet,
	 * which triggers a load when the line-up tab is shown.
	 */
	private int mLineupHash = 0;

	/**
	 * Builds the tab list in a fixed order (players, line-up, events, summary, preview, average,
	 * chat, news) and picks the first page. A missing or unparsable match extra is only logged,
	 * which leaves jMatch null for the code that follows.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_info);
		
		setUpNavigationDrawer();
		                        
        menuResId = R.menu.activity_match_info;
        bookmarkType = "match";

		// The match JSON string is required here; the notification boolean defaults to false when
		// absent.
		Bundle b = getIntent().getExtras();

		try {
			jMatch = new JSONObject(b.getString(EXTRA_MATCH_DATA));
			sdu = new SoccerDateUtil(getResources());
		}
		catch (Exception e) {
			e.printStackTrace();
		};

		final FragmentManager fm = getSupportFragmentManager();
		mTabsAdapter = new TabsAdapter(this, fm);
		int defaultPage = -1;

		try {
			final int matchState = jMatch.getInt("estado");
			Fragment f;

			// Rebuilt from scratch so it matches calcTabsValue for the starting data; events,
			// average, chat and news do not count toward it.
			tabsValue = 0;

			// Players
			if (jMatch.optString("lu2").equals("s")) {
				// On a restore the fragment manager already holds the old fragment, so it is
				// reused instead of adding a second instance with the same id.
				f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_LINEUP2);
				mTabsAdapter.addItem(f != null ? f : new FragmentLineUp2(), getString(R.string.title_players));
				tabsValue += FRAGMENT_LINEUP2;
			}

			// Line-up
			if (jMatch.optString("lu").equals("s")) {
				// defaultPage is read before addItem, so getCount() is the index the line-up tab
				// is about to get; for example, with a players tab already added it becomes 1.
				if (matchState == 4 && b.getBoolean(MatchInfo.EXTRA_MATCH_FROM_NOTIFICATION)) {
					defaultPage = mTabsAdapter.getCount();
				}

				f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_LINEUP);
				mTabsAdapter.addItem(f != null ? f : new FragmentLineUp(), getString(R.string.title_lineup));
				tabsValue += FRAGMENT_LINEUP;
			}

			// Events
			if (jMatch.optString("ev").equals("s") || (matchState <= 2)) {
				// The events tab becomes the default only if the line-up rule above did not
				// already choose one.
				if (defaultPage < 0) {
					defaultPage = mTabsAdapter.getCount();
				}
				
				f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_EVENTS);
				mTabsAdapter.addItem(f != null ? f : new FragmentEvents(), getString(R.string.title_events));
			}

			// Summary
			if (jMatch.optString("su").equals("s")) {
				f = savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_SUMMARY);
				mTabsAdapter.addItem(f != null ? f : new FragmentSummary(), getString(R.string.title_stats));
				tabsValue += FRAGMENT_SUMMARY;
			}

			// Preview
			f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_PREVIEW);
			// The preview tab is added unconditionally, which is why calcTabsValue always adds
			// FRAGMENT_PREVIEW.
			mTabsAdapter.addItem(f != null ? f : new FragmentPreview(), getString( R.string.title_preview));
			// Here the count is taken after addItem, so getCount()-1 is the preview's own index.
			if (matchState == 4 && defaultPage < 0) {
				defaultPage = mTabsAdapter.getCount()-1;
			}
			tabsValue += FRAGMENT_PREVIEW;

			// Average stats
			if (jMatch.optString("av").equals("s")) {
				f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_AVERAGE);
				mTabsAdapter.addItem(f != null ? f : new FragmentAverage(), getString(R.string.title_average));
			}

			// Live chat
			if (mPreferences.getBoolean("chat_service", true)) {
				// The channel name is built from the match id, so every viewer of the same match
				// joins the same chat.
				chatChannel = "chat_match_" + jMatch.optString("id");
				f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_CHAT);
				mTabsAdapter.addItem(f != null ? f : new SoccerFragmentActivity.FragmentChat(), getString(R.string.title_chat));
			}

			// News 1
			if (jMatch.optString("n1").equals("s")) {
				// News tabs are keyed by match id and team id joined with "|", one tab per team
				// flagged "n1" or "n2".
				f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_NEWS_1);
				mTabsAdapter.addItem(f != null ? f :
						NewsAdapter.FragmentNews.getInstance( "match", jMatch.optString("id") + "|" + jMatch.getInt("id_equipo_1"), FRAGMENT_NEWS_1 ),
						getString(R.string.title_news) + ": " + jMatch.getString("equipo_1"));
			}

			// News 2
			if (jMatch.optString("n2").equals("s")) {
				f = (savedInstanceState == null) ? null : getFragmentById(fm, FRAGMENT_NEWS_2);
				mTabsAdapter.addItem(f != null ? f :
								NewsAdapter.FragmentNews.getInstance("match", jMatch.optString("id") + "|" + jMatch.getInt("id_equipo_2"), FRAGMENT_NEWS_2 ),
						getString(R.string.title_news) + ": " + jMatch.getString("equipo_2"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		// With no tab to show, a message is shown and the activity is asked to finish.
		if (mTabsAdapter.getCount() == 0) {
			Toast.makeText(this, getString(R.string.message_without_information), Toast.LENGTH_SHORT).show();
			finish();
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);
		
		// Falls back to the first page when no rule chose a default.
		indicator.setViewPager(mViewPager, defaultPage < 0 ? 0 : defaultPage);
		
		// Tab side effects run only once scrolling has settled on the page that was selected, not
		// on every intermediate page during a swipe.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int old = -1;

			// Remembers the id of the fragment now current, for the idle check below.
			public void onPageSelected(int position) {
				old = getCurrentFragmentId();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// f is looked up from the pager position at each state change, so fid is the tab
			// actually on screen.
			public void onPageScrollStateChanged(int state) {
				Fragment f = mTabsAdapter.getItem(mViewPager.getCurrentItem());
				final int fid = f.getArguments().getInt("ID");

				// Acting only when idle and on the remembered page avoids loading data for pages
				// merely swiped past.
				if (state == ViewPager.SCROLL_STATE_IDLE && old == fid) {

					// no ad on the chat tab
					if ( adView != null ) {
						adView.setVisibility( (fid == FRAGMENT_CHAT) ? View.GONE : View.VISIBLE );
					}

					findViewById(R.id.changeFeed).setVisibility( (fid == FRAGMENT_NEWS_1 || fid == FRAGMENT_NEWS_2 ) ? View.VISIBLE : View.GONE);

					switch (fid) {
					case FRAGMENT_LINEUP: {
						View vlu = getFragmentById(FRAGMENT_LINEUP).getView();
						if (vlu != null) {
							vlu.findViewById(R.id.svLineUp).setVisibility(View.VISIBLE);
							vlu.findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.GONE);

							// A zero hash means the line-up view was never filled, so the current
							// state is requested, which usually replays cached data.
							if (mLineupHash == 0) {
								MatchInfo.this.updateLineUp(false);
							}
						}
					}
						break;
					case FRAGMENT_COMMENTARY:
						final ListView lv = (ListView) findViewById(R.id.lvComentarios);
						// Commentary is loaded only once, when its list is still empty.
						if (lv != null && lv.getCount() == 0) {
							updateCommentary(false);
						}
						break;

					case FRAGMENT_NEWS_1:
					case FRAGMENT_NEWS_2:
						final NewsAdapter.FragmentNews fn = (NewsAdapter.FragmentNews) f;
						fn.readCountry();
						break;

					default:
						break;
					}
				}
			}
		});

		// Fetches the first data when the activity opens, whichever tab is shown; later fetches
		// come from timerTask and the fragments.
		updateEvents(false);

		addAd((LinearLayout) findViewById(R.id.lyActivityMain));
	}

	protected void onStart() {
		super.onStart();
		setTitle(R.string.title_activity_match_info);
	}

	protected void onDestroy() {

		// Stops pending timer callbacks and drops the JSON and helper references so nothing posted
		// earlier touches a destroyed activity.
		if (mHandler != null) {
			mHandler.removeCallbacks(timerTask);
		}
		timerTask = null;
		secondsTask = null;
		jMatch = jSeason = null;
		lastData = null;
		sdu = null;

		super.onDestroy();
	}

	public void onBackPressed() {
		
		final Fragment f = getCurrentFragment();
		
		// When the line-up stats overlay is open, Back closes it instead of leaving the activity.
		if (f!=null && f instanceof FragmentLineUp) {
			if (f.getView() !=null) {
				final View v = f.getView().findViewById(R.id.lyLineUpStats);
				if (v!=null && v.getVisibility()==View.VISIBLE) {
					v.setVisibility(View.GONE);
					
					return;
				}
			}
		}

		super.onBackPressed();
	}

	/**
	 * Fills the events list's header row from jMatch and jSeason: season label, date, teams,
	 * score, clock, aggregate, logos, notification bells, live bar and a mini line-up. Any missing
	 * key stops the whole method, which leaves the rest of the header untouched; it must not run
	 * before a reply has set jSeason.
	 */
	public void setMatchHeader(View header) {

		try {
			TextView tv = (TextView) header.findViewById(R.id.NombreTemporada);
			// Collapses "/20" to "/" in the period text, which shortens a four-digit second year
			// to two digits.
			tv.setText(jSeason.getString("nombre").toUpperCase() + " " + jSeason.getString("periodo").replaceAll("\\/20", "/"));
			tv.setTag(jSeason.getString("id_torneo"));

			((ImageView) header.findViewById(R.id.BanderaTemporada)).setImageResource(SoccerUtils.flagId(this, jSeason.getString("pais")));

			if (mPreferences.getBoolean("notifications_service", true)) {
				// The season bell shows only when notifications are enabled and this tournament is
				// bookmarked with notifications.
				header.findViewById(R.id.NotificacionActivada).setVisibility(dbu.isBookmarkedAndNotifies(3, jSeason.getInt("id_torneo")) ? View.VISIBLE : View.GONE);
			}
			else {
				header.findViewById(R.id.NotificacionActivada).setVisibility(View.GONE);
			}

			String ronda = jMatch.optString("ph");
			String fecha = jMatch.getString("fecha");
			// Converts to the local date when possible; on failure the raw date string from the
			// JSON is kept.
			try {
				fecha = sdu.dateLocalDate(jMatch.getString("fecha"), jMatch.getString("hora"));
			}
			catch(Exception e1) {
			}

			// With a round name, the date is cut to its first five characters, dashes become dots,
			// and the round is appended in upper case.
			if(!ronda.equals("")) fecha = fecha.substring(0, 5).replace('-', '.') + ", " + ronda.toUpperCase();
			((TextView) header.findViewById(R.id.FechaCabecera)).setText(fecha);

			String resultado = jMatch.getString("resultado");

			// Change text style of winner team
			int qualified = resultado.indexOf("*");
			// qualified holds where the "*" was: 0 bolds team 1, any later position bolds team 2,
			// and -1 (no star) leaves both normal.
			resultado = resultado.replace("*", "");
			final TextView tv1 = (TextView)header.findViewById(R.id.Equipo1);
			tv1.setText(jMatch.getString("equipo_1"));
			((SCTextView)tv1).setTypefaceStyle( qualified == 0 ? Typeface.BOLD : Typeface.NORMAL );

			final TextView tv2 = (TextView)header.findViewById(R.id.Equipo2);
			tv2.setText(jMatch.getString("equipo_2"));
			((SCTextView)tv2).setTypefaceStyle( qualified > 0 ? Typeface.BOLD : Typeface.NORMAL );

			final TextView tv3 = (TextView)header.findViewById(R.id.Resultado);
			// A result without ":" has no score yet, so "vs" is shown instead.
			if( resultado.indexOf(":") < 0 ) {
				tv3.setText("vs");
			}
			else {
				((SCTextView) tv3).setNoConvertText( SoccerUtils.resultadoBoldWinner(this, resultado.replace("*", "")) );
			}

			// Ranking positions for match
			if(jSeason.getInt("tipo")==0 && jMatch.getInt("p1")>0 && jMatch.getInt("p2")>0) {
				// Table positions show only for season tipo 0 and only when both positions are
				// positive.
				final TextView pos1 = (TextView)header.findViewById(R.id.Posicion1);
				pos1.setVisibility(View.VISIBLE);
				pos1.setText( jMatch.getString("p1") );

				final TextView pos2 = (TextView)header.findViewById(R.id.Posicion2);
				pos2.setVisibility(View.VISIBLE);
				pos2.setText( jMatch.getString("p2") );
			}

			// Second and minute of match
			mHandler.removeCallbacks(secondsTask);
			// secondsTask was removed just above so a second ticking loop cannot start alongside
			// the one this may post.
			final TextView tv4 = (TextView)header.findViewById(R.id.Fecha);
			switch( jMatch.getInt("estado") ) {
				case 1:
					((SCTextView)tv4).setTypefaceStyle(Typeface.NORMAL);
					tv4.setTextColor(SoccerUtils.getThemeColor(this, R.attr.default_textcolor));

					// A "PEN" time with a "-" in "pns" shows the shoot-out score instead of the
					// status text.
					if( jMatch.getString("hora").equals("PEN") && jMatch.getString("pns").contains("-") ) {
						tv4.setText( SoccerUtils.penaltyText(jMatch.getString("pns")) );
					}
					else {
						tv4.setText( getResources().getString( getResultDescription(resultado) ) );
					}
					break;

				case 2:
					((SCTextView)tv4).setTypefaceStyle(Typeface.NORMAL);
					String hora = jMatch.getString("hora");
					final String sec = jMatch.optString("sec");

					if( jMatch.getString("hora").equals("PEN") && jMatch.getString("pns").contains("-") ) {
						tv4.setText( SoccerUtils.penaltyText(jMatch.getString("pns")) );
						tv4.setTextColor(SoccerUtils.getThemeColor(this, R.attr.seconds_extra));
					}
					else {
						// A "sec" value containing ":" is a running clock, so hora is set to null
						// and secondsTask draws it; any other non-empty "sec" is shown as is.
						if( !sec.equals("") ) hora = jMatch.optString("sec").contains(":") ? null : sec;

						if( hora == null ) mHandler.post(secondsTask);
						else {
							tv4.setText( hora );
							tv4.setTextColor(SoccerUtils.getThemeColor(this, R.attr.default_textcolor));
						}
					}
					break;

				default:
					((SCTextView)tv4).setTypefaceStyle(Typeface.NORMAL);
					// "inicio_local" is written into jMatch by onJSONRetrieved, so this branch
					// needs a processed reply.
					tv4.setText( jMatch.getString("inicio_local") );
					break;
			}

			// Aggregated score for two-legged ties
			if( !jMatch.getString("agregado").equals("") ) {
				// Adds this match's goals to "agregado"; for example resultado "2 : 1" and
				// agregado "0:1" show 2 and 2. Goals that fail to parse count as 0, while an
				// unparsable aggregate hides both fields.
				final TextView agregado = (TextView)header.findViewById(R.id.Agregado1);
				int g1, g2;

				try {
					g1 = Integer.valueOf( resultado.split("\\:")[0].trim() );
				}
				catch(Exception e) {
					g1 = 0;
				}
				try {
					g2 = Integer.valueOf( resultado.split("\\:")[1].trim() );
				}
				catch(Exception e) {
					g2 = 0;
				}

				try {
					int ga1 = Integer.valueOf( jMatch.getString("agregado").split("\\:")[0].trim() );
					int ga2 = Integer.valueOf( jMatch.getString("agregado").split("\\:")[1].trim() );

					agregado.setText( ""+ (ga1 + g1) );
					agregado.setVisibility(View.VISIBLE);

					TextView agregado2 = (TextView)header.findViewById(R.id.Agregado2);
					agregado2.setText( ""+ (ga2+ g2) );
					agregado2.setVisibility(View.VISIBLE);
				}
				catch(Exception e) {
					header.findViewById(R.id.Agregado1).setVisibility(View.GONE);
					header.findViewById(R.id.Agregado2).setVisibility(View.GONE);
				}

			}

			// Team logos
			final ImageView eq1 = (ImageView)header.findViewById(R.id.Escudo1);
			// The logos are loaded only once: the tag set below marks the header as already
			// filled, so later refreshes skip this block.
			if (eq1!=null && eq1.getTag()==null)
			try {
				ImageView eq2 = (ImageView)header.findViewById(R.id.Escudo2);
				ImageView eq1d = (ImageView)header.findViewById(R.id.DefEscudo1);
				ImageView eq2d = (ImageView)header.findViewById(R.id.DefEscudo2);
				SoccerUtils.setImageViewBigTeamPicture(eq1, eq1d, jMatch.getInt("id_equipo_1"), 1);
				SoccerUtils.setImageViewBigTeamPicture(eq2, eq2d, jMatch.getInt("id_equipo_2"), 1);

				// The tags carry tournament and team query parameters for the containers that
				// respond to a tap.
				eq1.setTag("&ss="+jMatch.optString("id_torneo")+"&t="+jMatch.getString("id_equipo_1"));
				eq2.setTag("&ss="+jMatch.optString("id_torneo")+"&t="+jMatch.getString("id_equipo_2"));

				header.findViewById(R.id.ContainerEquipo1).setTag( eq1.getTag() );
				header.findViewById(R.id.ContainerEquipo2).setTag( eq2.getTag() );
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// Status of team notifications
			try {
				// Team bells appear only for estado above 1 and when that team is bookmarked with
				// notifications.
				final int estado = jMatch.getInt("estado");
				header.findViewById(R.id.Notificacion1)
					.setVisibility(estado > 1 && dbu.getBookmarkNotifica("team", jMatch.getInt("id_equipo_1")) ? View.VISIBLE : View.GONE);
				header.findViewById(R.id.Notificacion2)
					.setVisibility(estado > 1 && dbu.getBookmarkNotifica("team", jMatch.getInt("id_equipo_2")) ? View.VISIBLE : View.GONE);

				View estadoPartido = findViewById(R.id.matchProgressContainer);
				if( estado != 2 ) {
					estadoPartido.setVisibility(View.GONE);
				}
				else {
					String minuto = jMatch.optString("minuto");
					int fase = jMatch.optInt("fase");
					int color;
					// Live bar colour: odd fase with "+" in the minute gets the extra-time colour;
					// even fase or "HT" the break colour; "FT" the full-time colour; anything else
					// the live colour.
					if ( (fase == 1 || fase == 3 || fase == 5) && minuto.contains("+") ) {
						color = R.color.match_liveprogress_et_bg;
					}
					else if( fase == 2 || fase == 4 || fase == 6 || minuto.equals("HT")) {
						color = R.color.match_liveprogress_br_bg;
					}
					else if( minuto.equals("FT")) {
						color = R.color.match_liveprogress_ft_bg;
					}
					else {
						color = R.color.match_liveprogress_bg;
					}
					estadoPartido.setVisibility(View.VISIBLE);
					estadoPartido.setBackgroundColor(getResources().getColor(color));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			// Mini-summary lineup
			final ViewGroup lineupContainer = (ViewGroup) header.findViewById(R.id.LineUpContainer);
			// "shortlu" with ok == -1 hides the mini line-up; any other value draws it from "t"
			// (on-field lines per team) and "s" (substitutes per team).
			final JSONObject shortlu = jMatch.getJSONObject("shortlu");
			if (shortlu.getInt("ok") == -1) {
				lineupContainer.setVisibility(View.GONE);
			}
			else {
				lineupContainer.setVisibility(View.VISIBLE);
				ViewGroup lineup = (ViewGroup)lineupContainer.findViewById(R.id.MiniLineUp);

				// Inflate the mini line-up if it does not exist yet.
				if(lineup==null) {
					// The mini line-up view is inflated once and reused by later header refreshes.
					lineup = (ViewGroup)getLayoutInflater().inflate(R.layout.events_lineup_item, lineupContainer, false);
					lineupContainer.addView(lineup);
				}

				final ViewGroup lineup1 = (ViewGroup) lineup.findViewById(R.id.exFieldContainer);
				JSONArray teams = shortlu.getJSONArray("t");
				// Each team's data is a list of lines, each line a list of player strings handled
				// by setEvLineupPlayer.
				for(int t=0; t<teams.length(); t++) {
					JSONArray lines = teams.getJSONArray(t);
					// Teams sit at children 0 and 2 of the field container, hence t*2.
					ViewGroup vt = (ViewGroup) lineup1.getChildAt(t*2);

					for(int l=0; l<vt.getChildCount(); l++) {
						int line = (t==0) ? l : vt.getChildCount()-l-1;
						if(l==0) {
							setEvLineupPlayer(vt.getChildAt(line), lines.getJSONArray(0).getString(0));
						}
						else {
							ViewGroup vl = (ViewGroup)vt.getChildAt(line);
							// Rows beyond the lines the team has, and slots beyond a line's
							// players, are hidden so a reused view shows no stale players.
							if(l>=lines.length()) {
								vl.setVisibility(View.GONE);
							}
							else {
								vl.setVisibility(View.VISIBLE);
								JSONArray players = lines.getJSONArray(l);
								for(int p=0; p<vl.getChildCount(); p++) {
									if(p>=players.length()) vl.getChildAt(p).setVisibility(View.GONE);
									else {
										setEvLineupPlayer(vl.getChildAt(p), players.getString(p));
									}
								}
							}
						}
					}
				}

				teams = shortlu.getJSONArray("s");
				final ViewGroup lineup2 = (ViewGroup)lineupContainer.findViewById(R.id.exSubstitutesContainer);

				// The substitutes block is hidden when neither team has substitute entries.
				if(teams.getJSONArray(0).length() == 0 && teams.getJSONArray(1).length() == 0) {
					lineup2.setVisibility(View.GONE);
				}
				else {
					lineup2.setVisibility(View.VISIBLE);
					for(int t=0; t<teams.length(); t++) {
						JSONArray players = teams.getJSONArray(t);
						ViewGroup vt = (ViewGroup) lineup2.getChildAt(t);
						for(int p=0; p<players.length(); p++) {
							setEvLineupPlayer(vt.getChildAt(p), players.getString(p));
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		};
	}

	/**
	 * Draws one mini line-up player from a ";"-separated string: field 0 is the text (a "0" keeps
	 * the current text) and field 2 holds marker letters. With -1 as limit, empty trailing fields
	 * are kept, so "7;;" still has three fields. For "7;;y" the number 7 is shown on a yellow
	 * oval; an "r" picks the red oval and skips the other letters; "o" and "i" show "out" or "in"
	 * when field 0 is "0".
	 */
	private void setEvLineupPlayer(View v, String data) {
		final String datas[] = data.split(";",-1);
		int c = 0;

		v.setVisibility(View.VISIBLE);

		if( !datas[0].equals("0") ) {
			((TextView)v).setText( datas[0] );
		}

		if (datas[2].contains("r")) {
			v.setBackgroundResource(R.drawable.oval_player_red);
			c = R.color.events_lu_text;
		}
		else {
			if (datas[2].contains("y")) {
				v.setBackgroundResource(R.drawable.oval_player_yellow);
				c = R.color.events_lu_text;
			}

			if (datas[2].contains("o")) {
				if (datas[0].equals("0")) {
					((TextView) v).setText("out");
				}
				c = R.color.events_lu_text_out;
			}

			if (datas[2].contains("i")) {
				if (datas[0].equals("0")) {
					((TextView) v).setText("in");
				}
			}
		}

		// Text colour changes only when a card or "o" marker set one; otherwise the view keeps its
		// colour.
		if(c != 0) {
			((TextView)v).setTextColor( v.getResources().getColor(c) );
		}
	}

	public JSONObject getMatch() {
		return jMatch;
	}

	/**
	 * Returns the "evextra" object of the last reply, or null when there is no cached reply or the
	 * key is missing.
	 */
	public JSONObject getEvExtra() {
		JSONObject o = null;
		try { o = lastData.getJSONObject("evextra"); }
		catch(Exception e) {
			if( Application.debug ) e.printStackTrace();
		}
		return o;
	}


	/**
	 * Builds share text such as "2-1, Home vs Away"; a null argument uses the match's own result.
	 */
	public String getDescription(String resultado) {
		return resultado==null ?
				jMatch.optString("resultado").replace(':','-') + ", " + jMatch.optString("equipo_1") + " vs " + jMatch.optString("equipo_2") :
				resultado.replace(':','-') + ", " + jMatch.optString("equipo_1") + " vs " + jMatch.optString("equipo_2");
	}

	/**
	 * Maps result codes "Susp", "Post", "Can" and "Abd" to their strings; any other value maps to
	 * the finished string.
	 */
	static public int getResultDescription(String resultado) {
		return resultado.equals("Susp") ?
			R.string.suspended :
			resultado.equals("Post") ? R.string.postposed :
				resultado.equals("Can") ? R.string.canceled :
					resultado.equals("Abd") ? R.string.abandoned : R.string.finished;
	}


	/**
	 * Sum of the tab flags of the current data, 0 only before onCreate sets it.
	 */
	private int tabsValue =0;
	/**
	 * Sums the flags of the tabs whose presence can change; for example "lu2" and "su" set gives 2
	 * + 64 + 8 = 74.
	 */
	private int calcTabsValue(JSONObject o) {
		int i = o.optString("lu2").equals("s") ? FRAGMENT_LINEUP2 : 0;
		i += FRAGMENT_PREVIEW;
		i += o.optString("su").equals("s") ? FRAGMENT_SUMMARY: 0;
		i += o.optString("lu").equals("s") ? FRAGMENT_LINEUP : 0;

		return i;
	}

	/**
	 * Tells onJSONRetrieved whether the tab set must be rebuilt: the flag sum changed, or the
	 * match has estado 2 but no events tab exists. Nothing is checked for estado 1 or while
	 * paused.
	 */
	private boolean matchInfoChanged() {
		boolean b =false;

		int estado = jMatch.optInt("estado");

		if (estado != 1 && !getPaused()) {
			int tv = calcTabsValue(jMatch);

			if(Application.debug) Log.d("debug","debug: switches new="+ tv+" old="+tabsValue);

			// tabsValue != 0 keeps the very first comparison from counting as a change.
			b = (tabsValue !=0 && tabsValue != tv) || (estado == 2 && getFragmentById(FRAGMENT_EVENTS)==null);

			tabsValue = tv;
		}

		return b;
	}




	/**
	 * All timers run on this main-thread Handler, so the runnables may touch views directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Periodic refresh: drops the cache and reloads the section of the visible tab.
	 * onJSONRetrieved and onJSONFailed post it again, so it repeats only while replies keep
	 * arriving.
	 */
	private Runnable timerTask = new Runnable() {
		public void run() {

			if (!getPaused()) {
				try {
					// For estado 1 with "su" "n" or "mps" "s", and "vi" not "n", the data is not
					// refetched, which also ends the refresh cycle.
					if (MatchInfo.this.jMatch.getInt("estado") == 1 && (MatchInfo.this.jMatch.getString("su").equals("n") || MatchInfo.this.jMatch.optString("mps").equals("s")) && !MatchInfo.this.jMatch.optString("vi").equals("n")) {
						return;
					}
				}
				catch(JSONException e) {
					e.printStackTrace();
				}

				// drop cached data so it is requested again
				lastData = null;
				
				// updateCurrent goes through updateMatchInfo, which now finds no cache and
				// requests from the network unless a request is already in flight.
				updateCurrent();

				if (Application.debug) {
					Log.d("debug", "debug: MatchInfo.timerTask executed");
				}
			}
		}
	};

	@Override
	public void onResume() {

		super.onResume();

		// Starts a refresh at once on each resume; onPause removes it, so no polling runs in the
		// background.
		mHandler.post(timerTask);
		
		final int fid = getCurrentFragmentId();
		findViewById(R.id.changeFeed).setVisibility( (fid == FRAGMENT_NEWS_1 || fid == FRAGMENT_NEWS_2 ) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Both timers are stopped; the clock restarts only when the header is next drawn.
		mHandler.removeCallbacks(timerTask);
		mHandler.removeCallbacks(secondsTask);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean b = super.onCreateOptionsMenu(menu);
		MenuItem i = menu.findItem(R.id.menu_del_bookmark);

		if (i!=null && jMatch!=null) {
			// Delete-bookmark stays visible only for estado 1 when the match is bookmarked.
			if(jMatch.optInt("estado")!=1 || !SoccerUtils.getDBU(this).isBookmarked( bookmarkType, jMatch.optInt("id"))) {
				menu.findItem(R.id.menu_del_bookmark).setVisible(false);
			}
		}

		return b;
	}


	@Override
	public boolean doMenuItemClick(int itemId, Object item) {
		boolean b = true;

		switch (itemId) {
		case R.id.menu_refresh:
			// Removing first keeps a pending delayed run from firing right after this forced one.
			mHandler.removeCallbacks(timerTask);
			mHandler.post(timerTask);
			break;
		case R.id.menu_del_bookmark:
			SoccerUtils.getDBU(this).delBookmark( bookmarkType, jMatch.optInt("id") );
			syncBookmarks();
			if( item instanceof MenuItem ) {
				((MenuItem) item).setVisible(false);
			}
			break;
		default:
			b=false;
		}

		return b;
	}

	@Override
	public void onClickHandler(View v) {
		
		final int evid = v.getId();
		switch (evid) {
			case R.id.eventoVideo:
				final String url = (String)v.getTag();
				showVideo(url);
				break;
		case R.id.lyLineupItemMain:
			launchPlayer( v.getTag(R.integer.tagPlayerId).toString() );
			break;
		case R.id.viewPlay:
			dialogVideos( jMatch.optString("vi") );
			break;
		case R.id.viewMPS:
			Intent imps = new Intent(this, MatchPlayersStats.class);
			imps.putExtra(MatchPlayersStats.JSON_MATCH_DATA, jMatch.toString());
			startActivity(imps);
			break;
		case R.id.switchNotificationContainer:
			switchNotification(jMatch.optInt("id"), "name");
			break;
		case R.id.viewTournament:
			Intent it = new Intent(this, SeasonInfo.class);
			it.putExtra("com.zennoria.soccer.season.JSON_SEASON_DATA", jSeason.toString());
			// SELECT_PAGE is 0 for season tipo 1 and 1 for any other tipo; the two team ids are
			// passed as highlights.
			it.putExtra("com.zennoria.soccer.season.SELECT_PAGE", jSeason.optInt("tipo") == 1 ? 0 : 1);
			it.putExtra("com.zennoria.soccer.season.HIGHLIGHT_1", jMatch.optInt("id_equipo_1"));
			it.putExtra("com.zennoria.soccer.season.HIGHLIGHT_2", jMatch.optInt("id_equipo_2"));
			startActivity(it);
			break;
		default:
			super.onClickHandler(v);
		}
	}

	/**
	 * Reloads the section of the visible tab. The chat tab reloads the events section, and tab ids
	 * with no case, such as the news tabs, do nothing.
	 */
	private void updateCurrent() {
		switch( getCurrentFragmentId() ) {
		case FRAGMENT_CHAT:	// chat
			updateEvents(false);
			break;
		case FRAGMENT_EVENTS:
			updateEvents(false);
			break;
		case FRAGMENT_LINEUP2:
			updateLineUp2(false);
			break;
		case FRAGMENT_LINEUP:
			updateLineUp(false);
			break;
		case FRAGMENT_SUMMARY:
			updateSummary(false);
			break;
		case FRAGMENT_COMMENTARY:
			updateCommentary(false);
			break;
		case FRAGMENT_PREVIEW:
			updatePreview(false);
			break;
		case FRAGMENT_AVERAGE:
			updateAverage(false);
			break;
		default:
			break;
		}

	}

    /**
     * Serves a section from the cache or requests it. key is the reply field that section needs
     * and datos the list of sections to ask for. cachedOnly never starts a request: with no cached
     * key it does nothing. A replay runs onJSONRetrieved synchronously, so fragments that call
     * this from onCreateView get their data at once when it is cached.
     */
    private void updateMatchInfo(String key, String datos, boolean cachedOnly) {

		try {
			// Skips while another request is pending, unless only the cache is wanted.
			if (syncingPage < 0 || cachedOnly) {

				if (lastData != null && lastData.has(key)) {
					onJSONRetrieved(JSON_MATCH_INFO_DIRECT, "last");
				} else if (!cachedOnly) {
					final SoccerFragmentActivity.FragmentChat chat = (SoccerFragmentActivity.FragmentChat) getFragmentById(FRAGMENT_CHAT);
					// ",ch" asks for chat messages as well while a chat tab exists that has not
					// started yet.
					String s = chat != null && !chat.started ? datos + ",ch" : datos;
					provider.syncJSON(this, JSON_MATCH_INFO,
							"s=md&t=" + jMatch.getString("id_torneo") + "&m=" + jMatch.getString("id") + "&ic=" + SoccerUtils.getIsoCod(this) + "&d=" + s);
					// Recording the requesting tab lets onJSONRetrieved notice that the user moved
					// on and reload for the new tab.
					syncingPage = getCurrentFragmentId();
					// The timer is paused during the request; the reply or failure handler posts
					// it again.
					mHandler.removeCallbacks(timerTask);
				}
			}
		}
		catch(Exception e) {
			syncingPage = -1;
			e.printStackTrace();
		}
	}

	/**
	 * Every update method requests the same section list, so one reply fills all tabs; only the
	 * cache key checked differs.
	 */
	public void updateEvents(boolean cachedOnly) {
		updateMatchInfo("eventos", "lu2,lu,ev,su,bt", cachedOnly);
	}

	public void updateLineUp(boolean cachedOnly) {
		updateMatchInfo("alineacion", "lu2,lu,ev,su,bt", cachedOnly);
	}

	public void updateLineUp2(boolean cachedOnly) {
		updateMatchInfo("alineacion_2", "lu2,lu,ev,su,bt", cachedOnly);
	}

	public void updateSummary(boolean cachedOnly) {
		updateMatchInfo("sumario", "lu2,lu,ev,su,bt", cachedOnly);
	}

	public void updateCommentary(boolean cachedOnly) {
		updateMatchInfo("comentarios", "lu2,lu,ev,su,bt", cachedOnly);
	}

	/**
	 * Preview and average data come inside the "partido" object, so the cache check uses
	 * "eventos", which the same reply carries.
	 */
	public void updatePreview(boolean cachedOnly) {
		updateMatchInfo("eventos", "lu2,lu,ev,su,bt", cachedOnly);
	}

	public void updateAverage(boolean cachedOnly) {
		updateMatchInfo("eventos", "lu2,lu,ev,su,bt", cachedOnly);
	}

	/**
	 * After a failure the request flag is cleared and a retry is posted 30 seconds later.
	 */
	@Override
	public void onJSONFailed(int i, String url) {
		super.onJSONFailed(i, url);
		
		syncingPage=-1;
		
		mHandler.removeCallbacks(timerTask);
		mHandler.postDelayed(timerTask, 30*1000);
	}

	/**
	 * Handles both a fresh reply and a cache replay. It refreshes jSeason and jMatch, restarts the
	 * activity if the tab set changed, pushes each section into its fragment, rebuilds the line-up
	 * when needed and starts the chat. The finally block reschedules the timer and settles the
	 * pending request in every case except the early return on an unparsable reply.
	 */
	@Override
	public void onJSONRetrieved(int i, String json) {
		
		if (i != JSON_MATCH_INFO && i != JSON_MATCH_INFO_DIRECT) {
			super.onJSONRetrieved(i, json);
			return;
		}

		int estado = 0;
		try {
			Fragment f;

			// A replay reuses lastData; only a real reply is parsed, and a bad one clears the
			// request flag and returns.
			if (i != JSON_MATCH_INFO_DIRECT) {
				try {
					lastData = new JSONObject(json);
				}
				catch(JSONException e) {
					e.printStackTrace();
					syncingPage = -1;
					return;
				}
			}

			// Reveals the tournament button and caches the season object used by the header and
			// the tournament click.
			if (lastData.has("temporada")) {
				try {
					jSeason = lastData.getJSONObject("temporada");
					findViewById(R.id.viewTournament).setVisibility(View.VISIBLE);
					findViewById(R.id.viewTournament).setTag(jSeason.getInt("id_torneo"));
				}
				catch(JSONException e) {
					e.printStackTrace();
				}
			}

			if (lastData.has("partido")) {
				try {
					jMatch = lastData.getJSONObject("partido");

					// A changed tab set cannot be patched in place, so the activity reopens with
					// the new match JSON.
					if (matchInfoChanged()) {
						// Setting i to -1 makes the finally block neither reschedule the timer nor
						// set a subtitle for this closing instance.
						syncingPage=-1; i = -1;

						Intent intent = getIntent();
						intent.putExtra(EXTRA_MATCH_DATA, jMatch.toString());
						finish();
						startActivity(intent);

						return;
					}

					estado = jMatch.getInt("estado");
					// Stores the local start time back into jMatch for setMatchHeader to show.
					jMatch.put("inicio_local", sdu.dateLocalHour(jMatch.getString("fecha"), jMatch.getString("inicio")));
					findViewById(R.id.viewPlay).setVisibility( jMatch.optString("vi").equals("n") ? View.GONE: View.VISIBLE);
					findViewById(R.id.viewMPS).setVisibility(
							( jMatch.getString("mps").equals("s") && jMatch.getInt("estado") <= 2 ) ? View.VISIBLE : View.GONE
					);

					if (estado == 1) {
						findViewById(R.id.switchNotificationContainer).setVisibility(View.GONE);
					} else {
						updateNotificationBell(jMatch.getInt("id"));
					}

					// Each section goes only to a fragment that already exists; tabs created later
					// fetch their own data through the update methods.
					f = !jMatch.has("preview") ? null : getFragmentById(FRAGMENT_PREVIEW);
					if (f != null) {
						((FragmentPreview) f).setData(jMatch.getJSONObject("preview"));
					}

					f = !jMatch.has("averages") ? null : getFragmentById(FRAGMENT_AVERAGE);
					if (f != null) {
						((FragmentAverage) f).setData(jMatch.getJSONArray("averages"), jMatch.getJSONArray("results"));
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// setData on the events fragment also redraws the header from the new jMatch.
			f = !lastData.has("eventos") ? null : getFragmentById(FRAGMENT_EVENTS);
			if (f != null) {
				try {
					((FragmentEvents) f).setData(lastData.getJSONArray("eventos"));
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			f = !lastData.has("sumario") ? null : getFragmentById(FRAGMENT_SUMMARY);
			if (f != null) {
				try {
					((FragmentSummary) f).setData( lastData.getJSONArray("sumario") );
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			f = !lastData.has("alineacion_2") ? null : getFragmentById(FRAGMENT_LINEUP2);
			if (f != null) {
				try {
					((FragmentLineUp2) f).setData( lastData.getJSONArray("alineacion_2") );
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			f = !lastData.has("alineacion") ? null : getFragmentById(FRAGMENT_LINEUP);

			// The line-up is drawn directly into FragmentLineUp's view, so nothing happens until
			// that view exists.
			final View vv = (f==null) ? null : f.getView();
			final boolean isVisible = vv==null ? false : vv.findViewById(R.id.svLineUp).getVisibility() == View.VISIBLE;
			boolean withPlayersIds = false;

			// Rebuilds after a network reply, or on a replay when nothing has been drawn yet and
			// the line-up tab is showing.
			if (vv != null && vv.findViewById(R.id.svLineUp) !=null && (i == JSON_MATCH_INFO || mLineupHash == 0 && getCurrentFragmentId() == FRAGMENT_LINEUP))
			try {
				JSONArray a = lastData.getJSONArray("alineacion");
				// The JSON text hash detects an unchanged line-up; a repeat with items already
				// present throws, and the catch below quietly skips the rebuild.
				final int luhash = a.toString().hashCode();
				if ( luhash == mLineupHash && luhash != 0 && vv.findViewById(R.id.svLineUp).findViewById(R.id.lyLineupItemMain) != null) {
					throw new Exception("lineup already loaded hash="+luhash);
				}
				mLineupHash = luhash;

				if (Application.debug) Log.d("debug", "debug: MatchInfo updating line-up");

				LayoutInflater llinf = (LayoutInflater) MatchInfo.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout ly = null;
				View item = null;
				final View lineup 		= vv.findViewById(R.id.svLineUpField);
				final LinearLayout lySub1	= (LinearLayout)lineup.findViewById(R.id.lyLineUpSubstitute1);
				final LinearLayout lySub2 	= (LinearLayout)lineup.findViewById(R.id.lyLineUpSubstitute2);
				final ViewGroup lyTeam1 	= (ViewGroup)lineup.findViewById(R.id.luLyEquipo1);
				final ViewGroup lyTeam2 	= (ViewGroup)lineup.findViewById(R.id.luLyEquipo2);
				// Substitute lists are cleared and refilled on every rebuild, while field rows are
				// cleared per line as the loop reaches them.
				lySub1.removeAllViews();
				lySub2.removeAllViews();

				if (isVisible) {
					ly = (LinearLayout) lyTeam1.getChildAt(0);
					// If any field row already has players, all rows of both teams are hidden
					// first, so rows the new data does not use stay hidden.
					if (ly.getChildCount() > 0 || ((ViewGroup) lyTeam2.getChildAt(lyTeam2.getChildCount() - 1)).getChildCount() > 0) {
						for (int iy = 0; iy < lyTeam1.getChildCount(); iy++) {
							lyTeam1.getChildAt(iy).setVisibility(View.GONE);
							lyTeam2.getChildAt(iy).setVisibility(View.GONE);
						}
					}
				}

				int oldLinea = 0, players = 0, total = 0, oldNEquipo = 0;
				int linea =0;
				String formation1 ="", formation2 ="";
				boolean substitutes =false;
				boolean isSubstitute = false;

				// Players are expected grouped by team and then by line, with substitutes ("Sub")
				// mixed in; the row, formation and separator logic depends on that order.
				for (int iy = 0; iy < a.length(); iy++) {
					JSONObject o = a.getJSONObject(iy);
					String position = o.getString("posicion");

					// The previous item was the last substitute of its run, so its trailing
					// separator is hidden.
					if (item != null && isSubstitute && !position.equals("Sub")) item.findViewById(R.id.lyLineupSubSep).setVisibility(View.GONE);
					// Any player with a positive id enables the stats and substitution buttons
					// below.
					if (!withPlayersIds) withPlayersIds = o.getInt("id_jugador") > 0;

					isSubstitute = position.equals("Sub");
					int nequipo = o.getInt("nequipo");

					if ( isSubstitute ) {
						// substitutes
						ly = nequipo == 1 ? lySub1 : lySub2;
						item = llinf.inflate(nequipo == 1 ? R.layout.match_lineup_substitute1_item : R.layout.match_lineup_substitute2_item, null);
						substitutes = true;
					}
					else {
						// line-up field
						if (o.getInt("linea") != linea) {
							// start a new line

							linea = o.getInt("linea");

							if( nequipo==1 ) { ly = (LinearLayout) lyTeam1.getChildAt( (linea > 9 ? 9 : linea) -1); }
							else {
								ly = (LinearLayout) lyTeam2.getChildAt(9 - (linea > 9 ? 9 : linea));
							}

							ly.removeAllViews();
							ly.setVisibility(View.VISIBLE);
						}

						item = llinf.inflate(R.layout.match_lineup_field_item, ly, false);
					}

					item.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1));

					boolean isSubstitution = false;
					// "sup" is an index into the same array; both the replacing and the starting
					// player are tagged so the substitution buttons can swap between them without
					// a rebuild.
					if(o.has("sup")) {
						item.setTag( R.integer.tagPlayerSubstObject, a.getJSONObject( o.getInt("sup") ) );
					 	item.setTag( R.integer.tagPlayerLinedObject, o );
						// If the team's button is in "substitutions" mode (tag 1), the item is
						// drawn with the replacing player right away.
						isSubstitution = (Integer)lineup.findViewById(nequipo==1 ? R.id.imLineUpButtonSubstitutes1 : R.id.imLineUpButtonSubstitutes2).getTag(R.integer.tagChecked) == 1;
					};

					if( !isSubstitute ) {
						TextView twShirt = (TextView)item.findViewById(R.id.tvLineupShirt);
						twShirt.setBackgroundResource( (linea==1) ? R.drawable.ic_gk_shirt : (nequipo==1) ? R.drawable.ic_home_shirt : R.drawable.ic_away_shirt );
						if( linea==1 ) twShirt.setTextColor(Color.WHITE);
					}

					setLineupPlayerViews(item, isSubstitution ? (JSONObject)item.getTag( R.integer.tagPlayerSubstObject ) : o, isSubstitute, isSubstitution);
					// The last array entry as a substitute has no item after it, so its separator
					// is hidden here.
					if (isSubstitute && iy == a.length()-1) {
						item.findViewById(R.id.lyLineupSubSep).setVisibility(View.GONE);
					}

					ly.addView(item);

					if (!isSubstitute) {
						if ((nequipo <= oldNEquipo ) && (linea<=oldLinea) ) {
							players ++;
						}
						else {
							// close the previous line of the formation
							if(players > 0) {
								if(oldNEquipo==1) formation1 += "-" + players;
								else formation2 += "-" + players;
							}

							oldLinea = linea;
							oldNEquipo = nequipo; players = 1;
						}

						total++;
					}
				}

				// The loop never closes the final line, so it is added to team 2 here;
				// substring(3) then drops the goalkeeper part "-1-", leaving for example "4-4-2".
				formation2+= "-"+players;
				((TextView)lineup.findViewById(R.id.tvLineUpFormacion1)).setText(formation1.substring(3));
				((TextView)lineup.findViewById(R.id.tvLineUpFormacion2)).setText(formation2.substring(3));
				((TextView)lineup.findViewById(R.id.tvLineUpNombre1)).setText(jMatch.getString("equipo_1"));
				((TextView)lineup.findViewById(R.id.tvLineUpNombre2)).setText(jMatch.getString("equipo_2"));

				lineup.findViewById(R.id.lyLineUpSubstitutes).setVisibility(substitutes ? View.VISIBLE : View.GONE);
				lineup.findViewById(R.id.lyLineUpTitleSubstitutes).setVisibility(substitutes ? View.VISIBLE : View.GONE);
				lineup.findViewById(R.id.vLineUpSepSubstitutesTop).setVisibility(substitutes ? View.VISIBLE : View.GONE);
				lineup.findViewById(R.id.vLineUpSepSubstitutesBottom).setVisibility(substitutes ? View.VISIBLE : View.GONE);

				if (getCurrentFragmentId() == FRAGMENT_LINEUP) {
					// 22 drawn field players means both teams are complete; fewer shows the
					// not-available message instead of the pitch.
					if (total < 22) {
						f.getView().findViewById(R.id.svLineUp).setVisibility(View.GONE);
						f.getView().findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.VISIBLE);
					} else {
						f.getView().findViewById(R.id.svLineUp).setVisibility(View.VISIBLE);
						f.getView().findViewById(R.id.tvLineUpNotAvailable).setVisibility(View.GONE);
					}
				}

			}
			catch(Exception e) {
				if (Application.debug) {
					Log.d("debug", "debug: Alineacion=" + e);
					e.printStackTrace();
				}
			}

			// The stats button is set up once: only when the reply has "xistats", ids exist and
			// the button is still hidden.
			View lineupView = (f==null || !lastData.has("xistats")) ? null : f.getView();
			View button = lineupView==null ? null : lineupView.findViewById(R.id.imLineUpButtonStats);
			if (withPlayersIds && button!=null  && button.getVisibility()==View.GONE && lineupView.findViewById(R.id.lyLineUpStats) !=null ) {
				try {
					LineUpStatsAdapter lusa = new LineUpStatsAdapter();
					lusa.setData( lastData.getJSONObject("xistats") );
					if( lusa.getCount()>0 ) {
						final View vlus = lineupView.findViewById(R.id.materialLineUpStats);
						((ListView) vlus.findViewById(R.id.lvLineUpStats)).setAdapter(lusa);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								HabiMaterial.revealMaterialOverlay(vlus, vlus.findViewById(R.id.materialFragment), true);
							}
						});
					}
				}
				catch(Exception e) {
					if(Application.debug) Log.d("debug", "debug: XiStats="+e);
				}
			}

			button = lineupView==null ? null : lineupView.findViewById(R.id.imLineUpButtonSubstitutes1);
			// The substitution toggles are likewise wired only once, the first time ids are
			// present while the buttons are hidden.
			if (withPlayersIds && button!=null  && button.getVisibility() == View.GONE) {
				final View button2 = lineupView.findViewById(R.id.imLineUpButtonSubstitutes2);
				button2.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);

				View.OnClickListener clickSubstitutes = new View.OnClickListener() {

					public void onClick(View view) {
						try {
							// Tag 0 means starting players are shown, so a click switches every
							// item of that team to its tagged replacement and back, and the tag
							// and label are flipped.
							final boolean alts = (Integer)view.getTag(R.integer.tagChecked)==0;
							final View f = getCurrentFragmentView();
							final ViewGroup equipo = (ViewGroup)f.findViewById(view.getId() == R.id.imLineUpButtonSubstitutes1 ? R.id.luLyEquipo1 : R.id.luLyEquipo2);

							for(int i=0; i<equipo.getChildCount(); i++) {
								for(int c=0; c<((ViewGroup) equipo.getChildAt(i)).getChildCount(); c++) {
									View item = ((ViewGroup) equipo.getChildAt(i)).getChildAt(c);
									JSONObject o = (JSONObject) item.getTag( alts ? R.integer.tagPlayerSubstObject : R.integer.tagPlayerLinedObject );

									if(o!=null) {
										setLineupPlayerViews(item, o, false, alts);
									}
								}
							}

							view.setTag(R.integer.tagChecked, alts?1:0);
							((TextView)view).setText( alts ? R.string.lineup_starting : R.string.lineup_substitutions);
						}
						catch(Exception e) {
							if( Application.debug ) Log.d("debug", "debug: LineUp switcher=" + e);
						}
					}
				};

				button.setOnClickListener(clickSubstitutes);
				button2.setOnClickListener(clickSubstitutes);

			}

			// The chat starts once, with the reply's message list; later replies leave a started
			// chat alone.
			f = !lastData.has("chat") ? null : getFragmentById(FRAGMENT_CHAT);
			if(f!=null) try {
				SoccerFragmentActivity.FragmentChat chat = (SoccerFragmentActivity.FragmentChat) f;
				if(chat!=null && !chat.started) {
					chat.start( (MatchInfo)this, getChatChannel(), lastData.getJSONObject("chat").getJSONArray("mensajes") );
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		finally {
			// Only real replies reschedule the refresh: 60 seconds for estado 1, 30 seconds
			// otherwise.
			if(i==JSON_MATCH_INFO) {
				mHandler.removeCallbacks(timerTask);
				mHandler.postDelayed(timerTask, estado == 1 ? 60 * 1000 : 30 * 1000);

				if (Application.debug) Log.d("debug", "debug: MatchInfo.timerTask(30000)");
			}

			// If the user left the requesting tab while it loaded, the new tab's section is loaded
			// now, usually from the fresh cache.
			if(syncingPage >=0 && syncingPage != getCurrentFragmentId()) {
				syncingPage = -1;
				updateCurrent();
			}
			else {
				syncingPage = -1;
				hideWaitView();
			}

			if(i==JSON_MATCH_INFO)
			try {
				String subtitle = SoccerUtils.shortName(jMatch.getString("equipo_1")) + " - " + SoccerUtils.shortName(jMatch.getString("equipo_2"));
				if (jMatch.getString("resultado").contains(":")) {
					subtitle = jMatch.getString("resultado").replace(" : ", "-") + ", " + subtitle;
				}

				TextView tvSub = (TextView) findViewById(R.id.ab_subtitle);
				tvSub.setTextColor(getResources().getColor(estado == 2 ? R.color.live_indicator_text_on : R.color.actionbar_subtitle));

				// Subtitle display time is 2000 ms when it was hidden and "lu" is "s", 1000 ms
				// when hidden otherwise, and 320 ms when already visible.
				int showtime = (tvSub.getVisibility() == View.GONE) ? jMatch.getString("lu").equals("s") ? 2 * 1000 : 1 * 1000 : 320;
				setSubtitle(subtitle, showtime);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds a child of a player item. Substitute items use findViewById; field items are walked by
	 * position in their layout, falling back to findViewById when the found view's id does not
	 * match or the walk fails.
	 */
	private View getLineupPlayerView(View parent, boolean isSubstitute, int id) {
		View v;

		if (isSubstitute) {
			v = parent.findViewById(id);
		}
		else {
			try {
				// check in lineup diagram
				ViewGroup shirt = (ViewGroup) ((ViewGroup) parent).getChildAt(0);
				ViewGroup info = (ViewGroup) ((ViewGroup) parent).getChildAt(1);
				ViewGroup icons = (ViewGroup) shirt.getChildAt(1);

				// Expected field item layout: child 0 holds the rating meter and an icon group of
				// nine views, child 1 holds the name and a group with place and rating.
				v = null;
				switch (id) {
					case R.id.ivRatingMeter:
						v = shirt.getChildAt(0);
						break;
					case R.id.tvLineupShirt:
						v = icons.getChildAt(0);
						break;
					case R.id.tvLineupOwnGoals:
						v = icons.getChildAt(1);
						break;
					case R.id.tvLineupGoals:
						v = icons.getChildAt(2);
						break;
					case R.id.ivLineupYellow:
						v = icons.getChildAt(3);
						break;
					case R.id.ivLineupYellowRed:
						v = icons.getChildAt(4);
						break;
					case R.id.ivLineupRed:
						v = icons.getChildAt(5);
						break;
					case R.id.ivLineupIn:
						v = icons.getChildAt(6);
						break;
					case R.id.ivLineupOut:
						v = icons.getChildAt(7);
						break;
					case R.id.ivLineupMoM:
						v = icons.getChildAt(8);
						break;
					case R.id.tvLineupName:
						v = info.getChildAt(0);
						break;
					case R.id.tvLineupPlace:
						v = ((ViewGroup) info.getChildAt(1)).getChildAt(0);
						break;
					case R.id.tvLineupRating:
						v = ((ViewGroup) info.getChildAt(1)).getChildAt(1);
						break;
					default:
				}
				// The id check keeps a changed layout from returning the wrong view.
				if (v == null || v.getId() != id) {
					v = parent.findViewById(id);
				}
			}
			catch (Exception e) {
				if (Application.debug) {
					Log.d("debug", "debug: getLineupPlayerView(id=" + id + ")");
				}
				v = parent.findViewById(id);
			}
		}

		return v;
	}

	/**
	 * Fills one line-up item from a player object. isSubstitute selects the bench layout;
	 * isSubstitution marks a replacing player drawn on the pitch, which changes the name colour.
	 * On a field item already showing a different player, the name change is animated instead of
	 * set directly.
	 */
	private void setLineupPlayerViews(View v, final JSONObject o, boolean isSubstitute, boolean isSubstitution) {
		String name, playerId, shirt;
		TextView tv;

		// A player id tag means this view was filled before, so this is a swap and not a first
		// fill.
		boolean skipLogo = v.getTag( R.integer.tagPlayerId )!=null;

		playerId = o.optString("id_jugador");
		v.setTag( R.integer.tagPlayerId, playerId);
		final TextView tvName = (TextView)getLineupPlayerView(v, isSubstitute, R.id.tvLineupName);
		tvName.setTag(R.integer.tagPlayerId, playerId);

		name = SoccerUtils.shortName( o.optString("nombre") ).replace( ".", "" );
		shirt = o.optString("camiseta");
		// A shirt number of "0" is treated as unknown and shown empty.
		shirt = shirt.equals("0") ? "" : shirt;

		// The old name is stored so the end of the slide-in can put it back.
		if (skipLogo && !name.equals( tvName.getText().toString() )) {
			final boolean _isSubstitution = isSubstitution;
			final String _name = name, _playerId = playerId;
			tvName.setTag(R.integer.tagOldPlayerName, tvName.getText().toString());

			final Animation in, out;
			// The name slides up out of view over 100 ms after a 100 ms delay, the text is
			// replaced, then it slides back in from above.
			out = new TranslateAnimation(0, 0, 0, -tvName.getHeight());
			in = new TranslateAnimation(0, 0, -tvName.getHeight(), 0);
			out.setStartOffset(100);
			out.setDuration(100);
			in.setDuration(100);
			out.setInterpolator(new AccelerateInterpolator());
			in.setInterpolator(new AccelerateInterpolator());
			out.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					tvName.setText(_name);
					tvName.setTextColor(getResources().getColor(_isSubstitution ? R.color.lineup_substitute : R.color.lineup_aligned));
					tvName.startAnimation(in);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			in.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// If the name view's player id tag no longer matches this call's player, the
					// previous name and the opposite colour are restored.
					if (!_playerId.equals(tvName.getTag(R.integer.tagPlayerId))) {
						tvName.setText((String) tvName.getTag(R.integer.tagOldPlayerName));
						tvName.setTextColor(getResources().getColor(_isSubstitution ? R.color.lineup_aligned : R.color.lineup_substitute));
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});

			tvName.startAnimation(out);
		}
		else {
			// Bench names are prefixed with the shirt number, for example "7. Name"; pitch names
			// show the number on the shirt instead.
			tvName.setText((isSubstitute && !shirt.equals("") ? shirt + ". " : "") + name);
			if (!isSubstitute) {
				tvName.setTextColor(getResources().getColor(isSubstitution ? R.color.lineup_substitute : R.color.lineup_aligned));
			}
		}

		if (isSubstitute && !o.optString("dentro").equals("0")) {
			((SCTextView)tvName).setTypefaceStyle( Typeface.BOLD );
		}

		if (!isSubstitute) {
			tv = (TextView) getLineupPlayerView(v, isSubstitute, R.id.tvLineupShirt);
			tv.setText(shirt);
		}

		tv = (TextView) getLineupPlayerView(v, isSubstitute, R.id.tvLineupRating);
		// A player without a positive id has no rating, so the rating text and meter are hidden.
		if(o.optInt("id_jugador")<=0) {
			tv.setVisibility(View.GONE);
			getLineupPlayerView(v, isSubstitute, R.id.ivRatingMeter).setVisibility(View.GONE);
		}
		else {
			// Outside the pro version, pitch items show "N/P" in place of the rating.
			if( !Application.proVersion && !isSubstitute ) {
				tv.setText("N/P");
				if (isSubstitute) tv.setBackgroundColor(getResources().getColor(R.color.rating_meter8));
			}
			else {
				// An empty rating clears the text, a rating of exactly 10 shows "10", and any
				// other value is rounded to one decimal.
				if (!Application.proVersion || o.optString("rating").equals("")) {
					tv.setText("");
				}
				else if(Float.valueOf(o.optString("rating"))==10) {
					tv.setText("10");
				}
				else {
					tv.setText(SoccerUtils.ratingRounded(o.optString("rating"), 1));
				}
				if (isSubstitute) tv.setBackgroundColor(SoccerUtils.ratingColor(this, o.optString("rating")));
			}

			// ratingMeter returns 0 when there is no meter image for this rating, which hides the
			// meter.
			int rm = SoccerUtils.ratingMeter(o.optString("rating"), false);
			if (rm == 0) {
				getLineupPlayerView(v, isSubstitute, R.id.ivRatingMeter).setVisibility(View.GONE);
			} else
				((ImageView)getLineupPlayerView(v, isSubstitute, R.id.ivRatingMeter)).setImageResource(rm);
		}

		String place = o.optString("p");
		if (!place.equals("")) {
			tv = (TextView) getLineupPlayerView(v, isSubstitute, R.id.tvLineupPlace);
			tv.setVisibility(View.VISIBLE);
			tv.setText(place);

			int c = isSubstitute ? R.attr.place_default_sub : R.attr.place_default;
			// The offset of "," + place in the list picks the colour: "D" 0, "M" 2, "GK" 4, "FW"
			// 7; any other offset keeps the default.
			switch (",D,M,GK,FW".indexOf("," + place)) {
				case 0:
					c = isSubstitute ? R.attr.place_d_sub : R.attr.place_d;
					break;
				case 2:
					c = isSubstitute ? R.attr.place_m_sub : R.attr.place_m;
					break;
				case 4:
					c = isSubstitute ? R.attr.place_gk_sub : R.attr.place_gk;
					break;
				case 7:
					c = isSubstitute ? R.attr.place_fw_sub : R.attr.place_fw;
					break;
			}

			if(isSubstitute)
				tv.setBackgroundColor( SoccerUtils.getThemeColor(this, c) );
			else tv.setTextColor( SoccerUtils.getThemeColor(this, c) );
		}
		else if(!isSubstitute || o.optInt("id_jugador")<=0) {
			// Bench items of players with an id keep their place view when no place is given.
			getLineupPlayerView(v, isSubstitute, R.id.tvLineupPlace).setVisibility(View.GONE);
		}

		tv = (TextView) getLineupPlayerView(v, isSubstitute, R.id.tvLineupGoals);
		if (!o.optString("goles").equals("0")) {
			tv.setText(o.optString("goles"));
			tv.setVisibility(View.VISIBLE);
		}
		else
			tv.setVisibility(View.GONE);

		tv = (TextView) getLineupPlayerView(v, isSubstitute, R.id.tvLineupOwnGoals);
		if (!o.optString("goles_pp").equals("0")) {
			tv.setText(o.optString("goles_pp"));
			tv.setVisibility(View.VISIBLE);
		}
		else
			tv.setVisibility(View.GONE);

		getLineupPlayerView(v, isSubstitute, R.id.ivLineupIn).setVisibility(o.optString("dentro").equals("0") ? View.GONE : View.VISIBLE);
		getLineupPlayerView(v, isSubstitute, R.id.ivLineupOut).setVisibility(o.optString("fuera").equals("0") ? View.GONE : View.VISIBLE);
		getLineupPlayerView(v, isSubstitute, R.id.ivLineupMoM).setVisibility(o.optString("hdp").equals("0") ? View.GONE : View.VISIBLE);
		// The single-yellow icon also shows for a second yellow ("tda"), which gets its own icon
		// as well.
		getLineupPlayerView(v, isSubstitute, R.id.ivLineupYellow).setVisibility(o.optString("ta").equals("0") && o.optString("tda").equals("0") ? View.GONE : View.VISIBLE);
		getLineupPlayerView(v, isSubstitute, R.id.ivLineupYellowRed).setVisibility(o.optString("tda").equals("0") ? View.GONE : View.VISIBLE);
		getLineupPlayerView(v, isSubstitute, R.id.ivLineupRed).setVisibility(o.optString("tr").equals("0") ? View.GONE : View.VISIBLE);
	}

	// Event video options

	private String getVideoUrl(String url) {

		// For URLs on the one player host matched here that carry "origin=http", only the part
		// after "origin=" is kept; in every case a "?autoplay=1" suffix and anything after it is
		// removed.
		if(url.contains("player.ooyala.com") && url.contains("origin=http"))
			url = url.replaceFirst("^.*origin=","").replaceAll("\\?autoplay=1.*$","");
		else
			url = url.replaceAll("\\?autoplay=1.*", "");

		return url;
	}

	/**
	 * Plays a video in a dialog with an embedded WebView. Failures while building the dialog are
	 * only logged.
	 */
	private void showVideo(String url) {

		final String video = getVideoUrl(url);

		try {
			final String data;
			// The URL is HTML-escaped because it is placed inside attribute values of the
			// generated page.
			final String videoAttr = TextUtils.htmlEncode(video);

			// Flash URLs get an object element; others get a full-size iframe with "?autoplay=1"
			// appended again.
			if(video.contains(".swf")) {
				data = "<html><head><style>* {margin:0; padding:0; background-color:black; vertical-align:middle}</style></head><body>" +
					"  <object type='application/x-shockwave-flash' data='" + videoAttr + "' height='100%' width='100%'>" +
					"     <param name='movie' value='" + videoAttr + "' />" +
					"     <param name='quality' value='high' />" +
					"   </object> </body></html>";
			}
			else {
				data = "<html><head><style>* {margin:0; padding:0; background-color:black; vertical-align:middle}</style></head><body>" +
						"  <iframe height=\"100%\" width=\"100%\" frameborder=0 " +
						"     src=\""+videoAttr+"?autoplay=1\">" +
						"   </iframe> </body></html>";
			}

			final View layout = getLayoutInflater().inflate( R.layout.video, null );
			View v = layout.findViewById(R.id.downloadFlash);
			// The Flash download link appears only for Flash videos on API level 14 or later.
			v.setVisibility(video.contains(".swf") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? View.VISIBLE : View.GONE);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				final String urlFlash = "http://download.macromedia.com/pub/flashplayer/installers/archive/android/11.1.115.81/install_flash_player_ics.apk";

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFlash));

				startActivity(i);
				}
			});

			// adjust size of iframe container if device is in portrait
			final Display display = getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
			// getSize needs API level 13; older devices read width and height directly.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(outSize);
			} else {
				outSize.x = display.getWidth();
				outSize.y = display.getHeight();
			}

			final WebView wv = (WebView) layout.findViewById(R.id.html);
			wv.getSettings().setAllowFileAccess(true);
			wv.getSettings().getPluginState();
			wv.getSettings().setPluginState(WebSettings.PluginState.ON);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			wv.setHorizontalScrollBarEnabled(false);
			wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			wv.setWebChromeClient(new WebChromeClient());

			// In portrait the WebView height becomes the screen height divided by 1.9, for example
			// 1920 to 1011 pixels.
			if (outSize.x < outSize.y) {
				outSize.y = (int) Math.round(outSize.y / 1.9);
				wv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, outSize.y));
			}

			final Uri uri = Uri.parse(video);
			// Using the video's scheme and host as base URL makes the embedded page load as if it
			// came from the video site.
			wv.loadDataWithBaseURL( uri.getScheme()+"://"+uri.getHost(), data, "text/html", "utf8", null);

			final AlertDialog.Builder a = new AlertDialog.Builder(this);
			// Loading a blank page on cancel stops playback that would otherwise keep running
			// after the dialog closes.
			a.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					wv.loadUrl("about:blank");
				}
			});
			final AlertDialog dialog = a.create();
			dialog.setView( layout, 0, 0, 0, 0);

			// open the video link in an external app

			v = layout.findViewById(R.id.videoLink);
			// The link button opens the video URL in another app and shows a message when no app
			// can take it.
			v.setTag( Uri.parse( video ) );
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();

					Intent i = new Intent(Intent.ACTION_VIEW, (Uri)v.getTag());
					try { startActivity(i); }
					catch(Exception e) {
						if( Application.debug) e.printStackTrace();

						Toast.makeText(v.getContext(),
								getString(R.string.message_without_information),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			dialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shows a list of the match's videos. The "vi" value is either a single URL or a JSON array of
	 * objects with "title" and "url"; picking one opens showVideo.
	 */
	private void dialogVideos(String json) {

		try {
			final JSONArray arr;
			// A bare URL is wrapped in a one-entry array with an empty title, which is then shown
			// as the highlights label.
			if (json.startsWith("http")) {
				arr = new JSONArray("[{\"title\": \"\", \"url\":\""+json+"\"}]");
			}
			else {
				arr = new JSONArray(json);
			}

			BaseAdapter adapter = new BaseAdapter() {
				LayoutInflater inflater;

				@Override
				public int getCount() {
					return arr==null ? 0 : arr.length();
				}

				@Override
				public Object getItem(int position) {
					JSONObject o = null;
					try { o = arr.getJSONObject(position); } catch (JSONException e) {}

					return o;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				// Replaces known English event words with localized strings; other text is
				// returned unchanged.
				private String getSubtitle(String in) {
					String inLower = in.toLowerCase();
					if( inLower.equals("goal") ) {
						in = getResources().getString(R.string.notify_match_goal);
					}
					else if(inLower.equals("own goal")) {
						in = getResources().getString(R.string.notify_player_owngoal);
					}
					else if(inLower.equals("penalty kick")) {
						in = getResources().getString(R.string.notify_match_goal) + " (" + getResources().getString(R.string.penalty) + ")";
					}
					else if(inLower.equals("penalty")) {
						in = getResources().getString(R.string.penalty);
					}
					else if(inLower.equals("yellow card")) {
						in = getResources().getString(R.string.notify_player_yellow);
					}
					else if(inLower.equals("red card")) {
						in = getResources().getString(R.string.notify_player_red);
					}

					return in;
				}

				@Override
				public View getView(int index, View cv, ViewGroup parent) {
					if (cv == null) {
						if (inflater == null) {
							inflater = (LayoutInflater) getLayoutInflater();
						}
						cv = inflater.inflate(R.layout.common_dialog_list_item, null);
					}

					try {
						String title = arr.getJSONObject(index).optString("title");
						String subtitle = "";

						if(title.equals("") || title.toLowerCase().equals("highlights")) {
							title = getString( R.string.highlights );
						}
						else if(title.contains(" - ")) {
							// A title "A - B" is shown as title B with subtitle A.
							subtitle = title.split(" - ")[0].trim();
							title = title.split(" - ")[1].trim();
						}
						((TextView)cv.findViewById(R.id.teamName)).setText(title);
						if(subtitle.equals("")) {
							cv.findViewById(R.id.teamSubtitle).setVisibility(View.GONE);
						}
						else {
							cv.findViewById(R.id.teamSubtitle).setVisibility(View.VISIBLE);
							((TextView) cv.findViewById(R.id.teamSubtitle)).setText(getSubtitle(subtitle));
						}
						cv.findViewById(R.id.teamSelected).setVisibility(View.GONE);
						((ImageView)cv.findViewById(R.id.teamShield)).setImageResource( R.drawable.ic_video_dialog );
					} catch (JSONException e) { e.printStackTrace(); }

					return cv;
				}
			};

			View layout = getLayoutInflater().inflate( R.layout.common_dialog, null );
			ListView list = (ListView) layout.findViewById(R.id.list);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					try {
						String url = arr.getJSONObject(position).getString("url");
						showVideo(url);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			});

			((TextView)layout.findViewById( R.id.title )).setText(R.string.title_videos);
			layout.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);

			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(layout, 0, 0, 0, 0);

			dialog.show();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Preview tab. Like the other tab fragments it keeps its inflated view and reuses it when the
	 * pager recreates the fragment's view.
	 */
	public static class FragmentPreview extends Fragment {
		private View view;
		MatchesPreviewAdapter adapter;

		/**
		 * The "ID" argument is how the activity and the page listener find and identify this tab.
		 */
		public FragmentPreview() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_PREVIEW);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if(adapter!=null) adapter.clear();
			adapter = null;
			view = null;

			super.onDestroy();
		}

		/**
		 * Called from onJSONRetrieved; data arriving before the view exists is ignored, and the
		 * fragment asks for it again when its view is created.
		 */
		public void setData(JSONObject o) {
			if (view != null) {
				ListView list = (ListView) view.findViewById(R.id.lvPreview);
				adapter = (MatchesPreviewAdapter) list.getAdapter();

				if (adapter == null) {
					list.setAdapter(new MatchesPreviewAdapter(o));
				}
				else
					adapter.setPreview(o);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			// A kept view may still be attached to its old parent, so it is detached before being
			// returned again.
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_preview, null );
				((MatchInfo) getActivity()).updatePreview(false);
			}

			return view;
		}
	}

	/**
	 * Statistics tab, shown from the "sumario" array in an expandable list.
	 */
	public static class FragmentSummary extends Fragment {
		private View view;
		MatchesSummaryExpandableAdapter adapter;

		public FragmentSummary() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_SUMMARY);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if(adapter!=null) adapter.clear();
			adapter = null;
			view = null;

			super.onDestroy();
		}

		/**
		 * Hands the data to the adapter set in onCreateView; the list is passed as well.
		 */
		public void setData(JSONArray data) {
			if (view != null) {
				ExpandableListView list = (ExpandableListView) view.findViewById(R.id.lvSumarioEx);
				((MatchesSummaryExpandableAdapter) list.getExpandableListAdapter()).setData(list, data);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_summary, null );
				ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.lvSumarioEx);
				// The adapter is created only when the list has none yet.
				if( lv.getExpandableListAdapter()==null ) {
					adapter = new MatchesSummaryExpandableAdapter();
					lv.setAdapter(adapter);
				}

				((MatchInfo) getActivity()).updateSummary(false);
			}

			return view;
		}
	}

	/**
	 * Players tab, filled from "alineacion_2"; tapping a row opens that player.
	 */
	public static class FragmentLineUp2 extends Fragment {
		private View view;
		private MatchLineUp2Adapter adapter;

		public FragmentLineUp2() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_LINEUP2);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if(adapter!=null) adapter.clear();
			adapter = null;
			view = null;

			super.onDestroy();
		}

		/**
		 * addAll is given the whole reply array on each call.
		 */
		public void setData(JSONArray data) {
			if (view != null) {
				ListView list = (ListView)view.findViewById(R.id.lvJugadores);
				MatchLineUp2Adapter adapter = (MatchLineUp2Adapter) list.getAdapter();
				adapter.addAll(data);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_lineup2, null );
				ListView lv = (ListView)view.findViewById(R.id.lvJugadores);

				// The adapter needs both team names from the activity's current match; if a name
				// is missing the list is left without an adapter.
				try {
					JSONObject o = ((MatchInfo) getActivity()).getMatch();
					adapter = new MatchLineUp2Adapter(getActivity(), o.getString("equipo_1"), o.getString("equipo_2"));
					lv.setAdapter(adapter);
				}
				catch(JSONException e) {
				}

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
						MatchLineUp2Item item = (MatchLineUp2Item) parent.getItemAtPosition(position);
						((SoccerFragmentActivity)getActivity()).launchPlayer( item.get("id") );
					}
				});

				((MatchInfo) getActivity()).updateLineUp2(false);
			}

			return view;
		}
	}

	/**
	 * Pitch line-up tab; the activity draws into its view, and the page listener, not this
	 * fragment, triggers the first load.
	 */
	public static class FragmentLineUp extends Fragment {
		private View view;

		public FragmentLineUp() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_LINEUP);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_lineup, null );
				// On API level 11 and below, gradient drawables replace the backgrounds of the
				// pitch and the not-available view.
				if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
					view.findViewById(R.id.tvLineUpNotAvailable).setBackgroundResource( R.drawable.bg_lineup_gradient );
					view.findViewById(R.id.luVwFieldBackground).setBackgroundResource( R.drawable.bg_lineup_gradient );
				}

				// Both substitution buttons start in "starting players" mode; the click handler
				// reads this tag as an Integer, so it must be set before any click.
				view.findViewById(R.id.imLineUpButtonSubstitutes1).setTag( R.integer.tagChecked, 0 );
				view.findViewById(R.id.imLineUpButtonSubstitutes2).setTag( R.integer.tagChecked, 0 );
			}

			return view;
		}
	}

	/**
	 * Events tab: its first list row is the match header, redrawn by setMatchHeader on each
	 * update.
	 */
	public static class FragmentEvents extends Fragment {
		private View view;
		private MatchEventsAdapter adapter;

		public FragmentEvents() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_EVENTS);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if(adapter!=null) adapter.clear();
			adapter = null;
			view = null;

			super.onDestroy();
		}

		/**
		 * Adds the new events, redraws the header from the first visible child, then notifies the
		 * list.
		 */
		public void setData(JSONArray data) {
			if (view != null) {
				final ListView list = (ListView) view.findViewById(R.id.lvEventos);
				final MatchEventsAdapter adapter = (MatchEventsAdapter) list.getAdapter();

				adapter.addEvents(data);
				// The header is only redrawn while the list has child views on screen.
				if( list.getChildCount() > 0 ) ((MatchInfo)getActivity()).setMatchHeader( list.getChildAt(0) );

				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_events, null );
				ListView listView = (ListView)view.findViewById(R.id.lvEventos);
				if(listView.getAdapter()==null) {
					adapter = new MatchEventsAdapter(getActivity());
					listView.setAdapter(adapter);

					// Long-pressing an event opens a share menu; the item list depends on whether
					// the event has a player.
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							final JSONObject item = (JSONObject)parent.getItemAtPosition(position);
							// The header and prediction rows are no events, so they have nothing to share.
							if (item.optString("accion").equals("header") || item.optString("accion").equals("extra")) return false;

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// Players with id 0 get the shorter option list.
							builder.setItems( item.optInt("id_jugador")==0 ? R.array.options_match_events_np : R.array.options_match_events, new DialogInterface.OnClickListener() {
								// Maps an event "accion" to its text; "subst" becomes injured or
								// out by "extra", "secondyellow" maps to the red-card text, and
								// unknown actions give 0.
								private int getActionStringId(String accion) {
									int i = 0;

									if (accion.equals("red") ) i = R.string.notify_player_red;
									else if ( accion.equals("yellow") )	i = R.string.notify_player_yellow;
									else if ( accion.equals("assist") ) i = R.string.notify_player_assist;
									else if ( accion.equals("goal") ) i = R.string.notify_player_goal;
									else if ( accion.equals("owngoal") ) i = R.string.notify_player_owngoal;
									else if ( accion.equals("penalty-missed") ) i = R.string.notify_player_penaltymissed;
									else if ( accion.equals("penaltyshootout-missed") ) i = R.string.notify_player_penaltymissed;
									else if ( accion.equals("penaltyshootout-saved") ) i = R.string.notify_player_penaltymissed;
									else if ( accion.equals("penalty-goal") ) i = R.string.notify_player_goal;
									else if ( accion.equals("penaltyshootout-scored") ) i = R.string.notify_player_goal;
									else if ( accion.equals("subst") ) i = item.optString("extra").equals("injured") ? R.string.notify_player_injured : R.string.notify_player_out;
									else if ( accion.equals("in") ) i = R.string.notify_player_in;
									else if ( !accion.equals("secondyellow") ) {
										// Only "start" and "finish" reach this check, so other
										// unknown actions stay 0.
										if ( accion.equals("start") ) i = R.string.notify_match_start;
										else if ( accion.equals("finish") ) i = R.string.notify_match_finish;
									}
									else i = R.string.notify_player_red;

									return i;
								}

								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:
											final Intent si = new Intent(Intent.ACTION_SEND);
											String accion = item.optString("accion");
											// Start and finish events share the action and the
											// match description; other events add minute, player
											// name and, for goals and own goals, the score at that
											// event.
											if(accion.equals("start") || accion.equals("finish")) {
												si.putExtra(Intent.EXTRA_TEXT,
														getString( getActionStringId(accion) ) +
																" | " +
																((MatchInfo)getActivity()).getDescription(null) +
																". " +
																getString( R.string.app_name )+
																" - http://shortlink.example/match"
												);
											}
											else {
												String minuto = item.optString("minuto");
												// A numeric minute becomes "Min. 23"; anything else
												// is kept as given.
												try {
													minuto = "Min. " + Integer.valueOf( minuto );
												}
												catch( Exception e ) {
												}

												int actionId = getActionStringId(accion);
												String resultado = null;
												if( actionId == R.string.notify_player_goal || actionId == R.string.notify_player_owngoal ) {
													resultado = item.optString("resultado");
												}

												si.putExtra(Intent.EXTRA_TEXT,
														"[" + minuto + "] " + item.optString("nombre") +
																" - " + getString(actionId) +
																" | " + ((MatchInfo)getActivity()).getDescription(resultado)+
																". " + getString( R.string.app_name)+
																" - http://shortlink.example/match"
												);
											}

											si.setType("text/plain");
											startActivity(Intent.createChooser(si, getResources().getText(R.string.menu_share)));
											break;
										default:
									}
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();

							return true;
						}
					});

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final JSONObject item = (JSONObject)parent.getItemAtPosition(position);
							final String accion = item.optString("accion");
							// Tapping any event other than start or finish opens its player.
							if(!accion.equals("start") && !accion.equals("finish")) {
								((SoccerFragmentActivity)getActivity()).launchPlayer(item.optInt("id_jugador") + "");
							}
						}
					});
				}

				((MatchInfo) getActivity()).updateEvents(false);
			}

			return view;
		}
	}

	/**
	 * Averages tab, filled from the "averages" and "results" arrays inside the match object.
	 */
	public static class FragmentAverage extends Fragment {
		private View view;
		private MatchesAverageAdapter adapter;

		public FragmentAverage() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_AVERAGE);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
			if(adapter!=null) adapter.clear();
			adapter = null;
			view = null;

			super.onDestroy();
		}

		/**
		 * Creates the adapter on first data and updates it afterwards; ignored until the view
		 * exists.
		 */
		public void setData(JSONArray averages, JSONArray results) {

			if (view != null) {
				ListView list = (ListView) view.findViewById(R.id.lvAverage);
				adapter = (MatchesAverageAdapter) list.getAdapter();
				if (adapter == null) {
					list.setAdapter(new MatchesAverageAdapter(averages, results));
				}
				else
					adapter.setAverages(averages, results);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
			if (view != null) {
				if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
			}
			else {
				view = inflater.inflate( R.layout.match_average, null );

				((MatchInfo) getActivity()).updateAverage(false);
			}

			return view;
		}
	}


	/*
	 *  Ticks the live match clock in the events header once per second.
	 */
	private Runnable secondsTask = new Runnable() {
		// Each tick removes pending copies of itself, so only one clock loop runs.
		public void run() {
			mHandler.removeCallbacks(secondsTask);

			if ( !getPaused() ) {
				TextView v = null;

				String hora = null;
				try {
					hora = jMatch.optString("hora");

					// Ticks only for estado 2 while "hora" ends in an apostrophe or "+"; otherwise
					// the loop stops.
					if (jMatch.optInt("estado")==2 && (hora.endsWith("'") || hora.endsWith("+"))) {

						hora = jMatch.optString("sec");
						final String[] parts = hora.split( "[:]" );
						int mins = Integer.parseInt(parts[0]);
						int secs = Integer.parseInt(parts[1]);
						// Adds one second with carry: "45:59" becomes 46 minutes 0 seconds, shown
						// as "46:00".
						secs++;
						if(secs > 59) { secs = 0; mins++; }

						// The clock text lives in the events list's first row, so nothing is drawn
						// while that row is not present.
						final ListView lv = (ListView) mViewPager.findViewById(R.id.lvEventos);
						if(lv!=null) {
							v = (TextView) lv.getChildAt(0).findViewById(R.id.Fecha);

							if(v!=null) {
								int fase = jMatch.optInt("fase");
								// From minute 45 in fase 1, 90 in fase 3 or 120 in fase 5 the
								// clock and live bar switch to the extra-time colours.
								if ( (fase == 1 && mins >= 45) || (fase == 3 && mins >=90) || (fase == 5 && mins>=120)) {
									v.setTextColor(SoccerUtils.getThemeColor(v.getContext(), R.attr.seconds_extra));
									findViewById(R.id.matchProgressContainer).setBackgroundColor(SoccerUtils.getThemeColor(v.getContext(), R.attr.match_liveprogress_et_bg));
								}
								else
									v.setTextColor(SoccerUtils.getThemeColor(v.getContext(), R.attr.seconds_live));

								v.setText(mins + ":" + String.format("%02d", secs));
							}
						}

						// The new time is written back to "sec" unpadded, "46:0", which still
						// parses on the next tick; the next refresh replaces it with the reply's
						// value.
						jMatch.put("sec", mins + ":" + secs);
						mHandler.postDelayed(secondsTask, 1000);
					}
				}
				catch(Exception e) {
					if(Application.debug) e.printStackTrace();
					if (v!=null) {
						v.setText(hora);
						v.setTextColor(getResources().getColor(R.color.default_textcolor));
					}
				}
			}
		}
	};
}
