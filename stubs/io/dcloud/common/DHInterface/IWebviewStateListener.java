// Stand-in for the DCloud web runtime's IWebviewStateListener (io.dcloud): a plain stand-in, not the SDK.
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {

    /** args: the IWebview, ready to be put on screen. */
    int ON_WEBVIEW_READY = 0;
    /** args: the IWebview. */
    int ON_PAGE_STARTED = 1;
    /** args: the progress, 0..100. */
    int ON_PROGRESS_CHANGED = 2;
    /** args: the IWebview. */
    int ON_PAGE_FINISHED = 3;

    Object onCallBack(int type, Object args);
}
