package com.zennoria.soccer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class Live extends SoccerFragmentActivity {
    private static final int FRAGMENT_LIVE = 1;

    /**
     * This is static, so it is shared by every Live instance. It is cleared after the next timer
     * run, whatever the outcome.
     */
    public static boolean visibleTournamentsChanged = false;
    public static final String JSON_MATCH_DATA = "com.zennoria.soccer.live.JSON_MATCH_DATA";


    private Handler mHandler = new Handler();

    int refreshRemain = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_live);

        setUpNavigationDrawer();
		menuResId = R.menu.activity_live_matches;

        mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		// On a fresh start a new fragment is created. After recreation, the FragmentManager
		// already holds the old one, which is found again by its "ID" argument, so adding a new
		// one would duplicate it.
		if (savedInstanceState == null) {            		
			mTabsAdapter.addItem(new FragmentLiveMatches(), getString(R.string.title_current_matches));			
	        
		} else {
			FragmentManager fm = getSupportFragmentManager();
			mTabsAdapter.addItem(getFragmentById(fm, FRAGMENT_LIVE), getString(R.string.title_current_matches));
		}

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mTabsAdapter);

        TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);
        
        indicator.setViewPager(mViewPager);

        // Incluimos nuestra publicidad
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.lyActivityMain);

        addAd(adContainer);
        
     // Cargamos el partido si viene en el intent
        if (getIntent().getExtras() != null) {    	
        	// getExtras() returns a copy, so the extra is removed from the Intent itself below;
        	// otherwise a recreated activity would see the same extra and open the match again.
        	launchMatch(getIntent().getExtras().getString(JSON_MATCH_DATA));
        	
        	// getExtras() devuelve una copia, hay que quitar el dato del propio intent
        	getIntent().removeExtra(JSON_MATCH_DATA);
        }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        setTitle(R.string.title_live_matches);
        this.findViewById(R.id.switchViewBellsContainer).setVisibility(View.VISIBLE);
        this.findViewById(R.id.actionLiveOnly).setVisibility(View.VISIBLE);

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// Cargamos el partido
    	if (intent.getExtras() != null)  {
        	launchMatch(intent.getExtras().getString(JSON_MATCH_DATA));
        	
        	intent.removeExtra(JSON_MATCH_DATA);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume() 
     * Reiniciamos el timer para que se vuelva a hacer la primera peticion y se programen las siguientes
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Si hay escudos pendientes de ver, tenemos que volver a cargar el listado
        try {								
			// Items are redrawn only when shields are pending and an adapter exists. Without an
			// adapter, the list shows the "no data" notice.
			ExpandableListView lv = (ExpandableListView)findViewById(R.id.lvPartidosEx);
			
			// es posible que nos encontremos con el cartel de No hay datos, si no tenemos adapter
			if ((lv != null) && 
				(lv.getExpandableListAdapter() != null) && 
				(pendingShields > 0)) {
				
				((com.zennoria.soccer.adapter.MatchesExpandableAdapter)lv.getExpandableListAdapter()).notifyDataSetChanged();
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Cuando volvamos, lo queramos o no, queremos ver el listado actualizado. OJO. Nosotros
        // no vamos a pasarlo por ahi, lo va a hacer el timer.
        mHandler.removeCallbacks(timerTask);		
    	// Callbacks are removed before posting so that only one refresh chain is ever queued. The
    	// first refresh runs 750 ms after resuming, and the timer reschedules itself after that.
    	mHandler.postDelayed(timerTask, 750L);
    }
    
    // Programamos el timer
	private Runnable timerTask = new Runnable() {
		public void run() {						
			// While paused, the task neither refreshes nor reschedules, so the chain stops here.
			// onResume is what starts it again.
			if (!getPaused()) {
				try {
					// When the set of visible tournaments has changed, the full list is reloaded;
					// otherwise only the live matches are synced.
					if (visibleTournamentsChanged) {
						updateCurrentMatches(mViewPager);						
						
					} else {
						updateLiveMatches(mViewPager);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs even when the update throws, so a failed refresh still clears the
					// flag and the 30-second cycle keeps going.
					visibleTournamentsChanged = false;
					
					// Nos volvemos a programar
					mHandler.postDelayed(timerTask, 30000L);	
				}
			}
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 * Anulamos el mHandler que programaba peticiones de matches
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Anulamos el timer
		mHandler.removeCallbacks(timerTask);
		
		// The list data is dropped on pause to free memory. The timer posted from onResume reloads
		// it.
		clearMatchesAdapter();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		clearMatchesAdapter();
	}
	
	private void clearMatchesAdapter() {
		try {
			ExpandableListView lv = (ExpandableListView)findViewById(R.id.lvPartidosEx);
			
			// es posible que nos encontremos con el cartel de No hay datos, si no tenemos adapter
			if ((lv != null) && 
				(lv.getExpandableListAdapter() != null)) { 
				
				((MatchesExpandableAdapter)lv.getExpandableListAdapter()).clear();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /*
     * Manejadores para especificos para esta Activity
     */
    // Manejador de iconos / menu items
	@Override
	public boolean doMenuItemClick (int id, Object item) {
		boolean resp = true;
		
		switch (id) {
			case R.id.menu_refresh:		
				// Any pending run is cancelled and the task is posted to run at once, so a manual
				// refresh does not leave a second chain queued.
				mHandler.removeCallbacks(timerTask);		
		    	mHandler.post(timerTask);		    	
		    	break;
		    
		    case R.id.menu_expand:
		    	ExpandableListView lv = (ExpandableListView)findViewById(R.id.lvPartidosEx);
		    	
		    	for (int i=0; i<lv.getExpandableListAdapter().getGroupCount(); i++)	lv.expandGroup(i);
		    	
		    	break;
		    
		    case R.id.menu_collapse:
		    	ExpandableListView lv1 = (ExpandableListView)findViewById(R.id.lvPartidosEx);
		    	
		    	for (int i=0; i<lv1.getExpandableListAdapter().getGroupCount(); i++)	lv1.collapseGroup(i);
		    	
		    	break;
		    
		    default:
		    	resp = false;
		}
				
		return resp;
	}
	
	// Manejar los clicks de otros controles
	@Override
	public void onClickHandler(View v) {
		switch (v.getId()) {
			
			case R.id.actionLiveOnly:
				ExpandableListView lv = (ExpandableListView)findViewById(R.id.lvPartidosEx);
				MatchesExpandableAdapter matchesAdapter = (MatchesExpandableAdapter) lv.getExpandableListAdapter();
				
				matchesAdapter.switchLiveOnly();
				break;
				
			case R.id.switchViewBellsContainer:
				// Forzamos otro ciclo de actualizacion puesto que he pulsado el boton de Seleccionar campanas
				mHandler.removeCallbacks(timerTask);							    	
		    	// The refresh is delayed by one second so it runs after the base class has handled
		    	// the bells selector.
		    	mHandler.postDelayed(timerTask, 1000);
		    	
		    	super.onClickHandler(v);
		    	
		    	break;
	
			default:
				super.onClickHandler(v);
				break;
		}		
	}
	
	/*
	 * Sobreescribimos launchMatch de SoccerFragmentActivity pues tiene que ser programado
	 * por el timer
	 */
	@Override
	public void launchMatch(String matchData) {
		if (matchData != null) {
			try {		
				// Anulamos el timer
				mHandler.removeCallbacks(timerTask);
				
				// matchData must be JSON with an "id" field. A parse failure is only logged, and
				// no match is opened.
				JSONObject match = new JSONObject(matchData);
				
				super.launchMatch(match.getString("id"));
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Manda actualizar todos los matches que hay en este adapter
	private void updateCurrentMatches(View v) {
		ExpandableListView lv = (ExpandableListView) v.findViewById(R.id.lvPartidosEx);
		
		if (lv != null)	{
			MatchesExpandableAdapter matchesAdapter = (MatchesExpandableAdapter) lv.getExpandableListAdapter();
			
			// firstLoad is set so the sync treats this as a complete reload rather than an
			// incremental update.
			matchesAdapter.firstLoad = true;
			
			matchesAdapter.syncCurrentMatches(lv);			
		}
	}
	
	// Manda actualizar los partidos en vivo que hay en este adapter
	private void updateLiveMatches(View v) {
		ExpandableListView lv = (ExpandableListView) v.findViewById(R.id.lvPartidosEx);
		
		if (lv != null)	{
			MatchesExpandableAdapter matchesAdapter = (MatchesExpandableAdapter) lv.getExpandableListAdapter();
			
			// Only live matches are synced here. The two zeros are passed through to
			// syncLiveMatches as given.
			matchesAdapter.syncLiveMatches(lv, 0, 0);			
		}
	}
	
	/*
     * Fragmento de partidos live
     */
    public static class FragmentLiveMatches extends Fragment {
    	private MatchesExpandableAdapter adapter;
    	private ExpandableListView listView;
    	private View	  view;
        
        /**
         * Fragment que visualiza los partidos en vivo
         */
        public FragmentLiveMatches() {
        	super();
        	
        	// Guardamos el ID del fragmento en el Bundle
            Bundle args = new Bundle();
            
            // The ID is stored in the arguments so that getFragmentById can find this fragment
            // after the activity is recreated.
            args.putInt("ID", FRAGMENT_LIVE);        
            
            setArguments(args);
        }
        

    	@Override
    	public void onDestroy() {
    		// Clear the list
    		if (adapter != null) adapter.clear();
    		
    		adapter  	= null;
    		listView	= null;
    		
    		super.onDestroy();
    	}
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// The fragment keeps its view across onCreateView calls. A reused view must be
        	// detached from its previous parent before it is returned, or adding it again would
        	// fail.
        	if (view != null) {
        		// Tenemos que quitar ya la view de su padre
        		if (view.getParent() != null) {
        			((ViewGroup)view.getParent()).removeView(view);
        		}
        			        	
        	} else {
        		// The layout is inflated with no parent because the view is kept and reattached on
        		// later calls.
        		view = inflater.inflate(R.layout.matches, null);
        		
        		adapter = new MatchesExpandableAdapter();
        		// Live-only mode is switched on before initialize, so the adapter starts up
        		// filtered to live matches.
        		adapter.setLiveOnly(true);
    			adapter.initialize(getActivity());
    			adapter.setIdContext(FRAGMENT_LIVE);
    			
    			listView = (ExpandableListView)view.findViewById(R.id.lvPartidosEx);
    			
    			listView.setAdapter(adapter);
    			
    			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
    				@Override
    				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
    		        		int childPosition, long id) {
    					
    					MatchesExpandableAdapter matchesAdapter = (MatchesExpandableAdapter) parent.getExpandableListAdapter();
    					
    		            matchesAdapter.itemClick(groupPosition, childPosition);
    					
    					// Returning true marks the click as handled.
    					return true;
    				}
    			});
    			
    			adapter.setParent(listView);
    			
    			((Live) getActivity()).updateCurrentMatches(view);
        	}
        	   	
        	return view;
        }
    }
}
