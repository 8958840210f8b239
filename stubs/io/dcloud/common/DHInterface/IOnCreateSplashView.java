// Stand-in for the DCloud web runtime's IOnCreateSplashView (io.dcloud): a plain stand-in, not the SDK.
package io.dcloud.common.DHInterface;

import android.content.Context;

/** Shows a splash while a web app loads, and closes it when its first page has finished. */
public interface IOnCreateSplashView {

    Object onCreateSplash(Context context);

    void onCloseSplash();
}
