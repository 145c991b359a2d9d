/*
 * Inflates one speaker row layout and exposes its root view, with setters for the phase, gain and
 * delay labels. The caller formats the strings and adds the view to a container.
 */
package app.audio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvotix.troe.R;

public class SpeakerItemView {

    private Context context;
    private View rootView;
    private TextView phaseText;
    private TextView channelGainText;
    private TextView channelDelayText;

    public SpeakerItemView(Context context) {
        this.context = context;

        // Inflated with no parent, so the root's layout parameters from XML are ignored until the
        // caller attaches it.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.spkitem, null);

        this.phaseText = rootView.findViewById(R.id.tv_spk_parse);
        this.channelGainText = rootView.findViewById(R.id.tv_spk_channel_gain);
        this.channelDelayText = rootView.findViewById(R.id.tv_spk_channel_delay);
    }

    public View getView() {
        return rootView;
    }

    public void setChannelDelay(String text) {
        channelDelayText.setText(text);
    }

    public void setChannelGain(String text) {
        channelGainText.setText(text);
    }

    public void setPhaseText(String text) {
        phaseText.setText(text);
    }
}
