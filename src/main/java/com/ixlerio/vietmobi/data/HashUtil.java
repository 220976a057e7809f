package com.ixlerio.vietmobi.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class HashUtil {

    /** This public method encode source using hash md5 only. */
    public static String md5Hex(final String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /** This public method encode key using MD5 only. */
    public static String hashChars (final char[] key, int len) {
        return md5Hex(String.valueOf(Arrays.copyOf(key, len)));
    }

    /** This public method encode key followed by the current yearMonth using MD5. */
    public static String hashCharsWithMonth (final char[] key, int len) {
        return md5Hex(String.valueOf(Arrays.copyOf(key, len)) + currentYearMonth());
    }

    /** This public method will return current yearMonth. */
    public static String currentYearMonth () {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        return dateFormat.format(date);
    }
}
