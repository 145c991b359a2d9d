/*
 * Keeps the equalizer, speaker-delay and HLP channel state for a setup where each car owns four
 * consecutive HLP slots, and decodes incoming byte packets into that state. initialize must run
 * first: it sets the shared EQ and delay limits, builds twelve EQ slots and twelve HLP modules,
 * and installs the CarController that getModule and the channel-index methods read. handlePacket
 * lets the parent class try each packet first. It then dispatches type 6 packets on the
 * sub-command in byte 4 to the update methods, which read car, channel and slot numbers from fixed
 * byte offsets. reset returns every EQ slot to its defaults and the EQ mode to 0.
 */
package app.audio;

import app.eq.model.BalanceData.DeviceConfig;
import app.eq.model.CarController;
import app.eq.model.EqData;
import app.eq.model.EqData.FreqData;
import app.eq.model.EqDataTypeC;
import app.eq.model.HlpData;
import app.eq.model.HlpDataFy2;
import app.eq.model.SpeakDelayController.SpeakDelayData;
import app.log.Logger;

/**
 * Four-zone variant. HLP modules are grouped four per car, so car c owns slots 4c to 4c+3, and
 * channelIndices stores absolute slots.
 */
public class QuadZoneEqController extends EqSettings
{
    /**
     * Centre frequencies in Hz for the 28 bands that initialize gives every EQ slot; the shared Q
     * array is sized from this length, with one entry of 20 per band.
     */
    private final static int[] bandFrequencies = new int[]
    {
            32, 40, 50, 63, 80, 100, 125, 160,200,250,
            315, 400, 500, 630, 800, 1000,1250,1600,2000,2500,
            3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000

    };
    /**
     * Eight preset gain curves, one for each of EQ slots 0-7; row 0 is flat. initialize reads the
     * first 40 entries of every row, more than the 28 bands, and hands only the scaled copies to
     * the EQs.
     */
    private final static int presetGains[][] = {
            { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                    10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                    10, 10, 10, 10, 10, 10, 10, 10,10,10,
            10, 10, 10, 10,10,10,10,10,10,10},
            { 11, 11, 12, 12, 16, 12, 12, 16, 17, 18,
                    16, 11, 15, 11, 15, 16, 11, 15, 15, 11,
                    12, 13, 12, 13, 12, 15, 14, 14, 12, 12,
            11, 9,12,14,11,13,14,11,13,8},

            {10, 11, 11, 11, 13, 11,11,13,14,15,
                    17,12,16,12,16,17,12,16,
                            18,18,17,17,12,17,12,13,13,14,14,15,15,15,
            16,18,17,16,18,17,16,13},
            {10, 12, 11, 11, 12, 11, 11, 12, 12, 13,
                    12, 12, 14, 12, 14, 12, 12, 14,
                    12, 12, 11, 13, 13, 13, 13, 11, 11,
            12,12,13,13,9,12,12,11,9,12,11,9,9},
            {9, 8, 8, 8, 5, 8,8,5,5,4,
                    4,7,11,7,11,4,7,11,
                            12,9,8,8,6,8,6,6,5,5,
            13,12,11,12,14,11,13,16,11,13,16,18},
            {11, 11, 13, 13, 17,13,13,17,19,20,
                    19,12,18,12,18,19,12,18,
                            18,14,14,16,17,15,17,16,19,16,
            17,14,12,9,12,16,9,2,16,9,5,4},
            {12,15,17,17,18,17,17,18,16,19,
                    16,13,17,13,17,16,13,17,
                            18,12,12,13,14,13,14,14,13,12,
            12,11,11,9,12,17,13,11,17,13,11,8},
            {10,10,11,12,12,
                     11,11,11,14,14,
                    13,13,12,12,12,
                            14,12,12,13,13,11,10,
                    12,14,12,14,13,13,15,15,
                            11,10,12,16,13,11,16,13,11,12}



    };
    /**
     * Not final because initialize overwrites all 8×40 entries with the matching presetGains value
     * times 0.6, truncated toward zero: 10 becomes 6, 16 becomes 9 (9.6) and 19 becomes 11 (11.4).
     * The literal values are replaced before any EQ is built from them, and being static, the
     * array is shared by every instance.
     */
    private static int scaledGains[][] = {
            {10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                    10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                    10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                    10, 10, 10, 10,10,10,10,10,10,10},
            {11, 11, 12, 12, 16, 12, 12, 16, 17, 18,
                    16, 11, 15, 11, 15, 16, 11, 15, 15, 11,
                    12, 13, 12, 13, 12, 15, 14, 14, 12, 12,
            11, 9,12,14,11,13,14,11,13,8},
            {10, 11, 11, 11, 13, 11,11,13,14,15,17,
                    12,16,12,16,17,12,16,
                    18,18,17,17,12,17,12,13,13,14,14,15,15,15,
                    16,18,17,16,18,17,16,13},
            {10, 12, 11, 11, 12, 11, 11, 12, 12, 13,
                    12, 12, 14, 12, 14, 12, 12, 14,
                    12, 12, 11, 13, 13, 13, 13, 11, 11,
                    12,12,13,13,9,12,12,11,9,12,11,9,9},
            {9, 8, 8, 8, 5, 8,8,5,5,4,4,7,11,7,11,4,7,11,
                    12,9,8,8,6,8,6,6,5,5,
                    13,12,11,12,14,11,13,16,11,13,16,18},
            {11, 11, 13, 13, 17,13,13,17,19,20,19,12,18,12,18,19,12,18,
                    18,14,14,16,17,15,17,16,19,16,
                    17,14,12,9,12,16,9,2,16,9,5,4},
            {12,15,17,17,18,17,17,18,16,19,16,13,17,13,17,16,13,17,
                    18,12,12,13,14,13,14,14,13,12,
                    12,11,11,9,12,17,13,11,17,13,11,8},
            {10,10,11,12,12, 11,11,11,14,14,13,
                    13,12,12,12,14,12,12,13,13,
                    11,10,12,14,12,14,13,13,
                    15,15,11,10,12,16,13,11,16,13,11,12}
    };

