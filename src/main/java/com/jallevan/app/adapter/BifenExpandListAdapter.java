/*
 * Turns a list of row maps, each holding a main guess as a JSON string and optionally a JSON array
 * of child guesses, into the groups and children of an ExpandableListView. setDatas must run
 * before the list is drawn: it copies each valid row into group and builds a matching entry in
 * child at the same index, adding per-option title and result keys to the row map itself.
 * getGroupView and getChildView read only those two lists and inflate fresh views on every call. A
 * toggle button on each group plays a rotation, then expands or collapses the group and stores the
 * new state under "isPressed" in the row map; a failure while parsing empties both lists.
 */
package com.jallevan.app.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.JingCaiXQActivity;
import com.jallevan.app.activity.MainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;

public class BifenExpandListAdapter extends BaseExpandableListAdapter {
    /**
     * Scratch holders, overwritten for every row while setDatas parses; they carry nothing between
     * calls.
     */
    JSONObject jsonObj;
    JSONArray ja;

    String str_lst_child_guess = "";
    String str_obj_main_guess = "";
    /**
     * Shared by the main-guess parse and the child-guess parse, so after each child entry they
     * hold that entry's values, not the row's.
     */
    int option_count_int = 0;
    int win_option_int = 0;

    /**
     * Holds the caller's own map objects, not copies, so keys put here are visible in the caller's
     * list too.
     */
    List<HashMap<String, String>> group = new ArrayList<HashMap<String, String>>();
    /**
     * child.get(i) belongs to group.get(i); a list holding one empty map marks a row that has no
     * child guesses at all.
     */
    List<List<HashMap<String, String>>> child = new ArrayList<List<HashMap<String, String>>>();
    HashMap<String, String> map_list_child = new HashMap<String, String>();
    /**
     * Reassigned by setDatas, getGroupView and the click callbacks, so no method may assume it
     * still points at the row it last used; the click handler re-reads it by position.
     */
    HashMap<String, String> map_main_guess = new HashMap<String, String>();
    MainActivity activity;
    ExpandableListView expandList;

    /**
     * Data arrives only through setDatas; until then both lists are empty and the adapter reports
     * zero groups.
     */
    public BifenExpandListAdapter(MainActivity main, ArrayList<HashMap<String, String>> global_arr, ExpandableListView global_list) {
        activity = main;
        expandList = global_list;

    }

