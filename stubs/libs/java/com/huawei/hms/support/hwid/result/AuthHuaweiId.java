// Stand-in for the Huawei ID account (HMS account kit, not served by Maven Central): the signed-in
// account that the sign-in result carries.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String unionId;
    private final String displayName;
    private final String avatarUriString;

    public AuthHuaweiId(String unionId, String displayName, String avatarUriString) {
        this.unionId = unionId;
        this.displayName = displayName;
        this.avatarUriString = avatarUriString;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }
}
