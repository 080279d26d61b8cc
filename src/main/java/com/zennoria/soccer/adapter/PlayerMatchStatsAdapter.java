/*
 * Lists a player's per-match statistics grouped by season and team, with a header row starting
 * each group. addAll turns a JSON array into PlayerMatchStatsItem rows and inserts a header item,
 * built from the first match of each group, before that match. getItemViewType separates headers
 * from match rows, and getView inflates or reuses the layout for each type. syncPlayerMatchStats
 * hands the adapter and player id to SoccerProvider to request the data.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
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
import com.zennoria.soccer.R;
import com.zennoria.soccer.item.PlayerMatchStatsItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMatchStatsAdapter extends ArrayAdapter<PlayerMatchStatsItem> {
    /**
     * Date formatter created on first use in getView from the parent view's context; clear drops
     * it.
     */
    private SoccerDateUtil sdu = null;

    /* Constructor de la clase. Recibe el contexto */
    public PlayerMatchStatsAdapter(Context c) {
        super(c, R.layout.pms_summary_list_item, R.id.pmsGoles);
    }

    @Override
    public void clear() {
        sdu = null;
        super.clear();
    }

    /**
     * The group key is the season id plus the team id times 10000, e.g. season 37 with team 5
     * gives 50037. When the key differs from the previous row's (always on the first row unless
     * its key is 0), the match is added twice: first flagged as a header, then as a normal row.
     * Rows are expected to arrive grouped; a group that appears again later gets a second header.
     */
    public void addAll(final JSONArray array) {
        try {
            int itemId = 0, prevItemId = 0;
            for (int i = 0; i < array.length(); i++) {
                JSONObject jPMS = array.getJSONObject(i);

                Boolean changeTeam = (prevItemId != jPMS.getInt("id_temporada") + (jPMS.getInt("id_equipo") * 10000));

                itemId = jPMS.getInt("id_temporada") + (jPMS.getInt("id_equipo") * 10000);
                add(new PlayerMatchStatsItem(array.getJSONObject(i), changeTeam));

                // Si ha cambiado la temporada o el equipo, el item anterior es la
                // cabecera y se añade otro con los datos del partido
                if (changeTeam) {
                    add(new PlayerMatchStatsItem(jPMS, false));
                }

                prevItemId = itemId;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void syncPlayerMatchStats(final Activity parent, final int playerId) {
        final Bundle extras = new Bundle();
        SoccerProvider s = new SoccerProvider(getContext(), extras);
        s.syncPlayerMatchStats(this, playerId);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns 1 for header items and 0 for match rows, matching the two view types declared above.
     */
    @Override
    public int getItemViewType(int position) {
        PlayerMatchStatsItem pmsItem = getItem(position);
        return (pmsItem.pmsHeader) ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        PlayerMatchStatsItem pmsItem = getItem(position); // Leemos el item de la lista actual
        Context parentContext = parent.getContext();

        LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Chequea si ha cambiado el tipo de view
        int type = getItemViewType(position);
        // Each returned view is tagged with its type as a string. A recycled view is reused only
        // when its tag matches the type needed now; a null convertView gives "" and always
        // inflates.
        String fv = (convertView == null) ? "" : convertView.getTag(R.integer.tagViewType) + "";
        Boolean refreshView = !fv.equals(type + "");

        switch (type) {
            case 0:
                // Carga del layout
                v = (refreshView) ? inflator.inflate(R.layout.pms_summary_list_item, null) : convertView;

                ((TextView) v.findViewById(R.id.pmsShots)).setText(pmsItem.get("shots"));

                // Nombre del equipo rival de cada partido
                ((TextView) v.findViewById(R.id.pmsEquipo)).setText(pmsItem.get(pmsItem.get("nequipo").equals("1") ? "equipo_2" : "equipo_1").toUpperCase());
                ((ImageView) v.findViewById(R.id.pmsHomeAway)).setImageResource(SoccerUtils.getThemeResource(parentContext, (pmsItem.get("nequipo").equals("1")) ? R.attr.home : R.attr.away));

                if (sdu == null)
                    sdu = new SoccerDateUtil(parentContext);
                ((TextView) v.findViewById(R.id.pmsFecha)).setText(sdu.dateLocalDate(pmsItem.get("fecha"), pmsItem.get("hora")));

                ((TextView) v.findViewById(R.id.pmsResultado)).setText(pmsItem.get("resultado").replace("*", ""));
                v.findViewById(R.id.pmsResultado).setBackgroundResource(SoccerUtils.resultadoBackground(pmsItem.get("resultado"),
                                pmsItem.get("nequipo").equals("1")));

                ((TextView) v.findViewById(R.id.pmsPosicion)).setText(pmsItem.get("jposicion"));

                ((TextView) v.findViewById(R.id.pmsGoles)).setText(pmsItem.get("goles"));
                ((SCTextView) v.findViewById(R.id.pmsGoles)).setTypefaceStyle((pmsItem.get("goles").equals("0")) ? Typeface.NORMAL : Typeface.BOLD);

                ((TextView) v.findViewById(R.id.pmsAssists)).setText(pmsItem.get("assists"));

                ((TextView) v.findViewById(R.id.pmsAerial)).setText(pmsItem.get("aerial"));
                ((TextView) v.findViewById(R.id.pmsTouches)).setText(pmsItem.get("touches"));

                SoccerUtils.ratingSetCommonTextView((TextView) v.findViewById(R.id.pmsRating), pmsItem.get("rating"), true);

                TextView changes = (TextView) v.findViewById(R.id.pmsMinutos);

                int minutos = Integer.valueOf(pmsItem.get("minutos"));
                int total = Integer.valueOf(pmsItem.get("total"));

                // Si jugo todo el partido oculta los minutos
                if (minutos >= total) {
                    changes.setVisibility(View.INVISIBLE);
                } else {
                    changes.setVisibility(View.VISIBLE);
                    if (pmsItem.get("jposicion").equals("Sub")) {
                        changes.setText((total - minutos) + "'");
                        changes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_in, 0, 0, 0);
                    } else {
                        changes.setText(pmsItem.get("minutos") + "'");
                        changes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out, 0, 0, 0);
                    }
                }

                int tarjeta = 0;
                // A single yellow is checked before a double yellow. The red icon stays hidden on
                // a double yellow, because the yellow-red icon already shows it.
                if (pmsItem.get("amarilla").equals("1")) {
                    tarjeta = R.drawable.ic_yellow;
                } else if (pmsItem.get("doble_amarilla").equals("1")) {
                    tarjeta = R.drawable.ic_yellow_red;
                }

                v.findViewById(R.id.pmsImYellow).setVisibility((tarjeta == 0) ? View.GONE : View.VISIBLE);
                if (tarjeta != 0)
                    ((ImageView) v.findViewById(R.id.pmsImYellow)).setImageResource(tarjeta);

                v.findViewById(R.id.pmsImRed).setVisibility(pmsItem.get("roja").equals("1") && !pmsItem.get("doble_amarilla").equals("1") ? View.VISIBLE : View.GONE);

                v.findViewById(R.id.pmsImManOfTheMatch).setVisibility(pmsItem.get("manofthematch").equals("1") ? View.VISIBLE : View.GONE);

                // The bottom separator is hidden on the last row and before a header row, so it
                // divides only matches of the same group.
                v.findViewById(R.id.pmsSeparatorBottom).setVisibility(position >= getCount() - 1 ? View.GONE : ((getItemViewType(position + 1) == 0) ? View.VISIBLE : View.GONE));

                break;

            case 1:
                v = (refreshView) ? inflator.inflate(R.layout.common_list_item_header, null) : convertView;
                // Fijamos las etiquetas
                ((ImageView) v.findViewById(R.id.headerIcon)).setImageResource(SoccerUtils.flagId(parentContext, pmsItem.get("pais_temporada")));
                v.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.headerText)).setText(pmsItem.get("nombre_temporada").toUpperCase());
                ((TextView) v.findViewById(R.id.headerExtra)).setText(pmsItem.get("equipo"));
                v.findViewById(R.id.headerExtra).setVisibility(View.VISIBLE);
                v.findViewById(R.id.headerSeasonInfo).setVisibility(View.VISIBLE);
                // The tournament id is stored as the season info view's tag.
                v.findViewById(R.id.headerSeasonInfo).setTag(pmsItem.get("id_torneo"));

                break;
        }

        // This tag is what the type check at the top reads when this view comes back as
        // convertView.
        v.setTag(R.integer.tagViewType, type + "");

        return v;
    }

}
