// Stand-in for Huawei AppGallery Connect APMS (performance monitoring; not served by Maven
// Central): only keeps the collection switch.
package com.huawei.agconnect.apms;

public class APMS {
    private static final APMS instance = new APMS();
    private boolean collection;

    public static APMS getInstance() {
        return instance;
    }

    public void enableCollection(boolean enable) {
        collection = enable;
    }
}
