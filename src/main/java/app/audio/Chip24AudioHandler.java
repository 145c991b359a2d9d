package app.audio;

/**
 * Chips 8 and 0x18: group A, whose EQ screen reads the same band, balance and HLP reports as the zone controllers.
 */
public class Chip24AudioHandler extends TriZoneEqController {
}
