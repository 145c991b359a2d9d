/*
 * Holds the device state every screen reads and parses the frames that all chips share. The
 * constructor fills the chip-6 band defaults and the SWC key list, then calls initialize, which
 * runs onInit, so a subclass sets up its EQ slots or modules before the balance data is reset and
 * the three delay controllers are built. onPacket hands each frame to handlePacket; a false
 * return, for ZC or ZF, leaves the frame to the subclass. Several fields are static and shared by
 * every instance. The chip-6 band arrays here are single defaults that Chip6AudioHandler replaces
 * with per-mode tables.
 */
package app.audio;

import java.util.ArrayList;

import app.eq.listener.SongInfo;
import app.eq.model.BalanceData;
import app.eq.model.CarController;
import app.eq.model.EqData;
import app.eq.model.HlpByteCodec;
import app.eq.model.HlpData;
import app.eq.model.KeyInfo;
import app.eq.model.MediaInfo;
import app.eq.model.ParamState;
import app.eq.model.PlayInfo;
import app.eq.model.RadioInfo;
import app.eq.model.RadioTuner;
import app.eq.model.SpeakDelayController;
import app.eq.model.SpeakDelayController.SpeakDelayData;
import app.log.Logger;
import com.ixvotix.troe.R;
import com.ixvotix.treo.DeviceCommands;

/**
 * The audio handler: the device state every screen reads. DspDataManager passes each incoming
 * frame ({len, 'Z', X, ...}, type from PacketUtil.mapCommand) to onPacket. The base class parses
 * the frames every chip shares (sources, media, volumes, radio, DAB, lights, SWC keys); the
 * subclasses parse their chip's ZC and ZF frames.
 */
public class EqSettings extends HlpByteCodec {
    /** Platform type from the AS status frame (3 = no user mode). */
    public static int platformType;
    /** EQActivity's mode. */
    public static int currentMode;
    /** EQActivity's four rows of gain, delay and switch. */
    public static int[][] bandValues = new int[4][3];
    /** Band selected on EQActivity and the band last reported by EqualizerAudioHandler. */
    public static int selectedBand;
    /** 1 shows the list button on the media screen. */
    public static int listButtonMode = 1;

    /**
     * Eighteen sources, matching the enabled bits spread over source-report bytes 9..11 (bits
     * 0..17).
     */
    private static final int SOURCE_COUNT = 18;
    private static final int MODULE_COUNT = 12;
    private static final int CHIP6_BANDS = 14;

    /** Band selected on the AP3768/FY5 EQ screen, -1 = none. */
    public int currentBand = -1;
    public int scrollPosition;
    /** 0 = EQ value scale, 1 = gain scale. */
    public int valueMode;
    public SoundEffect soundEffect = new SoundEffect();
    public int stereoMode;
    public int localMode;
    /** Band index of the last ZF band report. */
    public int freqIndex;
    /** Car (delay set) shown by the speaker panels, 0..2. */
    public int carType;

    /** Enabled flag (1) per source, in ModeActivity's grid order. */
    protected int[] sourceEnabled = new int[SOURCE_COUNT];
    /**
     * Null until a subclass's onInit fills it. getEqData, updateEqData and reset check for null;
     * getEq does not.
     */
    protected EqData[] eqs;
    /**
     * A slot stays null unless a subclass fills it. The module helpers here skip an empty slot or
     * return null for it.
     */
    protected HlpData[] hlpModules = new HlpData[MODULE_COUNT];
    /**
     * Holds one selected module index per car, addressed by the car controller's current car
     * index.
     */
    protected int[] channelIndices = new int[3];
    /**
     * One controller per car, 0..2, indexed by carType or by an explicit car number.
     */
    protected SpeakDelayController[] delayControllers;
    protected CarController carController = new CarController();

    private final BalanceData balanceData = new BalanceData();
    private final BassBooster bassBooster = new BassBooster();
    private final PlayInfo playInfo = new PlayInfo();
    private final MediaInfo mediaInfo = new MediaInfo();
    private final RadioTuner radioTuner = new RadioTuner();
    private final RadioInfo radioInfo = new RadioInfo();
    private final ParamState paramState = new ParamState();
    private final ArrayList<KeyInfo> keyList = new ArrayList<>();

