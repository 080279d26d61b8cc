package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.SeasonInfo;
import com.zennoria.soccer.TeamInfo;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.MatchesItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerNotifications;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adaptador de datos para grupo de partidos.
 *
 * @see SoccerExpandableAdapter
 *
 */
public class MatchesExpandableAdapter extends SoccerExpandableAdapter {

	public static final int CONTEXT_LIVE = 1;
	public static final int CONTEXT_TEAM = 2;
	public static final int CONTEXT_SEASON = 3;
	public static final int CONTEXT_MATCHES = 4;
	
	private JSONArray all;
	private JSONArray live;
	private JSONObject info;
	private String lives = "";
	private String[] live_ids = new String[0];
	private String msg = "";
	private String play = "";
	private ArrayList<Integer> highLight;
	private int teamId = 0;
	private String day;
	private Boolean liveOnly = false;
	private int idContext = -1;
	public int scrolling = 0;
	private SoccerDateUtil sdu;
	private ArrayList<String> collapsedGroups;
	private ExpandableListView parent;
	private boolean mBookmarking = false;
	
    @Override 
	public void initialize(Context context) {
    	super.initialize(context);
    	
    	// Inicializar los objetos usados para pintar la lista
    	highLight = null;
    	
    	// Utilidad para convertir fechas
    	sdu = new SoccerDateUtil(context);
    }
	
    @Override
	protected void finalize() throws Throwable {
    	clean();
    	sdu = null;
		parent = null;
		super.finalize();
	}
    
    public void clean() {
    	all = null;
    	live = null;
		info = null;
		data = null;
		if(collapsedGroups != null) collapsedGroups.clear();
		collapsedGroups = null;
		if(highLight != null) highLight.clear();
		highLight = null;
		scrolling = 0; 		
    }
    
    @Override public void clear() {}
    
    /**
     * Añadir un equipo cuyos partidos se resaltan en la lista.
     * 
     * @param idTeam
     */
    public void addHighlight(int idTeam) {
    	if(idTeam != 0) {
    		if(highLight == null) {
        		highLight = new ArrayList<Integer>();
        	}
        	highLight.add(idTeam);
    	}
    }
    
    public void syncTeamMatches(ExpandableListView parent, int seasonId, int teamId, Boolean cache) {
    	liveOnly = false;
    	this.teamId = teamId;
    	if(this.parent == null || this.parent != parent) {
    		this.parent = parent;
        	this.parent.setOnScrollListener(new MatchesScrollListener());
    	}
    }
    
    public void syncMatches(ExpandableListView parent, int seasonId) {
    	if(this.parent == null || this.parent != parent) {
    		this.parent = parent;
        	this.parent.setOnScrollListener(new MatchesScrollListener());
    	}
    	provider.syncMatches(this, parent, seasonId, false);
    }
    
    public void syncDayMatches(ExpandableListView parent, String day, Boolean onlyLive) {
    	this.day = day;
    	if(this.parent == null || this.parent != parent) {
    		this.parent = parent;
        	this.parent.setOnScrollListener(new MatchesScrollListener());
    	}
    	provider.syncDayMatches(this, parent, day, onlyLive);
    }
    
    public void syncCurrentMatches(ExpandableListView parent) {
    	if(this.parent == null || this.parent != parent) {
    		this.parent = parent;
        	this.parent.setOnScrollListener(new MatchesScrollListener());
    	}
    	provider.syncCurrentMatches(this, parent, true);
    }
    
    public void syncLiveMatches(ExpandableListView parent, int seasonId, int teamId) {
    	this.teamId = teamId;
    	if(this.parent == null || this.parent != parent) {
    		this.parent = parent;
        	this.parent.setOnScrollListener(new MatchesScrollListener());
    	}
    	provider.syncLiveMatches(this, parent, seasonId, teamId);
    }
    
    public void refreshMatches(ExpandableListView parent) {
    	Activity activity;
    	switch(idContext) {
    	case CONTEXT_LIVE:
    		syncCurrentMatches(parent);
    		break;
    	case CONTEXT_TEAM:
    		activity = (Activity)parent.getContext();
    		((TeamInfo)activity).updateTeamInfo(null, 1, true);
    		break;
    	case CONTEXT_SEASON:
    		activity = (Activity)parent.getContext();
    		((SeasonInfo)activity).updateSeasonData();
    		break;
    	case CONTEXT_MATCHES:
    		syncDayMatches(parent, day, false);
    		break;
    	}
    }
    
