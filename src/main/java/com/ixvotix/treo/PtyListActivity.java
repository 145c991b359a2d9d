/*
 * Shows a popup list of program-type names over the screen and lets the user pick one for the
 * radio tuner. onCreate sets the layout, calls DeviceCommands.setupActivity, reads the shared
 * RadioTuner from DspDataManager and only then calls setupLayout. setupLayout needs that order
 * because its adapter and initial selection read the tuner. It places the window using screen
 * metrics and dimension resources, then binds a list whose highlighted row is the tuner's stored
 * tone index. A click stores the chosen index, writes it with balance and volume into
 * DeviceCommands.rdsData, sends that buffer and closes the popup.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.troe.R;

import app.audio.DspDataManager;

import app.eq.model.RadioTuner;

public class PtyListActivity extends Activity {

    /**
     * Thirty-two names, where the list position doubles as the value stored in the tuner and sent
     * to the device, so reordering entries changes what each row sends.
     */
    public final static String[] ptyNames = new String[]{
            "NONE", "NEWS", "AFFAIRS", "INFO", "SPORT", "EDUCATE",
            "DRAMA", "CULTURE", "SCIENCE", "VARIED",
            "POP M", "ROCK M", "EASY M", "LIGHT M", "CLASSICS",
            "OTHER M", "WEATHER", "FINANCE", "CHILDREN", "SOCIAL",
            "RELIGION", "PHONE IN", "TRAVEL", "LEISURE", "JAZZ",
            "COUNTRY", "NATION M", "OLDIES", "FOLK M",
            "DOCUMENT", "TEST", "ALARM"};

    /**
     * Thirty-three names: "SPEECH" and "MUSIC" take the first two slots, so every later name sits
     * one index higher than in ptyNames.
     */
    public final static String[] ptyNamesWithSpeech = new String[]{
            "SPEECH", "MUSIC", "NEWS", "AFFAIRS", "INFO", "SPORT", "EDUCATE",
            "DRAMA", "CULTURE", "SCIENCE", "VARIED",
            "POP M", "ROCK M", "EASY M", "LIGHT M", "CLASSICS",
            "OTHER M", "WEATHER", "FINANCE", "CHILDREN", "SOCIAL",
            "RELIGION", "PHONE IN", "TRAVEL", "LEISURE", "JAZZ",
            "COUNTRY", "NATION M", "OLDIES", "FOLK M",
            "DOCUMENT", "TEST", "ALARM"};

    private ListView ptyListView;
    private LayoutInflater inflater;
    private BaseAdapter ptyAdapter;
    /**
     * Set in onCreate before setupLayout runs; the adapter, the initial selection and the click
     * handler all dereference it.
     */
    private RadioTuner radioState;

    /**
     * Must run after setContentView, since it looks up the list view in the current layout, and
     * after radioState is assigned.
     */
    public void setupLayout() {

        WindowManager.LayoutParams params = getWindow().getAttributes();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        params.dimAmount = 0.4f;
        // Position the popup window relative to the screen size and the band/PTY dimension offsets
        int xPos = 0, yPos = 0;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Integer arithmetic: with widthPixels 1520, 1520*25/76 is 500; if band_pty_xpos is
            // 400 the first branch gives xPos 1520*13/76 = 260, otherwise xPos is 760 minus the
            // dimension. The two conditions are complementary, so exactly one branch runs.
            if ((displaymetrics.widthPixels * 25 / 76) > getResources().getDimensionPixelSize(R.dimen.band_pty_xpos))
                xPos = (displaymetrics.widthPixels * 13 / 76);
            else if ((displaymetrics.widthPixels * 25 / 76) <= getResources().getDimensionPixelSize(R.dimen.band_pty_xpos))
                xPos = (displaymetrics.widthPixels / 2) - getResources().getDimensionPixelSize(R.dimen.band_pty_xpos);
            // With heightPixels 780 and band_pty_ypos_lend 100: 390 > 220+100, so yPos =
            // -((390-220)-100) = -70; with a larger dimension the else branch gives the dimension
            // minus 780*18/78, i.e. minus 180.
            if (displaymetrics.heightPixels / 2 > displaymetrics.heightPixels * 11 / 39 + getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend))
                yPos = -((displaymetrics.heightPixels / 2 - displaymetrics.heightPixels * 11 / 39)
                        - getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend));
            else if (displaymetrics.heightPixels / 2 <= displaymetrics.heightPixels * 11 / 39 + getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend)) {
                yPos = getResources().getDimensionPixelSize(R.dimen.band_pty_ypos_lend) - (displaymetrics.heightPixels * 18 / 78);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses its own ratios; if the orientation is neither landscape nor portrait,
            // xPos and yPos stay 0.
            if ((displaymetrics.widthPixels * 5 / 23) > getResources().getDimensionPixelSize(R.dimen.band_pty_xpos))
                xPos = (displaymetrics.widthPixels * 13 / 46);
            else if ((displaymetrics.widthPixels * 5 / 23) <= getResources().getDimensionPixelSize(R.dimen.band_pty_xpos))
                xPos = (displaymetrics.widthPixels / 2) - getResources().getDimensionPixelSize(R.dimen.band_pty_xpos);
            // With heightPixels 2100 and band_pty_ypos 300: 1050 > 200+300, so yPos =
            // -((1050-200)-300) = -550.
            if (displaymetrics.heightPixels / 2 > displaymetrics.heightPixels * 2 / 21 + getResources().getDimensionPixelSize(R.dimen.band_pty_ypos))
                yPos = -(((displaymetrics.heightPixels / 2) - (displaymetrics.heightPixels * 2 / 21))
                        - getResources().getDimensionPixelSize(R.dimen.band_pty_ypos));
            else if (displaymetrics.heightPixels / 2 <= displaymetrics.heightPixels * 2 / 21 + getResources().getDimensionPixelSize(R.dimen.band_pty_ypos)) {
                yPos = getResources().getDimensionPixelSize(R.dimen.band_pty_ypos) - (displaymetrics.heightPixels * 27 / 70);
            }
        }
        params.x = xPos;
        params.y = yPos;
        this.getWindow().setAttributes(params);
        // This later call resets the dim amount to zero, overriding the 0.4 written into params
        // above.
        getWindow().setDimAmount(0.0f);

        ptyListView = findViewById(R.id.pty_list);
        inflater = LayoutInflater.from(this);

        ptyAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ptyNames.length;
            }

            @Override
            public Object getItem(int i) {
                return ptyNames[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // The holder is stored as the view's tag, so recycled rows reuse the cached
                // TextView instead of calling findViewById again.
                class PtyItemHolder {
                    TextView label;
                }
                View v = convertView;
                PtyItemHolder holder;
                if (v == null) {
                    v = inflater.inflate(R.layout.pty_list_item, null);
                    holder = new PtyItemHolder();
                    holder.label = v.findViewById(R.id.pty_item);
                    v.setTag(holder);
                } else holder = (PtyItemHolder) v.getTag();
                // Highlight the currently selected PTY
                if (radioState.getTunerTone() == position) {
                    // The tuner tone is compared directly with the row index, so it must hold a
                    // position in ptyNames for a row to be highlighted.
                    holder.label.setBackgroundColor(getResources().getColor(R.color.colorBlue));
                } else {
                    holder.label.setBackgroundColor(getResources().getColor(R.color.color_ap3768));
                }

                holder.label.setText(ptyNames[position]);
                return v;
            }
        };

        ptyListView.setAdapter(ptyAdapter);
        // Scrolls the list so the currently stored program type is in view when the popup opens.
        ptyListView.setSelection(radioState.getTunerTone());

        ptyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                radioState.setTunerTone(position);
                // Fill the shared command buffer with the tuner state and the chosen PTY, then send it
                byte[] packet = DeviceCommands.rdsData;
                // packet refers to the shared array itself, not a copy, so these writes persist in
                // DeviceCommands.rdsData; bytes outside indexes 3 to 5 keep whatever they already
                // held. Each value is narrowed to a byte, and the position always fits because it
                // is below 32.
                packet[3] = (byte) radioState.getTunerBalance();
                packet[4] = (byte) radioState.getTunerVolume();
                packet[5] = (byte) position;
                DeviceCommands.sendData(packet);
                // Closing right after sending makes one tap select, transmit and dismiss.
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again because the new configuration may pick different resources;
        // setupLayout then recomputes the window offsets and binds a new adapter, while radioState
        // is kept from onCreate.
        this.setContentView(R.layout.pty_list_activity);
        setupLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pty_list_activity);
        DeviceCommands.setupActivity(this, false);
        radioState = DspDataManager.getHandler().getRadioTuner();
        setupLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, including when the popup returns to the foreground, not only on
        // first creation.
        DeviceCommands.startSession();
    }
}
