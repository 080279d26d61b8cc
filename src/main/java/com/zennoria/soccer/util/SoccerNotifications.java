/*
 * Turns JSON push messages about matches and followed players into Android status-bar
 * notifications. treatNotification parses a message, drops repeats by its sec value, maps tipo to
 * a kind id, and keeps the message only if user settings and bookmarks allow it. showNotification
 * then builds and posts it with icon, texts, a match-minute progress bar, mute and delete actions,
 * sound and vibration. Kind ids below 1000 are match events and ids above 1000 are player events,
 * and both methods branch on that split. The muted_matches preference, written by muteMatch and
 * unMuteMatch, and the deletedGoals list, filled by goalDeleted, are read back by showNotification
 * to skip output.
 */
package com.zennoria.soccer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zennoria.Application;
import com.zennoria.soccer.Loader;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.habiutils.CyrillicConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerNotifications
{

    /**
     * sec values already handled by this instance; kept only in memory, so a repeat is caught only
     * while this object lives.
     */
    private ArrayList<String> notifieds = new ArrayList<String>();

    /**
     * Match-level kinds; notifyOption reads the per-entity config array at index id-1, so lineup
     * is index 0, start 1, end 2, goal 3 and red card 4.
     */
    public static final int NOTIFY_MATCH_LINEUP = 1;
    private static final int NOTIFY_MATCH_START = 2;
    private static final int NOTIFY_MATCH_END = 3;
    private static final int NOTIFY_GOAL_SCORED = 4;
    /**
     * Stays below 1000 so it passes the match-level filter, and notifyOption maps it back to
     * NOTIFY_GOAL_SCORED so it shares the goal config slot.
     */
    private static final int NOTIFY_GOAL_SCORED_PLAYER = 401;
    private static final int NOTIFY_RED_CARD = 5;

    /**
     * Player-level kinds; anything above 1000 needs the pro flag and a player bookmark in
     * treatNotification, and is posted under the negated player id.
     */
    private static final int NOTIFY_PLAYER_GOAL = 1001;
    private static final int NOTIFY_PLAYER_RED = 1002;
    private static final int NOTIFY_PLAYER_ASSIST = 1003;
    private static final int NOTIFY_PLAYER_YELLOW = 1004;
    private static final int NOTIFY_PLAYER_OWNGOAL = 1005;
    private static final int NOTIFY_PLAYER_PENALTYMISSED = 1006;
    private static final int NOTIFY_PLAYER_OUT = 1007;
    private static final int NOTIFY_PLAYER_IN = 1008;
    private static final int NOTIFY_PLAYER_INJURED = 1009;
    private static final int NOTIFY_PLAYER_LINED = 1010;
    private static final int NOTIFY_PLAYER_BENCH = 1011;
    private Context context;
    /**
     * Goal keys of the form matchId.texto whose goal notification was dismissed; stays null until
     * the first goalDeleted call.
     */
    private ArrayList<String> deletedGoals;

    public SoccerNotifications(Context context)
    {
        this.context = context;
    }

    /**
     * Records the goal_id extra carried by the intent from getGoalDeleteIntent, so
     * showNotification can skip a later goal-player notification with the same key; a null bundle
     * is ignored.
     */
    public void goalDeleted(Bundle bundle) {
        if (bundle != null) {
            if (deletedGoals == null) deletedGoals = new ArrayList<String>();
            deletedGoals.add(bundle.getString("goal_id"));
            if(Application.debug) Log.d("WSPushService", "debug: ws/ goal deleted "+bundle.getString("goal_id"));
        }
    }

    private boolean isGoalDeleted(String goal_id) {
        // A null list means nothing was deleted; indexOf compares with equals, so the key must
        // match the stored string exactly.
        boolean deleted = (deletedGoals != null && deletedGoals.indexOf(goal_id) >= 0);
        if (Application.debug) Log.d("WSPushService", "debug: ws/ goal deleted="+(deleted?"yes":"no"));
        return deleted;
    }

    /**
     * The action ends with the goal id cut at its first dot, so for goal id "1234.2-1" the action
     * suffix is "1234". Each match then gets its own action while the full goal id travels as an
     * extra. Because PendingIntents are matched by action and not by extras, a later goal in the
     * same match reuses the same intent slot with updated extras.
     */
    public static Intent getGoalDeleteIntent(Context context, String goal_id) {
        Intent intentDelete = new Intent(context,PushService.class);
        intentDelete.setAction(PushService.ACTION_DELETE_MATCH_GOAL+"."+goal_id.replaceAll("\\..*", ""));
        intentDelete.putExtra("goal_id", goal_id);
        return intentDelete;
    }

    /**
     * Handles the mute action built in showNotification, which puts id_partido and notification_id
     * into the bundle. A missing id_partido reads as 0, so match "0" would be muted.
     */
    public void muteMatch(SharedPreferences settings, Bundle bundle) {
        if (bundle != null) {
            if (Application.debug)
                Log.d("WSPushService", "debug: ws/ muting");
            try {
                String partido_id = ""+bundle.getInt("id_partido");
                if (Application.debug)
                    Log.d("WSPushService", "debug: ws/ " + partido_id + " muting");
                // Defaults to "{}" so the first mute works when nothing is stored yet; the map
                // holds match id strings mapped to 1 for muted.
                JSONObject muted = new JSONObject(settings.getString("muted_matches", "{}"));
                muted.put(partido_id, 1);
                // commit writes synchronously, so a notification arriving right after sees the
                // mute.
                settings.edit().putString("muted_matches", muted.toString()).commit();
                NotificationManager nm  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The mute intent carries no notification_tag extra, so the tag is null and this
                // removes the untagged notification posted under the match id.
                nm.cancel(bundle.getString("notification_tag"), bundle.getInt("notification_id"));
                if (Application.debug)
                    Log.d("WSPushService", "debug: ws/ " + partido_id + " muted. Muted=" + muted.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets an existing entry to 0 rather than removing it; ids never muted are left absent.
     */
    public static void unMuteMatch(SharedPreferences settings, int id_partido) {
        if (settings != null) {
            try {
                // With no stored value the default "" fails to parse, the exception is caught, and
                // nothing is written.
                JSONObject muted = new JSONObject(settings.getString("muted_matches", ""));
                if (muted.has(""+id_partido)) {
                    muted.put(""+id_partido, 0);
                }
                settings.edit().putString("muted_matches", muted.toString()).commit();
                if (Application.debug)
                    Log.d("WSPushService", "debug: ws/ " + id_partido + " unmuted. Muted=" + muted.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the stored value for the match is exactly 1; a missing key, a 0, a
     * null settings object or an unparsable preference all give false.
     */
    private boolean isMutedMatch(SharedPreferences settings, Integer id_partido) {
        boolean muted = false;
        if (settings != null) {
            try {
                JSONObject muteds = new JSONObject(settings.getString("muted_matches", ""));
                Integer m = muteds.optInt(""+id_partido, 0);
                if (Application.debug)
                    Log.d("WSPushService", "debug: ws/ " + id_partido + " muted=" + m);
                muted = (m == 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return muted;
    }

    /**
     * Three-way result: null when the user has not bookmarked this match, team, season or player
     * with notifications, false when it is bookmarked but its config array turns this kind off,
     * true otherwise. An empty array "[]" or a missing slot means enabled, because optBoolean
     * defaults to true. Any exception, including one from the database lookup, also yields true.
     */
    private Boolean notifyOption(SoccerDBUtil dbu, SharedPreferences settings, String type, int id, int notification_id) {
        try {
            if (notification_id == NOTIFY_GOAL_SCORED_PLAYER) notification_id = NOTIFY_GOAL_SCORED;
            if (!dbu.getBookmarkNotifica(type, id)) return null;
            String option = SoccerUtils.calcNotificationConfigKey(type, id);
            JSONArray notif = new JSONArray(settings.getString(option, "[]"));
            if (notif.length() > 0 && (!notif.optBoolean(notification_id-1, true))) return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void treatNotification(SharedPreferences settings, String notification) {
        // Master switch; when off, every message is ignored, and it defaults to on.
        if (settings.getBoolean("notifications_service",true)) {
            SoccerDBUtil dbu = null;
            try {
                // If opening the database fails, dbu stays null and the bookmark lookups below
                // throw inside their own try blocks.
                dbu = new SoccerDBUtil(this.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONObject notif = new JSONObject(notification);
                // optString gives "" when sec is absent, and such messages are never deduplicated.
                String sec = notif.optString("sec");
                if (!sec.equals("")) {
                    if (notifieds.contains(sec)) return;
                    notifieds.add(sec);
                }
                // time is read only for the debug log and does not affect what is shown.
                int time = notif.optInt("time");
                if (Application.debug) Log.d("WSPushService", "timemillis="+(System.currentTimeMillis()/1000)+" time="+time);
                int id_notify = 0;
                // getString throws when tipo is missing, which falls to the outer catch and posts
                // nothing; an unknown tipo leaves id_notify at 0. The test kind works only in
                // debug builds.
                if (notif.getString("tipo").equals("test") && Application.debug) {
                    id_notify = NOTIFY_MATCH_START;
                } else if (notif.getString("tipo").equals("lineup")) {
                    id_notify = NOTIFY_MATCH_LINEUP;
                } else if (notif.getString("tipo").equals("start")) {
                    id_notify = NOTIFY_MATCH_START;
                } else if (notif.getString("tipo").equals("finish")) {
                    id_notify = NOTIFY_MATCH_END;
                } else if (notif.getString("tipo").equals("goal")) {
                    id_notify = NOTIFY_GOAL_SCORED;
                } else if (notif.getString("tipo").equals("goal-player")) {
                    id_notify = NOTIFY_GOAL_SCORED_PLAYER;
                } else if (notif.getString("tipo").equals("red")) {
                    id_notify = NOTIFY_RED_CARD;
                } else if (notif.getString("tipo").equals("player-goal")) {
                    // Each player kind has its own preference, defaulting to true; when it is off,
                    // id_notify stays 0 and nothing is shown.
                    if (settings.getBoolean("notify_player_goal", true)) id_notify = NOTIFY_PLAYER_GOAL;
                } else if (notif.getString("tipo").equals("player-red")) {
                    if (settings.getBoolean("notify_player_red", true)) id_notify = NOTIFY_PLAYER_RED;
                } else if (notif.getString("tipo").equals("player-assist")) {
                    if (settings.getBoolean("notify_player_assist", true)) id_notify = NOTIFY_PLAYER_ASSIST;
                } else if (notif.getString("tipo").equals("player-yellow")) {
                    if (settings.getBoolean("notify_player_yellow", true)) id_notify = NOTIFY_PLAYER_YELLOW;
                } else if (notif.getString("tipo").equals("player-owngoal")) {
                    if (settings.getBoolean("notify_player_owngoal", true)) id_notify = NOTIFY_PLAYER_OWNGOAL;
                } else if (notif.getString("tipo").equals("player-penaltymissed")) {
                    if (settings.getBoolean("notify_player_penaltymissed", true)) id_notify = NOTIFY_PLAYER_PENALTYMISSED;
                } else if (notif.getString("tipo").equals("player-out")) {
                    if (settings.getBoolean("notify_player_out", true)) id_notify = NOTIFY_PLAYER_OUT;
                } else if (notif.getString("tipo").equals("player-in")) {
                    if (settings.getBoolean("notify_player_in", true)) id_notify = NOTIFY_PLAYER_IN;
                } else if (notif.getString("tipo").equals("player-injured")) {
                    if (settings.getBoolean("notify_player_injured", true)) id_notify = NOTIFY_PLAYER_INJURED;
                } else if (notif.getString("tipo").equals("player-lined")) {
                    if (settings.getBoolean("notify_player_lined", true)) id_notify = NOTIFY_PLAYER_LINED;
                } else if (notif.getString("tipo").equals("player-bench")) {
                    if (settings.getBoolean("notify_player_bench", true)) id_notify = NOTIFY_PLAYER_BENCH;
                }
                JSONObject partido;
                Boolean n;
                // A match event shows only if some related bookmark allows it. The match decides
                // first; without a match bookmark team 1 is tried, then team 2, then the season.
                // Example: no match bookmark, team 1 enabled gives true and team 2 is not checked;
                // team 1 null and team 2 null falls through to the season; all four null drops the
                // message.
                if(id_notify > 0 && id_notify < 1000) {
                    try {
                        partido = notif.getJSONObject("partido");
                        // comprobamos si se ha marcado este partido para no notificar
                        n = notifyOption(dbu, settings, "match", partido.getInt("id"), id_notify);
                        // miramos si está marcado no notificar de alguno de los equipos
                        if (n == null) {
                            n = notifyOption(dbu, settings, "team", partido.getInt("id_equipo_1"), id_notify);
                            // Team 2 is consulted when team 1 is unbookmarked or turned off, so
                            // either team enabling the kind is enough.
                            if(n == null || !n) {
                                Boolean n2 = notifyOption(dbu, settings, "team", partido.getInt("id_equipo_2"), id_notify);
                                // Combines the two teams: team 1 null uses team 2 as is, so null
                                // can still reach the season check. Team 1 false gives true only
                                // when team 2 is explicitly true; for example false and null gives
                                // false and skips the season.
                                n =  (n == null ? n2 : (n2 != null && n2));
                                if (n == null) {
                                    // miramos si está marcado no notificar alguno de la competición
                                    n = notifyOption(dbu, settings, "season", partido.getInt("id_torneo"), id_notify);
                                }
                            }
                        }

                        // null is tested first so the comparison with false never unboxes a null.
                        if (n == null || n == false) id_notify = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Player events need the pro flag and a notification bookmark on the player whose
                // id is in pid; otherwise they are dropped.
                if (id_notify > 1000) {
                    if (!Application.proVersion) {
                        id_notify = 0;
                    } else {
                        try {
                            if (!dbu.getBookmarkNotifica("player", notif.getInt("pid"))) id_notify = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (id_notify != 0) showNotification(id_notify, notif, settings, dbu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotification(int id_notification, JSONObject notification, SharedPreferences settings, SoccerDBUtil dbu)
    {
        // Each case sets icon, title text and, for some kinds, contentText; kinds left with an
        // empty contentText get one built from the match data further down.
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon=0;
        String text="";
        String contentText="";
        String goal_id=null;
        // Off for lineup, start, end, lined and bench; the other kinds show a minute progress bar.
        boolean withProgress = true;
        if (Application.debug) Log.d("debug_gcm", "debug: notification="+notification.toString());

        CyrillicConverter ctc = null;
        // When the app's Cyrillic setting is on, server-supplied texts are converted before
        // display; titles taken from string resources are not.
        if(Application.getToCyrillic(context)) {
            ctc = Application.getConverter(context);
        }
        switch(id_notification) {
            case NOTIFY_MATCH_LINEUP:
                icon = R.drawable.ic_ntf_lineup;
                text = context.getString(R.string.notify_match_lineup);
                withProgress = false;
                break;
            case NOTIFY_MATCH_START:
                icon = R.drawable.ic_ntf_referee;
                text = context.getString(R.string.notify_match_start);
                withProgress = false;
                break;
            case NOTIFY_MATCH_END:
                icon = R.drawable.ic_ntf_referee;
                text = context.getString(R.string.notify_match_finish);
                withProgress = false;
                break;
            case NOTIFY_GOAL_SCORED:
                icon = R.drawable.ic_ntf_goal;
                text = context.getString(R.string.notify_match_goal);
                break;
            case NOTIFY_GOAL_SCORED_PLAYER:
                icon = R.drawable.ic_ntf_goal;
                text = context.getString(R.string.notify_match_goal);
                // Adds the scorer's name to the title only when jugador is present and not empty.
                if (notification.has("jugador") && !notification.optString("jugador").equals(""))
                    text += " - "+notification.optString("jugador")+"";
                break;
            case NOTIFY_RED_CARD:
                icon = R.drawable.ic_ntf_red;
                if (ctc == null)
                    text = notification.optString("texto");
                else
                    text = ctc.toCyrillic(notification.optString("texto"));
                break;
            case NOTIFY_PLAYER_GOAL:
                icon = R.drawable.ic_ntf_goal;
                if (ctc == null)
                    text = notification.optString("texto");
                else
                    text = ctc.toCyrillic(notification.optString("texto"));
                break;
            case NOTIFY_PLAYER_RED:
                icon = R.drawable.ic_ntf_red;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_red);
                break;
            case NOTIFY_PLAYER_ASSIST:
                icon = R.drawable.ic_ntf_shot;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_assist);
                break;
            case NOTIFY_PLAYER_YELLOW:
                icon = R.drawable.ic_ntf_yellow;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_yellow);
                break;
            case NOTIFY_PLAYER_OWNGOAL:
                icon = R.drawable.ic_ntf_owngoal;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_owngoal);
                break;
            case NOTIFY_PLAYER_PENALTYMISSED:
                icon = R.drawable.ic_ntf_penaltymissed;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_penaltymissed);
                break;
            case NOTIFY_PLAYER_OUT:
                icon = R.drawable.ic_ntf_out;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_out);
                break;
            case NOTIFY_PLAYER_IN:
                icon = R.drawable.ic_ntf_in;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_in);
                break;
            case NOTIFY_PLAYER_INJURED:
                icon = R.drawable.ic_ntf_injured;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                contentText = context.getString(R.string.notify_player_injured);
                break;
            case NOTIFY_PLAYER_LINED:
                icon = R.drawable.ic_ntf_lined;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                withProgress = false;
                break;
            case NOTIFY_PLAYER_BENCH:
                icon = R.drawable.ic_ntf_bench;
                text = (ctc == null ? notification.optString("texto") : ctc.toCyrillic(notification.optString("texto")));
                withProgress = false;
                break;
            // Kinds with no case here post nothing.
            default:
                if (Application.debug) Log.d("debug_gcm", "debug: unknown notification id");
                return;
        }
        JSONObject partido = null;
        int id_partido = 0;
        try {
            partido = notification.getJSONObject("partido");
            // A muted match posts nothing at all, and neither does a message missing partido or
            // its id.
            if (!isMutedMatch(settings, partido.getInt("id"))) {
                if (id_notification == NOTIFY_GOAL_SCORED || id_notification == NOTIFY_GOAL_SCORED_PLAYER) {
                    // Key is match id, a dot and texto, e.g. id 1234 with texto "2-1" gives
                    // "1234.2-1"; getGoalDeleteIntent carries the same key, so dismissing the goal
                    // notification makes isGoalDeleted match it.
                    goal_id = partido.getInt("id") + "." + notification.getString("texto");
                }
                if (id_notification == NOTIFY_GOAL_SCORED_PLAYER && isGoalDeleted(goal_id)) return;
                // The notification id is the match id for match events and the negated player id
                // for player events; pid 55 gives -55. It also serves as the PendingIntent request
                // code and the Loader action suffix.
                if (id_notification > 1000) id_partido = -notification.getInt("pid");
                else id_partido = partido.getInt("id");
                // Builds the second line only when the case above left it empty. Lineup shows
                // local date and hour plus the teams, lined and bench show their label plus the
                // teams, and goals show texto plus the teams. Other kinds show resultado with ':'
                // turned into '-', so "2:1" becomes "2-1".
                if (contentText.equals("")) {
                    if (id_notification != NOTIFY_GOAL_SCORED && id_notification != NOTIFY_GOAL_SCORED_PLAYER) {
                        if (id_notification == NOTIFY_MATCH_LINEUP) {
                            String fechaHora = (new SoccerDateUtil(context)).dateLocalHour(partido.getString("fecha"), partido.getString("hora"));
                            contentText = fechaHora + ", " + partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                        } else if (id_notification == NOTIFY_PLAYER_LINED) {
                            contentText = context.getString(R.string.notify_player_lined)+". "+partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                        } else if (id_notification == NOTIFY_PLAYER_BENCH) {
                            contentText = context.getString(R.string.notify_player_bench)+". "+partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                        } else
                            contentText = partido.getString("resultado").replace(':', '-') + ", " + partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                    } else
                        contentText = notification.getString("texto") + ", " + partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                    // Converts only text built here; contentText set from resources in the switch
                    // is left as is.
                    if (ctc != null) contentText = ctc.toCyrillic(contentText+"");
                }
            }
            else return;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle(text)
                        .setContentText(contentText);

        int progress = 0;
        int maxProgress = 0;
        // Scale is 90 minutes, or 120 once extra time starts. Example: "67'" gives 67 of 90, "HT"
        // gives 45, "FT" gives 90 of 90, "ET1" gives 105 of 120, and "ET2" or "PEN" gives 120 of
        // 120. Any other value means no bar.
        if (withProgress) {
            maxProgress = 90;
            try {
                String minuto = partido.getString("minuto");
                // Only one marker is stripped, so "90'+3" becomes "90+3", fails to parse, and the
                // catch below removes the bar.
                if (minuto.contains("'")) {
                    minuto = minuto.replace("'", "");
                    progress = Integer.valueOf(minuto);
                } else if (minuto.contains("+")) {
                    minuto = minuto.replace("+", "");
                    progress = Integer.valueOf(minuto);
                } else if (minuto.equals("FT")) {
                    progress = maxProgress;
                } else if (minuto.equals("HT")) {
                    progress = 45;
                } else if (minuto.equals("ET1")) {
                    maxProgress = 120;
                    progress = 105;
                } else if (minuto.equals("ET2") || minuto.equals("PEN")) {
                    maxProgress = 120;
                    progress = maxProgress;
                } else {
                    maxProgress = 0;
                }
            } catch (Exception e) {
                // unknown or unparsable minute: no progress bar
                maxProgress = 0;
            }
        }
        // setProgress is called only from Honeycomb on, and a max of 0 means no bar was derived.
        if(maxProgress!=0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBuilder.setProgress(maxProgress, progress, false);
        }

        // The mute button appears only on Jelly Bean and later, only for match kinds (including
        // the goal-player kind), and never on the match-end notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && id_notification > 0 && id_notification < 1000
                && id_notification != NOTIFY_MATCH_END) {
            Intent intent = new Intent(context, PushService.class);
            // Putting the match id in the action keeps each match's mute PendingIntent separate;
            // notification_id equals the id used in notify below, so muteMatch cancels this
            // notification.
            intent.setAction(PushService.ACTION_MUTE_MATCH+"."+id_partido);
            intent.putExtra("notification_id", id_partido);
            intent.putExtra("id_partido", id_partido);
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, id_partido, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
            mBuilder.addAction(R.drawable.ic_ntf_mute, context.getString(R.string.notify_mute_match),
                    pendingIntent);
        }

        // Only the plain goal kind gets a delete intent, so swiping it away records its goal key
        // for the goal-player check.
        if (id_notification == NOTIFY_GOAL_SCORED) {
            Intent intent = getGoalDeleteIntent(context, goal_id);
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, id_partido, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setDeleteIntent(pendingIntent);
        }

        // Tapping opens Loader with the full match JSON; partido cannot be null here, since every
        // path that leaves it null has already returned.
        Intent intentPartido = new Intent(context,Loader.class);
        intentPartido.setAction(Loader.ACTION_SHOW_MATCH+"."+id_partido);
        intentPartido.putExtra(Loader.JSON_MATCH_DATA, partido.toString());
        // The goal key is passed only for the plain goal kind, matching the delete intent above.
        if (id_notification == NOTIFY_GOAL_SCORED) {
            intentPartido.putExtra("goal_id", goal_id);
        }
        intentPartido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same request code as the service intents, but an activity PendingIntent with a different
        // target, so they do not overwrite one another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id_partido, intentPartido,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        Notification notif = mBuilder.build();

        // Vibration needs both the server's vibrar flag equal to 1 and the user's vibration
        // setting; lights are always added.
        notif.defaults =  (notification.optInt("vibrar") == 1 && settings.getBoolean("notifications_vibration",true)) ? Notification.DEFAULT_VIBRATE : 0;
        notif.defaults |= Notification.DEFAULT_LIGHTS;

        if (settings.getBoolean("notifications_sound",true)) {
            // Option 1, the default, picks bundled sounds for start, end, goal and red card; any
            // other option, and every other kind, uses the system default sound.
            if (settings.getInt("notifications_sound_option", 1) != 1) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            } else {
                switch (id_notification) {
                    case NOTIFY_MATCH_START:
                        notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.whistle);
                        break;
                    case NOTIFY_MATCH_END:
                        notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.whistle);
                        break;
                    case NOTIFY_GOAL_SCORED:
                        notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.goal);
                        break;
                    case NOTIFY_RED_CARD:
                        notif.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.red_card);
                        break;
                    default:
                        notif.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }

        // Removing then posting under the same id keeps one notification per match or player, with
        // the newest event replacing the older one.
        mNM.cancel(id_partido);
        mNM.notify(id_partido, notif);
    }
}
