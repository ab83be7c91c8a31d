/*
 * Holds the StartApp identifiers that MainActivity passes to StartAppSDK.init.
 */
package com.jalrilix.instavideodl;

public class StartAppIds {
    public static String devIdPrefix="YOUR_DEV_ID_PREFIX";
    public static String devId = devIdPrefix + "YOUR_DEV_ID_SUFFIX";
    public static String appId="YOUR_STARTAPP_APP_ID";
}
