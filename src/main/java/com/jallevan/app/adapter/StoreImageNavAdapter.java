/*
 * Binds a RecyclerView of store items built from maps. A map with a "category_name" becomes a text
 * heading, and any other map becomes a goods tile with title, price and image. onBindViewHolder
 * tries the heading first and falls into the goods branch when reading "category_name" throws.
 * Tapping a goods image reads the row position back from the image's tag and starts
 * GoodsDetailActivity with that row's "goods_id". The map field is shared by binding and the click
 * handlers and holds whichever row was used last.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.discover.GoodsDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreImageNavAdapter extends RecyclerView.Adapter<StoreImageNavAdapter.ViewHolder>
{


	private LayoutInflater mInflater;
	private List<Map<String,Object>> mDatas = new ArrayList<Map<String,Object>>();
	private Map<String, Object> map = new HashMap<String, Object>();	    
    private Context context;
	/**
	 * Takes a raw List and keeps that same list; its entries must be Map<String,Object>, because
	 * onBindViewHolder assigns them to map.
	 */
	public StoreImageNavAdapter(Context context , List datats)
	{
		mInflater = LayoutInflater.from(context);
		mDatas = datats;
        this.context = context;
	}
	public void setList(List datats) {
		mDatas = datats;
		}
    @Override
    public int getItemCount()
    {
        return mDatas.size();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.main_store_image,parent,false);
        ViewHolder viewHolder= new ViewHolder(view);
        viewHolder.mTxt =  (TextView) view.findViewById(R.id.image_desc);
		viewHolder.mPrice = (TextView) view.findViewById(R.id.image_price);
		viewHolder.mImage = (ImageView) view.findViewById(R.id.image) ;
		viewHolder.tv_item = (TextView) view.findViewById(R.id.tv_item);
		viewHolder.ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {

		map = mDatas.get(position);
		try {
			holder.ll_item.setVisibility(View.GONE);
			holder.tv_item.setVisibility(View.VISIBLE);
			// A missing "category_name" makes map.get return null and toString throw a
			// NullPointerException, which sends control to the catch block below. For example, a
			// map holding only goods keys renders as a goods tile. The visibilities set before the
			// throw are set again there.
			holder.tv_item.setText(map.get("category_name").toString());

		}catch (Exception e){
			holder.mTxt.setText((String)map.get("goods_title"));
			holder.mPrice.setText((String)map.get("goods_price"));
			holder.mImage.setVisibility(View.VISIBLE);
			holder.ll_item.setVisibility(View.VISIBLE);
			holder.tv_item.setVisibility(View.INVISIBLE);
			// An empty goods title hides the tile's content but keeps its space, unlike GONE. A
			// missing title gives null here and does not match "".
			if(TextUtils.equals((String)map.get("goods_title"), "")){
				holder.ll_item.setVisibility(View.INVISIBLE);
			}
			DisplayImageOptions option = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.mipmap.new_logo)
					.showImageOnFail(R.mipmap.new_logo)
					.showImageForEmptyUri(R.mipmap.new_logo)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			ImageLoader.getInstance().displayImage((String)map.get("goods_image"), holder.mImage, option);

			// The position is stored on the image so the click handler can look up the tapped
			// row's map when the tap happens.
			holder.mImage.setTag(position);
			holder.mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int click_position = Integer.parseInt(v.getTag().toString());
					map = mDatas.get(click_position);
					// An empty map starts nothing; otherwise the detail screen is started from
					// this adapter's context with the row's "goods_id".
					if (!map.isEmpty()) {
						Log.d("logd", "click " + map.get("goods_id"));
						Intent it = new Intent(context, GoodsDetailActivity.class);
						it.putExtra("goods_id", (String)map.get("goods_id"));
						context.startActivity(it);
					}
				}
			});
		}
    }

    public class ViewHolder extends RecyclerView.ViewHolder
	{

        public ViewHolder(View itemView)
        {
            super(itemView);
        }
		ImageView mImage;
		TextView mTxt;
		TextView mPrice;
		TextView tv_item;
		LinearLayout ll_item;
    }
}
