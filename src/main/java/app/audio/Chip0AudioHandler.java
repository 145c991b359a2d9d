package app.audio;

/**
 * Chip 0: EQ3Activity treats it as chip 1, and setAudioChip's case 0 falls into case 1, which keeps a ChannelAudioHandler.
 */
public class Chip0AudioHandler extends ChannelAudioHandler {
}
