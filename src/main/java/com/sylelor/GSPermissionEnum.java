/*
 * Gives request codes meaning by ordinal; GSPermission reads codes it did not issue through
 * valueOf(int), which returns NONE for any index outside 0 to 11.
 */
package com.sylelor;

public enum GSPermissionEnum {
    NONE,
    RECORD_AUDIO,
    RECORD_AUDIO_FOR_VOICE,
    SMS_ASK,
    SMS_SDK_MIMOPAY,
    SMS_SDK_CODAPAY,
    READ_PHONE_STATE,
    WRITE_EXTERNAL_STORAGE,
    WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum,
    WRITE_EXTERNAL_STORAGE_GSPicker,
    CAMERA_RECORD,

    LAST;

    public static GSPermissionEnum valueOf(int value) {

        try {
            return values()[value];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return NONE;
        }
    }
}
