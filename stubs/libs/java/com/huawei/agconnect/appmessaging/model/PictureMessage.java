// Stand-in for Huawei App Messaging's PictureMessage (not served by Maven Central): a picture
// message whose picture carries the action URL.
package com.huawei.agconnect.appmessaging.model;

public class PictureMessage extends AppMessage {
    private final Picture picture;

    public PictureMessage(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }

    public static class Picture {
        private final String actionUrl;

        public Picture(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        public String getActionUrl() {
            return actionUrl;
        }
    }
}
