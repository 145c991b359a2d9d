/*
 * Turns two-letter command names into the numeric frame types the audio handlers test, and builds
 * outgoing frames as 0xFF, 0xAA, a length byte and the payload.
 */
package app.eq.table;

public abstract class PacketUtil {
    public static int[] codeMap = {1, 0,
            2, 3,
            4, 7, 6};

    /**
     * Type 0 is ZS, handled by DspDataManager.handlePacket; ZC gives 3 and ZF gives 6, the types
     * the handlers decode. Unknown names give -1, and a null name throws from the string switch.
     */
    public static int mapCommand(String command) {
        switch (command) {
            case "AS":
                return 11;
            case "ID":
                return 10;
            case "ZA":
                return 1;
            case "ZB":
                return 2;
            case "ZC":
                return 3;
            case "ZD":
                return 4;
            case "ZE":
                return 5;
            case "ZF":
                return 6;
            case "ZG":
                return 7;
            case "ZH":
                return 12;
            case "ZK":
                return 13;
            case "ZL":
                return 8;
            case "ZM":
                return 14;
            case "ZS":
                return 0;
            case "ZT":
                return 9;
        }
        return -1;
    }

    // Frame layout: 0xFF 0xAA, payload length, payload
    public static byte[] wrapFrame(byte[] data) {
        byte[] ret = new byte[3 + data.length];
        ret[0] = (byte) 0xFF;
        ret[1] = (byte) 0xAA;
        // Only the low 8 bits of the length are kept, so a 300-byte payload writes 44.
        ret[2] = (byte) data.length;

        for (int i = 0; i < data.length; i++) {
            ret[3 + i] = data[i];
        }

        byte xor = 0;
        for (int i = 2; i < ret.length - 1; i++) {
            xor ^= ret[i];
        }

        return ret;
    }
}
