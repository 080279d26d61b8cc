/*
 * Wraps one match entry from a player's stats list. Clicking a non-header row opens the match
 * screen and passes the entry's JSON as a string extra.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.MatchInfo;

import org.json.JSONObject;

public class PlayerMatchStatsItem extends LauncherActivity.ListItem {

	private JSONObject json;
	public final Boolean pmsHeader;

	public PlayerMatchStatsItem(JSONObject json, Boolean teamHeader) {
		this.json = json;
		pmsHeader = teamHeader;
	}

	/**
	 * Returns null for a missing field.
	 */
	public String get(String field) {
		String tmp;

		try {
			tmp = json.getString(field);
		} catch (Exception e) {
			e.printStackTrace();
			tmp = null;
		}

		return tmp;
	}

	/**
	 * The list text is the entry's "resultado" value.
	 */
	public String toString() {
		return get("resultado");
	}

	/**
	 * Header rows ignore clicks; other rows start MatchInfo with the whole JSON text, which that
	 * screen reads back by this extra key.
	 */
	public void Click(Context context) {
		if (!pmsHeader) {
			Intent intent = new Intent(context, MatchInfo.class);
			intent.putExtra("com.zennoria.soccer.match.info.JSON_DATA", json.toString());
			context.startActivity(intent);
		}
	}

}