    private int eqMode;
    private int userMode;
    private int loudness;
    private int mode;
    private int syncState;
    private int currentSource;
    private int mainSourceFlag;
    private boolean swcEnabled;
    private int mainVolume;
    private int lowVolume;
    private int highVolume;
    private int mainVolumeMax = 40;
    private int lowVolumeMax = 14;
    private int highVolumeMax = 14;
    private int muteStatus;
    private int cutOffIndex;
    private int presetIndex;
    private final int[] bandLevels = new int[4];
    /**
     * getBandMaxima returns this array itself, so callers see and can change these maxima.
     */
    private final int[] bandMaxima = {14, 14, 14, 14};
    private final float[] bandGains = new float[CHIP6_BANDS];
    private final int[] bandFrequencies = new int[CHIP6_BANDS];
    private final int[] bandFilterTypes = new int[CHIP6_BANDS];
    private final int[] bandQs = new int[CHIP6_BANDS];
    private final int[] dspParams = new int[4];
    private int dspSwitch;
    private int switch3d;
    /**
     * applySpeakerLinks replaces this array with a copy, so an array returned earlier by
     * getSpeakerLinks goes stale.
     */
    private boolean[] speakerLinks = new boolean[6];
    /**
     * prepareHlp builds this snapshot and sendHlp sends it; sendHlp does nothing until prepareHlp
     * has produced a non-null command.
     */
    private byte[] hlpCommand;

    public EqSettings() {
        for (int i = 0; i < CHIP6_BANDS; i++) {
            bandGains[i] = 12.0f;
            bandQs[i] = 10;
        }
        // Key ids start at 1, so icon i gets id i + 1.
        for (int i = 0; i < SWC_ICONS.length; i++) {
            keyList.add(new KeyInfo(i + 1, SWC_ICONS[i]));
        }
        // Chips outside group A show the channel gains on 0..100 bars around 50; the zone
        // controllers set their 12 in initialize. The channels then start at that reference.
        BalanceData.DeviceConfig.defaultVolume = 50;
        // The handler's own initialisation runs here: nothing else calls onInit or initialize.
        initialize();
        balanceData.reset();
        // Built after initialize, so the delay limits a handler sets there apply.
        delayControllers = new SpeakDelayController[3];
        for (int i = 0; i < delayControllers.length; i++) {
            delayControllers[i] = new SpeakDelayController(i);
        }
    }

    /**
     * Being static, the array is filled when the class loads, before the constructor reads it.
     */
    private static final int[] SWC_ICONS = {
            R.drawable.swc_key_play, R.drawable.swc_key_pause,
            R.drawable.swc_key_next, R.drawable.swc_key_prev,
            R.drawable.swc_key_ff, R.drawable.swc_key_rew,
            R.drawable.swc_key_mute, R.drawable.swc_key_power,
            R.drawable.swc_key_call, R.drawable.swc_key_hangup,
            R.drawable.swc_key_voice, R.drawable.swc_key_mode};

    /** Per-chip initialisation. */
    public void onInit() {
    }

    /** The zone controllers' initialisation; the others override onInit. */
    public void initialize() {
        onInit();
    }

    public boolean onPacket(int type, byte[] data) {
        return handlePacket(type, data);
    }

    /**
     * Parses the frames every chip shares and returns true for them. ZC (3) and ZF (6) belong to
     * the subclasses and return false.
     */
    public boolean handlePacket(int type, byte[] data) {
        // Missing or short frames of the shared types are swallowed as handled, while ZC and ZF
        // still return false so the subclass applies its own checks.
        if (data == null || data.length < 4) {
            return type != 3 && type != 6;
        }
        switch (type) {
            case 0: // ZS
            case 2: // ZB
                parseSource(data);
                return true;
            case 1: // ZA
                mediaInfo.parse(data);
                return true;
            case 4: // ZD
                radioTuner.parseFrame(data);
                return true;
            case 5: // ZE
                parseVolume(data);
                return true;
            case 8: // ZL
                paramState.parseFrame(data);
                return true;
            case 10: // ID
                playInfo.parse(data);
                return true;
            case 12: // ZH
                radioInfo.parse(data);
                return true;
            case 9: // ZT: an ID3 text of the media player's track (the only text report)
                SongInfo.getInstance().parseInfo(data);
                return true;
            case 13: // ZK
                parseSwcKey(data);
                return true;
            case 3:
            case 6:
                return false;
            default:
                // Unknown types count as handled, so they never reach a subclass parser.
                return true;
        }
    }

