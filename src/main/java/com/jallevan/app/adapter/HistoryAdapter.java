/*
 * Shows a list of orders, each a JSON object, and every row carries its own nested ListView of
 * that order's bet options. getView picks a layout per row from the order's "type": "1" uses one
 * layout and any other non-empty value the other. It then fills the order fields and gives the
 * nested list a GuessAdapter over "lst_option" with the matching type "1" or "2".
 * setListViewHeightBasedOnChildren then stretches each nested list to the summed height of its
 * items, so every option shows inside the outer row. Rows are inflated fresh on every call rather
 * than reused from convertView.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevan.app.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;

public class HistoryAdapter extends BaseAdapter {


    Context context;

    /**
     * The adapter reads this list directly on every getCount and getView; it keeps the caller's
     * list rather than its own.
     */
    List<JSONObject> http_json;


    public HistoryAdapter(Context context, List<JSONObject> http_json) {
        this.context = context;
        this.http_json = http_json;
    }

    @Override
    public int getCount() {
        return http_json.size();
    }

    @Override
    public Object getItem(int position) {
        return http_json.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the list is empty, a footer layout is returned in place of an order row.
        if(http_json.size() == 0){
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.history_footer, null);
        }else{
            String type = FEJson.GetStringDefault(http_json.get(position), "none", "type");
            if(!FEString.isFine(type)){
                // An order without a usable type shows as an empty row.
                convertView = new View(context);
            }else{
                ViewHolder holder;
                // convertView is ignored and a layout is inflated on each call, so a row never
                // reuses a view built for the other type, at the cost of inflating and measuring
                // every time it is shown.
                if(type.equals("1")){
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.hestory_list, null);
                    holder = danxiang_init(convertView);
                    convertView.setTag(holder);
                }else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.guoguan_history_list, null);
                    holder = guoguan_init(convertView);
                    convertView.setTag(holder);
                }
                Log.d("logd", "type = " + type);
                Log.d("logd", "pay_time = " + FEJson.GetStringDefault(http_json.get(position), "none", "pay_time"));
                if(type.equals("1")){
                    danxiang_list(position,holder);
                }else {
                    guoguan_list(position,holder);
                }
            }
        }

        return convertView;
    }

    /**
     * Takes the order views from the hestory_list layout. danxiang_list writes only the order id,
     * amounts, pay time and nested list of this holder.
     */
    private ViewHolder danxiang_init(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.listView = (ListView) convertView.findViewById(R.id.guess_list);
        holder.order_id = (TextView) convertView.findViewById(R.id.order_id);
        holder.order_amount = (TextView) convertView.findViewById(R.id.order_amount);
        holder.amount_win = (TextView) convertView.findViewById(R.id.amount_win);
        holder.pay_time = (TextView) convertView.findViewById(R.id.pay_time);
        holder.guess_amount = (TextView) convertView.findViewById(R.id.guoguan_guess_amount);
        holder.guess_win = (TextView) convertView.findViewById(R.id.guoguan_guess_win);
        holder.guess_option_odds = (TextView) convertView.findViewById(R.id.guoguan_guess_option_odds);
        return holder;
    }
    private ViewHolder guoguan_init(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.listView = (ListView) convertView.findViewById(R.id.guoguan_guess_list);
        holder.order_id = (TextView) convertView.findViewById(R.id.guoguan_order_id);
        holder.order_amount = (TextView) convertView.findViewById(R.id.guoguan_order_amount);
        holder.amount_win = (TextView) convertView.findViewById(R.id.guoguan_amount_win);
        holder.pay_time = (TextView) convertView.findViewById(R.id.guoguan_pay_time);
        holder.guess_amount = (TextView) convertView.findViewById(R.id.guoguan_guess_amount);
        holder.guess_win = (TextView) convertView.findViewById(R.id.guoguan_guess_win);
        holder.guess_option_odds = (TextView) convertView.findViewById(R.id.guoguan_guess_option_odds);
        return holder;
    }

    /**
     * Fills a row whose type is not "1". The order id gets the "订单号:" prefix. The views and nested
     * list are set only when order_id, pay_time, amount and amount_win pass FEString.isFine and
     * lst_option is present; otherwise the freshly inflated row keeps its layout's defaults.
     */
    private void guoguan_list( int position, ViewHolder holder) {
        JSONObject order = http_json.get(position);
        if (order != null) {
            String order_id = FEJson.GetStringDefault(order, "none", "order_id");
            String pay_time = FEJson.GetStringDefault(order, "none", "pay_time");
            String amount = FEJson.GetStringDefault(order, "none", "amount");
            String amount_win = FEJson.GetStringDefault(order, "none", "amount_win");
            // This reads the same "amount" key as the order amount above, so both views show one
            // value.
            String guess_amount = FEJson.GetStringDefault(order, "none", "amount");
            String guess_win = FEJson.GetStringDefault(order, "none", "win");
            String guess_option_odds = FEJson.GetStringDefault(order, "none", "total_guess_odds");
            JSONArray lst_option = FEJson.GetJSONArrayDefault(order, null, "lst_option");
            if (FEString.isFine(order_id) && FEString.isFine(pay_time) && FEString.isFine(amount) && FEString.isFine(amount_win)
                    && lst_option != null) {
                holder.order_id.setText("订单号:"+order_id);
                holder.order_amount.setText(amount);
                holder.amount_win.setText(amount_win);
                holder.pay_time.setText(pay_time);
                holder.guess_amount.setText(guess_amount);
                holder.guess_win.setText(guess_win);
                holder.guess_option_odds.setText("× "+guess_option_odds);
                // A new GuessAdapter is built on each bind. With type "2" it uses the option
                // layout without amount and win, and its constructor scans these options for
                // statuses 50, 60 and 70.
                holder.listView.setAdapter(new GuessAdapter(context, lst_option,"2"));
                setListViewHeightBasedOnChildren(holder.listView);
            }
        }
    }

    /**
     * Same checks as guoguan_list, without the guess amount, win and total odds views, and with
     * GuessAdapter type "1".
     */
    private void danxiang_list( int position, ViewHolder holder) {
        JSONObject order = http_json.get(position);
        String order_id = FEJson.GetStringDefault(order, "none", "order_id");
        String pay_time = FEJson.GetStringDefault(order, "none", "pay_time");
        String amount = FEJson.GetStringDefault(order, "none", "amount");
        String amount_win = FEJson.GetStringDefault(order, "none", "amount_win");
        JSONArray lst_option = FEJson.GetJSONArrayDefault(order, null, "lst_option");
        if (FEString.isFine(order_id) && FEString.isFine(pay_time) && FEString.isFine(amount) && FEString.isFine(amount_win)
                && lst_option != null) {
            holder.order_id.setText("订单号:"+order_id);
            holder.order_amount.setText(amount);
            holder.amount_win.setText(amount_win);
            holder.pay_time.setText(pay_time);

            holder.listView.setAdapter(new GuessAdapter(context, lst_option, "1"));
            setListViewHeightBasedOnChildren(holder.listView);
        }
    }
    /**
     * Sets a ListView's height to the sum of its item heights plus dividers, so it can sit inside
     * another list's row and show every item. Returns unchanged when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        android.widget.ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Each item is built by the adapter's getView with no convertView and then measured.
        // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between items: three items of 100 px with a 2 px divider give 300 + 2
        // × 2 = 304 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);

    }

    /**
     * Holds one row's views; both init methods fill all eight fields, looking them up by
     * differently named ids.
     */
    class ViewHolder {
        TextView order_id;
        TextView order_amount;
        TextView pay_time;
        TextView amount_win;
        TextView guess_amount;
        TextView guess_win;
        TextView guess_option_odds;

        ListView listView;
    }
}
