/*
 * Shows an input source that has no controls of its own beyond volume. The label and picture come
 * from ModeActivity's intent, the chosen background follows the orientation, and the block button
 * returns an OK result and closes the screen. On each configuration change the views are rebuilt
 * and the same FloatingVolumePanel is set up again. When destroyed, the screen marks its source
 * openable again in DeviceCommands.sourceActive, and leaving the app from here stops the send
 * session.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.FloatingVolumePanel;

/**
 * Input-source screen for AUX, AUX2, MIC, TZ and GX. ModeActivity passes the source's label as
 * "MODE" and its picture as "imgId"; the screen shows both and hosts the volume panel.
 */
public class AUXActivity extends Activity implements View.OnClickListener {
    public RelativeLayout backgroundLayout;
    private FloatingVolumePanel volumePanel;
    private String mode;
    private int imgId;

    /**
     * Runs again after each configuration change; volumePanel must already exist.
     */
    public void initViews() {
        // Looked up again on every call, because setContentView in onConfigurationChanged replaces
        // all views.
        backgroundLayout = findViewById(R.id.background_by);
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        ((TextView) findViewById(R.id.tv_aux_mode_name)).setText(mode);
        ((ImageView) findViewById(R.id.aux_image)).setImageResource(imgId);
        findViewById(R.id.block_btn).setOnClickListener(this);
        // Runs on every rebuild; the panel made once in onCreate is reused rather than created
        // again.
        volumePanel.init();
    }

    /**
     * The source number whose screen this is, found from its label as ModeActivity sets it.
     */
    private int getSource() {
        // AUX2 maps to 13, MIC to 14, TZ to 15 and GX to 16. AUX, and any label that matches none
        // of these (a null mode included), falls back to 3.
        if (getString(R.string.mode_aux2).equals(mode)) {
            return 13;
        } else if (getString(R.string.mode_mic).equals(mode)) {
            return 14;
        } else if (getString(R.string.mode_tz).equals(mode)) {
            return 15;
        } else if (getString(R.string.mode_gx).equals(mode)) {
            return 16;
        }
        return 3;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            // The default back handling finishes the activity, carrying the result set just above.
            onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_aux);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aux);
        mode = getIntent().getStringExtra("MODE");
        // A missing extra shows the avin2 picture.
        imgId = getIntent().getIntExtra("imgId", R.drawable.avin2);
        // Must be created before initViews, which calls volumePanel.init().
        volumePanel = new FloatingVolumePanel(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets ModeActivity open this source's screen again.
        DeviceCommands.sourceActive[getSource()] = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on return, so a background chosen in BackgroundActivity shows at once.
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        // No data is shown here, so no screen listens while this one is in front.
        ModeActivity.setDataSender(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the session only when the whole app has left the foreground, not when another of
        // its screens takes over.
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }
}
