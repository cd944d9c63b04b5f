/*
 * Serves only as a launch step: it records a notification id from the launch extras, starts crash
 * reporting when no debugger is attached and initialises the device id. Once it is attached to a
 * window, it forwards the launch data URI to GameActivity and closes itself.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;

import com.sylelor.GSDeviceInfo;
import com.xsj.crasheye.Crasheye;

/**
 * 確認是否為debug mode
 * 呼叫GSDeviceInfo.initDeviceId初始化DeviceID
 */
public class EntryActivity extends Activity
{

/*
 * Activity事件###################################################################################################################################################
 * */

	/**
	 * 取得activity所帶的參數
	 * 檢查帶入的notifyID是否有資料
	 * 將DeviceID初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        try 
        {
            // Forces AsyncTask's class to initialise on the main thread before anything else uses
            // it; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {}
		super.onCreate(savedInstanceState);


		Bundle bd = getIntent().getExtras();
		if(bd != null) {
			String notifyIDString = bd.getString("GCM_NOTIFY_ID");
			// A missing or empty id leaves any earlier value untouched.
			if(notifyIDString != null && notifyIDString.length() > 0) {
				GameInstance.NOTIFY_ID_STRING = notifyIDString;
				GSDeviceInfo.setNotifyID(notifyIDString);
			}
		}
        if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {		// disable when debugger enable
            Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
        }

		GSDeviceInfo.initDeviceID(this);
	}

	/**
	 * 當activity連接到視窗管理器的活動連動
	 * 轉為game activity
	 * 將本activity關閉
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.startActivity(new Intent(this, GameActivity.class).setData(getIntent().getData()));
		finish();
	}
}
