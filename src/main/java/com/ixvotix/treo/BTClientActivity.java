/*
 * Lists the phone's paired devices in the order the adapter returns them and, on a tap, clears the
 * disconnect flag and hands the device to BtController before closing. With no Bluetooth adapter,
 * the list is empty.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvotix.troe.R;

import bluetooth.BtController;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * Device picker: lists the paired Bluetooth devices and connects the tapped one through
 * BtController, then finishes. The outcome reaches ModeActivity through its
 * ConnectStateListener, not through an activity result.
 */
public class BTClientActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Set by ModeActivity once it has handled a disconnect, so it is handled only once. A new
     * connection started here clears it.
     */
    public static boolean disconnectHandled;
    /**
     * Kept in the same order as the list rows, so a tapped row's position indexes its device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_client);
        List<String> rows = new ArrayList<>();
        BluetoothAdapter adapter = BtController.getInstance().getAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView listView = findViewById(R.id.lv_devices);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = devices.get(position);
        Logger.info("connect:" + device.getAddress());
        // Cleared before connecting, so a later end of this new connection is handled again even
        // if an earlier one already was.
        disconnectHandled = false;
        BtController.getInstance().connect(device);
        // The screen closes at once; the connection goes on and reports through BtController.
        finish();
    }
}
