/*
 * Encodes bytes as one Base64 line; NO_WRAP leaves out line breaks.
 */
package com.vallazo.utils;

import android.util.Base64;

public class Base64Utils {
    public static String getBASE64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
