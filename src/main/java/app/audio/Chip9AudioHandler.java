package app.audio;

/**
 * Chip 9: a legacy chip; its volume panel adds low and high levels (the long ZE report).
 */
public class Chip9AudioHandler extends Chip16AudioHandler {
}
