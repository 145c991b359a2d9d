/*
 * Callback that hands its implementer a byte array together with a length value.
 */
package app.eq.listener;

public interface OnDataListener {

	public void onDataReceived(byte[] data, int length);
}
