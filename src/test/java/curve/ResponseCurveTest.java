package curve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseCurveTest {

    @Test
    public void crossoverIsThreeDbDownAtItsCornerAndFallsBySlopeBeyondIt() {
        // Sample n is at 20 * 10^(n/200) Hz: 200 is 200 Hz, 400 is 2 kHz, 260 is about 400 Hz.
        ResponseCurve highPass = new ResponseCurve(8, 20, 0, 0);
        ResponseCurve lowPass = new ResponseCurve(7, 20, 0, 0);
        highPass.setParameters(200, 12);
        lowPass.setParameters(2000, 6);

        assertEquals(-3.01f, highPass.gainAt(200), 0.01f);
        assertEquals(-40f, highPass.gainAt(0), 0.01f);          // a decade below, 12 dB/oct
        assertEquals(-3.01f, lowPass.gainAt(400), 0.01f);

        highPass.add(lowPass);
        assertEquals(-0.46f, highPass.gainAt(300), 0.01f);     // 632 Hz: both filters in series
        assertEquals(-40f, highPass.gainAt(0), 0.01f);

        // The order is the slope's dB / 6: 36 dB/oct is 120 dB down a decade below.
        highPass.setParameters(200, 36);
        assertEquals(-120f, highPass.gainAt(0), 0.01f);

        // Slope 0 passes everything; setParameters starts again rather than adding up.
        highPass.setParameters(200, 0);
        assertEquals(0f, highPass.gainAt(0), 0f);
    }
}
