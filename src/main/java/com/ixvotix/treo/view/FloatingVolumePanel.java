/*
 * Drives a draggable floating volume button and a pop-up volume panel, mirroring the levels held
 * by DspDataManager's handler and pushing every change to the device through DeviceCommands. The
 * constructor registers the panel as ModeActivity's UI listener. init() must then run on the UI
 * thread: it looks up views, restores the button position and calls setupViews(). setupViews()
 * adds either three rotary Croller knobs (chip 9) or two extra vertical bars (chips 88/89) next to
 * the main bar. Bars, knobs and the +/- buttons write into the levels array and the handler, then
 * call sendVolumeData, which streams while dragging and queues on release. One Handler sequences
 * the delayed work, and onData repaints the controls from device replies unless a local touch
 * happened in the last 1.5 s.
 */
package com.ixvotix.treo.view;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sz.easyway.ewaylink.view.Croller;
import com.ixvotix.treo.DeviceCommands;
import com.ixvotix.treo.ModeActivity;
import com.ixvotix.troe.R;

import app.audio.DspDataManager;
import app.eq.listener.PlayerListener;
import app.log.Logger;

public class FloatingVolumePanel implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, PlayerListener {
    private Activity activity;
    /**
     * Static, so the button's last bounds and the orientation they were recorded in survive when a
     * recreated activity builds a new panel; init() either restores them or rescales them after a
     * rotation.
     */
    private static int posLeft, posRight, posTop, posBottom, lastOrientation = -1, moveDistance;
    /**
     * lastRaw* hold the previous pointer position for per-move deltas, while downRaw* keep the
     * press point for measuring the total drag distance.
     */
    int lastRawX, lastRawY, downRawX, downRawY;
    private ImageView floatingButton;
    public TextView volumeShow = null;
    private LinearLayout layoutVol7900, layoutVolH, layoutVolL;

    private ImageView volumeIcon;
    private Button addButton, subButton;
    public VerticalSeekBar volumeSeekBar = null, seekBarH, seekBarL;
    private RelativeLayout volumeLayout;
    /**
     * showIcon gates whether message 0 reveals the floating button; framesAttached records whether
     * the three knobs have already been added to their frames.
     */
    private boolean showIcon = true, framesAttached = false;
    int screenWidth, screenHeight;
    private ConstraintLayout mainVolLayout;
    private Croller.CrollerListener crollerListener;
    private VerticalSeekBar.OnSeekChangeListener volumeSeekListener;
    /**
     * Wall-clock time of the latest local bar touch; onData compares against it to drop device
     * echoes.
     */
    private long lastTouchTime;
    private FrameLayout frameL2, frameH2, frameMid2;
    private Croller crollerMain, crollerHigh, crollerLow;
    public TextView tvVolH2, tvVolL2, tvVol2, volumeShowH, volumeShowL;
    private TextView mainSpaceText;
    /**
     * Width of frameL2 when the knobs were last sized; 0 forces sizing on the next message 4.
     */
    private int lastWidth = 0;
    /**
     * Index 0 is main, 1 low, 2 high: the last values sent, used to drop repeated progress
     * callbacks and to resend on release.
     */
    private int[] levels = {0, 0, 0};
    /**
     * Selects what the 88/89 path sends: 0 main, 3 high band, 4 low band; set by whichever bar the
     * user last dragged.
     */
    private int volumeMode = 0;