    /**
     * ZS/ZB source report: byte 3 current source, 4 main source flag, 6 chip id (read by
     * DspDataManager), 9..11 the enabled sources as bits (bit i of byte 9 + i / 8 = source i).
     */
    private void parseSource(byte[] data) {
        int source = toUnsigned(data[3]);
        // An out-of-range source byte keeps the previous source.
        if (source < SOURCE_COUNT) {
            currentSource = source;
        }
        if (data.length > 4) {
            mainSourceFlag = toUnsigned(data[4]);
        }
        // Bytes 9..11 must exist. Source i is bit i % 8 of byte 9 + i / 8: source 10 is bit 2 of
        // byte 10. The & 1 makes the byte's sign irrelevant.
        if (data.length > 11) {
            for (int i = 0; i < SOURCE_COUNT; i++) {
                sourceEnabled[i] = (data[9 + i / 8] >> (i % 8)) & 1;
            }
        }
    }

    /**
     * ZE volume report. Seven bytes or more: 3 main, 4 low, 5 high, 6 mute (chip 9's layout);
     * shorter: 3 main, 4 mute.
     */
    private void parseVolume(byte[] data) {
        // handlePacket guarantees at least four bytes, so byte 3 is always present.
        mainVolume = toUnsigned(data[3]);
        if (data.length > 6) {
            lowVolume = toUnsigned(data[4]);
            highVolume = toUnsigned(data[5]);
            muteStatus = toUnsigned(data[6]);
        } else if (data.length > 4) {
            muteStatus = toUnsigned(data[4]);
        }
    }

    /**
     * ZK, read as SwcKeyLearnActivity reads it (more than 5 bytes): sub 1 byte 4 = 1 all keys
     * cleared. Sub 0 (key learned) leaves the key selected, as the screen keeps it.
     */
    private void parseSwcKey(byte[] data) {
        // ZK frames of five bytes or fewer are ignored.
        if (data.length <= 5) {
            return;
        }
        int code = toUnsigned(data[4]);
        // Only sub 1 with code 1 acts; every other sub and code leaves the key states alone.
        if (toUnsigned(data[3]) == 1 && code == 1) {
            clearAll();
        }
    }

    // ---- bytes

    public int byteToInt(byte b) {
        // Unsigned value of a byte: 0xFF gives 255.
        return b & 0xFF;
    }

    /** High byte first: 0x03, 0xE8 gives 1000. */
    public int combineBytes(byte hi, byte lo) {
        return toWord(hi, lo);
    }

    // ---- SWC

    public void applySwcActive(boolean active) {
        // Sets the flag either way, whereas onSwcActive can only enable it, and logs as it does.
        swcEnabled = active;
    }

    public void onSwcActive() {
        swcEnabled = true;
        Logger.debug("swc active:" + this);
    }

    public boolean isSwcEnabled() {
        return swcEnabled;
    }

    public ArrayList<KeyInfo> getKeyList() {
        // Returns the live list, so changes made by callers affect clearAll and the key screen.
        return keyList;
    }

    public void clearAll() {
        for (KeyInfo key : keyList) {
            key.clearState();
        }
    }

    // ---- sources, media, radio, lights

    public int getCurrentSource() {
        return currentSource;
    }

    public void setSourceMode(int source) {
        // Unlike parseSource, no range check is applied here.
        currentSource = source;
    }

    public int getMainSourceFlag() {
        return mainSourceFlag;
    }

    public int[] getSourceEnabledFlags() {
        return sourceEnabled;
    }

