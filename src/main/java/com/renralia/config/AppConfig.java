/*
 * Keeps connection settings and an on/off switch as static values read through getters; no code
 * here changes them after the class loads. versionCode is computed once, at class load, by
 * parseVersion.
 */
package com.renralia.config;

public class AppConfig {

    // ping interval
    private static int pingInterval = 30;
    // timeout
    private static int timeout = 30;
    // password
    private static String password = "password";

    // server name
    private static String serverName = "hllMqttServer";
    // receiver client name
    private static String receiverName = "hllMqttReceiver";
    // broker url
    private static String brokerUrl = "tcp://proxy.broker.example:14000";
    // admin name
    private static String adminName = "admin";

    private static int versionCode = parseVersion("1.0.0");

    private static boolean enabled = true;

    // Turns a dotted version such as "1.0.0" into an int; Integer.MIN_VALUE if it is empty or not a number.
    public static int parseVersion(String value) {
        // Stays Integer.MIN_VALUE for null as well as for empty or non-numeric input, since the
        // parse error is swallowed.
        int result = Integer.MIN_VALUE;
        try {
            if (value != null && !value.isEmpty()) {
                // The dots are removed, not used as separators: "1.0.0" becomes "100" and parses
                // to 100.
                value = value.replace(".", "");
                result = Integer.valueOf(value);
            }
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static int getPingInterval() {
        return pingInterval;
    }

    public static int getTimeout() {
        return timeout;
    }

    public static String getPassword() {
        return password;
    }

    public static String getServerName() {
        return serverName;
    }

    public static String getReceiverName() {
        return receiverName;
    }

    public static String getBrokerUrl() {
        return brokerUrl;
    }

    public static String getAdminName() {
        return adminName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
