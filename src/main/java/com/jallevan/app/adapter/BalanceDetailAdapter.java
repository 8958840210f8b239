/*
 * Shows balance history in a RecyclerView, each row a string map with action_day, action_time,
 * note, amount and footer. onCreateViewHolder inflates recharge_detail_item and caches its five
 * text views in ViewHolder, and onBindViewHolder fills them from the list. list starts null, so
 * setList comes before the adapter is attached.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevan.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BalanceDetailAdapter extends
		RecyclerView.Adapter<BalanceDetailAdapter.ViewHolder> {

	/**
	 * Scratch reference reloaded on each bind.
	 */
	private Map<String, String> map;
	private List<Map<String, String>> list;
	private Context context;

	public BalanceDetailAdapter(Context context) {
		super();
		this.context = context;
		map = new HashMap<String, String>();
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView date;
		TextView time;
		TextView description;
		TextView money;
		TextView bottom_text;

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(context).inflate(
				R.layout.recharge_detail_item, null);
		ViewHolder vh = new ViewHolder(view);

		vh.date = (TextView) view.findViewById(R.id.tv_date);
		vh.time = (TextView) view.findViewById(R.id.tv_time);
		vh.description = (TextView) view.findViewById(R.id.tv_description);
		vh.money = (TextView) view.findViewById(R.id.tv_money);
		vh.bottom_text = (TextView) view.findViewById(R.id.bottom_text);

		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		map = list.get(position);
		holder.date.setText(map.get("action_day"));
		holder.time.setText(map.get("action_time"));
		holder.description.setText(map.get("note"));
		// A "-" anywhere in amount colours it blue, otherwise red: "-20.00" is blue, "50.00" red.
		if (map.get("amount").contains("-")) {
			holder.money.setTextColor(Color.BLUE);
		} else {
			holder.money.setTextColor(Color.RED);
		}
		holder.money.setText(map.get("amount"));
		// Only rows whose footer is exactly "yes" show bottom_text; every other row hides it, so
		// recycled holders don't keep it visible.
		if (map.get("footer").equals("yes")) {
			holder.bottom_text.setVisibility(View.VISIBLE);
		} else {
			holder.bottom_text.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

}
