// Stand-in for Huawei App Messaging's click listener (not served by Maven Central).
package com.huawei.agconnect.appmessaging;

import com.huawei.agconnect.appmessaging.model.Action;
import com.huawei.agconnect.appmessaging.model.AppMessage;

public interface AGConnectAppMessagingOnClickListener {
    void onMessageClick(AppMessage message, Action action);
}
