// Stand-in for XG push's XGPushRegisterResult (com.tencent.android.tpush): a plain stand-in; the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
