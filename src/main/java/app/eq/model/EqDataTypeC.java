/*
 * Makes every band a FreqDataFy2, whose 10-byte frame carries model, index, frequency, Q and gain,
 * shown as plain integers.
 */
package app.eq.model;

public class EqDataTypeC extends EqData
{
    public EqDataTypeC(final int type) {
        super(type);
    }
    
    @Override
    public void createFreqDatas(final int[] freqs) {
        this.freqDatas = new FreqDataFy2[freqs.length];
        for (int i = 0; i < freqs.length; ++i) {
            this.freqDatas[i] = new FreqDataFy2(i, freqs[i]);
        }
    }
}
