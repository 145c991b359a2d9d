/*
 * Holds the device status parsed from status frames, keeps one EqSettings handler for the current
 * audio chip id, and routes incoming frames to it. handlePacket checks type-0 source reports
 * first, so a new chip id can replace the handler before that same frame reaches it. parseStatus
 * fills the power, standby, swc, user-mode and RDS flags. The chip id and handler are static and
 * shared, so getHandler and the chip predicates all see whatever setAudioChip last stored.
 */
package app.audio;

import app.eq.model.EqData;
import app.init.AppInitializer;
import app.log.Logger;
import com.ixvotix.troe.R;

public class DspDataManager {
    // initialized before instance, whose constructor replaces it with the stored chip id
    private static int chipId = 16;
    private static DspDataManager instance = new DspDataManager();
    /**
     * Shared by every caller; it is created or swapped only in setAudioChip, and stays null until
     * the first type-0 frame or getHandler call.
     */
    private static EqSettings handler;
    /**
     * Bit masks over status byte data[6] in parseStatus; bit 0 (0x01) is read directly as the mode
     * flag.
     */
    private final static int POWERON = (1 << 1);
    private final static int STANDBY = (1 << 2);
    private final static int FLAG_STATUS = (1 << 3);
    private final static int FLAG_RDS = (1 << 4);
    private final static int FLAG_UPDATE = (1 << 5);
    /**
     * Only 0 or 1 when set by parseStatus, since it keeps just bit 0.
     */
    private int modeFlag = 0;
    private boolean mainPower = true;
    private boolean standby = false;
    private boolean swcActive = true;
    private boolean showPower = false;
    private boolean sourceSelected = true;
    private boolean micEnabled = true;
    private boolean micInserted = false;

    private boolean userMode = true;

    public static int[] modeImages = {
            R.mipmap.mode_bj,/*0*/
            R.mipmap.radio_bj,/*1*/
            R.mipmap.background_1,/*2*/
            R.mipmap.background_2,/*3*/
            R.mipmap.background_3,/*4*/
            R.mipmap.background_4,/*5*/
            R.mipmap.background_7,/*6*/
            R.mipmap.background_10,/*7*/
            R.mipmap.background_11,/*8*/
            R.mipmap.background_13,/*9*/
            R.mipmap.background_14,/*10*/
            R.mipmap.background_16/*11*/};

    /**
     * Must stay the same length as modeImages, because getModeImageLand checks its index against
     * modeImages.
     */
    public static int[] modeImagesLand = {
            R.mipmap.mode_bj_lend,/*0*/
            R.mipmap.radio_bj_lend,/*1*/
            R.mipmap.background_1_lend,/*2*/
            R.mipmap.background_2_lend,/*3*/
            R.mipmap.background_3_lend,/*4*/
            R.mipmap.background_4_lend,/*5*/
            R.mipmap.background_7_lend,/*6*/
            R.mipmap.background_10_lend,/*7*/
            R.mipmap.background_11_lend,/*8*/
            R.mipmap.background_13_lend,/*9*/
            R.mipmap.background_14_lend,/*10*/
            R.mipmap.background_16_lend/*11*/};

    public boolean getSourceSelected() {
        return sourceSelected;
    }

    public boolean getMicEnabled() {
        return micEnabled;
    }

    public boolean getUserMode() {
        return userMode;
    }

    public boolean getShowPower() {
        return showPower;
    }

    public boolean getMicInserted() {
        return micInserted;
    }

    public boolean getMainPower() {
        return mainPower;
    }

    public boolean getStandby() {
        return standby;
    }

    public void handlePacket(int type, byte[] data) {
        // The frame type from PacketUtil.mapCommand (0 is a ZS source report), not the audio chip.
        if (type == 0) {
            //audio type
            if (0x40 == (data[6] & 0xFF)) {
                // Mic state is read only when the reported chip byte is 0x40 and the frame has a
                // ninth byte; 0xFF there means disabled, any other value enabled.
                if (data.length > 8) {
                    setMicEnabled((data[8] & 0xFF) != 0xFF);
                }
            }
            // Runs for every source report, even with an unchanged id, and must come before the
            // dispatch below so the frame reaches the handler for the reported chip.
            setAudioChip(toUnsigned(data[6]));
        }
        // For any other type the handler must already exist, or this throws.
        handler.onPacket(type, data);
    }

