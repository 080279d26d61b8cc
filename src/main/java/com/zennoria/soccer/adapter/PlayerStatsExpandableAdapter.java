/*
 * Shows one block of statistics per element of a JSON array in an expandable list. Each element
 * becomes a group whose header shows a flag from "cf" and the uppercased "cn" text. Its children
 * are a team row at position 0, followed by one stat row per entry of its "values" array, labelled
 * from the pipe-separated "keys" string in the same order. setData stores the array and the list,
 * then notifyDataSetChanged refreshes and expands every group only when the data's hash changed.
 * The read methods swallow JSON errors and return null or zero, so missing data gives an empty
 * list.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerStatsExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflator;
	private JSONArray data;
	private final int COLOR_HIGHLIGHT = R.attr.stat_highlight_more;
	private int COLOR_VISIBLE = R.attr.stat_highlight;
	private ExpandableListView parent;
	/**
	 * -1 marks "never notified", so the first notifyDataSetChanged always refreshes whatever the
	 * data's hash is.
	 */
	private int lastHash = -1;
	
	public void setData(ExpandableListView exlv, JSONArray data) {
		this.parent = exlv;
		this.data = data;
		notifyDataSetChanged();
	}
	/**
	 * Only drops the array without notifying; afterwards getGroupCount hits a null array, catches
	 * the exception and reports 0 groups.
	 */
	public void clear() {
		data = null;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Double res = null;
		// The -1 offset skips the team row at child 0, so child 3 reads values[2]; a missing
		// group, array or index yields null.
		try { res = data.getJSONObject(groupPosition).getJSONArray("values").getDouble(childPosition-1); } catch (Exception ex) {}
		return res;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public int getChildTypeCount() {
		return 2;
	}
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Child 0 is the team row (type 0) and every later child is a stat row (type 1), matching
		// the two types declared above.
		return childPosition == 0 ? 0 : 1;
	}
	private int highlightColor(JSONObject group, Integer position) {
		// Both the list and the position are wrapped in pipes so only whole entries match: with
		// "h" = "1|12", position 2 looks for "|2|" in "|1|12|" and misses. "h" is checked before
		// "hl", and the result is a theme attribute id, or 0 when neither list contains the
		// position.
		return ("|"+group.optString("h")+"|").contains("|"+position+"|") ? COLOR_VISIBLE : ("|"+group.optString("hl")+"|").contains("|"+position+"|") ? COLOR_HIGHLIGHT : 0;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (inflator == null) inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Integer type = getChildType(groupPosition, childPosition);
		View v = convertView;
		// The tag holds the row type as a string, so a recycled view of the other type is replaced
		// by a fresh inflation.
		String oldtype = v == null ? "" : (v.getTag(R.integer.tagViewType)+"");
		if (v == null || !oldtype.equals(type+"")) v = inflator.inflate(type == 0 ? R.layout.player_stats_team_list_item : R.layout.player_stats_list_item, null);
		try {
			JSONObject group = (JSONObject) getGroup(groupPosition);
			if (type == 0) {
				SoccerUtils.setImageViewTeamPicture((ImageView) v.findViewById(R.id.pstEscudo), null, group.optInt("ti"), 1, false);
				((TextView) v.findViewById(R.id.pstNombre)).setText(group.optString("tn").toUpperCase());
				TextView valoracion = (TextView) v.findViewById(R.id.pstRating);
				if (Application.proVersion) {
					String rating = group.optString("rt");
					// The rating is shown only when it is non-empty and not "0", but it is
					// formatted whenever it is non-empty.
					valoracion.setVisibility(!rating.equals("") && !rating.equals("0") ? View.VISIBLE : View.GONE);
					if (!rating.equals("")) SoccerUtils.ratingSetCommonTextView(valoracion, rating, true);
				} else { valoracion.setVisibility(View.GONE); }
				v.findViewById(R.id.pstSeparador).setVisibility(View.VISIBLE);
			} else if (type == 1) {
				Double value = (Double) getChild(groupPosition, childPosition);
				// A missing "gp" throws here; the catch below leaves the row partly filled and
				// still tags and returns it.
				Integer games = group.getInt("gp");
				// Keys are parallel to "values", so the same childPosition-1 index names the value
				// read above.
				String keys[] = ((JSONObject) getGroup(groupPosition)).getString("keys").split("\\|");
				String key = keys[childPosition-1];
				String titulo = SoccerUtils.rankingTitle(parent.getContext().getResources(), key);
				((TextView) v.findViewById(R.id.psKey)).setText(titulo);
				((TextView) v.findViewById(R.id.psValue)).setText(value.intValue()+"");
				View va = v.findViewById(R.id.psAverage);
				// These three keys show only the total, with no per-game average.
				if (key.equals("Games") || key.equals("SubOn") || key.equals("SubOff")) {
					va.setVisibility(View.GONE);
				} else {
					Integer decimals = key.equals("Minutes") || key.equals("TotalPasses") ? 0 : 1;
					Integer highlight = highlightColor(group, childPosition-1);
					String average;
					// With fewer than two games the "average" is the truncated total; otherwise,
					// for example, 7 over 4 games is formatted from 1.75 with one decimal, while
					// Minutes and TotalPasses use none.
					if (games < 2) {
						average = value.intValue()+"";
					} else {
						average = SoccerUtils.format(value/games, decimals);
					}
					va.setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.psAverage)).setText(average);
					// With no highlight the text uses the default tertiary color; only the "hl"
					// highlight (stat_highlight_more) turns the text bold.
					Context c = parent.getContext();
					((TextView) va).setTextColor(SoccerUtils.getThemeColor(c, highlight == 0 ? R.attr.default_tertiary : highlight));
					((SCTextView) va).setTypefaceStyle(highlight == R.attr.stat_highlight_more ? Typeface.BOLD: Typeface.NORMAL);
				}
				v.findViewById(R.id.psSeparator).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The type tag is set even after a caught failure, so later recycling still sees the right
		// layout type.
		v.setTag(R.integer.tagViewType, type+"");
		return v;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		int res = 0;
		// The +1 accounts for the team row; a group without a "values" array gets 0 children, so
		// not even its team row appears.
		try { res = data.getJSONObject(groupPosition).getJSONArray("values").length()+1; } catch (Exception ex) {}
		return res;
	}
	@Override
	public Object getGroup(int groupPosition) {
		JSONObject res = null;
		try { res = data.getJSONObject(groupPosition); } catch (Exception ex) {}
		return res;
	}
	@Override
	public int getGroupCount() {
		int res = 0;
		try { res = data.length(); } catch (Exception ex) {}
		return res;
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (inflator == null) inflator = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		if (v == null) v = inflator.inflate(R.layout.common_list_item_header, null);
		JSONObject group = (JSONObject) getGroup(groupPosition);
		try {
			TextView extra = (TextView) v.findViewById(R.id.headerExtra);
			extra.setVisibility(View.GONE);
			ImageView icon = (ImageView) v.findViewById(R.id.headerIcon);
			icon.setImageResource(SoccerUtils.flagId(parent.getContext(), group.getString("cf")));
			v.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
			TextView ht = (TextView) v.findViewById(R.id.headerText);
			ht.setText(group.getString("cn").toUpperCase());
			View hsi = v.findViewById(R.id.headerSeasonInfo);
			hsi.setVisibility(View.VISIBLE);
			hsi.setTag(group.getInt("ci"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (v != null) {
			// The top separator is hidden on the first group, and the bottom one is shown only
			// while the group is expanded.
			v.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		}
		return v;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return childPosition == 0;
	}
	@Override
	public void notifyDataSetChanged() {
		int hash = data == null ? 0 : data.hashCode();
		// The list is refreshed only when the hash differs from the last one seen; null data
		// counts as hash 0.
		if (lastHash == -1 || lastHash != hash) {
			lastHash = hash;
			super.notifyDataSetChanged();
			// Every group is expanded after each refresh, so the list always opens fully.
			if (parent != null) for(int i=0; i<getGroupCount(); i++) parent.expandGroup(i);
		}
	}
}
