package app.audio;

/**
 * Chip 0x28: group A with the speaker-delay panel and helper modules of the zone controllers (six scaled delays, see SpeakDelayController).
 */
public class Chip40AudioHandler extends TriZoneEqController {
}
