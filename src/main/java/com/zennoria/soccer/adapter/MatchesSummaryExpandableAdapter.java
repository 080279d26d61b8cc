/*
 * Shows match statistics as an expandable list whose groups stay open. data is an array of groups,
 * each with a category code "c" and a row array "d" whose entries carry "clave", "valor_1" and
 * "valor_2". setData stores the list and its ExpandableListView, and notifyDataSetChanged skips
 * repeats by hash and then expands every group. onGroupCollapsed reopens any group the user
 * closes. Each row looks up a string resource from its key, shows both values and sizes two bars
 * against a fixed per-statistic maximum.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesSummaryExpandableAdapter extends BaseExpandableListAdapter {

	private JSONArray data;
	/**
	 * Kept so groups can be expanded from notifyDataSetChanged and onGroupCollapsed. It is null
	 * after clear().
	 */
	private ExpandableListView parent;
	/**
	 * Hash of the last data that was drawn; 0 means none.
	 */
	private int lastHash;
	
	public MatchesSummaryExpandableAdapter() {
		super();
		lastHash=0;
	}
	
	/**
	 * A null array is ignored, so the previous data and parent stay in place. A new list (also
	 * after clear()) is always filled and expanded, even with the same content.
	 */
	public void setData(ExpandableListView p,JSONArray d) {
		if (d!=null) {
			// A different list view, including the first one after clear(), resets the hash so its
			// groups are expanded even when the data is unchanged.
			if (p!=parent) lastHash=0;
			this.parent = p;
			this.data = d;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Leaves lastHash as it is. Because parent becomes null, the next setData with a list view
	 * resets the hash anyway. Until then, collapsing is handled by the base class.
	 */
	public void clear() {
		data = null;
		parent = null;
	}

	@Override
	public void notifyDataSetChanged() {
		// data must be non-null here; setData calls this only after checking it.
		int hash=data.toString().hashCode();
		if (lastHash!=0 && lastHash==hash) return;
		lastHash = hash;

		super.notifyDataSetChanged();
		if (parent!=null) {
			// Every group is opened each time new data passes the hash check.
			for (int g=0; g<getGroupCount(); g++) {
				parent.expandGroup(g);
			}
		}
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		if (parent!=null) {
			// While a list view is attached, collapsing is undone at once, so groups cannot stay
			// closed.
			parent.expandGroup(groupPosition);
		} else {
			super.onGroupCollapsed(groupPosition);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null when the group or row is missing or malformed.
		JSONObject j = null;
		try {
			j=data.getJSONObject(groupPosition).getJSONArray("d").getJSONObject(childPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return j;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids stay unique while a group has fewer than 100000 rows, e.g. group 2, row 7 gives
		// 200007. hasStableIds relies on this.
		return (groupPosition*100000)+childPosition;
	}

	/**
	 * Maps a statistic's string resource id to the value that fills its bar completely. Any other
	 * id, including 0, uses 100.
	 */
	public int getMaxValue(int row) {
		switch (row) {
			case R.string.su_red:return 4;
			case R.string.su_yellow:return 9;
			case R.string.su_aerial_lost:return 42;
			case R.string.su_fk_foul_lost:return 29;
			case R.string.su_blocked_scoring_att:return 13;
			case R.string.su_ontarget_scoring_att:return 20;
			case R.string.su_post_scoring_att:return 4;
			case R.string.su_total_scoring_att:return 28;
			case R.string.su_goals:return 9;
			case R.string.su_possession_percentage:return 90;
			case R.string.su_won_corners:return 15;
			case R.string.su_total_offside:return 10;
			case R.string.su_won_contest:return 26;
			case R.string.su_total_pass:return 800;
			case R.string.su_total_throws:return 60;
			case R.string.su_total_tackle:return 35;
			case R.string.su_penalty_save:return 3;
			case R.string.su_att_pen_goal:return 3;
			case R.string.su_shot_off_target:return 14;
			case R.string.su_rating:return 90;
			case R.string.su_att_goal_high_centre:return 3;
			case R.string.su_att_goal_high_left:return 4;
			case R.string.su_att_goal_high_right:return 3;
			case R.string.su_att_goal_low_centre:return 5;
			case R.string.su_att_goal_low_left:return 4;
			case R.string.su_att_goal_low_right:return 5;
			case R.string.su_att_miss_high:return 6;
			case R.string.su_att_miss_high_left:return 5;
			case R.string.su_att_miss_high_right:return 5;
			case R.string.su_att_miss_left:return 7;
			case R.string.su_att_miss_right:return 7;
			case R.string.su_att_post_high:return 3;
			case R.string.su_att_post_left:return 3;
			case R.string.su_att_post_right:return 3;
			case R.string.su_att_sv_high_centre:return 4;
			case R.string.su_att_sv_high_left:return 4;
			case R.string.su_att_sv_high_right:return 4;
			case R.string.su_att_sv_low_centre:return 7;
			case R.string.su_att_sv_low_left:return 5;
			case R.string.su_att_sv_low_right:return 5;
		}
		return 100;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,	boolean isLastChild, View v, ViewGroup parent) {
		Context c = parent.getContext();
		if (v==null) {
			LayoutInflater inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflator.inflate(R.layout.match_summary_list_item,null);
		}
		try {
			// A null child makes the first getString throw. The outer catch prints the trace and
			// returns the view as it was.
			JSONObject data = (JSONObject) getChild(groupPosition,childPosition);
 			// The key selects a su_ string in the app package. The same resource id drives
 			// getMaxValue and the rating special case below.
 			int row = c.getResources().getIdentifier("su_"+data.getString("clave"), "string", "com.zennoria.soccer");
			((TextView)v.findViewById(R.id.msDato)).setText(row);
			TextView t1=(TextView)v.findViewById(R.id.msBarraValor1);
			TextView t2=(TextView)v.findViewById(R.id.msBarraValor2);
			t1.setText(data.getString("valor_1").replace('.', ','));
			t2.setText(data.getString("valor_2").replace('.', ','));
			try {
				// Removes every non-digit, so "5.8" becomes 58 and "60%" becomes 60; a value with
				// no digits counts as 0.
				int v1 = Integer.valueOf("0"+data.getString("valor_1").replaceAll("[^0-9]", ""));
				int v2 = Integer.valueOf("0"+data.getString("valor_2").replaceAll("[^0-9]", ""));
				// A one-digit rating such as "7" is scaled to 70, so it is measured on the same
				// scale as two-digit ratings against the maximum of 90.
				if (row == R.string.su_rating && v1 < 10) v1*=10;
				if (row == R.string.su_rating && v2 < 10) v2*=10;
				int max = getMaxValue(row);
				// Percent of the maximum, capped at 100 and rounded down by integer division.
				// Example: 400 passes against 800 give 50, and 900 give 100.
				int g1 = (v1 >= max ? 100 : (v1*100/max));
				int g2 = (v2 >= max ? 100 : (v2*100/max));
				View gf1 = v.findViewById(R.id.msBarraGrafico1);
				View gf2 = v.findViewById(R.id.msBarraGrafico2);
				// The graph view gets weight 100-g and the fill view gets g, so the two always add
				// up to 100.
				gf1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,100-g1));
				v.findViewById(R.id.msBarraFill1).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,g1));
				gf2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,100-g2));
				v.findViewById(R.id.msBarraFill2).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,g2));
				// Values at 90 percent or more of the maximum turn the graph red.
				gf1.setBackgroundColor((g1 >= 90 ? Color.RED : SoccerUtils.getThemeColor(c, R.attr.dato_1)));
				gf2.setBackgroundColor((g2 >= 90 ? Color.RED : SoccerUtils.getThemeColor(c, R.attr.dato_2)));
				// The larger value keeps the normal text colour and the smaller one is dimmed; on
				// a tie both stay normal.
				t1.setTextColor(SoccerUtils.getThemeColor(c, (g1 >= g2 ? R.attr.default_textcolor : R.attr.default_tertiary)));
				t2.setTextColor(SoccerUtils.getThemeColor(c, (g2 >= g1 ? R.attr.default_textcolor : R.attr.default_tertiary)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			v.findViewById(R.id.imSeparador).setVisibility(isLastChild?View.GONE:View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		try {
			// 0 when data is null or the group has no "d" array.
			size=data.getJSONObject(groupPosition).getJSONArray("d").length();
		} catch(Exception e) {
			
		}
		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		JSONObject obj=null;
		try {
			// null when data is null or the index is out of range.
			obj=data.getJSONObject(groupPosition);
		} catch(Exception e) {
			
		}
		return obj;
	}

	@Override
	public int getGroupCount() {
		int size = 0;
		try {
			// data is null before setData and after clear(), which gives 0 groups.
			size=data.length();
		} catch(Exception e) {
			
		}
		return size;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Uses the same 100000 scale as getChildId.
		return groupPosition*100000;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
		Context c = parent.getContext();
		TextView tv;
		// Centering and side padding are set only when a view is inflated; a recycled view already
		// has them.
		if (v==null) {
			LayoutInflater inflator = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflator.inflate(R.layout.match_average_list_item_header,null);
			tv = (TextView)v.findViewById(R.id.headerText);
			tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			tv.setPadding(0,tv.getPaddingTop(),0,tv.getPaddingBottom());
		} else {
			tv = (TextView)v.findViewById(R.id.headerText);
		}
		// Codes g, a, d and p become upper-case localized titles. Any other code is shown as it
		// is, and a missing "c" gives an empty string.
		String text=((JSONObject)getGroup(groupPosition)).optString("c");
		int res = 0;
		if (text.equals("g")) res=R.string.settings_general;
		else if (text.equals("a")) res=R.string.title_offensive;
		else if (text.equals("d")) res=R.string.title_defensive;
		else if (text.equals("p")) res=R.string.title_passing;
		if (res!=0) text=c.getString(res).toUpperCase();
		
		tv.setText(text);
		// No top separator above the first group.
		v.findViewById(R.id.headerTopSep).setVisibility(groupPosition==0?View.GONE:View.VISIBLE);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are for display only.
		return false;
	}

}
