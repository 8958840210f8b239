// Stand-in for the DCloud runtime's Sina Weibo share callback activity (io.dcloud): a plain stand-in; no share result comes back, so it closes at once.
package io.dcloud.share.sina;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsSinaCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
