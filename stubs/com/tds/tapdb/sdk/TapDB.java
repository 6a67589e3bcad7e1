// Stand-in for the TapDB analytics SDK (no registry serves it): keeps each value and prints it.
package com.tds.tapdb.sdk;

import android.content.Context;

public class TapDB {
    /**
     * These fields exist only in this stub so tests can read values back. TapDB itself reports
     * them for analytics.
     */
    public static String appId;
    public static String user;
    public static String name;
    public static int level;
    public static String server;

    public static void init(Context context, String appId, String channel, String version) {
        TapDB.appId = appId;
        System.out.println("TapDB init " + appId);
    }

    public static void setUser(String user) {
        TapDB.user = user;
        System.out.println("TapDB user " + user);
    }

    public static void clearUser() {
        user = null;
        System.out.println("TapDB user cleared");
    }

    public static void setName(String name) {
        TapDB.name = name;
        System.out.println("TapDB name " + name);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        System.out.println("TapDB level " + level);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        System.out.println("TapDB server " + server);
    }
}
