/*
 * Holds a static Context, set through setMainContext.
 */
package com.sylelor;

import android.content.Context;

/**
 * 查詢已安裝App使用的主要Context
 */
public class GSInstalledApp {
    private static Context s_mainContext;

    public static void setMainContext(Context context) {
        s_mainContext = context;
    }
}
