/*
 * Fills one list with two sections: final-result rows from the results array, then ten fixed
 * goal-average rows from the first two objects of the averages array. setAverages runs the raw
 * results through prepareResults, which puts a negative-tid marker before each run of rows, and
 * stores the prepared length in offres. Every position below offres is a result row; every later
 * position is counted from offres. getItemViewType picks the header, goal-average or final-result
 * layout from that split, and getView fills it, lazily caching the label templates and the two
 * team names from the hosting MatchInfo. Two hashes skip redraws when the same data is set again.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesAverageAdapter extends BaseAdapter {
	/**
	 * averages is read by index: 0 for the first goal block and 1 for the second. results holds
	 * the prepared rows, header markers included.
	 */
	private JSONArray averages, results;
	/**
	 * Number of prepared result rows, which is also the position where the goal-average block
	 * starts.
	 */
	private int offres;
	/**
	 * Label templates with #W#, #D# and #L# placeholders, built on the first getView call from
	 * string resources and kept until clear().
	 */
	private String textWDL, textLDW;
	/**
	 * Upper-case short team names. They stay null, and are read again on the next getView, if
	 * reading them fails.
	 */
	private String nombre1, nombre2;
	/**
	 * lastHashPrior filters repeated raw input in setAverages, and lastHash filters repeated
	 * prepared data in notifyDataSetChanged. 0 means nothing has been seen yet.
	 */
	private int lastHashPrior, lastHash;
	
	public MatchesAverageAdapter(JSONArray a,JSONArray r) {
		super();
		offres = 0;
		textWDL = null;
		textLDW = null;
		nombre1 = null;
		nombre2 = null;
		lastHashPrior = lastHash = 0;
		setAverages(a,r);
	}
	
	/**
	 * Copies the rows in order and puts a marker object {tid: -tid} before the first row and
	 * before each row whose tid differs from the one just before it. Example: tids 1,1,2 give
	 * [{tid:-1}, row, row, {tid:-2}, row], and tids 1,2,1 give three markers because only
	 * neighbours are compared. An empty array throws on the first read, and any JSONException
	 * returns an empty array, so no result rows are shown.
	 */
	private JSONArray prepareResults(JSONArray r) {
		JSONArray res=new JSONArray();
		try {
			JSONObject j;
			int last = r.getJSONObject(0).getInt("tid");
			j= new JSONObject();
			j.put("tid", last*-1);
			res.put(j);
			for (int i=0 ; i< r.length() ; i++) {
				if (r.getJSONObject(i).getInt("tid")!=last) {
					last = r.getJSONObject(i).getInt("tid");
					j= new JSONObject();
					j.put("tid", last*-1);
					res.put(j);
				}
				res.put(r.getJSONObject(i));
			}
		} catch (JSONException e) {
			res=new JSONArray();
		}
		return res;
	}
	
	public void setAverages(JSONArray a,JSONArray r) {
		// The hash covers both raw arrays, so a change in either one passes the check.
		int hash=(a.toString()+r.toString()).hashCode();
		if (lastHashPrior!=0 && lastHashPrior==hash) return;
		lastHashPrior=hash;
		averages = a;
		results = prepareResults(r);
		offres = (r==null?0:results.length());
		// This goes through a second hash check, on the prepared results, before the list is told
		// to redraw.
		notifyDataSetChanged();
	}
	
	/**
	 * Resets the hashes too, so setting identical data after clear() fills the list again.
	 */
	public void clear() {
		averages = null;
		results = null;
		offres = 0;
		lastHashPrior = lastHash = 0;
		textWDL = null;
		textLDW = null;
		nombre1 = null;
		nombre2 = null;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reads both arrays, so they must be set before this runs. Setting equal data twice
		// redraws only once.
		int hash=(averages.toString()+results.toString()).hashCode();
		if (lastHash!=0 && lastHash==hash) return;
		lastHash=hash;
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The 10 trailing goal-average rows are always counted, even when averages is empty; a
		// cleared adapter has no rows.
		return averages==null ? 0 : offres+10;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	/**
	 * True for positions in the result section, which comes before the goal-average rows.
	 */
	private boolean esResult(int position) {
		return (position<offres);
	}

	@Override
	public int getItemViewType(int position) {
		if (esResult(position)) {
			// Position 0 is always a header. Other result rows are headers only when their tid is
			// negative, which marks a prepareResults marker. An unreadable row also falls back to
			// a header.
			if (position==0) return 0;
			try {
				return (results.getJSONObject(position).getInt("tid")<0?0:2);
			} catch (JSONException e) {
				return 0;
			}
		} else {
			// Goal-average rows are counted from offres: offsets 0 and 5 are the two section
			// headers, and 1-4 and 6-9 are data rows.
			position -= offres;
			if (position == 0 || position == 5) return 0;
		}
		return 1;
	}
	
	private boolean isLastChild(int position) {
		// A row counts as last in its group when it ends the list or the next row is a header.
		// getView uses this to hide the bottom separator.
		return position >= getCount()-1 || getItemViewType(position+1)==0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; a fresh layout is inflated for every row.
		LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = parent.getContext().getResources();
		View v=null;
		boolean isLastChild = isLastChild(position);
		int viewType = getItemViewType(position);
		switch (viewType) {
			case 0:
				v = inflator.inflate(R.layout.match_average_list_item_header,null);
				break;
			case 1:
				v = inflator.inflate(R.layout.match_average_list_item,null);
					break;
			case 2:
				v = inflator.inflate(R.layout.match_avresult_list_item,null);
					break;
		}

		// The labels are built before the fill switch because fillViewFinalResult reads textWDL
		// and textLDW and expects them to be non-null.
		if (textWDL==null) {
			textWDL = res.getString(R.string.lb_short_win)+": #W#  "+ 
					res.getString(R.string.lb_short_draw)+ ": #D#  "+
					res.getString(R.string.lb_short_lost)+ ": #L#";
			// Same placeholders in the same order but with the win and loss labels swapped, so the
			// #W# value is shown under the loss label.
			textLDW = res.getString(R.string.lb_short_lost)+": #W#  "+ 
					res.getString(R.string.lb_short_draw)+ ": #D#  "+
					res.getString(R.string.lb_short_win)+ ": #L#";
		}
		if (nombre1==null) {
			try {
				// The list's context must be a MatchInfo. A failed cast or a missing team field
				// leaves the names null.
				JSONObject match = ((MatchInfo)parent.getContext()).getMatch();
				nombre1=SoccerUtils.shortName(match.getString("equipo_1")).toUpperCase();
				nombre2=SoccerUtils.shortName(match.getString("equipo_2")).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		switch (viewType) {
			case 0: // Header
				if (esResult(position)) {
					try {
						int tid = results.getJSONObject(position).getInt("tid");
						((TextView)v.findViewById(R.id.headerText)).setText(res.getString(R.string.h2h_finalresult_averages)+" - "+(tid==-1?nombre1:nombre2));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else 
					((TextView)v.findViewById(R.id.headerText)).setText(((position-offres)==0?R.string.h2h_goal_averages_g:R.string.h2h_goal_averages_gc));
				// Hidden only on the very first list row.
				v.findViewById(R.id.headerTopSep).setVisibility(position==0?View.GONE:View.VISIBLE);
				break;
			case 1: // Goal Average
				int titlePos = position-offres;
				try {
					// Offsets above 4 read the second averages object, and subtracting dec*5 maps
					// both blocks to indexes 1-4. Example: offset 7 gives dec 1 and index 2, so
					// the 1YT array of averages[1] is shown.
					boolean stmt = ( titlePos > 4 );
					int dec = (stmt?1:0);
					JSONArray jGoals; 
					if (titlePos-dec*5 == 1) {
						jGoals = averages.getJSONObject(dec).getJSONArray("L6MT");
					} else if (titlePos-dec*5 == 2) {
						jGoals = averages.getJSONObject(dec).getJSONArray("1YT");
					} else if (titlePos-dec*5 == 3) {
						jGoals = averages.getJSONObject(dec).getJSONArray("L6MO");
					} else if (titlePos-dec*5 == 4) {
						jGoals = averages.getJSONObject(dec).getJSONArray("1YO");
					} else {
						jGoals = averages.getJSONObject(dec).getJSONArray("");
					}
					// The title resource follows the same index: 1 and 2 take the 6mt and 1yt
					// labels, and 3 and 4 take the 6mo and 1yo labels.
					fillViewGoalAverage(v,jGoals,
							(titlePos-dec*5 == 1?R.string.h2h_goal_averages_6mt:
							(titlePos-dec*5 == 2?R.string.h2h_goal_averages_1yt:
							(titlePos-dec*5 == 3?R.string.h2h_goal_averages_6mo:
							(titlePos-dec*5 == 4?R.string.h2h_goal_averages_1yo:0)))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.findViewById(R.id.h2hGoalAverageSep).setVisibility(isLastChild?View.GONE:View.VISIBLE);
				break;
			case 2: // Final result
				try {
					JSONObject result = results.getJSONObject(position);
					((TextView)v.findViewById(R.id.h2hAverageTitle)).setText("FR "+result.getString("idc")+" "+result.getString("tid")+" "+result.getString("tipo")+" "+result.getString("ref"));
					fillViewFinalResult(v,result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.findViewById(R.id.h2hAverageSep).setVisibility(isLastChild?View.GONE:View.VISIBLE);
				break;
		}
		return v;
	}

	/**
	 * ga holds four numbers. Indexes 0 and 2 form the first bar pair (H1, A2), and 1 and 3 form
	 * the second (B1, B2). A negative value means no data and is shown as "-"; other values are
	 * shown with a decimal comma.
	 */
	private void fillViewGoalAverage(View v,JSONArray ga,int texto) {
		try {
			Context c = v.getContext();
			((TextView)v.findViewById(R.id.h2hAverageTitle)).setText(texto);
			((TextView)v.findViewById(R.id.h2hGoalsH1)).setText((ga.getDouble(0)<0?"-":ga.getString(0).replace('.', ',')));
			((TextView)v.findViewById(R.id.h2hGoalsB1)).setText((ga.getDouble(1)<0?"-":ga.getString(1).replace('.', ',')));
			((TextView)v.findViewById(R.id.h2hGoalsA2)).setText((ga.getDouble(2)<0?"-":ga.getString(2).replace('.', ',')));
			((TextView)v.findViewById(R.id.h2hGoalsB2)).setText((ga.getDouble(3)<0?"-":ga.getString(3).replace('.', ',')));
			// If either value of the pair is negative, both bars get the null background and keep
			// their weights. If both are zero, each gets weight 1. Otherwise each weight is
			// value*10, e.g. 1.5 and 0.5 give 15 and 5, a 3:1 split.
			if (ga.getDouble(0)<0 || ga.getDouble(2)<0) {
				v.findViewById(R.id.h2hGoalsBarH1).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hGoalsBarA2).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
			} else if (ga.getDouble(0)==0 && ga.getDouble(2)==0) {
				v.findViewById(R.id.h2hGoalsBarH1).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)1.0));
				v.findViewById(R.id.h2hGoalsBarA2).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)1.0));
			} else {
				v.findViewById(R.id.h2hGoalsBarH1).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)ga.getDouble(0)*10));
				v.findViewById(R.id.h2hGoalsBarA2).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)ga.getDouble(2)*10));
			}
			// Same rules for the second pair.
			if (ga.getDouble(1)<0 || ga.getDouble(3)<0) {
				v.findViewById(R.id.h2hGoalsBarB1).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hGoalsBarB2).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
			} else if (ga.getDouble(1)==0 && ga.getDouble(3)==0) {
				v.findViewById(R.id.h2hGoalsBarB1).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)1.0));
				v.findViewById(R.id.h2hGoalsBarB2).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)1.0));
			} else {
				v.findViewById(R.id.h2hGoalsBarB1).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)ga.getDouble(1)*10));
				v.findViewById(R.id.h2hGoalsBarB2).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)ga.getDouble(3)*10));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * result needs idc, tipo, ref, tid, TA, TB and the six W/D/L values for sides A and B. A
	 * missing key stops filling at that point and only prints the trace.
	 */
	private void fillViewFinalResult(View v,JSONObject result) {
		try {
			Context c = v.getContext();
			Resources res = c.getResources();
			// idc 0 picks the _eo or _do title, and any other idc picks _et or _dt. A tipo of
			// "exact" picks the e variant; anything else picks the d variant.
			int sTit = (result.getInt("idc")==0?(result.getString("tipo").equals("exact")?
							R.string.h2h_finalresult_averages_eo:R.string.h2h_finalresult_averages_do):
							   (result.getString("tipo").equals("exact")?
										R.string.h2h_finalresult_averages_et:R.string.h2h_finalresult_averages_dt));
			TextView tit = (TextView)v.findViewById(R.id.h2hAverageTitle);
			// Each "#" in the title is replaced by the ref value.
			tit.setText(res.getString(sTit).replace("#",result.getString("ref")));
			
			// tid 1 uses the win-draw-loss labels and the home icon. Any other tid uses the
			// swapped labels and the away icon.
			String sLab=(result.getInt("tid")==1?textWDL:textLDW);
			((TextView)v.findViewById(R.id.h2hMatchesA)).setText(sLab.replace("#W#",result.getString("WA")).replace("#D#",result.getString("DA")).replace("#L#",result.getString("LA")));
			((TextView)v.findViewById(R.id.h2hMatchesB)).setText(sLab.replace("#W#",result.getString("WB")).replace("#D#",result.getString("DB")).replace("#L#",result.getString("LB")));
			
			((ImageView)v.findViewById(R.id.h2hIconA)).setImageResource(SoccerUtils.getThemeResource(c, result.getInt("tid")==1?R.attr.home:R.attr.away));
			
			// TA 0 marks side A as empty and greys its three bars. Otherwise the raw values are
			// the weights, e.g. WA 3, DA 1, LA 2 split the bar 3:1:2.
			if (result.getInt("TA")==0) {
				v.findViewById(R.id.h2hBarWA).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hBarDA).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hBarLA).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
			} else {
				v.findViewById(R.id.h2hBarWA).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("WA")));
				v.findViewById(R.id.h2hBarDA).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("DA")));
				v.findViewById(R.id.h2hBarLA).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("LA")));
			}
			
			// Same rules for side B, driven by TB.
			if (result.getInt("TB")==0) {
				v.findViewById(R.id.h2hBarWB).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hBarDB).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
				v.findViewById(R.id.h2hBarLB).setBackgroundResource(SoccerUtils.getThemeResource(c, R.attr.boxGoalAverageNull));
			} else {
				v.findViewById(R.id.h2hBarWB).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("WB")));
				v.findViewById(R.id.h2hBarDB).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("DB")));
				v.findViewById(R.id.h2hBarLB).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,(float)result.getDouble("LB")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	


}
