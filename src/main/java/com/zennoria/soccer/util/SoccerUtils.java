/*
 * Static helpers for a soccer Android app. They lazily create two process-wide singletons, a
 * database helper in a private field and an image downloader stored on Application. They also map
 * score and rating strings to theme colors, drawables and colored text, and format names and
 * numbers. They build small HTML pages for WebViews and wrap keyboard, vibration and preference
 * access. Each image setter creates the downloader before calling download on it, so any of them
 * can be the first call; the rating helpers parse a comma or dot decimal and round it to one place
 * before choosing a band.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class SoccerUtils {
	
	/**
	 * Counts the views whose background callback unbindDrawables has cleared; it is never reset
	 * here.
	 */
	public static int unbindedDrawable=0;
	/**
	 * Base prefixed to the player and team picture paths in the WebView builders and
	 * getPlayerPictureURL.
	 */
	public static String imageHost = "http://203.0.113.12";
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private SoccerUtils(){}
	
	/**
	 * Returns the empty string if the package lookup fails, and in that case Application.debug is
	 * left as it was.
	 */
	public static String getVersionName(Context context){
		String version="";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			Application.debug=(version.contains("d")); //the debug version has a 'd' in the version name
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	/**
	 * Shared helper created on the first getDBU call; finalizeDBU drops it, so the next getDBU
	 * builds a new one.
	 */
	private static SoccerDBUtil dbu;
	private static void initializeDBUtil(Context context){
		if(dbu==null){
			dbu=new SoccerDBUtil(context);
		}
	}

	/**
	 * The no_shields preference is read only when the downloader is first created, so a later
	 * change to it is not applied here.
	 */
	private static ShieldDownload initializeShieldDownloader(Context context){
		if(Application.shieldDownloader==null){
			Application.shieldDownloader=new ShieldDownload(context);
			Application.shieldDownloader.noShields=getPreferences(context).getBoolean("no_shields", false);
		}
		return Application.shieldDownloader;
	}
	
	/**
	 * resolveAttribute follows references, so a color attribute that points to a color resource
	 * still yields the final color value in data.
	 */
	public static int getThemeColor(Context context, int resid) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(resid, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Returns the resource id the theme attribute resolves to, which callers use for drawables
	 * such as the rating boxes.
	 */
	public static int getThemeResource(Context context, int resid){
		 TypedValue typedValue = new TypedValue();
		 context.getTheme().resolveAttribute(resid, typedValue, true);
		 return typedValue.resourceId;
	}
	
	/**
	 * Returns how many tasks the downloader reported just before cancel; if either call throws,
	 * the downloader is discarded so the next image setter creates a fresh one.
	 */
	public static int cancelShieldsDownload(){
		int r=0;
		if(Application.shieldDownloader==null){
			return 0;
		}else{
			try{
				r=Application.shieldDownloader.getTasksCount();
				Application.shieldDownloader.cancel();
			}catch(Exception e){
				Application.shieldDownloader=null;
				r=0;
			}
		}
		return r;
	}
	
	/**
	 * With a threshold of 0 the cache is cleared whenever it holds at least one shield.
	 */
	public static void clearShieldsCache(){
		clearShieldsCache(0);
	}
	
	/**
	 * deletes all shields files inside cache directory
	 * 
	 * @param context
	 */
	public static void removeShieldCacheFiles(Context context){
		// Going through getShieldDownload creates the downloader if needed, so this works even
		// before any image was loaded.
		File dir=getShieldDownload(context).cacheDir;
		if(dir.exists()){
			for(File f:dir.listFiles()){
				f.delete();
			}
		}
	}
	
	/**
	 * clears the shields cache when it holds more than ifOver shields
	 * 
	 * @param ifOver
	 */
	public static void clearShieldsCache(int ifOver){
		// Does nothing if no downloader exists yet. With ifOver 50, a count of 51 triggers
		// clear(false) and a count of 50 does not.
		if(Application.shieldDownloader!=null && Application.shieldDownloader.getCachedCount()>ifOver)
			Application.shieldDownloader.clear(false);
	}

	/**
	 * Walks the view tree depth-first, clearing only background drawable callbacks so the
	 * drawables stop referring to the views. Children are visited before their parent removes
	 * them. AdapterView is skipped because removeAllViews is not supported on it.
	 */
	public static void unbindDrawables(View view) {
		if(view==null)
			return;
		if(view.getBackground()!=null){
			unbindedDrawable++;
			view.getBackground().setCallback(null);
		}       
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	} 
	
	public static SoccerDBUtil getDBU(Context context){
		initializeDBUtil(context);
		return dbu;
	}
	
	/**
	 * Exceptions from finalize, including the one thrown when dbu is null, are swallowed and the
	 * field is always cleared.
	 */
	public static void finalizeDBU(){
		try{
			dbu.finalize();
		}catch(Exception e){}
		dbu=null;
	}

	public static ShieldDownload getShieldDownload(Context context){
		return initializeShieldDownloader(context);
	}
	
	/**
	 * Ignores its context; the lowercased country of the default locale, which can be empty.
	 */
	public static String getIsoCod(Context context){
		return Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}
	
	public static String getLanguageIsoCod(){
		// Keeps only the first two letters, so a three-letter language code is cut short, e.g.
		// "fil" becomes "fi".
		return Locale.getDefault().getLanguage().toLowerCase().substring(0, 2);
	}
	
	/**
	 * The saved user_default_language, or the device language if none is saved, is returned only
	 * if it appears in R.array.lang_codes. An empty or unlisted value gives "en".
	 */
	public static String getSupportedLanguage(SharedPreferences p, Context context){
		String lang = p.getString("user_default_language", getLanguageIsoCod());
		if(!lang.equals("")){
    		String[] lcodes = context.getResources().getStringArray(R.array.lang_codes);
        	for(int i=0;i<lcodes.length;i++){
        		if(lang.equals(lcodes[i])){
        			return lang;
        		}
        	}
		}
    	return "en";
	}
	
	/**
	 * The result is truncated toward zero, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public static int pixelsFromDp(Resources res, int value){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
	}

	/**
	 * After removing '*', the home goals are taken from the first character and the away goals
	 * from index 4 onward, so "2 - 1" gives i=2, j=1. With isLocalTeam true that stays box_win;
	 * with false it becomes box_lose. Equal scores give box_draw. Any parse failure, or a null
	 * isLocalTeam, returns 0.
	 */
	public static int resultadoBackground(String resultado, Boolean isLocalTeam){
		int res=0;
		int i,j;
		try{
			res=R.drawable.box_win;
			resultado=resultado.replace("*","");
			i=Integer.valueOf(resultado.substring(0, 1).trim());
			j=Integer.valueOf(resultado.substring(4).trim());
			if(i==j)
				res=R.drawable.box_draw;
			else
				if(isLocalTeam){
					if(i<=j)
						res=R.drawable.box_lose;
				}else
					if(i<=j)
						res=R.drawable.box_win;
					else
						res=R.drawable.box_lose;
		}catch(Exception e){res=0;}
		return res;
	}
	
	/**
	 * Here the home goals come from the first two characters and the away goals from index 3
	 * onward. Example: "10:12" gives i=10, j=12, p=2, so "10" is colored as the loser. With a home
	 * win the text after ':' is colored instead. A draw, no ':' past index 0, or a parse failure
	 * returns the text unstyled.
	 */
	public static SpannableStringBuilder resultadoBoldWinner(Context context, String resultado){
		SpannableStringBuilder r = new SpannableStringBuilder(resultado);
		int i,j;
		try{
			String score=resultado.replace("*","");
			i=Integer.valueOf(score.substring(0, 2).trim());
			j=Integer.valueOf(score.substring(3).trim());
			if(i!=j){
				int p = resultado.indexOf(':');
				if(p>0)
					r.setSpan(new ForegroundColorSpan(getThemeColor(context, R.attr.match_item_resultado_perdedor)), (i<j?0:p+1), (i<j?p:resultado.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}catch(Exception e){}
		return r;
		
	}
	
	/**
	 * A team value of "1" colors the text before the first ':'; any other value colors the text
	 * after it. A null team or a missing ':' leaves the text unstyled.
	 */
	public static SpannableStringBuilder resultadoRecentGoal(Context context, String recentGoalPlayer, String recentGoalTeam){
		SpannableStringBuilder r = new SpannableStringBuilder(recentGoalPlayer);
		try{
			int p = recentGoalPlayer.indexOf(':');
			if(p>0)
				r.setSpan(new ForegroundColorSpan(getThemeColor(context, R.attr.match_recent_goal_text)), (recentGoalTeam.equals("1")?0:p+1), (recentGoalTeam.equals("1")?p:recentGoalPlayer.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}catch(Exception e){}
		return r;
		
	}

	/**
	 * Non-pro builds always get rating_meter8. In pro builds "7,96" becomes 7.96, then 79.6,
	 * rounds to 80, and gives 8.0, which selects rating_meter2. An empty string gives meter8. A
	 * non-numeric string throws NumberFormatException to the caller.
	 */
	public static int ratingColor(Context context, String ratingString){
		int res=0;
		if(!Application.proVersion){
			res=getThemeColor(context, R.attr.rating_meter8);
		}else{
			if(!ratingString.equals("")){
				float rating=0F;
				rating=(float)Math.round(Double.parseDouble(ratingString.replace(',', '.'))*10)/10;
				if(rating>=10F)//Perfecto
					res=getThemeColor(context, R.attr.rating_meter0);
				else if(rating>=9F)
					res=getThemeColor(context, R.attr.rating_meter1);
				else if(rating>=8F)
					res=getThemeColor(context, R.attr.rating_meter2);
				else if(rating>=7F)
					res=getThemeColor(context, R.attr.rating_meter3);
				else if(rating>=6F)
					res=getThemeColor(context, R.attr.rating_meter4);
				else if(rating>=5.5)
					res=getThemeColor(context, R.attr.rating_meter5);
				else if(rating>=5F)
					res=getThemeColor(context, R.attr.rating_meter6);
				else if(rating>=1F)
					res=getThemeColor(context, R.attr.rating_meter7);
				else 
					res=getThemeColor(context, R.attr.rating_meter8);
			}else{
				res=getThemeColor(context, R.attr.rating_meter8);
			}
		}
		return res;
	}

	/**
	 * Same banding as ratingColor, but it returns a themed drawable resource. box_lightgray is
	 * kept only when parsing throws. An empty string leaves r at 0, and that 0 is passed to
	 * getThemeResource.
	 */
	public static int ratingBox(Context c, String ratingString){
		int res=0;
		if(!Application.proVersion){
			res=getThemeResource(c, R.attr.boxRating8);
		}else {
			res=R.drawable.box_lightgray; //by default: light gray
			try{
				int r=0;
				if(!ratingString.equals("")){
					float rating=0F;
					rating=(float)Math.round(Double.parseDouble(ratingString.replace(',', '.'))*10)/10;
					if(rating>=10F)//Perfecto
						r=R.attr.boxRating0;
					else if(rating>=9F)
						r=R.attr.boxRating1;
					else if(rating>=8F)
						r=R.attr.boxRating2;
					else if(rating>=7F)
						r=R.attr.boxRating3;
					else if(rating>=6F)
						r=R.attr.boxRating4;
					else if(rating>=5.5)
						r=R.attr.boxRating5;
					else if(rating>=5F)
						r=R.attr.boxRating6;
					else if(rating>=1F)
						r=R.attr.boxRating7;
					else 
						r=R.attr.boxRating8;
				}
				res=getThemeResource(c, r);
			}catch(NumberFormatException e){}
		}
		return res;
	}

	/**
	 * Returns 0 for an empty string, a value below 1 or an unparsable string. Ratings of 9 and 10
	 * both map to level 6. Unlike the other rating helpers, there is no separate 5.5 band.
	 */
	public static int ratingMeter(String ratingString, Boolean inverted){
		int res=0;
		try{
			if(!ratingString.equals("")){
				float rating=0F;
				rating=(float)Math.round(Double.parseDouble(ratingString.replace(',', '.'))*10)/10;
				if(rating>=10F)//Perfecto
					res=(inverted?R.drawable.ic_level_6i:R.drawable.ic_level_6);
				else if(rating>=9F)
					res=(inverted?R.drawable.ic_level_6i:R.drawable.ic_level_6);
				else if(rating>=8F)
					res=(inverted?R.drawable.ic_level_5i:R.drawable.ic_level_5);
				else if(rating>=7F)
					res=(inverted?R.drawable.ic_level_4i:R.drawable.ic_level_4);
				else if(rating>=6F)
					res=(inverted?R.drawable.ic_level_3i:R.drawable.ic_level_3);
				else if(rating>=5F)
					res=(inverted?R.drawable.ic_level_2i:R.drawable.ic_level_2);
				else if(rating>=1F)
					res=(inverted?R.drawable.ic_level_1:R.drawable.ic_level_1);
			}
		}catch(NumberFormatException e){}
		return res;
	}

	/**
	 * Rounds to two decimals, e.g. 7.456 becomes 745.6, rounds to 746, and gives 7.46.
	 */
	public static Double round(Double d){
		return (double)Math.round(d*100)/100;
	}
	
	/**
	 * When decimals is below 1 the value is truncated, not rounded, so 7.9 gives "7". Otherwise a
	 * pattern such as "0.00" rounds half-up, and DecimalFormat uses the default locale's decimal
	 * separator.
	 */
	public static String format(Double d, int decimals){
		String r="0.0";
		if(decimals<1){
			r=""+d.intValue();
		}else{
			String f="";
			for(int i=0;i<decimals;i++)
				f+="0";
			DecimalFormat df = new DecimalFormat("0."+f);
		    df.setRoundingMode(RoundingMode.HALF_UP);
			r=df.format(d);
		}
		return r;
	}
	
	/**
	 * Values above 10 are treated as a tenfold scale, so "75" becomes 7.5; exactly 10 is kept.
	 * Example: "7.46" with 1 decimal rounds to 7.46 and formats as "7.5". Double.valueOf does not
	 * accept a comma.
	 */
	public static String ratingRounded(String s, int decimals){
		Double rating=Double.valueOf(s);
		if(rating>10.0) //scale down values above 10
			rating=rating/10.0;
		return format(round(rating), decimals);
	}
	
	/**
	 * A "null" rating string becomes "0,0", which the pro branch shows as blank and which
	 * ratingBox or ratingColor place in their lowest band. "10,0" is shown as "10". Non-pro builds
	 * show no text but still get a background.
	 */
	public static void ratingSetCommonTextView(TextView tv, String rating, Boolean icon){
		String rt=(rating.equals("null")?"0,0":ratingRounded(rating, 1).replace('.', ','));
		if(Application.proVersion)
			tv.setText((rt.equals("10,0")?"10":(rt.trim().equals("0,0")?"":rt)));
		else
			tv.setText("");
		if(icon)
			tv.setBackgroundResource(SoccerUtils.ratingBox(tv.getContext(), rt));
		else
			tv.setBackgroundColor(SoccerUtils.ratingColor(tv.getContext(), rt));
	}

	//ARGB color for a classification position; dark gray for negative positions
	public static int classificationBox(boolean color, int position){
		int result=0xFFBABABA; //light gray
		// With color set, positions 0 to 3 get four tints; without it, positions 0 to 2 get three
		// tints. Any higher position keeps the default.
		if(position>=0){
			if(color){
				switch(position){
					case 0:
						result=0xDD33CA00;
						break;
					case 1:
						result=0xDD338A00;
						break;
					case 2:
						result=0xDD338A8A;
						break;
					case 3:
						result=0xDD338ACD;
						break;
				}
			}else{
				switch(position){
					case 0:
						result=0xEE8A3300;
						break;
					case 1:
						result=0xEEBA3300;
						break;
					case 2:
						result=0xEEFA3300;
						break;
				}
			}
		}else{
			result=0xFF444444;
		}
		return result;
	}
	
	/**
	 * Uses the same palette as classificationBox, but the argument order is swapped and a negative
	 * meaning keeps light gray instead of turning dark gray.
	 */
	public static int classificationMeaningBox(int meaning, boolean color){
		int result=0xFFBABABA; //light gray
		if(meaning>=0){
			if(color){
				switch(meaning){
					case 0:
						result=0xDD33CA00;
						break;
					case 1:
						result=0xDD338A00;
						break;
					case 2:
						result=0xDD338A8A;
						break;
					case 3:
						result=0xDD338ACD;
						break;
				}
			}else{
				switch(meaning){
					case 0:
						result=0xEE8A3300;
						break;
					case 1:
						result=0xEEBA3300;
						break;
					case 2:
						result=0xEEFA3300;
						break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Only position 0 gets the leader color; every other value, including negatives, gets the
	 * losers color.
	 */
	public static int rankingBox(Context c, int position){
		int r=0;
		switch(position){
			case 0:
				r=getThemeColor(c, R.attr.ranking_leader);
				break;
			default:
				r=getThemeColor(c, R.attr.ranking_losers);
				break;
		}
		return r;
	}
	
	/**
	 * Looks up a string named "rk_"+in in the app package, e.g. "top" maps to rk_top. The input is
	 * returned unchanged when no such string exists.
	 */
	public static String rankingTitle(Resources res, String in){
		String r=in;
		int n=res.getIdentifier("rk_"+in, "string", "com.zennoria.soccer");
		if(n!=0)
			r=res.getString(n);
		return r;
	}

	/**
	 * Hyphens are removed before the lookup, so "gb-eng" looks for flg_gbeng. Returns 0 when no
	 * such drawable exists.
	 */
	public static int flagId(Context context, String c){
		return context.getResources().getIdentifier("flg_"+c.replace("-",""), "drawable", "com.zennoria.soccer");
	}
	
	/**
	 * Returns 0 when no lang_ drawable matches the code.
	 */
	public static int langId(Context context, String l){
		return context.getResources().getIdentifier("lang_"+l, "drawable", "com.zennoria.soccer");
	}
	
	/**
	 * Trimmed names shorter than 12 characters are returned as they are. Longer names split on
	 * spaces; each word before the last that is longer than two letters becomes its initial, and
	 * shorter words are kept, so "Anna de Silva Ramos" becomes "A. de S. Ramos". A last word that
	 * is a single letter once dots are removed, as in "Peter Smith J.", keeps the whole name.
	 */
	public static String shortName(String in){
		String r=in;
		if(in.trim().length()<12){
			r=in.trim();
		}else{
			try{
				String[] nombre=r.trim().split(" ");
				if(nombre[nombre.length-1].replace(".", "").length()==1){
					r=in.trim();
				}else{
					r="";
					for(int i2=0; i2<nombre.length-1;i2++){
						if(nombre[i2].length()>2)
							r+=nombre[i2].substring(0,1)+". ";
						else
							r+=nombre[i2]+" ";
					}
					r=(r+nombre[nombre.length-1]).trim();
				}
			}catch(Exception e){if(r==null)r="";}
		}
		return r;
	}
	
	/**
	 * Strips parentheses and turns '-' into ':', so "(4-3)" gives "P 4:3" and an empty input gives
	 * "PEN".
	 */
	public static String penaltyText(String pns){
		String s=pns.replaceAll("[\\(\\)]", "").replace('-', ':').trim();
		return (s.equals("")?"PEN":"P "+s);
	}
	
	/**
	 * The listener consumes only ACTION_MOVE, so drags never reach the WebView; returning false
	 * for other actions leaves taps to its own handling.
	 */
	public static void removeWebViewScroll(WebView wv){
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
		wv.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        return (event.getAction() == MotionEvent.ACTION_MOVE);
		    }
		});
	}
	
	/**
	 * Zero margins and a 100% width make the image fill the view's width. String.valueOf turns a
	 * null URL into the text "null".
	 */
	public static void webViewPicture(WebView wv, String picture_url){
		removeWebViewScroll(wv);
		String html="<html><head><style>* {margin:0; padding:0}</style></head><body>"+
					"  <img src='%%IMAGE_URL%%' width='100%'>"+
					"</body></html>";
		html=html.replace("%%IMAGE_URL%%", String.valueOf(picture_url));
		wv.loadData(html, "text/html", "utf8");
	}
	
	/**
	 * The id is digits only, so replaceFirst has no replacement characters to escape.
	 */
	public static void webViewPlayerPicture(WebView wv, int playerId){
		removeWebViewScroll(wv);
		String html="<html><head><style>* {margin:0; padding:0}</style></head><body>"+
					"  <img src='"+imageHost+"/img/players/%%PLAYER_ID%%.jpg' width='100%'>"+
					"</body></html>";
		html=html.replaceFirst("%%PLAYER_ID%%", String.valueOf(playerId));
		wv.loadData(html, "text/html", "utf8");
	}
	
	/**
	 * A null WebView is ignored. colorhex is placed into the CSS background-color of every
	 * element.
	 */
	public static void webViewTeamPicture(WebView wv, int teamId, String colorhex){
		if(wv!=null){
			removeWebViewScroll(wv);
			String html="<html><head><style>* {background-color:%%COLOR%%; margin:0; padding:0}</style></head><body>"+
						"  <img src='"+imageHost+"/img/teams/%%TEAM_ID%%.png' width='100%'>"+
						"</body></html>";
			html=html.replaceFirst("%%TEAM_ID%%", String.valueOf(teamId)).replace("%%COLOR%%", String.valueOf(colorhex));
			wv.loadData(html, "text/html", "utf8");
		}
	}
	
	/**
	 * Example: team 42 gives shieldsURL+"/42.big.png" when big, and "/42.png" otherwise.
	 */
	public static String getTeamPictureURL(int teamId, boolean big){
		return big?(SoccerProvider.shieldsURL+"/"+teamId+".big.png"):(SoccerProvider.shieldsURL+"/"+teamId+".png");
	}
	
	public static String getPlayerPictureURL(int playerId){
		return imageHost+"/img/players/"+playerId+".jpg";
	}

	/**
	 * Builds a picture URL on an external image host from the team id.
	 */
	public static String getTransferTeamPicture(int teamId){
		return "http://www.transfermarkt.com/images/wappen/normal/"+teamId+".png";
	}
	
	public static void setImageViewTeamPicture(ImageView iv, ImageView iv2, int teamId, int size){
		setImageViewTeamPicture(iv, iv2, teamId, size, false);
	}

	/**
	 * Creates the downloader if needed and loads the small shield URL, with empty_shield as the
	 * default image.
	 */
	public static void setImageViewTeamPicture(ImageView iv, ImageView iv2, int teamId, int size, boolean onlyIfCached){
		String url=getTeamPictureURL(teamId, false);
		if(Application.shieldDownloader==null){
			SoccerUtils.initializeShieldDownloader(iv.getContext());
		}
		Application.shieldDownloader.download(iv, iv2, url, R.drawable.empty_shield, teamId, true, onlyIfCached);
		
	}

	/**
	 * Convenience form with no second ImageView that never restricts loading to cached images.
	 */
	public static void setImageViewTeamPicture(ImageView iv, int teamId, int size){
		setImageViewTeamPicture(iv,null,teamId,size);
	}
	
	/**
	 * Loads the big shield URL through the download overload that takes no onlyIfCached flag.
	 */
	public static void setImageViewBigTeamPicture(ImageView iv, ImageView iv2, int teamId, int size){
		String url=getTeamPictureURL(teamId, true);
		if(Application.shieldDownloader==null){
			initializeShieldDownloader(iv.getContext());
		}
		Application.shieldDownloader.download(iv, iv2, url, R.drawable.empty_shield, teamId, true);
	}
	
	public static void setImageViewBigTeamPicture(ImageView iv, int teamId, int size){
		setImageViewBigTeamPicture(iv,null, teamId, size);
	}
	
	/**
	 * Team id 0 shows empty_shield directly and skips the downloader.
	 */
	public static void setImageViewTrasnferTeamPicture(ImageView iv, int teamId, boolean onlyIfCached){
		if(teamId==0){
			iv.setImageResource(R.drawable.empty_shield);
		}else{
			String url=getTransferTeamPicture(teamId);
			if(Application.shieldDownloader==null){
				initializeShieldDownloader(iv.getContext());
			}
			Application.shieldDownloader.download(iv, null, url, R.drawable.empty_shield, teamId, true, onlyIfCached);
		}
	}
	
	/**
	 * Loads getPlayerPictureURL for the id, with the caller's default image.
	 */
	public static void setImageViewPlayerPicture(ImageView iv, ImageView iv2, int playerId, int defaultImage, boolean onlyIfCached){
		if(Application.shieldDownloader==null){
			initializeShieldDownloader(iv.getContext());
		}
		Application.shieldDownloader.download(iv, iv2, getPlayerPictureURL(playerId), defaultImage, playerId, onlyIfCached);
	}
	
	/**
	 * The default image comes from the theme's emptyPlayer attribute.
	 */
	public static void setImageViewPlayerPicture(ImageView iv, ImageView iv2, int playerId, boolean onlyIfCached){
		setImageViewPlayerPicture(iv,iv2,playerId, getThemeResource(iv.getContext(),R.attr.emptyPlayer), onlyIfCached);
	}
	
	public static void setImageViewPlayerPicture(ImageView iv, int playerId){
		setImageViewPlayerPicture(iv,null,playerId, getThemeResource(iv.getContext(),R.attr.emptyPlayer), false);
	}
	
	/**
	 * Passes 0 as the id for an arbitrary URL, since no team or player is involved.
	 */
	public static void setImageViewUrlPicture(ImageView iv, ImageView iv2, String url, int defaultImage, boolean onlyIfCached){
		if(Application.shieldDownloader==null){
			initializeShieldDownloader(iv.getContext());
		}
		Application.shieldDownloader.download(iv, iv2, url, defaultImage, 0, false, onlyIfCached);
	}

	/**
	 * All settings live in one private file, which is read by initializeShieldDownloader and
	 * written by resyncOnReload.
	 */
	public static SharedPreferences getPreferences(Context context){return context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);}
	
	/**
	 * Uses the view's window token. Failures, such as a view with no context service, are printed
	 * and never rethrown, as in the two keyboard helpers below.
	 */
	public static void hideSoftKeyboard(View v){
		try {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}catch(Exception e){e.printStackTrace();}
	}
	public static void showSoftKeyboard(View v){
		try {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}catch(Exception e){e.printStackTrace();}
	}
	public static void toggleSoftKeyboard(View v){
		try {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,	InputMethodManager.HIDE_IMPLICIT_ONLY);
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Progress counts whole minutes from zero, so 0 gives 60000 ms and 4 gives 300000 ms.
	 */
	public static int progressToMillis(int progress){
		return (progress+1)*1000*60;
	}
	
	/**
	 * Example: type "team" with id 7 gives "not_config_team_7".
	 */
	public static String calcNotificationConfigKey(String type, int id){
		return "not_config_"+type+"_"+id;
	}
	
	/**
	 * Resets startup_time to 0 with a synchronous commit, so the value is already on disk when
	 * this returns.
	 */
	public static void resyncOnReload(Context context){
		getPreferences(context).edit().putLong("startup_time", 0L).commit();
	}
	
	/**
	 * Draws a bitmap onto a new bitmap with the given config
	 * @param originalBitmap
	 * @param preferredConfig
	 * @return Converted bitmap copy
	 */
	public static Bitmap convertBitmap(Bitmap originalBitmap, Bitmap.Config preferredConfig) {
		if (originalBitmap == null) {
			return null;
		} else {
			// Creates a bitmap of the same size in the requested config. The opaque white paint
			// only sets full alpha, so the source is copied without a tint.
			Bitmap convertedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), preferredConfig);
			Canvas canvas = new Canvas(convertedBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(originalBitmap, 0f, 0f, paint);
			return convertedBitmap;
		}
	}
	/**
	 * Vibrates for 75 ms only when the vibrator service is available; the call needs the VIBRATE
	 * permission.
	 */
	public static void shortVibration(Context c){
		Vibrator v = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
		if(v!=null)
			v.vibrate(75);
	}
}
