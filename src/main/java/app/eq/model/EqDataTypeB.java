/*
 * Makes every band a FreqDataType3, so its frames carry the model byte, Q override, gain and
 * frequency override.
 */
package app.eq.model;

public class EqDataTypeB extends EqData
{
    public EqDataTypeB(final int type) {
        super(type);
    }
    
    @Override
    public void createFreqDatas(final int[] freqs) {
        this.freqDatas = new FreqDataType3[freqs.length];
        for (int i = 0; i < freqs.length; ++i) {
            this.freqDatas[i] = new FreqDataType3(i, freqs[i]);
        }
    }
}
