/*
 * Supplies the rows of a home-screen list widget from a static list of match JSON objects shared
 * by all factory instances. setData parses a stored answer into that list, and onCreate reloads it
 * from preferences when it is empty. getViewAt fills one row per match, and taps on the row carry
 * the match's JSON.
 */
package com.zennoria.soccer.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zennoria.soccer.Loader;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the matches widget, one per match of the last fetched day list.
 */
public class MatchesListFactory implements RemoteViewsService.RemoteViewsFactory {

	private static List<JSONObject> matches = new ArrayList<JSONObject>();
	private Context context;

	public MatchesListFactory(Context context, Intent intent) {
		this.context = context;
	}

	public static void setData(String data) {
		// The answer's "all" array holds arrays of matches, flattened in order. A missing or
		// malformed answer gives an empty list; a failure part-way keeps the rows parsed before
		// it, so if the third inner array is malformed the first two still show.
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray all = new JSONObject(data).getJSONArray("all");
			for (int i = 0; i < all.length(); i++) {
				for (int j = 0; j < all.getJSONArray(i).length(); j++) {
					list.add(all.getJSONArray(i).getJSONObject(j));
				}
			}
		} catch (Exception e) {
		}
		// The list is replaced as a whole rather than edited in place.
		matches = list;
	}

	public static int getDataCount() {
		return matches.size();
	}

	@Override
	public void onCreate() {
		// After a process restart the list comes back from the last stored answer.
		if (matches.isEmpty()) setData(SoccerUtils.getPreferences(context).getString("com.zennoria.widget.matches.list.DATA", null));
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		return matches.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_matches_list_item);
		// Rows past the end come back blank, for example when the list shrank after getCount.
		if (position >= matches.size()) return row;
		JSONObject m = matches.get(position);
		// Not started matches show the local kick-off time, the others their minute or status.
		String time = m.optInt("estado") == 4 ? new SoccerDateUtil(context).dateLocalHour(m.optString("fecha"), m.optString("hora")) : m.optString("tiempo");
		int[] ids = { R.id.widget_item_time, R.id.widget_item_team1, R.id.widget_item_result, R.id.widget_item_team2 };
		String[] texts = { time, m.optString("equipo_1"), m.optString("resultado"), m.optString("equipo_2") };
		// Every cell gets the same fill-in, so a tap anywhere on the row hands the match JSON to
		// the widget's click template.
		Intent fillIn = new Intent().putExtra(Loader.JSON_MATCH_DATA, m.toString());
		for (int i = 0; i < ids.length; i++) {
			row.setTextViewText(ids[i], texts[i]);
			row.setOnClickFillInIntent(ids[i], fillIn);
		}
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
