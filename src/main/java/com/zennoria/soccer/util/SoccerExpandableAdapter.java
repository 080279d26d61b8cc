/*
 * Binds an expandable list to a JSON array of arrays, where each outer element is a group and each
 * element of a group array is a child object. Group and child counts and group lookups read the
 * array directly. Child lookups turn a child's id field into a string key and look it up in the
 * item map. initialize must run first, because it sets the inflater, an empty data array, the map
 * and the provider. getGroupView recreates the inflater and provider if they are missing.
 */
package com.zennoria.soccer.util;

import android.app.LauncherActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoccerExpandableAdapter extends BaseExpandableListAdapter {

	// Bound object class
	protected SoccerProvider provider;
	
	// Data for bind process
	protected JSONArray data;
	/**
	 * Maps child id strings, as built by calcId, to items; getChild reads it but nothing in this
	 * class fills it.
	 */
	protected HashMap<String, LauncherActivity.ListItem> listItems;
	/**
	 * Name of the field read from each child object to form that child's id.
	 */
	protected String fieldId="id";

	
	protected LayoutInflater inflator;
	protected Context context;
	public Boolean firstLoad = true;

	/**
	 * Leaves data as an empty array, so both counts are zero until addAll stores real data.
	 */
	public void initialize(Context context) {
		// Create the item mapping
		this.context = context;

		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data = new JSONArray();
		listItems = new HashMap<String,LauncherActivity.ListItem>();
		
		provider = new SoccerProvider(context, new Bundle());
	}

	@Override
	protected void finalize() throws Throwable {
		inflator = null;
		context = null;
		
		if (provider!=null) 
			provider.finalize();
		
		data = null;
		listItems = null;
		super.finalize();
	}

	/**
	 * Once data is null, the null checks in getGroupCount and getChildrenCount return 0, so the
	 * notify redraws an empty list.
	 */
	public void clear() {
		if (listItems!=null)
			listItems.clear();
		data=null;
		this.notifyDataSetChanged();
		System.gc();
	}

	/**
	 * Only swaps the reference and does not notify, so the caller must call notifyDataSetChanged
	 * to refresh the list.
	 */
	public void addAll(JSONArray data) {
		this.data=data;
	}

	public void addAll(String data) {
	}

	public void addAll(JSONObject jData) {
	}

	public void updAll(JSONObject jData) {
	}

	
	// Calculus of id for reverse map (falls back to the child position)
	private String calcId(int groupPosition, int childPosition){
		String id;
		try {
			// For example, data [[{"id":"42"}]] at (0,0) gives "42"; any exception, such as an
			// index out of range or a missing field, falls back to the child position, e.g. "3".
			id = data.getJSONArray(groupPosition).getJSONObject(childPosition).getString(fieldId);
		} catch (Exception e){
			e.printStackTrace();
			id = "" + childPosition;
		}
		return id;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return listItems.get(calcId(groupPosition, childPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id string is parsed as a long, so the stable id that hasStableIds promises is the
		// child's numeric id field.
		return Long.valueOf(calcId(groupPosition, childPosition));
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Stays 0 when data is null or the group element is not an array.
		int size = 0;
		try {
			if (data!=null) 
				size = data.getJSONArray(groupPosition).length(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		JSONArray jArray = null;
		try {
			if (data!=null)
				 jArray = data.getJSONArray(groupPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jArray;
	}

	@Override
	public int getGroupCount() {
		int size=0;
		try {
			if (data!=null) size=data.length(); 
		} catch (Exception e) { 
			}
		return size;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are just positions, unlike child ids, which come from data.
		return groupPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The context is taken from the parent on every call, so an adapter used without
		// initialize still gets an inflater and a provider here.
		context=parent.getContext();
		if (inflator == null) 
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (provider==null)
			provider = new SoccerProvider(context, new Bundle());
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
}
