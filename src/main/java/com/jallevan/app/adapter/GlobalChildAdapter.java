/*
 * Lists the child options of one quiz row, each showing a title and a result label already worked
 * out by GlobalAdapter. Clicking a row with data opens JingCaiXQActivity with that entry's
 * game_id.
 */
package com.jallevan.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.JingCaiXQActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 子选项的listView
 *
 */
public class GlobalChildAdapter extends BaseAdapter{
	Activity activity;
	/**
	 * Entries hold "child_title", "child_win" and "game_id"; the list is held as given, not
	 * copied.
	 */
	ArrayList<HashMap<String, String>> global_child_arr ;
	
	public GlobalChildAdapter(Activity activity,
			ArrayList<HashMap<String, String>> global_child_arr) {
		super();
		this.activity = activity;
		this.global_child_arr = global_child_arr;
	}

	@Override
	public int getCount() {
		return global_child_arr.size();
	}

	@Override
	public Object getItem(int position) {
		return global_child_arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh = null;
		// A row is inflated only when there is no recycled view; the holder avoids repeated view
		// lookups.
		if(view == null){
			view = activity.getLayoutInflater().inflate(R.layout.global_child_list, null);
			vh = new ViewHolder();
			vh.child_title = (TextView)view.findViewById(R.id.child_title);
			vh.child_win = (TextView)view.findViewById(R.id.child_win);
			
			view.setTag(vh);
		}else{
			vh = (ViewHolder)view.getTag();
		}
		// Made final so the click listener keeps the entry for this position.
		final HashMap<String, String> hm = global_child_arr.get(position);
		// A null or empty entry shows as a blank row that opens nothing.
		if(hm == null || hm.size() == 0){
			vh.child_title.setText("");
			vh.child_win.setText("");
			// Removes a listener that a recycled view may still carry from an earlier row.
			view.setOnClickListener(null);
			return view;
		}
		vh.child_title.setText(hm.get("child_title"));
		// The label is shown exactly as stored, including the blank or two-space values
		// GlobalAdapter gives to non-winning options.
		vh.child_win.setText(hm.get("child_win"));
		if(vh.child_win.getText().toString().equals("竞猜取消")){
		}
		view.setOnClickListener(new View.OnClickListener() {//点击子选项时的响应
			
			@Override
			public void onClick(View view) {
				// A click opens nothing without an activity.
				if(activity!=null){
					Intent intentDetail =new Intent(activity,JingCaiXQActivity.class);
					intentDetail.putExtra("game_id", hm.get("game_id"));
					activity.startActivity(intentDetail);
				}
			}
		});
		return view;
	}
	class ViewHolder{
		TextView child_title;
		TextView child_win;
	}
}
