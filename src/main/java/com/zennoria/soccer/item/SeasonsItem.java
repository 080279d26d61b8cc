/*
 * Wraps one season JSON entry along with its favourite and visible flags, which stay public and
 * can change after construction. Clicking always opens the season screen and passes the JSON text
 * as an extra.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.content.Context;
import android.content.Intent;

import com.zennoria.soccer.SeasonInfo;

import org.json.JSONObject;

public class SeasonsItem extends LauncherActivity.ListItem {

	private JSONObject json;
	public Boolean favorite;
	public Boolean visible;

	public SeasonsItem(final JSONObject json, final Boolean isFavorite, final Boolean isVisible) {
		this.json = json;
		this.favorite = isFavorite;
		this.visible = isVisible;
	}

	/**
	 * Returns null instead of throwing when the field is missing.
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
	 * Unlike the player and match items, this has no header check, so every season item opens
	 * SeasonInfo.
	 */
	public void Click(Context context) {
		Intent intent = new Intent(context, SeasonInfo.class);
		intent.putExtra("com.zennoria.soccer.season.JSON_SEASON_DATA", json.toString());
		context.startActivity(intent);
	}
}
