package com.talrorel.util;

/**
 * String helpers.
 */

public final class Util {

    private Util() {
    }

    /**
     * Is the string null or empty.
     */

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The string without its trailing blanks and NULs, e.g. "ab \0 " gives "ab".
     */

    public static String rightTrim(String s) {
        int end = s.length();
        // Every char up to and including space is trimmed, so tabs and other control chars go too.
        // An all-blank string gives "".
        while (end > 0 && s.charAt(end - 1) <= ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Join a property prefix and a name with a dot, e.g. "prop" and "field" give "prop.field".
     */

    public static String concat(String prefix, String name) {
        return prefix + "." + name;
    }

    /**
     * Show a byte as two hex digits, e.g. 27 gives "1B".
     */

    public static String toHex(byte b) {
        // Masking keeps negative bytes positive: (byte)0xF5 is -11 and gives "F5", not a
        // sign-extended value.
        return String.format("%02X", b & 0xFF);
    }
}
