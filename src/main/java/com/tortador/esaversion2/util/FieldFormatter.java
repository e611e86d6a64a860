package com.tortador.esaversion2.util;

/**
 * Right-aligns a value in a column of the given width; a longer value is never cut.
 */
public class FieldFormatter {

    public static String format(int value, int width) {
        return format(String.valueOf(value), width);
    }

    public static String format(String value, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(value).toString();
    }
}
