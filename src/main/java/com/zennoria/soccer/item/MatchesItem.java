/*
 * Holds an inflated match-list row and references to its child views, so a list can fill the row
 * without looking views up again. The constructor picks the layout from matchHeader. Values 1 and
 * 2 inflate a header layout and bind only the header text views. Value -1 binds part of the match
 * row, and any other value binds the full match row through getViewsMatch. Fields for views that
 * were not bound stay null, so callers must check matchHeader before using them.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.soccer.R;

public class MatchesItem extends LauncherActivity.ListItem {

	public View layout = null;
	public View header2 = null;
	public ImageView escudo1 = null;
	public ImageView escudo2 = null;
	public ImageView defEscudo1 = null;
	public ImageView defEscudo2 = null;
	public SCTextView equipo1 = null;
	public SCTextView equipo2 = null;
	public TextView resultado = null;
	public TextView hora = null;
	public TextView headerText = null;
	public TextView headerExtra = null;
	public TextView tiempo = null;
	public View tiempoContainer = null;
	public View separador = null;
	public TextView rojas1 = null;
	public TextView rojas2 = null;
	public View partidoContainer = null;
	/**
	 * Kept so callers can tell what kind of row this holder built.
	 */
	public final int matchHeader;

	public MatchesItem(int matchHeader, LayoutInflater inflator, Boolean fetchIcons) {
		this.matchHeader = matchHeader;
		// 1 and 2 select the two header layouts; any other value selects the match row layout.
		if (matchHeader == 1) {
			this.layout = inflator.inflate(R.layout.common_list_item_header, null);
			headerText = (TextView) layout.findViewById(R.id.headerText);
			headerExtra = (TextView) layout.findViewById(R.id.headerExtra);
		} else if (matchHeader == 2) {
			this.layout = inflator.inflate(R.layout.common_list_item_header2, null);
			headerText = (TextView) layout.findViewById(R.id.headerText);
			headerExtra = (TextView) layout.findViewById(R.id.headerExtra);
		} else if (matchHeader == -1) {
			// For -1 only these views of the match row are bound and the crests are left as they are.
			this.layout = inflator.inflate(R.layout.matches_list_item, null);
			header2 = layout.findViewById(R.id.partidoGroupValue2);

			escudo1 = (ImageView) layout.findViewById(R.id.partidoEscudo1);
			escudo2 = (ImageView) layout.findViewById(R.id.partidoEscudo2);
			equipo1 = (SCTextView) layout.findViewById(R.id.partidoEquipo1);
			equipo2 = (SCTextView) layout.findViewById(R.id.partidoEquipo2);
			resultado = (TextView) layout.findViewById(R.id.partidoResultado);
			hora = (TextView) layout.findViewById(R.id.partidoHora);
			tiempo = (TextView) layout.findViewById(R.id.partidoMinuto);
			separador = layout.findViewById(R.id.imSeparador);
			rojas1 = (TextView) layout.findViewById(R.id.partidoRojas1);
			rojas2 = (TextView) layout.findViewById(R.id.partidoRojas2);
		} else {
			this.layout = inflator.inflate(R.layout.matches_list_item, null);
			getViewsMatch();
			// The crests stay in the layout but are hidden when icons are not fetched.
			if (!fetchIcons) {
				escudo1.setVisibility(View.GONE);
				escudo2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wraps a match row that is already inflated and binds every match view, marking it with
	 * header type 0.
	 */
	public MatchesItem(View partidoLayout) {
		matchHeader = 0;
		layout = partidoLayout;
		getViewsMatch();
	}

	/**
	 * Needs layout to be a match row; views missing from that layout are stored as null.
	 */
	private void getViewsMatch() {

		header2 = layout.findViewById(R.id.partidoGroupValue2);

		escudo1 = (ImageView) layout.findViewById(R.id.partidoEscudo1);
		escudo2 = (ImageView) layout.findViewById(R.id.partidoEscudo2);
		defEscudo1 = (ImageView) layout.findViewById(R.id.partidoDefEscudo1);
		defEscudo2 = (ImageView) layout.findViewById(R.id.partidoDefEscudo2);
		equipo1 = (SCTextView) layout.findViewById(R.id.partidoEquipo1);
		equipo2 = (SCTextView) layout.findViewById(R.id.partidoEquipo2);
		resultado = (TextView) layout.findViewById(R.id.partidoResultado);
		hora = (TextView) layout.findViewById(R.id.partidoHora);
		tiempo = (TextView) layout.findViewById(R.id.partidoMinuto);
		tiempoContainer = layout.findViewById(R.id.partidoMinutoContainer);
		separador = layout.findViewById(R.id.imSeparador);
		rojas1 = (TextView) layout.findViewById(R.id.partidoRojas1);
		rojas2 = (TextView) layout.findViewById(R.id.partidoRojas2);
		partidoContainer = layout.findViewById(R.id.partidoContainer);
	}

}
