/*
 * Splash screen that shows the app version, takes an optional "mac" extra and makes sure the
 * listed permissions are granted, then opens ModeActivity and finishes. The open runs through
 * message 0 on the handler: postCheck schedules it after delayMillis, handleMessage opens
 * ModeActivity, and onDestroy removes it. If any permission is missing, onCreate requests them and
 * returns, and onRequestPermissionsResult does the scheduling instead.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvotix.troe.R;

import util.AppLog;
import app.log.Logger;

public class MainActivity extends Activity {
    public TextView versionView;
    /**
     * The open waits 1000 ms by default; onActivityResult sets this to 0 so the open it schedules
     * runs at once.
     */
    private int delayMillis = 1000;
    private String mac;

    private static String[] PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_SETTINGS };

    /**
     * Bound to the looper of the thread that builds the activity. Any message, whatever its what
     * value, opens ModeActivity and finishes this screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainActivity.this.openModeActivity();
            super.handleMessage(msg);
        }
    };

    private void postCheck() {
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * Returns "V" followed by the installed versionName, or an empty string if the package lookup
     * fails.
     */
    private String getVersionText() {
        String result = "";
        try {
            result = "V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The mac is passed on only when the launching intent carried it. finish keeps this splash
     * screen out of the back stack.
     */
    private void openModeActivity() {
        Intent intent = new Intent(this, ModeActivity.class);
        if (mac != null) {
            intent.putExtra("mac", mac);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // On request code 0, if drawing over other apps is still not allowed,
        // DeviceCommands.requestOverlayPermission is called. The open of ModeActivity is scheduled
        // with no delay in every case.
        if (requestCode == 0 && !Settings.canDrawOverlays(this)) {
            DeviceCommands.requestOverlayPermission();
        }
        this.delayMillis = 0;
        postCheck();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        this.versionView = findViewById(R.id.tv_version);
        this.versionView.setText(getVersionText());
        this.mac = getIntent().getStringExtra("mac");
        Logger.debug("mac:" + mac);
        // While any is missing, all are asked for; onRequestPermissionsResult then opens ModeActivity.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 11);
                return;
            }
        }
        postCheck();
    }

    @Override
    protected void onDestroy() {
        // Left before the delay ran out (Back), the pending open of ModeActivity is dropped.
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission's result is checked; PERMISSION_DENIED closes the screen
        // without scheduling ModeActivity.
        if (requestCode == 11) {
            if (grantResults == null || grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.toast_device_not_available), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Runs only after a granted first result, so the media list is refreshed before the
            // delayed open.
            DeviceCommands.refreshMediaList(this);
        }
        // Any other request code also reaches this line, so every permission result schedules
        // ModeActivity.
        this.handler.sendEmptyMessageDelayed(0, this.delayMillis);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
