/*
 * Checks PacketUtil's two framing helpers without Android. wrapFrame puts the 0xFF 0xAA header and
 * a one-byte length before a payload. mapCommand turns a two-letter command into the type number
 * that the handlers' onPacket receives.
 */
package app.eq.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class PacketUtilTest {

    @Test
    public void wrapFramePutsHeaderAndLengthBeforeThePayload() {
        byte[] frame = PacketUtil.wrapFrame(new byte[] {'Z', 'A', 7});
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xAA, 3, 'Z', 'A', 7}, frame);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xAA, 0}, PacketUtil.wrapFrame(new byte[0]));
    }

    @Test
    public void wrapFrameStoresA256BytePayloadLengthAsZero() {
        byte[] frame = PacketUtil.wrapFrame(new byte[256]);
        assertEquals(259, frame.length);
        // The length is kept in one byte, so 256 wraps to 0 while the frame still holds all 256
        // payload bytes.
        assertEquals(0, frame[2]);
    }

    @Test
    public void everyIncomingCommandMapsToItsOwnType() {
        String[] commands = {"ZS", "ZA", "ZB", "ZC", "ZD", "ZE", "ZF", "ZG", "ZL", "ZT", "ID", "AS", "ZH", "ZK", "ZM"};
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < commands.length; i++) {
            // Each command's type is its index in the list, so ZF is 6 and ZC is 3.
            assertEquals(commands[i], i, PacketUtil.mapCommand(commands[i]));
            types.add(PacketUtil.mapCommand(commands[i]));
        }
        assertEquals(15, types.size());
    }

    @Test
    public void unknownLowerCaseOrEmptyCommandsMapToMinusOne() {
        // Matching is exact and case-sensitive: lower-case, empty, unknown or longer strings all
        // give -1.
        assertEquals(-1, PacketUtil.mapCommand("zs"));
        assertEquals(-1, PacketUtil.mapCommand(""));
        assertEquals(-1, PacketUtil.mapCommand("ZX"));
        assertEquals(-1, PacketUtil.mapCommand("ZSS"));
    }
}
