/*
 * Hands content from the game to other apps through Android intents: text goes to specific
 * messaging packages, to the SMS composer or to a system chooser, and images go through a chooser.
 * Every entry point reaches the activity and context through GSGameInstance's shared instance, and
 * most post their intent work with runOnUIThread. Image sharing is a cycle: share() stores the
 * source path in mSavePath, goShare() copies that file to a fixed private file exposed through
 * FileProvider, and onActivityResult deletes the copy when the chooser returns with
 * SHARE_IMAGE_REQUEST_CODE.
 */
package com.sylelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zentefen.ToolBox.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSOpenApp
{

    public static String GS_OPEN_APP_SUCCESSFUL = "GS_OPEN_APP_SUCCESSFUL";
    public static String GS_OPEN_APP_ERROR = "GS_OPEN_APP_ERROR";
    public static String GS_OPEN_APP_CANCEL = "GS_OPEN_APP_CANCEL";
    public static String GS_OPEN_APP_IMAGE_NOT_FIND = "GS_OPEN_APP_IMAGE_NOT_FIND";
    /**
     * Written by share() and read later inside goShare()'s UI runnable, so the path used is
     * whatever was stored last when that runnable runs; onPermissionsGranted also relies on it
     * still holding the earlier path.
     */
    private static String mSavePath = "";
    private static String TAG = "GS_OPEN_APP_TAG";
    /**
     * onActivityResult ignores every other request code, so the temporary copy is deleted only for
     * results carrying this value.
     */
    public static int SHARE_IMAGE_REQUEST_CODE = 22942814;

    /**
     * Collects every installed application's package name into a set and tests for one fixed
     * package; the sibling checks repeat the same scan with a different name.
     */
    private static boolean isWhatAppInstalled() {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        PackageManager pm = mainActivity.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        HashSet<String> set = new HashSet<String>();
        for (ApplicationInfo ai:list) {
            set.add(ai.packageName);
        }
        return set.contains("com.whatsapp");
    }

    /**
     * The return value only reports whether the package is installed: the send runs later on the
     * UI thread, so true does not mean the message went out, and a failure there is only printed.
     */
    private static boolean shareMessageByWhatsapp(String message) {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        boolean bStatus = isWhatAppInstalled();
        if(bStatus == true) {

            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
                        whatsAppIntent.setPackage("com.whatsapp");
                        whatsAppIntent.setType("text/plain");

                        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, message);
                        mainActivity.startActivity(whatsAppIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return bStatus;
    }

    /**
     * Installation only gates the call; share() opens the general chooser rather than targeting
     * that package, so the user may pick any app that accepts the image.
     */
    private static boolean sharePhotoByWhatsapp(String path) {
        
        boolean bStatus = isWhatAppInstalled();

        if(bStatus == true) {
            GSOpenApp.share(path);
        }

        return bStatus;
    }

    private static boolean isLineInstalled() {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        PackageManager pm = mainActivity.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        HashSet<String> set = new HashSet<String>();
        for (ApplicationInfo ai:list) {
            set.add(ai.packageName);
        }
        return set.contains("jp.naver.line.android");
    }

    private static boolean shareMessageByLine(String message) {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        boolean bStatus = isLineInstalled();
        if(bStatus == true) {
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The message is percent-encoded before it goes into the URI path, so "hi
                    // there" is placed in it as "hi%20there" and characters such as '/' or '?'
                    // cannot break the URI.
                    String uriString = String.format("line://msg/text/%s", Uri.encode(message));
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
                }
            });
        }

        return bStatus;
    }

    private static boolean sharePhotoByLine(String path) {
        boolean bStatus = isLineInstalled();

        if(bStatus == true) {
            GSOpenApp.share(path);
        }

        return bStatus;
    }

    /**
     * Returns the installation flag, not whether the fixed account page actually opened.
     */
    private static boolean openLineOfficialAccount() {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        boolean bStatus = isLineInstalled();

        if(bStatus == true) {
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://ti/p/@example_official")));
                }
            });
        }

        return bStatus;
    }

    private static boolean isInstagramInstalled() {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        PackageManager pm = mainActivity.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        HashSet<String> set = new HashSet<String>();
        for (ApplicationInfo ai:list) {
            set.add(ai.packageName);
        }
        return set.contains("com.instagram.android");
    }

    private static boolean sharePhotoByInstagram(String path) {
        boolean bStatus = isInstagramInstalled();

        if(bStatus == true) {
            GSOpenApp.share(path);
        }

        return bStatus;
    }

    private static void openSMSApp() {
        // With both arguments empty, the composer opens with no recipient and no body for the user
        // to fill in.
        GSOpenApp.openSMSApp("", "");
    }

    /**
     * 打開發送短訊畫面，使用者可以選擇號碼、輸入訊息
     */
    private static void openSMSApp(final String phone, final String content) {

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tries up to three ways, each used only when the one before fails: a
                        // direct SMS compose intent, a plain-text send to the default SMS app, and
                        // finally an alert saying SMS is not supported.
                        final Activity activity = GSGameInstance.getSharedInstance().getActivity();
                        try {
                            // 方法 1: 直接呼叫 app
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", phone)));
                            // With an empty phone the URI is just "smsto:", and Locale.ENGLISH
                            // keeps the formatted URI independent of the device locale.
                            intent.putExtra("sms_body", content).putExtra("compose_mode", true);
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // 方法 2: 透過 share 來發送短訊
                            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);

                            // getDefaultSmsPackage returns null when no default SMS app is set;
                            // the package is then left open and any app handling plain text may
                            // receive the intent.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            if (defaultSmsPackageName != null) {
                                sendIntent.setPackage(defaultSmsPackageName);
                            }
                            try {
                                activity.startActivity(sendIntent);
                            } catch (ActivityNotFoundException e2) {
                                // Nothing takes the share either: the message of 方法 3 below
                                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.zentefen_purchase_sms_not_support))
                                        .setNegativeButton(activity.getString(android.R.string.ok), null).show();
                            }
                        } catch (Exception e) {
                            // 方法 3: 直接顯示無法發送短訊訊息
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Reached for any failure other than a missing handler on the first
                            // attempt; the OK button has no listener, so it only dismisses.
                            builder.setMessage(activity.getString(R.string.zentefen_purchase_sms_not_support));
                            builder.setNegativeButton(activity.getString(android.R.string.ok), null);
                            builder.show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 將圖檔 mSavePath 分享到任何可能接受圖檔的 APP
     */
    public static void share(String savePath) {
        // The path must be stored first because goShare() takes no argument and reads mSavePath.
        mSavePath = savePath;
        goShare();
    }

    public static void goShare() {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Context mainContext = GSGameInstance.getSharedInstance().getContext();
                    Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();

                    // The image is copied under the app's private files directory because
                    // FileProvider only serves files from paths configured for its authority, here
                    // the package name plus ".provider".
                    String strFilePath = mainActivity.getFilesDir().getAbsolutePath();
                    File imagePath = new File(strFilePath + "/temp_images/");
                    File image = new File(mSavePath);

                    if (!imagePath.exists()) {
                        imagePath.mkdirs();
                    }

                    // A fixed name means each share overwrites the previous copy, and
                    // onActivityResult can find it again without keeping the path.
                    File newFile = new File(imagePath, "my_images.jpg");

                    GSFileUtility.copy(image, newFile);

                    Uri contentUri = FileProvider.getUriForFile(mainContext, mainActivity.getPackageName()+".provider", newFile);

                    if (contentUri != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/png");     // 至少必選
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri); // 至少必選
                        // The read grant lets the receiving app open the content URI without a
                        // storage permission of its own.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 至少必選
                        mainActivity.startActivityForResult(Intent.createChooser(shareIntent, mainContext.getResources().getString(R.string.gsopenapp_select_app)), SHARE_IMAGE_REQUEST_CODE);

                    }
                }
                catch(Exception e) {
                    // A failure in the copy, the URI lookup or the launch is only logged, and no
                    // chooser appears.
                    Log.d(TAG, e.getLocalizedMessage());
                }
            }
        });

    }


    /**
     * Unlike the other entry points, this starts the chooser directly on the calling thread and
     * through the context rather than the activity.
     */
    public static void shareMessageByOptions(String message) {
        Context mainContext = GSGameInstance.getSharedInstance().getContext();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");

        mainContext.startActivity(Intent.createChooser(sendIntent, mainContext.getResources().getString(R.string.gsopenapp_select_app)));
    }

    /**
     * Both arguments are ignored; after re-announcing window focus, it retries goShare() with the
     * path share() stored before the permission prompt.
     */
    public static void onPermissionsGranted(int requestCode, List<String> perms) {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        mainActivity.onWindowFocusChanged(true);
        GSOpenApp.goShare();
    }

    public static void onPermissionsDenied(int requestCode, List<String> perms) {
        Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
        mainActivity.onWindowFocusChanged(true);

        // A permanent denial can only be undone in system settings, so the settings dialog is
        // shown; otherwise a short toast explains the denial.
        if (EasyPermissions.somePermissionPermanentlyDenied(mainActivity, perms)) {
            new AppSettingsDialog.Builder(mainActivity).build().show();
        } else {
            String strMessage = mainActivity.getString(R.string.permission_share_photo_denied);
            Toast.makeText(mainActivity, strMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The copy is removed whatever resultCode comes back, cancellation included; the path rebuilt
     * here is the one goShare() writes.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context mainContext = GSGameInstance.getSharedInstance().getContext();
        if (requestCode == SHARE_IMAGE_REQUEST_CODE) {
            try
            {
                String strFilePath = mainContext.getFilesDir().getAbsolutePath();
                File newFile = new File(strFilePath + "/temp_images/my_images.jpg");

                if (newFile.exists())
                {
                    GSFileUtility.deleteFileByUri(Uri.fromFile(newFile));
                }
            }
            catch(Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }
        }
    }
}
