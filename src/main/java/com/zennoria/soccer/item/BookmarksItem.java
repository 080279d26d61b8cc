/*
 * Wraps one bookmark JSON object for a list and opens the matching team, player or season screen
 * when clicked.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;

import com.zennoria.soccer.util.SoccerFragmentActivity;

import org.json.JSONObject;

public class BookmarksItem extends LauncherActivity.ListItem {

	private JSONObject json;

	public BookmarksItem(JSONObject json) {
		this.json = json;
	}

	/**
	 * Returns null and prints the stack trace when the field is missing.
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
		return json.toString();
	}

	/**
	 * Does nothing for id "0" or an unknown "tipo". The context must be a SoccerFragmentActivity,
	 * because it is cast to that type before the launch call.
	 */
	public void Click(Context context) {
		if (!get("id").equals("0")) {
			// Si es un team
			if (get("tipo").equals("team")) {
				((SoccerFragmentActivity) context).launchTeam(get("id"));
			} else if (get("tipo").equals("player")) {
				// Si es un jugador
				((SoccerFragmentActivity) context).launchPlayer(get("id"));
			} else if (get("tipo").equals("season")) {
				// Si es una temporada
				((SoccerFragmentActivity) context).launchSeason(get("id"));
			}
		}
	}

}
