/*
 * Saves an image file into the device's picture gallery through MediaStore and reports each
 * outcome to native code. Android versions below 11 (R) need the WRITE_EXTERNAL_STORAGE
 * permission, which is checked and requested through EasyPermissions; from 11 on it is treated as
 * already held. The permission result callbacks show dialogs or toasts and then pass the answer to
 * the native checkPermission on the GL thread. saveToAlbum inserts the image on the UI thread,
 * passes success or failure to the native nativeWriteDone on the GL thread, shows a toast, and on
 * versions below 5.0 also broadcasts a media scan request.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zentefen.ToolBox.R;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSCaptureToAlbum {

	public static boolean havePermission(){

		boolean hasPermission = false;

		// From API 30 (R) on, true is returned without any check; below it, EasyPermissions checks
		// the permission against the current activity.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){

			hasPermission = EasyPermissions.hasPermissions(GSGameInstance.getSharedInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		}else{
				
			hasPermission = true;
		}	

		return hasPermission;
	}

	public static void requestPermission(){

		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run(){

				Activity activity = GSGameInstance.getSharedInstance().getActivity();

			    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

				// A request is only made when the permission is missing, so calls after a grant
				// show no dialog; the enum constant's ordinal is the request code EasyPermissions
				// hands back to the result callbacks.
				if(!EasyPermissions.hasPermissions(activity, perms)){
				
					EasyPermissions.requestPermissions(
				            activity, activity.getString(R.string.permission_write_external_storage_ask),
				            GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal(), perms);
				}
			}
		});
	}

	public static void saveToAlbum(final String filename){

		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run(){

				Context context = GSGameInstance.getSharedInstance().getActivity();

				String url = "";

				try {

					// insertImage copies the file at filename into the gallery, with a title built
					// from the current time's Date text, and returns the new entry's content URI
					// as a string, or null when nothing was saved; null or any exception reports
					// failure.
					url = MediaStore.Images.Media.insertImage(
							context.getContentResolver(),filename, 
							"SylelorScreenshot_" + Calendar.getInstance().getTime(), 
							"SylelorScreenshot");

					// Native code is told the result before the toast is shown, and both happen on
					// their own threads.
					notifyNativeWriteDone(url != null);
					captureToast(url != null);
				} catch (Exception e) {
					
					notifyNativeWriteDone(false);
					captureToast(false);
				} finally {
					// Below Android 5.0, ask the media scanner to index the saved image.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						Intent mediaScanIntent = new Intent();
						String mediaPath = null;
				    
					    mediaScanIntent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					    
					    try {
					    	
					        String[] projection = {MediaStore.Images.Media.DATA};
					        // The content URI is turned back into its file path through the DATA
					        // column; if no path is found, or the lookup throws, the intent is
					        // broadcast without data.
					        Cursor cursor = context.getContentResolver().query(Uri.parse(url), projection, null, null, null);
					        
					        if (cursor != null) {
					            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					            cursor.moveToFirst();
					            mediaPath = cursor.getString(column_index);
					            cursor.close();
					        }
					        if (mediaPath != null){
					            File file = new File(mediaPath);
					            Uri contentUri = Uri.fromFile(file);
					            mediaScanIntent.setData(contentUri);
					        }
					    }
					    catch (Exception e) {
					        e.printStackTrace();
					    }
					    
					    context.sendBroadcast(mediaScanIntent);
					}
				 }
			}
		});
	}

	private static void captureToast(final boolean isSuccess) {
		// The toast is posted to the UI thread again, so this may be called from any thread;
		// isSuccess picks the success or failure message.
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run(){

				Activity activity = GSGameInstance.getSharedInstance().getActivity();
				if (isSuccess) {
					Toast.makeText(activity, activity.getString(R.string.zentefen_option_capture_success), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, activity.getString(R.string.zentefen_option_capture_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static void notifyNativeHavePermission(final boolean havePermission){

		// Native code receives the permission answer together with the game context on the GL
		// thread.
		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				checkPermission(havePermission,GSGameInstance.getSharedInstance().getContext());
			}
		});
	}

	private static void notifyNativeWriteDone(final boolean isSuccess){

		GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeWriteDone(isSuccess,GSGameInstance.getSharedInstance().getContext());
			}
		});
	}

	public static void onPermissionsGranted(int requestCode, List<String> perms) {
		
		// The activity's focus handler is run as if focus returned, and then native code is told
		// the permission was granted.
		GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
		notifyNativeHavePermission(true);
	}

	public static void onPermissionsDenied(int requestCode,	List<String> perms) {
		
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.onWindowFocusChanged(true);
		
		// If any requested permission was permanently denied, the app settings dialog is shown;
		// otherwise the request message is toasted, and native code is told false either way.
		if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            new AppSettingsDialog.Builder(activity).build().show();
        } else {
        	Toast.makeText(activity, activity
    				.getString(R.string.permission_write_external_storage_ask),
    				Toast.LENGTH_SHORT).show();
        }
		notifyNativeHavePermission(false);
	}

	/**
	 * The two native entry points are only called from the GL-thread runnables above.
	 */
	private native static void checkPermission(boolean have,Context context);

	private native static void nativeWriteDone(boolean isSuccess,Context context);
}
