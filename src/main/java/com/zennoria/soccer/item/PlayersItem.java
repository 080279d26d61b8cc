/*
 * Wraps one player JSON entry for a list. Clicking a non-header row opens the player screen and
 * passes the whole JSON text as an extra.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.PlayerInfo;

import org.json.JSONObject;

public class PlayersItem extends LauncherActivity.ListItem {

	private JSONObject json;
	public final Boolean playerHeader;

	public PlayersItem(JSONObject json, Boolean playerHeader) {
		this.json = json;
		this.playerHeader = playerHeader;
	}

	/**
	 * Returns null for a missing field, after printing the stack trace.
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
	 * The list text is the player's "nombre" value.
	 */
	public String toString() {
		return get("nombre");
	}

	/**
	 * Header rows do nothing. Other rows start PlayerInfo with the JSON text under the key that
	 * screen reads.
	 */
	public void Click(Context context) {
		if (!playerHeader) {
			Intent intent = new Intent(context, PlayerInfo.class);
			intent.putExtra("com.zennoria.soccer.jugador.JSON_PLAYER_DATA", json.toString());
			context.startActivity(intent);
		}
	}
}
