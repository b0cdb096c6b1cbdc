/**
 * The countdown that times the steps of a round.
 */
public final class Timers {
    /**
     * Shared by every caller, since it is static; only one countdown runs at a time.
     */
    private static int left;

    public static void start(int ms) {
        left = ms;
    }

    /**
     * Counts ms off and tells whether the time is up.
     */
    public static boolean done(int ms) {
        // Keeps falling below zero, so later calls stay true until start or clear.
        left -= ms;
        return left <= 0;
    }

    public static void clear() {
        left = 0;
    }
}
