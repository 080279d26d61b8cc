/*
 * Feeds a spinner from a JSON array of player objects, where each row shows a flag from "ic" and
 * the text "n" + " " + "p". getInstance returns null if any element lacks an "n" or "p" string.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayersSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	/**
	 * The field is public and read on every call, so replacing it changes what getCount and
	 * getView see.
	 */
	public JSONArray items;
	
	public static PlayersSpinnerAdapter getInstance(JSONArray items) {
		PlayersSpinnerAdapter res = null;
		try {
			List<String> spinnerArray =  new ArrayList<String>();
			// A missing "n" or "p" throws JSONException, which makes getInstance log it and return
			// null instead of an adapter.
			for(int i=0; i<items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				spinnerArray.add(object.getString("n")+" "+object.getString("p"));
			}
			res = new PlayersSpinnerAdapter(items);
			res.items = items;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return res;
	}
	public PlayersSpinnerAdapter(JSONArray items) {
		this.items = items;
	}
	public JSONObject getJSONObject(int i) {
		JSONObject res = null;
		// An invalid index is logged and gives null.
		try { res = items.getJSONObject(i); } catch (JSONException ex) { ex.printStackTrace(); }
		return res;
	}
	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public Object getItem(int pos) {
		// Out-of-range positions or non-object elements return null without logging.
		Object res = null;
		try {
			res = items.getJSONObject(pos);
		} catch (Exception ex) {}
		return res;
	}
    @Override
    public View getView(int pos, View currentView, ViewGroup parent) {
        View v = currentView;
		// The inflater is fetched only when there is no recycled view to reuse.
		LayoutInflater inflator = null;
        if (v == null) {
            inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflator.inflate(R.layout.team_players_spinner, null);
        }
        // optString renders missing fields as empty text instead of failing.
        JSONObject item = (JSONObject) getItem(pos);
        ((ImageView) v.findViewById(R.id.itemIcono)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.optString("ic")));
        ((TextView)v.findViewById(R.id.itemTexto)).setText(item.optString("n")+" "+item.optString("p"));
        return v;
    }
}
