package com.jxywl.sdk.util;

public class StringZipUtil {

    /**
     * Drops a fraction of zeros: "5.0" -> "5", "5.00" -> "5"; "9.7" stays.
     */
    public static String checkPoint(String number) {
        return number.replaceAll("\\.0+$", "");
    }
}
