/*
 * List adapter that shows each string from a shared list in a row inflated from a given layout,
 * placing the text in the view with textId. add and clear work directly on that same list, the one
 * also handed to ArrayAdapter.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TIListAdapter extends ArrayAdapter
{
	public static final String TAG = "TIListAdapter";
	Activity context;
	ArrayList<String> cs;
	int layoutId;
	int textId;

	int imageId;
	
	/**
	 * cs is both stored here and passed to super, so changes made through add and clear are also
	 * seen by ArrayAdapter's count.
	 */
	TIListAdapter(Activity context, int layoutId, int textId, int imageId, ArrayList<String> cs)
	{ 
		super(context, layoutId, cs); 
		this.context = context;  
		this.cs = cs; 
		this.layoutId = layoutId; 
		this.textId = textId; 
		this.imageId = imageId;  
        
		Log.d(TAG,String.valueOf(cs.size()));
		
	} 
	
	// a new row is inflated for every position
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{ 
		// convertView is ignored, so a new row is inflated for every call. textId must exist in
		// layoutId, or setText fails on null.
		LayoutInflater inflater = context.getLayoutInflater();
		View row = inflater.inflate(layoutId, null);
		
		TextView label = (TextView)row.findViewById(textId); 
		label.setText( cs.get(pos));  
		
		ImageView view = (ImageView)row.findViewById(imageId);
		return row; 		
	}
	
	/**
	 * Object is cast to String, so adding any other type throws ClassCastException.
	 */
	@Override
	public void add(Object object) {	 
		String elemName = (String)object;
		cs.add(elemName);
	} 

	@Override
	public void clear() {		
		cs.clear();
	}

}
