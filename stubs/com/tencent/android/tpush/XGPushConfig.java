// Stand-in for XG push's XGPushConfig (com.tencent.android.tpush): a plain stand-in, not the SDK.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    /** The stand-in writes no log for this to switch. */
    public static void enableDebug(Context context, boolean enable) {
    }
}
