// Stand-in for the Huawei ID sign-in service (HMS account kit, not served by Maven Central): its sign-in
// intent is meant for the HMS Core sign-in screen, which answers with the account in the result's extras.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public class HuaweiIdAuthService {
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
