/*
 * Callbacks that BtController uses to report a device being added or removed and each change of
 * its link state.
 */
package bluetooth;

/**
 * Link events from BtController, delivered on the main thread. States: 0 none (link ended on
 * purpose), 3 connected, 4 connect failed, 5 connection lost.
 */
public interface ConnectStateListener {
    void onDeviceAdded(DeviceState device);

    void onDeviceRemoved(DeviceState device);

    void onConnectStateChange(DeviceState device, int state);
}
