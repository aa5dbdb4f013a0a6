// Stand-in for the Huawei ID auth manager (HMS account kit, not served by Maven Central): the sign-in
// result intent carries the account as the extras unionId, displayName and avatarUri.
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {

    public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService();
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("unionId") == null) {
            return Task.forException(new Exception("sign in failed"));
        }
        return Task.forResult(new AuthHuaweiId(data.getStringExtra("unionId"),
                data.getStringExtra("displayName"), data.getStringExtra("avatarUri")));
    }
}
