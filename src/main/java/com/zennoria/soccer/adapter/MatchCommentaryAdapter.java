/*
 * Shows a match's commentary feed as list rows with minute, event icon and comment text.
 * addAll(String) replaces the contents with one MatchCommentaryItem per object of a JSON array.
 * syncMatchCommentary hands this adapter and a match id to SoccerProvider. getView reuses
 * ArrayAdapter's row inflation, then fills the minute, picks an icon from the entry's type and
 * bolds goal comments.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerProvider;

import java.util.ArrayList;

import org.json.JSONArray;

public class MatchCommentaryAdapter extends ArrayAdapter<MatchCommentaryItem> {

	public MatchCommentaryAdapter(Context context, ArrayList<MatchCommentaryItem> values) {
		// comMinuto is the text view ArrayAdapter fills with each item's toString, the entry type,
		// before getView overwrites it with the minute.
		super(context, R.layout.match_commentary_list_item, R.id.comMinuto, values);
	}
	public MatchCommentaryAdapter(Context context) {
		super(context, R.layout.match_commentary_list_item, R.id.comMinuto);
	}

    public void addAll(String json){
        
        // Clearing first makes each call replace the list; if parsing fails midway, entries added
        // before the error stay.
        this.clear();
        try {

            JSONArray array = new JSONArray(json);
            for(int i=0; i<array.length(); i++){
                // Each object is turned back into text because MatchCommentaryItem parses from a
                // string.
                add(new MatchCommentaryItem(array.getJSONObject(i).toString()));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void syncMatchCommentary(int matchId){
        Bundle args = new Bundle();
        SoccerProvider sp = new SoccerProvider(getContext(), args);
        sp.syncMatchCommentary(this, matchId);
    }



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		// Only a new row needs ArrayAdapter's inflation; a recycled row already has the layout.
		if( convertView == null){
			// Inflate row XML layout
			v = super.getView(position, convertView, parent);
		}else{
			// Use recycled view
			v = convertView;
		}


		MatchCommentaryItem item = getItem(position);

		TextView text = (TextView)v.findViewById(R.id.comMinuto);
		text.setText(item.get("minuto"));


		ImageView iv = (ImageView)v.findViewById(R.id.comTipo);
		String tipo = item.get("tipo");
		// An entry without a type, or one that failed to parse, gets no icon.
		if (tipo == null) tipo = "";

		if(tipo.equals("goal")){
            iv.setImageResource(R.drawable.ic_ball);
        }else if(tipo.equals("penalty won")){
            iv.setImageResource(R.drawable.ic_penalty);
        }else if(tipo.equals("penalty miss")){
            iv.setImageResource(R.drawable.ic_penaltymissed);
        }else if(tipo.equals("penalty saved")){
            iv.setImageResource(R.drawable.ic_penaltysaved);
        }else if(tipo.equals("own goal")){
            iv.setImageResource(R.drawable.ic_owngoal);
        }else if(tipo.equals("substitution")){
            iv.setImageResource(R.drawable.ic_in);
        }else if(tipo.equals("yellow card")){
            iv.setImageResource(R.drawable.ic_yellow);
        }else if(tipo.equals("red card")){
            iv.setImageResource(R.drawable.ic_red);
        }else if(tipo.equals("secondyellow card")){
            iv.setImageResource(R.drawable.ic_yellow_red);
        }else{
            // Resource 0 clears the icon, so a recycled row does not keep the previous entry's
            // image.
            iv.setImageResource(0);
        }

		text = (TextView)v.findViewById(R.id.comComentario);
		text.setText(item.get("comentario"));

        // The typeface is set both ways because recycled rows may still be bold from a goal.
        text.setTypeface(null, tipo.equals("goal") ? Typeface.BOLD : Typeface.NORMAL);

		return v;

	}
	
}
