/**
 * The flash of the picked cell: the cell, its colour and how long it still shows.
 */
public final class Effects {
    public static int cell;
    public static int colour;
    public static int time;

    public static void flash(int flashCell, int flashColour) {
        cell = flashCell;
        colour = flashColour;
        // Game.paint shows the flash only while time is above 0, so time running below 0 just ends
        // it.
        time = 500;
    }

    public static void update(int ms) {
        time -= ms;
    }

    public static void clear() {
        cell = 0;
        time = 0;
    }
}
