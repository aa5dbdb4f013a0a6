// Stand-in for Huawei AppGallery Connect App Messaging (not served by Maven Central): there is no
// message server, so no in-app message is fetched or shown.
package com.huawei.agconnect.appmessaging;

public class AGConnectAppMessaging {
    private static final AGConnectAppMessaging instance = new AGConnectAppMessaging();

    public static AGConnectAppMessaging getInstance() {
        return instance;
    }

    public void setFetchMessageEnable(boolean enable) {
    }

    public void setDisplayEnable(boolean enable) {
    }

    public void trigger(String eventId) {
    }

    public void addOnClickListener(AGConnectAppMessagingOnClickListener listener) {
    }
}