    /**
     * Only a change to active is pushed to an existing handler; a handler created later gets the
     * stored flag through applySwcActive at the end of setAudioChip.
     */
    private void setSwcActive(boolean swcActive) {
        this.swcActive = swcActive;
        if (swcActive) {
            EqSettings handler = DspDataManager.handler;
            if (handler != null) {
                handler.onSwcActive();
            }
        }
        Logger.info("have swc:" + swcActive);
    }

    /**
     * data[5] is the platform type and needs at least 6 bytes; the flag byte data[6] needs 7.
     * Example: data[6] = 0x0A has bits 1 and 3 set, giving modeFlag 0, mainPower false, standby
     * false, swc active, RDS off and showPower false.
     */
    public void parseStatus(byte[] data) {
        if (data.length > 5) {
            EqSettings.platformType = toUnsigned(data[5]);
            Logger.debug("PlatformType:" + EqSettings.platformType);

            if (data.length > 6) {
                // User mode is off only for platform type 3.
                setUserMode((data[5] & 0xFF) != 3);
                setModeFlag(data[6] & 0x01);
                // Inverted: a set POWERON bit means main power is off.
                setMainPower((data[6] & POWERON) == 0);
                setStandby((data[6] & STANDBY) != 0);
                setSwcActive((data[6] & FLAG_STATUS) != 0);
                setShowPower((data[6] & FLAG_UPDATE) != 0);
                Logger.info("show power:" + Integer.toHexString(data[6]));
                AppInitializer.getInstance().setRdsEnabled((data[6] & FLAG_RDS) != 0);
            }
        }
    }

    /**
     * Masks off sign extension; for example (byte) 0xEE, which is -18, becomes 238.
     */
    public static int toUnsigned(byte d) {
        return 0xFF & d;
    }

