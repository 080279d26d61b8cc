/*
 * Keeps the app's local soccer settings in a SQLite database opened through SoccerDBHelper.
 * Favourite and hidden seasons are rows in their own tables, failed URLs go in url_404, and
 * everything else sits in the key/value table configuraciones through setConfig and getConfig.
 * Favourite season details and all bookmarks are stored there as JSON strings. Every method opens
 * the database, works on it and closes it in a finally block. After each bookmark change, the
 * static bookmarks array is rebuilt as eight id lists, and the lookup methods near the end read
 * from that array.
 */
package com.zennoria.soccer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.zennoria.Application;
import com.zennoria.soccer.Bookmarks;
import com.zennoria.soccer.Live;
import com.zennoria.soccer.Matches;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.PushService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerDBUtil {

    /**
     * Each method asks this helper for a fresh database and closes it when done. The helper itself
     * is closed only in finalize.
     */
    private SoccerDBHelper dbh;

    public static final String CONFIG_FAV_SEASONS = "favseasonjson";
    public static final String CONFIG_TOP_SEASONS = "topseasonjson";
    public static final String CONFIG_BOOKMARKS = "bookmarks";
    public static final String CONFIG_DEFAULT_SEASON = "defaultseason2";
    public static final String CONFIG_LASTDATA_SEASON = "season_data";
    public static final String CONFIG_TEAM_NOTIFICATIONS = "team_notifications";
    public static final String CONFIG_BOOKMARK_SYNC = "last_bookmark_sync";

    final public static String BOOKMARK_PLAYER = "player";
    final public static String BOOKMARK_TEAM = "team";
    final public static String BOOKMARK_SEASON = "season";
    final public static String BOOKMARK_MATCH = "match";

    /**
     * A static value, so every instance sees the last list given to setNoShield. isNoShield only
     * matches when the list is wrapped in commas, such as ",12,40,".
     */
    public static String noShieldTeams = "";
    /**
     * A static cache built by refreshGlobalBookmarks from getBookmarkToSync. Slots 0 to 3 hold
     * notifying match, player, team and season ids, and slots 4 to 7 hold the same kinds with
     * notifications off. Null means the cache must be rebuilt before the next lookup.
     */
    public static String[] bookmarks = null;

    public SoccerDBUtil(Context context) {
        this.dbh = new SoccerDBHelper(context);
    }

    /**
     * Closes the helper when the garbage collector finalizes this object, then drops the
     * reference.
     */
    @Override
    public void finalize() {
        if (this.dbh != null) {
            this.dbh.close();
        }
        this.dbh = null;
    }

  /* SEASONS METHODS */

    public String getFavouriteSeasons() {
        // Builds a comma list with the default season first, then the other favourites in prio
        // order. For example, default 5 with rows 3, 5, 9 gives ",5,3,9,". With no default, the
        // list starts with an empty slot: rows 3, 9 give ",,3,9,".
        SQLiteDatabase db = null;
        String defaultSeason = getConfig(CONFIG_DEFAULT_SEASON);
        String list = "," + (defaultSeason == null ? "" : defaultSeason);
        try {
            db = this.dbh.getWritableDatabase();

            Cursor cursor = db.query("torneos_favoritos", new String[]{"_id"}, null, new String[0], null, null, "prio");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The default season is already at the front of the list, so its row is skipped to
                // avoid listing it twice.
                if (defaultSeason == null || !cursor.getString(0).equals(defaultSeason))
                    list += "," + cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        // The list always starts with a comma, so it is never empty here and always gets the
        // closing comma.
        if (!list.equals("")) list += ",";
        return list;
    }

    /**
     * Adds the season to torneos_favoritos, or removes it, and keeps the JSON details in
     * CONFIG_FAV_SEASONS in step with the table. The record must be a JSON object with an "idc"
     * key. The default season is set or cleared to match.
     */
    public void setFavoriteSeason(int season, int prio, boolean add, String record) {
        SQLiteDatabase db = null;
        try {
            // A missing default season is treated the same as an empty one, so the string checks
            // below never meet null.
            String current = getConfig(CONFIG_DEFAULT_SEASON);
            if (current == null) {
                current = "";
            }
            db = this.dbh.getWritableDatabase();
            if (add) {
                ContentValues values = new ContentValues();
                values.put("_id", season);
                values.put("prio", prio);
                db.insert("torneos_favoritos", null, values);
                // Append fav data to json list
                addDataFavSeason(record);
                // If no default season exists yet, the first favourite added becomes the default.
                if (current.equals("")) {
                    setConfig(CONFIG_DEFAULT_SEASON, season + "");
                }
            } else {
                db.delete("torneos_favoritos", "_id = ?", new String[]{season + ""});
                // Delete fav data from json list
                delDataFavSeason(record);

                // Removing the current default leaves the default empty. The next season added
                // then becomes the default.
                if (current.equals(season + "")) {
                    setConfig(CONFIG_DEFAULT_SEASON, "");
                }
            }
            // These flags are set on both add and remove, so Matches and Live know the set of
            // visible tournaments has changed.
            Matches.visibleTournamentsChanged = true;
            Live.visibleTournamentsChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true if at least one row has this id. A failed query returns false.
     */
    public Boolean isFavorite(int season) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Boolean ret = false;
        try {
            db = this.dbh.getWritableDatabase();
            cursor = db.query("torneos_favoritos", new String[]{"_id"}, "_id = ? ", new String[]{season + ""}, null, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }

    /**
     * The stored object has the shape {"ids": comma list, "items": [records]}. A new record is
     * added only if its "idc" is not already in ids, so adding the same season twice changes
     * nothing.
     */
    public void addDataFavSeason(String fav) {
        String current = getConfig(CONFIG_FAV_SEASONS);
        if (current == null) {
            current = "{\"ids\": \"\", \"items\": []}";
        }
        try {
            JSONObject favSeasons = new JSONObject(current);
            JSONObject newfav = new JSONObject(fav);
            String ids = favSeasons.getString("ids");
            // ids is stored without a closing comma, so one is added for the check. Each new id
            // adds a leading comma, e.g. "" becomes ",7".
            if ((ids + ",").indexOf("," + newfav.getString("idc") + ",") < 0) {
                favSeasons.put("ids", ids + "," + newfav.getString("idc"));
                JSONArray items = favSeasons.getJSONArray("items");
                // The whole record is appended as given, and the config is written only on this
                // path.
                items.put(newfav);
                favSeasons.put("items", items);
                setConfig(CONFIG_FAV_SEASONS, favSeasons.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the id from ids by wrapping the list in commas and replacing ",idc," with a single
     * comma. For example, ids ",7,9" without 7 becomes ",,9,". Items are filtered by comparing
     * their "idc" as a string. If nothing is stored yet, the method does nothing.
     */
    public void delDataFavSeason(String fav) {
        String current = getConfig(CONFIG_FAV_SEASONS);
        if (current != null) {
            try {
                JSONObject favSeasons = new JSONObject(current);
                JSONObject rem = new JSONObject(fav);
                String ids = favSeasons.getString("ids");
                String idc = rem.getString("idc");
                ids = ("," + ids + ",").replace("," + idc + ",", ",");
                favSeasons.put("ids", ids);
                JSONArray items = favSeasons.getJSONArray("items");
                JSONArray nitems = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    if (!items.getJSONObject(i).getString("idc").equals(idc)) {
                        nitems.put(items.getJSONObject(i));
                    }
                }
                favSeasons.put("items", nitems);
                setConfig(CONFIG_FAV_SEASONS, favSeasons.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates an existing favourite's details, and only if its idc is already in ids. The incoming
     * JSON must have rk, nw, tipo, newid and newperiodo. If a key is missing, a JSONException is
     * thrown and caught, and nothing is saved.
     */
    public void updateDataFavSeason(String fav) {
        String current = getConfig(CONFIG_FAV_SEASONS);
        if (current != null) {
            try {
                JSONObject favSeasons = new JSONObject(current);
                JSONObject newfav = new JSONObject(fav);
                int idc = newfav.getInt("idc");
                // The list is wrapped in commas so the first and last ids match too. For example,
                // ",7" becomes ",,7,", which contains ",7,".
                String ids = "," + favSeasons.getString("ids") + ",";
                if (ids.indexOf("," + idc + ",") >= 0) {
                    JSONArray items = favSeasons.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        // Here idc is compared as an int, while the add and delete methods compare
                        // it as a string.
                        if (items.getJSONObject(i).getInt("idc") == idc) {
                            items.getJSONObject(i).put("rk", newfav.getString("rk"));
                            items.getJSONObject(i).put("nw", newfav.getString("nw"));
                            items.getJSONObject(i).put("tipo", newfav.getInt("tipo"));
                            items.getJSONObject(i).put("id", newfav.getInt("newid"));
                            items.getJSONObject(i).put("periodo", newfav.getString("newperiodo"));
                            favSeasons.put("items", items);
                        }
                    }
                    setConfig(CONFIG_FAV_SEASONS, favSeasons.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the hidden season ids in prio order as ",3,9,", or "" when no season is hidden.
     */
    public String getHiddenSeasons() {
        SQLiteDatabase db = null;
        String list = "";
        try {
            db = this.dbh.getWritableDatabase();

            Cursor cursor = db.query("torneos_ocultos", new String[]{"_id"}, null, new String[0], null, null, "prio");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list += "," + cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        if (!list.equals("")) list += ",";
        return list;
    }

    /**
     * When del is false, the season is hidden; when true, it is shown again. Both paths set the
     * refresh flags, even if the season was already in the requested state.
     */
    public void setHiddenSeason(int season, int prio, boolean del) {
        SQLiteDatabase db = null;
        try {
            db = this.dbh.getWritableDatabase();
            if (!del) {
                ContentValues values = new ContentValues();
                values.put("_id", season);
                values.put("prio", prio);
                try {
                    // insertOrThrow raises a constraint error for a duplicate id. That error is
                    // caught here, so hiding a season twice leaves the existing row alone.
                    db.insertOrThrow("torneos_ocultos", null, values);
                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();
                }
            } else {
                db.delete("torneos_ocultos", "_id = ?", new String[]{season + ""});
            }
            Live.visibleTournamentsChanged = true;
            Matches.visibleTournamentsChanged = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /* HTTP 404 METHODS */

    public void setUrl404(String url) {
        // Records a URL in url_404. Each call inserts a row, and isUrl404 only checks whether the
        // count is above zero.
        SQLiteDatabase db = null;
        try {
            db = this.dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("url", url);
            db.insert("url_404", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns true if the URL has been recorded at least once. Any error, including a failed
     * query, returns false without logging.
     */
    public Boolean isUrl404(String url) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Boolean ret = false;
        try {
            db = this.dbh.getReadableDatabase();
            cursor = db.rawQuery("select count(1) from url_404 where url = ?", new String[]{url});
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    public void deleteUrlsCache(String where) {
        SQLiteDatabase db = null;
        // The argument is a LIKE pattern on configuraciones keys. Null becomes "http%", which
        // deletes every entry whose key starts with "http".
        if (where == null) where = "http%";
        try {
            db = this.dbh.getWritableDatabase();
            db.delete("configuraciones", "_id like ? ", new String[]{where});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes every row of the named table, because the where clause is empty. The table name is
     * put straight into the statement.
     */
    public void clearTable(String table) {
        SQLiteDatabase db = null;
        try {
            db = this.dbh.getWritableDatabase();
            db.delete(table, "", new String[]{});
            db.close();
            Log.d("debug", "debug: " + table + " deleted");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void setNoShield(String list) {
        // The static value is updated before the write, so the in-memory list changes even if
        // saving fails.
        noShieldTeams = list;
        SQLiteDatabase db = null;
        try {
            db = this.dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id", "noshield");
            values.put("value", list);
            try {
                // Works as an upsert, as in setConfig: the insert fails on an existing "noshield"
                // key, and the row is then updated in place.
                db.insertOrThrow("configuraciones", null, values);
            } catch (Exception ex) {
                values.remove("_id");
                db.update("configuraciones", values, "_id = ?", new String[]{"noshield"});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Matches only whole ids, because noShieldTeams must be comma-wrapped. For example, ",12,40,"
     * contains ",12," but not ",2,".
     */
    public Boolean isNoShield(int equipo) {
        return noShieldTeams.contains("," + equipo + ",");
    }

  /* CONFIG METHODS */

    public void setConfig(String nombre, String config) {
        // Saves a value under a key, replacing any value already there.
        SQLiteDatabase db = null;
        try {
            db = this.dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_id", nombre);
            values.put("value", config);
            try {
                // An existing key makes the insert throw a constraint error. The update then runs
                // with _id removed from the values, so only the value column changes.
                db.insertOrThrow("configuraciones", null, values);
            } catch (Exception ex) {
                values.remove("_id");
                db.update("configuraciones", values, "_id = ?", new String[]{nombre});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads one value by key, through the readable database.
     */
    public String getConfig(String nombre) {
        SQLiteDatabase db = null;
        String ret = null;
        try {
            db = this.dbh.getReadableDatabase();
            // Returns null when the key is missing or on any error, and callers treat null as
            // "never set".
            Cursor cursor = db.rawQuery("select value from configuraciones where  _id = ? ", new String[]{nombre});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

  /* BOOKMARK METHODS */

    public void addBookmark(String tipo, int id, String nombre) {
        // Adds a bookmark unless one with the same tipo and id exists. A missing list starts as an
        // empty JSON array.
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                current = "[]";
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject row = bookmarks.getJSONObject(i);
                if (row.getString("tipo").equals(tipo) && row.getInt("id") == id) return;
            }
            JSONObject elem = new JSONObject();
            elem.put("tipo", tipo);
            elem.put("id", id);
            elem.put("nombre", nombre);
            // notifica is stored as the string "0" or "1". Player bookmarks start silenced ("0")
            // when Application.proVersion is false, and every other bookmark starts notifying
            // ("1").
            elem.put("notifica", ((!(Application.proVersion) && tipo.equals(BOOKMARK_PLAYER)) ? "0" : "1"));
            bookmarks.put(elem);
            setConfig(CONFIG_BOOKMARKS, bookmarks.toString());
            // The static cache is rebuilt after every write, so the status lookups see the change
            // at once.
            refreshGlobalBookmarks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every row except the one matching both tipo and id. Removing a bookmark that does not
     * exist rewrites the same list. If no list is stored, nothing happens.
     */
    public void delBookmark(String tipo, int id) {
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current != null) {
                JSONArray bookmarks = new JSONArray(current);
                JSONArray new_bookmarks = new JSONArray();
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject row = bookmarks.getJSONObject(i);
                    if (!row.getString("tipo").equals(tipo) || row.getInt("id") != id)
                        new_bookmarks.put(row);
                }
                setConfig(CONFIG_BOOKMARKS, new_bookmarks.toString());
                refreshGlobalBookmarks();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the notifica flag of one bookmark. The list is searched from its end.
     */
    public void switchNotificaBookmark(Context context, String tipo, int id) {
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current != null) {
                JSONArray bookmarks = new JSONArray(current);
                for (int i = bookmarks.length() - 1; i >= 0; i--) {
                    JSONObject row = bookmarks.getJSONObject(i);
                    if (row.getString("tipo").equals(tipo) && row.getInt("id") == id) {
                        String val = row.optString("notifica");
                        // Turning on notifications for a player is refused when proVersion is
                        // false. The toast is shown only when the context is the Bookmarks screen.
                        // Returning here skips the save and the refresh.
                        if ((val.equals("") || val.equals("0")) && tipo.equals(BOOKMARK_PLAYER) && !(Application.proVersion)) {
                            if (context instanceof Bookmarks) {
                                Toast.makeText(context, context.getResources().getString(R.string.message_only_proversion), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // The values "" and "0" both flip to "1", and any other value flips to
                        // "0".
                        row.put("notifica", ((!val.equals("") && !val.equals("0")) ? "0" : "1"));
                        bookmarks.put(i, row);
                        break;
                    }
                }
                // This runs even if no bookmark matched, which rewrites the list unchanged.
                setConfig(CONFIG_BOOKMARKS, bookmarks.toString());
                refreshGlobalBookmarks();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches from the end and returns true on the first row matching both tipo and id. A missing
     * list or a parse error returns false.
     */
    public Boolean isBookmarked(String tipo, int id) {
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return false;
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = bookmarks.length() - 1; i >= 0; i--) {
                JSONObject row = bookmarks.getJSONObject(i);
                if (row.getString("tipo").equals(tipo) && row.getInt("id") == id) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds filter lists for seasons, teams and matches. Players are skipped, and a match is
     * included only when its notifica is "1". Each list starts with "0", so team 4 and season 7
     * give "s:0,7|t:0,4|m:0". On an error partway through, the ids gathered so far are still
     * returned.
     */
    public String getBookmarksToFilter() {
        String resp_s = "0";
        String resp_t = "0";
        String resp_m = "0";
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return "s:0|t:0|m:0";
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject row = bookmarks.getJSONObject(i);
                String tipo = row.getString("tipo");
                if (tipo.equals(BOOKMARK_PLAYER)) continue;
                if (tipo.equals(BOOKMARK_MATCH) && row.optString("notifica").equals("1")) {
                    resp_m += "," + row.getString("id");
                } else if (tipo.equals(BOOKMARK_TEAM)) {
                    resp_t += "," + row.getString("id");
                } else if (tipo.equals(BOOKMARK_SEASON)) {
                    resp_s += "," + row.getString("id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "s:" + resp_s + "|t:" + resp_t + "|m:" + resp_m;
    }

    /**
     * Returns true when the first matching bookmark has notifica "1" or no notifica at all. It
     * returns false when the flag has another value or no bookmark matches.
     */
    public boolean getBookmarkNotifica(String tipo, int id) {
        boolean resp = false;
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return false;
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject row = bookmarks.getJSONObject(i);
                if (row.getString("tipo").equals(tipo) && row.getInt("id") == id) {
                    String val = row.optString("notifica");
                    resp = (val.equals("1") || val.equals(""));
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Returns one entry per bookmark in list order, with "0" for every bookmark that is not a
     * season. For example, [team 4, season 7, player 2] gives "0,7,0". Positions therefore match
     * the indexes setSeasonsBookmarked uses.
     */
    public String getSeasonsBookmarked() {
        String resp = "";
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return resp;
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = 0; i < bookmarks.length(); i++) {
                resp += (resp.equals("") ? "" : ",");
                JSONObject row = bookmarks.getJSONObject(i);
                if (row.getString("tipo").equals(BOOKMARK_SEASON)) {
                    resp += row.getString("id");
                } else {
                    resp += "0";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return resp;
    }

    /**
     * Expects a list in the shape returned by getSeasonsBookmarked, with the same length and order
     * as the stored bookmarks.
     */
    public void setSeasonsBookmarked(String seasons) {
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current != null) {
                JSONArray bookmarks = new JSONArray(current);
                JSONArray n_bookmarks = new JSONArray();
                String[] ids = seasons.split(",");
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONObject row = bookmarks.getJSONObject(i);
                    if (row.getString("tipo").equals(BOOKMARK_SEASON)) {
                        // ids[i] is read by bookmark position, so only season rows take a new id.
                        // The "0" entries for other kinds are never read.
                        row.put("id", Integer.parseInt(ids[i]));
                    }
                    n_bookmarks.put(row);
                }
                if (Application.debug) Log.d("debug", "debug: seasons updated=" + n_bookmarks.toString());
                setConfig(CONFIG_BOOKMARKS, n_bookmarks.toString());
                refreshGlobalBookmarks();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the static cache first, then returns eight comma lists joined by "x". The order is
     * match, player, team and season for notifying rows, then the same four kinds for silenced
     * rows.
     */
    public String getBookmarkToSync() {
        String resp = "";
        bookmarks = null;
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return resp;
            }
            JSONArray bookmarks = new JSONArray(current);
            String resp_m = "";
            String resp_p = "";
            String resp_t = "";
            String resp_s = "";
            String resp_mN = "";
            String resp_pN = "";
            String resp_tN = "";
            String resp_sN = "";
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject row = bookmarks.getJSONObject(i);
                // getString requires the notifica key. A row without it throws, the error is
                // caught, and "" is returned.
                if (row.getString("notifica").equals("1")) {
                    if (row.getString("tipo").equals(BOOKMARK_MATCH)) {
                        resp_m += (resp_m.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_PLAYER)) {
                        resp_p += (resp_p.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_TEAM)) {
                        resp_t += (resp_t.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_SEASON)) {
                        resp_s += (resp_s.equals("") ? "" : ",") + row.getString("id");
                    }
                } else {
                    if (row.getString("tipo").equals(BOOKMARK_MATCH)) {
                        resp_mN += (resp_mN.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_PLAYER)) {
                        resp_pN += (resp_pN.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_TEAM)) {
                        resp_tN += (resp_tN.equals("") ? "" : ",") + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_SEASON)) {
                        resp_sN += (resp_sN.equals("") ? "" : ",") + row.getString("id");
                    }
                }
            }
            // For example, match 10 notifying and team 4 silenced give "10xxxxxx4x". Empty lists
            // still keep their slot between the separators.
            resp = resp_m + "x" + resp_p + "x" + resp_t + "x" + resp_s + "x" + resp_mN + "x" + resp_pN + "x" + resp_tN + "x" + resp_sN;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Builds one topic per bookmark, each starting with PushService.MQTT_CLIENT_ID and "/". Only
     * notifying rows get a suffix such as "team_4", so a silenced bookmark leaves just the prefix
     * in the list. Returns "" when nothing is stored and null on a JSON error.
     */
    public String getBookmarkPushSubcriptions(Context context) {
        String resp = "";
        try {
            String current = getConfig(CONFIG_BOOKMARKS);
            if (current == null) {
                return resp;
            }
            JSONArray bookmarks = new JSONArray(current);
            for (int i = 0; i < bookmarks.length(); i++) {
                if (!resp.equals("")) resp += ",";
                resp += PushService.MQTT_CLIENT_ID + "/";
                JSONObject row = bookmarks.getJSONObject(i);
                if (row.getString("notifica").equals("1")) {
                    if (row.getString("tipo").equals(BOOKMARK_MATCH)) {
                        resp += "match_" + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_PLAYER)) {
                        resp += "player_" + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_TEAM)) {
                        resp += "team_" + row.getString("id");
                    } else if (row.getString("tipo").equals(BOOKMARK_SEASON)) {
                        resp += "season_" + row.getString("id");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return resp;
    }

    public void refreshGlobalBookmarks() {
        try {
            // The limit of -1 keeps trailing empty strings, so a result in the normal shape always
            // splits into eight slots. An empty result splits into one slot, and the index lookups
            // then fail and fall back to their defaults.
            bookmarks = getBookmarkToSync().split("x", -1);
        } catch (Exception e) {
            bookmarks = null;
        }
    }

    /**
     * kind is a slot from 0 to 3: match, player, team or season. The id is wrapped in commas so
     * that 4 does not match 14. An out-of-range kind or a missing cache is caught and returns
     * false.
     */
    public boolean isBookmarkedAndNotifies(int kind, int id) {
        boolean resp = false;
        try {
            if (bookmarks == null) refreshGlobalBookmarks();
            resp = ("," + bookmarks[kind] + ",").contains("," + id + ",");
        } catch (Exception e) {
        }
        return resp;
    }

    /**
     * kind must be from 0 to 3 so that kind + 4 is still a valid slot. Any error returns 0.
     */
    public int bookmarkStatus(int kind, int id) {
        int resp = 0;
        try {
            if (bookmarks == null) refreshGlobalBookmarks();
            // Slots 4 to 7 hold the same kinds with notifications off, so kind + 4 checks the
            // silenced list of that kind. Returns 1 for bookmarked but silenced, -1 for bookmarked
            // and notifying, 0 otherwise.
            if (("," + bookmarks[kind + 4] + ",").contains("," + id + ",")) {
                resp = 1;
            } else if (isBookmarkedAndNotifies(kind, id)) {
                resp = -1;
            }
        } catch (Exception e) {
        }
        return resp;
    }

    /**
     * A player id takes precedence over everything else; otherwise the match is checked, then the
     * two teams, then the season.
     */
    public int bookmarksStatus(int jugador, int partido, int equipo1, int equipo2, int temporada) {
        int resp = 0;
        if (jugador > 0) {
            resp = bookmarkStatus(1, jugador);
        } else {
            if (partido > 0) {
                resp = bookmarkStatus(0, partido);
            }
            if (resp == 0) {
                if (equipo1 > 0) {
                    resp = bookmarkStatus(2, equipo1);
                    // A notifying first team (-1) returns at once. A silenced first team (1) is
                    // kept, but it can still be replaced by the second team's result.
                    if (resp < 0) return resp;
                }
                if (equipo2 > 0) {
                    int aux = bookmarkStatus(2, equipo2);
                    // Any non-zero status for the second team wins. For example, team1 silenced
                    // (1) and team2 notifying (-1) return -1.
                    if (aux != 0) return aux;
                }
                // The season is checked only if neither the match nor the first team gave a
                // status.
                if (resp == 0 && temporada > 0) {
                    resp = bookmarkStatus(3, temporada);
                }
            }
        }
        return resp;
    }
}
