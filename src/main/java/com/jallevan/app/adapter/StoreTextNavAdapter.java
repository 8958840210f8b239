/*
 * Drives a left-hand column of category names that fills a right-hand three-column image grid. The
 * constructor gives the grid a FullyGridLayoutManager and a StoreImageNavAdapter built on
 * imageDatas. Binding stretches the chosen or first item to the vertical gap between the two
 * RecyclerViews' screen tops. A click clears isChoose and isFirst on every item and marks the
 * clicked one. It then rebuilds imageDatas from lst_hot_goods through selectHotGoods, or from
 * lst_goods through selectCategoryId if that throws, and rebinds everything. Each item map must
 * hold category_name and Boolean isChoose and isFirst values.
 */
package com.jallevan.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.widget.FullyGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;

public class StoreTextNavAdapter extends RecyclerView.Adapter<StoreTextNavAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<Map<String, Object>> mDatas = new ArrayList<>();
    private Map<String, Object> map = new HashMap<>();
    /**
     * The grid's column count; the header and filler entries in selectHotGoods also assume three
     * columns.
     */
    private int spanCount = 3;
    /**
     * Receives imageDatas in its constructor and again through setList after each rebuild.
     */
    private StoreImageNavAdapter imagetNavAdapter;
    private List<Map<String, Object>> imageDatas = new ArrayList<>();
    /**
     * A scratch reference that is pointed at a fresh HashMap before each entry is added, so no two
     * entries share a map.
     */
    private Map<String, Object> goodsMap;
    private int normalHeight = 0;
    /**
     * Starts at 0, so a first click on item 0 is ignored as a repeat.
     */
    private int clickPosition = 0;
    private RecyclerView recyclerView_image, recyclerView_text_nav;
    int textNavTop;
    int imageTop;
    int SpanHeight;
    /**
     * A reused buffer that getLocationOnScreen fills with x at index 0 and y at index 1.
     */
    int[] location = new int[2];

    public class ViewHolder extends RecyclerView.ViewHolder {

        //菜单导航
        TextView mTxt;
        LinearLayout ll_text;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Replaces the list without copying or notifying; the elements must be Map<String, Object>.
     */
    public void setList(List datats) {
        this.mDatas = datats;
    }

    public StoreTextNavAdapter(Context context, List datats, RecyclerView recyclerView_image,RecyclerView recyclerView_text_nav) {

        mInflater = LayoutInflater.from(context);
        mDatas = datats;
        this.context = context;
        this.recyclerView_image = recyclerView_image;
        this.recyclerView_text_nav = recyclerView_text_nav;

        FullyGridLayoutManager gridLayoutManager = new FullyGridLayoutManager(context, spanCount);
        recyclerView_image.setLayoutManager(gridLayoutManager);
        gridLayoutManager.offsetChildrenHorizontal(5);
        gridLayoutManager.offsetChildrenVertical(5);
        imagetNavAdapter = new StoreImageNavAdapter(context, imageDatas);
        recyclerView_image.setAdapter(imagetNavAdapter);

    }



    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public StoreTextNavAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // With a null root, the layout_* attributes of the item's XML root are not applied by the
        // inflater.
        View view = mInflater.inflate(R.layout.main_store_item_horizontal, null);
        StoreTextNavAdapter.ViewHolder viewHolder = new StoreTextNavAdapter.ViewHolder(view);
        viewHolder.mTxt = (TextView) view.findViewById(R.id.nav_text);
        viewHolder.ll_text = (LinearLayout) view.findViewById(R.id.ll_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final StoreTextNavAdapter.ViewHolder viewHolder, int position) {
        //取左右两个recyclerView的高度，高度的差就是左边展开的高度。
        recyclerView_text_nav.getLocationOnScreen(location);
        textNavTop = location[1];
        recyclerView_image.getLocationOnScreen(location);
        imageTop = location[1];
        // For example, textNavTop = 200 and imageTop = 560 give 360. Then 360 - 360/9 = 360 - 40
        // = 320 (integer division).
        SpanHeight = imageTop - textNavTop;
        SpanHeight = SpanHeight - SpanHeight/9;//取到的imageTop - textNavTop的高度是上边window标题和下边栏目的高不含的，所以减去了一个h单位，得到真实高度。
        // The row is fetched into the shared map field, which the click handler later overwrites
        // too.
        map = mDatas.get(position);
        viewHolder.mTxt.setText((String) map.get("category_name"));
        // The tags carry the row index to the click handler, which reads it back from the tag;
        // each bind resets it so recycled holders report their current row.
        viewHolder.mTxt.setTag(position);
        viewHolder.ll_text.setTag(position);
        // Reads 0 for a holder that has not been measured yet, for example on its first bind.
        normalHeight = viewHolder.ll_text.getMeasuredHeight();//取文本低层layout普通状态高度，其余子布局高度一致
        // Unboxing throws a NullPointerException if the map has no isChoose entry.
        if ((boolean)map.get("isChoose")){
            LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) viewHolder.ll_text.getLayoutParams();//获取父布局宽高信息
            // A gap of zero or less, for example when the grid's top is not below the list's top,
            // falls back to the normal height plus 15 pixels.
            if (SpanHeight<=0){
                lp.height=normalHeight+15;//改变子空间的高度
            }else {
                lp.height= SpanHeight;;//改变子空间的高度
            }
            viewHolder. ll_text.setLayoutParams(lp);//将设置好的布局参数应用到父布局中
            viewHolder.mTxt.setBackground(context.getResources().getDrawable(R.drawable.gray_three_border));
        }else {
            LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) viewHolder.ll_text.getLayoutParams();//获取父布局宽高信息
            lp.height=  LinearLayout.LayoutParams.WRAP_CONTENT;
            viewHolder. ll_text.setLayoutParams(lp);//将设置好的布局参数应用到父布局中
            normalHeight = viewHolder.ll_text.getMeasuredHeight();//取文本低层layout普通状态高度，其余子布局高度一致
            viewHolder.mTxt.setBackground(context.getResources().getDrawable(R.drawable.gray_line));
        }
        // Applied after the isChoose branch, so it overrides it; with no usable gap it uses
        // WRAP_CONTENT rather than adding 15.
        if ((boolean)map.get("isFirst")){
            LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) viewHolder.ll_text.getLayoutParams();//获取父布局宽高信息
            if (SpanHeight<=0){
                lp.height=  LinearLayout.LayoutParams.WRAP_CONTENT;//改变子空间的高度
            }else {
                lp.height= SpanHeight;//改变子空间的高度
            }
            viewHolder. ll_text.setLayoutParams(lp);//将设置好的布局参数应用到父布局中
            viewHolder.mTxt.setBackground(context.getResources().getDrawable(R.drawable.gray_three_border));
        }
        viewHolder.mTxt.setPadding(5,2,5,2);
        viewHolder.mTxt.setTextSize(14);
        // A new listener is attached on every bind; it ignores the bind position and reads the
        // tag.
        viewHolder.mTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(v.getTag().toString());
                // Clicking the already selected item does nothing.
                if (position != clickPosition) {
                    clickPosition = position;
                    // Removing and re-adding each map at the same index keeps the list's order and
                    // size while both flags are cleared.
                    for (int i = 0; i < mDatas.size(); i++) {
                        map = mDatas.get(i);
                        mDatas.remove(i);
                        map.put("isChoose", false);
                        map.put("isFirst", false);
                        mDatas.add(i, map);
                    }
                    map = mDatas.get(position);
                    if (map.isEmpty()) {

                    } else {
                        map.put("isChoose", true);
                        mDatas.remove(position);
                        mDatas.add(position, map);
                        // A null or non-array lst_hot_goods makes selectHotGoods throw, and the
                        // catch below then builds the grid from the category's own lst_goods.
                        try {
                            if (map.get("lst_goods") instanceof JSONArray) {

                            }
                            selectHotGoods(map.get("lst_hot_goods"));
                        } catch (Exception e) {
                            selectCategoryId(map.get("category_id"));
                        }
                        //image选择的position和lift联动选择
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    //选择了左侧头部分类，显示热门的商品
    public void selectHotGoods(Object lst_hot_goods) {

        // A cast failure here is passed up to the click handler, which relies on it to choose the
        // fallback.
        JSONArray arr = (JSONArray) lst_hot_goods;
        Log.d("logd", "lst_hot_goods = "+((JSONArray) lst_hot_goods).length());
        imageDatas.clear();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject arr_obj = arr.getJSONObject(i);
                // Missing string fields become "none" rather than null.
                String category_id = FEJson.GetStringDefault(arr_obj, "none", "category_id");
                String category_name = FEJson.GetStringDefault(arr_obj, "none", "category_name");
                JSONArray lst_goods = FEJson.GetJSONArrayDefault(arr_obj, null, "lst_goods");
                if (lst_goods != null && lst_goods.length() > 0) {
                    for (int k = 0; k < lst_goods.length(); k++) {
                        // Before a sub-category's first good, three header entries fill one grid
                        // row: the first carries the name and the other two are blank. A
                        // sub-category with 5 goods gives 3 headers, 5 goods and 1 filler, which
                        // is 9 entries in three rows.
                        if (k == 0) {
                            goodsMap = new HashMap<>();
                            goodsMap.put("goods_category_id", category_id);
                            goodsMap.put("category_name", category_name);
                            imageDatas.add(goodsMap);
                            goodsMap = new HashMap<>();
                            goodsMap.put("goods_category_id", category_id);
                            goodsMap.put("category_name", "");
                            imageDatas.add(goodsMap);
                            goodsMap = new HashMap<>();
                            goodsMap.put("goods_category_id", category_id);
                            goodsMap.put("category_name", "");
                            imageDatas.add(goodsMap);
                        }
                        JSONObject jsonObj = lst_goods.getJSONObject(k);
                        String goods_category_id = FEJson.GetStringDefault(jsonObj,"none","goods_category_id");
                        String goods_id = FEJson.GetStringDefault(jsonObj,"none","goods_id");
                        String goods_title = FEJson.GetStringDefault(jsonObj,"none","goods_title");
                        String goods_price = FEJson.GetStringDefault(jsonObj,"none","goods_price");
                        String goods_image = FEJson.GetStringDefault(jsonObj,"none","goods_image");
                        String is_hot = FEJson.GetStringDefault(jsonObj,"none","is_hot");
                        goodsMap = new HashMap<>();
                        goodsMap.put("goods_category_id", goods_category_id);
                        goodsMap.put("goods_id", goods_id);
                        goodsMap.put("goods_title", goods_title);
                        goodsMap.put("goods_price", goods_price);
                        goodsMap.put("goods_image", goods_image);
                        goodsMap.put("is_hot", is_hot);
                        imageDatas.add(goodsMap);
                    }
                    // Filler pads the goods to a full row of three, so that the next header starts
                    // a row. For example, 5 goods give 5 % 3 = 2, so one blank is added and the total
                    // is 6; two goods get one blank, one good two.
                    int count = lst_goods.length()%3;
                    if (count > 0){
                        for (int j = 0;j < 3 - count ; j++){
                            goodsMap = new HashMap<>();
                            goodsMap.put("goods_category_id", "");
                            goodsMap.put("goods_title", "");
                            goodsMap.put("goods_price", "");
                            goodsMap.put("goods_image", "");
                            imageDatas.add(goodsMap);
                        }
                    }

                } else {
                    // An empty or missing lst_goods skips this sub-category only; the later ones
                    // and the refresh below still follow.
                    continue;
                }
            } catch (JSONException e) {
                // A JSONException skips the rest of that sub-category, but entries already added
                // for it stay in imageDatas.
                e.printStackTrace();
            }
        }
        //image选择的position和lift联动选择
        imagetNavAdapter.setList(imageDatas);
        imagetNavAdapter.notifyDataSetChanged();

    }

    /**
     * Finds items by category_id with TextUtils.equals, which also treats two nulls as equal. Each
     * match rebuilds imageDatas from scratch, so with duplicate ids the last match wins. This path
     * adds no header or filler entries.
     */
    public void selectCategoryId(Object category_id) {
        // An empty list matches nothing and leaves the grid unchanged.
        if (mDatas.size() > 0) {
            for (int i = 0; i < mDatas.size(); i++) {
                if (TextUtils.equals((String) mDatas.get(i).get("category_id"), (String) category_id)) {
                    imageDatas.clear();
                    JSONArray jsonArr = (JSONArray) mDatas.get(i).get("lst_goods");
                    try {
                        for (int k = 0; k < jsonArr.length(); k++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(k);
                            String goods_category_id = FEJson.GetStringDefault(jsonObj, "none", "goods_category_id");
                            String goods_id = FEJson.GetStringDefault(jsonObj, "none", "goods_id");
                            String goods_title = FEJson.GetStringDefault(jsonObj, "none", "goods_title");
                            String goods_price = FEJson.GetStringDefault(jsonObj, "none", "goods_price");
                            String goods_image = FEJson.GetStringDefault(jsonObj, "none", "goods_image");
                            goodsMap = new HashMap<>();
                            goodsMap.put("goods_category_id", goods_category_id);
                            goodsMap.put("goods_id", goods_id);
                            goodsMap.put("goods_title", goods_title);
                            goodsMap.put("goods_price", goods_price);
                            goodsMap.put("goods_image", goods_image);
                            imageDatas.add(goodsMap);
                        }
                    } catch (JSONException e) {
                        // A failure partway through keeps the goods read so far, and the grid is
                        // still refreshed with them.
                        e.printStackTrace();
                    }
                    imagetNavAdapter.setList(imageDatas);
                    imagetNavAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
