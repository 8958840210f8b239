// Stand-in for XG push's XGIOperateCallback (com.tencent.android.tpush): a plain stand-in, not the SDK.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