    public QuadZoneEqController()
    {
    }
    @Override
    public HlpData getModule(int i)
    {
        Logger.debug("hlp:"+i);
        // Turns the per-car index i into an absolute slot: with car index 1, i = 2 reads slot 6.
        // initialize fills only slots 0-11, so any car index above 2 reaches slots it never
        // filled.
        return hlpModules[i+carController.getCarIndex()*4];
    }

    @Override
    public void setChannelIndex(int value)
    {
        // Stores the absolute slot, not the value passed in. On car 2, value 3 is kept as 11, and
        // getChannelIndex subtracts the same offset to return 3, provided the car index has not
        // changed in between. The change hook runs only after the new value is in place.
        channelIndices[carController.getCarIndex()] = value + carController.getCarIndex()*4;
        onChannelIndexChanged();
    }

    @Override
    public int getChannelIndex(){
        return channelIndices[carController.getCarIndex()] - carController.getCarIndex()*4;
    }

    @Override
    public void updateDelays(byte[] value)
    {
        Logger.debug("updateChanneDelayBuf carType fy len:" + value.length);
        // Eight 5-byte entries start at offset 6, so the last one ends at byte 45, and the length
        // check guarantees that byte exists. Shorter packets change nothing.
        if (value.length > 45)
        {
            byte index = value[5];

            // Byte 5 picks one of three delay controllers and is also kept as carType; values
            // outside 0-2 leave both untouched.
            if (index >= 0 && index < 3)
            {
                carType = index;
                Logger.info("Car carType:" + index + "bufLen:" + value.length);
                // each channel entry: id, volume, delay high byte, delay low byte, phase flag
                for(int i = 0;i< 8;i++)
                {
                    byte id = value[6 +i*5];
                    // The id, not the loop position, names the delay entry within the chosen
                    // controller, so entries may arrive in any order. Ids outside 0-7, including
                    // negative bytes, are skipped.
                    if(id >= 0 && id < 8) {
                        delayControllers[index].getDelayData(id).setVolume(value[7 + i * 5]);
                        Logger.debug((8 + i * 5) + " set delay:" + (Integer.toHexString(value[8 + i * 5] & 0xff)) +" "+(Integer.toHexString(value[8 + i * 5+1]) ));
                        // The two delay bytes are masked to unsigned and joined high byte first:
                        // 0x01 and 0x2C give 300.
                        delayControllers[index].getDelayData(id).setDelayScaled(((value[8 + i * 5] & 0xff) << 8 | value[8 + i * 5+1] & 0xff) & 0xffff);
                        delayControllers[index].getDelayData(id).setPhase(value[8 + i * 5+2]);
                    }
                }
            }
        }
    }

