// Stand-in for Huawei HMS Analytics' HiAnalyticsInstance (not served by Maven Central); the app
// calls no member of it.
package com.huawei.hms.analytics;

public class HiAnalyticsInstance {
}
