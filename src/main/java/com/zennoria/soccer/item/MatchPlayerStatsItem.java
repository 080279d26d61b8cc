/*
 * Wraps one player-stats JSON entry for a list, with a flag that tells team header rows apart from
 * player rows.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;

import org.json.JSONObject;

public class MatchPlayerStatsItem extends LauncherActivity.ListItem {

	private JSONObject json;
	public final Boolean teamHeader;

	public MatchPlayerStatsItem(JSONObject json, Boolean teamHeader) {
		this.json = json;
		this.teamHeader = teamHeader;
	}

	/**
	 * Returns null when the field is absent, after printing the stack trace.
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

	public String toString() {
		return get("nombre");
	}

}
