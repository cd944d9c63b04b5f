/*
 * Connects native game code to Android pickers: a date dialog, a country code context menu, and a
 * photo source menu that leads to the camera, the gallery and a cropper. It also handles the
 * storage permission prompt and image uploads. Public static entry points record the picker kind
 * in selectType and post their UI work to the UI thread, and the context menu callbacks read that
 * kind to build and act on the menu. Activity results return through onActivityResult, keyed by
 * the request codes, where images are decoded, shrunk, optionally cropped and rotated, and
 * re-encoded as JPEG. Photo bytes are either posted as multipart to a configurable URL or handed
 * back as Base64, and every result reaches native code on the GL thread. Temporary image URIs sit
 * in static fields between the camera, crop and result steps, and clearAllImageUri deletes them.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("unused")
public class GSPickers {

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult; album
     * and camera results lead to an upload or to the cropper, and the crop code reads its image
     * from s_outImageUri.
     */
    public static final int ACTIVITY_PHOTO_ALBUM_CODE       = 271654912;
    public static final int ACTIVITY_PHOTO_CAMERA_CODE      = 271654913;
    public static final int ACTIVITY_PHOTO_CROP_CODE        = 271654914;

    /**
     * Results for these two codes only feed the web view flow: the basic code is handed unchanged
     * to GSWebView, while the JS code is decoded, shrunk and posted by startUploadImageToWebView.
     */
    public static final int ACTIVITY_IMAGE_TO_WEB_BASIC     = 271654928;
    public static final int ACTIVITY_IMAGE_TO_WEB_JS        = 271654929;

    /**
     * Side length in pixels for profile photos, used as both width and height: the gallery path
     * samples down toward it and then scales to exactly 256 by 256, and the cropper output is
     * capped at it.
     */
    private static final int PHOTO_BITMAP_WIDTH             = 256;
    /**
     * Bound for the longer side of web view uploads; unlike the profile path the aspect ratio is
     * kept, so a 3000 by 2000 photo ends up 1024 by 683.
     */
    private static final int WEB_UPLOAD_BITMAP_WIDTH        = 1024;

    /**
     * Picker kind opened last; onCreateContextMenu and onContextItemSelected read it to choose
     * between the country menu and the photo source menu, so it is set before openContextMenu is
     * posted.
     */
    private static GSPickersType selectType = GSPickersType.GS_NULL;

    /**
     * Camera output target, created when the capture intent starts and later passed to the
     * cropper; clearAllImageUri deletes its file and resets it.
     */
    private static Uri s_inputImageUri = null;
    /**
     * Crop output target created in showImageCrop and read when the crop result arrives;
     * clearAllImageUri also deletes it.
     */
    private static Uri s_outImageUri = null;

    /**
     * Chooses what startUploadPhotoImage does with the final JPEG: false posts it to the upload
     * URL, true sends it to native code as Base64 with no network call. showPhotoPicker sets it
     * false and the three callback entry points set it true.
     */
    private static boolean s_photoPickerNeedCallback = false;
    /**
     * Filled by String.format with the session key for %s and a random number for %d, so a URL
     * given to setCustomUploadURL has to keep both placeholders in that order.
     */
    private static String s_PhotoUploadUrl = "https://www.photo-upload.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
    /**
     * Target of the form post in startUploadImageToWebView; it is used as given, without
     * formatting.
     */
    private static String s_ImageUploadToWebViewUrl = "https://www.photo-upload.example/personalpage/upload_pic_bug.php";
    /**
     * Read in the gallery result: when it is 1 the picked URI goes to the cropper instead of being
     * decoded from a file path.
     */
    private static int s_haveFileProvider = -1;

    //============================================================================
    //
    // Permission
    //
    //============================================================================

    public static boolean havePermission() {
        // Checks only external storage write access, against the shared game activity.
        return EasyPermissions.hasPermissions(GSGameInstance.getSharedInstance().getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermission() {

        final Context context = GSGameInstance.getSharedInstance().getActivity();

        final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Nothing happens when the permission is already held, so native code gets no
        // checkPermission call in that case; otherwise the answer arrives later through
        // onPermissionsGranted or onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(context, perms)) {
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The request code is the ordinal of the enum entry, so reordering that enum
                    // changes the code sent with the request.
                    EasyPermissions.requestPermissions((Activity) context,
                            context.getString(R.string.permission_write_external_storage_ask),
                            GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSPicker.ordinal(),
                            perms);
                }
            });
        }
    }

    // EasyPermission
    //
    public static void onPermissionsGranted(int permissionEnumIndex, List<String> perms) {
        GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
        notifyNativeHavePermission(true);
    }

    public static void onPermissionsDenied(int permissionEnumIndex, List<String> perms) {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        activity.onWindowFocusChanged(true);

        // Once the user has refused with do not ask again, only the app settings screen can change
        // the answer, so that dialog is shown instead of a toast.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            new AppSettingsDialog.Builder(activity).build().show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.permission_use_external_storage_denied), Toast.LENGTH_SHORT).show();
        }

        notifyNativeHavePermission(false);
    }

    /**
     * Runs the native checkPermission on the GL thread, passing the context fetched there.
     */
    private static void notifyNativeHavePermission(final boolean havePermission) {
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Context context = GSGameInstance.getSharedInstance().getContext();
                GSPickers.checkPermission(havePermission, context);
            }
        });
    }

    //============================================================================
    //
    // Set Upload URL
    //
    //============================================================================

    public static void setCustomUploadURL(String PhotoUploadUrl) {
        // Replaces the profile upload target for the rest of the process; the value is read when
        // an upload starts, so only later uploads see the change.
        s_PhotoUploadUrl = PhotoUploadUrl;
    }

    public static void setCustomUploadToWebViewURL(String UploadToWebViewURL) {
        s_ImageUploadToWebViewUrl = UploadToWebViewURL;
    }

    //============================================================================
    //
    // PickDate
    //
    //============================================================================

    public enum GSPickersType {
        /**
         * Order matters: valueOf(int) maps native indexes by ordinal, so GS_NULL is 0 and
         * GS_PICK_PHOTO is 3.
         */
        GS_NULL,
        GS_PICK_DATE,
        GS_PICK_COUNTRY,
        GS_PICK_PHOTO;

        /**
         * Maps a native integer to an entry by position; any index outside 0 to 3, negative ones
         * included, gives GS_NULL instead of throwing.
         */
        public static GSPickersType valueOf(int index) {
            GSPickersType result = GS_NULL;
            try {
                result = values()[index];
            } catch (ArrayIndexOutOfBoundsException e) {
                result = GS_NULL;
            }
            return result;
        }
    }

    /**
     * fTime is a Unix time in whole seconds written as a decimal string; a string that is not a
     * number makes Long.parseLong throw inside the UI runnable and no dialog opens.
     */
    public static void showDatePicker(final String fTime) {
        selectType = GSPickersType.GS_PICK_DATE;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                Calendar initial = Calendar.getInstance();
                // Seconds become milliseconds, for example 946684800 becomes 946684800000, and the
                // dialog opens on that day in the device time zone.
                initial.setTimeInMillis(Long.parseLong(fTime) * 1000);

                int year = initial.get(Calendar.YEAR);
                int month = initial.get(Calendar.MONTH);
                int day = initial.get(Calendar.DAY_OF_MONTH);

                Context context = GSGameInstance.getSharedInstance().getContext();

                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // getInstance starts at the current moment and set replaces only year,
                        // month and day, so the value sent back keeps the current time of day.
                        final Calendar final_cal = Calendar.getInstance();
                        final_cal.set(year, month, dayOfMonth);

                        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Milliseconds are truncated back to whole seconds and passed to
                                // native code as a decimal string.
                                String seconds = Long.toString(final_cal.getTimeInMillis() / 1000);
                                datePickerChange(seconds);
                            }
                        });
                    }
                };

                DatePickerDialog dpd = new DatePickerDialog(context, dateSetListener, year, month, day) {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        Calendar today = Calendar.getInstance();

                        Calendar min = Calendar.getInstance();
                        min.set(today.get(Calendar.YEAR)-100, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

                        Calendar chosen = Calendar.getInstance();
                        chosen.set(year, month, day);

                        // Calendar.compareTo returns -1, 0 or 1, so these tests mean strictly
                        // earlier than the minimum and strictly later than now; passing this as
                        // the listener keeps the clamp in force for later changes.
                        if (chosen.compareTo(min) == -1 ) {
                            view.init(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), this);
                        }
                        else if (chosen.compareTo(today) == +1) {
                            view.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
                        }

                    }
                };
                dpd.show();
            }
        });
    }

    //============================================================================
    //
    // PickCountry
    //
    //============================================================================

    public static void showCountryPicker() {
        // The country list itself is built in onCreateContextMenu; when the surface view or
        // activity is missing the menu is simply not opened.
        selectType = GSPickersType.GS_PICK_COUNTRY;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                GLSurfaceView glSurfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                if (glSurfaceView != null && activity != null) {
                    activity.openContextMenu(glSurfaceView);
                }
            }
        });
    }

    //============================================================================
    //
    // PickPhoto
    //
    //============================================================================

    public static void showPhotoPicker() {
        // Upload mode: the final image is posted to s_PhotoUploadUrl instead of being returned as
        // Base64.
        selectType = GSPickersType.GS_PICK_PHOTO;

        s_photoPickerNeedCallback = false;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                // Tri-state cache: -1 means not checked yet, 0 means no FileProvider
                // is declared or the lookup failed, and 1 means one was found. It is set to 0
                // before the lookup, so a thrown exception such as a null provider list leaves 0
                // and the check is not repeated.
                if (s_haveFileProvider == -1) {

                    s_haveFileProvider = 0;

                    Context context = GSGameInstance.getSharedInstance().getContext();
                    try {
                        String packageName = context.getPackageName();
                        ProviderInfo[] list = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;

                        // Matches by exact class name, either the support library or the AndroidX
                        // FileProvider; a subclass declared under another name is not counted.
                        for (ProviderInfo info : list) {
                            if (info.name.equals("android.support.v4.content.FileProvider") ||
                                    info.name.equals("androidx.core.content.FileProvider")) {
                                s_haveFileProvider = 1;
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }

                GLSurfaceView glSurfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                if (glSurfaceView != null && activity != null) {
                    activity.openContextMenu(glSurfaceView);
                }
            }
        });
    }

    /* get playerphoto image data */
    public static void showPhotoPickerCallback() {
        selectType = GSPickersType.GS_PICK_PHOTO;

        // Same flow as showPhotoPicker, but this flag sends the result to native code as Base64
        // instead of uploading it.
        s_photoPickerNeedCallback = true;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                // Shares the lazily filled FileProvider cache with the other entry points, so
                // whichever runs first does the package lookup.
                if (s_haveFileProvider == -1) {

                    s_haveFileProvider = 0;

                    Context context = GSGameInstance.getSharedInstance().getContext();
                    try {
                        String packageName = context.getPackageName();
                        ProviderInfo[] list = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;

                        for (ProviderInfo info : list) {
                            if (info.name.equals("android.support.v4.content.FileProvider") ||
                                    info.name.equals("androidx.core.content.FileProvider")) {
                                s_haveFileProvider = 1;
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }

                GLSurfaceView glSurfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                if (glSurfaceView != null && activity != null) {
                    activity.openContextMenu(glSurfaceView);
                }
            }
        });
    }

    /**
     * Skips the source menu and opens the gallery straight away; selectType is left as it was
     * because no context menu is involved.
     */
    public static void openPhotoAlbumCallback() {
        s_photoPickerNeedCallback = true;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (s_haveFileProvider == -1) {

                    s_haveFileProvider = 0;

                    Context context = GSGameInstance.getSharedInstance().getContext();
                    try {
                        String packageName = context.getPackageName();
                        ProviderInfo[] list = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;

                        for (ProviderInfo info : list) {
                            if (info.name.equals("android.support.v4.content.FileProvider") ||
                                    info.name.equals("androidx.core.content.FileProvider")) {
                                s_haveFileProvider = 1;
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }

                GLSurfaceView glSurfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                if (glSurfaceView != null && activity != null) {
                    // ACTION_GET_CONTENT with an image type lets any app that serves images
                    // answer; the pick returns to onActivityResult under the album code.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    activity.startActivityForResult(intent, ACTIVITY_PHOTO_ALBUM_CODE);
                }
            }
        });
    }

    /**
     * Opens the camera directly in callback mode; the surface view and activity must both exist,
     * as in the other entry points.
     */
    public static void openPhotoCameraCallback() {
        s_photoPickerNeedCallback = true;

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                GLSurfaceView glSurfaceView = GSGameInstance.getSharedInstance().getGLSurfaceView();
                Activity activity = GSGameInstance.getSharedInstance().getActivity();

                if (glSurfaceView != null && activity != null) {
                    openCamera();
                }
            }
        });
    }

    public static void openCamera() {
        // 確認 camera permission 是否存在
        Context context = GSGameInstance.getSharedInstance().getContext();
        boolean hasPermission = false;
        try {
            String packageName = context.getPackageName();
            // requestedPermissions lists the manifest's uses-permission entries and is null when
            // there are none; a failed lookup leaves hasPermission false, so the camera then
            // starts without a runtime request.
            String[] permissionsArray = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissionsArray != null) {
                for (String permissionsName : permissionsArray) {
                    if (permissionsName.equals(Manifest.permission.CAMERA)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
        }

        GSPermission.RequestListener listener = new GSPermission.RequestListener() {
            @Override
            public void onResult(boolean result) {
                // A refused permission does nothing here, so no activity result and no native
                // callback follow.
                if (result) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // A null URI leaves EXTRA_OUTPUT unset, and the camera then returns only a
                    // small bitmap in the data extra, which the camera result branch uploads
                    // directly.
                    s_inputImageUri = GSFileUtility.createTemporaryImageUri("inPicture", ".jpg");
                    if (s_inputImageUri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, s_inputImageUri);
                    }
                    try {
                        // With no app able to capture images, startActivityForResult throws; the
                        // message is logged and nothing else happens.
                        GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, ACTIVITY_PHOTO_CAMERA_CODE);
                    }
                    catch (Exception e) {
                        Log.d("GSPickers", e.getLocalizedMessage());
                    }
                }
            }
        };

        // 如有定義 camera, 確認 camera 權限 , 如沒有, 才直接執行相機
        if (hasPermission) {
            GSPermission.requestPermission(GSPermission.GSPermissionName.CAMERA, listener);
        }
        else {
            listener.onResult(true);
        }
    }

    //============================================================================
    //
    // on Activity Result
    //
    //============================================================================

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Codes other than the five request codes reach default and are ignored, so forwarding
        // every activity result here leaves results with other codes untouched.
        switch (requestCode) {
            case ACTIVITY_PHOTO_ALBUM_CODE: {
                // A cancelled pick does nothing; no temporary file exists yet on this path, so
                // there is nothing to delete.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    try {

                        Activity activity = GSGameInstance.getSharedInstance().getActivity();
                        Uri inputUri = data.getData();

                        // With a FileProvider the picked URI goes to the cropper and the result
                        // arrives later under the crop code; break leaves the switch at once, so
                        // nothing is uploaded here.
                        if (s_haveFileProvider == 1) {
                            showImageCrop(inputUri);
                            break;
                        }

                        String inputPath = null;

                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        // Tries to resolve a real file path through the DATA column; a URI without
                        // that column or with an empty cursor leaves inputPath null, and the URI's
                        // own path is used instead.
                        Cursor cursor = activity.getContentResolver().query(inputUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnindex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (columnindex >= 0 && cursor.moveToFirst()) {
                                inputPath = cursor.getString(columnindex);
                            }
                            cursor.close();
                        }

                        if (inputPath == null) {
                            inputPath = inputUri.getPath();
                        }

                        Bitmap photoCroppedBitmap = null;

                        // Two-pass decode: the first pass reads only the dimensions, which
                        // getBitmapInSampleSize turns into a sampling factor so the second pass
                        // loads a smaller bitmap.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(inputPath, o);
                        o.inJustDecodeBounds = false;

                        o.inSampleSize = getBitmapInSampleSize(o.outWidth, o.outHeight, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);

                        // If the path cannot be decoded, the image is decoded from a content
                        // resolver stream instead, at full size because no options are passed.
                        photoCroppedBitmap = BitmapFactory.decodeFile(inputPath, o);
                        if (photoCroppedBitmap == null) {
                            try (InputStream inputStream = activity.getContentResolver().openInputStream(inputUri)) {
                                photoCroppedBitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }

                        if (photoCroppedBitmap != null) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // The bitmap is scaled to exactly 256 by 256 whatever its shape, so a
                            // non-square photo changes its proportions.
                            getScaledPhotoBitmapByteArray(photoCroppedBitmap, os, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
                            photoCroppedBitmap.recycle();
                            startUploadPhotoImage(os);

                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case ACTIVITY_PHOTO_CAMERA_CODE: {
                // A result with a "data" extra bitmap is uploaded directly, while a result with no
                // such bitmap or no intent means the image was written to s_inputImageUri and has to
                // be cropped.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null && bundle.get("data") != null) {
                            // The data extra holds the camera's own small bitmap, which is resized
                            // to 256 by 256 before upload.
                            Bitmap photoBitmap = (Bitmap) bundle.get("data");
                            if (photoBitmap != null) {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                getScaledPhotoBitmapByteArray(photoBitmap, os, PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH);
                                photoBitmap.recycle();
                                // 上傳相片
                                startUploadPhotoImage(os);
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                            // Removes the temporary output file the camera was given, if one was
                            // created.
                            clearAllImageUri();
                        } else { // 裁剪照片
                            if (s_inputImageUri != null) {
                                showImageCrop(s_inputImageUri);
                            }
                        }
                    } else { // 裁剪照片
                        if (s_inputImageUri != null) {
                            showImageCrop(s_inputImageUri);
                        }
                    }
                }
                else {
                    // A cancelled or failed capture also deletes the temporary file created for
                    // the camera.
                    clearAllImageUri();
                }
                break;
            }
            case ACTIVITY_PHOTO_CROP_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Activity activity = GSGameInstance.getSharedInstance().getActivity();
                        // showImageCrop set this URI and the cropper wrote its result there; the
                        // file path is decoded first, with a content stream as fallback.
                        Uri uri = s_outImageUri;
                        String path = uri.getPath();
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap == null) {
                            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }

                        if (bitmap != null) {
                            // 允許相片横向，過濾圖片如需要校正的
                            bitmap = imageOreintationValidator(bitmap, path);
                            // 上傳相片
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // The crop output is already capped at 256 pixels square, so it is
                            // compressed as it is, without the scaling step the other branches
                            // use.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                            bitmap.recycle();
                            startUploadPhotoImage(os);
                            try {
                                os.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs on success and on cancel alike, deleting both the camera file and the crop
                // file.
                clearAllImageUri();
                break;
            }
            case ACTIVITY_IMAGE_TO_WEB_BASIC: {
                // Forwarded only when a pick succeeded with an intent; a cancelled pick never
                // reaches GSWebView.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    if (GSWebView.getSharedInstance() != null) {
                        GSWebView.getSharedInstance().uploadImageToWebViewCallbackBasic(requestCode, resultCode, data);
                    }
                }
                break;
            }
            case ACTIVITY_IMAGE_TO_WEB_JS: {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    try {
                        Activity activity = GSGameInstance.getSharedInstance().getActivity();
                        // Same path lookup and two-pass decode as the gallery branch, but bounded
                        // by 1024 and with no crop step.
                        Uri inputUri = data.getData();
                        String inputPath = null;

                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = activity.getContentResolver().query(inputUri, filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnindex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (columnindex >= 0 && cursor.moveToFirst()) {
                                inputPath = cursor.getString(columnindex);
                            }
                            cursor.close();
                        }
                        if (inputPath == null) {
                            inputPath = inputUri.getPath();
                        }

                        Bitmap photoCroppedBitmap = null;

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(inputPath, o);
                        o.inJustDecodeBounds = false;

                        o.inSampleSize = getBitmapInSampleSize(o.outWidth, o.outHeight, WEB_UPLOAD_BITMAP_WIDTH, WEB_UPLOAD_BITMAP_WIDTH);

                        photoCroppedBitmap = BitmapFactory.decodeFile(inputPath, o);
                        if (photoCroppedBitmap == null) {
                            try (InputStream inputStream = activity.getContentResolver().openInputStream(inputUri)) {
                                photoCroppedBitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }

                        if (photoCroppedBitmap != null) {
                            // width and height
                            int width = photoCroppedBitmap.getWidth();
                            int height = photoCroppedBitmap.getHeight();
                            // calculate the scale
                            float scaleWidth = ((float) WEB_UPLOAD_BITMAP_WIDTH) / width;
                            float scaleHeight = ((float) WEB_UPLOAD_BITMAP_WIDTH) / height;
                            // take smaller scale, to fit the device
                            float scale = Math.min(scaleWidth, scaleHeight);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            // Example: a 3000 by 2000 bitmap gives scales of about 0.341 and
                            // 0.512; the smaller one yields 1024 by 683, so the longer side lands
                            // on 1024. A smaller image is scaled up by the same rule.
                            getScaledPhotoBitmapByteArray(photoCroppedBitmap, os, Math.round(width*scale), Math.round(height*scale));
                            photoCroppedBitmap.recycle();
                            startUploadImageToWebView(os);

                            try {
                                os.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the menu according to selectType; for GS_PICK_DATE or GS_NULL the menu is left empty.
     */
    public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Activity activity = GSGameInstance.getSharedInstance().getActivity();
        Context context = GSGameInstance.getSharedInstance().getContext();

        if (selectType == GSPickersType.GS_PICK_COUNTRY) {

            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.zentefen_phone_countrycode_menu, menu);

            // One specific device model gets one extra entry, written in the same region,code
            // title form as the inflated items so the loop below rewrites it too.
            if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-N9208")) {
                menu.add(0, 0, 853, "MO,853");
            }

            Locale locale = null;

            for(int i = 0; i < menu.size(); i++){

                MenuItem menuItem = menu.getItem(i);
                String title = menuItem.getTitle().toString();

                // Each title is split on commas and whitespace: the first part is a region code
                // and the second the dialing code. A title such as MO,853 becomes the region's
                // display name in the device language followed by (+853); further parts are
                // ignored.
                String[] parts = title.split("[,\\s]+");

                for(int j = 0; j < parts.length; j++) {
                    switch (j) {
                        case 0:
                            // The locale pairs the device language with the region code only to
                            // obtain a display name for that region.
                            locale = new Locale(Locale.getDefault().getLanguage(), parts[j]);
                            break;
                        case 1:
                            String regionStr = locale.getDisplayCountry();
                            menuItem.setTitle(String.format("%s(+%s)", regionStr, parts[j]));
                            break;
                        default:
                            break;
                    }
                }
            }

        } else if (selectType == GSPickersType.GS_PICK_PHOTO) {

            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.zentefen_upload_source_menu, menu);

            // Item 0 is the camera entry; on a device without a camera it is disabled but still
            // receives its localized title below.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                MenuItem menuItem = menu.getItem(0);
                menuItem.setEnabled(false);
            }

            MenuItem menuItem = menu.getItem(0);
            // Titles come from native code's string table, looked up with the source-language
            // text, and replace the titles from the menu resource.
            menuItem.setTitle(GSNativeMethod.getNativeLocalizedString("拍攝照片(建議橫向拍攝)"));

            MenuItem menuItem2 = menu.getItem(1);
            menuItem2.setTitle(GSNativeMethod.getNativeLocalizedString("從手機相片圖庫中選取"));
        }
    }

    /**
     * Returns true only when the item was handled here; any other case returns false and leaves
     * the item to the caller.
     */
    public static boolean onContextItemSelected(MenuItem menuItem) {

        if (menuItem != null) {
            if (selectType == GSPickersType.GS_PICK_COUNTRY) {
                // The title was already rewritten in onCreateContextMenu, so native code receives
                // the display form, a region name followed by the dialing code in parentheses, not
                // the resource title.
                final String countryString = menuItem.getTitle().toString();

                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        countryChange(countryString);
                    }
                });
                return true;
            } else if (selectType == GSPickersType.GS_PICK_PHOTO) {

                Activity activity = GSGameInstance.getSharedInstance().getActivity();
                // The item's order value, not its position, picks the action, so the menu resource
                // has to give the camera item order 0 and the gallery item order 1.
                int selectIndex = menuItem.getOrder();

                if (selectIndex == 0) {
                    openCamera();
                    return true;
                } else if (selectIndex == 1) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    activity.startActivityForResult(intent, ACTIVITY_PHOTO_ALBUM_CODE);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Shows a non-cancelable alert with a single confirm button and a localized success or failure
     * message; the button has no listener and only closes the dialog.
     */
    public void showUploadResultDialog(final boolean isSuccesful) {

        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {

                Context context = GSGameInstance.getSharedInstance().getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message) null);

                if (!isSuccesful) {
                    dialog.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
                } else {
                    dialog.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
                }

                dialog.show();
            }
        });
    }

    /**
     * Starts the cropper on a square selection capped at 256 pixels, writing to a fresh temporary
     * file; the result comes back under the crop code. Returns false only when creating the file
     * or starting the crop throws, which is logged.
     */
    private static boolean showImageCrop(Uri inputUri) {
        boolean success = false;
        try {
            s_outImageUri = GSFileUtility.createTemporaryImageUri("outPicture", ".jpg");
            Activity activity = GSGameInstance.getSharedInstance().getActivity();
            Crop.of(inputUri, s_outImageUri)
                    .asSquare()
                    .withMaxSize(PHOTO_BITMAP_WIDTH, PHOTO_BITMAP_WIDTH)
                    .start(activity, ACTIVITY_PHOTO_CROP_CODE);
            success = true;
        }
        catch (Exception e) {
            Log.d("GSPickers", e.getLocalizedMessage());
        }
        return success;
    }

    /**
     * Reads the EXIF orientation of the file at path and rotates to match; flipped and transposed
     * orientations, and files without the tag, come back unchanged. A file that cannot be read is
     * logged and the bitmap is returned as it is.
     */
    private static Bitmap imageOreintationValidator(Bitmap bitmap, String path) {

        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Rotates with filtering; createBitmap sizes the result to the rotated bounds, so a 200 by 100
     * bitmap turned 90 degrees becomes 100 by 200. On OutOfMemoryError the result is null.
     */
    private static Bitmap rotateImage(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return rotatedBitmap;
    }

    /**
     * Appends to os a JPEG at quality 80 of the bitmap resized to exactly dstWidth by dstHeight,
     * without filtering; the caller still owns and recycles the source bitmap. A null bitmap or
     * stream writes nothing.
     */
    private static void getScaledPhotoBitmapByteArray(Bitmap bitmap, ByteArrayOutputStream os, int dstWidth, int dstHeight) {
        if (bitmap != null && os != null) {

            // 縮放圖片後以 JPEG 寫入
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            scaledBitmap.recycle();
        }
    }

    /**
     * Each field is reset after its file is deleted, so a second call does nothing.
     */
    private static void clearAllImageUri() {
        if (s_inputImageUri != null) {
            GSFileUtility.deleteFileByUri(s_inputImageUri);
            s_inputImageUri = null;
        }
        if (s_outImageUri != null) {
            GSFileUtility.deleteFileByUri(s_outImageUri);
            s_outImageUri = null;
        }
    }

    /**
     * Delivers a finished JPEG held in os: in callback mode as Base64 to native code, otherwise
     * through a multipart POST on a new thread behind a progress dialog, followed by a result
     * alert.
     */
    private static void startUploadPhotoImage(ByteArrayOutputStream os) {

        if (s_photoPickerNeedCallback) {
            // In callback mode the JPEG only goes to native code as a Base64 string and nothing is
            // uploaded. The flags are shared with the web upload, so both encode the same way.
            final String base64String = Base64.encodeToString(os.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    setPlayerPhotoBase64String(base64String);
                }
            });
            return;
        }

        // The bytes are captured in a final array before the worker starts, because both the
        // worker and the later native call use them after this method has returned.
        final byte[] image = new byte[os.toByteArray().length];
        System.arraycopy(os.toByteArray(), 0, image, 0, image.length);

        final Context context = GSGameInstance.getSharedInstance().getContext();
        // Shown before the worker starts and dismissed by the worker once the request ends,
        // whether it succeeded or not.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isSuccesful = false;

                try {
                    // The boundary is a run of dashes followed by four random numbers, each
                    // zero-padded to at least seven digits, which makes it long and unlikely to
                    // occur inside the JPEG bytes.
                    String boundary = String.format("---------------------------%s", String.format("%07d%07d%07d%07d", GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE), GameRandom.getIntRandomZeroTo(Integer.MAX_VALUE)));

                    // Used to add a boundary, generally a random string of characters
                    String multipartBoundary = String.format("%s%s", "--", boundary);

                    // Used to mark the end of the body
                    String multipartEndPart = String.format("%s%s%s", "\r\n--", boundary, "--\r\n");

                    String multipartFormData = String.format("multipart/form-data; boundary=%s", boundary);

                    // The session key and a random number fill the URL placeholders, so each
                    // request goes to a different URL.
                    URL url = new URL(String.format(s_PhotoUploadUrl, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(1000)));

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Allow connection output
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    // 10 seconds not connected, then timeout
                    conn.setConnectTimeout(10 * 1000);
                    // No cache when uploading pictures
                    conn.setUseCaches(false);
                    // Multipart: form file upload
                    conn.setRequestProperty("Content-Type", multipartFormData);

                    OutputStream outputStream = conn.getOutputStream();
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
                    // Body layout: a leading CRLF and the dashed boundary, the part headers ending
                    // in a blank line, the raw JPEG, then CRLF, the boundary and two closing
                    // dashes. The writer is flushed before the raw bytes go out so the text and
                    // binary writes keep their order on the shared stream.
                    writer.append(String.format("\r\n%s\r\n", multipartBoundary));
                    writer.append(String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n"));
                    writer.append(String.format("Content-Length: %d\r\n", image.length));
                    writer.append(String.format("Content-Type: application/octet-stream\r\n\r\n")).flush();

                    outputStream.write(image);
                    outputStream.flush();
                    writer.append(String.format("%s", multipartEndPart)).flush();
                    writer.close();

                    // Only HTTP 200 counts as success; native code then receives the uploaded
                    // bytes on the GL thread, and any exception it raises there is swallowed.
                    if (conn.getResponseCode() == 200)
                    {
                        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setPlayerPhotoImageData(image, image.length);
                                } catch (Exception e) {
                                    // Ignore
                                }
                            }
                        });

                        isSuccesful = true;
                    }

                } catch (Exception e) {
                }

                // Any network or IO failure has left isSuccesful false by this point, so the
                // failure message is shown.
                progressDialog.dismiss();

                final boolean finalIsSuccess = isSuccesful;
                // The result alert matches showUploadResultDialog and is built on the UI thread
                // with the context captured before the worker started.
                GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, GSNativeMethod.getNativeLocalizedString("確認"), (Message) null);

                        if (!finalIsSuccess) {
                            dialog.setMessage(GSNativeMethod.getNativeLocalizedString("修改失敗，請稍候再試"));
                        } else {
                            dialog.setMessage(GSNativeMethod.getNativeLocalizedString("修改成功"));
                        }
                        dialog.show();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Posts the JPEG as a URL-safe Base64 data URL in one form field and passes the whole response
     * body to GSWebView; nothing reaches native code and no result alert is shown.
     */
    private static void startUploadImageToWebView(ByteArrayOutputStream os) {

        final String base64String = Base64.encodeToString(os.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        final Context context = GSGameInstance.getSharedInstance().getContext();
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();

        // 開一條執行緒進行連網的動作
        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    // 設置連線目標與連線方式
                    StringBuilder tmpStr = new StringBuilder("imageData=data:image/jpeg;base64,");
                    // The Base64 text is appended without URL encoding; the URL-safe alphabet and
                    // the missing padding leave out the plus, slash and equals characters that
                    // carry meaning in a form body.
                    tmpStr.append(base64String);
                    String params = tmpStr.toString();
                    URL url = new URL(s_ImageUploadToWebViewUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // 10秒未連上就timeout
                    conn.setConnectTimeout(10 * 1000);
                    // 上傳圖片時不使用快取
                    conn.setUseCaches(false);
                    // 允許連線輸出
                    conn.setDoOutput(true);

                    //透過BufferdWriter將資料送出
                    BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                    bufWriter.write(params);
                    bufWriter.flush();
                    bufWriter.close();

                    // 開始連線
                    if (conn.getResponseCode() == 200) {
                        // 獲取回傳的資料
                        BufferedReader bufReader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        StringBuilder buf = new StringBuilder();
                        // Response lines are joined with their line breaks removed before being
                        // passed on.
                        while( (line = bufReader.readLine()) != null) {
                            buf.append(line);
                        }
                        bufReader.close();
                        // 回傳結果
                        if (GSWebView.getSharedInstance() != null) {
                            // This call is made from the worker thread, not the UI thread.
                            GSWebView.getSharedInstance().uploadImageToWebViewCallbackJS(buf.toString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on every path: after success, after a non-200 response and after an
                // exception.
                progressDialog.dismiss();
                }
        });
        
        // 開始進行連網的Thread
        thread.start();
    }

    //============================================================================
    //
    // native function
    //
    //============================================================================

    public enum GSPickersMessage {

        GS_SHOW_DATE_PICKER,
        GS_VERIFY_OPEN_COUNTRY,
        GS_NULL;

        /**
         * Same index mapping as GSPickersType: an index outside the declared range gives GS_NULL,
         * which in this enum is the last entry rather than the first.
         */
        public static GSPickersMessage valueOf(int index) {
            GSPickersMessage result = GS_NULL;
            try {
                result = values()[index];
            } catch (ArrayIndexOutOfBoundsException e) {
                result = GS_NULL;
            }
            return result;
        }
    }

    /**
     * Implemented in native code; every call to these methods in this class is made from a
     * runnable posted with runOnGLThread.
     */
    private native static void datePickerChange(String seconds);

    private native static void countryChange(String countryString);

    /**
     * Receives the exact uploaded JPEG bytes and their count after an upload that returned HTTP
     * 200.
     */
    private native static void setPlayerPhotoImageData(byte[] image, int length);

    /**
     * Receives the URL-safe, unpadded Base64 JPEG in callback mode, with no upload made.
     */
    private native static void setPlayerPhotoBase64String(String base64String);

    /**
     * Receives the permission outcome from both EasyPermissions handlers together with a context.
     */
    private native static void checkPermission(boolean havePermission, Context context);

    //============================================================================
    //
    // Utility
    //
    //============================================================================

    private static int getBitmapInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {

        // Finds the largest power of two that keeps both sides at or above the request: each pass
        // halves width and then height, and doubles the factor only if both still reach the
        // target. With 4000 by 3000 and 256 the halves are 2000 by 1500, 1000 by 750 and 500 by
        // 375, then 250 stops the loop, so 8 is returned and the decode is 500 by 375. A side
        // already under the target, or a failed bounds read, gives 1.
        int inSampleSize = 1;

        while (true) {

            outWidth = outWidth >> 1;
            if (outWidth < reqWidth) {
                break;
            }

            outHeight = outHeight >> 1;
            if (outHeight < reqHeight) {
                break;
            }

            // Shifting keeps the factor a power of two, which BitmapFactory uses as an exact
            // sampling factor rather than rounding it down.
            inSampleSize = inSampleSize << 1;
        }

        return inSampleSize;
    }
}
