/*
 * Builds the single row that shows a match preview from one JSON object. The row holds recent,
 * home/away and upcoming matches for both sides, a stat comparison, absences, a probability bar,
 * an odds table, a standings table, team cards and venue, coach, referee and TV details. getView
 * rebuilds the layout only when a key differs from the tag on the view it would reuse. That key is
 * the hosting MatchInfo activity's "estado" plus the hash of the JSON text. Toggling the standings
 * between the "positions" and "positionsEx" arrays redraws only that table inside the cached view.
 * Click listeners read ids from view tags and ask the hosting SoccerFragmentActivity to open a
 * team, player or match.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.WDLView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter with exactly one item: all content lives in one tall view built from the preview JSON.
 */
public class MatchesPreviewAdapter extends BaseAdapter {
	/**
	 * Preview data. getView reads most sections with getJSONArray/getString, so a missing key
	 * throws JSONException and stops building at that point.
	 */
	private JSONObject preview;
	/**
	 * Hash of the preview text at the last refresh that was let through. 0 means none is recorded,
	 * which forces the next notifyDataSetChanged through.
	 */
	private int lastHash = 0;
	/**
	 * Last view returned by getView. It is reused when the list passes a null convertView, and it
	 * is the view whose standings table switchPositionsEx redraws in place.
	 */
	private View cachedView = null;
	/**
	 * Selects the "positionsEx" array instead of "positions" for the standings table and changes
	 * how its rows are styled.
	 */
	private Boolean positionsEx = false;
	
	/**
	 * No refresh is triggered here; the first getView builds the content.
	 */
	public MatchesPreviewAdapter(JSONObject preview) {
		this.preview = preview;
	}
	
