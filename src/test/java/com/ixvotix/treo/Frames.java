package com.ixvotix.treo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import headunit.HeadUnitStandIn;

/** Frames the app writes to the head-unit stand-in, as the screen tests expect them. */
public final class Frames {
    private Frames() {
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Waits for the next frame the app writes and checks it; the main looper runs meanwhile. */
    public static void expect(HeadUnitStandIn headUnit, int... frame) throws InterruptedException {
        byte[] next = next(headUnit, 3000);
        if (!Arrays.equals(bytes(frame), next)) {
            throw new AssertionError("expected " + Arrays.toString(bytes(frame)) + " but was " + Arrays.toString(next));
        }
    }

    /** Checks that the app writes nothing within the next 300 ms. */
    public static void expectNone(HeadUnitStandIn headUnit) throws InterruptedException {
        byte[] next = next(headUnit, 300);
        if (next != null) {
            throw new AssertionError("unexpected frame " + Arrays.toString(next));
        }
    }

    /** Lets the frames still under way from earlier steps pass. */
    public static void drain(HeadUnitStandIn headUnit) throws InterruptedException {
        while (next(headUnit, 300) != null) {
            // dropped
        }
    }

    private static byte[] next(HeadUnitStandIn headUnit, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            byte[] f = headUnit.nextFrame(20);
            if (f != null) {
                return f;
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
