package com.jallevan.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of the message centre: title, content, the day it was sent, and a red dot while the
 * message is unread (status "0"; reading its detail makes it "1").
 */
public class NewsCenterAdapter extends BaseAdapter {

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private Context context;

	public NewsCenterAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the given list itself, so that a row's position is its index in the caller's list.
	 * The caller calls notifyDataSetChanged.
	 */
	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.news_center_item, null);
		}
		Map<String, String> map = list.get(position);
		String add_time = map.get("add_time");
		((TextView) convertView.findViewById(R.id.title)).setText(map.get("title"));
		((TextView) convertView.findViewById(R.id.content)).setText(map.get("content"));
		((TextView) convertView.findViewById(R.id.add_time)).setText(add_time.length() >= 10 ? add_time.substring(0, 10) : "");
		ImageView unread = (ImageView) convertView.findViewById(R.id.iv_unread);
		unread.setVisibility(TextUtils.equals(map.get("status"), "0") ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
