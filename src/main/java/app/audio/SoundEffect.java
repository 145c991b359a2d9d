/*
 * Values live in the fields and are mirrored into whichever views are bound. Every setter and
 * toggle refreshes those views, and the get...Command methods build frames from the current
 * fields. Call setListener before binding: binding hands the current listener to the switches, and
 * a later setListener does not reach switches that are already bound. Nothing is drawn before
 * binding, because each refresh first checks one view for null.
 */
package app.audio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.eq.table.PacketUtil;

/**
 * Sound-effect settings of the EQ screens: dynamic compression with surround and loudness
 * switches, two sub-bass levels with their switches, and the DSP filter type. The bound views
 * show the values; the screens send the commands.
 */
public class SoundEffect {
    private int compression;
    private int sb1;
    private int sb2;
    private boolean surround;
    private boolean loudness;
    private boolean sb1On;
    private boolean sb2On;
    private int filterType;
    private View.OnClickListener listener;
    private TextView compressionText;
    private ImageView surroundSwitch;
    private ImageView loudnessSwitch;
    private TextView sb1Text;
    private TextView sb2Text;
    private ImageView sb1Switch;
    private ImageView sb2Switch;

    /** Clicks on the bound switches go to this listener. */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * The refresh at the end shows any values and toggles that were set before the views were
     * bound.
     */
    public void bindCompressor(TextView value, ImageView surroundSw, ImageView loudnessSw) {
        compressionText = value;
        surroundSwitch = surroundSw;
        loudnessSwitch = loudnessSw;
        surroundSwitch.setOnClickListener(listener);
        loudnessSwitch.setOnClickListener(listener);
        refreshCompressor();
    }

    public void bindSubBass(TextView sb1Value, TextView sb2Value, ImageView sb1Sw, ImageView sb2Sw, View sb1Bar, View sb2Bar) {
        sb1Text = sb1Value;
        sb2Text = sb2Value;
        sb1Switch = sb1Sw;
        sb2Switch = sb2Sw;
        sb1Switch.setOnClickListener(listener);
        sb2Switch.setOnClickListener(listener);
        refreshSubBass();
    }

    private void refreshCompressor() {
        // compressionText is stored in the same call as both switches, so checking it alone is
        // enough to know the switches are bound too.
        if (compressionText != null) {
            compressionText.setText("" + compression);
            surroundSwitch.setSelected(surround);
            loudnessSwitch.setSelected(loudness);
        }
    }

    private void refreshSubBass() {
        // sb1Text is bound together with the other three views, so it alone stands for the whole
        // sub-bass binding.
        if (sb1Text != null) {
            sb1Text.setText("" + sb1);
            sb2Text.setText("" + sb2);
            sb1Switch.setSelected(sb1On);
            sb2Switch.setSelected(sb2On);
        }
    }

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
        refreshCompressor();
    }

    public int getSb1() {
        return sb1;
    }

    public void setSb1(int sb1) {
        this.sb1 = sb1;
        refreshSubBass();
    }

    public int getSb2() {
        return sb2;
    }

    public void setSb2(int sb2) {
        this.sb2 = sb2;
        refreshSubBass();
    }

    public void toggleSurround() {
        surround = !surround;
        refreshCompressor();
    }

    public void toggleLoudness() {
        loudness = !loudness;
        refreshCompressor();
    }

    public void toggleSb1() {
        sb1On = !sb1On;
        refreshSubBass();
    }

    public void toggleSb2() {
        sb2On = !sb2On;
        refreshSubBass();
    }

    public int getFilterType() {
        return filterType;
    }

    /** Stores the device code of a filter key's index (the inverse of PacketUtil.codeMap). */
    public void setFilterType(int filterType) {
        // Searches for the first entry equal to the argument, and that entry's index replaces the
        // argument. With no match the value is stored as given.
        for (int code = 0; code < PacketUtil.codeMap.length; code++) {
            if (PacketUtil.codeMap[code] == filterType) {
                filterType = code;
                break;
            }
        }
        this.filterType = filterType;
    }

    /** ZF sub 0x0B: compression, surround, loudness. */
    public byte[] getCompressorCommand() {
        // The casts keep only the low 8 bits, so a compression of 256 would go out as 0. The
        // switches go out as 1 or 0.
        return new byte[]{0x5A, 0x46, 0x0B, (byte) compression, (byte) (surround ? 1 : 0), (byte) (loudness ? 1 : 0)};
    }

    /** ZF sub 0x0C: sub-bass 1 level and switch, sub-bass 2 level and switch. */
    public byte[] getSubBassCommand() {
        // Seven bytes: the header and sub, then a level and switch pair for each sub-bass, each
        // level cut to its low 8 bits.
        return new byte[]{0x5A, 0x46, 0x0C, (byte) sb1, (byte) (sb1On ? 1 : 0), (byte) sb2, (byte) (sb2On ? 1 : 0)};
    }

    /** ZF sub 0x0D: DSP filter type. */
    public byte[] getFilterCommand() {
        return new byte[]{0x5A, 0x46, 0x0D, (byte) filterType};
    }
}
