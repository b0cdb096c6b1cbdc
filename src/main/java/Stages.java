/**
 * The rounds of the level being played, a row of target cells for each stage, and what is added
 * to mode 1's count to number its levels.
 */
public final class Stages {
    public static int[][] levels;
    public static int extra;

    public static void clear() {
        // Game.start sets both again for the next game.
        levels = null;
        extra = 0;
    }
}
