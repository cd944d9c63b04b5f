/*
 * Static file helpers that copy a file, delete a file or content Uri, and create an empty cache
 * image file exposed through a FileProvider Uri; each method that needs a Context takes it from
 * GSGameInstance.
 */
package com.sylelor;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 檔案工具: 複製、依Uri刪除、建立暫存圖片的FileProvider Uri
 */
public class GSFileUtility {

    public static void copy(File src, File dst) throws IOException {
        // The destination is created or truncated, and try-with-resources closes both streams even
        // when a read or write throws.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static void deleteFileByUri(Uri uri) {
        if (uri == null) {
            return;
        }
        // Plain file Uris are deleted on disk; any other scheme goes through the game Context's
        // ContentResolver.
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        } else {
            GSGameInstance.getSharedInstance().getContext().getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * 在cache資料夾建立暫存圖片, 回傳FileProvider的content Uri; 失敗時回傳null
     */
    public static Uri createTemporaryImageUri(String prefix, String suffix) {
        Context context = GSGameInstance.getSharedInstance().getContext();
        try {
            File dir = new File(context.getCacheDir(), "images");
            // The result of mkdirs is ignored because the directory may already exist.
            dir.mkdirs();
            File file = File.createTempFile(prefix, suffix, dir);
            // The authority must match a FileProvider declared as package name plus ".provider"
            // that covers cache/images; otherwise getUriForFile throws and this returns null.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
