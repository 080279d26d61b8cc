/*
 * Shows the user's bookmarks as an expandable list with three groups: teams, players and seasons.
 * syncBookmarks reads the JSON array stored under the "bookmarks" config key. addAll then sorts
 * each entry by name into its group and adds a grey placeholder row to any group that is empty.
 * The child and group views are built from that data. BookmarksScrollListener records the scroll
 * state, so pictures are handled differently while flinging and the rows are redrawn once the
 * fling stops. hasChanged compares the stored string with the current config, so a caller can tell
 * when a new sync is needed.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.item.BookmarksItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksExpandableAdapter extends SoccerExpandableAdapter {
	private Resources res;
	private String bookmarks;
	private ExpandableListView parent;
	/**
	 * Last state reported by BookmarksScrollListener; 0 is SCROLL_STATE_IDLE.
	 */
	private int scrolling = 0;
	private SharedPreferences preferences;

	/**
	 * These indices follow the order in which addAll puts the three arrays into data.
	 */
	private final int GROUP_TEAMS = 0;
	private final int GROUP_PLAYERS = 1;
	private final int GROUP_SEASONS = 2;
	
	/**
	 * The context must be a SoccerFragmentActivity, or the preferences cast throws. Setting
	 * firstLoad again makes the next sync expand every group.
	 */
	@Override
	public void initialize(Context context) {
		super.initialize(context);
		res = context.getResources();
		fieldId = "tid";
		preferences = ((SoccerFragmentActivity)context).mPreferences;
		firstLoad = true;
		scrolling = 0;
	}

	/**
	 * The scroll listener is attached only when the list view changes, so repeated syncs reuse it.
	 * A missing config value is parsed as "[]", which leaves every group showing its placeholder.
	 * A JSONException is logged and the list is not refreshed.
	 */
	public void syncBookmarks(ExpandableListView parent) {
		if (this.parent != parent) {
			this.parent = parent;
			this.parent.setOnScrollListener(new BookmarksScrollListener());
		}
		try {
			bookmarks = SoccerUtils.getDBU(context).getConfig("bookmarks");
			addAll( new JSONArray(bookmarks==null ? "[]" : bookmarks) );
			if (firstLoad) {
				// Groups are expanded only on the first sync, so groups the user collapsed stay
				// collapsed on later syncs.
				for (int g=0; g<getGroupCount(); g++) parent.expandGroup(g);
			}
			firstLoad=false;
			this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Placeholder rows have "id" 0, and getChildView checks for that to hide the icon, delete
	 * button and bell. Their large tid keys stay apart from the index keys that addAll uses for
	 * real entries.
	 */
	public JSONObject getEmpty(int id, String tipo, int res) throws JSONException {
		JSONObject o = new JSONObject();
		o.put(fieldId, id);
		o.put("tipo", tipo);
		o.put("id", 0);
		o.put("nombre", this.res.getString(res));
		o.put("notifica", "0");
		listItems.put(""+id, new BookmarksItem(o));
		return o;
	}

	/**
	 * Returns the index of the first element whose name is greater than or equal to o's name,
	 * ignoring case, so inserting there keeps the list in ascending order. Example: with [Arsenal,
	 * Chelsea], "betis" sorts after "Arsenal" and not after "Chelsea", so it goes to index 1. If
	 * an entry lacks "nombre", the loop stops and the object is appended.
	 */
	private int findPos(List<JSONObject> lista, JSONObject o) {
		int n;
		try {
			for (n=0; n<lista.size(); n++) {
				if (o.getString("nombre").compareToIgnoreCase(lista.get(n).getString("nombre")) <= 0) return n;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lista.size();
	}
	
	/**
	 * data is rebuilt on every call. Each object's tid is overwritten with its index in the input,
	 * and it is registered in listItems under that index. Entries whose tipo is not team, player
	 * or season are registered but placed in no group. Any exception before the final puts is
	 * logged and leaves data empty.
	 */
	public void addAll(JSONArray result) {
		try {
			data = new JSONArray();
			List<JSONObject> equipos = new ArrayList<JSONObject>();
			List<JSONObject> jugadores = new ArrayList<JSONObject>();
			List<JSONObject> torneos = new ArrayList<JSONObject>();
			for (int i=0; i<result.length(); i++) {
				JSONObject o = result.getJSONObject(i);
				o.put(fieldId, i);
				if (o.getString("tipo").equals("team")) {
					equipos.add(findPos(equipos, o), o);
				} else if (o.getString("tipo").equals("player")) {
					jugadores.add(findPos(jugadores, o), o);
				} else if (o.getString("tipo").equals("season")) {
					torneos.add(findPos(torneos, o), o);
				}
				listItems.put(""+i, new BookmarksItem(o));
			}
			if (equipos.size()==0) equipos.add(getEmpty(10000001, "team", R.string.message_nofollowing_teams));
			if (jugadores.size()==0) jugadores.add(getEmpty(10000002, "player", R.string.message_nofollowing_players));
			if (torneos.size()==0) torneos.add(getEmpty(10000003, "season", R.string.message_nofollowing_seasons));
			
			// The order of these puts sets the group positions used by GROUP_TEAMS, GROUP_PLAYERS
			// and GROUP_SEASONS.
			data.put(new JSONArray(equipos));
			data.put(new JSONArray(jugadores));
			data.put(new JSONArray(torneos));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new row is inflated on every call; convertView is not reused. Season names are stored as
	 * "country,name": the text before the first comma picks the flag and is removed from the
	 * label, so "Spain,Primera" shows a Spain flag and the label "Primera". Team and player
	 * pictures are told whether the list is flinging.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		BookmarksItem bookmarkItem = (BookmarksItem) getChild(groupPosition, childPosition);
		convertView = inflator.inflate(R.layout.bookmarks_list_item, null);
		if (bookmarkItem!=null) {
			int id = Integer.valueOf(bookmarkItem.get("id"));
			String nombre = bookmarkItem.get("nombre");
			ImageView iv = (ImageView) convertView.findViewById(R.id.marcadorIcono);
			TextView tv = (TextView) convertView.findViewById(R.id.marcadorNombre);
			View ivBorrar = convertView.findViewById(R.id.marcadorBorrar);
			ImageView ivNotificar = (ImageView) convertView.findViewById(R.id.marcadorNotificar);
			if (id == 0) {
				iv.setVisibility(View.GONE);
				tv.setTextColor(0xFFCCCCCC);
				ivBorrar.setVisibility(View.GONE);
			} else {
				switch (groupPosition) {
				case GROUP_TEAMS:
					SoccerUtils.setImageViewTeamPicture(iv, null, id, 1, (scrolling==AbsListView.OnScrollListener.SCROLL_STATE_FLING));
					break;
				case GROUP_PLAYERS:
					SoccerUtils.setImageViewPlayerPicture(iv, null, id, (scrolling==AbsListView.OnScrollListener.SCROLL_STATE_FLING));
					break;
				case GROUP_SEASONS:
					String country = bookmarkItem.get("nombre").split(",")[0];
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv.setImageResource(SoccerUtils.flagId(context, country));
					iv.setTag(R.integer.tagImageViewProcessed, 0);
					iv.setTag(R.integer.tagImageViewToProcess, 0);
					nombre = nombre.replaceAll("^[^,]*,", "");	// seleccionamos solo el texto despues de la primera coma
					break;
				}
			}
			
			tv.setText(nombre);

			String notifica = bookmarkItem.get("notifica");
			// The bell is hidden for placeholders and when the notifications_service preference is
			// false (default true). It shows bellOff only when notifica is exactly "0".
			ivNotificar.setVisibility((id!=0 && preferences.getBoolean("notifications_service", true)) ? View.VISIBLE : View.GONE);
			ivNotificar.setImageResource(SoccerUtils.getThemeResource(context, ((notifica!=null && notifica.equals("0"))?R.attr.bellOff:R.attr.bellOn)));
			
			// The group and child positions are tagged on the buttons so their click handlers can
			// find the bookmark.
			ivBorrar.setTag(R.integer.tagGroupPosition, groupPosition);
			ivBorrar.setTag(R.integer.tagChildPosition, childPosition);

			ivNotificar.setTag(R.integer.tagGroupPosition, groupPosition);
			ivNotificar.setTag(R.integer.tagChildPosition, childPosition);

			convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * The header text is upper-cased. The first group has no top separator, and the bottom
	 * separator shows only while the group is expanded.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		convertView = inflator.inflate(R.layout.common_list_item_header, null);
		convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
		convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
		TextView tvHeader = (TextView) convertView.findViewById(R.id.headerText);
		tvHeader.setPadding(SoccerUtils.pixelsFromDp(res, 30), 0, 0, 0);
		switch (groupPosition) {
		case GROUP_TEAMS: tvHeader.setText(R.string.title_teams); break;
		case GROUP_PLAYERS: tvHeader.setText(R.string.title_players); break;
		case GROUP_SEASONS: tvHeader.setText(R.string.title_seasons); break;
		}
		tvHeader.setText(tvHeader.getText().toString().toUpperCase());
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition==GROUP_TEAMS ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(!isExpanded ? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Returns true if the adapter has never synced or the stored string differs from the current
	 * config.
	 */
	public Boolean hasChanged() {
		return (bookmarks == null || !bookmarks.equals(SoccerUtils.getDBU(context).getConfig("bookmarks")));
	}

	private class BookmarksScrollListener implements AbsListView.OnScrollListener {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrolling != scrollState) {
				// Starting a fling cancels pending shield downloads. Only a move from fling
				// straight to idle triggers a redraw, which lets the rows load the pictures that
				// were skipped during the fling.
				if (scrollState == SCROLL_STATE_FLING) 
					SoccerUtils.cancelShieldsDownload();
				if (scrolling == SCROLL_STATE_FLING && scrollState == SCROLL_STATE_IDLE)
					notifyDataSetChanged();
				scrolling = scrollState;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	}
}
