/*
 * Feeds a list view with a match's event timeline built from JSON. addAll expands the raw events
 * into display rows, and getItem places them between synthetic rows: a header first, an optional
 * finished row, then a start row and a prediction row at the end. getView inflates or reuses one
 * of five layouts, chosen by each row's "pos" value. The context is cast to MatchInfo throughout;
 * it supplies the match object, its "estado" and the extra data, and it receives the inflated
 * header. Hashes of the input let addAll and notifyDataSetChanged skip rebuilding and redrawing
 * when nothing changed.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchEventsAdapter extends BaseAdapter {

	/**
	 * Must be a MatchInfo, since getOffset, addAll and getView cast it without checking.
	 */
	private Context context;
	/**
	 * Holds the display rows built by addAll, not the raw events; while it is null, getCount
	 * returns 0 without touching the context.
	 */
	private JSONArray items;
	/**
	 * Copied from MatchInfo on each addAll; getView reads its "predict" array for the last row.
	 */
	private JSONObject evextra;
	/**
	 * Hash of the input that addAll last rebuilt from; lastHash is the matching guard for
	 * notifyDataSetChanged.
	 */
	private int itemsHash = 0;
	private int lastHash = 0;
	
	public MatchEventsAdapter(Context context) {
		super();
		this.context = context;
	}

	public void clear() {
    	// getCount still works after this because it checks items before reaching the context.
    	context = null;
        items = null;
	}
	
	public void addEvents(JSONArray eventdata) {
		this.addAll(eventdata);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		// With estado 1 and 5 items there are 9 rows: header, finish, 5 events, start and extra;
		// otherwise there are 8.
		return items == null ? 0 : items.length() + getOffset();
	}

	// One more row (the "finish" item) when the match estado is 1
	private int getOffset() {
		return ((MatchInfo) context).getMatch().optInt("estado") == 1 ? 4 : 3;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject item = null;
		try {
			// For estado 1 with 5 items, 0 is the header, 1 is finish, 2 to 6 are items[0..4], 7
			// is start and 8 is extra; otherwise position 1 is items[0] and every later row moves
			// up one. Synthetic rows are new objects on each call, while event rows are the stored
			// JSONObjects.
			switch (position) {
			case 0:
				item = new JSONObject();
				item.put("pos", 0);
				item.put("accion", "header");
				return item;
			case 1:
				if (getOffset() == 4) {
					item = new JSONObject();
					item.put("pos", 3);
					item.put("accion", "finish");
					item.put("minuto", "");
					item.put("resultado", "");
					item.put("id_jugador_1", 0);
					item.put("jugador_1", context.getResources().getString(R.string.match_finished));
				} else if (items.length() > 0) {
					item = items.getJSONObject(0);
				}
				// With no finish row and no items, case 1 falls through to default, where position
				// 1 equals getCount() - 2 and so becomes the start row.
				if (null != item) return item;
			default:
				if (position == getCount() - 2) {
					item = new JSONObject();
				    item.put("pos", 3);
					item.put("accion", "start");
					item.put("minuto", "");
					item.put("resultado", "");
					item.put("id_jugador_1", 0);
					String horainicio = ((MatchInfo) context).getMatch().optString("inicio_local");
					item.put("jugador_1", context.getResources().getString(R.string.match_started) + " " + horainicio);
				    return item;
				} else if (position == getCount() - 1) {
					item = new JSONObject();
					item.put("pos", 4);
					item.put("accion", "extra");
					item.put("minuto", "");
					item.put("resultado", "");
					item.put("id_jugador_1", 0);
					item.put("jugador_1", "");
				    return item;
				} else {
					// Offset 4 subtracts 2 and offset 3 subtracts 1, so in both cases the first
					// row after the header and the optional finish row maps to items[0].
					return items.getJSONObject(position - (getOffset() - 2));
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void addAll(JSONArray eventdata) {
		try {
			this.evextra = ((MatchInfo) context).getEvExtra();
			// The hash mixes the raw events, the row offset and evextra, so a change in any of
			// them, such as the match reaching estado 1, forces a rebuild; a null evextra throws
			// here, and the catch leaves items untouched.
			int dataHash = (eventdata.toString() + getOffset()).hashCode() + evextra.toString().hashCode();
			if (null == items || itemsHash != dataHash) {
				// The hash is stored before the loop, so if one event fails to parse, the rows
				// built so far remain and the same input is not rebuilt on later calls.
				itemsHash = dataHash;
				items = new JSONArray();
				for (int i = 0; i < eventdata.length(); i++) {
					JSONObject event = eventdata.getJSONObject(i);
					String accion = event.getString("accion");

					// nombre and id_jugador are written into the caller's event objects, so the
					// input array is changed as well as copied into items.
					event.put("nombre", event.getString("jugador_1"));
					event.put("id_jugador", event.optInt("id_jugador_1"));

					// A goal gets a separate assist row only when a second player is named and has
					// a different id from the scorer; the assist copies the goal with the score
					// cleared and follows it.
					if (accion.equals("goal") && !event.getString("jugador_2").trim().equals("") && event.getInt("id_jugador_1") != event.getInt("id_jugador_2")) {
						JSONObject assist = new JSONObject(event.toString());
						assist.put("resultado", "");
						assist.put("accion", "assist");
						assist.put("nombre", event.getString("jugador_2"));
						assist.put("id_jugador", event.optInt("id_jugador_2"));
						
						items.put(event);
						items.put(assist);
					} else {
						if (accion.equals("subst")) {
							// A substitution becomes two rows: an "in" copy for jugador_2, placed
							// just before the original subst row, which getPlayerSummary relies on
							// when it reads position + 1.
							JSONObject subsin = new JSONObject(event.toString());
							subsin.put("accion", "in");
							subsin.put("nombre", event.getString("jugador_2"));
							subsin.put("id_jugador", event.optInt("id_jugador_2"));
							items.put(subsin);
						}
						
						items.put(event);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Unlike addAll, this counts a null evextra as 0 instead of failing on it.
		int dataHash = (items.toString() + getOffset()).hashCode() + (null == evextra ? 0 : evextra.toString().hashCode());
		// A zero lastHash means nothing has been shown yet, so the first call always notifies;
		// later calls notify only when items, the offset or evextra changed.
		if (0 == lastHash || lastHash != dataHash) {
			lastHash = dataHash;
			super.notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		// Covers the pos values 0 to 4 that getView handles: 0 is the header, 1 and 2 are event
		// rows, 3 is start or finish and 4 is the prediction row.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		// pos is read as a string and then parsed, so it can be stored either as a number or as a
		// numeric string.
		return Integer.valueOf(getItem(position).optString("pos"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject data = getItem(position);
		View v = null;
		int type = getItemViewType(position);
		LayoutInflater inflater = null;
		// Reuse needs the tag that getView sets at its end to equal this row's type; otherwise the
		// non-null inflater tells each branch to build a fresh layout.
		if (null != convertView && null != convertView.getTag() && convertView.getTag().toString().equals("" + type)) {
			// convertView already has this type's layout and is reused
		} else {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		switch (type) {
		case 0:
			if (null != inflater) {
				// Each new header view is handed to MatchInfo to fill in; a reused header is
				// returned unchanged because it already carries its tag.
				v = inflater.inflate(R.layout.match_header, null);
				((MatchInfo) context).setMatchHeader(v);
			} else {
				return convertView;
			}
			break;
		case 3:
			if (null != inflater) {
				v = inflater.inflate(R.layout.events3_list_item, null);
			} else {
				v = convertView;
			}
			((TextView) v.findViewById(R.id.text)).setText(data.optString("jugador_1").toUpperCase());
			// The separator under the start row is hidden because only the prediction row follows
			// it.
			v.findViewById(R.id.imSeparador).setVisibility(position == getCount() - 2 ? View.GONE : View.VISIBLE);
			break;
		case 4:
			if (null != inflater) {
				v = inflater.inflate(R.layout.events_extra_list_item, null);
			} else {
				v = convertView;
			}
			try {
				boolean showSection = false;
				if (evextra.getJSONArray("predict").length() == 0) {
					v.findViewById(R.id.exInitialPredictionContainer).setVisibility(View.GONE);
					v.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.GONE);
				} else {
					// Inicial
					v.findViewById(R.id.exInitialPredictionContainer).setVisibility(View.VISIBLE);
					ViewGroup pred = (ViewGroup) v.findViewById(R.id.exInitialPrediction);
					// Each prediction is a string of up to three ";"-separated numbers, and each
					// number becomes the label and the layout weight of one child, so "50;30;20"
					// gives widths of 50%, 30% and 20%.
					String[] percents = evextra.getJSONArray("predict").getString(0).split(";", 3);
					for (int i = 0; i < percents.length; i++) {
						View vv = pred.getChildAt(i);
						((TextView) vv).setText(percents[i] + "%");
						vv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, Float.parseFloat(percents[i])));
					}
					showSection = true;

					// The current prediction is shown only when a second entry exists.
					if (evextra.getJSONArray("predict").length() == 1) {
						v.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.GONE);
					} else {
						v.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.VISIBLE);
						pred = (ViewGroup) v.findViewById(R.id.exCurrentPrediction);
						percents = evextra.getJSONArray("predict").getString(1).split(";", 3);
						for (int i = 0; i < percents.length; i++) {
							View vv = pred.getChildAt(i);
							((TextView) vv).setText(percents[i] + "%");
							vv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, Float.parseFloat(percents[i])));
						}
					}
				}
				
				// The extra row is hidden when there is no prediction and shown again when there is
				// one; any parsing error also hides it.
				v.setVisibility(showSection ? View.VISIBLE : View.GONE);
			} catch (Exception e) {
				// A missing evextra or "predict" array, or a part that is not a number, ends here
				// and hides the row.
				if (Application.debug) e.printStackTrace();
				v.setVisibility(View.GONE);
			}
			break;
		case 1:
		case 2:
			Resources res = context.getResources();
			if (null != inflater) {
				v = inflater.inflate(type == 1 ? R.layout.events1_list_item : R.layout.events2_list_item, null);
			} else {
				v = convertView;
			}
			String act = data.optString("accion");
			String resultado = data.optString("resultado");
			TextView tv = (TextView) v.findViewById(R.id.eventoResultado); 
			if (resultado.equals("")) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				SpannableStringBuilder sb = new SpannableStringBuilder(resultado);            
	            StyleSpan bold = new StyleSpan(Typeface.BOLD); 
	            int pos = resultado.indexOf('-');
	            // For a score of "2-1", type 1 bolds the "2" before the dash and type 2 bolds the
	            // "1" after it; a dash at index 0, or no dash, leaves the score plain.
	            if (pos>0)
	            	sb.setSpan(bold, type == 1 ? 0 : pos+1, type == 1 ? pos : resultado.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
	            ((SCTextView) tv).setNoConvertText(sb);
			}
			TextView evmin = (TextView) v.findViewById(R.id.eventoMinuto);
			// A minute of "45" shows as "45'"; the penalty shootout rows below overwrite it with
			// "Pen".
			evmin.setText(data.optString("minuto").equals("") ? "" : (data.optString("minuto")+"'"));
			tv = (TextView) v.findViewById(R.id.eventoJugador); 
			// in and assist rows are copies whose own player is jugador_2.
			if (act.equals("in") || act.equals("assist")) {
				tv.setText(data.optString("jugador_2"));
			} else {
				tv.setText(data.optString("jugador_1"));
			}
				
			tv = (TextView) v.findViewById(R.id.eventoExtra);
			tv.setVisibility(View.GONE);
			boolean isgk = false;
			int dorsal = -1;
			// Start and finish rows never get extra text, and the field starts hidden so that a
			// reused view drops its old text.
			if (!act.equals("start") && !act.equals("finish")) {
				tv.setText("");
				String txt = data.optString("extra").trim();
				if (!txt.equals("") && !txt.equals("null")) {
					if (act.equals("subst")) {
						// For substitutions, any extra value other than hadyellow shows the
						// injured text.
						tv.setText(txt.equals("hadyellow") ? R.string.ev_hadyellow : R.string.ev_injured);
						tv.setVisibility(View.VISIBLE);
					} else
					if (act.equals("yellow") || act.equals("red") || act.equals("secondyellow")) {
						tv.setText(txt);
						tv.setVisibility(View.VISIBLE);
					}
				}
				txt = data.optString("extra_2").trim();
				if (!txt.equals("") && !txt.equals("null")) {
					// Text already set from extra is kept and joined to the extra_2 value with " -
					// ".
					Boolean has = !tv.getText().toString().equals("");
					String[] extra = null;
					// extra_2 holds fields separated by "|"; the substituted player's values come
					// at indexes 0 and 2 and the incoming player's at indexes 1 and 3. A row whose
					// fields are missing, as with a value without "|", adds nothing.
					if (txt.contains("|"))
						extra = txt.split("\\|");
					else
						extra = new String[]{};
					// For "GK|DF|1|9", the subst row shows GK with shirt 1 and isgk true, and its
					// in row shows DF with shirt 9; String.split drops trailing empty fields, so
					// "GK|" yields one field and the in row gets nothing.
					if (act.equals("subst") && extra.length > 0) {
						if (!extra[0].equals("")) {
							String pr = has ? tv.getText() + " - " : "";
							tv.setText(pr + extra[0]);
							tv.setVisibility(View.VISIBLE);
						}
						if (extra.length >= 4)
							dorsal = Integer.valueOf(extra[2]); 
						isgk = extra[0].equals("GK");
					} else
					if (act.equals("in") && extra.length > 1) {
						if (!extra[1].equals("")) {
							String pr = has ? tv.getText() + " - " : "";
							tv.setText(pr + extra[1]);
							tv.setVisibility(View.VISIBLE);
						}
						if (extra.length >= 4)
							dorsal = Integer.valueOf(extra[3]); 
						isgk = extra[1].equals("GK");
					} else
					if ((act.equals("goal") || act.equals("penalty-goal")) && extra.length > 0) {
						// The count replaces "#" in the singular string when it is "1" and in the
						// plural one otherwise; assists do the same with the second field.
						tv.setText(res.getString(extra[0].equals("1") ? R.string.ev_goalinseason : R.string.ev_goalsinseason)
								.replace("#", extra[0]));
						tv.setVisibility(View.VISIBLE);
					} else
					if (act.equals("assist") && extra.length > 1) {
						tv.setText(res.getString(extra[1].equals("1") ? R.string.ev_assistinseason : R.string.ev_assistsinseason)
								.replace("#", extra[1]));
						tv.setVisibility(View.VISIBLE);
					}
				} else if (act.equals("owngoal")) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(R.string.notify_player_owngoal);
				}
			}

			tv = (TextView) v.findViewById(R.id.eventoCamiseta); 
			// The shirt number shows only when an extra_2 with four fields set it; incoming
			// players get it in bold.
			tv.setVisibility(dorsal < 0 ? View.GONE : View.VISIBLE);
			if (dorsal >= 0) {
				tv.setText(dorsal + "");
				((SCTextView) tv).setTypefaceStyle(act.equals("in") ? Typeface.BOLD : Typeface.NORMAL);
			}
			
			ImageView evimg = (ImageView)v.findViewById(R.id.eventoAccion);
			if (act.equals("start")) {
				evimg.setImageResource(R.drawable.ic_ev_referee);
			} else if (act.equals("finish")) {
				evimg.setImageResource(R.drawable.ic_ev_referee);
			} else if (act.equals("goal")) {
				evimg.setImageResource(R.drawable.ic_ev_goal);
			} else if (act.equals("subst")) {
				// This compares "injured" exactly and untrimmed, unlike the trimmed checks above.
				evimg.setImageResource(data.optString("extra").equals("injured") ? R.drawable.ic_ev_injured : R.drawable.ic_ev_out);
			} else if (act.equals("in")) {
				evimg.setImageResource(R.drawable.ic_ev_in);
			} else if (act.equals("assist")) {
				evimg.setImageResource(R.drawable.ic_ev_shot);
			} else if (act.equals("yellow")) {
				evimg.setImageResource(R.drawable.ic_ev_yellow);
			} else if (act.equals("secondyellow")) {
				evimg.setImageResource(R.drawable.ic_ev_yellow_red);
			} else if (act.equals("red")) {
				evimg.setImageResource(R.drawable.ic_ev_red);
			} else if (act.equals("owngoal")) {
				evimg.setImageResource(R.drawable.ic_ev_owngoal);
			} else if (act.equals("penalty-goal")) {
				evimg.setImageResource(R.drawable.ic_ev_penalty);
			} else if (act.equals("penalty-missed")) {
				evimg.setImageResource(R.drawable.ic_ev_penaltymissed);
			} else if (act.equals("penaltyshootout-scored")) {
				evimg.setImageResource(R.drawable.ic_ev_penalty);
				evmin.setText("Pen");
			} else if (act.equals("penaltyshootout-missed")) {
				evimg.setImageResource(R.drawable.ic_ev_penaltymissed);
				evmin.setText("Pen");
			} else if (act.equals("penaltyshootout-saved")) {
				evimg.setImageResource(R.drawable.ic_ev_penaltysaved);
				evmin.setText("Pen");
			}
				
			View vsu = v.findViewById(R.id.eventoSumarioJugador);
			try {
				// Entries look like "G|3": a letter that picks the bar eventoSjBarra plus that
				// letter, and an integer weight. With ["G|3","P|1"], bars G and P share the width
				// 3:1 and A and D are hidden.
				JSONArray su = getPlayerSummary(act, position);
				if (null != su && su.length() != 0) {
					vsu.setVisibility(View.VISIBLE);
					int h = SoccerUtils.pixelsFromDp(res, 8);
					String apddone = "";
					for (int i = 0; i < su.length(); i++) {
						String[] dsu = su.getString(i).split("\\|");
						View bar = vsu.findViewById(res.getIdentifier("eventoSjBarra" + dsu[0], "id", "com.zennoria.soccer"));
						bar.setVisibility(View.VISIBLE);
						bar.setLayoutParams(new LinearLayout.LayoutParams(0, h, Integer.valueOf(dsu[1])));
						apddone += dsu[0];
					}
					String[] apd = new String[]{"G", "A", "P", "D"};
					if (apddone.length() < apd.length) {
						for (int i = 0; i < apd.length; i++) {
							if (!apddone.contains(apd[i])) {
								vsu.findViewById(res.getIdentifier("eventoSjBarra" + apd[i], "id", "com.zennoria.soccer")).setVisibility(View.GONE);
							}
						}
					}
					View sgk = vsu.findViewById(R.id.eventoSjG);
					// The goalkeeper label and the A label swap only when the goalkeeper flag
					// differs from what the view shows, which corrects a reused view.
					if (isgk != (sgk.getVisibility() == View.VISIBLE)) {
						sgk.setVisibility(isgk ? View.VISIBLE : View.GONE);
						vsu.findViewById(R.id.eventoSjA).setVisibility(isgk ? View.GONE : View.VISIBLE);
					}
				} else {
					vsu.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			
			String url = data.optString("vurl");
			vsu = v.findViewById(R.id.eventoVideo);
			// The video URL is stored as the view's tag.
			if (!url.equals("")) {
				vsu.setVisibility(View.VISIBLE);
				vsu.setTag(url); 
			} else {
				vsu.setVisibility(View.GONE);
			}
			
			// The last event row, just above start, has no bottom separator; only position 1 gets
			// the top one, and that is an event row only when there is no finish row.
			v.findViewById(R.id.imSeparador).setVisibility(position == getCount() - 3 ? View.GONE : View.VISIBLE);
			v.findViewById(R.id.imSeparadorTop).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			break;
		}
		if (null != v) {
			// Tagging the view with its type lets the reuse check at the top of getView match it
			// later.
			v.setTag(type + "");
		}
		return v;
	}
	
	private JSONArray getPlayerSummary(String act, int position) {
		try {
			// Only substitution rows have a summary: a subst row uses its own psu[0], while an in
			// row reads psu[1] from the subst row that addAll placed right after it. Any other
			// action, or a missing psu, gives null.
			if (act.equals("subst")) {
				return getItem(position).getJSONArray("psu").getJSONArray(0);
			} else if (act.equals("in")) {
				return getItem(position+1).getJSONArray("psu").getJSONArray(1);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
}