    /**
     * update is true when the received id differs from the stored one, and it is judged before any
     * replacement. Any id other than 0x10 is then replaced by 0x10 after a stack trace is printed,
     * and the result is stored here and in AppInitializer.
     */
    public void setAudioChip(int audioChip) {
        Logger.debug("setAudio_chip:" + Integer.toHexString(audioChip));

        boolean update = (chipId != audioChip);
        if (audioChip != 0x10) {
            new Exception("只有指定的ID可以支持，以免出现非客户UI").printStackTrace();
            audioChip = 0x10;
        }
        chipId = audioChip;
        AppInitializer.getInstance().setChipId(chipId);

        if (chipId == 0x40) {
            update = true;
        }

        // Each case keeps the current handler if it is already an instance of the target class and
        // otherwise creates a new one; the group-B ids, 0x41 and 0x58/0x59 also rebuild it
        // whenever update is set. Ids without a case leave any earlier handler in place.
        switch (chipId) {
            case 0:
                if (handler == null || !(handler instanceof Chip0AudioHandler)) {
                    handler = new Chip0AudioHandler();
                }
                // no break: continues into case 1
            case 1:
                if (handler == null || !(handler instanceof ChannelAudioHandler)) {
                    handler = new ChannelAudioHandler();
                }
                break;
            case 7:
            case 0x10:
                if (handler == null || !(handler instanceof Chip16AudioHandler)) {
                    handler = new Chip16AudioHandler();
                }
                break;
            case 8:
            case 0x18:
                if (handler == null || !(handler instanceof Chip24AudioHandler)) {
                    handler = new Chip24AudioHandler();
                }
                break;
            case 2:
                if (handler == null || !(handler instanceof ZoneAudioHandler)) {
                    handler = new ZoneAudioHandler();
                }
                break;
            case 3:
                if (handler == null || !(handler instanceof Chip3AudioHandler)) {
                    handler = new Chip3AudioHandler();
                }
                break;
            case 4:
                if (handler == null || !(handler instanceof BasicAudioHandler)) {
                    handler = new BasicAudioHandler();
                }
                break;
            case 5:
                if (handler == null || !(handler instanceof Chip5AudioHandler)) {
                    handler = new Chip5AudioHandler();
                }
                break;
            case 6:
                if (handler == null || !(handler instanceof Chip6AudioHandler)) {
                    handler = new Chip6AudioHandler();
                }
                break;

            case 0x9:
                if (handler == null || !(handler instanceof Chip9AudioHandler)) {
                    handler = new Chip9AudioHandler();
                }
                break;
            case 0x28:
                if (handler == null || !(handler instanceof Chip40AudioHandler)) {
                    handler = new Chip40AudioHandler();
                }
                break;
            case 0x38:
            case 0x39:
            case 0x40:
            case 0x42:
                if (update || handler == null || !(handler instanceof TriZoneEqController)) {
                    handler = new TriZoneEqController();
                }
                break;
            case 0x41:
                if (update || handler == null || !(handler instanceof QuadZoneEqController)) {
                    handler = new QuadZoneEqController();
                }
                break;
            case 0x48:
                if (handler == null || !(handler instanceof Chip72AudioHandler)) {
                    handler = new Chip72AudioHandler();
                }
                break;
            case 0x58:
            case 0x59:
                if (update || handler == null || !(handler instanceof EqualizerAudioHandler)) {
                    handler = new EqualizerAudioHandler();
                }
                break;
            case 0x68:
                if (handler == null || !(handler instanceof Chip104AudioHandler)) {
                    handler = new Chip104AudioHandler();
                }
                break;
            default:
                break;
        }

        // Reached with a null handler only for an id without a case and with no earlier handler;
        // this no-op EqSettings keeps later calls from meeting null.
        if (handler == null) {
            handler = new EqSettings() {
                @Override
                public void onInit() {
                }
            };
        }


        // Copies the last parsed swc flag into whichever handler is now current, including a newly
        // created one.
        handler.applySwcActive(swcActive);
    }

    private DspDataManager() {
        chipId = AppInitializer.getInstance().getChipId();
        Logger.debug("==DspDataManager:" + Integer.toHexString(chipId));
    }

