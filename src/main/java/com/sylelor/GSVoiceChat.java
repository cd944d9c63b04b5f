/*
 * Manages audio routing and microphone permission for voice chat, all through static state. init
 * loads the vivox-sdk native support via JniHelpers and records the current audio mode and
 * speakerphone setting. prepareAudio switches to communication mode, routes audio to a connected
 * Bluetooth headset over SCO, and registers receivers that keep the speakerphone off while a wired
 * or Bluetooth headset is present. closeAudio unregisters those receivers and restores the
 * recorded mode and speaker state. For the microphone, startCheckPermission either requests
 * RECORD_AUDIO or reports it as already granted; the grant and deny callbacks report their result
 * too, and each report reaches native checkPermission on the GL thread.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.Toast;

import com.zentefen.ToolBox.R;
import com.vivox.sdk.JniHelpers;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSVoiceChat {

    /**
     * Set by init and false if the native library setup throws; read through getSupportVoiceChat.
     */
    private static boolean s_supportVivox = false;
    /**
     * Both headset flags feed every speakerphone decision: the speaker is on only when both are
     * false.
     */
    private static boolean s_isWiredConnected = false;
    private static boolean s_isBluetoothConnected = false;
    /**
     * A null receiver means none is registered; the register methods return early when one exists,
     * and the unregister methods reset it to null.
     */
    private static BroadcastReceiver wiredHeadsetReceiver  = null;
    private static BroadcastReceiver bluetoothHeadsetReceiver  = null;
    /**
     * Snapshot taken in init and restored by closeAudio; if init never ran, closeAudio restores
     * mode 0 with the speaker off.
     */
    private static int s_audioMode = 0;
    private static boolean s_isSpeaker = false;

    public static void init() {
        try {
            s_supportVivox = JniHelpers.init(GSGameInstance.getSharedInstance().getContext(), null, new String[]{"vivox-sdk"});
        } catch (Exception e) {
            s_supportVivox = false;
        }

        AudioManager am = (AudioManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (null != am) {
            s_audioMode = am.getMode();
            s_isSpeaker = am.isSpeakerphoneOn();
        }
    }

    private static void destroy() {

    }

    private static void prepareAudio(){
        //最重要的是要把 AudioMode 改成 MODE_IN_COMMUNICATION 模式來處理的
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
                if (null != am) {
                    // Communication mode is set before any routing choice, so the Bluetooth and
                    // speakerphone settings below apply in that mode.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter != null) {
                        try {
                            // Any exception in this block, including one from registering the
                            // receiver, leaves Bluetooth treated as disconnected.
                            s_isBluetoothConnected = (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);

                            if (s_isBluetoothConnected) {
                                am.startBluetoothSco();
                                am.setBluetoothScoOn(true);
                            }

                            registerForBluetoothHeadsetIntentBroadcast();
                        } catch(Exception e){
                            s_isBluetoothConnected = false;
                        }
                    }
                    // For example, no wired headset and a Bluetooth headset gives false, so the
                    // speaker is off; with neither connected it gives true.
                    am.setSpeakerphoneOn(!(s_isWiredConnected || s_isBluetoothConnected));
                }
                // ACTION_HEADSET_PLUG is a sticky broadcast, so the new receiver gets the current
                // plug state at once and corrects the speakerphone set just above.
                registerForWiredHeadsetIntentBroadcast();
            }
        });
    }

    private static void closeAudio(){
        //最重要的是要把 AudioMode 改回原先模式來處理的
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The receivers are removed first so a late headset event cannot override the
                // restored speaker setting.
                unregisterForWiredHeadsetIntentBroadcast();
                unregisterForBluetoothHeadsetIntentBroadcast();

                AudioManager am = (AudioManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
                if (null != am) {
                    am.setMode(s_audioMode);
                    am.setSpeakerphoneOn(s_isSpeaker);
                    // SCO is stopped only when this class had marked Bluetooth as connected.
                    if (s_isBluetoothConnected) {
                        am.setBluetoothScoOn(false);
                        am.stopBluetoothSco();
                        s_isBluetoothConnected = false;
                    }
                }
            }
        });
    }

    private static void registerForWiredHeadsetIntentBroadcast() {
        if (null != wiredHeadsetReceiver) {
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        wiredHeadsetReceiver = new BroadcastReceiver() {
            private static final int STATE_UNPLUGGED = 0;
            private static final int STATE_PLUGGED = 1;

            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra is 1 when plugged; a missing extra counts as unplugged.
                s_isWiredConnected = (intent.getIntExtra("state", STATE_UNPLUGGED) == STATE_PLUGGED);
                AudioManager am = (AudioManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
                if (null != am) {
                    am.setSpeakerphoneOn(!(s_isWiredConnected || s_isBluetoothConnected));
                }
            }
        };

        GSGameInstance.getSharedInstance().getContext().registerReceiver(wiredHeadsetReceiver, filter);
    }

    private static void unregisterForWiredHeadsetIntentBroadcast() {
        if (null != wiredHeadsetReceiver) {
            GSGameInstance.getSharedInstance().getContext().unregisterReceiver(wiredHeadsetReceiver);
            wiredHeadsetReceiver = null;
        }
    }

    private static void registerForBluetoothHeadsetIntentBroadcast() {
        if (null != bluetoothHeadsetReceiver) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

        bluetoothHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioManager am = (AudioManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
                if (null != am) {
                    // A missing extra gives -1, which matches neither branch. A connected event
                    // acts only when Bluetooth is not already marked connected, so repeated events
                    // do not restart SCO.
                    int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                    if ((profileState == BluetoothProfile.STATE_CONNECTED) && (!s_isBluetoothConnected)) {
                        s_isBluetoothConnected = true;
                        am.startBluetoothSco();
                        am.setBluetoothScoOn(true);
                        am.setSpeakerphoneOn(!(s_isWiredConnected || s_isBluetoothConnected));
                    } else if (
                            profileState == BluetoothProfile.STATE_DISCONNECTED ||
                                    (profileState == BluetoothAdapter.STATE_OFF && s_isBluetoothConnected)) {
                        s_isBluetoothConnected = false;
                        am.setBluetoothScoOn(false);
                        am.stopBluetoothSco();
                        am.setSpeakerphoneOn(!(s_isWiredConnected || s_isBluetoothConnected));
                    }
                }
            }
        };

        // Register for broadcasts when a headset is added or removed
        GSGameInstance.getSharedInstance().getContext().registerReceiver(bluetoothHeadsetReceiver, filter);
    }

    private static void unregisterForBluetoothHeadsetIntentBroadcast() {
        if (null != bluetoothHeadsetReceiver) {
            GSGameInstance.getSharedInstance().getContext().unregisterReceiver(bluetoothHeadsetReceiver);
            bluetoothHeadsetReceiver = null;
        }
    }

    //是否有支援 VoiceChat 的裝置
    private static boolean getSupportVoiceChat(){
        return s_supportVivox;
    }

    private static void startCheckPermission() {
        // Runs on the UI thread because EasyPermissions needs the Activity to show the request.
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                    Activity activity = GSGameInstance.getSharedInstance().getActivity();
                    String permission = Manifest.permission.RECORD_AUDIO;
                    if (!EasyPermissions.hasPermissions(activity, new String[]{permission})) {
                        // The enum ordinal is the request code that the permission result carries
                        // back.
                        EasyPermissions.requestPermissions(
                                activity,
                                activity.getString(R.string.permission_record_audio_ask),
                                GSPermissionEnum.RECORD_AUDIO_FOR_VOICE.ordinal(),
                                permission);
                    }else{
                        //有權限的話直接告訴 Cpp 有權限
                        notifyNativeHavePermission(true);
                    }
                }
        });
    }

    private static void notifyNativeHavePermission(boolean isHave){
        // The result is posted to the GL thread so the native checkPermission is called there.
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                checkPermission(isHave, GSGameInstance.getSharedInstance().getContext());
                }
            });
    }

    //申請權限時取得同意的 Callback
    static public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Tells the activity it has window focus again, as the denied path also does.
        GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
        //有權限直接告訴 Cpp
        notifyNativeHavePermission(true);
    }

    //申請權限時取得拒絕的 Callback
    static public void onPermissionsDenied(int requestCode, List<String> perms) {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();

        activity.onWindowFocusChanged(true);
        // When the user has chosen not to be asked again, an in-app request cannot succeed, so a
        // dialog leading to the app settings is shown instead of the toast.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            new AppSettingsDialog.Builder(activity).build().show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.permission_record_audio_denied), Toast.LENGTH_SHORT).show();
        }

        //拒絕權限也直接告訴 Cpp
        notifyNativeHavePermission(false);
    }

    /**
     * Native side that receives every permission result from notifyNativeHavePermission, together
     * with the shared context.
     */
    private static native void checkPermission(boolean isHave,Context context);
}
