/*
 * Passes messages straight to Logger at the matching level and formats byte arrays as two-digit
 * uppercase hex for logs.
 */
package util;

import app.log.Logger;

/** Logging with the byte dumps the protocol code prints. */
public final class AppLog {
    private AppLog() {
    }

    public static void verbose(String msg) {
        Logger.verbose(msg);
    }

    public static void debug(String msg) {
        Logger.debug(msg);
    }

    public static void debug(String tag, String msg) {
        // The tag goes inside the message as a "tag: " prefix.
        Logger.debug(tag + ": " + msg);
    }

    public static void info(String msg) {
        Logger.info(msg);
    }

    public static void log(String msg) {
        Logger.log(msg);
    }

    /** "FF AA 03 ..." for a byte array; "null" for none. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking with 0xff stops sign extension; without it, (byte) 0xFF would print as
            // FFFFFFFF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** "[FF, AA, 03]" for a byte array. */
    public static String formatBytes(byte[] data) {
        // Built on toHex, so null gives "[null]" and an empty array gives "[]".
        return "[" + toHex(data).replace(" ", ", ") + "]";
    }
}
