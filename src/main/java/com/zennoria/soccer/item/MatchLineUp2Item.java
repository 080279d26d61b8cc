/*
 * Wraps one lineup JSON entry for a list, with an int that marks the entry's header type and a
 * name-based text.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;

import org.json.JSONObject;

public class MatchLineUp2Item extends LauncherActivity.ListItem {

	private JSONObject json;
	public int teamHeader;

	public MatchLineUp2Item(JSONObject json, int teamHeader) {
		this.json = json;
		this.teamHeader = teamHeader;
	}

	/**
	 * Gives null instead of throwing when the field is missing.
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
