/*
 * Hosts a pager with a single page, FragmentSeasons, which shows a SeasonsExpandableAdapter in an
 * expandable list. The menu and checkbox clicks are handled by the activity, which finds the
 * fragment through getFragmentById and hands the work to it; the fragment passes it on to the
 * adapter. The fragment keeps its view, list and adapter between view rebuilds and clears them in
 * onDestroy. Each fragment call checks for a null adapter, so a call made before onCreateView or
 * after onDestroy does nothing. hideAll and onDestroy both lock the adapter, so clearing it cannot
 * overlap the background loop.
 */
package com.zennoria.soccer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennoria.soccer.adapter.SeasonsExpandableAdapter;
import com.zennoria.soccer.item.SeasonsItem;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Seasons list
 * User switch visible/non visible
 * User set favourite.
 */
public class Seasons extends SoccerFragmentActivity
{
    /**
     * Key passed to getFragmentById; it equals the "ID" value 1 that the FragmentSeasons
     * constructor puts in the fragment's arguments.
     */
    private static final int FRAGMENT_SEASONS = 1;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_seasons );
        setUpNavigationDrawer();
        menuResId = R.menu.activity_seasons;

        FragmentManager fm  = getSupportFragmentManager();
        mTabsAdapter        = new TabsAdapter( this, fm );

        // On first creation a new fragment is made; after a restore the fragment manager already
        // holds one, so it is fetched and reused rather than added a second time.
        mTabsAdapter.addItem(
            savedInstanceState == null ?
                new FragmentSeasons() : getFragmentById( fm, FRAGMENT_SEASONS ),
            getString( R.string.title_seasons )
        );

        mViewPager = (ViewPager) findViewById( R.id.pager );
        mViewPager.setAdapter( mTabsAdapter );

        TitlePageIndicator titleIndicator =
            (TitlePageIndicator) findViewById( R.id.titles );
        titleIndicator.setViewPager( mViewPager );

        addAd( (LinearLayout) findViewById( R.id.lyActivityMain ) );
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        setTitle( R.string.title_seasons );
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Syncs only when the list is already in the layout; when the list is built later,
        // onCreateView runs its own sync. The mViewPager argument is ignored by updateSeasons.
        if( findViewById( R.id.lvTemporadas ) != null )
            updateSeasons( mViewPager );
    }


    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }


    @Override
    public boolean doMenuItemClick( int menuItemId, Object data )
    {
        FragmentSeasons fragment;
        boolean success = true;

        // Each menu action below, except legend and the default case, works on this fragment, cast
        // to FragmentSeasons.
        fragment = (FragmentSeasons) getFragmentById( FRAGMENT_SEASONS );

        switch( menuItemId )
        {
            case R.id.menu_expand:
                fragment.expandAll();
                break;

            case R.id.menu_collapse:
                fragment.collapseAll();
                break;

            case R.id.menu_legend:
                Legend.showLegend( this, getSupportFragmentManager(), R.array.seasons_legend );
                break;

            case R.id.menu_visible_all:
                // The menu_visible_all action empties the torneos_ocultos table and then reloads
                // the list from the adapter's data.
                dbu.clearTable( "torneos_ocultos" );
                fragment.syncSeasons();
                break;

            case R.id.menu_hide_all:
                fragment.hideAll();
                break;

            // Returning false for an id this activity does not handle tells the caller the click
            // was not consumed.
            default:
                success = false;
                break;
        }

        return success;
    }


    /**
     * The view parameter is unused; it only gives the method a signature that takes a View.
     */
    public void updateSeasons( View view )
    {
        ( (FragmentSeasons) getFragmentById( FRAGMENT_SEASONS ) ).syncSeasons();
    }


    @Override
    public void onClickHandler( View view )
    {
        switch( view.getId() )
        {
            // Both checkbox images go to one fragment method; the adapter tells them apart from
            // the ImageView it is given.
            case R.id.cbVisible:
            case R.id.cbFavorito:
                ( (FragmentSeasons) getFragmentById( FRAGMENT_SEASONS ) ).switchCheck( (ImageView) view );
                break;

            default: // Check superclass
                super.onClickHandler( view );
                break;
        }
    }


    public static class FragmentSeasons extends Fragment
    {
        private View                    view;
        private ExpandableListView      list;
        private SeasonsExpandableAdapter    adapter;


        /**
         * Fragments need a public no-argument constructor so the system can rebuild them after a
         * restore; the argument set here travels with the fragment.
         */
        public FragmentSeasons()
        {
            Bundle args = new Bundle();
            args.putInt( "ID", 1 );
            setArguments( args );
        }


        @Override
        public void onDestroy()
        {
            // Locking waits for a running hideAll loop to finish before the adapter is cleared.
            if( adapter != null )
                synchronized( adapter )
                {
                    adapter.clear();
                }

            adapter = null;
            list    = null;
            view    = null;

            super.onDestroy();
        }


        public void syncSeasons()
        {
            if( adapter != null )
                adapter.syncSeasons( list );
        }


        public void switchCheck( ImageView image )
        {
            if( adapter != null )
                adapter.switchCheck( image );
        }


        public void expandAll()
        {
            // Expands groups 0 to getGroupCount()-1; with three groups that is indices 0, 1 and 2.
            if( adapter != null )
                for( int i=0; i<adapter.getGroupCount(); i++ )
                    list.expandGroup( i );
        }


        public void collapseAll()
        {
            if( adapter != null )
                for( int i=0; i<adapter.getGroupCount(); i++ )
                    list.collapseGroup( i );
        }


        public void hideAll()
        {
            new AsyncTask <Void, Void, Boolean>()
            {
                // A local reference, set on the UI thread before the task starts, so the
                // background loop still has the adapter after onDestroy sets the fragment field to
                // null.
                SeasonsExpandableAdapter    adapter;


                @Override
                protected void onPreExecute()
                {
                    adapter = FragmentSeasons.this.adapter;
                }


                @Override
                protected Boolean doInBackground( Void ... whatever )
                {
                    // Only seasons that are visible and have activo equal to "S" are switched off;
                    // the false argument keeps each switch from refreshing the list, and one
                    // notifyDataSetChanged runs in onPostExecute instead. The adapter is held
                    // so that onDestroy cannot clear it halfway through.
                    synchronized( adapter )
                    {
                        for( int i=0; i<adapter.getGroupCount(); i++ )
                        {
                            for( int j=0; j<adapter.getChildrenCount( i ); j++ )
                            {
                                SeasonsItem season = (SeasonsItem) adapter.getChild( i, j );

                                if( season.visible && season.get( "activo" ).equals( "S" ) )
                                    adapter.switchCheck( R.id.cbVisible, i, j, false );
                            }
                        }
                    }

                    return true;
                }


                @Override
                protected void onPostExecute( Boolean result )
                {
                    // One refresh on the UI thread after the whole batch, since each switch in the
                    // loop was told not to refresh.
                    adapter.notifyDataSetChanged();
                }

            }.execute();
        }


        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
            // Reuse the already built view, detaching it from its old parent
            if( view != null )
            {
                // A view that still belongs to the previous container must be detached first, or
                // adding it to the new one throws IllegalStateException.
                if( view.getParent() != null )
                    ( (ViewGroup) view.getParent() ).removeView( view );

                return view;
            }

            // Inflated without a parent; the fragment system attaches the returned view to the
            // container.
            view = inflater.inflate( R.layout.seasons, null );
            // The order matters: the adapter is built and initialized with the activity, then
            // attached to the list, and only then is the activity asked to sync, which needs the
            // non-null adapter and list.
            adapter = new SeasonsExpandableAdapter();
            adapter.initialize( getActivity() );

            list = (ExpandableListView) view.findViewById( R.id.lvTemporadas );
            list.setAdapter( adapter );
            list.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick( ExpandableListView parent, View v, int group, int child, long id )
                {
                    SeasonsExpandableAdapter adapter = (SeasonsExpandableAdapter) parent.getExpandableListAdapter();
                    SeasonsItem season = (SeasonsItem) adapter.getChild( group, child );
                    season.Click( getActivity() );
                    // Returning false leaves the click unconsumed after the season's own Click has
                    // run.
                    return false;
                }
            });

            ( (Seasons) getActivity() ).updateSeasons( view );
            return view;
        }
    }
}
