/*
 * Wraps one commentary entry as a parsed JSON object and returns its fields as strings by key; get
 * returns null when the key is absent or the text did not parse, and toString gives the entry
 * type.
 */
package com.zennoria.soccer.adapter;

import android.app.LauncherActivity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class MatchCommentaryItem extends LauncherActivity.ListItem {
  private JSONObject json;
  
  public MatchCommentaryItem(String jsonText)
  {
    try{
      json = new JSONObject(jsonText);
    }catch(JSONException e){
      e.printStackTrace();
    }
  }

  public String get(String key)
  {
    String v = null;
    try{
      v = json.getString(key);
    }catch(Exception e){
      e.printStackTrace();
    }
    return v;
  }

  @Override
  public String toString()
  {
	return get("tipo");
  }

  public void Click(Context c){
    
  }

}
