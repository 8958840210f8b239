// Stand-in for the DCloud web runtime's ICore (io.dcloud): a plain stand-in, not the SDK.
package io.dcloud.common.DHInterface;

/** The running web runtime, as handed to its host's status listener. */
public interface ICore {

    interface ICoreStatusListener {

        void onCoreReady(ICore core);

        void onCoreInitEnd(ICore core);

        boolean onCoreStop();
    }
}
