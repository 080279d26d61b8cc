/*
 * Runs a text search against the soccer provider and shows the results as an expandable list with
 * one group per result kind, players or teams. syncSearch remembers the list view and starts the
 * request, the JSON callback stores the reply as an array of arrays, and the overridden
 * notifyDataSetChanged then updates a match-count label in the hosting activity and expands every
 * group. Each child is a JSON object whose "tipo" field picks its layout, its header text and what
 * click launches.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchExpandableAdapter extends BaseExpandableListAdapter implements JSONAsyncActivity {

	/**
	 * Request code passed to syncJSON; the callbacks receive it as source, but onJSONRetrieved
	 * does not check it.
	 */
	private static int JSON_SEARCH = 1;
	
	/**
	 * The list view given to syncSearch, which notifyDataSetChanged casts to Activity context and
	 * ExpandableListView.
	 */
	ViewGroup parent;
	JSONArray data;
	
	
	public void setData(String data) {
		try {
			// If parsing fails, data keeps its previous value.
			this.data = new JSONArray(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void syncSearch(ViewGroup parent, String terms) {
		this.parent = parent;
		SoccerProvider sp = new SoccerProvider(parent.getContext(), new Bundle());
		try {
			// Terms are URL-encoded as UTF-8, so "real madrid" is sent as "t=real+madrid".
			sp.syncJSON(this, JSON_SEARCH, "s=srch&t=" + URLEncoder.encode(terms, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onJSONFailed(int source, String message) {
	}

	@Override
	public void onJSONRetrieved(int source, String json) {
		// The reply replaces all earlier results before the list is redrawn.
		setData(json);
		notifyDataSetChanged();
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		try {
			// The label lookup and Activity cast are wrapped in try, so a missing label still lets
			// the groups below be expanded.
			TextView tv = (TextView) ((Activity)parent.getContext()).findViewById(R.id.busquedaCoincidencias);
			int count = getCount();
			// A count of 0 gets the box_lose background; any other count gets box_win.
			tv.setBackgroundResource(count == 0 ? R.drawable.box_lose : R.drawable.box_win);
			tv.setText(count + "");
			tv.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Groups are expanded after every data change, so results never show collapsed.
		for (int g=0; g<getGroupCount(); g++) {
			((ExpandableListView)parent).expandGroup(g);
		}
	}
	
	
	/**
	 * Total results across all groups; groups of 3 and 2 give 5.
	 */
	private int getCount() {
		int result = 0;
		for (int i=0; i<getGroupCount(); i++) {
			result += getChildrenCount(i);
		}
		return result;
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		JSONObject object = null;
		try {
			// Returns null when the group or child index is absent from the JSON.
			object = data.getJSONArray(groupPosition).getJSONObject(childPosition);
		} catch (JSONException e) {
		}
		return object;
	}

	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return (groupPosition * 1000000000) + childPosition;
	}

	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		try {
			JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
			
			// Tipo de vista
			String tipo = item.getString("tipo");
			// The tag stores the "tipo" the view was inflated for, so a recycled view of the other
			// kind is inflated again rather than reused with the wrong layout.
			if (convertView == null || !convertView.getTag().equals(tipo)) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(tipo.equals("player") ? R.layout.search_player_list_item : R.layout.search_team_list_item, null);
				convertView.setTag(tipo);
			}
			
			// Nombre
			((TextView) convertView.findViewById(R.id.resultadoNombre)).setText(item.getString("nombre"));
			
			
			if (tipo.equals("player")) {
				// Bandera
				((ImageView) convertView.findViewById(R.id.resultadoBanderaNombre)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.getString("pais")));

				// Edad
				TextView tv = (TextView) convertView.findViewById(R.id.resultadoEdad); 
				// Age is hidden both for the text "null" and for "0".
				if (item.getString("edad").equals("null") || item.getString("edad").equals("0")) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE); 
					tv.setText(item.getString("edad"));
				}
				
				// Equipo actual
				tv = (TextView) convertView.findViewById(R.id.resultadoEquipo);
				// A player with no current team (a JSON null or the text "null") hides the team
				// label and clears the team flag.
				if (item.getString("nombre_equipo").equals("null")) {
					tv.setVisibility(View.GONE);
					((ImageView) convertView.findViewById(R.id.resultadoBanderaEquipo)).setImageResource(0);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(item.getString("nombre_equipo"));
					((ImageView) convertView.findViewById(R.id.resultadoBanderaEquipo)).setImageResource(
							SoccerUtils.flagId(parent.getContext(), item.getString("pais_equipo")));
				}
				
				// Foto
				SoccerUtils.setImageViewPlayerPicture((ImageView) convertView.findViewById(R.id.resultadoFoto), item.getInt("id"));
			} else {
				// Escudo
				SoccerUtils.setImageViewBigTeamPicture((ImageView) convertView.findViewById(R.id.resultadoEscudo), null, item.getInt("id"), 1);
			}
			
			// Separador
			convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.GONE : View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	
	@Override
	public int getChildrenCount(int groupPosition) {
		int i = 0;
		try {
			// A missing group yields 0 children instead of an exception.
			i = data.getJSONArray(groupPosition).length();
		} catch (JSONException e) {
		}
		return i;
	}

	
	@Override
	public Object getGroup(int groupPosition) {
		JSONArray array = null;
		try {
			array = data.getJSONArray(groupPosition);
		} catch (JSONException e) {
		}
		return array;
	}

	
	@Override
	public int getGroupCount() {
		// Zero groups until the first reply has been parsed.
		return data == null ? 0 : data.length();
	}

	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Crear vista
		Context context = parent.getContext();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.common_list_item_header, null);

			convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
		}
		
		try {
			// A group's header text comes from its first child's "tipo", because a group holds
			// results of only one kind.
			JSONObject item = (JSONObject) getChild(groupPosition, 0);
			
			// Label cabecera
			TextView ht = (TextView) convertView.findViewById(R.id.headerText);
			ht.setPadding(SoccerUtils.pixelsFromDp(context.getResources(), 30), 0, 0, 0);
			if (item.getString("tipo").equals("player")) {
				ht.setText(R.string.title_players);
			} else {
				ht.setText(R.string.title_teams);
			}
			// The string resource is read back and uppercased, since setText with an id gives no
			// chance to transform it first.
			ht.setText(ht.getText().toString().toUpperCase());
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		// Separadores
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		// The bottom separator shows only under an expanded header, and the top one is hidden on
		// the first group.
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			
		return convertView;
	}

	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	/**
	 * Opens the player or team screen for the tapped result, passing its "id" as a string.
	 */
	public void click(SoccerFragmentActivity activity, int groupPosition, int childPosition) {
		try {
			JSONObject item = (JSONObject) getChild(groupPosition, childPosition);
			if (item.getString("tipo").equals("player")) {
				activity.launchPlayer(item.getString("id"));
			} else {
				activity.launchTeam(item.getString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
