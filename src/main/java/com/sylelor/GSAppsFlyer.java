/*
 * Holds one public static customer ID string, empty by default.
 */
package com.sylelor;

/**
 * AppsFlyer的客戶ID, 由遊戲設定後附在裝置回報中
 */
public class GSAppsFlyer {
    public static String s_custcustomerIDomerID = "";
}
