/*
 * Runs the game on the Cocos2d-x activity: onCreate wires up the game instance, plugins,
 * analytics, local notifications and the data client, stacks a web layer and a purchase layer over
 * the game surface, and reports device details in two fire-and-forget HTTP requests. Purchase work
 * runs through messages: the shared GameInstance handler delivers them to handleMessage, which
 * passes each purchase id to mPurchaseLayout. Activity-result, context-menu, new-intent and
 * permission callbacks go to the helper classes that made the requests. The static layout fields
 * are only set in onCreate, so every later callback relies on onCreate having run.
 */
package com.sylelor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sylelor.GSAppsFlyer;
import com.sylelor.GSCaptureToAlbum;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSFirebaseAnalytics;
import com.sylelor.GSGameInstance;
import com.sylelor.GSHandleUrlAndNotify;
import com.sylelor.GSInstalledApp;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSOpenApp;
import com.sylelor.GSPermission;
import com.sylelor.GSPermissionEnum;
import com.sylelor.GSPickers;
import com.sylelor.GSPurchase;
import com.sylelor.GSSylelorSDK;
import com.sylelor.GSUpdateAPK;
import com.sylelor.GSVoiceChat;
import com.sylelor.GSWebView;
import com.sylelor.GSWebViewBase;
import com.sylelor.mp3Recorder.GSRecorder;
import com.sylelor.sdk.GSDataClient;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.GameRandom;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.List;

import org.axmol.lib.AxmolActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 程式遊戲的Main
 * on方法為activity相關、handler message相關
 * onCreate初始化有很多
 */

public class GameActivity extends Cocos2dxActivity implements Handler.Callback, EasyPermissions.PermissionCallbacks{

    private final boolean USE_NATIVE_ACTIVITY = false;

    /**
     * Static so that other classes can reach both layers; a new onCreate replaces them.
     */
    public static GSWebView mWebLayout;
    public static com.sylelor.activity.PurchaseLayout mPurchaseLayout;

