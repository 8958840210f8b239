/*
 * Shows article rows from a list of string maps: each row's title and content views get the map's
 * "title", and its image is loaded from the "image" URL through Universal Image Loader with a logo
 * placeholder. A map whose "id" is "footer" is shown as bottom text instead of an article. Views
 * are reused through a MyWidget holder kept as each row's tag.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevan.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAdapter extends BaseAdapter {
	
	private List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	private Context context;
	/**
	 * map and myWidget hold only the row currently being bound and are overwritten on each
	 * getView.
	 */
	private Map<String, String> map;
	MyWidget myWidget;
	public ListAdapter(Context context) {
		this.context = context;
		// Starts with its own empty list, so getCount is 0 until setList hands in data.
		setList(list);
	}
	/**
	 * Keeps the caller's list itself; getCount, getItem and getView read from it on each call.
	 */
	public void setList(List<Map<String,String>> list) {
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
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		map = list.get(position);
		if (convertView == null) {
		    myWidget = new MyWidget();
			convertView = LayoutInflater.from(context).inflate(R.layout.article_list_item, null);
			myWidget.title = (TextView) convertView.findViewById(R.id.title);
			myWidget.content = (TextView) convertView.findViewById(R.id.content);
			myWidget.bottom_text = (TextView) convertView.findViewById(R.id.bottom_text);
			myWidget.imageView = (ImageView) convertView.findViewById(R.id.image);
			myWidget.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
			convertView.setTag(myWidget);
		} else {
			myWidget = (MyWidget) convertView.getTag();
		}

		myWidget.title.setText(map.get("title"));
		myWidget.content.setText(map.get("title"));
		// The same options are rebuilt for every row. The logo shows while loading, on failure and
		// for an empty URL, and RGB_565 stores two bytes per pixel with no alpha.
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.new_logo)
				.showImageOnFail(R.mipmap.new_logo)
				.showImageForEmptyUri(R.mipmap.new_logo)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoader.getInstance().displayImage(map.get("image"), myWidget.imageView, option);
		// Reset to the article state first, so a recycled view that last showed the footer shows
		// an article again.
		myWidget.bottom_text.setVisibility(View.GONE);
		myWidget.ll_item.setVisibility(View.VISIBLE);
		if(TextUtils.equals(map.get("id"), "footer")){
			myWidget.ll_item.setVisibility(View.GONE);
			myWidget.bottom_text.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private class MyWidget {
		ImageView imageView;
		TextView title;
		TextView content;
		TextView bottom_text;
		LinearLayout ll_item;
	}
}