    /**
     * Writes the handler's current levels into the chip's shared buffer and sends it. immediately
     * true sends at once (used while dragging). False goes through queuePacket (used on release
     * and button steps).
     */
    private void sendVolumeData(boolean immediately) {
        // Chip 9 packs main, low, high and mute into one buffer at indices 2 to 5; each (byte)
        // cast keeps only the low 8 bits of the int.
        if (DspDataManager.isChip9Current()) {
            byte[] b = DeviceCommands.volumeLevelsBuffer;
            b[2] = (byte) DspDataManager.getInstance().getHandler().getMainVolume();
            b[3] = (byte) DspDataManager.getInstance().getHandler().getLowVolume();
            b[4] = (byte) DspDataManager.getInstance().getHandler().getHighVolume();
            b[5] = (byte) DspDataManager.getInstance().getHandler().getMuteStatus();


            if (immediately) {
                DeviceCommands.sendDataImmediately(b);
            } else {
                DeviceCommands.sendData(b);
            }
        } else if (DspDataManager.isChip88Or89()) {
            // Chips 88/89 send one value per packet. The band buffer carries the mode at index 2
            // and the band level at 3, e.g. mode 4 with low level 12 writes b[2]=4, b[3]=12. Mode
            // 0 sends main volume plus mute instead.
            if (volumeMode != 0) {
                byte[] b = DeviceCommands.bandLevelBuffer;
                b[2] = (byte) volumeMode;
                if (volumeMode == 3) {
                    b[3] = (byte) DspDataManager.getInstance().getHandler().getHighVolume();
                } else {
                    b[3] = (byte) DspDataManager.getInstance().getHandler().getLowVolume();
                }
                if (immediately) {
                    DeviceCommands.sendDataImmediately(b);
                } else {
                    DeviceCommands.sendData(b);
                }
            } else {
                byte[] b = DeviceCommands.volumeBuffer;
                b[2] = (byte) DspDataManager.getInstance().getHandler().getMainVolume();
                b[3] = (byte) DspDataManager.getInstance().getHandler().getMuteStatus();
                if (immediately) {
                    DeviceCommands.sendDataImmediately(b);
                } else {
                    DeviceCommands.sendData(b);
                }
            }
        } else {
            // Every other chip uses the same main-plus-mute packet as 88/89 in mode 0.
            byte[] b = DeviceCommands.volumeBuffer;
            b[2] = (byte) DspDataManager.getInstance().getHandler().getMainVolume();
            b[3] = (byte) DspDataManager.getInstance().getHandler().getMuteStatus();
            if (immediately) {
                DeviceCommands.sendDataImmediately(b);
            } else {
                DeviceCommands.sendData(b);
            }
        }
    }

    /**
     * Steps the main bar by val and clamps to 0..getMax(). At progress 0 a step of -1 gives -1,
     * reset to 0; with a max of 40, a step of +1 from 40 gives 41, reset to 40. The result goes to
     * the bar, label, levels[0] and handler before a queued send.
     */
    private void adjustVolume(int val) {
        int vol = volumeSeekBar.getProgress();
        vol += val;
        if (val > 0) {
            if (vol > volumeSeekBar.getMax()) {
                vol = volumeSeekBar.getMax();
            }
        } else {
            if (vol < 0) {
                vol = 0;
            }
        }
        volumeSeekBar.setProgress(vol);
        volumeShow.setText("" + vol);
        levels[0] = vol;
        DspDataManager.getInstance().getHandler().setMainVolume(vol);
        sendVolumeData(false);

    }

    /**
     * Dropping any pending message 3 first restarts the 15 s countdown on each interaction, so the
     * panel hides 15 s after the last one rather than the first.
     */
    private void scheduleHide() {
        handler.removeMessages(3);
        handler.sendEmptyMessageDelayed(3, 15000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the panel, so
     * construction must happen on the UI thread. Codes used: 0 reveal button, 10 re-place it, 1
     * long press, 2 icon refresh, 3 hide, 4 knob sizing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by init 1 s after start so the button has been measured; with no break it
                // continues into case 10, so updateBounds also snaps the button into place.
                case 0:
                    updateVolumeIcon();
                    if (floatingButton != null) {
                        if (showIcon) {
                            floatingButton.setVisibility(View.VISIBLE);
                        }
                    }
                case 10:
                    updateBounds();
                    break;
                // Long-press timer fired (posted 800 ms after ACTION_DOWN). Volume icon refreshes 1
                // s later to reflect the device's reply.
                case 1:
                    Logger.info("longclick");
                    DeviceCommands.sendKey(2);
                    handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                // Posted 1 s after the long-press key so the icon shows the mute state the device
                // reports back.
                case 2:
                    updateVolumeIcon();
                    break;
                // Auto-hide posted by scheduleHide.
                case 3:
                    setVolumeVisible(false);
                    break;
                case 4:
                    // size the knobs to their frames once the layout is measured
                    if (frameL2 == null) {
                        break;
                    }
                    // Knobs are only resized when the frame width has changed, e.g. after a
                    // rotation. If the frame still measures 0 on the first pass, it equals
                    // lastWidth 0 and nothing happens until a later showing posts message 4 again.
                    if (frameL2.getWidth() != lastWidth) {
                        lastWidth = frameL2.getWidth();
                        crollerLow.setLayoutParams(new ViewGroup.LayoutParams(frameL2.getWidth(), frameL2.getHeight()));
                        crollerMain.setLayoutParams(new ViewGroup.LayoutParams(frameMid2.getWidth(), frameMid2.getHeight()));
                        crollerHigh.setLayoutParams(new ViewGroup.LayoutParams(frameH2.getWidth(), frameH2.getHeight()));

                        // Attach only once; adding a view that already has a parent throws
                        // IllegalStateException.
                        if (!framesAttached) {
                            framesAttached = true;
                            frameL2.addView(crollerLow);
                            frameMid2.addView(crollerMain);
                            frameH2.addView(crollerHigh);
                        }
                    }
                    break;
            }

        }

