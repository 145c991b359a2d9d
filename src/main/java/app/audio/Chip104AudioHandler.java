package app.audio;

/**
 * Chip 0x68: grouped with 0x58/0x59 (isChip104OrDual) and parsed like them.
 */
public class Chip104AudioHandler extends EqualizerAudioHandler {
}
