// Stand-in for Huawei App Messaging's AppMessage (not served by Maven Central).
package com.huawei.agconnect.appmessaging.model;

public class AppMessage {
}
