// Stand-in for the DCloud runtime's WeChat payment callback activity (io.dcloud): a plain stand-in; no WeChat payment result comes back, so it closes at once.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
