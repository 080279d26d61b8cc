/*
 * Lists seasons grouped by consecutive "groupvalue", with per-season favourite and visible
 * checkboxes saved to the local database. addAll builds the group arrays and a SeasonsItem per
 * season, taking favourite and hidden flags from the database's comma-delimited id lists.
 * getChildView and getGroupView draw from those items, and each checkbox stores its checked state
 * and positions in view tags. switchCheck(ImageView) reads those tags back, flips the state, saves
 * it and redraws the list.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.MenuFragment;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.SeasonsItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeasonsExpandableAdapter extends SoccerExpandableAdapter {

	private String isocod;
	
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// The country code is read once here and then sent with each seasons request from
		// syncSeasons.
		isocod = SoccerUtils.getIsoCod(context);
	}

	public void syncSeasons(ExpandableListView parent) {
		provider.syncSeasons(this, parent, isocod);
	}

	@Override
	public void addAll(JSONArray array) {
		try {
			data = new JSONArray();
			// A new group starts whenever "groupvalue" changes from the previous season, so input
			// with values A,A,B,A gives three groups: [A,A], [B], [A].
			String groupValue = "";
			JSONArray items = null;
			SoccerDBUtil dbu = SoccerUtils.getDBU(context);
			String favourites = dbu.getFavouriteSeasons();
			String hidden = dbu.getHiddenSeasons();
			for (int i=0; i<array.length(); i++) {
				JSONObject season = array.getJSONObject(i);
				if (!season.getString("groupvalue").equals(groupValue)) {
					groupValue = season.getString("groupvalue");
					// The finished group is added only when it has items, so every group holds at
					// least one season. That lets getGroupView read child 0.
					if (items != null) data.put(items);
					items = new JSONArray();
				}
				items.put(season);
				// Wrapping the id in commas stops a partial match, so id 12 is not found inside
				// ",112,".
				Boolean favorite = favourites.indexOf("," + season.getString("idc") + ",") >= 0;
				Boolean visible;
				// With no hidden list stored yet, the server's "defvisible" decides. Each season
				// not marked "S" is then saved as hidden, at its flat index i, so later loads use
				// the stored list.
				if (hidden.equals("")) {
					visible = season.getString("defvisible").equals("S");
					if (!visible) {
						dbu.setHiddenSeason(season.getInt("idc"), i, false);
					}
				} else {
					visible = hidden.indexOf("," + season.getString("idc") + ",") < 0;
				}
				listItems.put(season.getString("id"), new SeasonsItem(season, favorite, visible));
			}
			if (items != null) data.put(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		SeasonsItem item = (SeasonsItem) getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.seasons_list_item, null);
		}
		
		// Temporada
		TextView vNombre = ((TextView) convertView.findViewById(R.id.temporadaNombre));
		vNombre.setText(item.get("nombre"));
		// Clears any compound drawables so none remains on the name in this row.
		vNombre.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		vNombre.setTag(item.get("id"));

		// Periodo
		((TextView) convertView.findViewById(R.id.temporadaPeriodo)).setText(item.get("periodo"));
		
		// Favorito
		ImageView favoriteCheck = (ImageView)convertView.findViewById(R.id.cbFavorito);
		favoriteCheck.setImageResource(item.favorite ? R.drawable.ic_check_on : R.drawable.ic_check_off);
		favoriteCheck.setTag(R.integer.tagChecked, item.favorite);
		favoriteCheck.setTag(R.integer.tagGroupPosition, groupPosition);
		favoriteCheck.setTag(R.integer.tagChildPosition, childPosition);

		// Visible
		ImageView visibleCheck = (ImageView)convertView.findViewById(R.id.cbVisible);
		// The visible checkbox appears only when "vivo" is "s". INVISIBLE keeps its space in the
		// row, and its tags are set only in that case.
		visibleCheck.setVisibility(item.get("vivo").equals("s") ? View.VISIBLE : View.INVISIBLE);
		if (item.get("vivo").equals("s")) {
			visibleCheck.setImageResource(item.visible ? R.drawable.ic_check_on : R.drawable.ic_check_off);
			visibleCheck.setTag(R.integer.tagChecked, item.visible);
			visibleCheck.setTag(R.integer.tagGroupPosition, groupPosition);
			visibleCheck.setTag(R.integer.tagChildPosition, childPosition);
		}
		
		// Separadores
		convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		
		return convertView;
	}

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Crear vista
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.common_list_item_header, null);
			convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
		}
		
		// Label cabecera
		SeasonsItem item = (SeasonsItem) getChild(groupPosition, 0);
		((ImageView) convertView.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(context, item.get("pais")));
		((TextView) convertView.findViewById(R.id.headerText)).setText(item.get("groupvalue").toUpperCase());
		
		// Separadores
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			
		return convertView;
	}
	
	public void switchCheck(int idRes, int groupPosition, int childPosition, Boolean checked) {
		SoccerDBUtil dbu = new SoccerDBUtil(context);
		SeasonsItem item = (SeasonsItem) getChild(groupPosition, childPosition);
		switch (idRes) {
		case R.id.cbVisible:
			// The stored order is groupPosition * 10000 + childPosition, so group 2, child 5 gives
			// 20005.
			dbu.setHiddenSeason(Integer.valueOf(item.get("idc")), groupPosition * 10000 + childPosition, checked);
			item.visible = checked;
			break;
		case R.id.cbFavorito:
			dbu.setFavoriteSeason(Integer.valueOf(item.get("idc")), groupPosition * 10000 + childPosition, checked,
					item.toString());
			item.favorite = checked;
			// Changing a favourite also refreshes the menu fragment, since the favourite seasons
			// can change what it shows.
			MenuFragment.findAndRefresh((Activity) context);
			break;
		}		
	}
	
	/**
	 * Handles a tap on either checkbox: the positions and current state come from the tags set in
	 * getChildView, and the state is inverted.
	 */
	public void switchCheck(ImageView checkBox) {
		int groupPosition = (Integer) checkBox.getTag(R.integer.tagGroupPosition);
		int childPosition = (Integer) checkBox.getTag(R.integer.tagChildPosition);
		switchCheck(checkBox.getId(), groupPosition, childPosition, !(Boolean)checkBox.getTag(R.integer.tagChecked));
		// The redraw picks up the item's new favourite or visible flag for the checkbox image.
		this.notifyDataSetChanged();
	}
		
	
}
