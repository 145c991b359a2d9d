/*
 * Runs one device link from start to end. connect() sets state 2 and starts a thread that opens
 * the socket and reports 3 through BtController. The thread then reads until the stream ends and
 * reports 5, unless the link was ended on purpose. disconnect() and write() run on other threads.
 * They share the socket and output stream with the link thread under the object's lock, while
 * state and handler are volatile, so each thread sees the others' changes. setHandler and close
 * pass the handler from screen to screen, so incoming bytes go to the screen that most recently
 * took up the link.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.log.Logger;

/**
 * One serial (RFCOMM) link to a device. It connects and reads on its own thread and posts to the
 * handler the app gives it: 100 with a byte[] of exactly the bytes read, 4 with the device name
 * ("device_name"), 5 with a toast text ("toast"). States are those of ConnectStateListener, plus
 * 2 while connecting.
 */
public class DeviceState {
    /** Serial Port Profile service. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final BtController controller;
    /**
     * Written by the link thread and by disconnect() on the caller's thread; each side checks it
     * before reporting, so only one of them reports how the link ended.
     */
    private volatile int state = 0;
    /**
     * Read by the link thread for every chunk and message; when it is null, messages are dropped.
     */
    private volatile Handler handler;
    /** The handler of the screen holding the link (set and closed on the main thread). */
    private Handler owner;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    DeviceState(BluetoothDevice device, BtController controller) {
        this.device = device;
        this.controller = controller;
    }

    void connect() {
        // Set before the thread starts, so a disconnect() that arrives before the socket exists
        // still sees a starting link and reports 0, and the thread then finds state no longer 2.
        state = 2;
        new Thread(this::run, "bt-link").start();
    }

    private void run() {
        InputStream in;
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Stored under the lock so that a disconnect() during s.connect() can close it, which
            // aborts the connect on this thread.
            synchronized (this) {
                socket = s;
            }
            s.connect();
            in = s.getInputStream();
            synchronized (this) {
                outputStream = s.getOutputStream();
            }
        } catch (IOException e) {
            Logger.info("connect failed: " + e.getMessage());
            closeSocket();
            // Only a connect that was still wanted reports 4; after disconnect() the state is
            // already 0 and disconnect() has reported it.
            if (state == 2) {
                changeState(4);
            }
            return;
        }
        if (state != 2) {
            // disconnect() came while connecting
            closeSocket();
            return;
        }
        changeState(3);
        byte[] buffer = new byte[1024];
        while (true) {
            int n;
            try {
                // Blocks until data arrives; closing the socket from disconnect() makes it throw,
                // which is handled like the end of the stream.
                n = in.read(buffer);
            } catch (IOException e) {
                n = -1;
            }
            if (n < 0) {
                break;
            }
            // Read once into a local, so a concurrent close() cannot null it between the check and
            // the post.
            Handler h = handler;
            // A zero-byte read or a missing handler drops the chunk. For 12 bytes read, the
            // message is what 100, arg1 12, obj a 12-byte copy; the copy is needed because the
            // next read reuses buffer.
            if (h != null && n > 0) {
                h.obtainMessage(100, n, 0, Arrays.copyOf(buffer, n)).sendToTarget();
            }
        }
        closeSocket();
        // Reports "lost" only if nobody ended the link; after disconnect() the state is 0 and
        // nothing more is reported.
        if (state == 3) {
            changeState(5);
        }
    }

    private void changeState(int newState) {
        // The state is set before the controller is told, so a listener that calls
        // getConnectionState sees the new value.
        state = newState;
        controller.onStateChange(this, newState);
    }

    /**
     * Shares the lock with write(), so it waits for a write in progress; nulling the stream makes
     * every later write() return at once.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.info("close: " + e.getMessage());
            }
        }
        outputStream = null;
    }

    /**
     * Runs on the caller's thread, either DeviceCommands' send thread or the thread that called
     * sendDataImmediately; it does nothing unless the link is connected.
     */
    public synchronized void write(byte[] data) {
        if (outputStream == null || state != 3) {
            return;
        }
        try {
            outputStream.write(data);
        } catch (IOException e) {
            // A failed write changes no state; it is only reported to the screen as toast message
            // 5.
            Handler h = handler;
            if (h != null) {
                Message msg = h.obtainMessage(5);
                Bundle bundle = new Bundle();
                bundle.putString("toast", "Send failed: " + e.getMessage());
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    /** The device's name, "" while it is unknown. */
    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    /** Posts message 4 with the name the system now knows for the device. */
    public void requestDeviceName() {
        Handler h = handler;
        if (h != null) {
            Message msg = h.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", getName());
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    public void setHandler(Handler handler) {
        // Only the first handler becomes the owner; a later screen only replaces handler, so
        // close() can tell whose screen is letting go.
        if (owner == null) {
            owner = handler;
        }
        this.handler = handler;
    }

    public int getConnectionState() {
        return state;
    }

    /** Ends the link. A live or starting link reports state 0; one already lost or failed stays quiet. */
    public void disconnect() {
        int old = state;
        // State goes to 0 before the socket is closed, so the link thread, woken by the close,
        // finds neither 2 nor 3 and reports nothing itself.
        state = 0;
        closeSocket();
        if (old == 2 || old == 3) {
            controller.onStateChange(this, 0);
        }
    }

    /**
     * The screen that held this link lets go of it. If another screen has set its handler since
     * (the remote screen starts before the main screen is destroyed), that screen keeps the link;
     * otherwise no more messages are posted. The link itself stays with BtController, so the next
     * screen takes it up.
     */
    public void close() {
        // Trace: the main screen sets A (owner A), then the remote screen sets B (owner still A).
        // Main's close() sees B != A, keeps B and makes B the owner. The remote's close() then
        // finds B == B and clears both.
        if (handler == owner) {
            handler = null;
        }
        owner = handler;
    }

    @Override
    public String toString() {
        return getName() + " (" + device.getAddress() + ") state " + state;
    }
}