	/**
	 * The refresh is still suppressed by notifyDataSetChanged if the new object serialises to the
	 * same text as the last accepted one.
	 */
	public void setPreview(JSONObject preview) {
		this.preview = preview;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Flips the standings mode. With a built view, only the standings table is rebuilt in place.
	 * Without one, lastHash is reset to 0 so the overridden notifyDataSetChanged cannot swallow
	 * the refresh.
	 */
	public void switchPositionsEx() {
		positionsEx = !positionsEx;
		if (cachedView != null)
            setTeamsPositions(cachedView);
		else {
			lastHash = 0;
			this.notifyDataSetChanged();
		}
	}
	
	/**
     * Vacía los datos
     */
    public void clear() {
        // Both notifyDataSetChanged and getView call preview.toString(), so setPreview must supply
        // an object before either runs again.
        preview = null;
    }
    
    /**
     * Refreshes only when the JSON text changed. For example, calling setPreview twice with equal
     * content refreshes once. If the text hashes to exactly 0, lastHash stays 0 and every call
     * passes.
     */
    @Override
    public void notifyDataSetChanged() {
    	int hash = preview.toString().hashCode();

    	if (lastHash == 0 || lastHash != hash) {
    		lastHash = hash;
    		super.notifyDataSetChanged();
    	}
    }
	
	@Override
	public int getCount() {
		// The whole preview is one row, so position is always 0.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the entire preview whatever the position.
		return preview;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Maps a comparison key to a localised label. A key not in the list, such as "corners", is
	 * shown as the raw key text.
	 */
	private String getComparativeTitle(Resources res, String dato) {
		int id;
		if (dato.equals("age")) 				id = R.string.rk_Age;
		else if (dato.equals("height")) 		id = R.string.rk_Height;
		else if (dato.equals("possession")) 	id = R.string.su_possession_percentage;
		else if (dato.equals("goals")) 			id = R.string.su_goals;
		else if (dato.equals("ontarget")) 		id = R.string.su_ontarget_scoring_att;
		else if (dato.equals("owntarget")) 		id = R.string.owntarget;
		else if (dato.equals("against")) 		id = R.string.su_against;
		else if (dato.equals("accuracy"))		id = R.string.accuracy;
		else if (dato.equals("calamity"))		id = R.string.calamity;
		else if (dato.equals("av_yellows")) 	id = R.string.rk_Yellow;
		else return dato;
		return res.getString(id);
	}
	
	/**
	 * Maps a price movement to an arrow drawable. Only -1 and 1 pick a drawable; anything else,
	 * including 0 from a missing key via optInt, yields 0.
	 */
	private int getBetUpDownDrawable(int upDown) {
		int drawable = 0;
		switch (upDown) {
		case -1:
			drawable = R.drawable.bet_down;
			break;
		case 1:
			drawable = R.drawable.bet_up;
			break;
		default: break;
		}
		return drawable;
	}
	
	/**
	 * Shows the quote with two decimals and bolds it when it is within 0.01 of the maximum. For
	 * example, max 2.10 with quote 2.10 is bold, and quote 2.05 is not. A max below 0.01 (absent)
	 * disables bolding. The cast requires the layout to use SCTextView.
	 */
	private void setOddQuoteValue(TextView tv, Double quote, Double max) {
		tv.setText(SoccerUtils.format(quote, 2));
		if (max >= 0.01 && max - quote < 0.01)
			((SCTextView) tv).setTypefaceStyle(Typeface.BOLD);
	}
	
	/**
	 * Opens a team. The id comes from the tagChecked tag, and the context must be a
	 * SoccerFragmentActivity or the cast throws.
	 */
	private class OnClickTeam implements OnClickListener {
		@Override
		public void onClick(View v) {
			Context c = v.getContext();
			// Concatenation turns any tag into text: a string id stays as is, an Integer becomes
			// its decimal digits, and no tag becomes "null".
			String id = v.getTag(R.integer.tagChecked) + "";
			
			((SoccerFragmentActivity) c).launchTeam(id);
		}
	}
	
	/**
	 * Opens a player. Sideline rows store the id as an int, which the concatenation turns into
	 * text.
	 */
	private class OnClickPlayer implements OnClickListener {
		@Override
		public void onClick(View v) {
			Context c = v.getContext();
			String id = v.getTag(R.integer.tagChecked) + "";
			
			((SoccerFragmentActivity) c).launchPlayer(id);
		}
	}
	
	/**
	 * Opens a match using the id stored under tagMatchId by the match rows.
	 */
	private class OnClickMatch implements OnClickListener {
		@Override
		public void onClick(View v) {
			Context c = v.getContext();
			String id = v.getTag(R.integer.tagMatchId) + "";
			
			((SoccerFragmentActivity) c).launchMatch(id);
		}
	}
	
	/**
	 * Toggles the standings. After collapsing back to the short table, it scrolls the list with id
	 * lvPreview to the top because the row just shrank. Any failure to find or cast it is printed
	 * and ignored.
	 */
	private class OnClickPositionsViewMore implements OnClickListener {
		@Override
		public void onClick(View v) {
			switchPositionsEx();
			if (positionsEx == false) {
				try {
					ListView list = (ListView) ((Activity) v.getContext()).findViewById(R.id.lvPreview);
					list.setSelection(0);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Rebuilds the standings rows inside convertView from the selected array. Returns true when at
     * least one row was added. Returns false if the array is missing, the context is not a
     * MatchInfo, or an entry is not an object; in the last case earlier rows stay added.
     */
    private boolean setTeamsPositions(View convertView) {
    	JSONArray positions;
    	MatchInfo activity;
    	int estado;
		try {
			String pos = positionsEx ? "positionsEx" : "positions";
			positions = preview.getJSONArray(pos);
			
			activity = (MatchInfo) convertView.getContext();
			estado = activity.getMatch().optInt("estado");
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
			
		LayoutInflater inflator = activity.getLayoutInflater();
		OnClickTeam clicEquipo = new OnClickTeam();
    	
		// tv doubles as the "at least one row added" marker used after the loop.
		TextView tv = null;
		View pv = null;
		
		LinearLayout pos2 = (LinearLayout) convertView.findViewById(R.id.h2hListaPosiciones);
        // Clearing first lets a toggle replace the rows instead of appending a second table.
        pos2.removeAllViews();
        
        int kLength = positions.length();
		for (int t=0; t<kLength; t++) {
			JSONObject o;
			try {
				o = positions.getJSONObject(t);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			pv = inflator.inflate(R.layout.teams_list_item, null);
			
			((TextView) pv.findViewById(R.id.equipoNombre)).setText(o.optString("nombre"));
			
			tv = ((TextView) pv.findViewById(R.id.equipoPosicion));
			tv.setText(o.optString("posicion"));
			// The position box uses "ib" when it is 0 or more, else "im". For example, ib -1 and
			// im 3 give classificationBox(false, 3). A missing "ib" counts as 0, so the box is
			// treated as good.
			boolean bueno = o.optInt("ib") >= 0;
			tv.setBackgroundColor(SoccerUtils.classificationBox(bueno, o.optInt(bueno ? "ib" : "im")));
			
			SoccerUtils.setImageViewTeamPicture(((ImageView) pv.findViewById(R.id.equipoEscudo)), null, o.optInt("id"), 1);
			((TextView) pv.findViewById(R.id.equipoPuntos)).setText(o.optString("puntos"));
			((TextView) pv.findViewById(R.id.equipoPartidos)).setText(o.optString("partidos"));
			((TextView) pv.findViewById(R.id.equipoGanados)).setText(o.optString("win"));
			((TextView) pv.findViewById(R.id.equipoEmpatados)).setText(o.optString("draw"));
			((TextView) pv.findViewById(R.id.equipoPerdidos)).setText(o.optString("lost"));
			((TextView) pv.findViewById(R.id.equipoGFavor)).setText(o.optString("gfavor"));
			((TextView) pv.findViewById(R.id.equipoGContra)).setText(o.optString("gcontra"));
			// The separator is hidden under the last row only.
			pv.findViewById(R.id.imSeparador).setVisibility(t < kLength-1 ? View.VISIBLE : View.GONE);
			pv.findViewById(R.id.equipoJugando).setVisibility(o.optInt("live") == 1 ? View.VISIBLE : View.GONE);
			
			String wdl = o.optString("wdl");
			// The form strip is hidden when "wdl" is empty. In the short table it is also hidden
			// unless estado is 4; in the expanded table it shows whenever it is present.
			if (wdl.equals("") || (estado != 4 && !positionsEx)) pv.findViewById(R.id.equipoWdlContainer).setVisibility(View.GONE);
			else {
				pv.findViewById(R.id.equipoWdlContainer).setVisibility(View.VISIBLE);
				((WDLView) pv.findViewById(R.id.equipoWdl)).setWDL(wdl);
			}
			
			// Only the expanded table highlights the two teams of this match, matched by
			// id_equipo_1 or id_equipo_2.
			if (positionsEx) {
				if (o.optInt("id") == activity.getMatch().optInt("id_equipo_1") || o.optInt("id") == activity.getMatch().optInt("id_equipo_2"))
					pv.setBackgroundResource(SoccerUtils.getThemeResource(activity, R.attr.listItemHLDrawable));
				else
					pv.setBackgroundResource(SoccerUtils.getThemeResource(activity, R.attr.listItemDrawable));
			}
    		
    		pv.setTag(R.integer.tagChecked, o.optString("id"));
    		pv.setOnClickListener(clicEquipo);
    		pos2.addView(pv);
		}
		// The separate team cards are hidden only when estado is 4 and standings exist. This
		// mirrors getView, which fills the cards only when estado is not 4 or no standings were
		// drawn.
		convertView.findViewById(R.id.h2hEquipos).setVisibility(estado == 4 && tv != null ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.h2hPosiciones).setVisibility(tv != null ? View.VISIBLE : View.GONE);
        
        // The listener is set again on each rebuild, and the label reflects the current mode.
        if (tv != null) {
        	pv = convertView.findViewById(R.id.h2hPosicionesViewMore);
            pv.setOnClickListener(new OnClickPositionsViewMore());
            ((TextView) pv.findViewById(R.id.h2hPosicionesViewMoreText)).setText(positionsEx ? R.string.view_less : R.string.view_more);
        }
        
        return tv != null;
    }
    
	/**
	 * Builds or reuses the single preview row. Each section fills a container from its JSON array.
	 * An empty section is hidden, and for most sections a "not available" layout is added.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When the list offers no view to recycle, the previously built row is tried, so an
		// unchanged preview is not rebuilt.
		View v = convertView == null ? cachedView : convertView;
        
		try {
			MatchInfo activity = (MatchInfo) parent.getContext();
			int estado = activity.getMatch().getInt("estado");
			
			// The state is added to the hash before the sum is turned into text, e.g. state 4 and
			// hash -123 give "-119".
			String newHash = estado + preview.toString().hashCode() + "";

	        // The key ignores positionsEx; mode changes reach the view through setTeamsPositions
	        // on cachedView instead.
	        if (v != null && newHash.equals(v.getTag(R.integer.tagChecked)+"")) return v;

	        	LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	SoccerDateUtil sdu = new SoccerDateUtil(parent.getContext());
            	Resources res = parent.getContext().getResources();
            	
            	v = inflator.inflate(R.layout.match_preview_list_item, null);
            	// The key is stored before filling, so a view left partly built by a JSONException
            	// still matches the key next time.
            	v.setTag(R.integer.tagChecked, newHash);
            	
	        	LinearLayout mh = (LinearLayout) v.findViewById(R.id.h2hMatchHeader);
           		// The match header is added only when estado is 4 and the container is empty. The
           		// activity is handed the header view through setMatchHeader.
           		if (mh.getChildCount() == 0 && estado == 4) {
           			View header = inflator.inflate(R.layout.match_header, null);
	            	activity.setMatchHeader(header);
	            	mh.removeAllViews();
	            	mh.addView(header);
           		}

	            // Partidos anteriores
	            OnClickMatch clicPartido = new OnClickMatch();
	            OnClickTeam clicEquipo = new OnClickTeam();
	            OnClickPlayer clicJugador = new OnClickPlayer();
	            LinearLayout pvs;
	            JSONArray ar;
	            JSONObject partido;
	            View pv = null;
	            // Index 0 and 1 of each two-element array fill the first and second side's
	            // containers.
	            for (int t=0; t<2; t++) {
	            	ar = preview.getJSONArray("last_matches").getJSONArray(t);
	            	pvs = ((LinearLayout) v.findViewById(t == 0 ? R.id.h2hPartidos1 : R.id.h2hPartidos2));
	            	pvs.removeAllViews();

	            	for (int i=0; i<ar.length(); i++) {
	            		pv = inflator.inflate(R.layout.h2h_partido, null);
	            		partido = ar.getJSONObject(i);
	            		
	            		((ImageView) pv.findViewById(R.id.h2hHomeAway)).setImageResource(SoccerUtils.getThemeResource(activity, partido.getString("lugar").equals("home") ? R.attr.home : R.attr.away));
	            		((TextView) pv.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
	            		((TextView) pv.findViewById(R.id.h2hFecha)).setText(sdu.dateLocal(partido.getString("fecha"), partido.getString("hora")).substring(0, 5).replace('-', '.'));
	            		((TextView) pv.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
	            		// "W" picks the win box and "L" the lose box; any other value gets the
	            		// draw box.
	            		pv.findViewById(R.id.h2hResultado).setBackgroundResource(SoccerUtils.getThemeResource(activity, partido.getString("res").equals("W") ? R.attr.boxWin : partido.getString("res").equals("L") ? R.attr.boxLose : R.attr.boxDraw));
	            		// The divider is hidden under the last match of each side.
	            		if (i == ar.length()-1) pv.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
	            		
	            		pv.setClickable(true);
	            		pv.setTag(R.integer.tagMatchId, partido.getString("id"));
	            		pv.setOnClickListener(clicPartido);
	            		
	            		pvs.addView(pv);
	            	}
	            }
	            
	            // pv stays null only if both sides had no matches, so one non-empty side keeps the
	            // section visible.
	            if (pv == null) {
	            	v.findViewById(R.id.h2hPartidosUltimos).setVisibility(View.GONE);
	            	
	            	ViewGroup vg = (ViewGroup) v.findViewById(R.id.h2hUltimosPartidos);
	            	vg.addView(inflator.inflate(R.layout.soccer_not_available, null));
	            }
	            
	            // Partidos como local y visitante
	            pv = null;
	            // Same row building as above for the home and away match lists.
	            for (int t=0; t<2; t++) {
	            	ar = preview.getJSONArray("hoaw_matches").getJSONArray(t);
	            	pvs = ((LinearLayout) v.findViewById(t == 0 ? R.id.h2hPartidosLoc : R.id.h2hPartidosVis));
	            	pvs.removeAllViews();

	            	for (int i=0; i<ar.length(); i++) {
	            		pv = inflator.inflate(R.layout.h2h_partido, null);
	            		partido = ar.getJSONObject(i);
	            		
	            		((ImageView) pv.findViewById(R.id.h2hHomeAway)).setImageResource(SoccerUtils.getThemeResource(activity, partido.getString("lugar").equals("home") ? R.attr.home : R.attr.away));
	            		((TextView) pv.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
	            		((TextView) pv.findViewById(R.id.h2hFecha)).setText(sdu.dateLocal(partido.getString("fecha"), partido.getString("hora")).substring(0, 5).replace('-', '.'));
	            		((TextView) pv.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
	            		pv.findViewById(R.id.h2hResultado).setBackgroundResource(SoccerUtils.getThemeResource(activity, partido.getString("res").equals("W") ? R.attr.boxWin : partido.getString("res").equals("L") ? R.attr.boxLose : R.attr.boxDraw));
	            		if (i == ar.length()-1) pv.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
	            		
	            		pv.setClickable(true);
	            		pv.setTag(R.integer.tagMatchId, partido.getString("id"));
	            		pv.setOnClickListener(clicPartido);
	            		
	            		pvs.addView(pv);
	            	}
	            }
	            
	            // Hidden, with a "not available" placeholder, only when both home/away lists are
	            // empty.
	            if (pv == null) {
	            	v.findViewById(R.id.h2hPartidosLocVis).setVisibility(View.GONE);
	            	
	            	ViewGroup vg = (ViewGroup) v.findViewById(R.id.h2hLocVisPartidos);
	            	vg.addView(inflator.inflate(R.layout.soccer_not_available, null));
	            }
	            
	            // Siguientes partidos
	            pv = null;
	            // Same row building again for the upcoming match lists.
	            for (int t=0; t<2; t++) {
	            	ar = preview.getJSONArray("next_matches").getJSONArray(t);
	            	pvs = ((LinearLayout) v.findViewById(t == 0 ? R.id.h2hPartidosSiguientes1 : R.id.h2hPartidosSiguientes2));
	            	pvs.removeAllViews();

	            	for (int i=0; i<ar.length(); i++) {
	            		pv = inflator.inflate(R.layout.h2h_partido, null);
	            		partido = ar.getJSONObject(i);
	            		
	            		((ImageView) pv.findViewById(R.id.h2hHomeAway)).setImageResource(SoccerUtils.getThemeResource(activity, partido.getString("lugar").equals("home") ? R.attr.home : R.attr.away));
	            		((TextView) pv.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
	            		((TextView) pv.findViewById(R.id.h2hFecha)).setText(sdu.dateLocal(partido.getString("fecha"), partido.getString("hora")).substring(0, 5).replace('-', '.'));
	            		((TextView) pv.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
	            		pv.findViewById(R.id.h2hResultado).setBackgroundResource(SoccerUtils.getThemeResource(activity, partido.getString("res").equals("W") ? R.attr.boxWin : partido.getString("res").equals("L") ? R.attr.boxLose : R.attr.boxDraw));
	            		if (i == ar.length()-1) pv.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
	            		
	            		pv.setClickable(true);
	            		pv.setTag(R.integer.tagMatchId, partido.getString("id"));
	            		pv.setOnClickListener(clicPartido);
	            		
	            		pvs.addView(pv);
	            	}
	            }
	            
	            if (pv == null) {
	            	v.findViewById(R.id.h2hPartidosSiguientes).setVisibility(View.GONE);
	            	
	            	ViewGroup vg = (ViewGroup) v.findViewById(R.id.h2hSiguientesPartidos);
	            	vg.addView(inflator.inflate(R.layout.soccer_not_available, null));
	            }
	            
	            // Añadir valores comparativos
	            pv = null;
	            // The comparison is optional. "k" holds keys and "v" holds a two-value array per
	            // key at the same index.
	            if (preview.has("comparative")) {
	            	pvs = ((LinearLayout) v.findViewById(R.id.h2hListaComparativa));
	            	pvs.removeAllViews();
	            	int kLength;

	            	JSONArray keys = preview.getJSONObject("comparative").getJSONArray("k");
	            	JSONArray values = preview.getJSONObject("comparative").getJSONArray("v");
	            	kLength = keys.length();
	            	for (int t=0; t<kLength; t++) {
	            		pv = inflator.inflate(R.layout.h2h_comparativa, null);
	            		String k = keys.getString(t).trim();

	            		((TextView) pv.findViewById(R.id.h2hCompDato)).setText(getComparativeTitle(res, k));
	            		// Percentage keys show whole numbers; for example, [55.6, 44.4] reads
	            		// through getInt as 55% and 44%.
	            		if (k.equals("possession") || k.equals("accuracy") || k.equals("calamity")) {
	            			((TextView) pv.findViewById(R.id.h2hCompValor1)).setText(values.getJSONArray(t).getInt(0) + "%");
	            			((TextView) pv.findViewById(R.id.h2hCompValor2)).setText(values.getJSONArray(t).getInt(1) + "%");
	            		}
	            		else {
	            			((TextView) pv.findViewById(R.id.h2hCompValor1)).setText(values.getJSONArray(t).getString(0).replace('.', ','));
	            			((TextView) pv.findViewById(R.id.h2hCompValor2)).setText(values.getJSONArray(t).getString(1).replace('.', ','));
	            		}
	            		// Age and height get no highlight. For the other keys, the larger value
	            		// gets its side's box. For the inverted keys the smaller value is marked
	            		// instead: against 3 vs 1 marks the second value with boxProbabilidad2.
	            		// Equal values mark nothing.
	            		if (!k.equals("age") && !k.equals("height")) {
	            			Double x = values.getJSONArray(t).getDouble(0);
		            		Double y = values.getJSONArray(t).getDouble(1);
		            		boolean inverted = k.equals("against") || k.equals("calamity") || k.equals("owntarget") || k.equals("av_yellows");

		            		if (x > y)
		            			pv.findViewById(inverted ? R.id.h2hCompValor2 : R.id.h2hCompValor1).setBackgroundResource(SoccerUtils.getThemeResource(activity, inverted ? R.attr.boxProbabilidad2 : R.attr.boxProbabilidad1));
		            		else if (y > x)
		            			pv.findViewById(inverted ? R.id.h2hCompValor1 : R.id.h2hCompValor2).setBackgroundResource(SoccerUtils.getThemeResource(activity, inverted ? R.attr.boxProbabilidad1 : R.attr.boxProbabilidad2));			            
	            		}
	            		
	            		pvs.addView(pv);
	            	}
	            }
	            
	            // Shows the placeholder when "comparative" is absent or its key list is empty.
	            if (pv == null) {
	            	v.findViewById(R.id.h2hListaComparativa).setVisibility(View.GONE);
	            	
	            	ViewGroup vg = (ViewGroup) v.findViewById(R.id.h2hComparativa);
	            	vg.addView(inflator.inflate(R.layout.soccer_not_available, null));
	            }

	            // Añadir ausencias
	            pv = null;
	            // Each side uses its own sideline layout.
	            for (int t=0; t<2; t++) {
	            	ar = preview.getJSONArray("sidelined").getJSONArray(t);
	            	pvs = ((LinearLayout) v.findViewById(t == 0 ? R.id.h2hAusentes1 : R.id.h2hAusentes2));
	            	pvs.removeAllViews();
		        
	            	for (int i=0; i<ar.length(); i++) {
	            		pv = inflator.inflate((t == 0 ? R.layout.h2h_ausencia1 : R.layout.h2h_ausencia2), null);
	            		JSONObject jugador = ar.getJSONObject(i);
	            		
	            		((ImageView) pv.findViewById(R.id.h2hReason)).setImageResource(jugador.getString("t").equals("injury") ? R.drawable.ic_ev_injured : R.drawable.ic_ev_red);
	            		((TextView) pv.findViewById(R.id.h2hJugador)).setText(jugador.getString("n"));
	            		
	            		if (i == ar.length()-1) pv.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
	            		// Rows become clickable only for a positive player id in "i", which is
	            		// stored as an int tag.
	            		if (jugador.optInt("i") > 0) {
	            			pv.setClickable(true);
	            			pv.setBackgroundResource(SoccerUtils.getThemeResource(activity, R.attr.listItemDrawable));
	            			pv.setTag(R.integer.tagChecked, jugador.optInt("i"));
		            		pv.setOnClickListener(clicJugador);
	            		}
	            		
	            		pvs.addView(pv);
	            	}
	            }
	            
	            // Unlike the other sections, no placeholder is added here; the block is simply
	            // hidden.
	            if (pv == null) v.findViewById(R.id.h2hAusentes).setVisibility(View.GONE);

	            // Añadir probabilidades
	            JSONArray betting = preview.getJSONArray("betting");
	            // The bar is hidden when entries 0 and 2 are both 0, whatever entry 1 holds.
	            if (betting.getInt(0) == 0 && betting.getInt(2) == 0) {
	            	v.findViewById(R.id.h2hBarraProbabilidades).setVisibility(View.GONE);
	            	
	            	ViewGroup vg = (ViewGroup) v.findViewById(R.id.h2hProbabilidad);
	            	vg.addView(inflator.inflate(R.layout.soccer_not_available, null));
	            }
	            else {
		            // Each value becomes a layout weight, so the widths split in proportion. For
		            // example, [45, 25, 30] gives weights 45, 25 and 30 with labels "45%", "25%"
		            // and "30%". Entry 0 goes to h2hProbabilidad2 and entry 2 to h2hProbabilidad1.
		            TextView prob2 = (TextView) v.findViewById(R.id.h2hProbabilidad2); 
		            prob2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, betting.getInt(0)));
		            prob2.setText(betting.getInt(0) + "%");
		            TextView probX = (TextView) v.findViewById(R.id.h2hProbabilidadX); 
		            probX.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, betting.getInt(1)));
		            probX.setText(betting.getInt(1) + "%");
		            TextView prob1 = (TextView) v.findViewById(R.id.h2hProbabilidad1); 
		            prob1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, betting.getInt(2)));
		            prob1.setText(betting.getInt(2) + "%");
	            }
	            
	            // Añadir apuestas
	            pv = null;
	            LinearLayout lodd = (LinearLayout) v.findViewById(R.id.h2hApuestasCuotas);
	            lodd.removeAllViews();
	            
	            // The maxima come only from the first odds entry. They default to 0.00, which
	            // turns bolding off in setOddQuoteValue.
	            Double m1 = 0.00;
	            Double mX = 0.00;
	            Double m2 = 0.00;
	            for (int t=0; t<preview.getJSONArray("odds").length(); t++) {
	            	JSONObject o = preview.getJSONArray("odds").getJSONObject(t);
	            	pv = inflator.inflate(R.layout.betting_quotes, null);
	            	
	            	if (t == 0) {
	            		m1 = o.optDouble("m1", 0.00);
	            		mX = o.optDouble("mX", 0.00);
	            		m2 = o.optDouble("m2", 0.00);
	            	}
	            	
	            	((ImageView) pv.findViewById(R.id.betHouse)).setImageResource(res.getIdentifier("bet_" + o.optString("ho"), "drawable", "com.zennoria.soccer"));
	            	((ImageView) pv.findViewById(R.id.betUpDown1)).setImageResource(getBetUpDownDrawable(o.optInt("u1")));
	            	((ImageView) pv.findViewById(R.id.betUpDownX)).setImageResource(getBetUpDownDrawable(o.optInt("uX")));
	            	((ImageView) pv.findViewById(R.id.betUpDown2)).setImageResource(getBetUpDownDrawable(o.optInt("u2")));
	            	setOddQuoteValue((TextView) pv.findViewById(R.id.betValue1), o.optDouble("v1"), m1);
	            	setOddQuoteValue((TextView) pv.findViewById(R.id.betValueX), o.optDouble("vX"), mX);
	            	setOddQuoteValue((TextView) pv.findViewById(R.id.betValue2), o.optDouble("v2"), m2);

	            	lodd.addView(pv);
	            }
	            // The odds block is shown only if at least one odds row was added.
	            v.findViewById(R.id.h2hApuestas).setVisibility((pv == null) ? View.GONE : View.VISIBLE);
	           
		        // Añadir equipos
	            boolean hayStandings = setTeamsPositions(v);

	     		// The cards are filled when estado is not 4 or no standings were drawn. With
	     		// estado 4, the crest and name are hidden and only the form strip and click target
	     		// stay.
	     		if (estado != 4 || !hayStandings) {
	     			((TextView) v.findViewById(R.id.h2hTituloEquipos)).setText(res.getString(R.string.title_teams).toUpperCase());
	     			v.findViewById(R.id.h2hTituloEquiposContainer).setVisibility(estado == 4 ? View.GONE : View.VISIBLE);
	     			JSONObject o = activity.getMatch();
	            	pv = v.findViewById(R.id.h2hEquipo1Container);
	            	if (estado == 4)
	            		pv.findViewById(R.id.h2hEquipo1EscudoContainer).setVisibility(View.GONE);
	            	else {
		            	pv.findViewById(R.id.h2hEquipo1EscudoContainer).setVisibility(View.VISIBLE);
		            	((TextView) pv.findViewById(R.id.h2hEquipo1Nombre)).setText(o.getString("equipo_1"));
		            	SoccerUtils.setImageViewTeamPicture((ImageView) pv.findViewById(R.id.h2hEquipo1Escudo), null, o.getInt("id_equipo_1"), 1);
	            	}
	            	((WDLView) pv.findViewById(R.id.h2hEquipo1Wdl)).setWDL(o.optString("wdl_1"));
	            	// Each card's tag holds the team id from the match, so OnClickTeam opens that
	            	// team.
	            	pv.setTag(R.integer.tagChecked, o.getString("id_equipo_1"));
	            	pv.setOnClickListener(clicEquipo);
	            	
	            	pv = v.findViewById(R.id.h2hEquipo2Container);
	            	if (estado == 4)
	            		pv.findViewById(R.id.h2hEquipo2EscudoContainer).setVisibility(View.GONE);
	            	else {
		            	pv.findViewById(R.id.h2hEquipo2EscudoContainer).setVisibility(View.VISIBLE);
		            	((TextView) pv.findViewById(R.id.h2hEquipo2Nombre)).setText(o.getString("equipo_2"));
		            	SoccerUtils.setImageViewTeamPicture((ImageView) pv.findViewById(R.id.h2hEquipo2Escudo), null, o.getInt("id_equipo_2"), 1);
	            	}
	            	((WDLView) pv.findViewById(R.id.h2hEquipo2Wdl)).setWDL(o.optString("wdl_2"));
	            	pv.setTag(R.integer.tagChecked, o.getString("id_equipo_2"));
	            	pv.setOnClickListener(clicEquipo);
	     		}
	            	
	            // Añadir información general
	            LinearLayout inf = (LinearLayout) v.findViewById(R.id.h2hLocalizacion);
	            JSONObject info = preview.getJSONObject("info");
	            // visibleInfo becomes VISIBLE only if a field below is present, and each block's
	            // visibility follows it.
	            int visibleInfo = View.GONE;	            
	            // "stadium" must exist (getString); an empty value hides the stadium line.
	            if (info.getString("stadium").equals("")) v.findViewById(R.id.h2hEstadio).setVisibility(View.GONE);
	            else {
	            	((TextView) inf.findViewById(R.id.h2hNombreEstadio)).setText(info.getString("stadium"));
	            	visibleInfo = View.VISIBLE;
	            }
	            inf.setVisibility(visibleInfo);
	            // With estado 4 the location block swaps its title for a top separator.
	            inf.findViewById(R.id.h2hTituloLocalizacionContainer).setVisibility(estado == 4 ? View.GONE : View.VISIBLE);
	            inf.findViewById(R.id.h2hSeparadorLocalizacionTop).setVisibility(estado == 4 ? View.VISIBLE : View.GONE);

	            inf = (LinearLayout) v.findViewById(R.id.h2hEntrenadores);
	            visibleInfo = View.GONE;
	            // Presence is tested with optString, but the value is read with getString. The
	            // coach block shows if either coach is known, and an unknown one is labelled "not
	            // available".
	            if (!info.optString("ch1").equals("")) {
	            	((TextView) inf.findViewById(R.id.h2hCoach1)).setText(info.getString("ch1"));
	            	visibleInfo = View.VISIBLE;
	            }
	            else {
	            	((TextView) inf.findViewById(R.id.h2hCoach1)).setText(parent.getResources().getString(R.string.not_available));
	            }
	            if (!info.optString("ch2").equals("")) {
	            	((TextView) inf.findViewById(R.id.h2hCoach2)).setText(info.getString("ch2"));
	            	visibleInfo = View.VISIBLE;
	            }
	            else {
	            	((TextView) inf.findViewById(R.id.h2hCoach2)).setText(parent.getResources().getString(R.string.not_available));
	            }
	            inf.setVisibility(visibleInfo);
	            
	            // Carries whether any info block is shown, so the whole section can be hidden at
	            // the end.
	            boolean hasInfo = visibleInfo == View.VISIBLE;

	            inf = (LinearLayout) v.findViewById(R.id.h2hArbitros);
	            // Referees "r0".."r3" are read in order and stop at the first empty one. An empty
	            // "r0" hides the block. Each next key must exist while the previous one is
	            // non-empty, since getString throws otherwise.
	            if (!info.getString("r0").equals("")) {
	            	hasInfo = true;
	            	for (int t=0; t<4; t++) {
	            		String arbitro = info.getString("r" + t);
	            		if (arbitro.equals("")) break;
	            		
	            		// Indices 0 and 2 go to the first column and 1 and 3 to the second,
	            		// forming two rows.
	            		LinearLayout pvs2 = (LinearLayout) inf.findViewById((t == 0 || t == 2) ? R.id.h2hArbitros1 : R.id.h2hArbitros2);
		            	pv = inflator.inflate(R.layout.h2h_arbitro, null);
		            	
	            		((TextView) pv.findViewById(R.id.h2hArbitro)).setText(arbitro);
	            		((ImageView) pv.findViewById(R.id.h2hWhistle)).setImageResource(t == 0 ? R.drawable.ic_ev_referee : t == 3 ? R.drawable.ic_referee_4 : R.drawable.ic_lineman);
	            		// Index 0 gets the referee icon, 3 the fourth-official icon, and 1–2 the
	            		// lineman icon. Dividers are hidden on the second row.
	            		if (t > 1) pv.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
	            		
	            		pvs2.addView(pv);
	            	}
	            }
	            else {
	            	inf.setVisibility(View.GONE);
	            }
	            
	            inf = (LinearLayout) v.findViewById(R.id.h2hTelevision);
	            // "tv" is optional; an empty or missing value hides the block.
	            if (info.optString("tv").equals("")) {
	            	inf.setVisibility(View.GONE);
	            }
	            else {
	            	hasInfo = true;
	            	((TextView) inf.findViewById(R.id.h2hCanales)).setText(info.getString("tv"));
	            }
	            
	            // The information section is hidden when no stadium, coach, referee or TV block
	            // was shown.
	            if (!hasInfo) v.findViewById(R.id.h2hInformacion).setVisibility(View.GONE);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The returned view is kept for the null-convertView reuse and for standings toggles.
		cachedView = v;
		return v;
	}

}
