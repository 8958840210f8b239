// Stand-in for XG push's XGPushClickedResult (com.tencent.android.tpush): a plain stand-in; the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
