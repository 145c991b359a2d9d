/*
 * Masking with 0xFF stops Java's signed bytes from sign-extending, so results are always 0..255 or
 * 0..65535. readWord and readByte return exactly what toWord and toUnsigned return.
 */
package app.eq.model;

/**
 * Byte helpers shared by the models that read device frames. Words are sent high byte first.
 */
public class HlpByteCodec {

    /** (byte) 0xF0 gives 240. */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** 0x03, 0xE8 gives 1000. */
    public static int toWord(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }

    public static int readWord(byte hi, byte lo) {
        return toWord(hi, lo);
    }

    public static int readByte(byte b) {
        return toUnsigned(b);
    }
}
