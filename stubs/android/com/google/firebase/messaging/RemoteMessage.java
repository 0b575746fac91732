/* Stand-in for Firebase's RemoteMessage (stubs/): a sender, its data and an optional body. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        mFrom = from;
        mData = data;
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        // Returns the map as it was passed, even null; Firebase gives an empty map instead.
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
