/*
 * Dialog that lists a legend chosen by a string-array resource id. showLegend stores that id in
 * the fragment arguments, and onCreateDialog reads it back to load the array into a ListView.
 * LegendAdapter splits each entry on "|" into a string-resource name for the key and literal text
 * for the value.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Legend extends DialogFragment
{
	// Para usar como clave al añadir el fragmento
	private static String LEGEND_RESOURCE_ID = "com.zennoria.soccer.legendid";
	
	public static void showLegend( final Context context, FragmentManager fm, final int legendId )
	{
		// Creamos el fragmento
		DialogFragment dialog = new Legend();

		// Añadimos los argumentos para identificar al fragmento
		Bundle b = new Bundle( );
		// Kept in the arguments rather than a field, so the id is still there when the system
		// re-creates the dialog fragment.
		b.putInt( LEGEND_RESOURCE_ID, legendId );
		dialog.setArguments( b );
		
		// Hacemos el commit para mostrarlo
		dialog.show( fm, LEGEND_RESOURCE_ID );
	}

	// Crea el diálogo con la lista de la leyenda
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    View layout = inflater.inflate( R.layout.activity_legend, null );

	    // Rellenamos la lista con los datos de la leyenda
	    int legendId = getArguments().getInt( LEGEND_RESOURCE_ID );
	    final String[] items = getResources().getStringArray( legendId );

		LegendAdapter a = new LegendAdapter( getActivity(), R.layout.legend_list_item, R.id.leyendaKey, items );
		( (ListView) layout.findViewById( R.id.lvLeyenda ) ).setAdapter( a );

	    final AlertDialog dialog = builder.create();
	    // Zero spacing lets the custom layout fill the dialog with no padding added around it.
	    dialog.setView( layout, 0, 0, 0, 0 );

	    return dialog;
	}

	class LegendAdapter extends ArrayAdapter<String>
	{
		Resources res;

		public LegendAdapter( Context context, int resource, int textViewResourceId, String[] objects )
		{
			super( context, resource, textViewResourceId, objects );
			res = context.getResources();
		}

		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view = super.getView( position, convertView, parent );

			// An entry such as "legend_goal|G" shows the string resource named legend_goal as the
			// key and "G" as the value.
			final String[] item = getItem( position ).split( "\\|" );

			// If the named resource is not found, getIdentifier gives 0 and getString throws. If
			// an entry has no "|", item[1] is out of bounds. In either case the catch blanks both
			// fields of the row.
			try
			{
				( (TextView) view.findViewById( R.id.leyendaKey ) ).setText( res.getString( res.getIdentifier( item[0], "string", "com.zennoria.soccer" ) ) );
				( (TextView) view.findViewById( R.id.leyendaValue ) ).setText( item[1] );
			}
			catch( Exception e )
			{
				( (TextView) view.findViewById( R.id.leyendaKey ) ).setText( "" );
				( (TextView) view.findViewById( R.id.leyendaValue ) ).setText( "" );
			}

			return view;
		}
	}
}
