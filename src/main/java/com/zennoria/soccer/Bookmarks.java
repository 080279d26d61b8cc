/*
 * Activity with two swipeable tabs: a list of saved bookmarks and a search pane. onCreate puts
 * both fragments into a TabsAdapter, bound to a ViewPager and a title indicator. After a restore
 * it takes the fragments back from the fragment manager instead of making new ones. The delete and
 * notify buttons on each bookmark row, and the menu items that set notifications for all bookmarks
 * at once, change the stored bookmarks through dbu. They then call syncBookmarks and
 * updateBookmarks so the list adapter reloads. Each fragment keeps its inflated view across
 * onCreateView calls, detaching it from any old parent before returning it.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.BookmarksExpandableAdapter;
import com.zennoria.soccer.adapter.SearchExpandableAdapter;
import com.zennoria.soccer.item.BookmarksItem;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerNotificationSettings;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONArray;

public class Bookmarks extends SoccerFragmentActivity
{
	// Identificadores de los fragmentos
	private static final int FRAGMENT_BOOKMARKS = 1;
	/**
	 * Each fragment's constructor stores one of these under its "ID" argument, and the switch and
	 * comparisons below match getCurrentFragmentId() against them.
	 */
	private static final int FRAGMENT_SEARCH = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);

		setUpNavigationDrawer( );
		menuResId = R.menu.activity_bookmarks;

		// Reads the page of any pager already assigned before it is replaced below; with none the
		// value is -1, which is passed to the indicator as the starting page.
		int oldPage = (mViewPager != null) ? mViewPager.getCurrentItem() : -1;

		FragmentManager fm = getSupportFragmentManager( );
		mTabsAdapter = new TabsAdapter( this, fm );
		// On a first start new fragments are made; after a restore the fragment manager already
		// holds re-created instances, so they are looked up by ID rather than adding second
		// copies. Adding bookmarks first makes it page 0 and search page 1.
		mTabsAdapter.addItem( (savedInstanceState == null) ? new FragmentBookmarks() : getFragmentById( fm, FRAGMENT_BOOKMARKS ), getString( R.string.title_bookmarks ) );
		mTabsAdapter.addItem( (savedInstanceState == null) ? new FragmentSearch() : getFragmentById( fm, FRAGMENT_SEARCH ), getString( R.string.title_search ) );
		mViewPager = (ViewPager) findViewById( R.id.pager );
		mViewPager.setAdapter( mTabsAdapter );

		final TitlePageIndicator indicator = (TitlePageIndicator) findViewById( R.id.titles );
		indicator.setViewPager( mViewPager, oldPage );
		indicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
		{
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{
			}

			public void onPageScrollStateChanged( int state )
			{
				// Acts only when a released swipe is snapping to a page; landing on the bookmarks
				// tab closes the keyboard left open by the search field.
				if ( state == ViewPager.SCROLL_STATE_SETTLING )
				{
					switch ( getCurrentFragmentId() )
					{
						case FRAGMENT_BOOKMARKS :
							SoccerUtils.hideSoftKeyboard( findViewById( R.id.busquedaText ) );
							break;
					}
				}
			}

			public void onPageSelected( int position )
			{
			}
		} );

		addAd( (LinearLayout) findViewById( R.id.lyActivityMain ) );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		setTitle( R.string.title_activity_bookmarks );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// No view is given here, so updateBookmarks searches the pager for the bookmarks list.
		updateBookmarks( mViewPager );

		if ( getCurrentFragmentId() == FRAGMENT_SEARCH )
		{
			ExpandableListView lv = (ExpandableListView) findViewById( R.id.exResultados );
			// On the search tab with an empty results list, the keyboard opens on the search field
			// so typing can start at once.
			if ( (lv != null) && (lv.getCount() == 0) ) SoccerUtils.showSoftKeyboard( findViewById( R.id.busquedaText ) );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Hides the keyboard so it does not stay open over whatever screen comes next.
		SoccerUtils.hideSoftKeyboard( findViewById( R.id.busquedaText ) );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}

	@Override
	public boolean doMenuItemClick( int id, Object data )
	{
		boolean bHandled = false;
		switch ( id )
		{
			case R.id.menu_nonotify :
			case R.id.menu_yesnotify :
				try
				{
					// The "notifica" flag is stored as the string "0" or "1", not as a boolean.
					String active = (id == R.id.menu_nonotify) ? "0" : "1";

					JSONArray bm = new JSONArray( dbu.getConfig( "bookmarks" ) );
					for ( int i = 0; i < bm.length(); i++ )
					{
						final String tipo = bm.getJSONObject( i ).getString( "tipo" );
						// Match bookmarks are never changed, and player bookmarks change only when
						// proVersion is set. Every other type gets the new flag. For example,
						// without proVersion, a list holding a match, a player and a team changes
						// only the team entry.
						if ( !tipo.equals( "match" ) && (Application.proVersion || !tipo.equals( "player" )) ) bm.getJSONObject( i ).put( "notifica", active );
					}

					// The whole array is written back as one JSON string, then the global bookmark
					// data is refreshed from it before the list and sync run.
					dbu.setConfig( "bookmarks", bm.toString() );
					dbu.refreshGlobalBookmarks();

					updateBookmarks( mViewPager );
					syncBookmarks();
				}
				catch ( Exception e )
				{
					// A parse or storage error is printed and swallowed, and the menu item still
					// counts as handled.
					e.printStackTrace();
				}

				bHandled = true;
				break;
		}

		return bHandled;
	}

	public void updateBookmarks( View v )
	{
		// A null view falls back to the pager. The bookmarks fragment passes its own freshly
		// inflated view, which is not yet reachable through the pager.
		ExpandableListView lv = (ExpandableListView) ((v == null) ? mViewPager : v).findViewById( R.id.lvBookmarks );

		if ( lv != null )
		{
			BookmarksExpandableAdapter adapter = (BookmarksExpandableAdapter) lv.getExpandableListAdapter();
			// The list is resynced only when the adapter reports a change, so resuming does not
			// reload it every time.
			if ( adapter.hasChanged() ) adapter.syncBookmarks( lv );
		}
	}

	@Override
	public void onClickHandler( final View v )
	{
		// Both buttons sit inside list rows and carry their row's group and child positions as
		// tags, which are used to fetch the bookmark item.
		if ( (v.getId() == R.id.marcadorBorrar) || (v.getId() == R.id.marcadorNotificar ) )
		{
			ExpandableListView lv = (ExpandableListView) findViewById( R.id.lvBookmarks );
			final BookmarksExpandableAdapter adapter = ( lv == null ) ? null : (BookmarksExpandableAdapter) lv.getExpandableListAdapter();
			final BookmarksItem item = (BookmarksItem) adapter.getChild( (Integer) v.getTag( R.integer.tagGroupPosition ), (Integer) v.getTag( R.integer.tagChildPosition ) );

			switch ( v.getId() )
			{
				case R.id.marcadorNotificar :
				{
					final int id = Integer.valueOf( item.get( "id" ) );
					// The inverse of the currently stored flag, that is, the state the tap asks
					// for.
					boolean activate = (!dbu.getBookmarkNotifica( item.get( "tipo" ), id ));

					// Player bookmarks are switched directly in storage and resynced. activate is
					// then re-read so it holds the stored result rather than the requested one.
					if ( item.get( "tipo" ).equals( "player" ) )
					{
						dbu.switchNotificaBookmark( this, item.get( "tipo" ), id );

						syncBookmarks( );
						updateBookmarks( mViewPager );

						activate = dbu.getBookmarkNotifica( item.get( "tipo" ), id );
					}
					else
					if ( activate )
					{
						// For other types, turning notifications on removes the stored per-item
						// notification preference before the settings dialog opens.
						mPreferences.edit().remove( SoccerUtils.calcNotificationConfigKey( item.get( "tipo" ), id ) ).commit();
					}

					if ( !item.get( "tipo" ).equals( "player" ) )
					{
						// Non-player types get no storage switch here; the settings dialog is
						// shown with the requested state instead.
						SoccerNotificationSettings notifSettings = new SoccerNotificationSettings( this );
						notifSettings.show( activate, item.get( "tipo" ), id );
					}
				}
				break;

				case R.id.marcadorBorrar :
				{
					// Season names drop everything up to and including the first comma, so
					// "League, Final stage" is shown as " Final stage".
					String s = (item.get( "tipo" ).equals( "season" )) ? item.get( "nombre" ).replaceFirst( "^[^,]*,", "" ) : item.get( "nombre" );

					AlertDialog.Builder deleteDialog = new AlertDialog.Builder( this );
					deleteDialog.setTitle( R.string.title_bookmarks );
					deleteDialog.setMessage( getString( R.string.confirm_delete ) + " \"" + s + "\"" );
					deleteDialog.setNegativeButton( android.R.string.cancel, null );
					deleteDialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							// The bookmark is deleted only on OK. The list is then synced and
							// refreshed so the removed row disappears.
							dbu.delBookmark( item.get( "tipo" ), Integer.valueOf( item.get( "id" ) ) );
							syncBookmarks( );
							updateBookmarks( mViewPager );
							dialog.dismiss();
						}
					} );
					deleteDialog.create().show();
				}
				break;
			}
		}
		else super.onClickHandler( v );
	}

	public static class FragmentBookmarks extends Fragment
	{
		BookmarksExpandableAdapter aBookmarks;
		ExpandableListView lBookmarks;
		/**
		 * Cached so that when the pager asks for the view again, the same layout and adapter are
		 * reused rather than inflated anew.
		 */
		private View view;

		// Configura el fragmento con su identificador como argumento
		public FragmentBookmarks()
		{
			Bundle b = new Bundle();
			b.putInt( "ID", FRAGMENT_BOOKMARKS );
			setArguments( b );
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
		{
			// Reutilizamos la vista ya creada, separándola de su padre anterior
			if ( view != null )
			{
				// A view can have only one parent, so it must be detached before the pager
				// attaches it again.
				if ( view.getParent() != null ) ((ViewGroup) view.getParent()).removeView( view );
			}
			else
			{
				view = inflater.inflate( R.layout.bookmarks, null );

				aBookmarks = new BookmarksExpandableAdapter();
				aBookmarks.initialize( getActivity() );

				lBookmarks = (ExpandableListView) view.findViewById( R.id.lvBookmarks );
				lBookmarks.setAdapter( aBookmarks );
				lBookmarks.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
				{
					@Override
					public boolean onChildClick( ExpandableListView parent, View v,	int groupPosition, int childPosition, long id )
					{
						BookmarksExpandableAdapter adapter = (BookmarksExpandableAdapter) parent.getExpandableListAdapter();
						BookmarksItem item = (BookmarksItem) adapter.getChild( groupPosition, childPosition );

						// An item whose id is "0" opens the search tab instead of running its own
						// Click action.
						if ( item.get( "id" ).equals( "0" ) )
						{
							( (SoccerFragmentActivity) getActivity() ).navigateToFragment( FRAGMENT_SEARCH );
						}
						else
						{
							item.Click( getActivity() );
						}

						// Returning false leaves the click unconsumed, so the list's default
						// child-click handling still runs.
						return false;
					}
				} );

				((Bookmarks) getActivity()).updateBookmarks( view );
			}

			return view;
		}
	}

	public static class FragmentSearch extends Fragment
	{
		SearchExpandableAdapter searchAdapter;
		ExpandableListView searchListView;
		private View view;

		// Configura el fragmento con su identificador como argumento
		public FragmentSearch()
		{
			Bundle b = new Bundle();
			b.putInt( "ID", FRAGMENT_SEARCH );
			setArguments( b );
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
		{
			// Reutilizamos la vista ya creada, separándola de su padre anterior
			if ( view != null )
			{
				if ( view.getParent() != null ) ((ViewGroup) view.getParent()).removeView( view );
			}
			else
			{
				view = inflater.inflate( R.layout.search, null );

				searchAdapter = new SearchExpandableAdapter();
				searchListView = (ExpandableListView) view.findViewById( R.id.exResultados );
				searchListView.setAdapter( searchAdapter );

				searchListView.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
				{
					public boolean onChildClick( ExpandableListView parent, View v, int groupPosition, int childPosition, long id )
					{
						SearchExpandableAdapter adapter = (SearchExpandableAdapter) parent.getExpandableListAdapter();
						adapter.click( (SoccerFragmentActivity) getActivity(), groupPosition, childPosition );

						return false;
					}
				} );

				EditText tv = (EditText) view.findViewById( R.id.busquedaText );
				tv.setOnEditorActionListener( new TextView.OnEditorActionListener()
				{
					public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
					{
						boolean bHandled = false;
						if ( actionId == EditorInfo.IME_ACTION_SEARCH )
						{
							Resources res = v.getContext().getResources();

							// Trims the text and removes every character from '!' through '@' in
							// ASCII, which covers digits and most punctuation but not spaces. For
							// example, " Real 2 Madrid! " becomes "Real  Madrid".
							String busqueda = v.getText().toString().trim().replaceAll( "[!-@]", "" );
							v.setText( busqueda );

							// The length is checked after cleaning, so "12ab" becomes "ab" and is
							// rejected with an error while the keyboard stays open.
							if ( busqueda.length() < 3 )
							{
								v.setError( res.getString( R.string.error_search_too_short ) );
							}
							else
							{
								// Runs the search into the results list, then closes the keyboard
								// and consumes the action.
								searchAdapter.syncSearch( searchListView, busqueda );
								SoccerUtils.hideSoftKeyboard( v );
								bHandled = true;
							}
						}

						return bHandled;
					}
				} );

				tv.setOnFocusChangeListener( new View.OnFocusChangeListener()
				{
					public void onFocusChange( View v, boolean hasFocus )
					{
						// Gaining focus opens the keyboard; losing it does nothing.
						if ( hasFocus ) SoccerUtils.showSoftKeyboard( v );
					}
				} );
			}

			return view;
		}
	}
}
