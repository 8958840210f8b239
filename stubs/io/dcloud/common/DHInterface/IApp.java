// Stand-in for the DCloud web runtime's IApp (io.dcloud): a plain stand-in, not the SDK.
package io.dcloud.common.DHInterface;

/** A local web app run by the runtime. */
public interface IApp {

    IFrameView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {

        void onStart();

        boolean onStop();

        void onPause(IApp paused, IApp next);
    }
}
