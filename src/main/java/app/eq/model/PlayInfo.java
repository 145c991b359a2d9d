/*
 * Each frame updates one group of fields, so a full now-playing view needs a state frame plus one
 * frame for each text. The texts start empty and the numbers start at 0.
 */
package app.eq.model;

/**
 * Now-playing state of the device's Bluetooth music source, filled from "ID" frames: the play
 * state, the track length and position in seconds, and the title, artist and album texts.
 */
public class PlayInfo extends HlpByteCodec {
    private int state;
    private int duration;
    private int position;
    private String title = "";
    private String artist = "";
    private String album = "";

    /**
     * Byte 3 selects the field. 0: byte 4 play state (1 = playing), bytes 5..6 duration and 7..8
     * position (seconds, high byte first). 1, 2, 3: title, artist, album as UTF-8 from byte 4.
     */
    public void parse(byte[] frame) {
        if (frame == null || frame.length < 4) {
            return;
        }
        int kind = toUnsigned(frame[3]);
        if (kind == 0) {
            // A state frame must reach byte 8, so it needs nine bytes. Shorter state frames change
            // nothing.
            if (frame.length > 8) {
                state = toUnsigned(frame[4]);
                duration = toWord(frame[5], frame[6]);
                position = toWord(frame[7], frame[8]);
            }
        } else if (kind >= 1 && kind <= 3) {
            // A frame of exactly four bytes gives an empty text. trim also removes surrounding
            // spaces and control characters, such as NUL padding.
            String text = new String(frame, 4, frame.length - 4, java.nio.charset.StandardCharsets.UTF_8).trim();
            if (kind == 1) {
                title = text;
            } else if (kind == 2) {
                artist = text;
            } else {
                album = text;
            }
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }
}