    /**
     * Does not notify the list itself, so the caller has to refresh the view after calling it.
     */
    public void setDatas(ArrayList<HashMap<String, String>> global_arr) {
        String child_win = "";
        String option_count = "", option_title = "", option_id = "", win_option = "";
        String guess_id = "";
        try {
            group.clear();
            child.clear();
            for (int i = 0; i < global_arr.size(); i++) {
                // Collapsing by index keeps a new row from inheriting an expanded state left at
                // the same position by the previous data.
                expandList.collapseGroup(i);
                map_main_guess = global_arr.get(i);
                str_obj_main_guess = map_main_guess.get("obj_main_guess");
                // A missing or malformed obj_main_guess throws here and lands in the catch, which
                // empties the whole list, not just this row.
                jsonObj = new JSONObject(str_obj_main_guess);


                win_option = FEJson.GetStringDefault(jsonObj, "none", "win_option");
                option_count = FEJson.GetStringDefault(jsonObj, "none", "option_count");
                guess_id = FEJson.GetStringDefault(jsonObj, "none", "guess_id");
                // Missing fields default to "none", which is not a number: that row is skipped,
                // and the rows around it still show.
                if (!isNum(option_count) || !isNum(win_option)) {
                    continue;
                }
                option_count_int = Integer.parseInt(option_count);
                win_option_int = Integer.parseInt(win_option);
                // These keys are written into the caller's own map. getGroupView parses
                // option_count_int, so it is written even when there are no options.
                map_main_guess.put("option_count_int", option_count_int + "");
                // Option numbers run from 1; a count of 0 or less adds no option keys. Example:
                // win_option 2 with 3 options gives blank, "赢", blank.
                for (int jj = 1; jj <= option_count_int; jj++) {
                    option_title = FEJson.GetStringDefault(jsonObj, "none", "option_title_" + jj);
                    option_id = FEJson.GetStringDefault(jsonObj, "none", "option_id_" + jj);

                    if (win_option_int == jj) {
                        child_win = "赢";
                    } else if (win_option_int == 0) {
                        child_win = "都不正确";
                    } else if (win_option_int == -1) {
                        child_win = "竞猜取消";
                    } else {
                        child_win = "  ";
                    }

                    // The none-correct and cancelled labels stay only on option 1, so the result
                    // is printed once per row. Example: win_option -1 with 3 options gives "竞猜取消",
                    // "", "".
                    if (jj != 1) {
                        if (TextUtils.equals("竞猜取消", child_win)) {
                            child_win = "";
                        }

                        if (TextUtils.equals("都不正确", child_win)) {
                            child_win = "";
                        }
                    }

                    map_main_guess.put("child_title" + jj, option_title);
                    map_main_guess.put("child_win" + jj, child_win);

                }
                group.add(map_main_guess);
                String str_lst_child_guess = map_main_guess.get("lst_child_guess");
                ArrayList<HashMap<String, String>> childitem = new ArrayList<HashMap<String, String>>();

                // A null key means no child guesses; the single empty map is later read as "no
                // children" by getGroupView and getChildView.
                if (str_lst_child_guess == null) {
                    childitem.add(new HashMap<String, String>());
                } else {
                    ja = new JSONArray(str_lst_child_guess);

                    // Each array entry adds one child row per option, not one per entry: an entry
                    // with 3 options adds 3 children. An entry with an empty array adds none,
                    // leaving an empty list.
                    for (int j = 0; j < ja.length(); j++) {
                        JSONObject jo = ja.getJSONObject(j);

                        win_option = FEJson.GetStringDefault(jo, "none", "win_option");
                        option_count = FEJson.GetStringDefault(jo, "none", "option_count");
                        guess_id = FEJson.GetStringDefault(jo, "none", "guess_id");
                        if (!isNum(option_count) || !isNum(win_option)) {
                            continue;
                        }
                        option_count_int = Integer.parseInt(option_count);
                        win_option_int = Integer.parseInt(win_option);

                        map_list_child = new HashMap<String, String>();
                        for (int jj = 1; jj <= option_count_int; jj++) {
                            option_title = FEJson.GetStringDefault(jo, "none", "option_title_" + jj);
                            option_id = FEJson.GetStringDefault(jo, "none", "option_id_" + jj);


                            if (win_option_int == jj) {
                                child_win = "赢";
                            } else if (win_option_int == 0) {
                                child_win = "都不正确";
                            } else if (win_option_int == -1) {
                                child_win = "竞猜取消";
                            } else {
                                child_win = "  ";
                            }

                            if (jj != 1) {
                                if (TextUtils.equals("竞猜取消", child_win)) {
                                    child_win = "";
                                }

                                if (TextUtils.equals("都不正确", child_win)) {
                                    child_win = "";
                                }
                            }

                            map_list_child = new HashMap<String, String>();
                            map_list_child.put("option_count", option_count);
                            map_list_child.put("child_title", option_title);
                            map_list_child.put("child_win", child_win);
                            // Children carry the parent row's game_id, so tapping any child opens
                            // the same detail screen as its row.
                            map_list_child.put("game_id", map_main_guess.get("game_id"));
                            childitem.add(map_list_child);
                        }
                    }
                }

                child.add(childitem);
            }
        } catch (Throwable e) {
            // Some row maps may already hold the keys added above, but both lists are cleared so
            // the adapter never shows a half-parsed set.
            CrashReport.postCatchedException(e);
            group.clear();
            child.clear();
        }
    }


    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A row without child guesses still reports 1 here because of the placeholder map;
        // getChildView hides that view.
        return child.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; with hasStableIds false the list does not use them to keep
        // track of rows across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        try {
            // With no activity there is no inflater, so the recycled view, which may be null, is
            // handed back unchanged.
            if (null == activity) {
                return convertView;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        map_main_guess = group.get(groupPosition);

        // A new view is inflated on every call and convertView is ignored, so option rows added to
        // linear_textviews never pile up from an earlier group.
        convertView = activity.getLayoutInflater().inflate(R.layout.global_list, null);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView start_time = (TextView) convertView.findViewById(R.id.start_time);   //时间
        TextView round = (TextView) convertView.findViewById(R.id.round);  // BO
        TextView none_btn = (TextView) convertView.findViewById(R.id.none_btn);
        TextView start_day = (TextView) convertView.findViewById(R.id.start_day);  //日期
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.category_logo);
        final ImageView iv_up_down = (ImageView) convertView.findViewById(R.id.iv_up_down);
        final LinearLayout show_btn = (LinearLayout) convertView.findViewById(R.id.show_btn);
        final LinearLayout linear_textviews = (LinearLayout) convertView.findViewById(R.id.linear_textviews);

