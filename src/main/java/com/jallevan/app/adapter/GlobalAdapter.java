/*
 * Binds each quiz row from a list of string maps: the title, day, time, round label and logo, plus
 * a nested list of main options and an expandable nested list of child options. Both nested lists
 * are built in getView from JSON strings in the row map and handed to GlobalOptionAdapter and
 * GlobalChildAdapter. A click on the arrow button writes "isPressed" back into that row's map and
 * animates the child list open or closed. The next bind restores the expanded or collapsed state
 * from that flag.
 */
package com.jallevan.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;

/**
 * 竞猜主选项的Adapeter
 */
public class GlobalAdapter extends BaseAdapter {
	Activity activity;
	/**
	 * The rows passed in are not copied; the click handler writes "isPressed" into these same
	 * maps.
	 */
	ArrayList<HashMap<String, String>> global_arr ;
	/**
	 * Current row map, reassigned by each getView and by the click handler; getView reads every
	 * field of the row through it.
	 */
	HashMap<String, String> global_hm = new HashMap<String, String>();
	//子选项列表的可见状态
	int child_visible;

	public GlobalAdapter(Activity activity,ArrayList<HashMap<String, String>> global_arr){
		this.activity = activity;
		this.global_arr = global_arr;
	}

	@Override
	public int getCount() {
		return global_arr.size();
	}

