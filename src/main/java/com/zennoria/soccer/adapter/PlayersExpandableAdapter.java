/*
 * Groups player rows for an expandable list by their "groupvalue" field and inserts header rows
 * whenever the trimmed "groupvalue2" changes. addAll walks the flat input in order, starting a new
 * group only when groupvalue differs from the previous row, so equal values that are not adjacent
 * form separate groups. Each row and header is stored in listItems under the key fieldId, which
 * initialize sets to "stid", so initialize must run before addAll. getChildView picks the header
 * or player layout from the PlayersItem flag, while group views are inflated with every part
 * hidden.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.item.PlayersItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersExpandableAdapter extends SoccerExpandableAdapter {
	public void syncTeamPlayers(ExpandableListView elv, int tid, int sid) { provider.syncTeamPlayers(this, elv, tid, sid); }
	// Overrides
	@Override
	public void initialize(Context context) { super.initialize(context); fieldId = "stid"; }
	@Override
	public void addAll(JSONArray data) {
		try {
			this.data = new JSONArray();
			JSONArray actual = null;
			String actualgrupo = "";
			String actualgrupo2 = "";
			for(int i=0; i<data.length(); i++) {
				JSONObject object = data.getJSONObject(i);
				// The key is the season id followed by the player id plus 1000000, so season "15"
				// with id 42 gives "151000042".
				String id = object.getString("id_temporada")+(1000000+(object.getInt("id")));
				if (!object.getString("groupvalue").equals(actualgrupo)) {
					actualgrupo = object.getString("groupvalue");
					// Resetting the subgroup makes the first row of every new group get its own
					// header.
					actualgrupo2 = "";
					// The finished group is appended before a new one starts; the last group is
					// appended after the loop.
					if (actual != null) this.data.put(actual);
					actual = new JSONArray();
				}
				// The new value is compared and stored after trimming, so surrounding spaces do
				// not add a header before each player.
				if (!object.optString("groupvalue2").trim().equals(actualgrupo2)) {
					actualgrupo2 = object.optString("groupvalue2").trim();
					// The header is a copy of the row, so it carries the same groupvalue2; its key
					// gets a trailing "0" ("1510000420") to stay apart from the player's own key.
					JSONObject header = new JSONObject(object.toString());
					header.put(fieldId, id+"0");
					actual.put(header);
					listItems.put(header.getString(fieldId), new PlayersItem(header, true));
				}
				// The key field is written into the input object itself before it is stored.
				object.put(fieldId, id);
				actual.put(object);
				listItems.put(object.getString(fieldId), new PlayersItem(object, false));
			}
			if (actual != null) this.data.put(actual);
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		PlayersItem item = (PlayersItem) getChild(groupPosition, childPosition);
		View v = convertView;
		// The tag holds whether the recycled view was a header, and null means there is no view to
		// reuse.
		Boolean oldIsHeader = v == null ? null : (Boolean)v.getTag(R.integer.tagViewType);
		if (!item.playerHeader) {
			if (oldIsHeader == null || oldIsHeader == true) v = inflator.inflate(R.layout.players_list_item, null);
			TextView jugadorNombre = (TextView) v.findViewById(R.id.jugadorNombre);
			jugadorNombre.setText(item.get("nombre"));
			// Rows flagged "1" or "true" as the current player use the theme text color; all
			// others are light gray.
			if (item.get("iscurrentplayer").equals("1") || item.get("iscurrentplayer").equals("true")) {
				jugadorNombre.setTextColor(SoccerUtils.getThemeColor(v.getContext(), R.attr.default_textcolor));
			} else {
				jugadorNombre.setTextColor(Color.LTGRAY);
			}
			((ImageView) v.findViewById(R.id.jugadorFlag)).setImageResource(SoccerUtils.flagId(context, item.get("regioncode")));
			((TextView) v.findViewById(R.id.jugadorTotalMatches)).setText(item.get("totalmatches"));
			((TextView) v.findViewById(R.id.jugadorGoals)).setText(item.get("goals"));
			((TextView) v.findViewById(R.id.jugadorAssists)).setText(item.get("assists").equals("0") ? "-" : item.get("assists"));
			((TextView) v.findViewById(R.id.jugadorTackles)).setText(item.get("tackles").equals("0") ? "-" : item.get("tackles"));
			((TextView) v.findViewById(R.id.jugadorInterceptions)).setText(item.get("interceptions").equals("0") ? "-" : item.get("interceptions"));
			((TextView) v.findViewById(R.id.jugadorDribbles)).setText(item.get("dribbles").equals("0") ? "-" : item.get("dribbles"));
			((TextView) v.findViewById(R.id.jugadorManOfTheMatch)).setText(item.get("manofthematch").equals("0") ? "-" : item.get("manofthematch"));
			// The assists, tackles, interceptions, dribbles and man-of-the-match fields above show
			// "-" when they are "0", while matches and goals show the raw value.
			SoccerUtils.ratingSetCommonTextView((TextView) v.findViewById(R.id.jugadorRating), item.get("rating"), true);
		} else {
			// The lowercased groupvalue2 is looked up as a string resource name in the app
			// package; if no resource matches, the exception is swallowed and the raw text is
			// kept.
			String position = item.get("groupvalue2").toLowerCase();
			try {
				Resources res = context.getResources();
				position = res.getString(res.getIdentifier(position, "string", "com.zennoria.soccer"));
			} catch (Exception ex) {}
			if (oldIsHeader == null || oldIsHeader != true) {
				v = inflator.inflate(R.layout.players_list_item_header, null);
			}
			((TextView)v.findViewById(R.id.headerText)).setText(position.toUpperCase());
			// The top separator is hidden for the first child of a group.
			v.findViewById(R.id.headerSeparatorTop).setVisibility(childPosition == 0 ? View.GONE : View.VISIBLE);
		}
		v.setTag(R.integer.tagViewType, item.playerHeader);
		return v;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new view is always inflated, ignoring convertView, and all its parts are hidden, so
		// the groups show no visible header.
		View v = inflator.inflate(R.layout.common_list_item_header, null);
		v.findViewById(R.id.headerExtra).setVisibility(View.GONE);
		v.findViewById(R.id.headerText).setVisibility(View.GONE);
		v.findViewById(R.id.headerSeparatorBottom).setVisibility(View.GONE);
		v.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
		v.findViewById(R.id.headerContainer).setVisibility(View.GONE);
		return v;
	}
}
