/*
 * Builds and runs the app's navigation drawer as a list fragment whose menu holds fixed sections,
 * then favourite seasons, then top seasons, each group under a header row. One static MenuAdapter
 * is filled once from config JSON, and each fragment instance attaches it. Favourites can be
 * rebuilt later in place. Clicking a row builds an Intent for the target activity. If the drawer
 * is open, the Intent is held until onDrawerClosed fires, so the new screen starts only once the
 * drawer has finished closing. The static selected id, set from outside, drives which row is
 * highlighted and whether the News activity is finished on leaving.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation drawer.
 *
 */
public class MenuFragment extends ListFragment {
    /**
     * Set in onCreateView and cleared in onDestroy; nothing else in this class reads it.
     */
    private View view = null;
    private Resources res;
    public static final String EXTRA_MENU_ITEM_SELECTED = "com.zennoria.soccer.menufragment.item_selected";
    public static final int MENU_GROUP_SECTIONS = 100;
    public static final int MENU_HOME = 1;
    public static final int MENU_MATCHES = 2;
    public static final int MENU_SEASONS = 3;
    public static final int MENU_NEWS = 4;
    public static final int MENU_BOOKMARKS = 5;
    public static final int MENU_GROUP_FAV_SEASONS = 200;
    /**
     * Worked example: favourite season 42 gets id 1000042. isFavSeason accepts ids only below
     * MENU_TOP_SEASON, so a season id of 1000000 or more would be read as a top season.
     */
    public static final int MENU_FAV_SEASON = 1000000; //A season starts here (MENU_FAV_SEASON + season id)
    public static final int MENU_GROUP_TOP_SEASONS = 300;
    public static final int MENU_TOP_SEASON = 2000000; //A top season starts here (MENU_TOP_SEASON + season id)
    public static final int MENU_NONE = -1;
    private static String favSeasons; //Json string with seasons.
    /**
     * Static, so every fragment instance and the shared adapter see the same value. getView
     * compares it to item ids for highlighting, and onListItemClick uses it to detect a repeated
     * season tap and to leave News.
     */
    private static int selected = -1;
    private static int lastSelected = -1; //ID of the last known selected item
    /**
     * Static, so one adapter outlives fragment instances and is built only once; its items read
     * strings through the res of the fragment that created them. It holds the application
     * context, and that fragment drops its views at destroy, so no finished activity stays
     * reachable through it.
     */
    private static MenuAdapter adapter = null;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private Intent mDrawerCloseIntent;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.menu_list, null);
        return (view);
    }

    @Override
    public void onDestroy() {
        // With these cleared, isDrawerOpen, toggleDrawer and closeDrawer become no-ops instead of
        // touching a dead layout.
        view = null;
        mDrawerLayout = null;
        mFragmentContainerView = null;
        super.onDestroy();
    }

    /* Drawer */
    public boolean isDrawerOpen() {
        // Returns false before setUp has run or after onDestroy.
        return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
    }

    public void toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    /**
     * Unlike toggleDrawer, this never opens the drawer; the result tells the caller whether there
     * was anything to close.
     */
    public boolean closeDrawer() {
        boolean ret = false;
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                ret = true; //True if the open drawer was closed.
            }
        }
        return ret;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer.
     * @param fragmentId The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's content view to exist already, since the container is looked up by
        // id in the activity, not in this fragment's own view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // setDrawerListener keeps a single listener, so calling setUp again replaces this one.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                //Now we are sure the drawer is closed
                if (mDrawerCloseIntent != null) {
                    try {
                        startActivity(mDrawerCloseIntent);
                        ((Application)getActivity().getApplication()).cleanUpActivities(false);
                        //When the user leaves news, we have to finish the News activity so the stack is clean.
                        if (selected == MENU_NEWS) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    } finally {
                        // Cleared in finally so that even if starting the activity throws, a later
                        // plain close of the drawer cannot relaunch the same Intent.
                        mDrawerCloseIntent = null;
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Finds the menu through the ListFragment's standard list id in the given activity and
     * rebuilds its favourite seasons from config. If the activity shows no such list, nothing
     * happens.
     */
    public static void findAndRefresh(Activity activity) {
        View root = activity.findViewById(android.R.id.list);
        if (root != null) {
            ListView lvMenu = (ListView) root;
            MenuAdapter adapter = (MenuAdapter)lvMenu.getAdapter();
            adapter.refreshFavSeasons();
        }
    }

    /* Activity state */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        res = getActivity().getResources();
        // The adapter is built once per process. res is still refreshed above on every call,
        // because the MenuItem constructor reads labels through it.
        if (adapter == null) {
            adapter = new MenuAdapter(getActivity().getApplicationContext());
            adapter.add(new MenuItem(MENU_MATCHES, ""));
            adapter.add(new MenuItem(MENU_HOME, ""));
            adapter.add(new MenuItem(MENU_SEASONS, ""));
            adapter.add(new MenuItem(MENU_NEWS, ""));
            adapter.add(new MenuItem(MENU_BOOKMARKS, ""));
            adapter.add(new MenuItem(MENU_GROUP_FAV_SEASONS, ""));
            // The add order fixes the menu layout: five fixed rows, the favourites header, the
            // favourites, the top-seasons header, then the top seasons. Both fill methods find
            // their header by scanning, so each must run after its header row is added.
            adapter.refreshFavSeasons(); //Add favourite seasons
            adapter.add(new MenuItem(MENU_GROUP_TOP_SEASONS, ""));
            adapter.addTopSeasons(); //Add top seasons
        }

        // Every new fragment instance attaches the same static adapter.
        setListAdapter(adapter);
    }

    private void clearLists() {
        try {
            // Looks up two expandable lists in the hosting activity by id and empties their
            // adapters. A screen that lacks either list simply skips it.
            ExpandableListView elv = ((ExpandableListView) getActivity().findViewById(R.id.lvEquiposEx));
            if (elv != null)
                ((TeamsExpandableAdapter) elv.getExpandableListAdapter()).clear();
            elv = ((ExpandableListView) getActivity().findViewById(R.id.lvPartidosEx));
            if (elv != null)
                ((MatchesExpandableAdapter) elv.getExpandableListAdapter()).clear();
        } catch(Exception e) {
            if (Application.debug)
                e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i;

        // The id comes from MenuAdapter.getItemId, which is the MenuItem id. Header rows are
        // disabled, so ids 200 and 300 never arrive here.
        switch((int)id) {
            case MENU_HOME:
                i = new Intent(getActivity(), Live.class);
                i.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_HOME);
                break;
            case MENU_MATCHES:
                i = new Intent(getActivity(), Matches.class);
                i.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_MATCHES);
                break;
            case MENU_SEASONS:
                i = new Intent(getActivity(), Seasons.class);
                i.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_SEASONS);
                break;
            case MENU_NEWS:
                i = new Intent(getActivity(), News.class);
                i.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_NEWS);
                break;
            case MENU_BOOKMARKS:
                i = new Intent(getActivity(), Bookmarks.class);
                i.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_BOOKMARKS);
                break;
            // Anything other than a fixed section must be a season row. Any other item is ignored.
            default:
                MenuItem mi = (MenuItem) l.getItemAtPosition(position);
                if (mi.isSeason()) {
                    i = new Intent(getActivity(), SeasonInfo.class);
                    // Tapping the season already on screen only toggles the drawer instead of
                    // relaunching the same activity.
                    if (selected == mi.id) {
                        toggleDrawer();
                        return;
                    }
                    // Passes the season's stored JSON object as a string, exactly as read from
                    // config.
                    i.putExtra("com.zennoria.soccer.season.JSON_SEASON_DATA", mi.json);
                    i.putExtra(EXTRA_MENU_ITEM_SELECTED, mi.id);
                    break;
                } else {
                    return;
                }
        }
        SoccerUtils.clearShieldsCache(500);

        clearLists(); //The lvs are kept in memory, so we clear them.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Relies on setUp having run. While the drawer is open, the Intent is parked and started
        // from onDrawerClosed once the close finishes.
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerCloseIntent = i;
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            startActivity(i);
            ((Application)getActivity().getApplication()).cleanUpActivities(false);
            //When the user leaves news, we have to finish the News activity so the stack is clean.
            if (selected == MENU_NEWS) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        }
    }

    /**
     * MENU_NONE clears the highlight but keeps lastSelected. For example, setSelected(3) then
     * setSelected(-1) leaves selected at -1 and lastSelected at 3.
     */
    public static void setSelected(int id) {
        selected = id;
        if (id != MenuFragment.MENU_NONE)
            lastSelected = id;
    }

    public static int getSelected() {
        return selected;
    }

    public static int getLastSelected() {
        return lastSelected;
    }

    public class MenuAdapter extends ArrayAdapter<MenuItem> {
        public MenuAdapter(Context context) {
            super(context, 0);
        }

        //Favourite seasons
        public void refreshFavSeasons() {
            // Kept in the static favSeasons field; the expected shape is an object whose items
            // array holds objects with an integer idc.
            favSeasons = SoccerUtils.getDBU(getContext()).getConfig("favseasonjson");
            if (Application.debug)
                Log.d("debug", "debug: favSeasons " + favSeasons);
            int insertPos = 99; //If something went wrong (no MENU_GROUP_FAV_SEASONS), better to insert at the end.
            //Find menu_group_fav_seasons. First clear the list of any fav season
            for (int i = getCount() - 1; i >= 0; --i) {
                MenuItem item = getItem(i);
                if (item.id == MENU_GROUP_FAV_SEASONS) {
                    insertPos = i + 1;
                    break;
                }
                if (item.isFavSeason()) {
                    remove(getItem(i));
                }
            }
            notifyDataSetChanged();
            if (favSeasons != null) {
                try {
                    // The same idc listed twice yields a single row, because the id is recorded on
                    // first sight.
                    ArrayList<Integer> addedIDs = new ArrayList<>(); //Just to avoid duplicities
                    JSONArray json = new JSONObject(favSeasons).getJSONArray("items");
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject item = json.getJSONObject(i);
                        if (item.getInt("idc") == 0) //Items with idc == 0 are skipped
                            continue;
                        if (addedIDs.indexOf(item.getInt("idc")) >= 0)
                            continue;
                        else
                            addedIDs.add(item.getInt("idc"));
                        // For example, idc 7 becomes id 1000007, and the full JSON object is kept
                        // for the click handler and for getView.
                        MenuItem mi = new MenuItem(MENU_FAV_SEASON + item.getInt("idc"), item.toString());
                        // The position is incremented after each insert, so favourites appear in
                        // the same order as in the JSON, directly under their header.
                        insert(mi, insertPos++);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                notifyDataSetChanged();
            }
        }

        //Top seasons
        public void addTopSeasons() {
            String _topSeasons = SoccerUtils.getDBU(getContext()).getConfig("topseasonjson");
            // Unlike refreshFavSeasons, this removes nothing, so calling it twice would add the
            // top seasons twice.
            int insertPos = 9999; //If something went wrong (no MENU_GROUP_TOP_SEASONS), better to insert at the end.
            //Find menu_group_top_seasons
            for (int i = getCount() - 1; i >= 0; --i) {
                MenuItem item = getItem(i);
                if (item.id == MENU_GROUP_TOP_SEASONS) {
                    insertPos = i + 1;
                    break;
                }
            }
            try {
                JSONArray json = new JSONArray(_topSeasons);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject item = json.getJSONObject(i);
                    // Here idc is read as a string and parsed. For example, "15" gives id 2000015.
                    MenuItem mi = new MenuItem(MENU_TOP_SEASON + Integer.valueOf(item.getString("idc")), item.toString());
                    insert(mi, insertPos++);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }
        /**
         * Type 0 is a group header and type 1 is a clickable row, matching MenuItem's VT_
         * constants, so the ListView recycles the two kinds separately.
         */
        @Override public int getViewTypeCount() {
            return (2);
        }

        @Override public int getItemViewType(int position) {
            return (getItem(position).viewType);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            int lastViewType = -1;

            int type = getItemViewType(position);
            // The view type each row was inflated for is stored as a string tag. A missing row
            // gives -1, which forces inflation.
            if (row == null) {
                lastViewType = -1;
            } else {
                lastViewType = Integer.parseInt(row.getTag(R.integer.tagViewType).toString());
            }

            switch (type) {
                case 0:
                    // Inflates again only when the recycled row was built for the other type;
                    // otherwise the existing views are reused and rebound.
                    if (lastViewType != type) {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        row = inflater.inflate(R.layout.menu_header_row, null);
                    }
                    MenuItem item = getItem(position);
                    row.findViewById(R.id.menuHeaderSepTop).setVisibility(position >= 0?View.GONE:View.VISIBLE);
                    TextView tv = (TextView)row.findViewById(R.id.menuHeaderText);
                    tv.setText(item.tag);
                    break;
                case 1:
                    if (lastViewType != type) {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        row = inflater.inflate(R.layout.menu_row, null);
                    }

                    item = getItem(position);
                    TextView title = (TextView) row.findViewById(R.id.row_title);
                    ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
                    View ll = row.findViewById(R.id.mainMenuItemContainer);
                    // Season rows parse their JSON on every bind to get the title and the flag
                    // icon; fixed rows use the label and icon set in the MenuItem constructor.
                    if (item.isSeason()) {
                        try {
                            JSONObject json = new JSONObject(item.json);
                            title.setText(json.getString("nombre")); //name
                            icon.setVisibility(View.VISIBLE);
                            icon.setImageResource(SoccerUtils.flagId(parent.getContext(), json.getString("pais"))); //country
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        title.setText(item.tag);
                        icon.setImageResource(item.iconRes);
                        // A zero iconRes hides the icon slot. The setVisibility call is also
                        // needed because season rows set it to visible and the row may be
                        // recycled.
                        icon.setVisibility(item.iconRes == 0 ? View.GONE : View.VISIBLE);
                        switch (item.id) {
                            case MenuFragment.MENU_MATCHES:
                            case MenuFragment.MENU_HOME:
                                break;
                        }
                    }
                    // Both branches set the background and text colour, so a recycled row never
                    // keeps the highlight of the row it last showed.
                    if (item.id == MenuFragment.getSelected()) {
                        ll.setBackgroundResource(SoccerUtils.getThemeResource(parent.getContext(), R.attr.mainMenuItemSelected));
                        title.setTextColor(SoccerUtils.getThemeColor(parent.getContext(), R.attr.main_menu_item_selected_text));
                    } else {
                        ll.setBackgroundResource(SoccerUtils.getThemeResource(parent.getContext(), R.attr.mainMenuItem));
                        title.setTextColor(SoccerUtils.getThemeColor(parent.getContext(), R.attr.main_menu_item_normal_text));
                    }
                    // The top separator is shown only between two consecutive items. It is hidden
                    // on the first row and on a row directly below a header.
                    row.findViewById(R.id.mainMenuItemSepTop).setVisibility((position != 0 && this.getItemViewType(position - 1) != 0) ? View.VISIBLE : View.GONE);
                    break;
            }
            // The tag is written after every bind so that the next getView call can compare view
            // types.
            row.setTag(R.integer.tagViewType, "" + type);
            return row;
        }

        @Override
        public long getItemId(int position) {
            // The MenuItem id is exposed as the list id, which is what onListItemClick switches
            // on.
            return (getItem(position).id);
        }

        /* Groups header are not fired at onListItemClick because they are not clickable or focusable */
        @Override
        public boolean isEnabled(int position) {
            // Disabling headers keeps them from taking focus or firing clicks, while item rows
            // defer to ArrayAdapter.
            return ((getItem(position).viewType == MenuItem.VT_GROUP_TITLE) ? false : (super.isEnabled(position)));
        }
    }

    /**
     * An inner class, so its constructor reads labels through the enclosing fragment's res; res
     * must be set before any item is created.
     */
    private class MenuItem {
        public static final int VT_GROUP_TITLE = 0;
        public static final int VT_ITEM = 1;
        public int id;
        public String tag;
        public int iconRes;
        public int viewType;
        public String json; //Used for season items

        public boolean isFavSeason() {
            return (id >= MENU_FAV_SEASON && id < MENU_TOP_SEASON);
        }
        public boolean isTopSeason() {
            // Top-season ids span 2000000 to 2999999, so season ids from both groups must stay
            // below 1000000 to be classified correctly.
            return (id >= MENU_TOP_SEASON && id < MENU_TOP_SEASON + 1000000);
        }

        public boolean isSeason() {
            return (isFavSeason() || isTopSeason());
        }
        /**
         * json is an empty string for fixed sections and headers and holds a season's JSON object
         * for season rows.
         */
        public MenuItem(int id, String json) {
            this.id = id;
            this.json = json;
            switch (this.id) {
                case MENU_MATCHES:
                    tag = res.getString(R.string.title_matches);
                    iconRes = R.drawable.ic_mps_3;
                    viewType = MenuItem.VT_ITEM;
                    break;
                case MENU_HOME:
                    tag = res.getString(R.string.menu_home);
                    iconRes = R.drawable.menu_live;
                    viewType = MenuItem.VT_ITEM;
                    break;
                case MENU_SEASONS:
                    tag = res.getString(R.string.menu_seasons);
                    iconRes = R.drawable.menu_tournaments;
                    viewType = MenuItem.VT_ITEM;
                    break;
                case MENU_NEWS:
                    tag = res.getString(R.string.title_transfers);
                    iconRes = R.drawable.menu_transfers;
                    viewType = MenuItem.VT_ITEM;
                    break;
                case MENU_BOOKMARKS:
                    tag = res.getString(R.string.menu_bookmarks);
                    iconRes = R.drawable.menu_bookmarks;
                    viewType = MenuItem.VT_ITEM;
                    break;
                case MENU_GROUP_SECTIONS:
                    tag = res.getString(R.string.menu_group_sections);
                    iconRes = 0;
                    viewType = MenuItem.VT_GROUP_TITLE;
                    break;
                case MENU_GROUP_FAV_SEASONS:
                    tag = res.getString(R.string.menu_group_fav_seasons);
                    iconRes = 0;
                    viewType = MenuItem.VT_GROUP_TITLE;
                    break;
                case MENU_GROUP_TOP_SEASONS:
                    tag = res.getString(R.string.menu_group_top_seasons);
                    iconRes = 0;
                    viewType = MenuItem.VT_GROUP_TITLE;
                    break;
                // An id that is neither a known section nor in a season range keeps a null tag and
                // the default viewType 0, so the adapter would render and disable it as a header.
                default:
                    if (this.isSeason()) {
                        tag = "season";
                        iconRes = 0;
                        viewType = MenuItem.VT_ITEM;
                    }
                    break;
            }
        }
    }
}
