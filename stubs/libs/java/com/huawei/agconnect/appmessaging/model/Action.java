// Stand-in for Huawei App Messaging's Action (not served by Maven Central).
package com.huawei.agconnect.appmessaging.model;

public class Action {
}
