// Stand-in for OneSignal's OSNotificationAction (not served here).
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened }

    public ActionType type = ActionType.Opened;
}
