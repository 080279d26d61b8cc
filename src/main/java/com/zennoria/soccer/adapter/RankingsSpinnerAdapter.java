/*
 * Fills a spinner with readable titles for a JSON array of ranking keys, built by rankingTitle.
 * getDato returns the raw key at the same position, which is how a selection maps back to the key.
 * setData rebuilds the entries only when the array's text hash differs from the last one.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingsSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
	private JSONArray items;
	private int lastHash;
	
	public static RankingsSpinnerAdapter getInstance(Context context, int textViewResourceId, JSONArray data) {
		List<String> objects = getObjects(context.getResources(), data);
		RankingsSpinnerAdapter result = new RankingsSpinnerAdapter(context, textViewResourceId, objects);
		// The hash comes from the array's text, so a new array with the same content counts as
		// unchanged.
		result.lastHash = data.toString().hashCode();
		result.items = data;
		return result;
	}
	public RankingsSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}
	private static List<String> getObjects(Resources res, JSONArray data) {
		List<String> result = new ArrayList<String>();
		try {
			for(int i=0; i<data.length(); i++) {
				result.add(SoccerUtils.rankingTitle(res, data.getString(i)));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return result;
	}
	public void setData(Resources res, JSONArray data) {
		// 0 means no hash was recorded, for example when the public constructor was used, so that
		// case always rebuilds.
		if (lastHash == 0 || lastHash != data.toString().hashCode()) {
			this.clear();
			List<String> objects = getObjects(res, data); 
			// Clearing before re-adding keeps display positions aligned with the indexes in items.
			for(String key : objects) this.add(key);
			items = data;
			lastHash = data.toString().hashCode();
			notifyDataSetChanged();
		}
	}
	public String getDato(int pos) {
		String result = null;
		try {
			// A bad position, or items still null, gives a logged exception or a null result.
			result = items.getString(pos);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