    /**
     * Only flag 1 counts as selected; 0, 2 or any other value clears it.
     */
    public void setSourceSelected(int flag) {
        sourceSelected = flag == 1;
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public void setUserMode(boolean userMode) {
        this.userMode = userMode;
        Logger.debug("have userMode:" + userMode);
    }

    public void setShowPower(boolean showPower) {
        this.showPower = showPower;
    }

    public void setMicInserted(boolean micInserted) {
        Logger.info(" MIC insert:" + micInserted);
        this.micInserted = micInserted;
    }

    public void setModeFlag(int modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setMainPower(boolean mainPower) {
        this.mainPower = mainPower;
    }

    /**
     * Throws if no handler exists yet; getHandler creates one first.
     */
    public EqData getEqualizer() {
        return handler.getEqData();
    }

    public void setStandby(boolean standby) {
        this.standby = standby;
    }

    /**
     * Out-of-range indices, negative or past the end, return band 0 instead of failing; with an
     * empty band array that fallback throws.
     */
    public EqData.FreqData getEqualizerBand(int i) {
        EqData.FreqData[] freqDatas = handler.getEqData().getFreqDatas();
        if (i >= 0 && i < freqDatas.length) {
            return freqDatas[i];
        }
        return freqDatas[0];
    }

    public EqData.FreqData[] getEqualizerBands() {
        return handler.getEqData().getFreqDatas();
    }

    public static DspDataManager getInstance() {
        return instance;
    }

    public int getModeFlag() {
        return modeFlag;
    }

    /**
     * Creates the handler on first use from the current chip id. setAudioChip always leaves a
     * handler behind, so this never returns null.
     */
    public static EqSettings getHandler() {
        if (handler == null) {
            instance.setAudioChip(chipId);
        }
        return handler;
    }

    public static int getChipId() {
        return chipId;
    }

    /**
     * Modes outside 0..11 fall back to the first image; for example mode 12 or -1 gives
     * modeImages[0].
     */
    public static int getModeImage(int mode) {
        if (mode >= 0 && mode < modeImages.length) {
            return modeImages[mode];
        }
        return modeImages[0];
    }

    public static int getModeImageLand(int mode) {
        if (mode >= 0 && mode < modeImages.length) {
            return modeImagesLand[mode];
        }
        return modeImagesLand[0];
    }

    /**
     * Tests the given id. isLegacyChip tests the same seven ids against the current chipId,
     * because 88 and 89 are 0x58 and 0x59.
     */
    public static boolean isSupportedChipId(int chipId) {
        return chipId == 0x07 || chipId == 0x09 || chipId == 0x48 ||
                chipId == 0x68 || chipId == 0x10 || chipId == 0x58 || chipId == 0x59;
    }

    public static boolean isChip40() {
        return chipId == 0x28;
    }

    public static boolean isChip72() {
        return chipId == 0x48;
    }

    /**
     * Decimal 40 equals 0x28, the id isChip40 tests.
     */
    public static boolean isChip40OrGroupB() {
        return chipId == 40 || isChipGroupB();
    }

    /**
     * Group B is 0x38, 0x39, 0x40 and 0x42, the ids that share TriZoneEqController in
     * setAudioChip.
     */
    public static boolean isChipGroupB() {
        return chipId == 0x38 || chipId == 0x39 || chipId == 0x40 || chipId == 0x42;
    }

    /**
     * 57 is 0x39, a group-B id, as is 64 (0x40) below.
     */
    public static boolean isChip57() {
        return chipId == 57;
    }

    public static boolean isChip64() {
        return chipId == 64;
    }

    /**
     * Group A is group B plus 0x08, 0x18 and 0x28. It takes the id as a parameter, and
     * isChipInGroupACurrent applies it to chipId.
     */
    public static boolean isChipInGroupA(int id) {
        return id == 0x08 || id == 0x18 ||
                id == 0x28 || id == 0x38 ||
                id == 0x39 || id == 0x40 ||
                id == 0x42;
    }

    /**
     * A numeric threshold, so every id from 7 up passes, including all group A and group B ids.
     */
    public static boolean isChipAtLeast7() {
        return chipId >= 0x07;
    }

    public static boolean isChipInGroupACurrent() {
        return isChipInGroupA(chipId);
    }

    /**
     * 88 and 89 are 0x58 and 0x59, the ids given EqualizerAudioHandler.
     */
    public static boolean isChip88Or89() {
        return chipId == 88 || chipId == 89;
    }

    public static boolean isChip89() {
        return chipId == 89;
    }

    public static boolean isChip24() {
        return chipId == 24;
    }

    public static boolean isChip0() {
        return chipId == 0;
    }

    /**
     * 104 is 0x68, so this covers 0x58, 0x59 and 0x68.
     */
    public static boolean isChip104OrDual() {
        return isChip88Or89() || chipId == 104;
    }

    /**
     * 65 is 0x41, the id given QuadZoneEqController; 66 below is 0x42, a group-B id.
     */
    public static boolean isChip65() {
        return chipId == 65;
    }

    public static boolean isChip66() {
        return chipId == 66;
    }

    public static boolean isChip6() {
        return chipId == 6;
    }

    public static boolean isChip5() {
        return chipId == 5;
    }

    public static boolean isChip9(int id) {
        return id == 9;
    }

    public static boolean isChip9Current() {
        return isChip9(chipId);
    }

    public static boolean isChip7() {
        return chipId == 7;
    }

    public static boolean isLegacyChip() {
        return
                chipId == 0x07 || chipId ==
                        0x09 || chipId == 0x48 || isChip88Or89() || chipId == 0x68
                        || chipId == 0x10;
    }

    public static boolean isChip1() {
        return chipId == 1;
    }

    public static boolean isChip2() {
        return chipId == 2;
    }

    public static boolean isChip3() {
        return chipId == 3;
    }

    public static boolean isChip4() {
        return chipId == 4;
    }

}
