// Stand-in for XG push's XGPushShowedResult (com.tencent.android.tpush): a plain stand-in; the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
