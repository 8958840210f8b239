/*
 * Lists saved delivery addresses in an adapter, each row being a map of string fields such as
 * receiver_name, receiver_phone, receiver_address and is_default. getView binds a row and wires
 * four tap targets. Edit opens AddNewAddr with the row's fields as extras, and delete asks for
 * confirmation before posting a delete request. The default radio button posts an update with
 * is_default "1", and tapping the row marks it as the current choice. The public static address_id
 * holds that choice: the constructor clears it, default rows fill it until a row is tapped, and
 * row taps overwrite it.
 */
package com.jallevan.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.change_pro.AddNewAddr;
import com.jallevan.app.utils.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpRequest;

public class AddrAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Static, so it is shared by every instance and readable outside the adapter; the constructor
	 * resets it to "".
	 */
	public static String address_id = "";
	/**
	 * Scratch reference that getView and the click handlers reuse; each of them reloads it from
	 * list before use, so its value between calls means nothing.
	 */
	private Map<String, String> map;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Queue name handed to every PostJson call; if it or handler is null, no request is sent.
	 */
	private String QUENENAME = "";
	private android.os.Handler handler;
	MyWidget mywidget;
	/**
	 * Becomes true after the first row tap, and from then on binding default rows no longer
	 * overwrites address_id.
	 */
	private boolean hasSelected = false;
	/**
	 * The delete confirmation most recently shown; its two buttons dismiss it through this field.
	 */
	Dialog dialog = null;

	/**
	 * Caches one row's views and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	private class MyWidget {
		LinearLayout ll_addr_item;
		LinearLayout ll_addr_qq;
		TextView addrEdit;
		TextView addrDel;
		TextView addrName;
		TextView addrQQ;
		TextView addrTel;
		TextView addrDetail;
		RadioButton addrIsDefault;
		ImageView isChecked;
	}

	public AddrAdapter(Context context, Handler msgHandler, String QUENENAME) {
		super();
		this.context = context;
		handler = msgHandler;
		this.QUENENAME = QUENENAME;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/* 先将静态变量置为空 */
		address_id = "";
	}

	/**
	 * Keeps the caller's list by reference, and row taps write "isCheck" into its maps; the
	 * adapter is not notified here.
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Inflates only when there is no recycled view; the binding after the try covers both new
		// and recycled rows.
		if (convertView == null) {
			mywidget = new MyWidget();
			convertView = inflater.inflate(R.layout.addr_main_item, null);
			mywidget.addrEdit = (TextView) convertView
					.findViewById(R.id.tv_edit);
			mywidget.addrDel = (TextView) convertView.findViewById(R.id.tv_del);
			mywidget.addrName = (TextView) convertView
					.findViewById(R.id.addr_name);
			mywidget.addrTel = (TextView) convertView
					.findViewById(R.id.addr_tel);
			mywidget.addrDetail = (TextView) convertView
					.findViewById(R.id.addr_detail);
			mywidget.addrIsDefault = (RadioButton) convertView
					.findViewById(R.id.addr_is_default);
			mywidget.addrQQ = (TextView) convertView.findViewById(R.id.addr_qq);
			mywidget.isChecked = (ImageView) convertView
					.findViewById(R.id.addr_is_checked);
			mywidget.ll_addr_qq = (LinearLayout) convertView
					.findViewById(R.id.ll_addr_qq);
			mywidget.ll_addr_item = (LinearLayout) convertView
					.findViewById(R.id.ll_addr_item);

			map = list.get(position);

			mywidget.addrName.setText(map.get("receiver_name"));
			mywidget.addrTel.setText(map.get("receiver_phone"));
			mywidget.addrDetail.setText(map.get("receiver_address"));
			if (map.get("is_default").equals("1")) {
				mywidget.addrIsDefault.setChecked(true);
				mywidget.addrIsDefault.setText("默认地址");
			}

			convertView.setTag(mywidget);
		} else {
			mywidget = (MyWidget) convertView.getTag();
		}

		// Any exception while wiring or binding is caught and printed, a toast asks the user to
		// refresh, and the row is still returned.
		try {
			// The index travels on the view's tag, so the listener reads the position of the row's
			// latest bind rather than a captured one.
			mywidget.addrEdit.setTag(position);
			mywidget.addrEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					map = list.get(p);
					// "from" = "edit" plus every field of the row, so AddNewAddr can prefill the
					// form.
					Intent i = new Intent(context, AddNewAddr.class);
					i.putExtra("from", "edit");
					i.putExtra("address_id", map.get("address_id"));
					i.putExtra("receiver_name",
							map.get("receiver_name"));
					i.putExtra("receiver_address",
							map.get("receiver_address"));
					i.putExtra("receiver_phone",
							map.get("receiver_phone"));
					i.putExtra("is_default", map.get("is_default"));
					i.putExtra("receiver_qq", map.get("receiver_qq"));
					context.startActivity(i);
				}
			});

			mywidget.addrDel.setTag(position);
			mywidget.addrDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					map = list.get(p);
					delAddr(map.get("address_id"));
					Log.d("logd", "del......id=" + map.get("address_id"));
				}
			});

			// Rebinds text from the current position on every call, which is what keeps recycled
			// rows showing their own data.
			mywidget = (MyWidget) convertView.getTag();
			map = list.get(position);
			mywidget.addrName.setText(map.get("receiver_name"));
			mywidget.addrTel.setText(map.get("receiver_phone"));
			mywidget.addrDetail.setText(map.get("receiver_address"));
			// "0" means not default; any other value shows the checked state and, before any row
			// tap, copies this row's id into address_id. With is_default values "0","1" that
			// leaves the second row's id there.
			if (map.get("is_default").equals("0")) {
				mywidget.addrIsDefault.setChecked(false);
				mywidget.addrIsDefault.setText("设为默认");
			} else {
				if (!hasSelected) {
					address_id = map.get("address_id");
				}
				mywidget.addrIsDefault.setChecked(true);
				mywidget.addrIsDefault.setText("默认地址");
			}

			mywidget.addrIsDefault.setTag(position);
			mywidget.addrIsDefault.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					map = list.get(p);
					updateOldAddr(map);
				}
			});

			// A missing or non-"yes" isCheck gives a white background, and only the tapped row
			// turns grayLine.
			if (TextUtils.equals(map.get("isCheck"), "yes")) {
				mywidget.ll_addr_item.setBackgroundColor(context.getResources()
						.getColor(R.color.grayLine));
			} else {
				mywidget.ll_addr_item.setBackgroundColor(context.getResources()
						.getColor(R.color.white));
			}

			mywidget.ll_addr_item.setTag(position);
			mywidget.ll_addr_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					// Clears isCheck on every row, then sets it on the tapped one; remove/add at
					// the same index keeps the order. Tapping row 1 of three gives no, yes, no.
					for (int i = 0; i < list.size(); i++) {
						map = list.get(i);
						map.put("isCheck", "no");
						list.remove(i);
						list.add(i, map);
					}

					Log.d("logd", "position = " + position);
					map = list.get(position);
					map.put("isCheck", "yes");
					address_id = map.get("address_id");
					// Stops the default-row binding above from replacing the user's choice.
					hasSelected = true;

					list.remove(position);
					list.add(position, map);
					// Redraws all rows so the old and new backgrounds both update.
					notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "获取地址信息出错,请刷新页面", Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}

	/**
	 * Posts an update with the row's fields and is_default "1"; receiver_qq is left out when its
	 * value is "none".
	 */
	private void updateOldAddr(Map<String, String> map) {

		if (QUENENAME != null && handler != null) {

			// The "config" preferences supply "secret" for the signature and "id" as access_token;
			// missing keys fall back to "".
			SharedPreferences sp = context.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			// The same time string is hashed into app_signature and sent as app_ts, so the two
			// must come from one value.
			String time = System.currentTimeMillis() + "";
			if (map.get("receiver_qq").equals("none")) {
				FEHttpRequest.PostJson(QUENENAME, "update_old_addr", handler,
						Fields.cache_expire_sec_0, Fields.appUrl, "module",
						"address", "action", "update", "appid",
						Fields.appid, "app_signature",
						FEString.stringMD5(sp.getString("secret", "")
								+ Fields.app_secret + time), "app_ts",
						time, "access_token",
						sp.getString("id", ""), "receiver_name",
						map.get("receiver_name"),
						"receiver_address",
						map.get("receiver_address"),
						"receiver_phone", map.get("receiver_phone"),
						"address_id", map.get("address_id"),
						"is_default", "1");
			} else {
				FEHttpRequest.PostJson(QUENENAME, "update_old_addr", handler,
						Fields.cache_expire_sec_0, Fields.appUrl, "module",
						"address", "action", "update", "appid",
						Fields.appid, "app_signature",
						FEString.stringMD5(sp.getString("secret", "")
								+ Fields.app_secret + time), "app_ts",
						time, "access_token",
						sp.getString("id", ""), "receiver_name",
						map.get("receiver_name"),
						"receiver_address",
						map.get("receiver_address"),
						"receiver_phone", map.get("receiver_phone"),
						"receiver_qq", map.get("receiver_qq"),
						"address_id", map.get("address_id"),
						"is_default", "1");
			}
		}
	}

	/** 删除指定地址 **/
	private void delAddr(final String address_id) {
		// Builds a confirmation dialog from alert_dialog_two; only its confirm button posts the
		// delete.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		View view = inflater.inflate(R.layout.alert_dialog_two, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView version_msg = (TextView) view.findViewById(R.id.version_msg);
		TextView d_cancel = (TextView) view.findViewById(R.id.d_cancel);
		TextView d_sub = (TextView) view.findViewById(R.id.d_sub);
		d_sub.setText("确定");
		title.setText("提示");
		version_msg.setText("确定删除该地址？");
		builder.setView(view);

		d_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		d_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes first, so every exit below leaves it dismissed; an id rejected
				// by FEString.isFine shows a toast instead of a request.
				if (!FEString.isFine(address_id)) {
					Toast.makeText(context, "你还没选择地址", Toast.LENGTH_SHORT).show();
					return;
				} else if (QUENENAME == null || handler == null) {
					return;
				}
				if (address_id == null) {
					Toast.makeText(context, "address_id==null", Toast.LENGTH_SHORT).show();
					return;
				} else {
					SharedPreferences sp = context.getSharedPreferences(
							"config", Context.MODE_PRIVATE);
					String time = System.currentTimeMillis() + "";
					FEHttpRequest.PostJson(QUENENAME, "delete_addr", handler,
							Fields.cache_expire_sec_0, Fields.appUrl,
							"module", "address", "action", "delete",
							"appid", Fields.appid, "app_signature",
							FEString.stringMD5(sp.getString("secret", "")
									+ Fields.app_secret + time),
							"app_ts", time, "access_token",
							sp.getString("id", ""), "address_id",
							address_id);
				}
			}
		});
		// Stores the shown dialog for the button listeners, which can only run after show returns.
		dialog = builder.show();
	}

}
