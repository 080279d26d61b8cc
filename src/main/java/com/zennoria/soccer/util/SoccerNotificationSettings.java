/*
 * Shows a dialog where the user picks which notification options to receive for one bookmark,
 * given by type and id. The choices are stored in shared preferences as a JSON array of booleans
 * under a key built from type and id, and an index with no stored value counts as on. Tapping a
 * row toggles its stored value and refreshes the list. OK or cancel turn the bookmark's
 * notifications on if any option is on and off otherwise, then refresh the bell and sync
 * bookmarks. "None" stores all false and turns notifications off; the unfollow button deletes the
 * bookmark and its stored options.
 */
package com.zennoria.soccer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.Bookmarks;
import com.zennoria.soccer.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SoccerNotificationSettings {

	/**
	 * Must be a SoccerFragmentActivity, because show casts it to one.
	 */
	private Context context;
	
	public SoccerNotificationSettings(Context context) {
		this.context=context;
	}

	/**
	 * An index with no value, or a value optBoolean cannot read as a boolean, gives true, so the
	 * stored array "[]" means every option is on.
	 */
	private boolean isChecked(JSONArray options,int which){
		boolean res=true;
		try{
			res = options.optBoolean(which,true);
		}catch(Exception e){
		}
		return res;
	}
	
    /**
     * Builds and shows the dialog, then returns true; all later work happens in the listeners.
     */
    public boolean show(boolean showNotificationTypes, final String bookmarkType, final int id) {
    	final Resources res=context.getResources();
    	// Key under which this bookmark's option booleans are stored.
    	final String configKey = SoccerUtils.calcNotificationConfigKey(bookmarkType, id);
    	final SharedPreferences prefs = SoccerUtils.getPreferences(context);
    	//get activity
    	SoccerFragmentActivity activity = (SoccerFragmentActivity)context;
    	LayoutInflater inflater = activity.getLayoutInflater();
    	//define options
    	final String[] texts=context.getResources().getStringArray(R.array.options_match_notification);
    	
    	//define code to be executed
    	final Runnable taskUpdateNotifications = new Runnable(){
			@Override
			public void run() {
		        //update notifications
				try{
					// For example, with three texts and stored [false,true], index 1 is true, and
					// index 2 is missing so it also reads true; anyOn is true.
					JSONArray options=new JSONArray(prefs.getString(configKey, "[]"));
					boolean anyOn=false;
					// Notifications are switched only when having at least one option on differs
					// from the stored state.
					for(int i=0;i<texts.length;i++)
						anyOn=anyOn|isChecked(options, i);
					// switchNotificaBookmark toggles, so it is called only when the wanted state
					// differs from the stored one.
					if (anyOn!=activity.dbu.getBookmarkNotifica(bookmarkType,id))
						activity.dbu.switchNotificaBookmark(context,bookmarkType,id);
					if (activity instanceof Bookmarks)
			    		((Bookmarks)context).updateBookmarks(null);
			        activity.updateNotificationBell(id);
			        activity.syncBookmarks();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
        };
    	//unmute
    	if (bookmarkType.equals("match"))
    		SoccerNotifications.unMuteMatch(prefs, id);
    	//create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View vd=inflater.inflate(R.layout.common_dialog, null);
		// Cancelling with back or outside touch applies the selection just as OK does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		  @Override
			public void onCancel(DialogInterface dialog) {
			  taskUpdateNotifications.run();
			}
		});
		builder.setView(vd);
		final AlertDialog dialog = builder.create();
		//adapter
		BaseAdapter adapter=new BaseAdapter(){
			// Cached options, loaded lazily in getView and reloaded in notifyDataSetChanged, so
			// each row shows the current stored state.
			public JSONArray options=null;
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView==null){
					convertView = inflater.inflate(R.layout.common_dialog_list_item,null);
					convertView.findViewById(R.id.teamShield).setVisibility(View.GONE);
				}
				if (options==null)
					try{
						options=new JSONArray(prefs.getString(configKey, "[]"));
					}catch(Exception e){
						options=new JSONArray();
					}
				((TextView)convertView.findViewById(R.id.teamName)).setText(texts[position]);
				((ImageView)convertView.findViewById(R.id.teamSelected)).setImageResource(
						isChecked(options, position)?R.drawable.ic_check_on:R.drawable.ic_check_off);
				// The tag marks checked rows with "1" and unchecked rows with null.
				convertView.setTag(isChecked(options, position)?"1":null);
				return convertView;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return texts[position];
			}
			@Override
			public int getCount() {
				return texts.length;
			}
			@Override
			public void notifyDataSetChanged() {
				try{
					// Reloading before the super call makes the redraw use the freshly stored
					// values; a parse failure leaves every option on.
					options=new JSONArray(prefs.getString(configKey, "[]"));
				}catch(Exception e){
					options=new JSONArray();
				}
				super.notifyDataSetChanged();
			}
		};
		//if delete option
		final View.OnClickListener clickUnfollow=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dbu.delBookmark(bookmarkType, id);
				// Dropping the stored options means a later follow starts with all options on.
				prefs.edit().remove(configKey).commit();
				activity.updateNotificationBell(id);
				activity.syncBookmarks();
                dialog.dismiss();
			}
		};
		//click nothing (deselect all)
		View.OnClickListener clickNothing=new View.OnClickListener() {
			@Override
			public void onClick(View v) {

		        //click to deselect all options
		        try{
		        	// Every index is set to an explicit false, because a missing index would read
		        	// as on.
		        	JSONArray options=new JSONArray();
		        	for(int i=0;i<texts.length;i++)
		        		options.put(i,false);
		        	prefs.edit().putString(configKey, options.toString()).commit();
		        }catch(JSONException e){
		        	e.printStackTrace();
		        }
		        
				//update notifications
		        if (activity.dbu.getBookmarkNotifica(bookmarkType,id))
		        	activity.dbu.switchNotificaBookmark(context,bookmarkType,id);
				if (activity instanceof Bookmarks)
		    		((Bookmarks)context).updateBookmarks(null);
		        activity.updateNotificationBell(id);
		        activity.syncBookmarks();
		        dialog.dismiss();
			}
		};
		//click ok (apply the selected options)
		View.OnClickListener clickOk=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        //update notifications
                taskUpdateNotifications.run();
                dialog.dismiss();
			}
		};
		//title
		String title=res.getString(R.string.settings_notifications);
		// Keeps the first character and lowercases the rest, e.g. "NOTIFICATIONS" becomes
		// "Notifications".
		title=title.substring(0,1)+title.substring(1).toLowerCase();
		((TextView)vd.findViewById(R.id.title)).setText(title);
		vd.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
		//click ok
		ViewGroup button=(ViewGroup)vd.findViewById(R.id.button3);
		((TextView)button.getChildAt(0)).setText(android.R.string.ok);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(clickOk);
		//click nothing
		button=(ViewGroup)vd.findViewById(R.id.button2);
		((TextView)button.getChildAt(0)).setText(R.string.none);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(clickNothing);
		//unfollow
		if (activity.dbu.isBookmarked(bookmarkType,id) && !(activity instanceof Bookmarks)){
			button=(ViewGroup)vd.findViewById(R.id.button1);
			((TextView)button.getChildAt(0)).setText(R.string.menu_del_bookmark);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(clickUnfollow);
		}
		vd.findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
		//list
		ListView list = (ListView)vd.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int which, long id) {
				//store
				try{
					// Reads from preferences, not the adapter cache; for example, tapping index 2
					// on "[]" stores [null,null,false], and indices 0 and 1 still read as on.
					JSONArray options=new JSONArray(prefs.getString(configKey, "[]"));
					options.put(which, !isChecked(options, which));
					prefs.edit().putString(configKey, options.toString()).commit();
					//update list
					adapter.notifyDataSetChanged();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		
		//show
		dialog.show();
        // Always true; the result does not depend on the dialog's outcome.
        return true;
    }
}