    /**
     * 1. 使用遊戲相關實體以及Main Activity 初始化遊戲相關設定
     * 2. 沒打開就無法使用
     * 3. 初始化括：device資料收集、firebase Analytics、相關中心點(遊戲加值中心、網頁中心...等)
     * 4. 相關網路連線
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the game instance knows this activity while the base class
        // starts up; the surface view is set again after super.onCreate, once the base activity
        // has built it.
        GSGameInstance.getSharedInstance().init(Cocos2dxGLSurfaceView.getInstance(), this, this);
        super.onCreate(savedInstanceState);
        //新遊戲分享使用
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        FacebookWrapper.onCreate(this);

        GSGameInstance.getSharedInstance().setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());

        //初始化收集設備信息
        GSDeviceInfo.init();
        GSFirebaseAnalytics.start();

        GSPickers.setCustomUploadToWebViewURL("https://game-portal.example/personalpage/upload_pic_bug.php");

        //修正讓App/Game 可用Device Notch Cutout Navigation Bar Swipe To Show(可讓遊戲在全螢幕以及刪海模式使用)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Resources resources = GSGameInstance.getSharedInstance().getContext().getResources();
            // getIdentifier returns 0 when the system has no such resource, which skips the whole
            // block.
            int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
            if (resourceId > 0) {
                int mode = resources.getInteger(resourceId);
                if (mode == 2) {
                    // In gesture navigation mode (value 2) the decor view reports every inset as
                    // consumed, so no bar or cutout padding is applied and the game draws edge to
                    // edge.
                    ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> WindowInsetsCompat.CONSUMED);
                    getWindow().getDecorView().requestApplyInsets();
                }
            }
        }

        // 保持螢幕常亮
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        

        //Web Handle Class
        GSWebViewBase.IGSWebViewListener webViewListener = new GSWebViewBase.IGSWebViewListener() {
            @Override
            public void sendString(String msg) {
                //向伺服器傳送
                GSNativeMethod.sendSocketString(msg);
            }

            @Override
            public void onKeyDownSwallowKeyNO() {
                // Handle Purchase Close button
                GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();

            }
        };

        mWebLayout = new GSWebView(webViewListener);
        mWebLayout.addMenuDummyTextView();//網頁對話框

        // 建立一個WebView後立即銷毀
        new WebView(this).destroy();

        // Shares the web layer's listener, so sends and key events from either layer reach the
        // same code.
        mPurchaseLayout=new PurchaseLayout(this, webViewListener);

        //手機遊戲layout
        addContentView(mWebLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the web layer, so the purchase layer sits above it and above the game
        // surface.
        addContentView(mPurchaseLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 為遊戲畫面註冊ContextMenu
        registerForContextMenu(Cocos2dxGLSurfaceView.getInstance());

        CodeUtility.setVibrator((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        GameInstance.getSharedInstance().setMessageProcessor(this);
        // Queued after setMessageProcessor(this); PURCHASE_GOOGLE_IAB_SETUP is one of the ids that
        // handleMessage forwards to mPurchaseLayout.
        GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal());

        GSDeviceInfo.fetchFCMPushNotifyToken();

        GSInstalledApp.setMainContext(this);

        // 本地通知使用
        GSNotify.getInstance().onCreate(this);

        GSDataClient.onCreate(this, GSDeviceInfo.getUUID(), GSDeviceInfo.getAnotherUUID());

        /**取得Enc*/
        String enc = "";
        try {
            ApplicationInfo appinfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // CustomENC is an integer meta-data entry read with a default of 0, and 0 counts as no
            // value: an entry of 125 gives "125", while a missing entry falls back to the
            // install-referrer enc below.
            enc  = Integer.toString(appinfo.metaData.getInt("CustomENC", 0));
            if(enc != null)
            {
                if(enc.compareTo("0") == 0)
                {
                    enc = "";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(enc.length() == 0)
        {
            enc = GameInstance.getSharedInstance().getInstallReferrerEnc();
        }
        // Handles URL and notification data in the launch intent; onNewIntent repeats this for
        // later intents.
        GSHandleUrlAndNotify.processUrlData(this.getIntent());
        /**取得Enc*/

        //玩家資訊上傳
        String isDownload = "2";
        // The first matching check wins, and a device that matches neither reports "2".
        if( GSDeviceInfo.getEncIsDownloadFormSylelor() )
        {
            isDownload = "7168";
        }else if( GSDeviceInfo.getIsDownloadFromGooglePlay() )
        {
            isDownload = "1";
        }
        // The rand field adds a random number to each request; the %d placeholders need the random
        // value, the total memory and the 1-or-0 store flag to be integer types, or String.format
        // throws.
        String preget = String.format("https://game-portal.example/main/pregetdevice.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&rand=%d&totalRam=%d&isGooglePlay=%d&installer=%s&isApk=%s&uuidType=%s&afID=%s",
                GSDeviceInfo.getUUID(),
                GSDeviceInfo.getAnotherUUID(),
                GSDeviceInfo.getContainerBundleID(),
                GSDeviceInfo.getGameVersion(),
                GSDeviceInfo.getDeviceName(),
                enc,
                CodeUtility.getAndroidID(getContext()),
                GameRandom.getIntRandomZeroTo(10000),
                CodeUtility.getTotalMemory_(),
                GSUpdateAPK.checkIsDownloadFromGooglePlay(this) ? 1 : 0,
                GSUpdateAPK.getInstallerPackageName(this),
                isDownload,
                GSDeviceInfo.getUUIDType(),
                GSAppsFlyer.s_custcustomerIDomerID);
        AsyncHttpClient client = new AsyncHttpClient();
        // With an 8000 ms timeout and an empty handler, whatever the server replies is discarded.
        client.setTimeout(8000);
        client.get(preget,
                new AsyncHttpResponseHandler() {
                });

        // enc is copied into a final local so the thread below can capture it.
        final String myEnc = enc;
        // Fetching the advertising id blocks, and the platform rejects that call on the main
        // thread, so it runs on a thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.this.getApplicationContext());
                } catch (IOException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                }
                String ad_id = "";
                if (adInfo != null) {
                    ad_id = adInfo.getId();
                }
                String preget = String.format("https://game-portal.example/main/preget_adID.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d&uuidType=%s",
                        GSDeviceInfo.getUUID(),
                        GSDeviceInfo.getAnotherUUID(),
                        GSDeviceInfo.getContainerBundleID(),
                        GSDeviceInfo.getGameVersion(),
                        GSDeviceInfo.getDeviceName(),
                        myEnc,
                        CodeUtility.getAndroidID(AxmolActivity.getContext()),
                        ad_id,
                        GameRandom.getIntRandomZeroTo(10000),
                        GSDeviceInfo.getUUIDType());
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(8000);
                client.get(preget,
                        new AsyncHttpResponseHandler() {
                        });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data client gets resume and pause data from the SDK as JSON, and the purchase layer
        // resumes and pauses with the activity.
        GSDataClient.onResume(GSSylelorSDK.getOnResumeJSON());
        mPurchaseLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GSDataClient.onPause(GSSylelorSDK.getOnPauseJSON());
        mPurchaseLayout.onPause();
    }

    /**
     * destroy相關Game
     */
    @Override
    protected void onDestroy() {
        // Shared singletons are released before super.onDestroy; clearing GSNotify's context turns
        // later scheduling calls into no-ops.
        GameInstance.getSharedInstance().onDestroy();
        GSNotify.getInstance().onDestroy();
        GSPurchase.getInstance().onDestroy();
        GSDataClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Reads the static field, so it depends on onCreate having created the web layer.
        mWebLayout.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // GSPickers and GSOpenApp receive every result whatever its request code; super runs only
        // when PluginWrapper does not claim the result, and the Facebook wrapper always receives
        // it.
        GSPickers.onActivityResult(requestCode, resultCode, data);
        GSOpenApp.onActivityResult(requestCode, resultCode, data);
        if (!PluginWrapper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        GSPickers.onCreateContextMenu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // GSPickers gets the first chance at each menu item, and only items it does not handle
        // reach the base class.
        if (!GSPickers.onContextItemSelected(item)) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent, so the URL processing below and any
        // later getIntent call see it instead of the launch intent.
        setIntent(intent);
        GSHandleUrlAndNotify.processUrlData(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // GSPermission gets the first chance, and when it claims the request no other handler
        // runs. Request codes are GSPermissionEnum ordinals, so reordering that enum changes where
        // each code is routed.
        if (GSPermission.onPermissionsGranted(requestCode, perms)) {
            return;
        }
        if(requestCode == GSPermissionEnum.RECORD_AUDIO_FOR_VOICE.ordinal()){
            GSVoiceChat.onPermissionsGranted(requestCode, perms);
        }else if(requestCode == GSPermissionEnum.RECORD_AUDIO.ordinal()){
            GSRecorder.onPermissionsGranted(requestCode, perms);
        }else if(requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal()){
            GSCaptureToAlbum.onPermissionsGranted(requestCode, perms);
        }else if(requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE.ordinal()){
            GSOpenApp.onPermissionsGranted(requestCode, perms);
        }
        else if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSPicker.ordinal()) {
            GSPickers.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (GSPermission.onPermissionsDenied(requestCode, perms)) {
            return;
        }
        if(requestCode == GSPermissionEnum.RECORD_AUDIO_FOR_VOICE.ordinal()){
            GSVoiceChat.onPermissionsDenied(requestCode, perms);
        }
        else if (requestCode == GSPermissionEnum.RECORD_AUDIO.ordinal()) {
            GSRecorder.onPermissionsDenied(requestCode, perms);
        }
        else if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal()) {
            GSCaptureToAlbum.onPermissionsDenied(requestCode, perms);
        }
        else if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSPicker.ordinal()) {
            GSPickers.onPermissionsDenied(requestCode, perms);
        }
        else{
            // WRITE_EXTERNAL_STORAGE has no branch here, so its denial, like that of any other
            // unmatched code, only shows a short toast.
            Toast.makeText(this, "取消權限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what holds a ZenteFenMessages ordinal, as sent by the listener and by onCreate; each
        // listed purchase id falls through to mPurchaseLayout, and any other id is accepted with
        // no action.
        switch(GameInstance.ZenteFenMessages.valueOf(msg.what))
        {
            // Purchase 相關 #############################################
            case PURCHASE_PROGRESS_SHOW:
            case PURCHASE_GOOGLE_IAB_SETUP:
            case PURCHASE_GOOGLE_IAB_RESULT:
            case PURCHASE_GOOGLE_IAB_START:
            case PURCHASE_GOOGLE_IAB_CONSUME:

            case PURCHASE_JSCMD_BROWSER:
            case PURCHASE_JSCMD_SMSAPP:
            case PURCHASE_JSCMD_AUTO_FETSMS:
            case PURCHASE_JSCMD_DEL_PURCHASE:
            case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
            case PURCHASE_JSCMD_GO_PLAY:
            case PURCHASE_JSCMD_REQUEST_DRT:
            case PURCHASE_JSCMD_SET_MONEY:

            case PURCHASE_CLOSE_POPWINDOW:
            case PURCHASE_OPEN_TEACHWINDOW:
                mPurchaseLayout.handleMessage(msg);
                break;
        }
        return true;
    }
}