    @Override
    public void updateHlpData(byte[] value)
    {
        if (value.length > 8)
        {
            byte index = value[6];
            // value[6] is a signed byte, so raw values 128-255 arrive negative and are rejected
            // along with anything above 3.
            if (index >= 0 && index < 4)
            {
                int car = (value[5] & 0xff);
                // The channel offset here comes from the car index carController holds, while the
                // module slot below is computed from byte 5. The two agree only when both name the
                // same car.
                setChannelIndex(index);
                // Car 2, index 3 gives slot 11, the same layout getModule reads. Slots past
                // the array end or still null are skipped.
                int slot = car*4+index;
                if (slot < hlpModules.length && hlpModules[slot] != null)
                {
                    hlpModules[slot].loadFromBytes(value);
                    Logger.info("updatehlp data hz: " + hlpModules[slot]);
                }
            }
        }
    }
    @Override
    public void initialize()
    {
        // Starts each of the three cars on the first slot of its own four-slot group, in the
        // absolute form setChannelIndex stores.
        channelIndices[0] = 0;
        channelIndices[1] = 4;
        channelIndices[2] = 8;
        Logger.debug("init.."+this);
        // These limits are static fields on EqData and SpeakDelayData, shared by everything that
        // uses those classes, so whichever controller initializes last decides them.
        EqData.bandWidth = 1;
        EqData.maxLevel = 100;
        EqData.gainRange = 12;
        SpeakDelayData.maxDelay = 1300;

        for(int i = 0 ; i < 8 ; i++) {
            for(int j = 0; j < 40; j++){
                scaledGains[i][j] = (int)(presetGains[i][j] * 0.6 );
            }
        }
        //make eq
        int len = bandFrequencies.length;

        int[] qs = new int[len];
        for(int i=0; i< qs.length ; i++){
            qs[i] = 20;
        }
        // Twelve EQ slots: slots 0-7 take the scaled preset rows in order, and slots 8-11 all
        // start from scaled row 0, which is flat at 6. Every slot gets the same 28 bands and a Q
        // of 20 per band.
        eqs = new EqData[12];
        for(int i = 0;i< 8;i++) {
            eqs[i] = new EqDataTypeC(i);
            eqs[i].createFreqDatas(bandFrequencies);
            eqs[i].setDefaultGains(scaledGains[i]);
            eqs[i].setDefaultQs(qs);
        }
        eqs[8] = new EqDataTypeC(8);
        eqs[8].createFreqDatas(bandFrequencies);
        eqs[8].setDefaultGains(scaledGains[0]);
        eqs[8].setDefaultQs(qs);
        eqs[9] = new EqDataTypeC(9);
        eqs[9].createFreqDatas(bandFrequencies);
        eqs[9].setDefaultGains(scaledGains[0]);
        eqs[9].setDefaultQs(qs);
        eqs[10] = new EqDataTypeC(10);
        eqs[10].createFreqDatas(bandFrequencies);
        eqs[10].setDefaultGains(scaledGains[0]);
        eqs[10].setDefaultQs(qs);
        eqs[11] = new EqDataTypeC(11);
        eqs[11].createFreqDatas(bandFrequencies);
        eqs[11].setDefaultGains(scaledGains[0]);
        eqs[11].setDefaultQs(qs);


        SpeakDelayData.maxVolume = 24;
        SpeakDelayData.defaultVolume = 12;
        // Twelve HLP modules cover three cars of four slots each. Each module's speaker type is
        // its absolute slot, so car 1's third module has type 6.
        for(int i = 0;i< 12;i++){
            hlpModules[i] = new HlpDataFy2();
            hlpModules[i].setSpeakType(i);
        }
        DeviceConfig.defaultVolume = 12;
        // A fresh CarController replaces any earlier one, so after each initialize call getModule
        // and the channel-index methods work from a new controller's car index. Those methods need
        // this object before they can run.
        carController = new CarController();
    }

