/*
 * parse replaces all three values at once. Before any frame arrives, the signal reads -1 and the
 * name is empty.
 */
package app.eq.model;

import java.nio.charset.StandardCharsets;

/**
 * DAB reception state from "ZH" frames: signal strength in percent (-1 = unknown), the 1-based
 * index of the current service and its name.
 */
public class RadioInfo extends HlpByteCodec {
    private int signalPercent = -1;
    private int serviceIndex;
    private String serviceName = "";

    /** Byte 3 signal percent, 4 service index, 5.. service name (UTF-8). */
    public void parse(byte[] frame) {
        // Byte 4 must exist, so five bytes are needed. A frame of exactly five bytes gives an
        // empty name.
        if (frame == null || frame.length <= 4) {
            return;
        }
        signalPercent = toUnsigned(frame[3]);
        serviceIndex = toUnsigned(frame[4]);
        serviceName = new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8).trim();
    }

    public int getSignalPercent() {
        return signalPercent;
    }

    public int getServiceIndex() {
        return serviceIndex;
    }

    public String getServiceName() {
        return serviceName;
    }
}
