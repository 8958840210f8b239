/*
 * Supplies ViewPager pages in one of two forms: a fixed three-page guide drawn from bundled
 * images, or a banner strip whose pictures load from each map's banner_image value. A non-null
 * banners list takes precedence in both getCount and instantiateItem. In the guide form the
 * prebuilt ImageView list only sets the page count and marks the last page, while each page is
 * inflated fresh from viewpaget_item. Because getItemPosition returns POSITION_NONE, calling
 * setDatas and then notifyDataSetChanged rebuilds every page with the new banners.
 */
package com.jallevan.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallevan.app.R;
import com.jallevan.app.activity.PagerActivity;
import com.jallevan.app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * viewpager的imgadapte
 *
 */
public class ZXMViewPagerAdapter extends PagerAdapter {

    /**
     * Filled only by the guide constructor; the code reads its size to count pages and to find the
     * last page, and never adds these views to the pager.
     */
    private List<ImageView> list = new ArrayList<ImageView>();

    /**
     * Read by position in the guide form, so the guide has exactly these three pages.
     */
    private int[] imgs = { R.mipmap.p1,
            R.mipmap.p2, R.mipmap.p3};

    private Context context ;

    /** The store's banners (banner form); null in the guide form. */
    private List<Map<String, Object>> banners;

    public ZXMViewPagerAdapter(Activity context){

        this.context = context;
        // One ImageView per entry, so list.size() equals imgs.length (3), which keeps
        // imgs[position] in range in instantiateItem.
        for (int i = 0; i < imgs.length; i++) {
            ImageView image = new ImageView(context);
            image.setImageResource(imgs[i]);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            list.add(image);
        }
    }

    /** The banner form (MainStoreActivity): one page per map, its picture from banner_image. */
    public ZXMViewPagerAdapter(Activity context, List<Map<String, Object>> banners){
        this.context = context;
        this.banners = banners;
    }

    public void setDatas(List<Map<String, Object>> banners){
        this.banners = banners;
    }

    @Override
    public int getCount() {

        // An empty banner list still wins here and yields zero pages, not the guide.
        if (banners != null) return banners.size();
        return list != null && list.size() > 0 ?list.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        if (banners != null) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // The value under banner_image is cast to String as the picture address, and the view
            // is added before the picture finishes loading.
            ImageLoader.getInstance().displayImage((String) banners.get(position).get("banner_image"), image);
            container.addView(image);
            return image;
        }

        View view = LinearLayout.inflate(context, R.layout.viewpaget_item, null);
        ImageView join = (ImageView) view.findViewById(R.id.join);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        imageView.setImageResource(imgs[position]);

        // 只有最后一页显示进入按钮
        if(position != list.size()-1){
            // With three guide pages, positions 0 and 1 hide the join button and only position 2
            // keeps it.
            join.setVisibility(View.GONE);
        }

        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does nothing while the static PagerActivity.activity is null; otherwise
                // it opens MainActivity and finishes that activity.
                if( PagerActivity.activity != null ) {
                    context.startActivity(new Intent(context, MainActivity.class));
                    PagerActivity.activity.finish();
                }

            }
        });

        container.addView(view);

        return view ;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so a data-set change destroys and re-instantiates all
        // pages rather than keeping old ones.
        return POSITION_NONE;
    }
}
