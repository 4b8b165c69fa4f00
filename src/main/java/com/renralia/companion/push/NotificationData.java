/*
 * Plain field holder with no logic; fields that are not filled stay at the Java defaults, null for
 * the strings and false for the flags.
 */
package com.renralia.companion.push;

/**
 * A pushed message to show as a notification: the JSON of NotificationService's "notificationObj"
 * extra.
 */
public class NotificationData {
    public String title;
    public String content;
    public String contentInfo;
    public String msgId;
    public String iconUrl;
    public boolean playSound;
    public boolean vibrate;
    public boolean showIcon;
}
