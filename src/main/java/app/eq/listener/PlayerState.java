/*
 * Mutable holder for a player's track name, path, artist, playback position and enabled flag. The
 * string fields start as empty strings, but the setters accept null, so the getters can return
 * null. state, duration and folder have setters but no getters here, so values written to them
 * cannot be read back through this class.
 */
package app.eq.listener;

public class PlayerState {

	private int state;
	private long position = 0l;
	private long duration = 0l;
	private String name = "";
	private String path = "";
	private String artist = "";
	private String folder = "";
	/**
	 * enabled copies this default, which works only because defaultEnabled is declared and
	 * initialised above it.
	 */
	private Boolean defaultEnabled = true;
	private Boolean enabled = defaultEnabled;
	private int index = 0;

	public String getArtist() {
		return artist;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getPosition() {
		return position;
	}

	/**
	 * Unboxes enabled; setEnabled stores a primitive, so the field is never null when this runs.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	
	
}
