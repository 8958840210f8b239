// Stand-in for GalleryFinal (cn.finalteam.galleryfinal): a small working replacement: pick images on the device, crop a copy.
package cn.finalteam.galleryfinal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryFinal {

    public interface OnHanlderResultCallback {

        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    /** The pick in progress, for PickActivity. */
    static int requestCode;
    static int maxSize;
    static OnHanlderResultCallback callback;

    public static void openGallerySingle(int requestCode, OnHanlderResultCallback callback) {
        openGalleryMuti(requestCode, 1, callback);
    }

    /** Lets the user pick up to maxSize images on the device; the callback gets copies of them. */
    public static void openGalleryMuti(int requestCode, int maxSize, OnHanlderResultCallback callback) {
        GalleryFinal.requestCode = requestCode;
        GalleryFinal.maxSize = maxSize;
        GalleryFinal.callback = callback;
        Context context = application();
        context.startActivity(new Intent(context, PickActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Writes a copy of the image cut to its centre square; the callback gets the copy. */
    public static void openCrop(int requestCode, String photoPath, OnHanlderResultCallback callback) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        // A large photo is read at a reduced size, keeping the square's side at 1024 pixels or more.
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= 1024) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(photoPath, options);
        if (source == null) {
            callback.onHanlderFailure(requestCode, "cannot read " + photoPath);
            return;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        File crop = new File(folder(application()), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(crop)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            callback.onHanlderFailure(requestCode, e.toString());
            return;
        }
        List<PhotoInfo> result = new ArrayList<PhotoInfo>();
        result.add(new PhotoInfo(crop.getPath()));
        callback.onHanlderSuccess(requestCode, result);
    }

    /** Where picked and cropped copies are written. */
    static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "galleryfinal");
        folder.mkdirs();
        return folder;
    }

    /** The calls carry no Context, so the replacement takes the application of the running process. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
