// Stand-in for XG push's XGPushConfig (com.tencent.android.tpush): a plain stand-in, not the SDK.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static boolean debug;

    /** With debug on, the stand-in logs each registration. */
    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }
}
