// Stand-in for the DCloud web runtime's view holder (io.dcloud): a plain stand-in, not the SDK.
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IFrameView {

    /** The view to put on screen. */
    View obtainMainView();
}
