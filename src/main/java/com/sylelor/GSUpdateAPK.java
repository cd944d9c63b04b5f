/*
 * Offers an in-app update. showNeedUpdateDialog asks the user, then either opens the store listing
 * or downloads an APK and launches the package installer. The class is also an AsyncTask.
 * startDownloadAPK deletes any earlier file and runs a fresh task: onPreExecute shows the progress
 * dialog, doInBackground streams the URL into the file while publishing byte totals, and
 * onPostExecute dismisses the dialog. Only when a path comes back does onPostExecute call
 * downloadComplete, which passes the file to the installer through a FileProvider URI. Deleting,
 * downloading and installing all use the same fixed file under getFilesDir, built by one helper.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zentefen.ToolBox.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GSUpdateAPK extends AsyncTask<String, String, String> {
    private Context mContext;
    /**
     * Built in the constructor, shown in onPreExecute, updated from onProgressUpdate and dismissed
     * in onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Computed once in the constructor and returned by doInBackground on success, so a non-null
     * result always names this file.
     */
    private String mDownloadFilePathString;

    /**
     * Returns "" if the lookup throws; the platform call itself can return null when no installer
     * is recorded, for example for a sideloaded install.
     */
    public static String getInstallerPackageName(Context context)
    {
        String installer = "";
        try
        {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        catch (final Exception ignored) { }

        return installer;
    }

    /**
     * True only when the recorded installer is the Play Store package. A null installer gives
     * false, which sends the update dialog to the direct-download path when a URL exists.
     */
    public static boolean checkIsDownloadFromGooglePlay(Context context)
    {
        String installer;
        try {
            installer = GSUpdateAPK.getInstallerPackageName(context);
        } catch (final Exception ignored) {
            return true;
        }

        if (installer != null)
        {
            try
            {
                return installer.equals("com.android.vending");
            }
            catch (Exception e)
            {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void startDownloadAPK(String urlString, Context context){
        //先清除掉老舊檔案
        GSUpdateAPK.removeDownloadAPK(context);
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        new GSUpdateAPK(context).execute(urlString);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through a button; the negative button
     * exists only when infoURLString is non-empty.
     */
    public static void showNeedUpdateDialog(String message, String dlURLString ,String infoURLString, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
            GSNativeMethod.getSafeNativeLocalizedString("更新", context.getString(R.string.zentefen_update_dialog_confirm)),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean isDownloadFromGooglePlay = checkIsDownloadFromGooglePlay(context);
                    boolean isHasUpdateURL = (dlURLString != null && dlURLString.length() > 0);

                    if(isDownloadFromGooglePlay || !isHasUpdateURL){
                        //跳到 Market 去更新 apk
                        String marketUrl = String.format("market://details?id=%s", context.getPackageName());

                        // If no installed app handles the market scheme, the exception is
                        // swallowed and the click does nothing.
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        try {
                            context.startActivity(updateIntent);
                        } catch (ActivityNotFoundException ignored) { }
                    }else{
                        //如果有下載服開始下載
                        GSUpdateAPK.startDownloadAPK(dlURLString, context);
                    }
                }
            });
        if(infoURLString != null && infoURLString.length() > 0){
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                GSNativeMethod.getSafeNativeLocalizedString("教學", context.getString(R.string.zentefen_update_dialog_teach)),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent secondWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoURLString));
                        context.startActivity(secondWebIntent);
                    }
                });
        }

        alertDialog.show();
    }

    public static void removeDownloadAPK(Context vContext){
        //先清除掉老舊檔案
        try {
            File needRemoveFile = new File(GSUpdateAPK.getSaveFileNameString(vContext));
            needRemoveFile.delete();
        } catch (Exception ignored) { }
    }

    /**
     * A fixed name in internal storage, so each download overwrites the previous one.
     */
    private static String getSaveFileNameString(Context vContext){
        return vContext.getFilesDir().getAbsolutePath() + "/newUpdate.apk";
    }

    public GSUpdateAPK(Context context){
        this.mContext = context;
        // The dialog is horizontal and determinate because doInBackground sets its maximum from
        // the response's content length.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("Downloading file. Please wait...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        mDownloadFilePathString = GSUpdateAPK.getSaveFileNameString(this.mContext);
    }

    private void downloadComplete(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String filePath = GSUpdateAPK.getSaveFileNameString(this.mContext);
        File apkFile = new File(filePath);

        //設定可讀取權限
        apkFile.setReadable(true, false);

        // The authority must match a FileProvider declared as the package name plus ".provider",
        // or getUriForFile throws; the read-grant flag lets the installer open the content URI.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", apkFile), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK allows starting the installer from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Run install activity
        mContext.startActivity(intent);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // Only the first URL argument is used; the length comes from this connection, while
            // the bytes are read through a second stream opened by openStream.
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int lengthOfFile = connection.getContentLength();

            mProgressDialog.setMax(lengthOfFile);

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream to write file
            File targetFile = new File(mDownloadFilePathString);
            targetFile.setReadable(true,false);
            output = new FileOutputStream(targetFile);

            byte data[] = new byte[1024];

            long total = 0;

            // read returns -1 at end of stream; each pass writes exactly count bytes, which can be
            // fewer than the 1024-byte buffer. The running total goes out as a string that
            // onProgressUpdate parses back to an int, so after reads of 1024 and 500 bytes it
            // publishes "1524".
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress(""+total);

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();

            // Returning the path makes onPostExecute launch the installer; any exception is logged
            // and falls through to null, so no install is attempted.
            return mDownloadFilePathString;
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
        } finally {
            try {
                // Closing again after a successful close has no effect, and any error from it is
                // ignored.
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ignored) { }
        }

        return null;
    }

    /**
     * Updating progress bar
     * */
    @Override
    protected void onProgressUpdate(String... progress) {
        // setting downloaded byte count
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    /**
     * After completing background task
     * **/
    @Override
    protected void onPostExecute(String filePath) {
        // dismiss the dialog after the file was downloaded
        mProgressDialog.dismiss();

        //可以直接開啟安裝 APK
        if (filePath != null) {
            // Runs on the UI thread after the progress dialog is dismissed.
            downloadComplete();
        }
    }
}
