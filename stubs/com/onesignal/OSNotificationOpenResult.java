// Stand-in for OneSignal's OSNotificationOpenResult (not served here): an opened push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    /**
     * Always Opened here, unlike OneSignal, whose type can also be ActionTaken.
     */
    public final OSNotificationAction action = new OSNotificationAction();
    public final Notification notification = new Notification();

    OSNotificationOpenResult(String title, String body, JSONObject additionalData) {
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.additionalData = additionalData;
    }

    public static class Notification {
        public final Payload payload = new Payload();
    }

    public static class Payload {
        public String title;
        public String body;
        public JSONObject additionalData;
    }
}