	@Override
	public Object getItem(int position) {
		return global_arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh = null;
		// A fresh row is inflated and its views looked up only when the list has no recycled view
		// to hand over; otherwise the holder comes from the view tag.
		if(view == null){
			view = activity.getLayoutInflater().inflate(R.layout.global_list, null);
			vh = new ViewHolder();

			vh.category_logo = (ImageView)view.findViewById(R.id.category_logo);
			vh.title = (TextView)view.findViewById(R.id.title);
			vh.start_day = (TextView) view.findViewById(R.id.start_day);
			vh.start_time = (TextView)view.findViewById(R.id.start_time);
			vh.round = (TextView)view.findViewById(R.id.round);
			vh.option_list = (ListView)view.findViewById(R.id.option_list);
			vh.option_child_list = (ListView)view.findViewById(R.id.option_child_list);

			//下拉列表的线性布局
			vh.show_btn = (LinearLayout)view.findViewById(R.id.show_btn);
			vh.none_btn = (TextView)view.findViewById(R.id.none_btn);
			vh.tv_no_more  = (TextView)view.findViewById(R.id.tv_no_more);
			vh.iv_up_down  = (ImageView)view.findViewById(R.id.iv_up_down);

			vh.option_child_list.setVisibility(View.GONE);
			// The nested lists are made non-clickable and non-focusable so they don't take focus
			// or touches from the enclosing row.
			vh.option_list.setClickable(false);
			vh.option_list.setFocusable(false);
			vh.option_child_list.setClickable(false);
			vh.option_child_list.setFocusable(false);

			view.setTag(vh);
		}else{
			vh = (ViewHolder)view.getTag();
		}
		global_hm = global_arr.get(position);

		// The row position is stored on the button so the handler reads the index of the row it
		// was bound to.
		vh.show_btn.setTag(position);
		//点击展开按钮时使用的viewholder
		final ViewHolder holder = vh;
		vh.show_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				int position = Integer.parseInt(view.getTag().toString());
				// Only rows carrying lst_child_guess react to the button.
				if(global_arr.get(position).get("lst_child_guess") != null){
					switch(id){
						case R.id.show_btn:
							//倒三角下拉按钮
							child_visible = holder.option_child_list.getVisibility();
							// The toggle direction follows the child list's visibility at click
							// time, not the stored flag.
							switch(child_visible){
								case View.GONE:
									global_hm = global_arr.get(position);
									global_hm.put("isPressed", "yes");
									global_arr.remove(position);
									// Removing the map and re-adding it at the same index leaves
									// the same map in the same place; only the put of "isPressed"
									// changes the data.
									global_arr.add(position, global_hm);
									// Turns the arrow button half a turn about its centre over 300
									// ms; fillAfter keeps it turned once the animation ends.
									RotateAnimation openAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									openAnimation.setFillAfter(true);
									openAnimation.setDuration(300);
									holder.show_btn.startAnimation(openAnimation);
									openAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											// The child list appears only after the rotation
											// finishes.
											holder.option_child_list.setVisibility(View.VISIBLE);
										}
									});
									break;
								case View.VISIBLE:
									global_hm = global_arr.get(position);
									global_hm.put("isPressed", "no");
									global_arr.remove(position);
									global_arr.add(position, global_hm);
									// Closing runs from 180 to 360 degrees, which leaves the arrow
									// upright again.
									RotateAnimation closeAnimation = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									closeAnimation.setFillAfter(true);
									closeAnimation.setDuration(300);
									holder.show_btn.startAnimation(closeAnimation);
									closeAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											holder.option_child_list.setVisibility(View.GONE);
										}
									});
									break;
							}
							break;
					}
				}
			}
		});
		
		vh.title.setText(global_hm.get("title"));
		vh.start_day.setText(global_hm.get("start_day"));
		vh.start_time.setText(global_hm.get("start_time"));
		// For example, a round value of "3" shows as "BO 3".
		vh.round.setText("BO " + global_hm.get("round"));
		//获取条目的图片
		String logo_url = global_hm.get("category_logo");
		getImage(logo_url, vh.category_logo);
		
		
		String obj_main_guess_str = global_hm.get("obj_main_guess");
		String lst_child_guess_str = global_hm.get("lst_child_guess");
		JSONObject main_obj = null;
		try {
			// If obj_main_guess is missing or does not parse, main_obj stays null and the row
			// shows without its main options.
			main_obj = new JSONObject(obj_main_guess_str);
		} catch (JSONException | NullPointerException e1) {
			// Clears any adapter left on a recycled view when the main options can't be parsed.
			vh.option_list.setAdapter(null);
		}
		//如果有子选项就显示展开按钮
		if (lst_child_guess_str != null){
			ArrayList<HashMap<String, String>> global_child_arr;
			JSONArray child_obj;
			try{
				global_child_arr	= new ArrayList<HashMap<String, String>>();
				child_obj = new JSONArray(lst_child_guess_str);
			}catch(JSONException e){
				// If the child JSON can't be parsed, the row is returned without setting the
				// button, placeholder or child list.
				return view;
			}
			
			try{
				// Drops any rotation kept on a recycled view; the arrow image set below shows the
				// state instead.
				vh.show_btn.clearAnimation();
				// Rows with child options must carry "isPressed". A value of "no" shows them
				// collapsed with the down arrow; any other value shows them expanded.
				if(global_hm.get("isPressed").equals("no")){
					vh.show_btn.setVisibility(View.VISIBLE);
					vh.iv_up_down.setImageResource(R.mipmap.down);
					vh.none_btn.setVisibility(View.GONE);
					vh.option_child_list.setVisibility(View.GONE);
				}else{
					vh.show_btn.setVisibility(View.VISIBLE);
					vh.iv_up_down.setImageResource(R.mipmap.open);
					vh.none_btn.setVisibility(View.GONE);
					vh.option_child_list.setVisibility(View.VISIBLE);
				}
				
				for(int i = 0 ; i<child_obj.length() ; i++){
					JSONObject global_child = child_obj.getJSONObject(i);
					
						// FEJson.GetStringDefault is given "none" as its default value. If either
						// value fails FEString.isFine, the row is returned before the child
						// adapter is set.
						String win_child_str = FEJson.GetStringDefault(global_child, "none", "win_option");
						String child_count_str = FEJson.GetStringDefault(global_child, "none", "option_count");
						if(!FEString.isFine(win_child_str)|| !FEString.isFine(child_count_str)){
							return view;
						}
						int win_child = Integer.parseInt(win_child_str);
						int child_count = Integer.parseInt(child_count_str);
						// Option keys are 1-based: option_title_1 through option_title_N, where N
						// is option_count.
						for(int j = 1; j <= child_count; j++){
							String child_title = FEJson.GetStringDefault(global_child, "none", "option_title_" + j);
							String child_win;
							// Each child's label comes from its win_option. With a value of 2,
							// option 2 gets "赢" and the others get "  ". A value of 0 gives "都不正确"
							// and -1 gives "竞猜取消".
							if(win_child == j){
								child_win = "赢";
							}else if(win_child == 0){
								child_win = "都不正确";
							}else if(win_child == -1){
								child_win = "竞猜取消";
							}else{
								child_win = "  ";
							}
							// An option without its title is left out of the child list.
							if(child_title.equals("none")){
								//如果子选项为空就不存数据到集合
								continue;
							}else {
								HashMap<String,String> child_hm = new HashMap<String,String>();
								child_hm.put("child_title", child_title);
								// The "都不正确" and "竞猜取消" labels stay on the first option only. For
								// example, with win_option 0 and three options, the labels read
								// "都不正确", "", "".
								if(j != 1 ){
									if(TextUtils.equals("竞猜取消",child_win)){
										child_win = "";
									}
									if(TextUtils.equals("都不正确",child_win)){
										child_win = "";
									}

								}
								child_hm.put("child_win", child_win);
								// Every child entry carries the row's game_id so a click on it can
								// open that game.
								child_hm.put("game_id", global_hm.get("game_id"));
								global_child_arr.add(child_hm);
							}
						}
				}
				// A new child adapter is built on each bind from the freshly parsed entries.
				GlobalChildAdapter goa = new GlobalChildAdapter(activity,global_child_arr);
				vh.option_child_list.setAdapter(goa);	
			}catch (JSONException e){
				return view;
			}
		
			}else{
				
				vh.show_btn.setVisibility(View.GONE);
				vh.none_btn.setVisibility(View.VISIBLE);
				vh.option_child_list.setVisibility(View.GONE);
			}
		
		// Main options are built only when obj_main_guess parsed into an object.
		if(main_obj != null ){
			//如果obj对象不为空就执行代码
			try{
				ArrayList<HashMap<String, String>> global_option_arr = new ArrayList<HashMap<String, String>>();
					String win_option_str = FEJson.GetStringDefault(main_obj, "none", "win_option");
					String option_count_str = FEJson.GetStringDefault(main_obj, "none", "option_count");
					// If win_option or option_count fails FEString.isFine, the row returns before
					// a main option adapter is set.
					if(!FEString.isFine(win_option_str)|| !FEString.isFine(option_count_str)){
						return view;
					}
					int win_option = Integer.parseInt(win_option_str);
					int option_count = Integer.parseInt(option_count_str);
					for(int i = 1 ; i <= option_count ;i++){
						String option_title = FEJson.GetStringDefault(main_obj, "none", "option_title_" + i);
						// Unlike the child options, one missing main title stops the build
						// entirely, so no main option adapter is set for this bind.
						if(option_title.equals("none")){
							//如果主选项有none值就不存入集合
							return view;
						}else {
							//如果所有的值都不为none就存到集合里
							HashMap<String,String> option_hm = new HashMap<String,String>();
							option_hm.put("option_title", option_title);
							option_hm.put("game_id", global_hm.get("game_id"));
							global_option_arr.add(option_hm);
						}
					}
					// The winning index is passed along so GlobalOptionAdapter can mark the
					// matching row.
					GlobalOptionAdapter goa = new GlobalOptionAdapter(activity,global_option_arr,win_option);
					vh.option_list.setAdapter(goa);

			}catch (Exception e){

			}
		}
		
		
		return view;
	}
	class ViewHolder{
		ImageView iv_up_down;
		ImageView category_logo;
		TextView title;
		TextView start_day;
		TextView start_time;
		TextView round;
		ListView  option_list;//主选项
		ListView option_child_list;//子集选项
		LinearLayout show_btn;
		TextView none_btn;
		TextView tv_no_more;
		

	}

	/**
	 * 加载图片
	 * @param httpurl 服务器图片的完整路径
	 * @param iv
	 */
	private void getImage(String httpurl, ImageView iv) {
		// new_logo is shown while loading, on failure and for an empty URL. Images are cached in
		// memory and on disk, and RGB_565 uses two bytes per pixel.
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.new_logo)
				.showImageOnFail(R.mipmap.new_logo)
				.showImageForEmptyUri(R.mipmap.new_logo)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(httpurl, iv, option);
	}

	
	

}
