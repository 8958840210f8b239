/*
 * Inflates a screen holding a ListView and defines an adapter that shows one drawable resource per
 * row. The adapter decodes every resource into a downsampled bitmap up front and gives those to
 * recycled row views. getBitMapItem is a second path: it decodes one resource on demand at a
 * coarser sample size and keeps recent results in a small least-recently-used queue, recycling the
 * bitmaps it evicts. Both paths read resources through the enclosing fragment, so the adapter
 * needs the fragment attached.
 */
package sccp.fecore;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.jallevan.app.R;
import sccp.fecore.base.FELog;

/**
 * A placeholder fragment containing a simple view.
 */
public class TestServiceActivityFragment extends Fragment {

    private View testFragmentView;

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without being attached to container, since the framework adds the
        // returned view itself; initView must run after this because it searches the stored view.
        testFragmentView = inflater.inflate(R.layout.fragment_test_service,
                container, false);

        initView();

        return testFragmentView;
    }

    private void initView() {
        listView = (ListView) testFragmentView.findViewById(R.id.listView);
        List<String> listAdapter = new ArrayList<String>();


    }

    private class ImageViewAdapter extends BaseAdapter {

        AssetManager assetManager = null;

        /**
         * Parallel to list: index i holds the bitmap decoded from list.get(i), or null when that
         * decode failed.
         */
        Bitmap[] bitmapPool = null;
        /**
         * Ordered oldest first and most recently used last; getBitMapItem reorders and trims it.
         */
        Vector<BitmapItem> bitmaQueue = new Vector<BitmapItem>();

        private List<Integer> list;

        private LayoutInflater inflater;

        private Context context;

        public ImageViewAdapter(Context context, List<Integer> list) {
            this.list = list;
            this.context = context;
            inflater = LayoutInflater.from(context);

            bitmapPool = new Bitmap[list.size()];

            Resources r = getResources();
            InputStream is = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Each side is subsampled by about five, so a 1000-pixel-wide image decodes to roughly
            // 200 to 250 pixels wide.
            opt.inSampleSize = 5;

            for (int i = 0; i < list.size(); i++) {
                is = r.openRawResource(list.get(i));
                bitmapPool[i] = BitmapFactory.decodeStream(is, null, opt);
                // Close errors are swallowed so that one stream cannot stop the rest of the pool
                // from loading.
                try { is.close(); } catch (Exception e) { }
            }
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

        /**
         * On a hit the item moves to the tail. On a miss, the head is evicted only when more than
         * 8 items are queued, and then the new item is appended. Trace: with 9 cached items, a
         * miss drops the oldest (leaving 8) and adds one, so the queue never exceeds 9.
         */
        BitmapItem getBitMapItem(int index) {
            int queueSize = bitmaQueue.size();


            FELog.Std("### size[%d] getBitMapItem[%d]", queueSize, index);
            for (int i = 0; i < queueSize; i++) {
                BitmapItem bitmapItem = bitmaQueue.get(i);
                if (index != bitmapItem.index) {
                    continue;
                }

                FELog.Std("#Cache Hit bitmapItem.index[%d] index[%d]", bitmapItem.index, index);
                // Removing and re-adding moves the hit to the tail; returning at once stops the
                // loop from reading shifted indices.
                bitmaQueue.remove(i);
                bitmaQueue.add(bitmapItem);
                return bitmapItem;
            }

            if (bitmaQueue.size() > 8) {
                BitmapItem dropbitmapItem = bitmaQueue.firstElement();
                // Recycling frees the pixel memory now, so no view may still be drawing this
                // bitmap.
                if (!dropbitmapItem.bitmap.isRecycled()) {
                    dropbitmapItem.bitmap.recycle();
                }
                bitmaQueue.remove(0);

                FELog.Info("Drop BitmapItem index[%d]", dropbitmapItem.index);
            }

            BitmapItem bitmapItem = new BitmapItem();
            Resources r = getResources();
            bitmapItem.index = index;
            InputStream is = r.openRawResource(list.get(index));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The sampling factor here is 20, coarser than the pool's factor of 5.
            opt.inSampleSize = 20;

            bitmapItem.bitmap = BitmapFactory.decodeStream(is, null, opt);
            try { is.close(); } catch (Exception e) { }
            bitmaQueue.add(bitmapItem);

            FELog.Info("#New bitmapItem index[%d]", index);
            return bitmapItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder = null;
            if (convertView == null) {
                holder = new HolderView();
                convertView = inflater.inflate(R.layout.item_test_image_listview, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_image_ImageView);

                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }

            holder.imageView.destroyDrawingCache();

            if (bitmapPool[position] != null) {
                holder.imageView.setImageBitmap(bitmapPool[position]);
            } else {
                holder.imageView.setImageBitmap(bitmapPool[0]);
            }

            return convertView;
        }

        private class HolderView {
            ImageView imageView;
        }
    }

    /**
     * Pairs a list position with the bitmap decoded for it; this is the unit held in bitmaQueue.
     */
    private class BitmapItem {
        int index;
        Bitmap bitmap;
    }
}
