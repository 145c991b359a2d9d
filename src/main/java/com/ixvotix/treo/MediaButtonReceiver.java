/*
 * Broadcast receiver that registers a call-state listener for any action other than a media button
 * or a new outgoing call. The listener resumes a track paused by a call once the phone is idle
 * again. To do this it reads the context saved by onReceive and shared DeviceCommands state:
 * pausedByCall, the local mediaPlayer and currentIndex into SongInfo's list.
 */
package com.ixvotix.treo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import app.audio.DspDataManager;
import app.eq.listener.PlayerState;
import app.eq.listener.SongInfo;

public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Set by each onReceive and read later by the listener; it is null until the first broadcast
     * arrives.
     */
    public Context context;
    PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephonyManager.getCallState();
            // 0 is CALL_STATE_IDLE. Resume only when idle, the local player is stopped, the DSP
            // is on source 4 (BT music) and a call caused the pause. Clearing the flag first means it
            // resumes once.
            if (state == 0 && callState == 0) {
                if (!DeviceCommands.mediaPlayer.isPlaying() && 4 == DspDataManager.getHandler().getCurrentSource() && DeviceCommands.pausedByCall) {
                    DeviceCommands.pausedByCall = false;
                    DeviceCommands.playSong(((PlayerState) SongInfo.getInstance().allItems.get(DeviceCommands.currentIndex)).getName());
                }
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.context = context;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The key code and action are read but nothing is done with them, so media button
            // broadcasts change no state here.
            event.getKeyCode();
            event.getAction();
        } else if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