    public PlayInfo getPlayInfo() {
        return playInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public RadioTuner getRadioTuner() {
        return radioTuner;
    }

    public RadioInfo getRadioInfo() {
        return radioInfo;
    }

    public ParamState getParamState() {
        return paramState;
    }

    /** The chip id written into the band frames of the zone chips. */
    public int getModel() {
        // Not stored per handler: the value is read from DspDataManager on each call.
        return DspDataManager.getChipId();
    }

    // ---- volumes

    public int getMainVolume() {
        return mainVolume;
    }

    public void setMainVolume(int mainVolume) {
        this.mainVolume = mainVolume;
    }

    public int getLowVolume() {
        return lowVolume;
    }

    public void setLowVolume(int lowVolume) {
        this.lowVolume = lowVolume;
    }

    public int getHighVolume() {
        return highVolume;
    }

    public void setHighVolume(int highVolume) {
        this.highVolume = highVolume;
    }

    public int getMainVolumeMax() {
        return mainVolumeMax;
    }

    public int getLowVolumeMax() {
        return lowVolumeMax;
    }

    public int getHighVolumeMax() {
        return highVolumeMax;
    }

    public void setMainVolumeMax(int max) {
        mainVolumeMax = max;
    }

    public void setLowVolumeMax(int max) {
        lowVolumeMax = max;
    }

    public void setHighVolumeMax(int max) {
        highVolumeMax = max;
    }

    public int getMuteStatus() {
        return muteStatus;
    }

    public void setMuteStatus(int muteStatus) {
        this.muteStatus = muteStatus;
    }

    // ---- EQ presets and bands

    public EqData getEq(int index) {
        return eqs[index];
    }

    /** The EQ of the current mode; mode 0's when the mode has none. Null on chips without EQs. */
    public EqData getEqData() {
        if (eqs == null || eqs.length == 0) {
            return null;
        }
        // A mode without a slot falls back to slot 0: with Chip16's nine slots, mode 8 gives
        // eqs[8] and mode 12 gives eqs[0].
        return eqMode >= 0 && eqMode < eqs.length && eqs[eqMode] != null ? eqs[eqMode] : eqs[0];
    }

    public int getEqMode() {
        return eqMode;
    }

    public void setEqMode(int eqMode) {
        this.eqMode = eqMode;
    }

    /** Modes 0..7 are the fixed presets; 8 and up are user modes. */
    public boolean isPresetMode() {
        // Negative modes also count as presets under this test.
        return eqMode < 8;
    }

    public int getUserMode() {
        return userMode;
    }

    /** User mode i is EQ mode 8 + i. */
    public void selectUserMode(int i) {
        userMode = i;
        // User mode 0 is EQ mode 8. With nine slots only user mode 0 has its own slot, and higher
        // user modes read slot 0 through getEqData.
        setEqMode(8 + i);
    }

    /** Copies the current EQ into user mode i and selects it. */
    public void saveUserMode(int i) {
        EqData current = getEqData();
        // The copy is skipped when no slot exists or when the current EQ already is that slot, but
        // the user mode is selected either way.
        if (eqs != null && 8 + i < eqs.length && current != null && eqs[8 + i] != current) {
            eqs[8 + i].copyFrom(current);
        }
        selectUserMode(i);
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public void updateEqData(byte[] value) {
        if (value.length > 6 && eqs != null) {
            // Byte 5 picks the slot. setGains receives the whole frame, and slot numbers past the
            // array are ignored.
            int slot = toUnsigned(value[5]);
            if (slot < eqs.length) {
                eqs[slot].setGains(value);
            }
        }
    }

    /** Restores every EQ and selects mode 0. */
    public void reset() {
        if (eqs != null) {
            for (EqData eq : eqs) {
                // Every slot is restored before mode 0 is selected, so getEqData then returns
                // restored data.
                eq.restoreAll();
            }
        }
        setEqMode(0);
    }

    public int getLoudness() {
        return loudness;
    }

    public void setLoudness(int loudness) {
        this.loudness = loudness;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // The base class only stores the mode; Chip6AudioHandler also switches its band tables.
        this.mode = mode;
    }

    // ---- chips 0..4 (EQ2/EQ3): four band values, cut-off, preset

    public int getBandValue(int i) {
        return bandLevels[i];
    }

    public void setBandValue(int i, int value) {
        bandLevels[i] = value;
    }

    public int[] getBandMaxima() {
        return bandMaxima;
    }

    public int getCutOffIndex() {
        return cutOffIndex;
    }

    public void setCutOffIndex(int cutOffIndex) {
        this.cutOffIndex = cutOffIndex;
    }

    public int getPresetIndex() {
        return presetIndex;
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    // ---- chip 6 (EQActivity): 14 bands with gain in dB (0..24, 12 = flat), filter type and Q

    public float getBandGain(int i) {
        return bandGains[i];
    }

    public void setBandGain(int i, float gain) {
        bandGains[i] = gain;
    }

    /** The gain as sent: tenths of a dB, 12.5 gives 125. */
    public int getBandGainCode(int i) {
        // Rounds to the nearest tenth: 12.46 becomes 124.6, which rounds to 125.
        return Math.round(getBandGain(i) * 10);
    }

    public int getBandFrequency(int i) {
        return bandFrequencies[i];
    }

    public void setBandFrequency(int i, int frequency) {
        bandFrequencies[i] = frequency;
    }

    public int getBandFilterType(int i) {
        return bandFilterTypes[i];
    }

    public void setBandFilterType(int i, int type) {
        bandFilterTypes[i] = type;
    }

    public int getBandQ(int i) {
        return bandQs[i];
    }

    public void setBandQ(int i, int q) {
        bandQs[i] = q;
    }

    public int[] getDspParams() {
        return dspParams;
    }

    public int getDspSwitch() {
        return dspSwitch;
    }

    public void setDspSwitch(int dspSwitch) {
        this.dspSwitch = dspSwitch;
    }

    public int get3dSwitch() {
        return switch3d;
    }

    public void set3dSwitch(int switch3d) {
        this.switch3d = switch3d;
    }

    // ---- balance, sound effect, booster

    public BalanceData getBalanceData() {
        return balanceData;
    }

    public SoundEffect getSoundEffect() {
        return soundEffect;
    }

    public BassBooster getBassBooster() {
        return bassBooster;
    }

    public CarController getCarSettings() {
        return carController;
    }

    /** The channel mode selects the car whose modules the HLP screens show. */
    public void applyChannelMode() {
        carController.setCarIndex(balanceData.getChannelMode());
    }

    public boolean[] getSpeakerLinks() {
        return speakerLinks;
    }

    /** Returns true when the links changed. */
    public boolean applySpeakerLinks(boolean[] links) {
        // The change is judged before the stored array is replaced. The clone stops later edits to
        // the caller's array from altering the stored links.
        boolean changed = !java.util.Arrays.equals(speakerLinks, links);
        speakerLinks = links.clone();
        return changed;
    }

    // ---- HLP modules

    public HlpData getModule(int i) {
        return hlpModules[i];
    }

    public void setChannelIndex(int value) {
        // The index is stored for the current car, so switching cars brings back that car's own
        // selection.
        channelIndices[carController.getCarIndex()] = value;
        onChannelIndexChanged();
    }

    public int getChannelIndex() {
        return channelIndices[carController.getCarIndex()];
    }

    protected void onChannelIndexChanged() {
        Logger.debug("hlp channel:" + getChannelIndex() + " " + getHlpData());
    }

    /** The module of the selected speak type; null on chips without modules. */
    public HlpData getHlpData() {
        // Uses the current car's channel index, 0 by default. This returns null when that module
        // slot is empty.
        return getModule(getChannelIndex());
    }

    public void updateHlpData(byte[] value) {
        if (value.length > 6) {
            // Byte 6 picks the module; out-of-range indices and empty slots are ignored.
            int index = toUnsigned(value[6]);
            if (index < hlpModules.length && hlpModules[index] != null) {
                hlpModules[index].loadFromBytes(value);
            }
        }
    }

    /** Puts every module back to its speak type's preset. */
    public void resetHlp() {
        for (HlpData module : hlpModules) {
            if (module != null) {
                // Re-applying the module's own speak type is what reloads that type's preset.
                module.setSpeakType(module.getSpeakType());
            }
        }
    }

    public void prepareHlp() {
        HlpData hlp = getHlpData();
        // The command is built now and sent later. A null module clears any earlier command, so
        // sendHlp then sends nothing.
        hlpCommand = hlp == null ? null : hlp.toBytes();
    }

    public void sendHlp() {
        if (hlpCommand != null) {
            DeviceCommands.sendData(hlpCommand);
        }
    }

    public byte[] getHlpPacket(int i) {
        // Returns null for a bad index or an empty slot instead of throwing.
        if (i < 0 || i >= hlpModules.length || hlpModules[i] == null) {
            return null;
        }
        return hlpModules[i].toBytes();
    }

    public void adjustHpFreq(boolean up) {
        HlpData hlp = getHlpData();
        if (hlp != null) {
            if (up) {
                hlp.stepHighUp();
            } else {
                hlp.stepHighDown();
            }
        }
    }

    public void adjustLpFreq(boolean up) {
        HlpData hlp = getHlpData();
        if (hlp != null) {
            if (up) {
                hlp.stepHzUp();
            } else {
                hlp.stepHzDown();
            }
        }
    }

    public void adjustHpSlope(boolean up) {
        HlpData hlp = getHlpData();
        if (hlp != null) {
            hlp.setHlpTypeHigh(stepSlope(hlp, hlp.getHpSlope(), up));
        }
    }

    public void adjustLpSlope(boolean up) {
        HlpData hlp = getHlpData();
        if (hlp != null) {
            hlp.setHlpType(stepSlope(hlp, hlp.getLpSlope(), up));
        }
    }

    private static int stepSlope(HlpData hlp, int slope, boolean up) {
        int next = slope + (up ? 1 : -1);
        // The slope stays put at either end: with N slope values, stepping up from N - 1 keeps N -
        // 1, and stepping down from 0 keeps 0.
        return next < 0 || next >= hlp.getSlopeValues().length ? slope : next;
    }

    // ---- speaker delays

    public SpeakDelayData getSpeakDelayData(int i) {
        // carType must be 0..2 to index a controller; updateDelays only ever stores values in that
        // range.
        return delayControllers[carType].getDelayData(i);
    }

    public byte[] buildSpeakerCommand(int i) {
        return delayControllers[carType].buildSendCommand(i);
    }

    public byte[] buildGroupCommand(int car) {
        return delayControllers[car].buildAllDelays();
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    /**
     * ZF sub 0x0E with the car size, as the device reports it. 0x0E is the project's own choice:
     * no other ZF frame of the code uses it (sub 3 is the listening position).
     */
    public byte[] buildCarTypeCommand() {
        // The sub byte is at index 2 and the car type at index 3.
        return new byte[]{0x5A, 0x46, 0x0E, (byte) carType, 0x00};
    }

    /** Delay report (ZF sub 9): byte 5 car, then 6 entries of id, volume, delay hi, lo, phase. */
    public void updateDelays(byte[] value) {
        // Needs 36 bytes, because the last entry (i = 5) reads byte 10 + 25 = 35. Byte 5 is
        // compared as a signed byte, so values of 128 and above are rejected.
        if (value.length > 35 && value[5] >= 0 && value[5] < 3) {
            carType = value[5];
            for (int i = 0; i < 6; i++) {
                byte id = value[6 + i * 5];
                // Ids outside 0..5 are skipped. Volume and phase are passed as raw signed bytes,
                // while the delay is combined high byte first.
                if (id >= 0 && id < 6) {
                    SpeakDelayData data = delayControllers[carType].getDelayData(id);
                    data.setVolume(value[7 + i * 5]);
                    data.setDelayScaled(toWord(value[8 + i * 5], value[9 + i * 5]));
                    data.setPhase(value[10 + i * 5]);
                }
            }
        }
    }

    public void resetDelay() {
        for (SpeakDelayController controller : delayControllers) {
            // Resets all three cars, not only the one shown.
            controller.resetDelays();
        }
    }
}
