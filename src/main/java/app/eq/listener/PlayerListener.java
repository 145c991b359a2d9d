/*
 * Callback for start and stop events and for byte payloads with a length.
 */
package app.eq.listener;

public interface PlayerListener {
	
	public void onStart();
	public void onStop();
	public void onData(byte[] payload, int length);

}
