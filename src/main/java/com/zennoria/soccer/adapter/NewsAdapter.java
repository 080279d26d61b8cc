/*
 * Shows a list of news items fetched as JSON, with a country picker that chooses which country's
 * news to load. FragmentNews owns the ListView and creates one NewsAdapter. The adapter first
 * requests the countries available for the given tipo and id, then requests the news for the first
 * country, and later for whichever country the picker or options menu selects. Both requests go
 * through SoccerProvider and come back in onJSONRetrieved or onJSONFailed, which update the
 * progress view, the no-data label and the list. The fragment's scroll listener shares the scroll
 * state with the adapter so image loading can react to flings.
 */
package com.zennoria.soccer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements JSONAsyncActivity {
    /**
     * Request ids passed to syncJSON and handed back to the callbacks, so onJSONRetrieved can tell
     * the countries answer from the news answer.
     */
    private final int JSON_COUNTRIES = 0;
    private final int JSON_NEWS = 1;

    private Context context;
    private FragmentNews fragment;
    /**
     * tipo and id are stored by syncCountries and reused by every later syncNews call, so news can
     * only be requested after the countries request has run.
     */
    private String tipo;
    private String id;
    /**
     * Parsed news array; it is null until the first news answer arrives, and getCount and getItem
     * treat that as an empty list.
     */
    private JSONArray news;
    /**
     * Maps each source name to the color it was first given, so a source keeps the same badge
     * color on every row and rebind.
     */
    private HashMap<String, Integer> coloresFuente;
    private Integer[] colores = {0xff00cf00, 0xffcf0000, 0xff0000cf, 0xff00cfcf, 0xffcfcf00, 0xffcf00cf, 0xffcfcfcf, 0xff333333};
    /**
     * Last scroll state reported by the fragment's scroll listener; getView compares it against
     * SCROLL_STATE_FLING when binding images.
     */
    public int scrolling = 0;

    private SoccerDateUtil sdu;

    // Fragmento que muestra la lista de noticias
    public static class FragmentNews extends Fragment {
        private Bundle args = null;
        private NewsAdapter adapter;
        private View fView;
        /**
         * Raw "code:name" entries from the countries answer; null until setCountries runs.
         */
        private String[] countries;
        private ListView listView;

        public static final String ID = "com.zennoria.soccer.fragmentnews.ID";
        public static final String TIPO = "com.zennoria.soccer.fragmentnews.TIPO";
        public static final int FRAGMENT_NEWS = -654;

        public static FragmentNews getInstance(String tipo, int id) {
            return getInstance(tipo, id, FRAGMENT_NEWS);
        }

        public static FragmentNews getInstance(String tipo, int id, int fragmentValue) {
            return getInstance(tipo, "" + id, fragmentValue);
        }

        /**
         * Every getInstance overload ends here; a numeric id becomes a string, so id 0 is stored
         * as "0", which onCreateView checks before loading. fragmentValue goes under the literal
         * key "ID", a different key from the ID constant.
         */
        public static FragmentNews getInstance(String tipo, String id, int fragmentValue) {
            FragmentNews f = new FragmentNews();

            Bundle args = new Bundle();
            args.putString(TIPO, tipo);
            args.putString(ID, id);
            args.putInt("ID", fragmentValue);

            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Turns on options menu callbacks so onOptionsItemSelected receives the country items.
            setHasOptionsMenu(true);
        }

        public void setCountries(String countries) {
            // Expects a comma separated list of "code:name" pairs, e.g. "es:spain,fr:france" gives
            // two entries; an empty answer gives none.
            this.countries = countries.equals("") ? new String[0] : countries.split("\\,");
        }

        /**
         * Returns the code part of the entry at position, e.g. "es:spain" gives "es"; a bad
         * position, a missing list or a malformed entry yields "" instead of throwing.
         */
        public String getCountryCod(int position) {
            String country = "";
            try {
                country = countries[position].split("\\:")[0];
            } catch (Exception e) {
            }
            return country;
        }

        public void setNoNews() {
            try{
                getView().findViewById(R.id.tvNoticiasSinDatos).setVisibility(View.VISIBLE);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Starts loading only while the list is still empty, so re-entering the view does not
         * fetch again news that is already shown.
         */
        public void readCountry() {
            if (listView != null && listView.getCount() == 0)
                adapter.syncCountries(args.getString(TIPO), args.getString(ID));
        }

        /**
         * Called after a non-empty news answer; hides the no-data label and jumps to the first row
         * so a newly chosen country's news starts at the top.
         */
        public void onNewsChanged() {
            if (listView.getCount() == 0) {
                setNoNews();
            } else {
                getView().findViewById(R.id.tvNoticiasSinDatos).setVisibility(View.GONE);
                listView.setSelection(0);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            final int id = item.getItemId();

            // Menu ids from 100000 upward encode a country index, e.g. id 100003 selects position
            // 3.
            if (id >= 100000) { // Country
                adapter.chooseCountry((id - 100000));
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Builds a dialog listing the loaded countries, each with a flag and its upper-cased name;
         * tapping a row loads that country's news through chooseCountry and closes the dialog.
         */
        public void showCountryPicker() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.common_dialog, null);
            final AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);

            ListView list = (ListView) view.findViewById(R.id.list);

            list.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return (countries == null) ? 0 : countries.length;
                }

                @Override
                public Object getItem(int position) {
                    String s = null;
                    try {
                        s = countries[position];
                    } catch (Exception e) {
                    }
                    return s;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int pos, View convertView, ViewGroup parent) {
                    View row = null;
                    if (convertView == null) {
                        row = getActivity().getLayoutInflater().inflate(R.layout.country_list_item, null);
                    } else {
                        row = convertView;
                    }

                    // Each entry is split on ":" so index 0 is the flag code and index 1 the
                    // displayed name.
                    String[] country = ((String) getItem(pos)).split("\\:");
                    ((ImageView) row.findViewById(R.id.countryFlag)).setImageResource(SoccerUtils.flagId(parent.getContext(), country[0]));
                    ((TextView) row.findViewById(R.id.countryName)).setText(country[1].toUpperCase());

                    return row;
                }
            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id) {
                    FragmentNews.this.adapter.chooseCountry(position);
                    dialog.dismiss();
                }
            });

            ((TextView) view.findViewById(R.id.title)).setText(R.string.menu_choosesource);
            view.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);

            dialog.show();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated view is kept across calls. On re-creation it is detached from its old
            // parent, since a view can have only one parent. The adapter, listeners and loaded
            // news are kept rather than rebuilt.
            if (fView != null) {
                if (fView.getParent() != null) {
                    ((ViewGroup) fView.getParent()).removeView(fView);
                }
            } else {
                fView = inflater.inflate(R.layout.news, null);

                args = getArguments();

                adapter = new NewsAdapter(FragmentNews.this);

                listView = ((ListView) fView.findViewById(R.id.lvNoticias));

                listView.setAdapter(adapter);

                // Loading starts here only when the id is "0"; for any other id, readCountry has
                // to be called from elsewhere.
                if (args.getString(ID).equals("0")) {
                    readCountry();
                }

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> padre, View vista,
                                            int posicion, long id) {
                        // Opens the item's "ur" value in whatever app handles ACTION_VIEW.
                        JSONObject noticia = (JSONObject) adapter.getItem(posicion);

                        Intent explicitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(noticia.optString("ur")));

                        startActivity(explicitIntent);
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Reacts only to real state changes. Entering a fling cancels shield
                        // downloads. Going straight from fling to idle rebinds the visible rows,
                        // so getView runs again with the fling flag now false.
                        if (adapter.scrolling != scrollState) {
                            if (scrollState == SCROLL_STATE_FLING) {
                                SoccerUtils.cancelShieldsDownload();
                            }

                            if (adapter.scrolling == SCROLL_STATE_FLING && scrollState == SCROLL_STATE_IDLE) {
                                adapter.notifyDataSetChanged();
                            }

                            adapter.scrolling = scrollState;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }

            return fView;
        }
    }

    /**
     * Takes the context from the fragment's activity, so the adapter has to be created once the
     * fragment is attached, as onCreateView does.
     */
    public NewsAdapter(FragmentNews f) {
        this.context = f.getActivity();
        this.fragment = f;
    }

    /**
     * Errors are ignored so that a callback arriving after the fragment lost its view does not
     * crash.
     */
    private void progress(int visibility) {
        try {
            fragment.getView().findViewById(R.id.progressNews).setVisibility(visibility);
        } catch (Exception e) {
        }
    }

    /**
     * Gives each new source the next color in order: the first source seen gets colores[0], the
     * second colores[1], and so on. Once all eight are taken (map size 8 > 7), every further
     * source falls back to colores[0]. A known source returns its stored color.
     */
    private int getColorFuente(String fuente) {
        int color = 0;

        if (coloresFuente == null) {
            coloresFuente = new HashMap<String, Integer>();
            coloresFuente.put(fuente, colores[0]);
            color = colores[0];
        } else {
            Integer p = coloresFuente.get(fuente);
            if (p == null) {
                int turn = coloresFuente.size();

                if (turn > colores.length - 1) {
                    p = colores[0];
                } else {
                    p = colores[turn];
                }

                coloresFuente.put(fuente, p);
            }

            color = p.intValue();
        }

        return color;
    }

    /**
     * First step of loading: remembers tipo and id, requests the available countries together with
     * the device's iso code, and shows the progress view until the answer arrives.
     */
    public void syncCountries(String tipo, String id) {
        this.tipo = tipo;
        this.id = id;

        Bundle extras = new Bundle();
        SoccerProvider soccerProvider = new SoccerProvider(context, extras);
        soccerProvider.syncJSON(this, JSON_COUNTRIES, "s=nwic&t=" + tipo + "&i=" + id + "&ic=" + SoccerUtils.getIsoCod(context));

        progress(View.VISIBLE);
    }

    /**
     * Requests the news for one country code, reusing the tipo and id stored by syncCountries.
     */
    public void syncNews(String isoCod) {
        Bundle extras = new Bundle();
        SoccerProvider soccerProvider = new SoccerProvider(context, extras);
        soccerProvider.syncJSON(this, JSON_NEWS, "s=nw&t=" + tipo + "&i=" + id + "&ic=" + isoCod);

        progress(View.VISIBLE);
    }

    /**
     * A failed request of either kind, countries or news, ends in the no-data state.
     */
    @Override
    public void onJSONFailed(int id, String url) {
        fragment.setNoNews();
        progress(View.GONE);
    }

    @Override
    public void onJSONRetrieved(int id, final String data) {
        switch (id) {
            case JSON_COUNTRIES:
                progress(View.GONE);

                // An empty answer gives an empty country list, which chooseCountry turns into the
                // no-data state.
                fragment.setCountries(data);
                chooseCountry(0); // Selecciona el primer pais
                break;
            case JSON_NEWS:
                try {
                    progress(View.GONE);

                    // If parsing throws, the previous news stays in place and the error is only
                    // logged; the progress view is already hidden.
                    news = new JSONArray(data);
                    notifyDataSetChanged();

                    if (news.length() > 0) {
                        fragment.onNewsChanged();
                    } else {
                        fragment.setNoNews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The position comes from the picker or from a menu id; with no countries loaded it shows
     * no-data instead of sending a request.
     */
    public void chooseCountry(int position) {
        if (fragment.countries.length == 0) {
            fragment.setNoNews();
            progress(View.GONE);
        } else {
            syncNews(fragment.getCountryCod(position));
        }
    }

    @Override
    public int getCount() {
        return (news == null) ? 0 : news.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a missing array or a bad position rather than throwing.
        JSONObject p = null;
        try {
            if (news != null)
                p = news.getJSONObject(position);
        } catch (Exception e) {
        }

        return p;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One listener serves every row. It reads the row's position from the tag that getView
     * refreshes on each bind, so a recycled row shares the item it shows now.
     */
    private View.OnClickListener clickShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context ctx = v.getContext();
            Integer position = (Integer) v.getTag(R.integer.tagChildPosition);

            try {
                JSONObject item = news.getJSONObject(position);

                StringBuilder sb = new StringBuilder();
                // The shared text joins source, category, title and description, then the item's
                // "ur" value and the app name, with "PRO" added when proVersion is set.
                sb.append(item.optString("sr") + " | " + item.optString("ct") + " | " + item.optString("ti") + ". " + item.optString("ds") + " ");
                sb.append(item.optString("ur") + " [ " + ctx.getString(R.string.app_name) + " " + ((Application.proVersion) ? "PRO" : "") + " http://app.example ]");

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                sendIntent.setType("text/plain");
                ctx.startActivity(Intent.createChooser(sendIntent, ctx.getResources().getText(R.string.menu_share)));
            } catch (Exception e) {
                if (Application.debug)
                    e.printStackTrace();
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position past the end returns convertView untouched.
        if (position <= getCount() - 1) {
            if (sdu == null)
                sdu = new SoccerDateUtil(context);

            JSONObject item = (JSONObject) getItem(position);

            if (convertView == null) {
                LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflator.inflate(R.layout.news_item, null);

                View layoutShare = convertView.findViewById(R.id.newsShare);
                layoutShare.setTag(R.integer.tagChildPosition, position);

                layoutShare.setOnClickListener(clickShare);
            } else {
                // Recycled rows get the position tag refreshed too; otherwise sharing would send
                // the item the row showed before.
                convertView.findViewById(R.id.newsShare).setTag(R.integer.tagChildPosition, position);
            }

            // Titulos largos con letra mas pequeña
            int length = item.optString("ti").length();
            int size;
            // E.g. a 120-character title gets 16sp, an 80-character one 20sp, and a 40-character
            // one 24sp. Title and shadow get the same size so they stay aligned.
            if (length > 100) {
                size = 16;
            } else if (length > 60) {
                size = 20;
            } else {
                size = 24;
            }

            TextView title = (TextView) convertView.findViewById(R.id.newsTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            title.setText(item.optString("ti"));

            TextView titleShadow = (TextView) convertView.findViewById(R.id.newsTitleShadow);
            titleShadow.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            titleShadow.setText(item.optString("ti"));

            ((TextView) convertView.findViewById(R.id.newsDescription)).setText(item.optString("ds"));

            TextView source = (TextView) convertView.findViewById(R.id.newsSource);
            source.setText(item.optString("sr"));
            // Badge color comes from getColorFuente, so it stays the same per source.
            source.setBackgroundColor(getColorFuente(item.optString("sr")));

            // If converting "dt" to local time throws, the raw value is shown instead.
            try {
                ((TextView) convertView.findViewById(R.id.newsDate)).setText(sdu.toLocal(item.optString("dt")));
            } catch (Exception e) {
                ((TextView) convertView.findViewById(R.id.newsDate)).setText(item.optString("dt"));
            }

            String category = item.optString("ct");
            // Category "t" is replaced by the localized news label before being upper-cased.
            if (category.equals("t"))
                category = context.getString(R.string.menu_news);
            ((TextView) convertView.findViewById(R.id.newsCategory)).setText(category.toUpperCase());
            ((ImageView) convertView.findViewById(R.id.newsCountry)).setImageResource(SoccerUtils.flagId(context, item.optString("ic")));

            // Passes whether the list is flinging at bind time; after a fling ends, the fragment's
            // listener rebinds the rows with this flag false.
            SoccerUtils.setImageViewUrlPicture((ImageView) convertView.findViewById(R.id.newsImage), (ImageView) convertView.findViewById(R.id.newsImageDef), "nocache:" + item.optString("im"), 0, (scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        }
        return convertView;
    }

}