    @Override
    public void updateEqData(byte[] value) {
        // Only channels 0-7, the preset slots, can be set this way; slots 8-11 keep their
        // defaults. The whole packet is passed to setGains unchanged.
        if (value.length > 20) {
            byte channel = value[5];
            if (channel >= 0 && channel < 8) {
                eqs[channel].setGains(value);
                Logger.info("after init:" + eqs[channel]);
            }
        }
    }

    @Override
    public boolean handlePacket(int type,byte[] value)
    {
        // The parent class gets first refusal, and whatever it claims is not decoded again here.
        if(super.handlePacket(type,value)){
            Logger.debug("==super parsed.. ignore this");
            return true;
        }
        if (type == 6)
        {
            // Byte 4 is the sub-command for type 6 packets; sub-commands without a case are
            // ignored.
            switch(byteToInt(value[4]))
            {
                case 0:
                    setEqMode(byteToInt(value[5]));
                    break;
                case 1:
                    setSyncState(0);
                    // Each packet updates one band of one EQ slot: byte 5 picks the slot, byte 6
                    // the band, and bytes 7-10 carry frequency, Q and gain. Masking keeps the band
                    // index within 0-255, bands past the slot's last one are ignored, and the band
                    // data is applied only when at least 11 bytes are present.
                    int index = value[5] & 0xff;
                    freqIndex = value[6] & 0xff;
                    EqData eq = getEq(index);

                    if (freqIndex >= 0 && freqIndex < eq.getFreqDatas().length)
                    {
                        FreqData fd = eq.getFreqDatas()[freqIndex];
                        if (value.length > 10)
                        {
                            fd.setFrequency(combineBytes(value[7], value[8]));
                            fd.setQValue(byteToInt(value[9]));
                            fd.setGain(byteToInt(value[10]));
                            Logger.debug("freqs:" + fd);
                        }
                    }
                    // The slot is logged once its last band, 27 here, has been handled. A packet
                    // with that index logs even if it carried no band data.
                    if (freqIndex == eq.getFreqDatas().length -1)
                    {
                        Logger.info("after init:" + eq);
                    }
                    break;
                case 2:
                    Logger.debug("getAK7604BalanceData update channel:" + value[5] + " " + value[6]);
                    break;
                case 3:
                    getBalanceData().setPosition(byteToInt(value[5]), false);
                    break;
                case 4:
                    getBalanceData().parse(value);
                    break;
                case 5:
                    if (value.length > 6)
                    {
                        // Raw coordinates are centred on 7: 7 maps to 0, 0 maps to -7 and 14 maps
                        // to 7.
                        getBalanceData().setCoordinate(byteToInt(value[5]) - 7, byteToInt(value[6]) - 7);
                    }
                    break;
                case 7:
                    // The car index is stored before the HLP update runs.
                    getCarSettings().setCarIndex(value[5] & 0xff);
                    updateHlpData(value);
                    break;
                case 8:
                    Logger.debug("init eq:");
                    updateEqData(value);
                    break;
                case 9:
                    updateDelays(value);
                    break;
                case 0x0E:
                    setCarType(byteToInt(value[5]));
                    break;
            }
        }
        // Returns true for every packet, handled or not, so callers cannot tell an ignored packet
        // from a decoded one.
        return true;
    }
    @Override
    public void reset()
    {
        if(eqs != null)
        {
            Logger.debug("reset eqs len:"+eqs.length);
            // The loop covers slots 0-10 and the next line covers slot 11, so all twelve slots
            // built by initialize are restored. When eqs is null, only the EQ mode is reset.
            for (int i = 0; i < 11; i++)
            {
                eqs[i].restoreAll();
            }
            eqs[11].restoreAll();
        }
        setEqMode(0);
    }
}