    public void setParent(ExpandableListView parent) {
    	this.parent = parent; 
    	this.parent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				SoccerUtils.shortVibration(adapter.getContext());
				switchBookmarking();
				return true;
			}
    	});

    }
    
    public void setIdContext(int context) { idContext = context; }
    public void setLiveOnly(Boolean active) { liveOnly = active; }
    
    public void switchLiveOnly() {
		liveOnly = !liveOnly;
		firstLoad = true;
		this.notifyDataSetChanged();		
    }
    
    public void switchBookmarking() {
    	mBookmarking = !mBookmarking;
    	this.notifyDataSetChanged();
    }
    
    public void itemClick(int grupo, int child) {
    	
    	// Si estamos en modo selección de favoritos, primero salimos de ese modo
    	if(mBookmarking) {
    		switchBookmarking();
    		return;
    	}
    	
    	try {
    		JSONObject item = (JSONObject)this.getChild(grupo, child);
    		Intent i = new Intent(context, MatchInfo.class);
        	i.putExtra("com.zennoria.soccer.match.info.JSON_DATA", item.toString());
	    	context.startActivity(i);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
	@Override public Object getChild(int grupo, int child) {
		JSONObject match = null;
		try {
			match = data == null ? null : data.getJSONArray(grupo).getJSONObject(child);
			if(!liveOnly) {
				// lives is a comma-led list of "id|group|child" entries; the search includes the
				// leading comma and trailing pipe so that, for example, id 12 never matches an
				// entry for id 112.
				int n = lives == null ? -1 : lives.indexOf(","+match.getString("id")+"|");
				if(n >= 0) {
					int nLast = lives.indexOf(",",n+1);
					// With no later comma the entry runs to the end of the string; n + (length -
					// n) is simply lives.length().
					if(nLast < 0) nLast = n + (lives.length() - n); 
					String liveEntry = lives.substring(n+1,nLast);
					String[] liveData = liveEntry.split("\\|");
					String gv = match.optString("gv");
					String gv2 = match.optString("gv2");
					// Fields 1 and 2 of the entry index the group and child inside live, so the
					// live copy of the match replaces the one from all.
					match = live.getJSONArray(Integer.valueOf(liveData[1])).getJSONObject(Integer.valueOf(liveData[2]));
					// The live copy does not keep the headers of the all list, so gv and gv2 are
					// carried over from the original item to keep the group headers and separators
					// consistent.
					match.put("gv", gv);
					match.put("gv2", gv2);
				}
			}
		} catch(JSONException e) {
			if(Application.debug) e.printStackTrace();
		}
		return match;
	}

	
	@Override public Object getGroup(int grupo) {
		JSONArray group = null;
		try {
			group = data == null ? null : data.getJSONArray(grupo);
		} catch(Exception ex) {}
		return group;
	}

	@Override public int getChildrenCount(int grupo) {
		int count = 0;
		try {
			count =  data == null ? 0 : data.getJSONArray(grupo).length();
		} catch(Exception ex) {}
		return count;
	}

	@Override public int getGroupCount() {
		return data == null ? 0 : data.length(); 
	}

	@Override public long getChildId(int grupo, int child) {
		return child;
	}

	@Override public long getGroupId(int grupo) {
		return grupo;
	}
	
	/**
	 * Comprueba si la lista de partidos en vivo ha cambiado respecto a la anterior
	 * 
	 * @param old_lives Partidos en vivo antes de refrescar
	 * @return Devuelve <code>true</code> si alguno de los partidos en vivo actuales no estaba en la lista
	 *         anterior o si se produce un error, <code>false</code> en caso contrario
	 */
	private Boolean matchHasFinished(String old_lives) {
		if(live_ids == null) return false;
		try {
			for(int i=0; i<live_ids.length; i++) {
				if(old_lives == null || old_lives.indexOf(","+live_ids[i]+"|") < 0) {
					return true;
				}
			}
		} catch (Exception e) {
			// Ante cualquier error entendemos que hay que refrescar la lista
			if(Application.debug) e.printStackTrace();
			return true;
		}
		return false;
	}
	
	/**
	 * Método que añade un bloque de información a la adaptador
	 * 
	 * @param jso JSON que contiene las partidos y la información extra.
	 */
	@Override
	public void addAll(JSONObject jso) {
		try {
			
			info = jso.getJSONObject("info");
			// A comma is appended so every id, including the last one, can be found with the
			// ",id," pattern used in getChildView.
			msg = info.getString("msg_ids") + ",";
			play = info.optString("play_ids") + ",";
			
			all = jso.getJSONArray("all");
			lives = info.getString("live_ids");
			try {
				// Strips each "|group|child" tail so only the ids remain, e.g. ",5|0|1,9|0|2,"
				// becomes ",5,9," and splits to ["", "5", "9"]. A tail is only removed when a
				// comma follows it, so a last entry without a trailing comma keeps its tail.
				live_ids = lives.replaceAll("\\|[^,]*,", ",").split(",");
			} catch(Exception e) {
				live_ids = new String[0];
			}
			try {
				live = jso.getJSONArray("live");
			} catch(Exception e) {
				if(Application.debug) Log.d("debug", "debug: live es nulo "+e);
				live = new JSONArray();
			}
			
			// Si cargamos los partidos de una temporada y no es la primera carga, no se selecciona
			// ningún grupo.
			if(idContext == CONTEXT_SEASON && this.getGroupCount() > 0 && !firstLoad) {
				info.put("select_group", -1);
			}
			
			notifyDataSetChanged();
			//
			// Si se cargan los partidos de hoy, se guardan en las preferencias
			//
			if(parent != null && idContext == CONTEXT_MATCHES && info.optString("day").equals(SoccerDateUtil.dateString(0))) {
				SharedPreferences.Editor editor = SoccerUtils.getPreferences(parent.getContext()).edit();
				editor.putString("today_matches", jso.toString());
		    	editor.putString("today", info.optString("day"));
		    	editor.commit();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//
		// Si la lista de partidos del día no tiene partidos se muestra una etiqueta para informar
		// de ello. Hay que hacerlo después del notifyDataSetChanged()
		//
		if(idContext == CONTEXT_MATCHES && context != null && parent != null) {
			int count = getGroupCount();
			parent.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
			if(parent.getParent() != null) {
				((ViewGroup)parent.getParent()).findViewById(R.id.tvNoPartidos).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
			}
		}
		
	}
	
	/**
	 * 
	 * Método que actualiza la información de la adaptación
	 * 
	 * @param jso JSON Con la información modificada.
	 */
	@Override
	public void updAll(JSONObject jso) {
		try {

			// Este método no altera la información que pueda haber en all[], aquí sólo se resetea lives
			// para que carguen los nuevos datos

			String old_lives = lives == null ? "" : lives;
			lives = jso.getJSONObject("info").getString("live_ids");
			
			info = jso.getJSONObject("info");
			msg = info.getString("msg_ids") + ",";
			play = info.optString("play_ids") + ",";
			try {
				live_ids = lives.replaceAll("\\|[^,]*,", ",").split(",");
			} catch(Exception e) {
				live_ids = new String[0];
			}
			try {
				// When the response flag ol is 1, the whole all array is taken as the live data
				// instead of the live array.
				live = jso.getJSONArray(info.optInt("ol", 0) == 1 ? "all" : "live");
			} catch(Exception e) {
				if(Application.debug) Log.d("debug", "debug: live es nulo "+e);
				live = new JSONArray();
			}
			
			// Si cargamos en el partido de un equipo, actualizar la info
			if(idContext == CONTEXT_TEAM && context != null) {
				String tmid = ((TeamInfo)context).getLiveMatchId();
				// The team screen's live match box is filled from the first match of the first
				// live group; any other layout of live would show a different match.
				if(lives.indexOf(","+tmid+"|") >= 0) {
					((TeamInfo)context).updateLiveMatchView(live.getJSONArray(0).getJSONObject(0));
				} else {
					((TeamInfo)context).updateLiveMatchView(null); 
				}
			}

			if(Application.debug) Log.d("debug", "debug: MatchesEx "+lives+" != "+old_lives);
			// A full reload only happens when the set of live ids changed and at least one current
			// id was missing before; in live-only mode on the live screen the list is just
			// redrawn.
			if((idContext != CONTEXT_LIVE || !liveOnly) && !lives.equals(old_lives) && matchHasFinished(old_lives)) {
				
				//
				// Ha cambiado la lista de partidos en vivo: se recarga toda la lista
				//
				refreshMatches(parent);
				// refreshMatches starts a new load, so the redraw below is skipped to avoid
				// painting the stale data.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		notifyDataSetChanged();
	}
	
	/**
	 * Método estático para pintar el estado de un partido
	 * 
	 * @param context 
	 * @param v TextView donde quieres mostrar el tiempo jugado
	 * @param estado El estado actual del partido
	 * @param tiempo El tiempo jugado por el partido
	 */
	static public void setTiempoColor(Context context, TextView v, int estado, String tiempo) {
		int colorId = R.attr.match_liveminute_ft_text;
		int drawId = 0;
		switch(estado) {
		case 1:
			colorId = R.attr.match_liveminute_ft_text;
			drawId = R.attr.boxLiveMinuteFTDefinitive;
			break;
		case 2:
			// Minutes with an apostrophe and the first-half or extra-first-half stoppage markers
			// use the running colour; 90+, 120+ and PEN use the extra-time colour; HT and ET use
			// the break colour; anything else falls back to the finished style.
			if(tiempo.contains("'") || tiempo.equals("45+") || tiempo.equals("105+")) {
				colorId = R.attr.match_liveminute_text;
				drawId = R.attr.boxLiveMinute;
			} else if(tiempo.equals("90+") || tiempo.equals("120+") || tiempo.equals("PEN")) {
				colorId = R.attr.match_liveminute_et_text;
				drawId = R.attr.boxLiveMinuteET;
			} else if(tiempo.equals("HT") || tiempo.equals("ET")){
				colorId = R.attr.match_liveminute_br_text;
				drawId = R.attr.boxLiveMinuteBR;
			} else {
				colorId = R.attr.match_liveminute_ft_text;
				drawId = R.attr.boxLiveMinuteFT;
			}
			break;
		case 4:
			colorId = R.attr.match_upcoming_text;
			drawId = R.attr.boxLiveMinuteUP;
			break;
		}
		v.setTextColor(SoccerUtils.getThemeColor(context, colorId));
		// When estado is neither 1, 2 nor 4, drawId is still 0 and that is what is passed to
		// getThemeResource.
		drawId = SoccerUtils.getThemeResource(context,drawId);
		v.setBackgroundResource(drawId);
	}
	
	private void setTarjetasRojas(TextView tv, char data) {
		// data is a single character of the rc field, so at most nine cards can be shown per team;
		// '0' hides the counter.
		if(data == '0') {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(""+data);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	private View.OnClickListener mClickSwitcher = new View.OnClickListener(){
		@Override public void onClick(View v) {
			SoccerFragmentActivity activity = (SoccerFragmentActivity)v.getContext();
			int matchId = (Integer)v.getTag(R.integer.tagMatchId);
			// tagChecked holds 1 when the match was already bookmarked, so a tap removes it;
			// otherwise the match is added and its notifications are unmuted.
			boolean check = (Integer)v.getTag(R.integer.tagChecked) == 1;
			SoccerDBUtil dbu = SoccerUtils.getDBU(v.getContext());
			if(check) {
				dbu.delBookmark("match",matchId);
			} else {
				dbu.addBookmark("match", matchId, "name");
				SoccerNotifications.unMuteMatch(SoccerUtils.getPreferences(v.getContext()),matchId);
			}
			activity.syncBookmarks();
			MatchesExpandableAdapter.this.notifyDataSetChanged();
		} 
	};
	
	private void setSwitchBookmark(View v, boolean visible, int matchId, SoccerDBUtil dbu) {
		v.setBackgroundResource(SoccerUtils.getThemeResource(v.getContext(), visible ? R.attr.list_item_new : R.attr.listItemDrawable));
		View swt = v.findViewById(R.id.partidoSwitchBookmarkContainer);
		if(visible) {
			int check = dbu.bookmarkStatus(0, matchId);
			swt.setTag(R.integer.tagMatchId, matchId);
			swt.setTag(R.integer.tagChecked, check == 0 ? 0 : 1);
			swt.setOnClickListener(mClickSwitcher);
			ImageView img = (ImageView)swt.findViewById(R.id.partidoSwitchBookmark);
			img.setImageResource(check == 0 ? R.drawable.ic_ab_viewbell_off : R.drawable.ic_ab_viewbell_on);
			swt.setBackgroundColor(check == 0 ? (v.findViewById(R.id.partidoBookmarked).getVisibility() == View.VISIBLE 
																			? 0xFF003388
																			: 0xFF444444)
																			: 0xFF338800);
		}
		// The animation only runs when the requested visibility differs from the current one, so
		// redraws of recycled rows do not replay it.
		final boolean show = visible;
		if(show != (swt.getVisibility() == View.VISIBLE)) {
			final View sw = swt;
			final View resultado = v.findViewById(R.id.partidoResultadoContainer);
			// Measuring with unspecified specs gives the natural width of the switch before it is
			// shown.
			sw.measure(0, 0);
			int sw_width = sw.getMeasuredWidth() + SoccerUtils.pixelsFromDp(v.getContext().getResources(), 6);
			Random rnd = new Random();
			Animation a = new ScaleAnimation(
					show ? 0 : 1, show ? 1 : 0, 
					show ? 0 : 1, show ? 1 : 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			a.setInterpolator(new AccelerateDecelerateInterpolator());
			// A random 50 to 149 ms start delay staggers the rows so they do not all scale at the
			// same moment.
			a.setStartOffset(rnd.nextInt(100)+50);
			a.setDuration(200);
			// The result is visible during the animation and hidden at its end while the switch is
			// shown, and the other way round when hiding, so the switch and the result never
			// overlap once it finishes.
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {
					if(show) {
						sw.setVisibility(View.VISIBLE);
						resultado.setVisibility(View.VISIBLE);
					} else {
						resultado.setVisibility(View.INVISIBLE);
					}
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					if(!show) {
						sw.setVisibility(View.INVISIBLE);
						resultado.setVisibility(View.VISIBLE);
					} else {
						resultado.setVisibility(View.INVISIBLE);
					}
				}
			});
			sw.startAnimation(a);
		}
	}
	
	/**
	 * child
	 */
	@Override public View getChildView(int grupo, int child, boolean lastChild, View convertView, ViewGroup parent) {
		
		// Variables locales
		View v = convertView;

        if(v == null) {
        	v = inflator.inflate(R.layout.matches_list_item, null);
        }
		try {
			JSONObject item;
			int state;
			String result;
			
			// Carga de recursos
			Context base = parent.getContext();
			Resources res = base.getResources();
				
			// Obtener los datos de la línea de la lista
			item = (JSONObject)this.getChild(grupo, child);
			
			// Sin datos para la línea
			if(item == null) {
				return v;
			}
			
	    	final int id_team_1 = Integer.valueOf(item.getString("id_equipo_1"));
			final int id_team_2 = Integer.valueOf(item.getString("id_equipo_2"));
	    	
	    	// Objeto auxiliar que contiene las vistas de la línea
	    	MatchesItem row = new MatchesItem(v);
			
	    	// Actualiza los escudos
			SoccerUtils.setImageViewTeamPicture(row.escudo1, (ImageView)row.layout.findViewById(R.id.partidoDefEscudo1), id_team_1, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			SoccerUtils.setImageViewTeamPicture(row.escudo2, (ImageView)row.layout.findViewById(R.id.partidoDefEscudo2), id_team_2, 1, scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			
			//
			// Cabecera secundaria. Dependiendo del modo la cabecera muestra información diferente
			//			
			v = row.layout;
			
			String head2 = item.getString("gv2");
			if(liveOnly || head2.equals("")) {
				row.header2.setVisibility(View.GONE);
			} else {
				// A secondary header is shown on the first row and whenever gv2 differs from the
				// previous row's, so rows sharing gv2 sit under one header.
				int flag = child==0 ? View.VISIBLE : View.GONE; 
				if(flag == View.GONE) {
					JSONObject item2;
					item2 = (JSONObject)this.getChild(grupo, child-1);
					String lastHead = item2.getString("gv2");
					if(!head2.equals(lastHead)) {
						flag = View.VISIBLE;
					}
				}
				row.header2.setVisibility(flag);
				if(flag == View.VISIBLE) {
					TextView htv = (TextView)row.header2.findViewById(R.id.headerText);
					htv.setText(idContext == CONTEXT_LIVE 
							? sdu.dateLong(sdu.dateLocalDate(item.getString("fecha"), item.getString("hora")))
							: head2.toUpperCase());
					if(idContext == CONTEXT_TEAM) {
						(row.header2.findViewById(R.id.headerIcon)).setVisibility(View.VISIBLE);
						ImageView iconTeam = (ImageView)row.header2.findViewById(R.id.headerIcon);
						iconTeam.setImageResource(SoccerUtils.flagId(base,item.getString("ssc")));
					} else {
						(row.header2.findViewById(R.id.headerIcon)).setVisibility(View.GONE);
					}
					(row.header2.findViewById(R.id.headerSeparatorTop)).setVisibility(child == 0 ? View.GONE : View.VISIBLE);
				}
			}
			
			//
			// Fondo de los partidos para identificar el del equipo que busca el usuario
			//
			if(highLight != null && (highLight.contains(id_team_1) || highLight.contains(id_team_2))) {
				v.setBackgroundResource(SoccerUtils.getThemeResource(base,R.attr.listItemHLDrawable));	
			} else {
				v.setBackgroundResource(SoccerUtils.getThemeResource(base,R.attr.listItemDrawable));	
			}
			
			//
			// Pintar el resultado y la hora. Son campos totalmente independientes.
			//
			state = item.getInt("estado");
			result = item.getString("resultado");

			// Detectar el asterisco (equipo clasificado)
			int home = result.indexOf("*");
			result = result.replace("*", "");
			
			row.equipo1.setText(item.getString("equipo_1"));
			row.equipo2.setText(item.getString("equipo_2"));
			row.equipo1.setTypefaceStyle(home == 0 ? Typeface.BOLD : Typeface.NORMAL);
			row.equipo2.setTypefaceStyle(home > 0 ? Typeface.BOLD : Typeface.NORMAL);
			try {
				String tarjetas = item.getString("rc");
				setTarjetasRojas(row.rojas1,tarjetas.charAt(0));
				setTarjetasRojas(row.rojas2,tarjetas.charAt(1));
			} catch(Exception ex) {
				row.rojas1.setVisibility(View.GONE);
				row.rojas2.setVisibility(View.GONE);
			}
			
			//
			// Destacar el partido si ha habido un gol reciente
			//
			if(true) {
				String goal_scored = item.optString("gs");
				if(goal_scored.contains("|")) {
					row.partidoContainer.setBackgroundResource(SoccerUtils.getThemeResource(base,R.attr.boxMatchRecentGoal));
					// gs holds "x|y"; only the part after the pipe is used as the recent goal
					// marker and the whole value triggers the highlight box.
					goal_scored = goal_scored.split("\\|")[1];
				} else {
					row.partidoContainer.setBackgroundResource(0);
				}

				// Only live matches or results with a colon show a score; otherwise "vs" is shown
				// until state 4 overwrites it with the kick-off hour.
				if(state == 2 || result.indexOf(":") >= 0) {
					if(idContext != CONTEXT_TEAM || state == 4) {
						SCTextView rtv = (SCTextView)row.resultado;
						rtv.setNoConvertText(goal_scored.equals("") 
								? SoccerUtils.resultadoBoldWinner(base,result)
								: SoccerUtils.resultadoRecentGoal(base, result, goal_scored));
					} else {
						row.resultado.setText(result);
					}				
				} else {
					row.resultado.setText("vs");
				}
				
				// Pintar el fondo del resultado dependiendo del ganador. Este proceso se hace después de trabajar
				// con la cadena resultado porque alguno de sus métodos pueden cambiarla.
				int fondo = (idContext == CONTEXT_TEAM && state != 4 
								? SoccerUtils.resultadoBackground(result, teamId == Integer.valueOf(item.getString("id_equipo_1")))
								: 0);
				row.resultado.setBackgroundResource(fondo);
				
				// Finalmente, poner el tamaño y color adecuado al resultado
				if(state == 4) {
					row.resultado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					row.resultado.setTextColor(SoccerUtils.getThemeColor(base, R.attr.match_item_hora));
					row.resultado.setText(sdu.dateLocalHour(item.getString("fecha"), item.getString("hora")));
				} else {
					row.resultado.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					row.resultado.setTextColor(fondo == 0 ? SoccerUtils.getThemeColor(base, R.attr.match_item_resultado) : 0xFFFFFFFF);	// Con fondo de resultado el texto va en blanco
				}
			}
			
			//
			// Pintar la descripción bajo el resultado
			//
			String descr = "";
			boolean pns = item.getString("tiempo").equals("PEN");
			if(pns) {
				descr = SoccerUtils.penaltyText(item.optString("pns"));
			} else if(state != 2 && idContext != CONTEXT_MATCHES && idContext != CONTEXT_LIVE &&
					!result.equals("vs") && result.indexOf(":") < 0) {
				descr = res.getString(MatchInfo.getResultDescription(result));
			} else if(state != 2 && idContext == CONTEXT_TEAM) {
				descr = sdu.dateLocalDate(item.getString("fecha"),item.getString("hora")); 
			}
			row.hora.setText(descr.trim());
			row.hora.setVisibility(descr.trim().equals("") ? View.GONE : View.VISIBLE);

			//
			// Pintar el tiempo de juego. Si el estado es distinto de Jugándose se pone el resultado
			//
			if(idContext == CONTEXT_LIVE || idContext == CONTEXT_MATCHES || state == 2) {
				row.tiempoContainer.setVisibility(View.VISIBLE);
				String tstr = item.optString("tiempo"); 
				try {
					// A numeric tiempo is shown as minutes, e.g. "67" becomes "67'"; anything else
					// raises and is handled below.
					row.tiempo.setText(Integer.valueOf(tstr)+"'");
				} catch(Exception e) {
					if(state == 1 && (tstr.equals("90+") || (tstr.equals("ET2") || tstr.equals("PEN")))) {
						row.tiempo.setText("FT");
					} else if(state != 2 && (!(result.equals("vs") || result.indexOf(":") >= 0))){
						try {
							row.tiempo.setText(result.substring(0, 2).toUpperCase());
						} catch(Exception ex) {
							// Resultado con menos de dos caracteres
							row.tiempo.setText(result.toUpperCase());
						}
					} else {
						row.tiempo.setText(tstr);
					}
				}
				MatchesExpandableAdapter.setTiempoColor(base,row.tiempo, state,row.tiempo.getText().toString());
			} else {
				row.tiempoContainer.setVisibility(View.GONE);
			}
			
			//
			// Pintar las señales de estado del partido
			//
			
			// Destacados y favoritos
			final View destacado = v.findViewById(R.id.partidoDestacado);
			final SoccerDBUtil dbu = SoccerUtils.getDBU(base);
			final boolean hl = item.optInt("d") == 1;
			// The bell is shown only for matches that have started or are pending and whose
			// bookmark status is negative, which here means it notifies.
			boolean ntf = state > 1 && Application.areNotificationsEnabled(base);
			int bookmarked;

			//
			// Obtener el estado de favorito del partido. Sólo se avisa con la campana si el
			// partido notifica
			//
			switch(idContext) {
			case CONTEXT_TEAM:
				bookmarked = dbu.bookmarksStatus(0, item.getInt("id"), 0, 0, item.getInt("id_torneo"));				
				ntf = ntf && bookmarked < 0;
				break;
			default:
				bookmarked = dbu.bookmarksStatus(0, item.getInt("id"), item.getInt("id_equipo_1"), item.getInt("id_equipo_2"), 0);
				ntf = ntf && bookmarked < 0;
				int status = dbu.bookmarkStatus(3, item.getInt("id_torneo"));
				// A tournament bookmark marks the match as bookmarked when the match and its teams
				// are not, except on the season screen where every match shares the tournament.
				if(bookmarked == 0 && idContext != CONTEXT_SEASON) {
					bookmarked = status;
				}
				break;
			}
			
			//
			// Pintar el icono de destacado ajustado a su tipo
			//
			if(!ntf && !hl) {
				destacado.setVisibility(View.GONE);
			} else {
				destacado.setVisibility(View.VISIBLE);
				int resId = ntf
						? SoccerUtils.getThemeResource(base, hl ? R.attr.bellHighlight2 : R.attr.bellHighlight1)
						: (state == 1 ? SoccerUtils.getThemeResource(base, R.attr.starHighlightOff) : R.drawable.ic_star_highlight);
				((ImageView)destacado).setImageResource(resId);
			}
			
			v.findViewById(R.id.partidoBookmarked).setVisibility(bookmarked != 0
					? View.VISIBLE
							: View.GONE);
		
			// TV		
			v.findViewById(R.id.partidoTv).setVisibility((state == 1 || !item.optString("tv").equals("s"))
					? View.GONE
							: View.VISIBLE);
			
			// Play
			boolean playact = play.contains(","+item.getString("id")+",");
			v.findViewById(R.id.partidoPlay).setVisibility(playact ? View.VISIBLE : View.GONE);
			
			// Chat
			if(!Application.isChatEnabled(base)) {
				v.findViewById(R.id.partidoChatActivo).setVisibility(View.GONE);
			} else {
				
				// Número de mensajes del partido
				boolean msgact = msg.contains(","+item.getString("id")+",");
				v.findViewById(R.id.partidoChatActivo).setVisibility(item.optInt("msg") > 0 || msgact ? View.VISIBLE : View.GONE);
				if(msgact) {
					String part_id = item.getString("id");
					// After the id, msg continues with its count: ",7,3,9,1," gives "7,3,9,1,,"
					// whose second field, 3, is the message count.
					String f_msg = msg.substring(msg.indexOf(","+part_id+",") + 1);
					f_msg += ",";
					String[] datos = f_msg.split(",",3);
					TextView tvNmsg = (TextView)v.findViewById(R.id.partidoChatNumero);
					tvNmsg.setText(datos[1]);
				}
			}
			
			//
			// Separador de línea.
			//
			// Si es el último, ocultar
			if(lastChild) {
				row.separador.setVisibility(View.INVISIBLE);
			} else {
				// Obtener el siguiente partido y mirar si cambia su cabecera
				JSONObject next = (JSONObject)this.getChild(grupo, child + 1);
				// A separator is drawn only between rows under the same secondary header; a header
				// change already provides its own separator.
				if(head2.equals(next.getString("gv2")) || liveOnly) {
					row.separador.setVisibility(View.VISIBLE);
				} else {
					row.separador.setVisibility(View.INVISIBLE);	
				}
			}
			
			//
			// Pintar el conmutador de bookmarking
			//
			setSwitchBookmark(v, mBookmarking, item.getInt("id"), dbu);
			
            //
            // Partidos no oficiales (sólo en depuración)
            //
            if(Application.debug && Application.getNickName(base).equals("TESTNICK")) {
                   // Marcar los partidos con fs distinto de 1
                   if(item.optInt("fs",1) != 1) v.setBackgroundColor(0xFF888888);
            }
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}


	@Override public View getGroupView(int grupo, boolean isExpanded, View convertView, ViewGroup parent) {
		
		super.getGroupView(grupo, isExpanded, convertView, parent);
		
		View v = convertView;
	    try {

			//
			// Set datos de la cabecera según el modo
			//
	    	
	    	// Variables
	    	Resources res = parent.getContext().getResources();
	    	JSONArray item = (JSONArray)this.getGroup(grupo);
			JSONObject firstMatch = item.getJSONObject(0);
			
			//
			// En las temporadas, si la cabecera contiene una fecha (con guión y sin comas) se sustituye
			// por la fecha local en formato largo
			//
			if(idContext == CONTEXT_SEASON && firstMatch.getString("gv").contains("-") && !firstMatch.getString("gv").contains(",")) {
				firstMatch.put("gv",sdu.dateLong(sdu.dateLocalDate(firstMatch.getString("fecha"), firstMatch.getString("hora"))));
			}
			
			v = inflator.inflate(R.layout.common_list_item_header, null);
			final SCTextView ht = (SCTextView)v.findViewById(R.id.headerText);
			final TextView he = (TextView)v.findViewById(R.id.headerExtra);
			final View hsi = v.findViewById(R.id.headerSeasonInfo);
			final View not = v.findViewById(R.id.headerNotifies);
			final View icon = v.findViewById(R.id.headerIcon);
			he.setVisibility(View.GONE);
			hsi.setVisibility(View.INVISIBLE);
			ht.setVisibility(View.VISIBLE);
			
			if(idContext == CONTEXT_MATCHES || idContext == CONTEXT_LIVE) {
				String htext = firstMatch.getString("gv");
				try {
					// "A - B" becomes "A: B", with the part after the colon in bold; without " - "
					// substring throws and the raw gv is shown instead.
					int n = htext.indexOf(" - ");
					htext = htext.substring(0, n)+": "+htext.substring(n+3);
					if(ht.getToCyrillic()) {
						htext = Application.getConverter(parent.getContext()).convertText(htext, 1);
					}
					SpannableStringBuilder stb = new SpannableStringBuilder(htext.toUpperCase());
					StyleSpan sp = new StyleSpan(Typeface.BOLD);
					// n+2 skips the ": " that now replaces the 3-character " - ", so bold starts
					// at B.
					stb.setSpan(sp, n+2, htext.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					ht.setNoConvertText(stb); 
				} catch(Exception e) {
					e.printStackTrace();
					ht.setText(firstMatch.getString("gv"));
				}
			} else {
				ht.setText(firstMatch.getString("gv").toUpperCase());
			}
			if(idContext == CONTEXT_SEASON) {
				ht.setPadding(SoccerUtils.pixelsFromDp(parent.getContext().getResources(), 30), 0, 0, 0);
			}
			if(idContext == CONTEXT_TEAM) {
				if(firstMatch.getString("gv").equals("Next matches")) {
					ht.setText((res.getString(R.string.next_matches)).toUpperCase());
				} else if(firstMatch.getString("gv").equals("Played matches")) {
					ht.setText((res.getString(R.string.played_matches)).toUpperCase());
				} else {
					ht.setText((res.getString(R.string.inlive)).toUpperCase(Locale.UK));
				}
			} else if(idContext == CONTEXT_MATCHES || idContext == CONTEXT_LIVE) {
				((ImageView)icon).setImageResource(SoccerUtils.flagId(context, firstMatch.optString("ssc")));
				(icon.findViewById(R.id.headerIcon)).setVisibility(View.VISIBLE);
				hsi.setVisibility(View.VISIBLE);
				hsi.setTag(firstMatch.getString("id_torneo"));
				ImageView hsiiv = (ImageView)hsi.findViewById(R.id.headerSeasonInfoInd);
				hsiiv.setImageResource(R.drawable.box_season_info_finished);
				// The indicator shows finished unless a match is not finished; the first such
				// match decides between upcoming (estado 4) and live.
				for(int i = 0; i < item.length(); i++) {
					if(item.getJSONObject(i).getInt("estado") != 1) {
						hsiiv.setImageResource(item.getJSONObject(i).getInt("estado") == 4 
									? R.drawable.box_season_info_upcoming
											: R.drawable.box_season_info_live);
						break;
					}
				}
			}
			
			// Pintar campana si el usuario tiene la información operativa
			if(Application.areNotificationsEnabled(context) && (idContext == CONTEXT_LIVE || idContext == CONTEXT_MATCHES)) {
				SoccerDBUtil dbu = SoccerUtils.getDBU(context);
				not.setVisibility(dbu.isBookmarkedAndNotifies(3, firstMatch.getInt("id_torneo")) ? View.VISIBLE : View.GONE);
			} else {
				not.setVisibility(View.GONE);
			}
			
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }

	    if(v != null) {
	    	(v.findViewById(R.id.headerSeparatorTop)).setVisibility(grupo == 0 ? View.GONE : View.VISIBLE);
	    	(v.findViewById(R.id.headerSeparatorBottom)).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
	    }
	    
		return v;
	}
	
	@Override public void notifyDataSetChanged() {
		
		//
		// CAPÍTULO 1 - Guardar el estado de los grupos. Sólo en el caso que los grupos no sean obsoletos
		//
		Boolean first = data == null;
		// Group state must be saved before data is swapped, because it reads the current groups
		// and their gv keys.
		saveGroupsStatus();
		
		//
		// CAPÍTULO 2 - Actualizar la lista según la opción activa de live. Por defecto se obtiene el
		// JSONArray de todos y si hay live activo se reemplaza
		//
		data = liveOnly ? live : all;
		
		super.notifyDataSetChanged();

		if(idContext == CONTEXT_LIVE) {
			Activity act = (Activity)context;
			View ac = act.findViewById(R.id.actionLiveOnly);
			try {
				int color = SoccerUtils.getThemeColor(context, liveOnly ? R.attr.live_indicator_text_on : R.attr.live_indicator_text_off);
				TextView tvNumber = (TextView)ac.findViewById(R.id.actionLiveOnlyNumber);
				tvNumber.setText(info == null ? "-" : info.getString("count_live"));
				tvNumber.setTextColor(color);
				TextView tvText = (TextView)ac.findViewById(R.id.actionLiveOnlyText);
				tvText.setText(R.string.inlive);
				tvText.setTextColor(color);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}


		//
		// CAPÍTULO 3 - Operaciones especiales en el caso de que la lista se cree por primera vez.
		// No tiene sentido hacerlo cada vez que se refresca o amplia la lista
		//
		
		// Expandir o colapsar los grupos y seleccionar el grupo indicado
		if((firstLoad || first) && parent != null) {
			try {
				SoccerDBUtil dbu = SoccerUtils.getDBU(context);
				String defaultSeason = dbu.getConfig("defaultseason2");
				if(defaultSeason == null) defaultSeason = "";
				for(int i=0; i < getGroupCount(); i++) {
					// On the live screen, groups are expanded only for the default tournament,
					// favourites, highlighted matches or ones with a notifying bookmark; every
					// other context expands all groups.
					if(idContext == CONTEXT_LIVE && !liveOnly) {
						
						//
						// Obtenemos el identificador del torneo (idc) para comprobar si el torneo ha sido marcado
						// como favorito o si es el torneo seleccionado por defecto.
						//
						int idc = ((JSONObject)this.getChild(i,0)).getInt("idc");
						Boolean is_favorite = defaultSeason.equals(""+idc) || dbu.isFavorite(idc);
						
						// Si no es seleccionado por defecto miramos el favorito o los partidos resaltados
						if(!is_favorite) {
							for(int j=0; j < getChildrenCount(i); j++) {
								JSONObject item = (JSONObject)this.getChild(i, j);
								is_favorite = item.optInt("d") == 1
												|| dbu.isBookmarkedAndNotifies(3,item.getInt("id_torneo"))
												|| dbu.isBookmarkedAndNotifies(2,item.getInt("id_equipo_1"))
												|| dbu.isBookmarkedAndNotifies(2,item.getInt("id_equipo_2"))
												|| dbu.isBookmarkedAndNotifies(0,item.getInt("id"));
								if(is_favorite) break;
							}
						}
						//
						// Si es torneo favorito se expande, sino, se colapsa
						//
						if(is_favorite) {
							parent.expandGroup(i);
						} else {
							parent.collapseGroup(i);
						}
					} else {
						parent.expandGroup(i);
					}
				}
				// Seleccionar el grupo indicado, si lo hay
				if(info!=null) {
					try {
						if(info.getInt("select_group") != -1) parent.setSelectedGroup(info.getInt("select_group"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				if(Application.debug) Log.d("debug","debug: notifyDataSetChanged() Exception="+e);
			}
		}

		// CAPITULO 4 - Reestablecer el estado de los grupos, excepto si es la primera carga
		//
		if(!firstLoad) {
			restoreGroupsStatus();
		} else if(parent != null && getGroupCount()>0) {
			// firstLoad is cleared only once a parent exists and groups were received, so an empty
			// first response keeps the initial expansion for the next load.
			firstLoad = false;
		}
	}
	
	private void saveGroupsStatus() {
		if(getGroupCount() == 0 || firstLoad) {
			collapsedGroups = null;
		} else {
			try {
				if(collapsedGroups == null) {
					collapsedGroups = new ArrayList<String>();
				} else {
					collapsedGroups.clear();
				}
				for(int i = 0; i < getGroupCount(); i++) {
					if(!parent.isGroupExpanded(i)) {
						// Collapsed groups are remembered by the gv of their first match, not by
						// index, so they survive groups being added or reordered.
						collapsedGroups.add(((JSONObject)getChild(i,0)).getString("gv")); 
					}
				}
			} catch (Exception e) {
				collapsedGroups = null;
			}
		}
	}
	
	private void restoreGroupsStatus() {
		// During a fling groups are not re-expanded; the saved state is dropped either way.
		if(scrolling != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			try {
				for(int i = 0; i < getGroupCount(); i++) {
					if(collapsedGroups == null || !collapsedGroups.contains(((JSONObject)getChild(i,0)).getString("gv"))) {
						parent.expandGroup(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		collapsedGroups = null;
	}
	
	private class MatchesScrollListener implements AbsListView.OnScrollListener {
		
		@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

		@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrolling != scrollState) {
				// Shield downloads are cancelled when a fling starts, and the list is redrawn when
				// it stops so the skipped images load.
				if(scrollState == SCROLL_STATE_FLING) SoccerUtils.cancelShieldsDownload();
				if(scrolling == SCROLL_STATE_FLING && scrollState == SCROLL_STATE_IDLE) {
					//
					// Al terminar un desplazamiento rápido se vuelve a pintar la lista
					//
					notifyDataSetChanged();
				}
				scrolling = scrollState;
			}
		}
	}
}
