package com.ixvotix.treo;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Static link to the device: command buffers, sends, screen helpers and the number and byte
 * formatting the models and screens use.
 */
public class DeviceCommands {

    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private static final DecimalFormat decimalFormatZeros = new DecimalFormat("0.0");
    private static final DecimalFormat numberFormat = new DecimalFormat("0.00");

    // Frequencies that are not whole hundreds, e.g. 2550 Hz -> "2.55"
    public static DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    // Frequencies that are whole hundreds, e.g. 2500 Hz -> "2.5"
    public static DecimalFormat getDecimalFormatZeros() {
        return decimalFormatZeros;
    }

    // Delay times and distances
    public static NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // Text in the given charset; an unknown charset gives "" (SongInfo logs with " utf-16")
    public static String bytesToString(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (Exception e) {
            return "";
        }
    }

    // Hex dump of the first len bytes, e.g. "5A 46 02"
    public static String toHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
