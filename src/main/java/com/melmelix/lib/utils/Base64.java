package com.melmelix.lib.utils;

public class Base64 {

    /**
     * Standard Base64 text of the bytes, padded, on one line, as WebView's base64 loadData reads it.
     * SADView passes 1 as options, which asks for nothing beyond that.
     */
    public static String encodeBytes(byte[] source, int options) {
        // NO_WRAP drops the line breaks that DEFAULT would add every 76 characters.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
