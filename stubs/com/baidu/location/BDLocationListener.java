// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location): a plain stand-in, not the SDK.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