        ;
    };

    /**
     * Lookups run against the activity's current content view.
     */
    private View findView(int id) {
        return activity.findViewById(id);
    }

    /**
     * Builds the chip-specific extra controls and then fills every control from the handler;
     * init() calls it last, after the shared views exist.
     */
    private void setupViews() {
        if (DspDataManager.isChip9Current()) {
            mainSpaceText = (TextView) findView(R.id.tv_main_space);
            mainSpaceText.setVisibility(View.GONE);

            layoutVolH = (LinearLayout) findView(R.id.lay_vol_h);
            layoutVolL = (LinearLayout) findView(R.id.lay_vol_l);
            layoutVolH.setVisibility(View.GONE);
            layoutVolL.setVisibility(View.GONE);

            // Chip 9 swaps the main-bar layout for the rotary-knob layout.
            layoutVol7900.setVisibility(View.VISIBLE);
            mainVolLayout.setVisibility(View.GONE);

            frameL2 = (FrameLayout) findView(R.id.lay_vol_l2);
            frameH2 = (FrameLayout) findView(R.id.lay_vol_h2);
            frameMid2 = (FrameLayout) findView(R.id.lay_vol2);

            // The knobs below are new instances, so sizing and attaching must run again through
            // message 4.
            framesAttached = false;
            lastWidth = 0;

            crollerLow = new Croller(activity);
            crollerLow.setIsContinuous(true);
            crollerLow.setBackCircle_src(activity.getDrawable(R.drawable.circle));
            crollerHigh = new Croller(activity);
            crollerHigh.setIsContinuous(true);
            crollerHigh.setBackCircle_src(activity.getDrawable(R.drawable.circle));

            crollerMain = new Croller(activity);
            crollerMain.setIsContinuous(true);
            crollerMain.setBackCircle_src(activity.getDrawable(R.drawable.circle));

            // Tags identify the knob inside the shared listener: "0" main, "2" low, and the else
            // branch covers "1" high.
            crollerLow.setTag("2");
            crollerMain.setTag("0");
            crollerHigh.setTag("1");

            seekBarH = (VerticalSeekBar) findView(R.id.volume_progressbar_h);
            seekBarL = (VerticalSeekBar) findView(R.id.volume_progressbar_l);
            crollerListener = new Croller.CrollerListener() {

                @Override
                public void onProgressChanged(View v, int progress) {
                    scheduleHide();

                    if ("0".equals(v.getTag())) {
                        // Repeated progress values return early, so streaming only sends actual
                        // changes.
                        if (levels[0] == progress) return;
                        levels[0] = progress;
                        tvVol2.setText("" + progress);
                        DspDataManager.getInstance().getHandler().setMainVolume(progress);

                    } else if ("2".equals(v.getTag())) {
                        if (levels[1] == progress) return;
                        levels[1] = progress;
                        // Band labels are shown offset by 7: progress 7 shows 0, 0 shows -7, 14
                        // shows 7.
                        tvVolL2.setText("" + (progress - 7));
                        DspDataManager.getInstance().getHandler().setLowVolume(progress);
                    } else {
                        if (levels[2] == progress) return;
                        levels[2] = progress;
                        tvVolH2.setText("" + (progress - 7));
                        DspDataManager.getInstance().getHandler().setHighVolume(progress);
                    }
                    // Sent at once on every change while the knob turns.
                    sendVolumeData(true);

                }

                @Override
                public void onStopTracking(View v) {
                    // On release the last level is shown again and a queued send follows, so the
                    // final value reaches the device even if a streamed one was dropped.
                    scheduleHide();

                    if ("0".equals(v.getTag())) {
                        tvVol2.setText("" + levels[0]);
                        DspDataManager.getInstance().getHandler().setMainVolume(levels[0]);
                        sendVolumeData(false);

                    } else if ("2".equals(v.getTag())) {
                        tvVolL2.setText("" + (levels[1] - 7));
                        DspDataManager.getInstance().getHandler().setLowVolume(levels[1]);

                    } else {
                        tvVolH2.setText("" + (levels[2] - 7));
                        DspDataManager.getInstance().getHandler().setHighVolume(levels[2]);
                    }
                    sendVolumeData(false);
                }
            };
            crollerHigh.setOnProgressChangedListener(crollerListener);
            crollerLow.setOnProgressChangedListener(crollerListener);
            crollerMain.setOnProgressChangedListener(crollerListener);

            volumeShowH = (TextView) findView(R.id.volume_show_h);
            volumeShowL = (TextView) findView(R.id.volume_show_l);

            tvVolH2 = (TextView) findView(R.id.tv_vol_h2);
            tvVolL2 = (TextView) findView(R.id.tv_vol_l2);
            tvVol2 = (TextView) findView(R.id.tv_vol2);

            // Maxima are set from the handler before refreshVolumeUi sets progress.
            crollerHigh.setMax(DspDataManager.getInstance().getHandler().getHighVolumeMax());
            crollerLow.setMax(DspDataManager.getInstance().getHandler().getLowVolumeMax());
            crollerMain.setMax(DspDataManager.getInstance().getHandler().getMainVolumeMax());

        } else if (DspDataManager.isChip88Or89()) {
            findView(R.id.tv_vol_main_title).setVisibility(View.VISIBLE);
            Logger.debug("=== vol main title ===");

            layoutVolH = (LinearLayout) findView(R.id.lay_vol_h);
            layoutVolL = (LinearLayout) findView(R.id.lay_vol_l);
            layoutVolH.setVisibility(View.VISIBLE);
            layoutVolL.setVisibility(View.VISIBLE);

            volumeShowH = (TextView) findView(R.id.volume_show_h);
            volumeShowL = (TextView) findView(R.id.volume_show_l);

            seekBarH = (VerticalSeekBar) findView(R.id.volume_progressbar_h);
            seekBarL = (VerticalSeekBar) findView(R.id.volume_progressbar_l);
            // The 88/89 band bars use a fixed range of 0 to 20.
            seekBarH.setMax(20);
            seekBarL.setMax(20);
            volumeSeekListener = new VerticalSeekBar.OnSeekChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                    Logger.debug("onProgressChanged fromUser:" + fromUser);
                    scheduleHide();
                    // Only changes flagged fromUser stamp the touch time and send anything.
                    if (fromUser) {
                        lastTouchTime = System.currentTimeMillis();
                    }
                    if (fromUser) {
                        // Setting volumeMode here makes sendVolumeData choose the band buffer for
                        // the bar being dragged.
                        if (bar.getId() == R.id.volume_progressbar_l) {
                            volumeMode = 4;
                            if (levels[1] == progress) return;
                            levels[1] = progress;
                            volumeShowL.setText("" + progress);
                            DspDataManager.getInstance().getHandler().setLowVolume(progress);
                        } else {
                            volumeMode = 3;
                            if (levels[2] == progress) return;
                            levels[2] = progress;
                            volumeShowH.setText("" + progress);
                            DspDataManager.getInstance().getHandler().setHighVolume(progress);
                        }
                        sendVolumeData(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar bar) {
                    Logger.debug("onStopTrackingTouch");
                    // Stamping on release keeps onData from overwriting the bars for 1.5 s after
                    // the finger lifts.
                    lastTouchTime = System.currentTimeMillis();
                    if (bar.getId() == R.id.volume_progressbar_l){
                        volumeShowL.setText("" + levels[1]);
                        DspDataManager.getInstance().getHandler().setLowVolume(levels[1]);
                    }else {
                        volumeShowH.setText("" + levels[2]);
                        DspDataManager.getInstance().getHandler().setHighVolume(levels[2]);
                    }

                    sendVolumeData(false);
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar bar) {
                    Logger.debug("onStartTrackingTouch");
                    lastTouchTime = System.currentTimeMillis();
                }
            };
            seekBarH.setOnSeekBarChangeListener(volumeSeekListener);
            seekBarL.setOnSeekBarChangeListener(volumeSeekListener);
        }

        // Fills the controls just built with the handler's current values.
        refreshVolumeUi();
    }

    /**
     * The chip 9 branch dereferences knobs and labels created in setupViews, so it may only run
     * after that. The 88/89 branch also reloads levels[1] and levels[2], so later duplicate checks
     * compare against device values.
     */
    private void refreshVolumeUi() {
        if (DspDataManager.isChip9Current()) {
            tvVolH2.setText("" + (DspDataManager.getInstance().getHandler().getHighVolume() - 7));
            crollerHigh.setProgress(DspDataManager.getInstance().getHandler().getHighVolume());

            tvVolL2.setText("" + (DspDataManager.getInstance().getHandler().getLowVolume() - 7));
            Logger.info("set volume l:" + DspDataManager.getInstance().getHandler().getLowVolume());
            crollerLow.setProgress(DspDataManager.getInstance().getHandler().getLowVolume());

            // The main knob's maximum is re-read on every refresh, while the band maxima are only
            // set in setupViews.
            crollerMain.setMax(DspDataManager.getInstance().getHandler().getMainVolumeMax());
            tvVol2.setText("" + DspDataManager.getInstance().getHandler().getMainVolume());
            crollerMain.setProgress(DspDataManager.getInstance().getHandler().getMainVolume());

        } else if (DspDataManager.isChip88Or89()) {
            if (seekBarH != null) {
                seekBarH.setProgress(DspDataManager.getInstance().getHandler().getHighVolume());
                seekBarL.setProgress(DspDataManager.getInstance().getHandler().getLowVolume());
                levels[1] = DspDataManager.getInstance().getHandler().getLowVolume();
                levels[2] = DspDataManager.getInstance().getHandler().getHighVolume();
                volumeShowL.setText("" + levels[1]);
                volumeShowH.setText("" + levels[2]);
            }
        }
    }

    /**
     * ModeActivity.volumePanelShown mirrors visibility; onClick reads it to toggle.
     */
    public void setVolumeVisible(boolean visible) {
        ModeActivity.volumePanelShown = visible;
        Logger.info("setVolShow:" + visible);
        // Message 4 is delayed 100 ms so the newly visible panel is measured before the knobs are
        // sized. Hiding cancels the pending auto-hide and uses INVISIBLE, which keeps the panel's
        // layout space.
        if (visible) {
            volumeLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(4, 100);
            scheduleHide();
        } else {
            handler.removeMessages(3);
            volumeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mute status 0 and 1 pick the two icon drawables; any other value leaves both icons
     * unchanged. The floating button is optional, but volumeIcon must have been found by init().
     */
    public void updateVolumeIcon() {
        int res;
        if (DspDataManager.getInstance().getHandler().getMuteStatus() == 0) {
            res = R.drawable.mode_volume_n;
            if (floatingButton != null) {
                floatingButton.setBackgroundResource(res);
            }
        } else if (DspDataManager.getInstance().getHandler().getMuteStatus() == 1) {
            res = R.drawable.mode_volume_d;
            if (floatingButton != null) {
                floatingButton.setBackgroundResource(res);
            }
        } else {
            return;
        }
        volumeIcon.setBackgroundResource(res);
    }

    /**
     * Only mode 5 is handled. Example: a bar released at time t and a reply at t+900 ms is
     * ignored; a reply at t+2000 ms repaints the main bar, the chip-specific controls and the
     * icon.
     */
    @Override
    public void onData(byte[] data, int mode) {
        Logger.info("Data1:");
        if (mode == 5) {
            Logger.debug("time distance:" + (System.currentTimeMillis() - lastTouchTime));
            // skip device updates that arrive right after a local change
            if ((System.currentTimeMillis() - lastTouchTime) < 1500) {
                Logger.debug("ignore this data change");
            } else {
                if (volumeShow != null && volumeSeekBar != null) {
                    volumeShow.setText("" + DspDataManager.getInstance().getHandler().getMainVolume());
                    volumeSeekBar.setMax(DspDataManager.getInstance().getHandler().getMainVolumeMax());
                    volumeSeekBar.setProgress(DspDataManager.getInstance().getHandler().getMainVolume());
                }
                refreshVolumeUi();
                updateVolumeIcon();
            }
        }
    }

    /**
     * Shows the panel when the listener's start callback arrives.
     */
    @Override
    public void onStart() {
        setVolumeVisible(true);
    }

    @Override
    public void onStop() {
        setVolumeVisible(false);
        handler.removeMessages(10);
    }

    /**
     * The volume icon sends key 2, the same key as a long press on the floating button. The +/-
     * buttons step by one. Any other view, i.e. the floating button, toggles the panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_vol) {
            DeviceCommands.sendKey(2);
        } else if (v.getId() == R.id.btn_add) {
            adjustVolume(1);
        } else if (v.getId() == R.id.btn_sub) {
            adjustVolume(-1);
        } else {
            if (!ModeActivity.volumePanelShown) {
                setVolumeVisible(true);
            } else if (ModeActivity.volumePanelShown) {
                setVolumeVisible(false);
            }
        }
    }

    /**
     * Returning true consumes the platform long click; the long-press action itself comes from the
     * 800 ms timer in onTouch.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * DOWN records the press and arms the 800 ms long-press timer. MOVE shifts the view by the
     * pointer delta, kept inside the screen. UP cancels the timer and snaps the button to the left
     * edge. Returning true for a drag of 10 px or more consumes the UP, so the view's click
     * handling never runs and a drag does not toggle the panel.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        Logger.info("ontouch:" + event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                downRawX = lastRawX;
                downRawY = lastRawY;
                Logger.info("action down");
                handler.sendEmptyMessageDelayed(1, 800);
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - lastRawX);
                int dy = (int) (event.getRawY() - lastRawY);
                posLeft = view.getLeft() + dx;
                posBottom = view.getBottom() + dy;
                posRight = view.getRight() + dx;
                posTop = view.getTop() + dy;
                // Each clamp moves the opposite edge with it, so the view keeps its width and
                // height when pinned against a screen edge.
                if (posLeft < 0) {
                    posLeft = 0;
                    posRight = posLeft + view.getWidth();
                }
                if (posTop < 0) {
                    posTop = 0;
                    posBottom = posTop + view.getHeight();
                }
                if (posRight > screenWidth) {
                    posRight = screenWidth;
                    posLeft = posRight - view.getWidth();
                }
                if (posBottom > screenHeight) {
                    posBottom = screenHeight;
                    posTop = posBottom - view.getHeight();
                }
                view.layout(posLeft, posTop, posRight, posBottom);
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                // Distance is the absolute value of the summed x and y offsets from the press
                // point; e.g. 6 px right and 6 px down gives 12, which is above 10 and cancels the
                // long-press timer.
                moveDistance = Math.abs((int) (event.getRawX() - downRawX + event.getRawY() - downRawY));
                view.postInvalidate();
                Logger.info("start move distance:" + moveDistance);
                if (moveDistance > 10) {
                    handler.removeMessages(1);
                }
                break;
            case MotionEvent.ACTION_UP:
                moveDistance = Math.abs((int) (event.getRawX() - downRawX + event.getRawY() - downRawY));
                handler.removeMessages(1);
                updateBounds();
                return moveDistance >= 10;
            default:
                break;
        }
        // Returning false for DOWN and MOVE leaves the view's own click and long-click detection
        // running.
        return false;
    }

    /**
     * Pins the button to the left edge and keeps its bottom at or above screenHeight, deriving the
     * top from its height. Example: a 120 px button with posBottom 2000 on a 1920 px tall screen
     * gets bottom 1920 and top 1800.
     */
    public void updateBounds() {
        if (floatingButton == null) return;
        posLeft = 0;
        posRight = posLeft + floatingButton.getWidth();
        Logger.info("b:" + posBottom + " screenHeight:" + screenHeight + "_" + screenWidth);
        if (posBottom > screenHeight) {
            posBottom = screenHeight;
        }
        posTop = posBottom - floatingButton.getHeight();
        floatingButton.layout(posLeft, posTop, posRight, posBottom);
        Logger.info("init:" + posLeft + " _" + posTop + "_" + posRight + "_" + posBottom);
    }

    /**
     * Views other than the floating button are dereferenced without null checks, so the layout
     * must contain them.
     */
    public void init() {
        floatingButton = activity.findViewById(R.id.fb_vol);
        if (floatingButton != null) {
            floatingButton.setVisibility(View.INVISIBLE);
            floatingButton.setOnClickListener(this);
            floatingButton.setOnLongClickListener(this);
            floatingButton.setOnTouchListener(this);
        }

        addButton = activity.findViewById(R.id.btn_add);
        subButton = activity.findViewById(R.id.btn_sub);
        addButton.setOnClickListener(this);
        subButton.setOnClickListener(this);
        volumeIcon = activity.findViewById(R.id.img_vol);
        volumeIcon.setOnClickListener(this);

        WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the drag clamping in onTouch uses the full
        // display size.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        Logger.info("finish init floatingActionButton:" + floatingButton + "_" + screenWidth + "_" + screenHeight + "t:" + posTop + "_" + posBottom + "_" + posLeft + "_" + posRight);

        // 1 when wider than tall, 2 otherwise
        int orientation = screenWidth > screenHeight ? 1 : 2;
        // Both bounds are 0 only before any position was recorded, so the first start puts the
        // button's bottom at mid-height.
        if (posTop == 0 && posBottom == 0) {
            posBottom = screenHeight / 2;
            Logger.info("init height:" + posTop + " " + screenHeight / 2);
        } else if (lastOrientation != orientation) {
            // After a rotation the new width equals the old height, so dividing by it gives the
            // fraction of the old height. Example: portrait 1080x1920 with bottom 960 rotates to
            // 1920x1080, giving 0.5 and a new bottom of 540.
            float position = (float) posBottom / screenWidth;
            Logger.info("position:" + position);
            posBottom = (int) (screenHeight * position);
            Logger.info("position2:" + ((float) posBottom / screenHeight));
            if (floatingButton != null) {
                posTop = posBottom - floatingButton.getHeight();
            }
            Logger.info("top change to :" + posTop + "_" + posBottom);
        }
        lastOrientation = orientation;
        // Delayed so the button has been laid out before message 0 reads its size.
        handler.sendEmptyMessageDelayed(0, 1000);

        volumeShow = activity.findViewById(R.id.volume_show);
        volumeSeekBar = activity.findViewById(R.id.volume_progressbar);
        volumeLayout = activity.findViewById(R.id.volume_lay_vol);

        volumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVolumeVisible(false);
            }
        });
        mainVolLayout = activity.findViewById(R.id.lay_main_vol);
        layoutVol7900 = activity.findViewById(R.id.lay_vol_7900);
        layoutVol7900.setVisibility(View.GONE);
        // Starts hidden; this must follow the volumeLayout lookup because setVolumeVisible
        // dereferences it.
        setVolumeVisible(false);
        volumeSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
                scheduleHide();
                // Any change on the main bar resets volumeMode to 0, so the 88/89 path sends the
                // main buffer next.
                volumeMode = 0;
                Logger.debug("DspDataManager.getInstance().getDspData().getMUTEstatus():" + progress);
                if (fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                }
                if (fromUser) {
                    if (levels[0] == progress) return;
                    levels[0] = progress;
                    volumeShow.setText("" + progress);
                    DspDataManager.getInstance().getHandler().setMainVolume(progress);
                    // Dragging the main bar while the mute status is 0 switches it to 1 and
                    // refreshes the icon before sending.
                    if (DspDataManager.getInstance().getHandler().getMuteStatus() == 0) {
                        DspDataManager.getInstance().getHandler().setMuteStatus(1);

                        updateVolumeIcon();
                    }
                    sendVolumeData(true);
                }
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar bar) {
                volumeShow.setText("" + levels[0]);
                lastTouchTime = System.currentTimeMillis();
                DspDataManager.getInstance().getHandler().setMainVolume(levels[0]);
                sendVolumeData(false);
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar bar) {
                lastTouchTime = System.currentTimeMillis();
            }
        });
        // Initial fill of the main bar from the handler; setupViews then fills the chip-specific
        // controls.
        volumeShow.setText("" + DspDataManager.getInstance().getHandler().getMainVolume());
        volumeSeekBar.setMax(DspDataManager.getInstance().getHandler().getMainVolumeMax());
        volumeSeekBar.setProgress(DspDataManager.getInstance().getHandler().getMainVolume());

        // Runs last because setupViews relies on layoutVol7900 and mainVolLayout being looked up
        // above.
        setupViews();
    }

    /**
     * Registering with ModeActivity routes onData and the start and stop callbacks here; init()
     * must still be called before any of them arrive.
     */
    public FloatingVolumePanel(Activity activity) {
        this.activity = activity;
        ModeActivity.setUiListener(this);
    }
}
