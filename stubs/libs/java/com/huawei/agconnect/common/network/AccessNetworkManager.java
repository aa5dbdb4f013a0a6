// Stand-in for Huawei AppGallery Connect's AccessNetworkManager (not served by Maven Central):
// only keeps the network-access switch.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {
    private static final AccessNetworkManager instance = new AccessNetworkManager();
    private boolean accessNetwork;

    public static AccessNetworkManager getInstance() {
        return instance;
    }

    public void setAccessNetwork(boolean access) {
        accessNetwork = access;
    }
}
