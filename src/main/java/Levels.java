/**
 * The campaign: a row for each level, holding each stage's name and its difficulty (1 to 3).
 */
public final class Levels {
    public static String[][] names = new String[6][6];
    public static int[][] stages = new int[6][6];

    static {
        for (int level = 0; level < names.length; level++) {
            for (int stage = 0; stage < names[level].length; stage++) {
                // Names are strings 136 to 171, six for each level.
                names[level][stage] = Text.get(136 + level * 6 + stage);
                // Two stages for each difficulty: stages 0 and 1 give 1, stages 2 and 3 give 2,
                // stages 4 and 5 give 3.
                stages[level][stage] = stage / 2 + 1;
            }
        }
    }
}
