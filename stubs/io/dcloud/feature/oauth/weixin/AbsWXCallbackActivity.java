// Stand-in for the DCloud runtime's WeChat sign-in callback activity (io.dcloud): a plain stand-in; no WeChat sign-in result comes back, so it closes at once.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
