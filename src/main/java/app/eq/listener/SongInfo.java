/*
 * Singleton that holds the current track's title, artist, album and genre, decoded from device
 * byte frames, plus several lists chosen by DSP mode. parseInfo reads the frame and stores one
 * text field per call. getListForMode picks one of five lists from the mode reported by
 * DspDataManager's handler. clearCaches empties those five lists but leaves allItems and pending
 * untouched.
 */
package app.eq.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.DspDataManager;
import com.ixvotix.treo.DeviceCommands;
import util.AppLog;
import app.log.Logger;

public class SongInfo {


	/**
	 * Created eagerly when the class loads.
	 */
	private static SongInfo instance = new SongInfo();
	public 	List allItems = new ArrayList<>();
	public 	List listTwo = new ArrayList<>();
	public List listOne = new ArrayList<>();
	public List listThree = new ArrayList<>();
	public List listFive = new ArrayList<>();
	public List listFour = new ArrayList<>();
	public List pending = new ArrayList<>();

	private String title;
	private String artist;
	private String album;
	private String genre;
	private boolean  parsed=false;

	public void clearCaches(){
		listTwo.clear();
		listOne.clear();
		listThree.clear();
		listFive.clear();
		listFour.clear();
	}

	/**
	 * Modes outside 1 to 5 fall through the switch and return null, so callers must check the
	 * result.
	 */
	public List getListForMode() {
		int mode = DspDataManager.getHandler().getMode();
		List selected = null;
		switch (mode) {
			case 1: selected = SongInfo.getInstance().listOne; break;
			case 2: selected = SongInfo.getInstance().listTwo; break;
			case 3: selected = SongInfo.getInstance().listThree; break;
			case 4: selected = SongInfo.getInstance().listFour; break;
			case 5: selected = SongInfo.getInstance().listFive; break;
		}
		return selected;
	}

	public static  SongInfo getInstance() {
		if (instance == null) {
			instance = new SongInfo();
		}
		return instance;
	}

	/**
	 * These getters turn a null field into an empty string, so callers never receive null.
	 */
	public String getGenre() {
		return genre==null?"":genre;
	}
	public String getAlbum() {
		return album==null?"":album;
	}
	public String getTitle() {
		return title==null?"":title;
	}
	public String getArtist() {
		return artist==null?"":artist;
	}

	public boolean isParsed() {
		return parsed;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setParsed(boolean parsed) {
		this.parsed = parsed;
	}

	/**
	 * Frame layout: byte 5 picks the encoding, byte 6 picks the field, and the text runs from byte
	 * 7 up to, but not including, the final byte. A 7-byte frame with field 0 to 3 sets that field
	 * to empty and marks parsed. Any shorter frame, or a 7-byte frame with another field byte,
	 * returns without changes.
	 */
	public void parseInfo(byte[] data){
		if(data.length<8) {
			if(data.length == 7) {
				switch (data[6]) {
					case 0:
						parsed = true;
						setTitle("");
						break;
					case 1:
						parsed = true;
						setArtist("");
						break ;
					case 2:
						parsed = true;
						setAlbum("");
						break ;
					case 3:
						parsed = true;
						setGenre("");
						break ;
				}
			}
			return ;
		}
		// Skips the final byte. A 12-byte frame yields indices 7 to 10, which is 4 text bytes.
		byte[] infobuf = Arrays.copyOfRange(data, 7, data.length-1);
		String charset = "gb2312";
		Logger.debug("-----0000---:"+data[5]+" infobuf:"+ AppLog.formatBytes(infobuf) + " gb2312:"+DeviceCommands.bytesToString(infobuf,charset)
						+" utf16: "+ DeviceCommands.bytesToString(infobuf," utf-16")
						+" unicode:"+ DeviceCommands.bytesToString(infobuf,"Unicode")
		);
		// 1 selects UTF-16LE, and every other value falls back to gb2312.
		switch (data[5]){//0:GB2312, 1:UTF16
			case 0:
				charset = "gb2312";

				break;
			case 1:
				charset = "UTF-16LE";

				break;
			default:
				charset = "gb2312";
				break;
		}

		// Bytes 7 and 8 equal to 0xFF 0xFE (the UTF-16 little-endian byte order mark) override
		// byte 5 and pass the general UTF-16 charset name. The length check guards the read of
		// data[8].
		if(data.length > 8 && (data[7]&0xff)==0xff && (data[8]&0xff)==0xfe){
			Logger.debug( "==utf16 info==");
			charset = "UTF-16";
		}

		// 0 is title, 1 artist, 2 album and 3 genre. Any other field byte leaves every field and
		// parsed unchanged.
		switch (data[6]) {
			case 0:
				parsed = true;
				setTitle(DeviceCommands.bytesToString(infobuf, charset));
				break;
			case 1:
				parsed = true;
				Logger.debug( AppLog.formatBytes(data)+"-----0000---:歌曲名称size："+infobuf.length);
				setArtist(DeviceCommands.bytesToString(infobuf, charset));
				break ;
			case 2:
				parsed = true;
				setAlbum(DeviceCommands.bytesToString(infobuf, charset));
				break ;
			case 3:
				parsed = true;
				setGenre(DeviceCommands.bytesToString(infobuf, charset));
				break ;
		}
	}

}
