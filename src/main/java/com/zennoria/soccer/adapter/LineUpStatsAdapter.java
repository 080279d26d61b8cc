/*
 * Supplies a list of head-to-head lineup statistics, one row per stat key, each showing two values
 * with a bar for each. setData must be called first: it splits the comma-separated key list under
 * "k" and keeps the "v" object, whose entries are "first|second" integer pairs stored at ten times
 * their displayed value. getView reads a pair through getItem and looks up a label string named
 * after the key. It then scales each value between a per-key offset and maximum to get bar weights
 * out of 100.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONObject;

public class LineUpStatsAdapter extends BaseAdapter {

    /**
     * Row order and positions follow the order of keys in the "k" list.
     */
    private String[] keys;
    private JSONObject values;

    public void setData(JSONObject data)
    {
        // optString yields "" when "k" is absent, so a missing or empty key list clears both
        // fields and getCount reports no rows.
        if( data.optString("k").equals("") ){

            keys = null;
            values = null;

        }else {

            try {
                keys = data.getString("k").split(",");
                values = data.getJSONObject("v");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.length;
    }

    @Override
    public Integer[] getItem(int position) {
        if( values == null ){
            return null;
        }

        // Each entry reads as "first|second"; both halves are parsed as integers in tenths of the
        // shown value.
        String[] v = values.optString(keys[position]).split("\\|");

        return new Integer[]{Integer.valueOf(v[0]), Integer.valueOf(v[1])};
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Top of the bar scale in display units; keys not listed use 100.
     */
    private int getMaxValue(String key){
        int v = 5;
        if(key.equals("gc")){
            v = 25;
        }else if(key.equals("gs")){
            v = 10;
        }else if(key.equals("dh")){
            v = 190;
        }else if(key.equals("dt")){
            v = 50;
        }else if(key.equals("mp")){
            v = 800;
        }else if(key.equals("aa") || key.equals("ag")){
            v = 5;
        }else if(key.equals("ty")){
            v = 8;
        }else if(key.equals("tr")){
            v = 1;
        }else if(key.equals("tf")){
            v = 20;
        }else if(key.equals("tm")){
            v = 2500;
        }else if(key.equals("ta")){
            v = 40;
        }else{
            v = 100;
        }
        return v;
    }

    /**
     * Bottom of the bar scale in display units; keys not listed start at 0.
     */
    private int getOffset(String key){
        int v = 0;
        if(key.equals("gc")){
            v = 0;
        }else if(key.equals("gs")){
            v = 0;
        }else if(key.equals("dh")){
            v = 150;
        }else if(key.equals("dt")){
            v = 0;
        }else if(key.equals("mp")){
            v = 0;
        }else if(key.equals("aa") || key.equals("ag")){
            v = 0;
        }else if(key.equals("ta")){
            v = 14;
        }
        return v;
    }


    /**
     * The commas around the key make only whole keys match, so "g" does not match inside ",gs,";
     * listed keys get one decimal, others none.
     */
    private int getDecimals(String key){
        String options = ",gs,dt,aa,ag,ty,tr,ta,";
        return options.contains(","+key+",") ? 1 : 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflator.inflate(R.layout.match_lineup_stats_item, parent, false);
        }

        Integer[] val = getItem(position);

        Resources res = parent.getResources();
        // The label string is looked up by name, "lineupstat_" plus the key, in the app's package.
        int resId = res.getIdentifier("lineupstat_"+keys[position], "string", "com.zennoria.soccer");

        TextView title = (TextView)v.findViewById(R.id.msDato);
        // Goalkeeper and defender stats and the "tm" stat get a qualifier appended in parentheses;
        // other keys show the bare label.
        switch(resId){
            case R.string.lineupstat_gc:
            case R.string.lineupstat_gs:
                title.setText(res.getString(resId)+" ("+res.getString(R.string.goalkeeper)+")");
                break;
            case R.string.lineupstat_dh:
                title.setText(res.getString(resId)+" ("+res.getString(R.string.defender)+")");
                break;
            case R.string.lineupstat_tm:
                title.setText(res.getString(resId)+" ("+res.getString(R.string.lineupstats_gk_excluded)+")");
                break;
            default:
                title.setText(resId);
        }


        TextView t1 = (TextView)v.findViewById(R.id.msBarraValor1);
        TextView t2 = (TextView)v.findViewById(R.id.msBarraValor2);

        // Stored tenths are divided by ten before formatting.
        t1.setText(SoccerUtils.format(val[0] / 10.0, getDecimals(keys[position]) ));
        t2.setText(SoccerUtils.format(val[1] / 10.0, getDecimals(keys[position])));

        try {
            // Offset and maximum are scaled by ten to match the stored tenths; for "dh" the offset
            // is 1500 and max is 1900 - 1500 = 400.
            int offset = getOffset(keys[position]) * 10;
            int max = getMaxValue(keys[position]) * 10 - offset;

            int valor1 = val[0] - offset;
            int valor2 = val[1] - offset;

            // Position within the range as a percentage, capped at 100; for "dh" a stored 1700
            // gives (1700 - 1500) * 100 / 400 = 50.
            valor1 = valor1 >= max ? 100 : (valor1 * 100) / max;
            valor2 = valor2 >= max ? 100 : (valor2 * 100) / max;


            View v1 = v.findViewById(R.id.msBarraGrafico1);
            View v2 = v.findViewById(R.id.msBarraGrafico2);

            // In each bar the empty part gets weight 100 - valor and the filled part valor, so the
            // two share the row in that ratio.
            v1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 100-valor1));
            v.findViewById(R.id.msBarraFill1).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, valor1));
            v2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 100-valor2));
            v.findViewById(R.id.msBarraFill2).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, valor2));

            // The larger non-zero value is drawn in the main text color; on a tie both are, and a
            // zero value is always dimmed.
            t1.setTextColor(res.getColor(valor1>=valor2 && valor1>0 ? R.color.overlay_textcolor : R.color.overlay_tertiary));
            t2.setTextColor(res.getColor(valor2>=valor1 && valor2>0 ? R.color.overlay_textcolor : R.color.overlay_tertiary));

        }catch(Exception e){
            e.printStackTrace();
        }

        // The separator is hidden under the last row, and the explanation text is shown only on
        // the first row.
        v.findViewById(R.id.imSeparador).setVisibility(position == getCount()-1 ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.msStatsExplanation).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // No row can be selected or clicked.
        return false;
    }
}
