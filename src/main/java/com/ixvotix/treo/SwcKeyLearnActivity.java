/*
 * Runs a step-by-step screen for teaching a device the codes of a grid of keys, taken from the key
 * list held by the DspDataManager handler. Tapping a cell selects its key and shows step 2. After
 * LEARN_DELAY_MS, timeoutHandler sends that key's learn command through DeviceCommands. Incoming
 * type-13 frames cancel any pending send, then either advance the text to step 3 or clear all data
 * and close the screen. selectedIndex and stepIndex are the state shared between the click
 * listener, the handler and onDataReceived. The activity receives frames only after onResume
 * registers it with ModeActivity.
 */
package com.ixvotix.treo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.DspDataManager;
import app.eq.listener.OnDataListener;
import app.eq.model.KeyInfo;
import app.log.Logger;

import com.ixvotix.treo.view.FloatingVolumePanel;
import com.ixvotix.troe.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class SwcKeyLearnActivity extends AppCompatActivity implements View.OnClickListener, OnDataListener{
    GridView gridView;
    KeyGridAdapter adapter;
    private Button resetButton;
    private Button storeButton;
    private TextView infoText;
    private ArrayList keyList;
    private FloatingVolumePanel volumePanel;
    private LinearLayout backgroundLayout;
    private ImageView wscImage;
    private TextView wscText;

    /**
     * Index into keyList of the key being learned, or -1 when none is selected; each tap toggles
     * it.
     */
    private int selectedIndex = -1 ;
    /**
     * Position in STEP_TEXT_IDS of the instruction currently shown.
     */
    private int stepIndex = 0;
    private int elapsedCount = 0;
    private static final int MSG_STEP_TIMEOUT = 0;
    /**
     * Delay in milliseconds between selecting a key and sending its learn command.
     */
    private static final int LEARN_DELAY_MS = 2000;

    /**
     * Order matters because setStep picks the text by position; for example, setStep(2) shows the
     * third entry and setStep(3) the fourth.
     */
    private static final int[] STEP_TEXT_IDS = {
            R.string.steer_key_study_after_reset,
            R.string.steer_key_select_button_cn,
            R.string.steer_key_long_press_3s_cn,
            R.string.steer_key_success_next,
            R.string.steer_key_faile_cn,
            R.string.steer_key_success_join
    };

    /**
     * Runs from onCreate and again on every configuration change. Each run rebinds the views and
     * builds a new adapter from the handler's key list. volumePanel must already exist.
     */
    private void initViews() {

        gridView = findViewById(R.id.gridview);
        infoText = findViewById(R.id.tv_swc_info);
        // volumePanel is created in onCreate just before the first initViews call, so this init
        // always has an object.
        volumePanel.init();
        DspDataManager.getInstance();
        // The adapter holds this same list, so setState and clearState on its KeyInfo items show
        // up after notifyDataSetChanged.
        keyList = DspDataManager.getHandler().getKeyList();
        adapter = new KeyGridAdapter(this, keyList);
        wscImage = findViewById(R.id.wsc_image);
        wscText = findViewById(R.id.wsc_text);

        ImageButton buttonBack = findViewById(R.id.block_btn);
        buttonBack.setOnClickListener(this);

        int orientation = this.getResources().getConfiguration().orientation;

        // Landscape uses four grid columns and hides the image and its caption; portrait uses
        // three and shows them.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(4);
            wscImage.setVisibility(View.GONE);
            wscText.setVisibility(View.GONE);
        }else {
            gridView.setNumColumns(3);
            wscImage.setVisibility(View.VISIBLE);
            wscText.setVisibility(View.VISIBLE);
        }

        adapter.setItemClickListener(new KeyGridAdapter.KeyItemClickListener() {
            @Override
            public void onItemClick(Integer position, View view, int index) {
                Logger.info("clicke:"+position + " keyIndex:"+index);
                // Cancels any learn command still pending, so only the latest selection can
                // trigger one.
                timeoutHandler.removeMessages(MSG_STEP_TIMEOUT);
                // The previously selected key loses its highlight before the new choice is
                // applied.
                if(selectedIndex != -1){
                    ((KeyInfo) keyList.get(selectedIndex)).clearState();
                }
                // A different cell selects its key and starts the delay. Tapping the selected cell
                // again deselects it: with selectedIndex 2 and a tap on 2, the state is cleared,
                // selectedIndex becomes -1 and step 1 is shown.
                if(selectedIndex != position){
                    selectedIndex = position;
                    ((KeyInfo) keyList.get(selectedIndex)).setState(1);
                    elapsedCount = 0;
                    setStep(2);
                    timeoutHandler.removeMessages(MSG_STEP_TIMEOUT);
                    // When the delay ends, handleMessage reads selectedIndex at that moment, not
                    // the value captured here.
                    timeoutHandler.sendEmptyMessageDelayed(MSG_STEP_TIMEOUT, LEARN_DELAY_MS);
                }else{
                    selectedIndex = -1;
                    setStep(1);
                }
                adapter.notifyDataSetChanged();
            }
        });
        gridView.setAdapter(adapter);

        resetButton = findViewById(R.id.button_reset);
        storeButton = findViewById(R.id.button_store);
        resetButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        backgroundLayout = findViewById(R. id.background_swc);
        DeviceCommands.applyOrientation(backgroundLayout, this.getResources().getConfiguration().orientation);
    }
    private void setStep(int step){
        stepIndex = step;
        showStepText();
    }
    private void showStepText(){
        // Steps outside the table leave the current text unchanged.
        if(stepIndex >= 0 && stepIndex < STEP_TEXT_IDS.length){
            infoText.setText(STEP_TEXT_IDS[stepIndex]);
        }
    }

    @Override
    public void onDataReceived(byte[] buffer, int type) {
        Logger.info("on data type:"+type);
        // Any type-13 frame cancels a pending learn send, including frames that change nothing
        // else.
        if(type == 13){
            timeoutHandler.removeMessages(MSG_STEP_TIMEOUT);
            // Byte 3 picks the sub-command; both branches below run only for frames longer than
            // five bytes.
            int cmd = buffer[3];
            if(buffer.length > 5) {
                if (cmd == 0x00) {
                    // Masking makes the byte unsigned, so 0x90 compares as 144 against the
                    // selected key's code.
                    int key = buffer[4]&0xFF;
                    if(selectedIndex >= 0 && key == ((KeyInfo) keyList.get(selectedIndex)).getKeyCode()){
                        setStep(3);
                    }
                } else if (cmd == 0x01) {
                    int confirmFlag =  buffer[4]&0xFF;
                    // A flag of 1 clears all data in the handler; 0 shows the success toast and
                    // closes the screen; other values do nothing.
                    if(confirmFlag == 1){
                        Logger.info("clear all");
                        DspDataManager.getInstance();
                        DspDataManager.getHandler().clearAll();
                    }else if(confirmFlag == 0){
                        Toast.makeText(this, R.string.steer_key_success_join,
                                Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                }
            }
            // The grid is redrawn after every type-13 frame, so any state change in the key list
            // becomes visible.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.block_btn:
                Intent intent =new Intent();
                intent.putExtra("result_key", "result_value");
                this.setResult(RESULT_OK, intent);
                // Back returns RESULT_OK with a fixed extra to the caller.
                super.onBackPressed();
                break;
            case R.id.button_reset:
                // Reset and store both use the commands of the first key, so keyList must not be
                // empty here; reset also shows step 1 again.
                DeviceCommands.sendData(((KeyInfo) keyList.get(0)).getResetCommand());
                setStep(1);
                break;
            case R.id.button_store:
                DeviceCommands.sendData(((KeyInfo) keyList.get(0)).getStoreCommand());
                break;
            default: break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Rebinding rebuilds the adapter and the column count for the new orientation.
        initViews();
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_swc_key_learn);
        DeviceCommands.setupActivity(this, false);
        volumePanel = new FloatingVolumePanel(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending learn send so that no command goes out after the screen is gone.
        timeoutHandler.removeMessages(MSG_STEP_TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the target of onDataReceived while it is in front.
        ModeActivity.setDataSender(this);
    }

    // Sends the learn command of the selected key once the delay has passed.
    private Handler timeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_STEP_TIMEOUT){
                // The index must be non-negative and below 30; it must also be a valid index into
                // keyList.
                if(selectedIndex >= 0 && selectedIndex < 30){
                    DeviceCommands.sendData(((KeyInfo) keyList.get(selectedIndex)).getLearnCommand());
                }
            }
        }
    };

    /**
     * Builds one cell per KeyInfo, with the key's icon and background, and forwards taps to
     * itemClickListener together with the cell's position.
     */
    public static class KeyGridAdapter extends BaseAdapter {
        public interface KeyItemClickListener {
            void onItemClick(Integer position, View view, int keyIndex);
        }

        LayoutInflater inflater;
        Context context;
        KeyItemClickListener itemClickListener;
        private ArrayList keyList;

        public void setItemClickListener(KeyItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public KeyGridAdapter(Context context, ArrayList keys){
            this.context = context;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.keyList = keys;
        }
        @Override
        public int getCount() {
            return keyList.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns null past the end of the list, and getView then returns the view without
            // filling it.
            if(position < keyList.size()) {
                return keyList.get(position);
            }
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            KeyInfo keyInfo;
            View view = null;
            // A recycled cell keeps itself as its tag (set below), so it is reused instead of
            // being inflated again.
            if(convertView != null){
                if (convertView.getTag() instanceof View) {
                    view = (View) convertView.getTag();
                }
            }
            // With no inflater or context, the recycled view, or null, is returned as it is.
            if ((inflater == null) || (context == null)) return view;
            keyInfo = (KeyInfo) getItem(position);

            if (view == null) {
                view = inflater.inflate(R.layout.steer_study_item, null);
            }
            if ((view == null) || (keyInfo == null)) return view;
            ImageButton button = view.findViewById(R.id.button);
            // A missing icon resource is only logged, and the cell still gets its background and
            // click handler.
            try {
                button.setImageResource(keyInfo.getIconRes());
            }catch(Resources.NotFoundException e){
                e.printStackTrace();
            }
            button.setTag(position);
            button.setBackgroundResource(keyInfo.getBackgroundRes());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null){
                        // The position is passed as both the position and the key index.
                        itemClickListener.onItemClick(position, v, position);
                    }
                }
            });
            view.setTag(view);
            return view;
        }
    }
}
