/*
 * Fills the rows of a list of bet options from a JSON array, one JSON object per row, in one of
 * two layouts picked once by the type string ("1" or "2") given at construction. getView inflates
 * a row and looks up its views into a ViewHolder the first time, then reuses that holder from the
 * view's tag. It hands the position to danxiang_list or guoguan_list, which copy the option's
 * fields into the views. The constructor first scans every option, and the flag it sets decides
 * whether rows with status "30" get a status label during binding.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallevan.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;

public class GuessAdapter extends BaseAdapter {

    /**
     * Values matched against type in getView; HistoryAdapter passes "1" or "2" when it builds this
     * adapter.
     */
    private static final String DANXIANG = "1";
    private static final String GUOGUAN = "2";
    Context context;
    JSONArray lst_option;
    String type;
    /**
     * Set true when at least one option's status is "50", "60" or "70", and only then does a
     * status "30" row show its in-progress label. It is computed once in the constructor, so later
     * changes to lst_option do not update it.
     */
    private boolean statusChange = false;

    public GuessAdapter(Context context, JSONArray lst_option, String type) {
        this.context = context;
        this.lst_option = lst_option;
        this.type = type;
        // Each option's status is checked once. A JSONException on any entry ends the scan early
        // and keeps the flag as found so far: statuses ["30","60"] give true, while ["30","40"]
        // give false.
        if(lst_option.length() > 0){
            try {
                for (int i =0;i<lst_option.length();i++){
                    JSONObject lst_optionJSON = lst_option.getJSONObject(i);
                    String status = FEJson.GetStringDefault(lst_optionJSON, "none", "status");
                    Log.d("logd", "status0 = " + status);
                    if(TextUtils.equals(status, "50") || TextUtils.equals(status, "60")|| TextUtils.equals(status, "70") ){
                        statusChange = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return lst_option.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the entry at position is missing or is not a JSON
        // object.
        JSONObject object = null;
        try {
            object = lst_option.getJSONObject(position);
        } catch (JSONException e) {
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since options carry no stable id of their own here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated with this adapter's layout, and its views are looked up once into
        // a ViewHolder stored as the tag. Because type is fixed for the adapter's life, every
        // recycled convertView has the same layout, so casting its tag back to ViewHolder matches
        // the fields the bind methods expect.
        if (convertView == null) {
            switch (type) {
                case DANXIANG:
                    convertView = LayoutInflater.from(context).inflate(R.layout.order_son_list, null);
                    holder = danxiang_init(convertView);
                    convertView.setTag(holder);
                    break;
                case GUOGUAN:
                    convertView = LayoutInflater.from(context).inflate(R.layout.guoguan_order_son_list, null);
                    holder = guoguan_init(convertView);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding runs on every call, for new and recycled rows alike, so the row's text is
        // rewritten from the JSON at the current position.
        switch (type) {
            case DANXIANG:
                danxiang_list(position, holder);
                break;
            case GUOGUAN:
                guoguan_list(position, holder);
                break;
        }
        return convertView;
    }

    /**
     * Looks up seven views, including the amount and win views that the other layout does not
     * provide.
     */
    private ViewHolder danxiang_init(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.guess_amount = (TextView) convertView.findViewById(R.id.guess_amount);
        holder.guess_win = (TextView) convertView.findViewById(R.id.guess_win);
        holder.guess_option_odds = (TextView) convertView.findViewById(R.id.guess_option_odds);
        holder.guess_option_title = (TextView) convertView.findViewById(R.id.guess_option_title);
        holder.guess_time = (TextView) convertView.findViewById(R.id.guess_time);
        holder.guess_title = (TextView) convertView.findViewById(R.id.guess_title);
        holder.guess_option_status = (TextView) convertView.findViewById(R.id.guess_option_status);
        return holder;
    }

    /**
     * Fills only five fields, so guess_win and guess_amount stay null in this holder; guoguan_list
     * never touches them.
     */
    private ViewHolder guoguan_init(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.guess_option_title = (TextView) convertView.findViewById(R.id.guess_option_title);
        holder.guess_time = (TextView) convertView.findViewById(R.id.guess_time);
        holder.guess_title = (TextView) convertView.findViewById(R.id.guess_title);
        holder.guess_option_status = (TextView) convertView.findViewById(R.id.guess_option_status);
        holder.guess_option_odds = (TextView) convertView.findViewById(R.id.guess_option_odds);
        return holder;
    }

    /**
     * Copies one option into a row. The views are written only when status, start time and guess
     * title all pass FEString.isFine. Otherwise nothing is set, and a reused row keeps whatever it
     * showed before.
     */
    private void guoguan_list(int position, ViewHolder holder) {
        try {
            JSONObject lst_optionJSON = lst_option.getJSONObject(position);
            if (lst_optionJSON != null) {
                String status = FEJson.GetStringDefault(lst_optionJSON, "none", "status");
                String guess_option_title = FEJson.GetStringDefault(lst_optionJSON, "none", "guess_option_title");
                String guess_time = FEJson.GetStringDefault(lst_optionJSON, "none", "start_time");
                String guess_title = FEJson.GetStringDefault(lst_optionJSON, "none", "guess_title");
                String guess_option_odds = FEJson.GetStringDefault(lst_optionJSON, "none", "guess_option_odds");
                if (FEString.isFine(status) && FEString.isFine(guess_time) && FEString.isFine(guess_title)) {
                    holder.guess_option_title.setText(guess_option_title);
                    holder.guess_time.setText(guess_time);
                    holder.guess_title.setText(guess_title);
                    // The odds are shown with a multiplication sign in front, so "2.5" becomes "×
                    // 2.5".
                    holder.guess_option_odds.setText("× " + guess_option_odds);
                    // Status "50" shows grey "取消", "60" shows red "赢" and "70" shows dark "输". Any
                    // other status leaves the status view hidden, as a recycled row is reset here.
                    holder.guess_option_status.setVisibility(View.GONE);
                    if (status.equals("50")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#8c8c8c"));
                        holder.guess_option_status.setText("取消");
                    } else if (status.equals("60")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#FF0000"));
                        holder.guess_option_status.setText("赢");
                    } else if (status.equals("70")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#232323"));
                        holder.guess_option_status.setText("输");
                    }
                    // This check runs after the 50/60/70 branch, and since "30" matches none of
                    // those, the two never compete for the status view. Without the flag, a "30"
                    // row keeps the view hidden.
                    if(statusChange){
                        if(status.equals("30")){
                            holder.guess_option_status.setVisibility(View.VISIBLE);
                            holder.guess_option_status.setTextColor(Color.parseColor("#8c8c8c"));
                            holder.guess_option_status.setText("进行中");
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Same flow as guoguan_list for the other layout, with amount and win added and all seven
     * values required to pass the check before anything is written.
     */
    private void danxiang_list(int position, ViewHolder holder) {
        try {
            JSONObject lst_optionJSON = lst_option.getJSONObject(position);
            if (lst_optionJSON != null) {
                String status = FEJson.GetStringDefault(lst_optionJSON, "none", "status");
                String amount = FEJson.GetStringDefault(lst_optionJSON, "none", "amount");
                // The "× " prefix is added before the check below, so FEString.isFine sees the
                // prefixed string rather than the raw odds.
                String guess_option_odds = "× " + FEJson.GetStringDefault(lst_optionJSON, "none", "guess_option_odds");
                String guess_option_title = FEJson.GetStringDefault(lst_optionJSON, "none", "guess_option_title");
                String start_time = FEJson.GetStringDefault(lst_optionJSON, "none", "start_time");
                String guess_title = FEJson.GetStringDefault(lst_optionJSON, "none", "guess_title");
                String win = FEJson.GetStringDefault(lst_optionJSON, "none", "win");
                if (FEString.isFine(status) && FEString.isFine(amount) && FEString.isFine(guess_option_odds)
                        && FEString.isFine(guess_option_title) && FEString.isFine(guess_title) && FEString.isFine(start_time)
                        && FEString.isFine(win)) {
                    holder.guess_amount.setText(amount);
                    holder.guess_option_title.setText(guess_option_title);
                    holder.guess_option_odds.setText(guess_option_odds);
                    holder.guess_time.setText(start_time);
                    holder.guess_title.setText(guess_title);
                    holder.guess_win.setText(win);
                    // The view is hidden first, so a recycled row that last showed a label loses
                    // it when this option's status is none of "50", "60" or "70", or is a "30"
                    // without the flag.
                    holder.guess_option_status.setVisibility(View.GONE);
                    if (status.equals("50")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#8c8c8c"));
                        holder.guess_option_status.setText("取消");
                    } else if (status.equals("60")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#FF0000"));
                        holder.guess_option_status.setText("赢");
                    } else if (status.equals("70")) {
                        holder.guess_option_status.setVisibility(View.VISIBLE);
                        holder.guess_option_status.setTextColor(Color.parseColor("#232323"));
                        holder.guess_option_status.setText("输");
                    }
                    if(statusChange){
                        if(status.equals("30")){
                            holder.guess_option_status.setVisibility(View.VISIBLE);
                            holder.guess_option_status.setTextColor(Color.parseColor("#8c8c8c"));
                            holder.guess_option_status.setText("进行中");
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * View references for one row: danxiang_init fills all seven, guoguan_init fills five.
     */
    class ViewHolder {
        TextView guess_option_title;
        TextView guess_option_status;
        TextView guess_option_odds;
        TextView guess_time;
        TextView guess_title;
        TextView guess_win;
        TextView guess_amount;
    }
}
