/* Stand-in filling a gap of the Android host (Robolectric 4.18.1 on SDK 35): its ImageDecoder has
 * no nCreate(FileDescriptor, long, ...), which MediaStore.Images.Media.insertImage uses, so the
 * image is read from the descriptor and decoded as bytes. Listed in robolectric.properties. */
package com.sylelor.robolectric;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, source);
    }
}
