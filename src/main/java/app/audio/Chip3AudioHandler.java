package app.audio;

/**
 * Chip 3: EQ3Activity sends and shows it like chip 2 (cut-off, four gains).
 */
public class Chip3AudioHandler extends ZoneAudioHandler {
}
