/*
 * connect replaces the current DeviceState with a new one. DeviceState reports back through
 * onStateChange, which passes the state to the listeners and drops the link once it leaves state
 * 3. All callbacks are posted to the main looper in order, so listeners see onDeviceAdded before
 * any state change of that link. The link is written under the controller's lock and read without
 * it, which the volatile field allows. getInstance returns null until initialize has run.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's one device link. Listeners hear its state changes on the main thread; a
 * listener added while a link is up hears state 3 for it at once. The receiver reconnects to the
 * chosen device when Bluetooth comes back on and ends the link when it goes off.
 */
public class BtController {
    private static BtController instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the posted callbacks iterate while listeners are added or removed from
     * other threads.
     */
    private final List<ConnectStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The link stays set from connect until it reports a state other than 3. An older link's
     * report never clears a newer one.
     */
    private volatile DeviceState link;
    /**
     * The address is kept after the link ends, so the receiver can reconnect when Bluetooth is
     * switched on again.
     */
    private String targetAddress;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            DeviceState current = link;
            // This reconnects only when no link is connected, so a working link is not replaced.
            if (adapterState == BluetoothAdapter.STATE_ON && targetAddress != null && getConnectedDevice() == null) {
                setTargetAddress(targetAddress);
            } else if (adapterState == BluetoothAdapter.STATE_TURNING_OFF && current != null) {
                current.disconnect();
            }
        }
    };

    private BtController(Context context) {
        this.context = context;
    }

    /** Creates the controller once; later calls keep the existing one. */
    public static void initialize(Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton holds no activity.
            instance = new BtController(context.getApplicationContext());
        }
    }

    public static BtController getInstance() {
        return instance;
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isConnected() {
        return getConnectedDevice() != null;
    }

    /** The link while it is connected (state 3), otherwise null. */
    public DeviceState getConnectedDevice() {
        DeviceState current = link;
        return current != null && current.getConnectionState() == 3 ? current : null;
    }

    /** Chooses the device to link with and connects to it when Bluetooth is on. */
    public void setTargetAddress(String mac) {
        targetAddress = mac;
        BluetoothAdapter adapter = getAdapter();
        // With the adapter off, only the address is stored. A registered receiver connects once
        // STATE_ON arrives.
        if (adapter != null && adapter.isEnabled()) {
            connect(adapter.getRemoteDevice(mac));
        }
    }

    /** Ends any current link and connects to the device; the result comes as a state change. */
    public synchronized void connect(BluetoothDevice device) {
        targetAddress = device.getAddress();
        DeviceState old = link;
        if (old != null) {
            // The old link's later state 0 is filtered out in onStateChange, because it is no
            // longer the current link.
            old.disconnect();
        }
        DeviceState state = new DeviceState(device, this);
        link = state;
        // This is posted before state.connect(), so onDeviceAdded is queued ahead of any state
        // change the new link posts.
        mainHandler.post(() -> {
            for (ConnectStateListener l : listeners) {
                l.onDeviceAdded(state);
            }
        });
        state.connect();
    }

    void onStateChange(DeviceState device, int state) {
        mainHandler.post(() -> {
            // A link that connect() replaced ends without a state change: the new link's follows.
            if (state != 0 || link == device) {
                for (ConnectStateListener l : listeners) {
                    l.onConnectStateChange(device, state);
                }
            }
            // Any state other than 3 ends the link. The link is cleared only if it is still
            // current, under the same lock as connect, so a link set by a concurrent connect
            // survives. onDeviceRemoved goes out for every such state, including those from a
            // replaced link.
            if (state != 3) {
                synchronized (this) {
                    if (link == device) {
                        link = null;
                    }
                }
                for (ConnectStateListener l : listeners) {
                    l.onDeviceRemoved(device);
                }
            }
        });
    }

    public void addStateListener(ConnectStateListener listener) {
        listeners.add(listener);
        DeviceState current = getConnectedDevice();
        if (current != null) {
            // The catch-up call is posted rather than made here, so it arrives on the main thread
            // after addStateListener returns.
            mainHandler.post(() -> listener.onConnectStateChange(current, 3));
        }
    }

    public void removeStateListener(ConnectStateListener listener) {
        listeners.remove(listener);
    }

    public void registerBtReceiver() {
        // The flag prevents double registration and unregistering a receiver that was never
        // registered, which Android rejects with an exception.
        if (!receiverRegistered) {
            context.registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }
    }

    public void unregisterBtReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(btReceiver);
            receiverRegistered = false;
        }
    }
}
