/*
 * Binds a list of order records, each a map of string fields, to rows of a RecyclerView. setList
 * has to supply the list before the RecyclerView asks for a count or binds a row.
 * onCreateViewHolder inflates a row and looks up its views once per holder. onBindViewHolder
 * copies the text fields into those views and loads the goods image through Universal Image
 * Loader. It then turns the status code into a label and colour, and shows the bottom text only
 * under the last row.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreOrderAdapter extends RecyclerView.Adapter<StoreOrderAdapter.ViewHolder> {

    private Context context;

    private List<Map<String, String>> list;

    /**
     * Points at the row currently being bound; it starts as an empty map and is replaced by the
     * list element on each bind.
     */
    private Map<String, String> map;

    public StoreOrderAdapter(final Context context) {
        this.context = context;
        map = new HashMap<>();
    }

    /**
     * The list is kept as given, not copied, and nothing is notified here, so the caller must call
     * a notify method after changing it.
     */
    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout_* attributes of the row's XML root are not applied by the
        // inflater.
        View mView = LayoutInflater.from(context).inflate(R.layout.store_order_item, null);
        ViewHolder viewHolder = new ViewHolder(mView);
        viewHolder.iv_goods_image = (ImageView) mView.findViewById(R.id.iv_goods_image);
        viewHolder.tv_time = (TextView) mView.findViewById(R.id.tv_time);
        viewHolder.tv_status = (TextView) mView.findViewById(R.id.tv_status);
        viewHolder.tv_goods_name = (TextView) mView.findViewById(R.id.tv_goods_name);
        viewHolder.tv_goods_price = (TextView) mView.findViewById(R.id.tv_goods_price);
        viewHolder.tv_goods_count = (TextView) mView.findViewById(R.id.tv_goods_count);
        viewHolder.tv_order_id = (TextView) mView.findViewById(R.id.tv_order_id);
        viewHolder.tv_money_pay = (TextView) mView.findViewById(R.id.tv_money_pay);
        viewHolder.bottom_text = (TextView) mView.findViewById(R.id.bottom_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        map = list.get(position);
        holder.tv_time.setText(map.get("order_time"));
        holder.tv_goods_name.setText(map.get("goods_title"));
        holder.tv_goods_price.setText(map.get("goods_price"));
        // The count is prefixed with "x", so "3" shows as "x3".
        holder.tv_goods_count.setText("x"+map.get("goods_number"));
        holder.tv_order_id.setText(map.get("order_id"));
        holder.tv_money_pay.setText(map.get("pay_money"));
        // A placeholder logo is shown while loading, on failure and for an empty URI. RGB_565
        // stores 2 bytes per pixel instead of the 4 of ARGB_8888.
        final DisplayImageOptions option = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.new_logo)
                .showImageOnFail(R.mipmap.new_logo)
                .showImageForEmptyUri(R.mipmap.new_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();//设置图片加载或解码过程的配置。

        ImageLoader.getInstance().displayImage(map.get("goods_image"), holder.iv_goods_image, option);
        Log.d("logd", "map.get(\"order_status\") = "+map.get("order_status"));
        // Holders are recycled and only status "4" turns the text green, so the colour is reset to
        // red on every bind, and the text is cleared for the statuses that set none.
        holder.tv_status.setTextColor(Color.RED);
        holder.tv_status.setText("");
        // order_status must be present, since switching on a null String throws a
        // NullPointerException. Code "1" and any unlisted code keep the empty text set above.
        switch (map.get("order_status")){
            case "0":
                holder.tv_status.setText("已关闭");
                break;
            case "1":
                break;
            case "2":
                holder.tv_status.setText("已暂停");
                break;
            case "3":
                // For status "3", goods_type must be present; any value other than "0" or "1"
                // leaves the text empty.
                if (map.get("goods_type").equals("0")){
                    holder.tv_status.setText("已支付");
                }else if (map.get("goods_type").equals("1")){
                    holder.tv_status.setText("待发货");
                }
                break;
            case "4":
                holder.tv_status.setText("已发货");
                holder.tv_status.setTextColor(Color.GREEN);
                break;
            case "5":
                holder.tv_status.setText("订单完成");
                break;
        }
        // GONE has to be set explicitly because a recycled holder may last have been the final
        // row. With 5 orders, only position 4 shows the text.
        if (position == list.size() - 1){
            holder.bottom_text.setVisibility(View.VISIBLE);
        }else {
            holder.bottom_text.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Throws a NullPointerException if setList was never called.
        return list.size();
    }

    /**
     * Keeps the looked-up views so that findViewById runs only when a holder is created, not on
     * every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
//        商品图片，订单时间，订单状态，商品描述，金额*数量，商品数量,实际付款
        ImageView iv_goods_image;
        TextView tv_time,tv_status,tv_goods_name,tv_goods_price,tv_goods_count,tv_order_id,tv_money_pay,bottom_text;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
