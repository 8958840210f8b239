// Stand-in part of GalleryFinal (cn.finalteam.galleryfinal): the screen of the replacement that lets the user pick images with the device's picker.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Opens the device's image picker and hands the picked images, copied to files, to GalleryFinal's callback. */
public class PickActivity extends Activity {

    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, GalleryFinal.maxSize > 1);
        try {
            startActivityForResult(pick, PICK);
        } catch (ActivityNotFoundException e) {
            finish();
            GalleryFinal.callback.onHanlderFailure(GalleryFinal.requestCode, "no image picker on this device");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
        GalleryFinal.OnHanlderResultCallback callback = GalleryFinal.callback;
        GalleryFinal.callback = null;
        // Going back from the picker picks nothing, and nothing is reported.
        if (requestCode != PICK || resultCode != RESULT_OK || data == null || callback == null) {
            return;
        }
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
        try {
            // The device's picker takes no limit on how many images may be chosen, so any beyond
            // maxSize are dropped here without notice. The real GalleryFinal shows its own gallery
            // screen instead of the device's picker.
            for (int i = 0; i < uris.size() && i < GalleryFinal.maxSize; i++) {
                File copy = new File(GalleryFinal.folder(this), "pick_" + System.currentTimeMillis() + "_" + i + ".jpg");
                try (InputStream in = getContentResolver().openInputStream(uris.get(i)); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                }
                photos.add(new PhotoInfo(copy.getPath()));
            }
        } catch (IOException | SecurityException e) {
            callback.onHanlderFailure(GalleryFinal.requestCode, e.toString());
            return;
        }
        callback.onHanlderSuccess(GalleryFinal.requestCode, photos);
    }
}
