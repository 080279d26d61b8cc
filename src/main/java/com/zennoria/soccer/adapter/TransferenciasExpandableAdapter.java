/*
 * Adapts date-grouped transfer data to an ExpandableListView, with an optional text filter over
 * team and player names. Data is a JSONArray of groups, each holding a date string "d" and a row
 * array "t". setData stores the array and re-runs any active filter, while filter builds a second
 * array with the same shape that holds only matching rows. The getters read from whichever array
 * getData selects, so every count, item and view follows the current filter state. Child views
 * fill a recycled transfer row layout from the row's fields, and group views show the formatted
 * date.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferenciasExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Hash of the last array given to setData; zero means nothing has been stored yet.
	 */
	private int dataHash = 0;
	private JSONArray data;
	/**
	 * Subset of data in the same group shape, or null when no group has a matching row.
	 */
	private JSONArray filtered;
	/**
	 * Active filter text; null means no filter, and getData then returns the full data.
	 */
	private String filter;

	/**
	 * Skips all work when the new array has the same hash as the stored one. With a filter active,
	 * the filter is cleared before filter is called again, because filter does nothing when the
	 * text equals the current filter.
	 */
	public void setData(final ExpandableListView activityList, final JSONArray activityItem) {
		final int hash = activityItem.hashCode();
		if (dataHash == 0 || hash != dataHash) {
			dataHash = hash;
			data = activityItem;
			if (filter == null) {
				notifyDataSetChanged();
			} else {
				String temp = filter;
				filter = null;
				filter(activityList, temp);
			}
		}
	}

	/**
	 * Matches at the start of the subject or at the start of any word after a space, e.g. "real
	 * madrid" matches "mad" but not "adr".
	 */
	private boolean matches(String subject, String filter) {
		return subject.startsWith(filter) || subject.contains(" " + filter);
	}

	/**
	 * An empty or null filter restores the full data and expands the groups. Any other new text
	 * rebuilds filtered by scanning every row, then refreshes the list, expands every group and
	 * scrolls to the top.
	 */
	public void filter(ExpandableListView activityList, String newFilter) {
		if (newFilter == null || newFilter.equals("")) {
			filtered = null;

			// Notifies only when a filter was active, since the visible data is otherwise
			// unchanged.
			if (filter != null) {
				notifyDataSetChanged();
			}
			filter = null;

			for (int i = 0; i < getGroupCount() - 1; i++) {
				activityList.expandGroup(i);
			}
			activityList.setSelectedGroup(0);
		} else {
			if (!newFilter.equals(filter)) {
				filter = newFilter;
				try {
					JSONArray tmp = new JSONArray();

					// Cleared first so that a filter matching no row leaves filtered null and
					// getGroupCount returns zero.
					filtered = null;

					for (int d = 0; d < data.length(); d++) {
						JSONArray t = data.getJSONObject(d).getJSONArray("t");
						for (int i = 0; i < t.length(); i++) {
							JSONObject row = t.getJSONObject(i);
							if (matches(row.optString("tn1").toLowerCase(), filter)
									|| matches(row.optString("tn2").toLowerCase(), filter)
									|| matches(row.optString("pn").toLowerCase(), filter)) {
								tmp.put(row);
							}
						}

						// Groups with no matching row are dropped, and tmp is replaced only after
						// it has been stored, so each kept group owns its own row array.
						if (tmp.length() > 0) {
							JSONObject tmp2 = new JSONObject();
							tmp2.put("d", data.getJSONObject(d).getString("d"));
							tmp2.put("t", tmp);
							if (filtered == null) {
								filtered = new JSONArray();
							}
							filtered.put(tmp2);
							tmp = new JSONArray();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				notifyDataSetChanged();

				for (int i = 0; i < getGroupCount(); i++) {
					activityList.expandGroup(i);
				}
				activityList.setSelectedGroup(0);
			}
		}
	}

	/**
	 * With a filter set this can be null, so callers guard with a null check or catch the
	 * exception.
	 */
	private JSONArray getData() {
		return filter == null ? data : filtered;
	}

	/**
	 * Returns null when the position or the JSON structure is invalid.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		JSONObject tmp = null;
		try {
			tmp = getData().getJSONObject(groupPosition).getJSONArray("t").getJSONObject(childPosition);
		} catch (Exception e) {
		}
		return tmp;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Hides the image when flagId returns no resource (zero or less).
	 */
	private void setFlagImage(Context context, ImageView image, String imageCode) {
		int flag = SoccerUtils.flagId(context, imageCode);
		image.setImageResource(flag);
		image.setVisibility(flag > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The keywords "noteam" and "suspended" are shown as localized strings, other text as it is,
	 * and an empty name hides the view.
	 */
	private void setTeamName(View view, String text) {
		if (text.equals("")) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			int resId = 0;

			if (text.equals("noteam")) {
				resId = R.string.noteam;
			} else if (text.equals("suspended")) {
				resId = R.string.suspended;
			}

			if (resId != 0) {
				((TextView) view).setText(resId);
			} else {
				((TextView) view).setText(text);
			}
		}
	}

	private void setSeasonName(View view, String text) {
		if (text.equals("")) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			((TextView) view).setText(text);
		}
	}

	/**
	 * Only exact "free" is matched on the raw text. The other keywords are matched after
	 * lowercasing and stripping everything but a-z and underscore, e.g. "End of loan" becomes
	 * "endofloan". Empty text, "-" and "unknown" hide the view.
	 */
	private void setPrice(View view, String text) {
		int resId = 0;
		if (!text.equals("")) {
			String keyword = text.toLowerCase().replaceAll("[^a-z_]", "");

			if (text.equals("free")) {
				resId = R.string.free;
			} else if (keyword.equals("unknown")) {
				resId = R.string.unknown;
			} else if (keyword.equals("loan")) {
				resId = R.string.loan;
			} else if (keyword.equals("endofloan")) {
				resId = R.string.endloan;
			}
		}

		if (text.equals("") || text.equals("-") || resId == R.string.unknown) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			if (resId != 0) {
				((TextView) view).setText(resId);
			} else {
				((TextView) view).setText(text);
			}
		}
	}

	/**
	 * Every view is set on each call, including visibility, because convertView may be a recycled
	 * row that still shows another transfer.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Context context = parent.getContext();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transferencia_list_item, null);
		}

		JSONObject row = (JSONObject) getChild(groupPosition, childPosition);

		((TextView) convertView.findViewById(R.id.transJugador)).setText(row.optString("pn"));
		((TextView) convertView.findViewById(R.id.transJugadorPosicion)).setText(row.optString("pos"));
		((TextView) convertView.findViewById(R.id.transJugadorEdad)).setText(row.optString("age"));
		((TextView) convertView.findViewById(R.id.transJugadorMV)).setText(row.optString("mv"));

		setTeamName(convertView.findViewById(R.id.transEquipo1), row.optString("tn1"));
		setTeamName(convertView.findViewById(R.id.transEquipo2), row.optString("tn2"));

		SoccerUtils.setImageViewTrasnferTeamPicture(
				(ImageView) convertView.findViewById(R.id.transEscudo1), row.optInt("t1"), false);
		SoccerUtils.setImageViewTrasnferTeamPicture(
				(ImageView) convertView.findViewById(R.id.transEscudo2), row.optInt("t2"), false);

		((ImageView) convertView.findViewById(R.id.transTypeIndicator)).setImageResource(SoccerUtils
				.getThemeResource(
						context,
						row.optString("ic2").equals("") ? R.attr.transferenciaOff : R.attr.transferenciaOn));

		TextView precio = (TextView) convertView.findViewById(R.id.transPrecio);
		// With no "ic2" value the row uses the off indicator and hides the price.
		if (row.optString("ic2").equals("")) {
			precio.setVisibility(View.GONE);
		} else {
			String precioBruto = row.optString("pr");
			setPrice(precio, precioBruto);
			// Text such as "1.500.000 EUR" (13 characters, ending in " EUR") counts as large and
			// gets the highlight colour.
			boolean esGrande = precioBruto.endsWith(" EUR") && precioBruto.length() >= 13;
			precio.setTextColor(SoccerUtils.getThemeColor(parent.getContext(), esGrande ? R.attr.trans_highlight
					: R.attr.trans_on));
			if (esGrande && precioBruto.length() > 13) {
			} else {
			}
			precio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		}

		setSeasonName(convertView.findViewById(R.id.transNombreLiga1), row.optString("sn1").trim());
		setSeasonName(convertView.findViewById(R.id.transNombreLiga2), row.optString("sn2").trim());

		setFlagImage(context, (ImageView) convertView.findViewById(R.id.transPaisLiga1), row.optString("ic1"));
		setFlagImage(context, (ImageView) convertView.findViewById(R.id.transPaisLiga2), row.optString("ic2"));

		// "ics" holds one or two codes separated by "|". The first fills the first player flag and
		// any later code fills the second.
		String[] t = row.optString("ics").split("\\|");
		for (int i = 0; i < t.length; i++) {
			setFlagImage(context, (ImageView) convertView.findViewById(i == 0 ? R.id.transJugadorPais1
					: R.id.transJugadorPais2), t[i]);
		}

		// Hides flag views that got no code on this call, so flags left from a recycled row are
		// not shown.
		if (t.length < 1) {
			convertView.findViewById(R.id.transJugadorPais1).setVisibility(View.GONE);
			convertView.findViewById(R.id.transJugadorPais2).setVisibility(View.GONE);
		} else if (t.length < 2) {
			convertView.findViewById(R.id.transJugadorPais2).setVisibility(View.GONE);
		}

		// The separator is hidden under the last child of each group.
		convertView.findViewById(R.id.itemSeparator).setVisibility(isLastChild ? View.GONE : View.VISIBLE);

		return convertView;
	}

	/**
	 * Returns zero instead of throwing for an invalid group or a null data set.
	 */
	public int getChildrenCount(int groupPosition) {
		int tmp = 0;
		try {
			tmp = getData().getJSONObject(groupPosition).getJSONArray("t").length();
		} catch (Exception e) {
		}
		return tmp;
	}

	public Object getGroup(int groupPosition) {
		JSONObject tmp = null;
		try {
			tmp = getData().getJSONObject(groupPosition);
		} catch (Exception e) {
		}
		return tmp;
	}

	public int getGroupCount() {
		return getData() == null ? 0 : getData().length();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The header shows the group's "d" value as an uppercase long date, indented by 30 dp. The top
	 * separator is hidden only for the first group.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.common_list_item_header, null);
		}
		JSONObject groupItem = (JSONObject) getGroup(groupPosition);

		final TextView headerText = (TextView) convertView.findViewById(R.id.headerText);

		SoccerDateUtil sdu = new SoccerDateUtil(parent.getContext());
		headerText.setText(sdu.dateLong(groupItem.optString("d")).toUpperCase());
		headerText.setPadding(
				SoccerUtils.pixelsFromDp(parent.getContext().getResources(), 30), 0, 0, 0);

		View headerSeparator = convertView.findViewById(R.id.headerSeparatorTop);
		headerSeparator.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Only rows with a positive "xid" can be selected; a missing row counts as not selectable.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		JSONObject tmp = (JSONObject) getChild(groupPosition, childPosition);
		return tmp != null && tmp.optInt("xid") > 0;
	}
}
