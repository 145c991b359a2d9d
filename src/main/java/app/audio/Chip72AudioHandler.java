package app.audio;

/**
 * Chip 0x48: a legacy chip, parsed like 0x10.
 */
public class Chip72AudioHandler extends Chip16AudioHandler {
}
