/*
 * Base64-encodes text as UTF-8 on a single line with no wrapping, the encoding used for the data
 * form field.
 */
package com.fenvevia.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class API {

    public static String toBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
