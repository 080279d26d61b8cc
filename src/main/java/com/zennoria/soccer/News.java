/*
 * Runs a tabbed screen with news, transfers, covers and, when the chat preference is on, chat
 * pages, and loads their JSON data. Each update method asks the inherited provider for JSON under
 * a request id, and onJSONRetrieved routes each reply by that id to the fragment that shows it. A
 * transfers reply is what starts the chat request, so chat loads only after transfers succeed. The
 * static country code ic is shared by the activity and the country picker, and it is saved to
 * preferences on every transfers reload. The covers date fecha uses day-month-year form; the date
 * picker reads and writes it, then reloads the covers.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.TransferenciasExpandableAdapter;
import com.zennoria.soccer.util.GetURLContents;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.net.URL;
import java.text.DateFormatSymbols;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends SoccerFragmentActivity implements JSONAsyncActivity {

	/**
	 * Request ids passed to provider.syncJSON; onJSONRetrieved compares them to decide which
	 * fragment a reply belongs to.
	 */
	private final int JSON_COVERS         = 1;
	private final int JSON_TRANSFERENCIAS = 2;
	private final int JSON_CHAT           = 3;

	/**
	 * Page ids stored under the "ID" argument of each fragment; page listeners and action bar
	 * updates compare them to decide which controls to show.
	 */
	private static final int FRAGMENT_COVERS         = 1;
	private static final int FRAGMENT_TRANSFERENCIAS = 2;

	private static final String PREF_IC_TRANSFERS = "news_transferencias_ic";

	/**
	 * Static, so the country picker can change it and every News instance sees the same value.
	 * "cint" means all countries and is sent as an empty ic parameter. onCreate overwrites it from
	 * preferences.
	 */
	private static String ic = "cint";

	public FragmentCovers         mfCovers         = null;
	private FragmentTransferencias mfTransferencias= null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
		setUpNavigationDrawer();
       
        // Set the menu 
        this.menuResId  = R.menu.activity_news;
        this.chatChannel= "chat_news";

        // Tabs
        NewsAdapter.FragmentNews fnews; 
        // The order of addItem calls fixes tab positions: news 0, transfers 1, covers 2, chat 3.
        mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

        if (savedInstanceState==null) {
        	fnews = NewsAdapter.FragmentNews.getInstance("transf",0); // Loads Noticias Fragment as the first one
        	mTabsAdapter.addItem(fnews, getString(R.string.title_news));

            mfTransferencias = new FragmentTransferencias();
        	mTabsAdapter.addItem(mfTransferencias, getString(R.string.title_transfers));

            mfCovers = new FragmentCovers(); 
        	mTabsAdapter.addItem(mfCovers, getString(R.string.title_covers));

	        if (mPreferences.getBoolean("chat_service", true)) 
        		mTabsAdapter.addItem(new FragmentChat(), getString(R.string.title_chat));
	    } else {
	    	FragmentManager fm= getSupportFragmentManager();
	    	// The fragment manager already holds the restored fragments, so they are looked up by
	    	// their IDs and not created again.
	    	Fragment        f = getFragmentById(fm,NewsAdapter.FragmentNews.FRAGMENT_NEWS); // news fragment
    		// The casts below assume the restored fragments with these ids are of the expected
    		// types.
    		mTabsAdapter.addItem(f, getString(R.string.title_news));

    		mfTransferencias = (FragmentTransferencias) getFragmentById(fm,FRAGMENT_TRANSFERENCIAS);
        	mTabsAdapter.addItem(mfTransferencias, getString(R.string.title_transfers));

        	mfCovers = (FragmentCovers) getFragmentById(fm,FRAGMENT_COVERS);
        	mTabsAdapter.addItem(mfCovers, getString(R.string.title_covers));

	        if (mPreferences.getBoolean("chat_service", true)) 
        		mTabsAdapter.addItem(getFragmentById(fm,FRAGMENT_CHAT), getString(R.string.title_chat)); // chat fragment
	    }

        mViewPager= (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter  (mTabsAdapter);

        // Titles Indicator
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);

        // Position 1 is the transfers tab, which matches the title set in onStart.
        titleIndicator.setViewPager(mViewPager,1); // Start with second tab selected
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	// Holds the page id read when a page is selected. Actions update only once scrolling
        	// has gone idle and the settled page still has that id.
        	private int old = -1;
			
        	public void onPageSelected(int select) {
		        old = getCurrentFragmentId();
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {
				Fragment f  = mTabsAdapter.getItem(mViewPager.getCurrentItem());
				// Every fragment added above must carry an "ID" argument, or this lookup fails.
				int      fid= f.getArguments().getInt("ID");
									
				if ((state==ViewPager.SCROLL_STATE_IDLE) && (old==fid)) {
					updateActionBarActions(fid);
					switch (fid) {
						case FRAGMENT_COVERS:
							mfCovers.showDateChanger();
							// Covers load lazily: the first time the covers page settles with no
							// data, a request is sent. Later visits reuse the loaded data.
							if (mfCovers.data==null) 
								updateCovers();
							break;
					}
				}
			}
        });
		
		// Default is the device's home code when nothing is saved.
		ic = mPreferences.getString(PREF_IC_TRANSFERS, SoccerUtils.getIsoCod(this));
		
		addAd((LinearLayout)findViewById(R.id.lyActivityMain));
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTitle(R.string.title_transfers);
	}

	@Override
	protected void onDestroy()  {
		// Cleared so that JSON replies arriving after destruction are skipped by the null checks
		// in onJSONRetrieved.
		mfCovers         = null;
		mfTransferencias = null;
	    super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// Transfers reload on every resume. This also saves ic and refreshes the flag icon, and a
		// successful reply then starts the chat load.
		int fid = getCurrentFragmentId();
		updateActionBarActions(fid);
        updateTransferencias();
		super.onResume();
	}

	/**
	 * Shows only the action bar controls that belong to the given page. The country chooser and
	 * search toggle appear only on transfers, and the feed switch only on news. The date changer
	 * is hidden here but never shown, so showDateChanger has to turn it on for covers.
	 */
	private void updateActionBarActions(int fragmentId) {
		View ab= getActionBarView();

		// Ads are hidden on the chat fragment
		if (adView!=null) 
			adView.setVisibility((fragmentId==FRAGMENT_CHAT ? View.GONE : View.VISIBLE)); 
		ab.findViewById(R.id.viewChooseCountry).setVisibility((fragmentId==FRAGMENT_TRANSFERENCIAS ? View.VISIBLE : View.GONE));
		ab.findViewById(R.id.viewShowSearch).   setVisibility((fragmentId==FRAGMENT_TRANSFERENCIAS ? View.VISIBLE : View.GONE));
		ab.findViewById(R.id.changeFeed).       setVisibility((fragmentId==NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE));
        if (fragmentId!=FRAGMENT_TRANSFERENCIAS)
        	ab.findViewById(R.id.ab_search).setVisibility(View.GONE);
        else {
			EditText s = (EditText)ab.findViewById(R.id.ab_busqueda);
			// The search state is passed as true when the search box holds non-blank text, so a
			// pending query stays visible on returning to transfers.
			statusSearchViews(ab, (!s.getText().toString().trim().equals("") ? true : false));
        }
		if (fragmentId!=FRAGMENT_COVERS)
			ab.findViewById(R.id.changeDate).setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	

	@Override
	public boolean doMenuItemClick(int menuResourceItemId, Object menuItem) {
		return false;
	}	

	@Override
	public void onClickHandler(View view) {
		super.onClickHandler(view);
		switch (view.getId()) {
			case R.id.navigatePrior:
				mfCovers.navigate(-1);
				break;
			case R.id.navigateNext:
				mfCovers.navigate(1);
				break;	
			case R.id.viewShowSearch:
				// When the search bar is hidden at this point, its text is cleared and the filter
				// is reapplied with an empty query. This stops a hidden query from still narrowing
				// the list.
				if (getCurrentFragmentId()==FRAGMENT_TRANSFERENCIAS) { 
					View busqueda= findViewById(R.id.ab_search);
					if (busqueda!=null && (busqueda.getVisibility()==View.GONE)) {
						FragmentTransferencias f = (FragmentTransferencias)getCurrentFragment();
						if (f!=null) {
							if (f.adapter!=null) {
								((EditText)busqueda.findViewById(R.id.ab_busqueda)).setText("");
								f.adapter.filter(f.list, "");
							}
						}
					}
				}
				break;
			case R.id.viewChooseCountry:
				DialogFragment chooseCountry = new CountryPickerFragment();
				chooseCountry.show(getSupportFragmentManager(), "countryPicker");
				break;
			case R.id.changeDate:				
				Bundle args = new Bundle();
				// The dialog reads the current covers date from this argument to set its initial
				// day.
				args.putString(DatePickerFragment.ARG_FECHA, mfCovers.fecha);
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setArguments(args);
			    newFragment.show(getSupportFragmentManager(), "datePicker");
				break;
		}
	}

	/**
	 * Splits fecha as day-month-year. For "05-03-…" the day shows "05" and the month shows the
	 * third short month name in upper case. Any parse failure is ignored and leaves the old texts.
	 */
	public void showCoversDateText() {
		try {
			String[] date = mfCovers.fecha.split("-");
			String month  = (new DateFormatSymbols()).getShortMonths()[Integer.valueOf(date[1])-1].toUpperCase();
			((TextView) findViewById(R.id.changeDateDay)).setText(date[0]);
			((TextView) findViewById(R.id.changeDateMonth)).setText(month);
		} catch (Exception e) { } 
	}
		
	/**
	 * The date text is refreshed before the request so it matches the requested day. Covers always
	 * use the device's home code, not the transfers country ic.
	 */
	public void updateCovers() {
		showCoversDateText();
		String fecha= mfCovers.fecha;
		provider.syncJSON(this,JSON_COVERS,"s=cov&ic="+SoccerUtils.getIsoCod(this)+"&d="+fecha);		
	}	
	
	/**
	 * The chosen code is committed to preferences before loading, so it survives restarts. Only a
	 * failure to set the flag icon is swallowed; the request is still sent.
	 */
	private void updateTransferencias() {
		mPreferences.edit().putString(PREF_IC_TRANSFERS, ic).commit();
		try {
			((ImageView) findViewById(R.id.viewChooseCountry)).setImageResource(SoccerUtils.flagId(this, ic));
		} catch (Exception e) {}		
		// "cint" becomes an empty ic, so transfers for all countries are requested.
		provider.syncJSON(this,JSON_TRANSFERENCIAS,"s=tra&ic="+(ic.equals("cint") ? "" : ic));		
	}
	
	private void updateChat() { 
		provider.syncJSON(this,JSON_CHAT,"s=ch&ch="+getChatChannel()); 
	}

	@Override
	public void onJSONFailed(int id, String url) {
		super.onJSONFailed(id,url);
	}
	
	@Override
	public void onJSONRetrieved(int id, String json) {
		super.onJSONRetrieved(id,json);
		// A cover reply resets the index through setData(…, false), so any new date starts at the
		// first cover.
		if (id==JSON_COVERS && mfCovers!=null) {
			try {
				JSONArray ar = new JSONArray(json);
	            mfCovers.setData(ar, false);
	            showCoversDateText();
			} catch (Exception e) {
				e.printStackTrace();
				// A reply that is no list of covers ends the loading state as an empty one.
				if (mfCovers.getView() != null) mfCovers.setData(new JSONArray(), false);
			}
		}
		if (id==JSON_TRANSFERENCIAS && mfTransferencias!=null) {
			try {
				JSONArray ar = new JSONArray(json);
	            mfTransferencias.setData(ar);
				// Chat loading is chained here, so the chat request follows each successful
				// transfers reply.
				updateChat();
			} catch (Exception e) { e.printStackTrace(); }
		}
		// The chat fragment is looked up on every reply but used only for chat replies. The reply
		// must be an object whose "mensajes" field is an array.
		FragmentChat chat = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
		if (id==JSON_CHAT && chat!=null){
			try {
				chat.start(this,getChatChannel(),new JSONObject(json).getJSONArray("mensajes")); 
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Shows one cover at a time from a JSON array, for the date in fecha. index is -1 when nothing
	 * can be shown, else a position in data. The inflated view is kept in a field and reused when
	 * the view is created again.
	 */
	public static class FragmentCovers extends Fragment implements View.OnClickListener {
		JSONArray                   data    = null;
		/**
		 * Starts as the string SoccerDateUtil gives for offset 0. DatePickerFragment parses it as
		 * day-month-year separated by dashes.
		 */
		public String               fecha   = SoccerDateUtil.dateString(0);
		int                         index   = -1;
		private File                cacheDir= null;
		private View                view    = null; // Fragment persistance
		private File                bitmapFile = null;
		
		public FragmentCovers() {
	    	Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_COVERS);		
	        setArguments(args);
		}
		
		@Override
		public void onDestroy()  {
		    view=null;
		    super.onDestroy();
		}

	    /**
	     * When restored is false, the index moves to the first cover, or to -1 for an empty array.
	     * The visibility of the buttons, progress and status is keyed on index being exactly 0: an
	     * empty reply hides the buttons and shows the status text.
	     */
	    public void setData(JSONArray data, boolean restored) {
	    	this.data = data;
	    	if (!restored)
	    		index = data.length()==0 ? -1 : 0;
			getView().findViewById(R.id.coverButtons).setVisibility(index==0 ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.coverNavButtons).setVisibility(index==0 ? View.VISIBLE : View.GONE);	
			getView().findViewById(R.id.coverStatus).setVisibility(index==0 ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.coverProgress).setVisibility(index==0 ? View.VISIBLE : View.GONE);	
			updateCover(false);
	    }
	    
	    /**
	     * Puts the page into a loading state for the new date: only the progress bar stays visible
	     * until the covers reply calls setData.
	     */
	    public void setFecha(String fecha) {
	    	this.fecha = fecha;
			getView().findViewById(R.id.coverStatus).setVisibility(View.GONE);
			getView().findViewById(R.id.coverProgress).setVisibility(View.VISIBLE);	
			getView().findViewById(R.id.coverContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.coverButtons).setVisibility(View.GONE);
			getView().findViewById(R.id.coverNavButtons).setVisibility(View.GONE);
	    }
	    
	    private void updateVisibleNavButtons() {
    		// With 3 covers, index 0 hides prior and shows next, and index 2 shows prior and hides
    		// next.
    		getView().findViewById(R.id.navigatePrior).setVisibility(index>0 ? View.VISIBLE : View.GONE);
    		getView().findViewById(R.id.navigateNext).setVisibility(index<0 || data==null || index==data.length()-1 ? View.GONE : View.VISIBLE);    		
	    }

		/**
		 * big selects the large image field instead of the thumbnail. With index -1 only the
		 * navigation buttons are refreshed.
		 */
		public void updateCover(Boolean big) {
			updateVisibleNavButtons();
			if (index>=0) {
				if (big && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Older devices open the big cover externally
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+data.getJSONObject(index).getString("big")));
					    getActivity().startActivity(i);	
					} catch (Exception e) { e.printStackTrace(); }
				} else {
					// The cache directory is set up once per fragment, under the app cache in
					// ws/covers.
					if (cacheDir==null) {
				        cacheDir = new File(getActivity().getCacheDir().toString()+"/ws/covers/");
				        if (!cacheDir.exists())
				            cacheDir.mkdirs();
					}
					
					try {
						final JSONObject json  = data.getJSONObject(index);
						String           url   = "http://"+json.optString(big ? "big" : "th");

						new AsyncTask<String, Boolean, Bitmap>() {
							View        container= getView().findViewById(R.id.coverContainer);
							TextView    status   = (TextView)getView().findViewById(R.id.coverStatus);
							ProgressBar progress = (ProgressBar)getView().findViewById(R.id.coverProgress);
							// Captured on the UI thread before the download. If the user navigates
							// meanwhile, index no longer matches, and the stale result is neither
							// decoded nor shown.
							int         initialIndex;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								initialIndex=index;
								// Thumbnail loads hide the error text and show the thumbnail view.
								// Big loads leave the current layout as it is until they finish.
								if (!big) {
									status.setVisibility(View.GONE);
									container.findViewById(R.id.coverImage).setVisibility((big ? View.GONE : View.VISIBLE)); 
								}	
							}
							@Override
						    protected void onProgressUpdate(Boolean... values) {
						        super.onProgressUpdate(values);
								if (!big) {
									// false hides the cover and shows the progress bar during a
									// download; big loads never toggle them.
									container.setVisibility(values[0] ? View.VISIBLE : View.GONE);
									progress.setVisibility(values[0] ? View.GONE : View.VISIBLE);
								}
						    }
							@Override
							protected Bitmap doInBackground(String... params) {
								Bitmap outB = null;
								// A cover without the image field leaves only the scheme.
								if (params[0].equals("http://"))
									return outB;
								String url = params[0];
								// The cache name joins "cov", the date and the last 20 characters
								// of the URL with slashes removed, so the same image on another
								// date is stored separately.
								bitmapFile = new File(cacheDir+"/cov"+fecha+url.substring(url.length()-20).replace("/",""));
								try {
									if (bitmapFile.exists()) {
										// It looks if previous AsyncTasks have cached the bitmap
										outB = SoccerUtils.convertBitmap(BitmapFactory.decodeFile(bitmapFile.toString()),Bitmap.Config.RGB_565);
										// A cached file that fails to decode returns null here, so
										// the code falls through and downloads it again.
										if (outB!=null)
											return outB; 
									}
									publishProgress(false);
									GetURLContents.hu.URLToFile(new URL(url),bitmapFile);
									if (index==initialIndex)
										outB = SoccerUtils.convertBitmap(BitmapFactory.decodeFile(bitmapFile.toString()),Bitmap.Config.RGB_565);
								} catch (Exception e) { e.printStackTrace(); }
								return outB;
							}
							@Override
							protected void onPostExecute(Bitmap result) {
				                // Results for an index the user has left are dropped. Then status
				                // stays hidden and progress stays as it was, because the newer
				                // task owns those views.
				                if (index==initialIndex) {
				                	if (result!=null) {
										((ImageView)view.findViewById(big ? R.id.coverImageBig : R.id.coverImage)).setImageBitmap(result);
										((ImageView)container.findViewById(R.id.coverFlag)).setImageResource(SoccerUtils.flagId(getActivity(),json.optString("ic")));
										((TextView)container.findViewById(R.id.coverTitle)).setText(json.optString("cn")+": "+json.optString("nm"));
										((TextView)container.findViewById(R.id.coverCount)).setText((index+1)+"/"+data.length());
										// The big container is visible only after a big load, and
										// coverZoom tests this to toggle between sizes.
										container.findViewById(R.id.coverBigContainer).setVisibility((big ? View.VISIBLE : View.GONE));
										container.setVisibility(View.VISIBLE);
				                	} else				                
				                		status.setVisibility(View.VISIBLE);
				                    progress.setVisibility(View.GONE);
			            	        super.onPostExecute(result);
				                }
							}
						}.execute(url);
					} catch (Exception e) { e.printStackTrace(); }
				}
			} 
		}
				
		public void navigate(int moveBy) {
			// Moves are ignored past either end. With 4 covers, index 3 and moveBy 1 does nothing,
			// and index 0 and moveBy -1 does nothing.
			if (index>=0 && moveBy!=0 && !(index==0 && moveBy<0) && !(index==data.length()-1 && moveBy>0)) {
				index+=moveBy;
				updateCover(false);
			} 
		}
		
		public void showDateChanger() {
			getActivity().findViewById(R.id.changeDate).setVisibility(View.VISIBLE);
		}
		
	    @Override
		public void onClick(View view) {
			if (index>=0) {
				switch (view.getId()) {
					case R.id.coverLink:
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getJSONObject(index).getString("site")));
						    getActivity().startActivity(i);	
						} catch (Exception e) { e.printStackTrace(); }
						break;
					case R.id.coverZoom:
						// Zooms in when the big container is hidden. Otherwise a thumbnail load
						// runs, and its onPostExecute hides the big container again.
						updateCover(getView().findViewById(R.id.coverBigContainer).getVisibility()==View.GONE);
						break;
					case R.id.coverShare:
						try {
							String covv = "http://"+data.getJSONObject(index).getString("big").replaceAll("^.*\\=", "");
							String suby = "["+getString(R.string.title_covers)+"] "+((TextView)getView().findViewById(R.id.coverTitle)).getText().toString();
							String text = ((TextView)getView().findViewById(R.id.coverTitle)).getText().toString() + " - "+covv+" - "+data.getJSONObject(index).getString("site")+ " - Via "+getString(R.string.app_name)+" App";
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
							i.putExtra(Intent.EXTRA_SUBJECT, suby); 
							i.putExtra(Intent.EXTRA_ORIGINATING_URI, covv); 
							getActivity().startActivity(i);	
						} catch (Exception e) {	e.printStackTrace(); }
						break;
				}
			}
		}
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		    // A reused view may still sit in the container it had before. It is detached first
		    // because a view can have only one parent.
		    if (view!=null) { 
		        if (view.getParent() !=null) 
		        	((ViewGroup)view.getParent()).removeView(view); 
		    } else { 
				view = inflater.inflate(R.layout.covers, null);
				view.findViewById(R.id.coverLink).setOnClickListener(this);
				view.findViewById(R.id.coverZoom).setOnClickListener(this);
				view.findViewById(R.id.coverShare).setOnClickListener(this);
		    } 
		    return view;
	    }
	    
	}	

	/**
	 * Shows transfers as an expandable list whose adapter, list and view are created once and
	 * reused like the covers view. The search box in the action bar filters the list through the
	 * same adapter.
	 */
	public static class FragmentTransferencias extends Fragment {
		private View view;
		private TransferenciasExpandableAdapter adapter; 
		private ExpandableListView list; 
		
		public FragmentTransferencias() {
	    	Bundle args = new Bundle();
	        args.putInt("ID", FRAGMENT_TRANSFERENCIAS);		
	        setArguments(args);
		}
		
		@Override
		public void onDestroy()  {
		    adapter = null;
		    list  	= null;
		    view	= null;
		    super.onDestroy();
		}
		
		/**
		 * Expects onCreateView to have run, since adapter and list are created there. Every group
		 * is expanded, and the empty message replaces the list when no rows are left.
		 */
		public void setData(JSONArray data) {
			adapter.setData(list, data);
			for (int i=0; i<adapter.getGroupCount(); i++)
				list.expandGroup(i);
			list.setSelectedGroup(0);
		    list.setVisibility(list.getCount()==0 ? View.GONE : View.VISIBLE); 
		    getView().findViewById(R.id.tvNoTransferencias).setVisibility(list.getCount()==0 ? View.VISIBLE : View.GONE);
		}
		
	 	@Override
	    public void onAttach(Activity activity) {
			super.onAttach(activity);
			EditText busqueda = (EditText)activity.findViewById(R.id.ab_busqueda);
			if (busqueda!=null) {
				// The listener reads adapter and list only when an action fires, so it still works
				// though onAttach runs before onCreateView creates them.
				busqueda.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
					public boolean onEditorAction(TextView tx, int action, KeyEvent ev) {
						boolean keyPressed = false;
						// Only the search action is consumed. Returning false for other actions
						// leaves them to the default handling.
						if (action == EditorInfo.IME_ACTION_SEARCH) {
							String newText = ((EditText)tx).getText().toString();
							adapter.filter(list, newText.trim().toLowerCase());
							SoccerUtils.hideSoftKeyboard(tx);
							keyPressed=true;
						}
						return keyPressed;
					}
				});
			}
		}
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		    if (view!=null) { 
		        if (view.getParent() !=null) 
		        	((ViewGroup)view.getParent()).removeView(view); 
		    } else { 
				view    = inflater.inflate(R.layout.transferencias, null);
				adapter = new TransferenciasExpandableAdapter();
				list    = (ExpandableListView)view.findViewById(R.id.lvTransferenciasEx);
				list.setAdapter(adapter);
				list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
						JSONObject item   = (JSONObject)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
						boolean    didSomething=true;
						// optInt returns 0 for a missing xid too. Such rows return false, so the
						// click is not consumed and nothing opens.
						if (item.optInt("xid")==0) { 
							didSomething=false;
						} else {
							String url = "http://www.transfermarkt.com"+"/jumplist/transfers/spieler/#pid#/transfer_id/#xid#";
							// The pid and xid placeholders are replaced with the row's values to
							// form the link to the external transfer page.
							url = url.replace("#pid#", item.optString("pid")).replace("#xid#", item.optString("xid"));
							final Intent   i  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
							final AlertDialog  dialog    = builder.create();
							final View         vd        = getActivity().getLayoutInflater().inflate(R.layout.dialog_disclaimer_site, null);
							// The external link opens only after the user confirms the disclaimer
							// dialog; cancel just closes it.
							dialog.setView(vd, 0, 0, 0, 0);
							vd.findViewById(R.id.dialogCancelDisclaimer).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							vd.findViewById(R.id.dialogOkDisclaimer).setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
									startActivity(i);
								}
							});
							dialog.show();
						}
						return didSomething;
					}
				});
		    } 
		    return view;
	    }
	    
	}	

	/**
	 * Date picker for the covers page. It reads the current date from ARG_FECHA and writes a
	 * changed date back into the covers fragment of the News activity that hosts it.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
		public static final String ARG_FECHA = "com.zennoria.datepickerfragment.fecha";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] date = getArguments().getString(ARG_FECHA).split("-");
			int      year = Integer.valueOf(date[2]);
			// DatePickerDialog months are zero-based, so month "03" becomes 2.
			int      month= Integer.valueOf(date[1])-1;
			int      day  = Integer.valueOf(date[0]);
			
			return new DatePickerDialog(getActivity(),this,year,month,day);
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			News          activity= (News)getActivity(); 
			FragmentCovers f      = activity.mfCovers;
			// Rebuilds the day-month-year form with zero padding. Day 5 and month index 2 give
			// "05-03-" followed by the year.
			String         date   = (day<10 ? "0"+day : day)+"-"+(month+1 < 10 ? "0"+(month+1) : month+1)+"-"+year;
			// Picking the same date again sends no request.
			if (!date.equals(f.fecha)) { 
				f.setFecha(date);
				activity.updateCovers();
			}
		}
		
	}	
	
	/**
	 * Country chooser for transfers. It writes the shared static ic and reloads transfers only
	 * when the code actually changes.
	 */
	public static class CountryPickerFragment extends DialogFragment {
		/**
		 * Linear search that returns the first matching position, or -1 when the code is not in
		 * the list.
		 */
		private int getCountryIndex(String[] codes,String code) {
            for (int i = 0; i < codes.length; i++) {
                if (code.equals(codes[i])) {
                    return i;
                }
            }
            return -1;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final News     activity  = (News)getActivity(); 
			// Codes and names are parallel arrays: the same position gives a country's code and
			// its display name.
			final String[] isocodes  = getActivity().getResources().getStringArray(R.array.country_codes);
			final String[] countryNames= getActivity().getResources().getStringArray(R.array.country_names);
			final String   homeCode  = SoccerUtils.getIsoCod(getActivity());
			final int      homeIndex = getCountryIndex(isocodes, homeCode);
			
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		View view= getActivity().getLayoutInflater().inflate(R.layout.common_dialog, null);
    		ListView list=(ListView)view.findViewById(R.id.list);

            final AlertDialog dialog = builder.create();
            dialog.setView(view, 0, 0, 0, 0);
            
    		list.setAdapter(new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
	                if (convertView == null) 
	                    convertView = getActivity().getLayoutInflater().inflate(R.layout.country_list_item, null);
					((ImageView)convertView.findViewById(R.id.countryFlag)).setImageResource(SoccerUtils.flagId(parent.getContext(), isocodes[position]));
	                ((TextView)convertView.findViewById(R.id.countryName)).setText(countryNames[position]);
					return convertView;
				}
				public long getItemId(int position) { return position; }
				public Object getItem(int position) { return isocodes[position]; }
				public int getCount() { return isocodes.length; }
			});
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String countryIC = isocodes[position];
			        	// Each choice closes the dialog, but only a different code triggers a
			        	// reload and a preference save.
			        	if (!ic.equals(countryIC)) {
			        		ic=countryIC;
			        		activity.updateTransferencias();
			        	}
			        	dialog.dismiss();
					}
				});

            ViewGroup button = (ViewGroup) view.findViewById(R.id.button1);
 		    ((TextView) button.getChildAt(0)).setText(R.string.all);
 		    button.setVisibility(View.VISIBLE);
 		    button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			        	if (!ic.equals("cint")) {
			        		ic="cint";
			        		activity.updateTransferencias();
			        	}
			        	dialog.dismiss();
					}
				});
            // The home-country shortcut appears only when the device's code is in the country
            // list.
            if (homeIndex>=0) {
                button = (ViewGroup) view.findViewById(R.id.button3);
                ((TextView) button.getChildAt(0)).setText(countryNames[homeIndex]);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				        	if (!ic.equals(homeCode)) {
				        		ic=homeCode;
				        		activity.updateTransferencias();
				        	}
				        	dialog.dismiss();
						}
					});
            }
			view.findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
			return dialog;
		}
	}	
	
}
