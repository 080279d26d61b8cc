/*
 * Turns a match lineup JSON array into a flat ListView list of team header rows, position header
 * rows (starters or substitutes) and player rows. syncMatchLineUp2 stores the team names and
 * passes this adapter and the match id to SoccerProvider. addAll rebuilds the rows only when the
 * array's text has changed. getItemViewType reads each item's teamHeader, and getView inflates a
 * different layout for each type, filling player rows from the item's JSON fields.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.item.MatchLineUp2Item;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchLineUp2Adapter extends ArrayAdapter<MatchLineUp2Item> {
	
	private Context context;
	
	/**
	 * Team names for team header rows. The first constructor stores them uppercased,
	 * syncMatchLineUp2 stores them as passed, and the list constructor leaves them null.
	 */
	private String equipo1;
	private String equipo2;
	/**
	 * String hash of the array last loaded by addAll. 0 means nothing is remembered, so the next
	 * call always rebuilds.
	 */
	private int lastHashPrior    = 0;
	
	public MatchLineUp2Adapter(Context context, String equipo1, String equipo2) {
		super(context, R.layout.match_lineup2_list_item, R.id.mlu2Nombre);
		
		this.context = context;
		this.equipo1 = equipo1.toUpperCase();
		this.equipo2 = equipo2.toUpperCase();
	}
	
	public MatchLineUp2Adapter(Context context, ArrayList<MatchLineUp2Item> values) {
		super(context, R.layout.match_lineup2_list_item, R.id.mlu2Nombre, values);
		
		this.context = context;
	}
	
	/**
	 * Headers are inserted only when nequipo or trimmed posicion differs from the previous entry,
	 * so entries must arrive grouped by team and then by position.
	 */
	public void addAll(JSONArray data) {
		
		int hash = 0;
		
		if ( data != null )
			hash = data.toString().hashCode();
		
		// An identical array (same string hash) leaves the current rows as they are. A hash of 0,
		// as for null input, never suppresses the rebuild.
		if ( lastHashPrior == 0 || lastHashPrior != hash ) {
			
			lastHashPrior = hash;		
			
			clear();
									
			JSONObject  		jsonObj;
			// Previous entry's team and position. Starting at 0 and "" makes the first entry open
			// a team header unless its nequipo is 0.
			int 				equipo  	= 0;
			String				posicion	= "";
			
			try {
						
				for (int i = 0; i < data.length(); i++) {
					
					jsonObj = data.getJSONObject(i);
					
					// A new team adds a team header and then a position header. Example: entries
					// (1, A), (1, A), (1, substitute), (2, A) give team header, position header,
					// player, player, position header, player, team header, position header,
					// player.
					if ( equipo != jsonObj.getInt("nequipo")  ) {
						
						add(new MatchLineUp2Item(jsonObj, 1));
						
						// Header de la posición (titulares / sustitutos)
						add(new MatchLineUp2Item(jsonObj, 2));
						
					}
					else
					{
						// The comparison is exact on the trimmed text, so any difference in case
						// starts a new position header.
						if ( ! jsonObj.getString("posicion").trim().equals(posicion) ) {
							// Header para sustitutos del equipo
							add(new MatchLineUp2Item(jsonObj, 2));
						}
					}
					
					add(new MatchLineUp2Item(jsonObj, 0));
							
					equipo	 	= jsonObj.getInt("nequipo");
					posicion 	= jsonObj.getString("posicion").trim(); 
				}
				
			} catch (Exception e) {
				// A JSON error ends the loop but keeps the rows already added. lastHashPrior
				// already holds the new hash, so the same array is not loaded again.
				e.printStackTrace();
			}
			
		}

	}
	
	/**
	 * The empty Bundle passes no extra arguments to SoccerProvider.
	 */
	public void syncMatchLineUp2(int matchId, String nombreEquipo1, String nombreEquipo2) {

		equipo1 = nombreEquipo1;
		equipo2 = nombreEquipo2;
		
		Bundle args = new Bundle();
		
		SoccerProvider sp = new SoccerProvider(getContext(), args);
		sp.syncMatchLineUp2(this, matchId);

	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		MatchLineUp2Item item = getItem(position);
		// teamHeader doubles as the view type: 0 is a player, 1 a team header and 2 a position
		// header, matching the cases in getView.
		return item.teamHeader;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MatchLineUp2Item item = getItem(position);
		
		View v = null;			
		
		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch (getItemViewType(position)) {
			
			case 0:	// Jugador
					v = inflator.inflate(R.layout.match_lineup2_list_item, null);
					
					/*** nombre bandera ***/
					((TextView) v.findViewById(R.id.mlu2Nombre)).setText(item.get("nombre"));
					// Any exception from the flag lookup hides the flag with INVISIBLE, which
					// still reserves its space.
					try {
						((ImageView) v.findViewById(R.id.mlu2Bandera)).setImageResource(SoccerUtils.flagId(context, item.get("pais")));
						v.findViewById(R.id.mlu2Bandera).setVisibility(View.VISIBLE);
					} catch (Exception e) {
						v.findViewById(R.id.mlu2Bandera).setVisibility(View.INVISIBLE);
					}
					
					/*** rating ***/
					TextView txtRating = (TextView)v.findViewById(R.id.mlu2Rating);
					// A rating of exactly "0" removes the rating view. Any other string is styled
					// by ratingSetCommonTextView.
					if ( ! item.get("rating").equals("0") ) {
						SoccerUtils.ratingSetCommonTextView(txtRating, item.get("rating"), true);
					} else {
						txtRating.setVisibility(View.GONE);
					}
					
					/*** mom ***/
					String mom = item.get("mom");
					v.findViewById(R.id.mlu2MoM).setVisibility( (mom.equals("1"))?View.VISIBLE:View.GONE );				

					/*** acciones ***/
					try 
					{
						JSONArray actions = new JSONArray(item.get("acciones"));
						
						TextView substIn 	= (TextView)v.findViewById(R.id.mlu2SubstIn);
						TextView substOut 	= (TextView)v.findViewById(R.id.mlu2SubstOut);
						TextView yellow 	= (TextView)v.findViewById(R.id.mlu2Yellow);
						TextView red 	= (TextView)v.findViewById(R.id.mlu2Red);
						TextView goal 	= (TextView)v.findViewById(R.id.mlu2Goal);
						TextView owngoal 	= (TextView)v.findViewById(R.id.mlu2OwnGoal);
						TextView penalty 	= (TextView)v.findViewById(R.id.mlu2Penalty);
						
						// Every event view starts INVISIBLE and the loop makes the used ones
						// VISIBLE. Views still INVISIBLE afterwards were not touched by any action
						// and are collapsed to GONE.
						substIn.setVisibility(View.INVISIBLE);
						substOut.setVisibility(View.INVISIBLE);
						yellow.setVisibility(View.INVISIBLE);
						red.setVisibility(View.INVISIBLE);
						goal.setVisibility(View.INVISIBLE);
						owngoal.setVisibility(View.INVISIBLE);
						penalty.setVisibility(View.INVISIBLE);
						
						JSONObject jsonAction;
						
						for (int i = 0; i < actions.length(); i++) 
						{
							
							jsonAction = actions.getJSONObject(i);
							
							// A blank accion ends the scan, and later actions are ignored.
							if ( jsonAction.getString("accion").trim().equals("") ) {
								break;
							}
							
							if ( jsonAction.getString("accion").equals("goal") ) {
								goal.setVisibility(View.VISIBLE);
								
								// Goal, own goal and penalty texts accumulate minutes. Starting
								// from empty text, goals at 12 and 67 give " 12'", trimmed to
								// "12'", and then "12' 67'".
								String value = goal.getText().toString() + " " + jsonAction.getString("minuto") + "'";
								goal.setText(value.trim());
								goal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ball, 0, 0, 0);
							}
							
							if ( jsonAction.getString("accion").equals("owngoal") ) {
								owngoal.setVisibility(View.VISIBLE);
								
								String value = owngoal.getText().toString() + " " + jsonAction.getString("minuto") + "'";
								owngoal.setText(value.trim());
								owngoal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_owngoal, 0, 0, 0);
							}

							if ( jsonAction.getString("accion").equals("penalty-goal") || jsonAction.getString("accion").equals("penalty") ) {
								penalty.setVisibility(View.VISIBLE);
								
								String value = penalty.getText().toString() + " " + jsonAction.getString("minuto") + "'";
								penalty.setText(value.trim());
								penalty.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_penalty, 0, 0, 0);
							}
							
							// Substitutions and cards overwrite their text, so only the last
							// matching minute is shown.
							if ( jsonAction.getString("accion").equals("subst-in") ) {
								substIn.setVisibility(View.VISIBLE);
								substIn.setText(jsonAction.getString("minuto") + "'");
							}
							
							if ( jsonAction.getString("accion").equals("subst-out") ) {
								substOut.setVisibility(View.VISIBLE);
								substOut.setText(jsonAction.getString("minuto") + "'");
							}
							
							if ( jsonAction.getString("accion").equals("yellow") ) {
								yellow.setVisibility(View.VISIBLE);
								yellow.setText(jsonAction.getString("minuto") + "'");
							}
														
							if ( jsonAction.getString("accion").equals("secondyellow") || jsonAction.getString("accion").equals("red") ) {								
								red.setVisibility(View.VISIBLE);
								
								// A second yellow and a straight red share one view and differ
								// only in icon. The last such action decides which is shown.
								if ( jsonAction.getString("accion").equals("secondyellow") ) {
									red.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_16_yellow_red, 0, 0, 0);
								} else {
									red.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_16_red, 0, 0, 0);
								}
								
								red.setText(jsonAction.getString("minuto") + "'");
							}
	
						}
					
						if ( substIn.getVisibility() == View.INVISIBLE )
							substIn.setVisibility(View.GONE);
						
						if ( substOut.getVisibility() == View.INVISIBLE )
							substOut.setVisibility(View.GONE);
									
						if ( yellow.getVisibility() == View.INVISIBLE )
							yellow.setVisibility(View.GONE);
						
						if ( red.getVisibility() == View.INVISIBLE )
							red.setVisibility(View.GONE);
						
						if ( goal.getVisibility() == View.INVISIBLE )
							goal.setVisibility(View.GONE);
						
						if ( owngoal.getVisibility() == View.INVISIBLE )
							owngoal.setVisibility(View.GONE);

						if ( penalty.getVisibility() == View.INVISIBLE )
							penalty.setVisibility(View.GONE);
						
					} catch (Exception e) { e.printStackTrace(); }
					
					// Ocultar separador si es el último jugador de la lista ó le sigue un header (itemViewType = 1) 
					v.findViewById(R.id.imSeparador).setVisibility(
							( ( position == getCount()-1 || getItemViewType(position+1) == 1 ) ? View.GONE:View.VISIBLE)
							);
					
					break;
					
			case 1: // Header equipo
					v = inflator.inflate(R.layout.match_average_list_item_header, null);
					
					View ht = v.findViewById(R.id.headerText);
					
					// nequipo "1" selects equipo1, and any other value selects equipo2.
					String nombreEquipo = item.get("nequipo").equals("1")?equipo1:equipo2;					
					((TextView) ht).setText(nombreEquipo);
					((TextView) ht).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					
					// Removes horizontal padding and keeps the vertical padding, so the centered
					// name spans the full width.
					ht.setPadding(0, ht.getPaddingTop(), 0, ht.getPaddingBottom());
					
					// Ocultar la linea del borde superior del primer header
					v.findViewById(R.id.headerTopSep).setVisibility( ( (position == 0)?View.GONE:View.VISIBLE ) );
					
					break;
					
			case 2: // Header de los equipos (titulares / sustitutos)
					v = inflator.inflate(R.layout.match_lineup2_list_item_header2, null);
					
					// posicion "substitute" gives the substitutes label, and any other value gives
					// the lined-up label.
					Resources res = context.getResources();
					((TextView) v.findViewById(R.id.headerText)).setText((item.get("posicion").equals("substitute")?res.getString(R.string.substitutes):res.getString(R.string.linedup)));
					
					break;
		}

	
		return v;
	}
	
}
