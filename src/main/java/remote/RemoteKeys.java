/*
 * Holds the two handshake probes, the patterns that recognise each kind of reply, and the integer
 * key codes. matchesBytes searches raw or framed bytes for the head unit's reply. matchesString
 * checks decoded text for the remote reply.
 */
package remote;

import java.nio.charset.StandardCharsets;

/**
 * Handshake and key codes of the app's own link protocol.
 * <p>
 * After a link comes up the app writes two probes, alternately and unframed: {@link #initCode}, a
 * frame in the head unit's binary protocol, and {@link #altCode}, a text line for a remote-type
 * device. A head unit answers with the frame {@code FF AA 03 'H' 'S' '!'}; a remote-type device
 * answers with the text line {@code "HS:REMOTE"}. The key codes are what the remote screen sends
 * to a remote-type device.
 */
public class RemoteKeys {
    /** Binary probe: the frame FF AA 03 "HS?". */
    public static byte[] initCode = {(byte) 0xFF, (byte) 0xAA, 0x03, 'H', 'S', '?'};
    /** Text probe: "HS?" and a line end. */
    public static byte[] altCode = "HS?\r\n".getBytes(StandardCharsets.US_ASCII);

    /** A head unit's reply: its length byte and payload, found in a raw chunk or a parsed frame. */
    private static final byte[] HEAD_UNIT_REPLY = {0x03, 'H', 'S', '!'};
    private static final String REMOTE_REPLY = "HS:REMOTE";

    public static final int POWER = 1;
    public static final int MODE = 2;
    public static final int BAND = 3;
    public static final int EQ = 4;
    public static final int LOUD = 5;
    public static final int MUTE = 6;
    public static final int PREV = 7;
    public static final int NEXT = 8;
    public static final int PLAY = 9;

    /** True if the bytes hold a head unit's handshake reply. */
    public static boolean matchesBytes(byte[] data) {
        // Tries every start position where the four reply bytes still fit, so data shorter than
        // four bytes gives false. data must not be null. The chunk FF AA 03 'H' 'S' '!' matches at
        // position 2, past the frame's FF AA start.
        for (int i = 0; i + HEAD_UNIT_REPLY.length <= data.length; i++) {
            int k = 0;
            while (k < HEAD_UNIT_REPLY.length && data[i + k] == HEAD_UNIT_REPLY[k]) {
                k++;
            }
            if (k == HEAD_UNIT_REPLY.length) {
                return true;
            }
        }
        return false;
    }

    /** True if the text holds a remote-type device's handshake reply. */
    public static boolean matchesString(String text) {
        // A substring test, so the reply is found even with a line end or other text around it.
        return text.contains(REMOTE_REPLY);
    }
}
