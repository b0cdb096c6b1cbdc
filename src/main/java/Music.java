import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays a high tone for a hit and a low one for a miss while Game.soundOn is not 0, and holds the
 * note last played (-1 for none).
 */
public final class Music {
    public static int note = -1;

    public static void play(boolean hit) {
        // With sound off, note keeps its last value.
        if (Game.soundOn == 0) {
            return;
        }
        note = hit ? 76 : 52;
        try {
            // MIDI notes 76 and 52, two octaves apart, 200 ms at volume 80.
            Manager.playTone(note, 200, 80);
        } catch (MediaException e) {
            // -1 also marks a tone that failed to play.
            note = -1;
        }
    }

    public static void clear() {
        note = -1;
    }
}
