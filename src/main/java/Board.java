/**
 * The nine cells, numbered 1 to 9 in rows from the top left: the cell shown as the target, the
 * marked cell and the picked one; 0 is none.
 */
public final class Board {
    public static int shown;
    public static int marker;
    public static int picked;

    /**
     * Game.tick judges a round only once picked is not 0.
     */
    public static void select(int cell) {
        picked = cell;
    }

    public static void clear() {
        shown = 0;
        marker = 0;
        picked = 0;
    }
}
