/*
 * A process-wide holder for the game's Activity, Context and Cocos2d GL surface view. Other
 * classes read these through getSharedInstance, so init must run before any getter or runOn method
 * is used. runOnUIThread and runOnGLThread forward Runnables to the Activity's UI thread or the
 * engine's GL thread.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sylelor.activity.GameInstance;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * 遊戲實體: 保存遊戲的Activity、Context與GLSurfaceView
 * runOnUIThread在Activity的UI thread執行, runOnGLThread在引擎的GL thread執行
 */
public class GSGameInstance {

    private static GSGameInstance sharedInstance;

    private Cocos2dxGLSurfaceView mGLSurfaceView;
    private Activity mActivity;
    private Context mContext;

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static GSGameInstance getSharedInstance() {
        if (sharedInstance == null) {
            synchronized (GSGameInstance.class) {
                if (sharedInstance == null) {
                    sharedInstance = new GSGameInstance();
                }
            }
        }
        return sharedInstance;
    }

    private GSGameInstance() {
    }

    /**
     * Until this runs, every getter returns null and both runOn methods throw.
     */
    public void init(Cocos2dxGLSurfaceView glSurfaceView, Activity activity, Context context) {
        mGLSurfaceView = glSurfaceView;
        mActivity = activity;
        mContext = context;
    }

    public void setGLSurfaceView(Cocos2dxGLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mContext;
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnUIThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    /**
     * Requires the stored Activity to be a Cocos2dxActivity; any other Activity throws
     * ClassCastException.
     */
    public void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) mActivity).runOnGLThread(runnable);
    }

    /**
     * Output appears only when GameInstance.DEBUG_LOG is true.
     */
    public static void Log(int priority, String tag, String msg) {
        if (GameInstance.DEBUG_LOG) {
            Log.println(priority, tag, msg);
        }
    }
}
