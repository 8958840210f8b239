// Stand-in for UMeng social's UMImage (com.umeng.socialize.media): a plain stand-in, not the SDK; it only names the image to share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }
}
