/*
 * Loads and shows a ranking list for one tournament and one statistic key. getValues asks the
 * provider for JSON with a query string, and onJSONRetrieved replaces the items, refreshes the
 * list and scrolls to the top. The syncing flag blocks overlapping requests and is cleared on
 * success, on a parse error or in onJSONFailed. recalc reissues the request with the current key,
 * or "Goals" if none is set. Each row shows the position, name, flag, value and team/matches text,
 * and only the first row loads a player photo.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingsAdapter extends BaseAdapter implements JSONAsyncActivity {
	private final int RANKING_ADAPTER_VALUES = 1;
    private JSONArray items;
    private LayoutInflater inflator;
    public String dato;
	private SoccerProvider provider;
	private final int tournament;
	private Boolean syncing;
    private ListView list;
    
	public RankingsAdapter(Context context, ListView lv, int tournamentId) {
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		provider = new SoccerProvider(context, new Bundle());
		tournament = tournamentId;
		syncing = false;
		dato = null;
		list = lv;
	}
	public void getValues(String val) {
		// A call made during a sync is dropped, not queued; otherwise the fetch happens when the
		// key changed or the list is empty, so repeating the same key with rows present does
		// nothing.
		if (!syncing && (!val.equals(dato) || getCount() == 0)) {
			dato = val;
			syncing = true;
			// The key and tournament id go into the query, e.g. "s=rnk&d=Goals&to=5&t=".
			provider.syncJSON(this, RANKING_ADAPTER_VALUES, "s=rnk&d="+dato+"&to="+tournament+"&t=");
		}
	}
	public void recalc() {
		getValues(dato == null ? "Goals" : dato);
	}
	@Override
	public void onJSONFailed(int id, String body) { syncing = false; }
	@Override
	public void onJSONRetrieved(int id, String body) {
		switch(id) {
			case RANKING_ADAPTER_VALUES:
				try {
					// The whole list is replaced by the parsed body; on a parse error the old
					// items stay.
					items = new JSONArray(body);
					notifyDataSetChanged();
					if (list != null) list.setSelection(0);
				} catch (JSONException e) { 
					e.printStackTrace();
				} finally {
					// Runs on both parse success and failure, so a bad body never leaves requests
					// blocked.
					syncing = false;
				}
				break;
			default:
				break;
		}
	}
	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	@Override
	public Object getItem(int pos) {
		Object res = null;
		try { res = items.getJSONObject(pos); } catch (JSONException ex) { ex.printStackTrace(); }
		return res;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) v = inflator.inflate(R.layout.ranking_list_item, null);
        Resources res = parent.getContext().getResources();
        JSONObject item = (JSONObject) getItem(pos);
        try {
        	TextView rankingPosition = (TextView) v.findViewById(R.id.rankingPosicion);
        	rankingPosition.setText((pos+1)+"");
        	// The background color of the position box comes from the zero-based position.
        	rankingPosition.setBackgroundColor(SoccerUtils.rankingBox(parent.getContext(), pos));
            ((TextView)v.findViewById(R.id.rankingNombre)).setText(item.getString("nombre"));
        	((ImageView) v.findViewById(R.id.rankingBandera)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.getString("pais")));
        	TextView rankingValue = (TextView)v.findViewById(R.id.rankingValor);
            // The decimal point in the value is shown as a comma, e.g. "1.5" becomes "1,5".
            rankingValue.setText(item.getString("valor").replace(".", ","));
            TextView rankingTeamName = (TextView)v.findViewById(R.id.rankingEquipo);
        	// The " / " separator is added only when a team name exists, giving for example "Team
        	// / 12 matches" or just "12 matches".
        	String n = item.getString("nombre_equipo").equals("") ? "" : item.getString("nombre_equipo")+" / ";
            rankingTeamName.setText(n+item.getString("partidos")+" "+res.getString(R.string.lined_matches).toLowerCase());
            ImageView rankingPic = (ImageView)v.findViewById(R.id.rankingFoto);
            // Only the top row fetches a photo; the others get the theme placeholder, and both
            // image tags are reset to 0 so a recycled view does not keep the first row's picture
            // state.
            if (pos == 0) {
            	SoccerUtils.setImageViewPlayerPicture(rankingPic, item.getInt("id_jugador"));
            } else {
            	rankingPic.setImageResource(SoccerUtils.getThemeResource(v.getContext(), R.attr.emptyPlayer));
            	rankingPic.setTag(R.integer.tagImageViewProcessed, 0);
            	rankingPic.setTag(R.integer.tagImageViewToProcess, 0);
            }
            // The divider is hidden on the last row.
            v.findViewById(R.id.rankingDivider).setVisibility(pos < getCount()-1 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return v;
    }
}
