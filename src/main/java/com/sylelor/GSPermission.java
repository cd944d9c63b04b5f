/*
 * Bridges runtime permission requests between native code and Android using EasyPermissions, with
 * native code naming permissions by GSPermissionName ordinal. requestPermission either answers at
 * once when the permission is already held, or stores the listener in _requestDict under a random
 * request code and prompts the user. The granted and denied handlers then look that code up,
 * report the new status to native code, call and remove the stored listener, and return whether
 * the code was theirs. Codes they did not issue are read as GSPermissionEnum ordinals, so the
 * status still reaches native code.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zentefen.ToolBox.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSPermission
{
    /**
     * Ordinals are the integers exchanged with native code, so inserting or reordering constants
     * changes which permission each number means.
     */
    public enum GSPermissionName {
        NONE,
        MIC,
        CAMERA,
        WRITE_EXTERNAL,

        LAST;

        /**
         * Any index outside 0..4, negatives included, yields NONE instead of throwing; for example
         * 3 gives WRITE_EXTERNAL and 7 gives NONE.
         */
        public static GSPermissionName valueOf(int value) {

            try {
                return values()[value];
            }
            catch (ArrayIndexOutOfBoundsException e) {
                return NONE;
            }
        }
    };
    public interface RequestListener
    {
        void onResult(boolean granted);
    }
    private static class GSPermissionRequest {
        public GSPermissionRequest(GSPermissionName permission, RequestListener callback)
        {
            this.callback = callback;
            this.permission = permission;
        };
        public RequestListener callback;
        public GSPermissionName permission;
    }

    /**
     * Holds only requests still awaiting an answer: entries are added when a prompt is shown and
     * removed when either callback handles that code.
     */
    private static Map<Integer, GSPermissionRequest> _requestDict = new HashMap<>();

    /**
     * The result goes back with the original integer, not the enum; for NONE, LAST or out-of-range
     * values requestPermission maps nothing, so no prompt is shown and nativeRequestPermissionDone
     * is not called.
     */
    private static void toJavaRequestPermission(final int permission) {
        GSGameInstance.getSharedInstance().runOnUIThread(() -> {

            requestPermission(GSPermissionName.valueOf(permission), new RequestListener() {
                @Override
                public void onResult(boolean granted) {
                    nativeRequestPermissionDone(permission, granted);
                }
            });
        });
    }

    /**
     * Returns 1 if held and 0 otherwise; ids with no Android permission, such as NONE, also give
     * 0.
     */
    private static int getPermissionStatus(int permission) {
        String permissionName = null;
        switch(GSPermissionName.valueOf(permission)) {
            case MIC:
                permissionName = Manifest.permission.RECORD_AUDIO;
                break;
            case CAMERA:
                permissionName = Manifest.permission.CAMERA;
                break;
            case WRITE_EXTERNAL:
                permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                break;
        }

        if (permissionName != null) {

            String[] perms = {
                    permissionName
            };
            return (EasyPermissions.hasPermissions(GSGameInstance.getSharedInstance().getContext(), perms) ? 1 : 0);
        }
        else {
            return 0;
        }
    }



    public static boolean onPermissionsGranted(int requestCode, List<String> perms) {

        GSPermissionRequest request = _requestDict.get(requestCode);

        GSPermissionName permission = null;
        if (request != null) {
            permission = request.permission;
        }
        else {
            // Codes this class did not issue are read as GSPermissionEnum ordinals: 1 or 2 map to
            // MIC, 10 to CAMERA and 7 to WRITE_EXTERNAL, and anything else leaves permission null
            // so native code is not told.
            switch ((GSPermissionEnum.valueOf(requestCode))) {
                case RECORD_AUDIO:
                case RECORD_AUDIO_FOR_VOICE:
                    permission = GSPermissionName.MIC;
                    break;
                case CAMERA_RECORD:
                    permission = GSPermissionName.CAMERA;
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    permission = GSPermissionName.WRITE_EXTERNAL;
                    break;
                default:
                    break;
            }
        }

        // Status 1 marks a grant; onPermissionsDenied sends -1 for the same permission ordinal.
        if (permission != null)
            GSPermission.nativePermissionChange(permission.ordinal(), 1);
        if (request != null) {
            Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
            mainActivity.onWindowFocusChanged(true);

            request.callback.onResult(true);
            _requestDict.remove(requestCode);

            // True tells the caller this class owned the request code; fallback codes still notify
            // native code but return false with no listener call.
            return true;
        }
        return false;
    }

    public static boolean onPermissionsDenied(int requestCode, List<String> perms) {
        Context mainContext = GSGameInstance.getSharedInstance().getActivity();

        GSPermissionName permission = null;
        String strMessage = null;

        GSPermissionRequest request = _requestDict.get(requestCode);
        if (request != null) {
            permission = request.permission;
            switch (permission) {
                case MIC:
                    strMessage = mainContext.getString(R.string.permission_record_audio_denied);
                    break;
                case CAMERA:
                    strMessage = mainContext.getString(R.string.permission_camera_denied);
                    break;
                case WRITE_EXTERNAL:
                    strMessage = mainContext.getString(R.string.permission_use_external_storage_denied);
                    break;
                default:
                    break;
            }
        }
        else {
            // Same fallback mapping as the grant handler, also picking the denial message; no
            // toast or dialog follows for these codes because only stored requests reach that
            // part.
            switch ((GSPermissionEnum.valueOf(requestCode))) {
                case RECORD_AUDIO:
                case RECORD_AUDIO_FOR_VOICE:
                    permission = GSPermissionName.MIC;
                    strMessage = mainContext.getString(R.string.permission_record_audio_denied);
                    break;
                case CAMERA_RECORD:
                    permission = GSPermissionName.CAMERA;
                    strMessage = mainContext.getString(R.string.permission_camera_denied);
                    break;
                case WRITE_EXTERNAL_STORAGE:
                    permission = GSPermissionName.WRITE_EXTERNAL;
                    strMessage = mainContext.getString(R.string.permission_use_external_storage_denied);
                    break;
                default:
                    break;
            }
        }

        if (permission != null)
            GSPermission.nativePermissionChange(permission.ordinal(), -1);

        if (request != null) {
            Activity mainActivity = GSGameInstance.getSharedInstance().getActivity();
            mainActivity.onWindowFocusChanged(true);

            request.callback.onResult(false);
            _requestDict.remove(requestCode);

            // A permanent denial can be reversed only from system settings, so the settings dialog
            // replaces the toast.
            if (EasyPermissions.somePermissionPermanentlyDenied(mainActivity, perms)) {
                new AppSettingsDialog.Builder(mainActivity).build().show();
            }
            else if(strMessage != null)
            {
                Toast.makeText(mainActivity, strMessage, Toast.LENGTH_SHORT).show();
            }

            return true;
        }
        return false;
    }


    public static void requestPermission(GSPermissionName permission, final RequestListener listener) {

        // With no listener nothing is requested at all, since there would be nowhere to deliver
        // the result.
        if (listener == null)
            return;

        String strMessage = null;
        String permissionName = null;
        Context mainContext = GSGameInstance.getSharedInstance().getContext();
        switch (permission) {
            case MIC:
                strMessage = mainContext.getString(R.string.permission_record_audio_ask);
                permissionName = Manifest.permission.RECORD_AUDIO;
                break;
            case CAMERA:
                strMessage = mainContext.getString(R.string.permission_camera_ask);
                permissionName = Manifest.permission.CAMERA;
                break;
            case WRITE_EXTERNAL:
                strMessage = mainContext.getString(R.string.permission_write_external_storage_ask);
                permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                break;
        }

        if (permissionName != null) {

            String[] perms = {
                    permissionName
            };

            // Already held: the listener runs synchronously and nothing is stored, so no later
            // callback involves this call.
            if (EasyPermissions.hasPermissions(GSGameInstance.getSharedInstance().getContext(), perms)) {
                listener.onResult(true);
            }
            else {
                // The code, drawn from 0 to 999999998, links the later EasyPermissions callback
                // back to this listener.
                int requestCode = new Random().nextInt(999999999);
                GSPermissionRequest request = new GSPermissionRequest(permission, listener);
                _requestDict.put(requestCode, request);
                // Requires the shared context to be an Activity; strMessage is passed as the
                // rationale text for the prompt.
                EasyPermissions.requestPermissions((Activity) mainContext, strMessage, requestCode, perms);
            }
        }

    }

    private static native void nativeRequestPermissionDone(int permission, boolean result);

    private static native void nativePermissionChange(int permission, int status);
}
