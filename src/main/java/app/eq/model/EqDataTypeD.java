/*
 * Makes every band a FreqDataType2, whose 8-byte frame carries index, two frequency bytes, Q and
 * gain, without a model byte.
 */
package app.eq.model;

public class EqDataTypeD extends EqData
{
    public EqDataTypeD(final int type) {
        super(type);
    }
    
    @Override
    public void createFreqDatas(final int[] freqs) {
        this.freqDatas = new FreqDataType2[freqs.length];
        for (int i = 0; i < freqs.length; ++i) {
            this.freqDatas[i] = new FreqDataType2(i, freqs[i]);
        }
    }
}
