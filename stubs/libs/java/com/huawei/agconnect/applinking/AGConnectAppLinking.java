// Stand-in for Huawei AppGallery Connect App Linking (not served by Maven Central): the deep link is
// the data Uri of the Intent that started the activity; without one the task fails.
package com.huawei.agconnect.applinking;

import android.app.Activity;
import android.net.Uri;

import com.huawei.hmf.tasks.Task;

public class AGConnectAppLinking {
    private static final AGConnectAppLinking instance = new AGConnectAppLinking();

    public static AGConnectAppLinking getInstance() {
        return instance;
    }

    public Task<ResolvedLinkData> getAppLinking(Activity activity) {
        Uri uri = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (uri == null) {
            return Task.forException(new Exception("no app link"));
        }
        return Task.forResult(new ResolvedLinkData(uri));
    }
}