        // setDatas writes option_count_int for every row it adds to group, so this parse succeeds
        // for all groups it built.
        int max = Integer.parseInt(map_main_guess.get("option_count_int"));
        for (int i = 1; i <= max; i++) {
            LinearLayout mLlParent = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.global_option_list, null);
            TextView option_title = (TextView) mLlParent.findViewById(R.id.option_title);
            TextView option_win = (TextView) mLlParent.findViewById(R.id.option_win);
            TextView tv_gray_line = (TextView) mLlParent.findViewById(R.id.tv_gray_line);

            option_title.setText(map_main_guess.get("child_title" + i));
            option_win.setText(map_main_guess.get("child_win" + i));
            // Only the last option hides its separator. Example: with 3 options, lines show under
            // options 1 and 2 but not 3.
            if (i == Integer.parseInt(map_main_guess.get("option_count_int"))) {
                tv_gray_line.setVisibility(View.GONE); // 灰色的分割线，，判断当前长度，除去最后一个，都有灰色的分割线，，
            }

            linear_textviews.addView(mLlParent);
        }


        title.setText(map_main_guess.get("title"));
        start_time.setText(map_main_guess.get("start_time"));
        round.setText("BO " + map_main_guess.get("round"));
        start_day.setText(map_main_guess.get("start_day"));
        title.setText(map_main_guess.get("title"));
        getImage(map_main_guess.get("category_logo"), imageView);

        // A missing isPressed value is not "no", so it takes the open icon; both branches show the
        // toggle and hide none_btn, and only the icon differs.
        if (TextUtils.equals(map_main_guess.get("isPressed"), "no")) {
            show_btn.setVisibility(View.VISIBLE);
            iv_up_down.setImageResource(R.mipmap.down);
            none_btn.setVisibility(View.GONE);
        } else {
            show_btn.setVisibility(View.VISIBLE);
            iv_up_down.setImageResource(R.mipmap.open);
            none_btn.setVisibility(View.GONE);
        }


        // The callback captures the position, not the map, and re-reads the row on each tap
        // because the shared field may point elsewhere by then.
        show_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandList != null) {
                    Log.d("logd", "map_main_guess.get(\"isPressed\") = " + map_main_guess.get("isPressed"));
                    map_main_guess = group.get(groupPosition);
                    // A row whose isPressed is missing takes the collapse branch first: the first
                    // tap collapses and stores "no", and the second tap expands.
                    if (TextUtils.equals(map_main_guess.get("isPressed"), "no")) {
                        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  //旋转动画
                        // The rotated button stays turned after 150 ms, and the group only changes
                        // once the animation has ended.
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setDuration(150);    //持续时间
                        show_btn.startAnimation(rotateAnimation);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                Log.d("logd", "start");
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Log.d("logd", "end");
                                expandList.expandGroup(groupPosition);
                                map_main_guess = group.get(groupPosition);
                                // Stored in the row map so the next getGroupView call draws the
                                // matching icon for this row.
                                map_main_guess.put("isPressed", "yes");
                                group.remove(groupPosition);
                                group.add(groupPosition, map_main_guess);

                                iv_up_down.setImageResource(R.mipmap.open);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                Log.d("logd", "repeat");
                            }
                        });
                    } else {
                        // Turns the opposite way from the expand branch, so the open and close
                        // animations mirror each other.
                        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);  //旋转动画
                        rotateAnimation.setFillAfter(true);
                        rotateAnimation.setDuration(150);  //持续时间
                        show_btn.startAnimation(rotateAnimation);
                        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                Log.d("logd", "start");
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Log.d("logd", "end");
                                expandList.collapseGroup(groupPosition);
                                map_main_guess = group.get(groupPosition);
                                // Setting "no" sends the next tap to the expand branch above.
                                map_main_guess.put("isPressed", "no");
                                group.remove(groupPosition);
                                group.add(groupPosition, map_main_guess);
                                iv_up_down.setImageResource(R.mipmap.down);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                Log.d("logd", "repeat");
                            }
                        });
                    }
                }

            }
        });
        // Runs after the isPressed branch so that it overrides it: a row with no children, or only
        // the placeholder, shows none_btn instead of the toggle.
        if (child.get(groupPosition).isEmpty() || child.get(groupPosition).get(0).size() == 0) {
            show_btn.setVisibility(View.GONE);
            none_btn.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        // Inflated fresh on every call, like the group views, so no state is carried over from a
        // recycled view.
        View view = activity.getLayoutInflater().inflate(R.layout.global_child_list, null);
        // The placeholder map draws as a hidden view, and the group is collapsed again so it
        // cannot stay open with nothing to show.
        if (child.get(groupPosition).get(childPosition).size() == 0) {
            view.setVisibility(View.GONE);
            expandList.collapseGroup(groupPosition);
        } else {
            TextView child_title = (TextView) view.findViewById(R.id.child_title);
            TextView child_win = (TextView) view.findViewById(R.id.child_win);
            child_title.setText(child.get(groupPosition).get(childPosition).get("child_title"));
            child_win.setText(child.get(groupPosition).get(childPosition).get("child_win"));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentDetail = null;
                    // The click opens the detail screen for the parent row's game_id, copied into
                    // each child by setDatas.
                    if (activity != null) {
                        intentDetail = new Intent(activity, JingCaiXQActivity.class);
                        intentDetail.putExtra("game_id", child.get(groupPosition).get(childPosition).get("game_id"));
                        activity.startActivity(intentDetail);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * True only when the whole string parses as an int; null, "none", surrounding spaces or a
     * value beyond the int range all give false.
     */
    private boolean isNum(String str) {
        boolean num = false;
        try {
            Integer.valueOf(str).intValue();
            num = true;
        } catch (Exception e) {

        }
        return num;
    }

    /**
     * The logo shows while loading, on failure and for an empty address; images are cached in
     * memory and on disk, and RGB_565 uses two bytes per pixel instead of four.
     */
    private void getImage(String httpurl, ImageView iv) {
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.new_logo)  // 在ImageView加载过程中显示图片
                .showImageOnFail(R.mipmap.new_logo)    // image加载失败
                .showImageForEmptyUri(R.mipmap.new_logo)  // image连接地址为空时
                .cacheInMemory(true)    // 加载图片时会在内存中加载缓存
                .cacheOnDisk(true)  // 加载图片时会在磁盘中加载缓存
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(httpurl, iv, option); //图片地址 ，控件 ，属性
    }
}
