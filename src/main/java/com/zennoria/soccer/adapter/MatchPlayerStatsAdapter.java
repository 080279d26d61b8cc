/*
 * Shows per-player match statistics as team header rows followed by player rows. tabIndex chooses
 * among four player layouts: summary, offensive, defensive and passing. syncMatchPlayerStats
 * parses the match JSON into jsonMatch and passes this adapter and the match id to SoccerProvider.
 * addAll appends rows from a stats array and then calls updated() on the MatchPlayersStats
 * context. getView uses each item's teamHeader flag, through getItemViewType, to choose between
 * the header layout and the player layout.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchPlayersStats;
import com.zennoria.soccer.R;
import com.zennoria.soccer.item.MatchPlayerStatsItem;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayerStatsAdapter extends ArrayAdapter<MatchPlayerStatsItem> {
	
	/**
	 * Set by syncMatchPlayerStats, which reads its "id". clear() resets it to null together with
	 * the rows.
	 */
	public JSONObject jsonMatch;
	/**
	 * Must be 0 to 3 before any player row is drawn. With the default -1, no player layout is
	 * inflated.
	 */
	public int tabIndex 	= -1;
	
	public MatchPlayerStatsAdapter(Context context) {
		super(context, R.layout.mps_summary_list_item, R.id.mpsNombre);
	}
	
	public MatchPlayerStatsAdapter(Context context, ArrayList<MatchPlayerStatsItem> values) {
		super(context, R.layout.mps_summary_list_item, R.id.mpsNombre, values);
	}
	
	@Override
	public void clear() {
		jsonMatch = null;
		super.clear();
	}
	
	/**
	 * Appends without clearing. A header is added whenever id_equipo differs from the previous
	 * entry's, so ids A, A, B give header, player, player, header, player. A team that reappears
	 * later gets a second header.
	 */
	public void addAll(JSONArray array) {
				
		JSONObject	jsonMPS;
		String		teamId = "";
		
		try 
		{
			
			for (int i = 0; i < array.length(); i++) {
				
				jsonMPS = array.getJSONObject(i);
				
				if ( ! teamId.equals(jsonMPS.getString("id_equipo"))  ) {
					
					teamId = jsonMPS.getString("id_equipo");
					
					add(new MatchPlayerStatsItem(jsonMPS, true));

				}

				// Every entry also gets its own player row, including an entry that just opened a
				// header.
				add(new MatchPlayerStatsItem(jsonMPS, false));
			
			}
			
			((MatchPlayersStats)getContext()).updated();
			
		} catch (Exception e) {
			// A JSON error stops the loop before updated() runs and keeps the rows already added.
			// A context that is not a MatchPlayersStats fails at the cast after all rows are in.
			// Both errors are only printed.
			e.printStackTrace();
		}
	}
		
	/**
	 * Throws JSONException for text that is not an object or has no "id". Integer.valueOf throws
	 * NumberFormatException if the id is not an integer string.
	 */
	public void syncMatchPlayerStats(String jsonMatch) throws JSONException {

		this.jsonMatch = new JSONObject(jsonMatch); 
			
		Bundle args = new Bundle();
		
		SoccerProvider sp = new SoccerProvider(getContext(), args);
		sp.syncMatchPlayerStats(this, Integer.valueOf(this.jsonMatch.getString("id")));
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		MatchPlayerStatsItem item = getItem(position);
		return item.teamHeader?1:0;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		
		MatchPlayerStatsItem item = getItem(position);
		
		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch (getItemViewType(position)) {
			
			case 0:	// Jugador
					
					// The views written below must exist in the chosen layout, which is why each
					// tab case only touches its own fields.
					switch (this.tabIndex) {
						case 0 :
							v = inflator.inflate(R.layout.mps_summary_list_item, null);
							break;
						
						case 1 :
							v = inflator.inflate(R.layout.mps_offensive_list_item, null);
							break;
						case 2 :
							v = inflator.inflate(R.layout.mps_defensive_list_item, null);
							break;	
						case 3 :
							v = inflator.inflate(R.layout.mps_passing_list_item, null);
							break;
					}
					
					/*** nombre / posicion ***/
					TextView textView = (TextView) v.findViewById(R.id.mpsNombre);
					textView.setTag(item.get("id_jugador"));
					textView.setText(SoccerUtils.shortName(item.get("nombre")));
					
					if (item.get("manofthematch").equals("1"))
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, SoccerUtils.getThemeResource(getContext(), R.attr.starWhite), 0);
					
					((TextView) v.findViewById(R.id.mpsPosicion)).setText(item.get("jposicion"));

					// Shots and assists are set here only for tabs 0 and 1. Tab 3 sets assists in
					// its own case.
					if ( (this.tabIndex == 0 || this.tabIndex == 1) ) {
						((TextView) v.findViewById(R.id.mpsShots)).setText(item.get("shots"));
						((TextView) v.findViewById(R.id.mpsAssists)).setText(item.get("assists"));
					}

					switch (this.tabIndex) {
					
						case 0 : 
							
							/*** goles ( goles + auto_goles ) ***/
							TextView TVtotalGoles = (TextView) v.findViewById(R.id.mpsGoles);
							
							// Own goals count into the shown total: goles "1" plus own_goals "1"
							// shows "2" in bold, while 0 shows in normal weight. Both fields must
							// be integer strings, because a parse error is not caught here.
							int totalGoles = ( Integer.valueOf(item.get("goles")) + Integer.valueOf(item.get("own_goals")) );
							
							TVtotalGoles.setText(String.valueOf(totalGoles));
							
							if ( TVtotalGoles.getText().toString().equals("0") )
								((SCTextView) TVtotalGoles).setTypefaceStyle(Typeface.NORMAL);
							else 
								((SCTextView) TVtotalGoles).setTypefaceStyle(Typeface.BOLD);
							
							SoccerUtils.ratingSetCommonTextView(
									(TextView) v.findViewById(R.id.mpsRating), item.get("rating"), false);
							
							((TextView) v.findViewById(R.id.mpsAerial)).setText(item.get("aerial"));
							((TextView) v.findViewById(R.id.mpsTouches)).setText(item.get("touches"));
							
							/*** minutos ***/								
							TextView textMinutos = (TextView) v.findViewById(R.id.mpsMinutos);
							
							int minutos = Integer.valueOf(item.get("minutos"));
							int total   = Integer.valueOf(item.get("total"));
							
							// With total 90, a starter with minutos 70 shows "70'" with the out
							// icon. A Sub with minutos 25 shows "65'" with the in icon. A player
							// with minutos of 90 or more gets the text hidden but still taking
							// space.
							if ( minutos >= total ) {
								
								textMinutos.setVisibility(View.INVISIBLE);
								
							} else {
								
								textMinutos.setVisibility(View.VISIBLE);
								
								if ( item.get("jposicion").equals("Sub") ) {
									
									textMinutos.setText(String.valueOf(total - minutos) + "'");
									textMinutos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_in, 0, 0, 0);
									
								} else {
									
									textMinutos.setText(item.get("minutos") + "'");
									textMinutos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out, 0, 0, 0);
									
								}
								
							}
							
							// Stays 0 when no card icon applies, in which case the image was
							// already hidden.
							int id_icon = 0;
							// A second yellow takes precedence when both yellow flags are set.
							if ( item.get("amarilla").equals("1") && !item.get("doble_amarilla").equals("1") ) {
								
								id_icon = R.drawable.ic_yellow;
								
							} else if ( item.get("doble_amarilla").equals("1") ) {
								
								id_icon = R.drawable.ic_yellow_red;
								
							} else {
								
								v.findViewById(R.id.mpsImYellow).setVisibility(View.INVISIBLE);
							}
							
							if ( id_icon != 0 ) {
								
								((ImageView) v.findViewById(R.id.mpsImYellow)).setImageResource(id_icon);

							}
							
							// Shows only for a straight red, because a second yellow is already
							// shown through the yellow slot's icon.
							v.findViewById(R.id.mpsImRed).setVisibility( ( (item.get("roja").equals("1"))&&(!item.get("doble_amarilla").equals("1"))?View.VISIBLE:View.INVISIBLE));
							
							break;
						
						case 1 : 
							
						    // The offensive and defensive tabs show their own rating fields
						    // instead of the overall rating.
						    SoccerUtils.ratingSetCommonTextView(
									(TextView) v.findViewById(R.id.mpsRatingOffensive), item.get("rating_offensive"), false);
							
							((TextView) v.findViewById(R.id.mpsFouled)).setText(item.get("was_fouled"));
							((TextView) v.findViewById(R.id.mpsDispossessed)).setText(item.get("dispossessed"));
							((TextView) v.findViewById(R.id.mpsTurnOver)).setText(item.get("turnover"));
							((TextView) v.findViewById(R.id.mpsOffsides)).setText(item.get("offsides"));
							((TextView) v.findViewById(R.id.mpsDribbles)).setText(item.get("dribbles"));

							break;
							
						case 2 : 
							
						    SoccerUtils.ratingSetCommonTextView(
									(TextView) v.findViewById(R.id.mpsRatingDefensive), item.get("rating_defensive"), false);
							
							((TextView) v.findViewById(R.id.mpsTackles)).setText(item.get("tackles"));
							((TextView) v.findViewById(R.id.mpsInterceptions)).setText(item.get("interceptions"));
							((TextView) v.findViewById(R.id.mpsClearances)).setText(item.get("clearances"));
							((TextView) v.findViewById(R.id.mpsShotsBlocked)).setText(item.get("shots_blocked"));
							((TextView) v.findViewById(R.id.mpsOffsideWon)).setText(item.get("offside_won"));
							((TextView) v.findViewById(R.id.mpsFouls)).setText(item.get("fouls"));
							
							break;
							
						case 3 : 
							
						    // The passing tab uses the overall rating, like the summary tab.
						    SoccerUtils.ratingSetCommonTextView(
									(TextView) v.findViewById(R.id.mpsRating), item.get("rating"), false);
							
							((TextView) v.findViewById(R.id.mpsAssists)).setText(item.get("assists"));
							((TextView) v.findViewById(R.id.mpsPass)).setText(item.get("pass"));
							((TextView) v.findViewById(R.id.mpsPassPercent)).setText(item.get("pass_percent"));
							((TextView) v.findViewById(R.id.mpsCrosses)).setText(item.get("crosses"));
							((TextView) v.findViewById(R.id.mpsLongBalls)).setText(item.get("long_balls"));
							((TextView) v.findViewById(R.id.mpsThroughBalls)).setText(item.get("through_balls"));
							
							break;

					}
					
					break;
					
			case 1: // Header equipo
					// The team name is shown uppercased in the shared header layout.
					v = inflator.inflate(R.layout.common_list_item_header, null);
					((TextView) v.findViewById(R.id.headerText)).setText(item.get("equipo").toUpperCase());
					
					break;
		}

		
		return v;
	}
	
}
