// Stand-in for the DCloud web runtime's IWebview (io.dcloud): a plain stand-in in which an Android WebView is the web view.
package io.dcloud.common.DHInterface;

import android.view.View;
import android.webkit.WebView;

public interface IWebview {

    IApp obtainApp();

    IFrameView obtainFrameView();

    WebView obtainWebview();

    void onRootViewGlobalLayout(View rootView);
}
