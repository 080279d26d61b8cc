/*
 * Feeds an ExpandableListView whose groups come from the "temporadas" array and whose child rows
 * are team objects from the "equipos" array of arrays, both read from one JSON payload by addAll.
 * addAll and notifyDataSetChanged each compare string hashes and skip work when nothing changed.
 * Each group gets one row per team, plus a trailing legend row of view type 1 when the group
 * object has "mb" or "mm". A scroll listener attached to the list records the scroll state.
 * Flinging cancels shield downloads, and the return to idle forces one refresh so that skipped
 * shields get loaded.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.WDLView;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.ShieldDownload;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsExpandableAdapter extends SoccerExpandableAdapter
{
	/**
	 * Group objects, indexed in the same order as the inner arrays of data; getGroupView shows
	 * their "nombre" as header text.
	 */
	private JSONArray 							temporadas;
	private ArrayList<ArrayList<int[]>> colorClasificacion;
	/**
	 * Ids of teams whose rows get the highlighted background; null until addHighlight receives a
	 * nonzero id.
	 */
	public ArrayList<Integer> 			highLight;
	
	private LayoutInflater 					inflator;
	
	private int 								tipo = 0;
	private ExpandableListView			parent;
	/**
	 * Hash of the last payload string accepted by addAll; 0 means none has been accepted yet.
	 */
	private int 								teamsHash;
	/**
	 * Hash of data when the list was last actually refreshed, used by notifyDataSetChanged to drop
	 * repeated calls.
	 */
	private int 								lastHash = 0;
	
	/**
	 * Last scroll state seen by the listener; rows pass "is it SCROLL_STATE_FLING" to
	 * setImageViewTeamPicture.
	 */
	public int 									scrolling = 0;
	/**
	 * True only during the refresh fired when a fling ends, so that notifyDataSetChanged cannot
	 * skip that refresh.
	 */
	private boolean							afterScroll = false;
	/**
	 * Set on a first fill only: stays true when loadCacheFromDisk found every team's shield.
	 */
	private boolean							allShieldsLoaded = false;
	
	
  @Override
  public void initialize(Context ctx)
  {
  	super.initialize(ctx);
  	fieldId = "stid";
  	// With parent and teamsHash reset, the next syncTeams or addAll reattaches the scroll listener
  	// and accepts any payload.
  	this.highLight = null;
  	this.teamsHash = 0;
  	this.parent = null;
  }
  
  @Override
  public void clear()
  {
  	// Resetting teamsHash to 0 makes the next addAll parse any payload; the inflater is recreated
  	// lazily by the view methods.
  	this.temporadas = null;
  	this.teamsHash = 0;
  	this.scrolling = 0;
  	this.inflator = null;
  	if (this.colorClasificacion != null) this.colorClasificacion.clear();
  	if (this.highLight != null) this.highLight.clear();
  	this.colorClasificacion = null;
  	this.highLight = null;
  	super.clear();
  }


  private class TeamsScrollListener implements OnScrollListener
  {
  	@Override public void onScrollStateChanged(AbsListView view, int scrollState) 
  	{
  		if (TeamsExpandableAdapter.this.scrolling != scrollState)
  		{
  			// Rows bound while this state is stored pass true as the fling flag to the shield
  			// loader.
  			if (scrollState == OnScrollListener.SCROLL_STATE_FLING) SoccerUtils.cancelShieldsDownload();
  			
  	  	// After a fling stops, force a refresh so the skipped shields get loaded
  	  	if (TeamsExpandableAdapter.this.scrolling == OnScrollListener.SCROLL_STATE_FLING && 
  	  			scrollState == OnScrollListener.SCROLL_STATE_IDLE)
  	  	{
  	  		try
  	  		{
  	  			// The flag is raised only around this call so the unchanged data still refreshes;
  	  			// finally lowers it even if the refresh throws.
  	  			TeamsExpandableAdapter.this.afterScroll = true;
  	  			TeamsExpandableAdapter.this.notifyDataSetChanged();
  	  		}
  	  		finally
  	  		{
  	  			TeamsExpandableAdapter.this.afterScroll = false;
  	  		}
  	  	}
  	  	// Stored last because the checks above compare the previous state with the new one.
  	  	TeamsExpandableAdapter.this.scrolling = scrollState;
  		}
  	}
  	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
  }
  

	public void syncTeams(ExpandableListView elv, int seasonId)
	{
		// A new listener is set only when the list view changes, so repeated calls on the same
		// list keep the one already attached.
		if (parent != elv) 
		{
			parent = elv;
			parent.setOnScrollListener(new TeamsScrollListener());
		}
		provider.syncTeams(this, elv, seasonId);
	}
	

	/**
	 * Zero is ignored and duplicates are kept; contains() in getChildView treats them the same.
	 */
	public void addHighlight(int id)
	{
	  if (id != 0)
	  {
	  	if (this.highLight == null) this.highLight = new ArrayList<Integer>();
	  	this.highLight.add(id);
	  }
	}
	
	public void addAll(ExpandableListView elv, JSONObject all)
	{
		if (parent != elv)
		{
			parent = elv;
			parent.setOnScrollListener(new TeamsScrollListener());
		}
		
	  // Example: resending an identical payload gives the same hash and is ignored, but a hash of
	  // 0 is always processed because 0 also means nothing was loaded.
	  int hash = all.toString().hashCode();
	  
	  if (Application.debug) Log.d("debug", "debug: TeamsExAdapter hashes "+hash+" <> "+teamsHash);
	  
		if (hash == 0 || this.teamsHash != hash)
	  {
	  	// Stored before parsing, so if parsing below throws, the same payload is not parsed again
	  	// on a later call.
	  	this.teamsHash = hash;
	  	
			try 
	  	{
	  		// Read before data is replaced, so the disk cache scan runs only when getGroupCount()
	  		// reported 0 groups.
	  		boolean addAll = this.getGroupCount() == 0;
				if (Application.debug) Log.d("debug", "debug: TeamsExAdapter.addAll() adding all");
	  		
  			// Fields are replaced one by one: if getJSONArray throws for a missing key, the fields
  			// set before it keep their new values and the later ones keep their old values.
  			this.tipo = all.optInt("tipo", 0);
  			this.temporadas = all.getJSONArray("temporadas");
  			this.data = all.getJSONArray("equipos");
  			
  			if (addAll)
  			{
					ShieldDownload sd = SoccerUtils.getShieldDownload(context);
					this.allShieldsLoaded = true;
	    		for (int s=0; s<this.data.length(); s++)
	    		{
	    			JSONArray equipos = this.data.getJSONArray(s);
	    			for (int t=0; t<equipos.length(); t++)
	    			{
	    				JSONObject team = equipos.getJSONObject(t);
  						String shield = SoccerUtils.getTeamPictureURL(team.getInt("id"), false);
    					// Non-short-circuit &= still calls loadCacheFromDisk for every team, while
    					// the flag stays true only if each call succeeded.
    					this.allShieldsLoaded &= sd.loadCacheFromDisk(shield);
	    			}
	    		}
	    		if (Application.debug) Log.d("debug", "debug: TeamsExAdapter.allShieldsLoaded="+(this.allShieldsLoaded ? "yes" : "no"));
  			}
  		}
	  	catch (Exception e) 
	  	{ 
	  		e.printStackTrace(); 
	  	}
	  }
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		// Null data hashes to 0, and a lastHash of 0 always refreshes. Of two calls with identical
		// data, the second is skipped unless afterScroll is set.
		int hash = (this.data == null) ? 0 : this.data.toString().hashCode();
		if ( lastHash == 0 || lastHash != hash || this.afterScroll == true )
		{
			lastHash = hash;
			if (Application.debug) Log.d("debug", "debug: TeamsExAdapter.notifyDataSetChanged()");
			super.notifyDataSetChanged();
		}
		else if (Application.debug) Log.d("debug", "debug: TeamsExAdapter.notifyDataSetChanged() skipped");
	}

	
	private boolean hasColorDescriptions(int groupPosition)
	{
		boolean ret;
		try
		{
			JSONObject grp = (JSONObject)(this.getGroup(groupPosition));
			// A missing group makes grp null; that exception, like any other, is caught and
			// counted as false.
			ret = grp.has("mb") || grp.has("mm"); 
		}
		catch(Exception e) { ret = false; }
		return ret;
	}
	
	
	public int getTeamCount(int group)
	{
		int ret = 0;
    try 
    { 
    	// Returns 0 when data is null or the group index has no inner array.
    	if (this.data != null) ret = this.data.getJSONArray(group).length(); 
    }
    catch (Exception e) {}
    return ret;
	}


  public int getSeasonType() { return this.tipo; }


	/**
	 * Example: a group with 18 teams and an "mb" array has 19 children, and child 18 is the legend
	 * row.
	 */
	@Override public int getChildrenCount(int groupPosition) { return this.getTeamCount(groupPosition) + (hasColorDescriptions(groupPosition) ? 1 : 0); }
	@Override public long getChildId(int groupPosition, int childPosition) { return childPosition; }
	@Override public int getChildTypeCount() { return 2; }
	/**
	 * Only the position right after the last team is type 1, and that position exists only when
	 * hasColorDescriptions added it to the count.
	 */
	@Override public int getChildType(int groupPosition, int childPosition) { return (childPosition == this.getTeamCount(groupPosition)) ? 1 : 0; }
	/**
	 * getChild and getGroup return null instead of throwing on a bad index or missing data.
	 */
	@Override public Object getChild(int group, int child) { Object ret = null; try { ret = (this.data.getJSONArray(group)).getJSONObject(child); } catch(Exception e){} return ret; } 
  @Override public Object getGroup(int group) { Object ret = null; try { ret = this.temporadas.getJSONObject(group); } catch(Exception e){} return ret; }
  
  
	private void putMeanings(ViewGroup vg, JSONArray a, boolean bueno)
	{
		if (a != null)
		{
	  	// Adds one legend row per string, coloured by its index and bueno; relies on getChildView
	  	// having set inflator first.
	  	for (int i=0; i<a.length(); i++)
	  	{
	  		View color = this.inflator.inflate(R.layout.season_color_meaning, null);
	  		int c = SoccerUtils.classificationMeaningBox(i, bueno);
	  		color.findViewById(R.id.colorColor).setBackgroundColor(c);
	  		((TextView)color.findViewById(R.id.colorMeaning)).setText(a.optString(i));
	  		vg.addView(color);
			}
		}
	}
  
  
  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup pview)
  {
  	View ret = null;
    int viewType = this.getChildType(groupPosition, childPosition);
  	switch (viewType)
    {
    	case 0 : //Equipo
    	{
    		JSONObject value = (JSONObject)this.getChild(groupPosition, childPosition);
	  		
    		int tid = value.optInt("id");
    		String wdl = value.optString("wdl");
    		String msg = value.optString("msg", "0");
    		String inLive = value.optString("live", "0");

    		TextView partidos = null;
    		if (convertView != null)
    		{
    			// A view of the other type is never reused; the tag is the view type as a string,
    			// set at the end of this method.
    			if (!convertView.getTag(R.integer.tagViewType).equals(viewType+"")) convertView = null;
    			else
    			{
    				// Same content already shown: only refresh the shield if needed
    				if (convertView.getTag(R.integer.tagMatchId).equals(tid+wdl+msg+inLive)) 
    				{
    					View es = convertView.findViewById(R.id.equipoEscudo);
    					// Comparing the processed tag with the team id re-requests a shield that
    					// was skipped during a fling or belongs to another team.
    					Object hl = es.getTag(R.integer.tagImageViewProcessed);
    					if (hl == null || !hl.equals(tid+"")) SoccerUtils.setImageViewTeamPicture((ImageView)es, null, tid, 1, this.scrolling == OnScrollListener.SCROLL_STATE_FLING);
    					return convertView;
    				}
    				else partidos = (TextView)convertView.findViewById(R.id.equipoPartidos);
    			}
    		}
    		
    		// A "partidos" value of "-1" selects the layout without stats columns.
    		Boolean hayPartidos = !value.optString("partidos").equals("-1");
    		// Parsed as (partidos != null) != hayPartidos: a reused row is inflated again when the
    		// presence of an equipoPartidos view differs from what this team needs.
    		if (convertView == null || partidos != null != hayPartidos)
    		{
    			if (this.inflator == null) this.inflator = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = this.inflator.inflate(hayPartidos ? R.layout.teams_list_item : R.layout.teams_void_list_item, null);
    			partidos = (TextView)convertView.findViewById(R.id.equipoPartidos);
    		}
    		
    		if (this.highLight != null && this.highLight.contains(tid)) convertView.setBackgroundResource(SoccerUtils.getThemeResource(convertView.getContext(), R.attr.listItemHLDrawable));
    		else                                                        convertView.setBackgroundResource(SoccerUtils.getThemeResource(convertView.getContext(), R.attr.listItemDrawable));
    		
    		TextView tv = (TextView)convertView.findViewById(R.id.equipoNombre);
    		tv.setText(value.optString("nombre"));
    		
    		// Stats are filled only when the row has an equipoPartidos view; otherwise only the
    		// wdl string is set.
    		if (partidos != null)
    		{
    			partidos.setText(value.optString("partidos"));
    			TextView tvX = (TextView)convertView.findViewById(R.id.equipoPuntos);
    			tvX.setText(value.optString("puntos"));
    			tvX = (TextView)convertView.findViewById(R.id.equipoGanados);
    			tvX.setText(value.optString("win"));
    			tvX = (TextView)convertView.findViewById(R.id.equipoEmpatados);
    			tvX.setText(value.optString("draw"));
    			tvX = (TextView)convertView.findViewById(R.id.equipoPerdidos);
    			tvX.setText(value.optString("lost"));
    			tvX = (TextView)convertView.findViewById(R.id.equipoGFavor);
    			tvX.setText(value.optString("gfavor"));
    			tvX = (TextView)convertView.findViewById(R.id.equipoGContra);
    			tvX.setText(value.optString("gcontra"));
    			
    			convertView.findViewById(R.id.equipoJugando).setVisibility(inLive.equals("0") ? View.GONE : View.VISIBLE);
    			
    			if (wdl.equals("")) convertView.findViewById(R.id.equipoWdlContainer).setVisibility(View.GONE);
    			else 							  
    			{
    				convertView.findViewById(R.id.equipoWdlContainer).setVisibility(View.VISIBLE);
    				((WDLView)convertView.findViewById(R.id.equipoWdl)).setWDL(wdl);
    			}
    			TextView posicion = (TextView)convertView.findViewById(R.id.equipoPosicion);
    			// optInt gives 0 for a missing "ib", so that team counts as bueno. Example: ib -1,
    			// im 2 calls classificationBox(false, 2).
    			boolean bueno = value.optInt("ib") >= 0 ? true : false;
    			int c = SoccerUtils.classificationBox(bueno, value.optInt(bueno ? "ib" : "im"));
    			posicion.setBackgroundColor(c);
    			// The rank shown is the row index plus one, so the order of the team array is the
    			// displayed order.
    			posicion.setText(""+(childPosition+1));
    		}
    		else ((WDLView)convertView.findViewById(R.id.equipoWdl)).setWDL(wdl);
    		View es = convertView.findViewById(R.id.equipoEscudo);
    		SoccerUtils.setImageViewTeamPicture((ImageView)es, null, tid, 1, this.scrolling == OnScrollListener.SCROLL_STATE_FLING);
    		
    		// msg defaults to "0" and is parsed as an integer here, so it must be numeric.
    		if (Application.isChatEnabled(this.context) && Integer.valueOf(msg) != 0)
    		{
    			convertView.findViewById(R.id.equipoChatActivo).setVisibility(View.VISIBLE);
    			((TextView)convertView.findViewById(R.id.equipoChatNumero)).setText(msg);
    		}
    		else convertView.findViewById(R.id.equipoChatActivo).setVisibility(View.GONE);
    		
    		convertView.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
    		
    		// Content key that the reuse check at the top of this case reads.
    		convertView.setTag(R.integer.tagMatchId, tid+wdl+msg);
    		ret = convertView;
    		break;
    	}
    	case 1 : //Significado del color
    	{
    		// Always inflated fresh, because putMeanings appends child views and a reused view
    		// would stack a second legend.
    		if (this.inflator == null) this.inflator = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		convertView = this.inflator.inflate(R.layout.season_teams_meaning, null);
    		try
    		{
	  			JSONObject temporada = (JSONObject)this.getGroup(groupPosition);
	  			if ( temporada.has( "mb" ) ) this.putMeanings((ViewGroup)convertView, temporada.getJSONArray("mb"), true); 
	  			if ( temporada.has( "mm" ) ) this.putMeanings((ViewGroup)convertView, temporada.getJSONArray("mm"), false); 
    		}
    		catch (Exception e) { }
    		ret = convertView;
    		break;
    	}
    }
  	// Stored as a string to match the viewType+"" comparison; ret is set here because getChildType
  	// returns only 0 or 1.
  	ret.setTag(R.integer.tagViewType, viewType+"");
  	return ret;
  }

	
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup pview)
  {
    TextView ht;
    
    View ret = convertView;
    if (convertView == null) 
    {
    	if (this.inflator == null) this.inflator = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ret = this.inflator.inflate(R.layout.common_list_item_header, null);
    	// Set up once per inflated header: the extra and season-info parts are hidden, and the
    	// text is padded 30dp on the left.
    	ret.findViewById(R.id.headerExtra).setVisibility(View.GONE);
  		ret.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
  		ht = (TextView)ret.findViewById(R.id.headerText);
  		ht.setPadding(SoccerUtils.pixelsFromDp(this.context.getResources(), 30), 0, 0, 0);
    }
    else ht = (TextView)ret.findViewById(R.id.headerText);
    
    // With a single group the whole header is hidden, so the list shows only the team rows.
    if (this.getGroupCount() > 1)
    {
			try { ht.setText(((JSONObject)this.getGroup(groupPosition)).getString("nombre").toUpperCase()); } catch (Exception e) { e.printStackTrace(); }
			ht.setVisibility(View.VISIBLE);
			// The top separator is hidden on the first group, and the bottom one is shown only
			// while the group is expanded.
			ret.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
			ret.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
			ret.findViewById(R.id.headerContainer).setVisibility(View.VISIBLE);
    }
    else
    {
			ht.setVisibility(View.GONE);
			ret.findViewById(R.id.headerSeparatorBottom).setVisibility(View.GONE);
			ret.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);
			ret.findViewById(R.id.headerContainer).setVisibility(View.GONE);
    }
    return ret;
  }

	
	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		// Passed to the superclass only with more than one group, the same condition under which
		// headers are visible.
		if (this.getGroupCount() > 1) super.onGroupCollapsed(groupPosition);
	}
}
