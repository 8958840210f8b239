/*
 * Lists the main options of one quiz row and marks the result. Each row shows its title, and
 * option_win is shown only on the row chosen by win_option. Clicking a row with data opens
 * JingCaiXQActivity with its game_id.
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
 * 发布竞猜的主选项适配器
 *
 */
public class GlobalOptionAdapter extends BaseAdapter {
	Activity activity;
	ArrayList<HashMap<String, String>> global_option_arr;
	/**
	 * Result code from the server: -1 and 0 label the first row, and a positive value marks the
	 * 1-based option with that number.
	 */
	int win_option;
	public GlobalOptionAdapter(Activity activity,
			ArrayList<HashMap<String, String>> global_option_arr,int win_option) {
		super();
		this.activity = activity;
		this.global_option_arr = global_option_arr;
		this.win_option = win_option;
	}

	@Override
	public int getCount() {
		return global_option_arr.size();
	}

	@Override
	public Object getItem(int position) {
		return global_option_arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh = null;
		if(view == null){
			// Inflated only when no recycled view is given; the holder is stored in the view tag.
			view = activity.getLayoutInflater().inflate(R.layout.global_option_list, null);
			vh = new ViewHolder();
			vh.option_title = (TextView)view.findViewById(R.id.option_title);
			vh.option_win = (TextView)view.findViewById(R.id.option_win);
			view.setTag(vh);
		}else{
			vh = (ViewHolder)view.getTag();
		}
		final HashMap<String, String> hm = global_option_arr.get(position);
		// A null or empty entry shows as a blank row that opens nothing.
		if(hm == null || hm.size() == 0){
			vh.option_title.setText("");
			vh.option_win.setVisibility(View.INVISIBLE);
			view.setOnClickListener(null);
			return view;
		}
		String option_title = hm.get("option_title");
		// A missing title is shown as empty text.
		if(option_title == null){
			option_title = "";
		}
		vh.option_title.setText(option_title);
		// Hidden first so a recycled view never keeps a mark from an earlier row.
		vh.option_win.setVisibility(View.INVISIBLE);
		switch(win_option){
		case -1:
			// The -1 and 0 labels go on the first row only.
			if(position == 0){
				vh.option_win.setText("竞猜取消");
				vh.option_win.setVisibility(View.VISIBLE);
			}
			break;
		case 0:
			if(position == 0){
				vh.option_win.setText("都不正确");
				vh.option_win.setVisibility(View.VISIBLE);
			}
			break;
		}
		// Positions are 0-based and options 1-based. With win_option 2, the row at position 1 is
		// marked, showing whatever text option_win already holds, since no text is set on this
		// path.
		if(win_option == position + 1){
			vh.option_win.setVisibility(View.VISIBLE);
		}
		
		view.setOnClickListener(new View.OnClickListener() {//点击选项时的响应
			
			@Override
			public void onClick(View view) {
				// Nothing opens unless an activity was given.
				if(activity!=null){
					Intent intentDetail =new Intent(activity,JingCaiXQActivity.class);
					intentDetail.putExtra("game_id", hm.get("game_id") );
					activity.startActivity(intentDetail);
				}
				

			}
		});
		return view;
	}
	
	class ViewHolder{
		TextView option_title;
		TextView option_win;
	}

}
