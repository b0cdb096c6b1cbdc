/*
 * Drives the real game through MicroEmulator's Headless runner, with the MIDlet's own loop
 * stopped, so each test advances game time by calling GameMidlet.step in 50 ms turns. The tests
 * read and set the game's static fields (Game.phase, GameScreen, Board, Text.softKeys) directly,
 * so the MIDlet and the tests share one set of classes. settle waits for the emulator's event
 * thread, run steps the game until a condition holds, and softKey fires a soft-key Command by its
 * numeric id. Every test begins with newGame, which returns to the mode list from whatever screen
 * an earlier test left and then opens the chosen mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless, in this JVM. The MIDlet's own loop is stopped
 * and the tests turn it themselves (GameMidlet.step), so game time is theirs.
 */
public class GameTest {
    /**
     * The one MIDlet shared by every test; it is set once in startMidlet.
     */
    private static GameMidlet midlet;

    /** The key that picks each cell (1 to 9) with keypad help. */
    private static final int[] CELL_KEYS = {0, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
            Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_POUND};

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Sound is off before the MIDlet starts; keypadZeroTurnsTheSoundOff switches it on again
        // itself.
        Game.soundOn = 0;
        Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // With the MIDlet's loop halted, game time moves only when a test calls step.
        midlet.running = false;
        // Gives Headless time to show the first screen before any test runs.
        Thread.sleep(200);
    }

    private static Object current() {
        return javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for MicroEmulator's own thread to handle what is queued, such as a change of screen. */
    private static void settle() throws InterruptedException {
        boolean[] done = {false};
        // callSerially queues the runnable behind events already waiting, so once it has run,
        // those events have been handled. The one-element array lets the lambda set a flag.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        for (int ms = 0; !done[0]; ms += 10) {
            // At 10 ms a poll, this allows 500 polls before the test fails.
            assertTrue("MicroEmulator is stuck", ms < 5000);
            Thread.sleep(10);
        }
    }

    private static List modes() throws InterruptedException {
        settle();
        // If the mode list is not showing, this cast throws, and so several tests call modes() as
        // a check.
        return (List) current();
    }

    private static void choose(int mode) throws InterruptedException {
        List modes = modes();
        modes.setSelectedIndex(mode, true);
        // Selecting the index and then sending SELECT_COMMAND acts like the user picking that list
        // item.
        midlet.commandAction(List.SELECT_COMMAND, modes);
        settle();
    }

    /** Turns the loop, 50 ms of game time a turn, until done; a real millisecond passes too. */
    private static void run(String what, BooleanSupplier done) throws InterruptedException {
        for (int ms = 0; !done.getAsBoolean(); ms += 50) {
            // The game-time budget is 60000 ms, or 1200 steps of 50 ms.
            assertTrue("timed out waiting for " + what + " in phase " + Game.phase, ms < 60000);
            midlet.step(50);
            // The real millisecond gives the emulator's own threads a chance to run between steps.
            Thread.sleep(1);
        }
    }

    private static String line(int i) {
        // Returns null while no menu is shown; otherwise the first string of row i.
        return GameScreen.currentMenu == null ? null : GameScreen.currentMenu.items[i][0];
    }

    private static String softKeys() {
        StringBuffer labels = new StringBuffer();
        // Labels are appended in the soft-key table's enumeration order, so some tests compare
        // only lengths or use contains.
        for (Enumeration e = Text.softKeys.keys(); e.hasMoreElements();) {
            labels.append('[').append(((Command) e.nextElement()).getLabel()).append(']');
        }
        return labels.toString();
    }

    private static void softKey(int id) {
        for (Enumeration e = Text.softKeys.keys(); e.hasMoreElements();) {
            Command command = (Command) e.nextElement();
            if (((Integer) Text.softKeys.get(command)).intValue() == id) {
                // The command is sent with the renderer as its source, as if it had been pressed
                // on that screen.
                midlet.commandAction(command, Display.renderer);
                return;
            }
        }
        throw new AssertionError("no soft key " + id + " among " + softKeys());
    }

    /** Plays one round to the player's turn and picks the target, or the cell after it. */
    private static void playRound(boolean hit) throws InterruptedException {
        run("the target", () -> Game.phase == 1);
        // A miss picks the next cell and wraps around from 9: shown 4 gives 5, and shown 9 gives 9
        // % 9 + 1 = 1. For any cell from 1 to 9, the pick differs from the target.
        int cell = hit ? Board.shown : Board.shown % 9 + 1;
        run("the player's turn", () -> Game.phase == 7);
        Display.renderer.keyPressed(CELL_KEYS[cell]);
        // One step lets the game handle the key, so the hit or miss line shows at once.
        midlet.step(50);
    }

    private static void newGame(int mode) throws InterruptedException {
        // From any other screen, the game is interrupted and stepped once, and soft key 14 leaves
        // to the mode list.
        if (!(current() instanceof List)) {
            midlet.interrupt();
            midlet.step(50);
            softKey(14);
        }
        choose(mode);
        // Checking Game.mode as well means a leftover intro from the previous mode does not pass
        // this test.
        run("the intro", () -> Game.phase == 0 && line(0) != null && Game.mode == mode);
    }

    @Test
    public void startShowsTheModesAndAGameOpensWithItsIntro() throws InterruptedException {
        newGame(0);
        assertEquals("Card 1-1", line(0));
        assertEquals("Round 1 of 3", line(1));
        assertEquals("[Back]", softKeys());
        run("the intro to close", () -> Game.phase == 1);
        Image image = Image.createImage(Text.screenWidth(), Text.screenHeight());
        // Paints one frame off-screen and reads its centre pixel; the mask below drops the alpha
        // byte.
        midlet.screen.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, Text.screenWidth() / 2, Text.screenHeight() / 2, 1, 1);
        assertEquals("the board's middle cell", 0x405870, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void softKeyNineFreezesTheGameFifteenResumesItAndFourteenLeaves() throws InterruptedException {
        newGame(0);
        // Waits for the soft keys too, since the phase can reach 7 before they are set.
        run("the player's turn", () -> Game.phase == 7 && softKeys().length() > 0);
        assertEquals("[Menu]", softKeys());
        softKey(9);
        midlet.step(50);
        midlet.step(50);
        // Only the length is compared, as the two labels may come in either order.
        assertEquals("[Resume][Back]".length(), softKeys().length());
        int marker = Board.marker;
        // Forty steps are 2000 ms of game time, and the marker must not move in that time.
        for (int i = 0; i < 40; i++) {
            midlet.step(50);
        }
        assertEquals("frozen", marker, Board.marker);
        softKey(15);
        run("the intro again", () -> Game.phase == 0 && "Round 1 of 3".equals(line(1)));

        // hideNotify acts like the phone hiding the canvas; the game must suspend and close its
        // menu.
        Display.renderer.hideNotify();
        assertTrue(GameScreen.suspended);
        assertNull(GameScreen.currentMenu);
        midlet.step(50);
        assertTrue(softKeys().contains("[Resume]"));
        softKey(14);
        modes();
    }

    @Test
    public void aRoundShowsTheTargetThenGoAndAHitOrAMissAndTheStageEndsOnPanelThree() throws Exception {
        newGame(0);
        playRound(true);
        assertEquals("Hit!", line(0));
        run("round 2", () -> "Round 2 of 3".equals(line(0)));
        playRound(false);
        assertEquals("Miss", line(0));
        // One miss costs one of the three lives.
        assertEquals(2, GameScreen.lives);
        run("round 3", () -> "Round 3 of 3".equals(line(0)));
        playRound(true);
        run("panel 3", () -> "Easy".equals(line(0)));
        midlet.step(50);
        assertEquals("Stage 1", line(1));
        assertTrue(softKeys().contains("[OK]") && softKeys().contains("[Close]"));
        assertEquals(2, GameScreen.scores[0][0]);
        assertEquals(3, GameScreen.attempts[0][0]);

        // The saved record must match writeState byte for byte, and reading it back after
        // resetStats must restore the counts.
        RecordStore store = RecordStore.openRecordStore("progress", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        DataStream written = new DataStream(new byte[0]);
        GameScreen.writeState(written);
        assertArrayEquals("the record holds what writeState writes", written.toByteArray(), saved);
        int total = GameScreen.totalScore;
        GameScreen.resetStats();
        GameScreen.readState(new DataStream(saved));
        assertEquals("restored", 3, GameScreen.attempts[0][0]);
        assertEquals("restored", total, GameScreen.totalScore);

        // Soft key 1 is the panel's OK, which moves on to the next stage's card.
        softKey(1);
        run("the next stage", () -> "Card 1-2".equals(line(0)));
        assertEquals("Round 1 of 3", line(1));
    }

    @Test
    public void backOnTheFirstRoundsTargetGoesThroughReadyToTheIntro() throws InterruptedException {
        newGame(0);
        // On the first round's target screen, Back is the only soft key.
        run("the target", () -> Game.phase == 1 && softKeys().equals("[Back]"));
        softKey(14);
        run("the intro again", () -> Game.phase == 0 && line(0) != null);
        assertEquals("Card 1-1", line(0));
    }

    @Test
    public void losingTheLastLifeShowsGameOverThenTheModesAndANewGameStarts() throws InterruptedException {
        newGame(0);
        playRound(false);
        playRound(false);
        // The third miss uses up the last life.
        playRound(false);
        assertEquals("Game over", line(0));
        midlet.step(50);
        softKey(14);
        run("the mode list", () -> current() instanceof List);
        choose(2);
        run("a new game", () -> "Practice".equals(line(0)));
        assertEquals(3, GameScreen.lives);
    }

    @Test
    public void endlessHitOpensPanelEightAndPracticeLeavesOnBack() throws InterruptedException {
        newGame(1);
        assertEquals("Level 1", line(0));
        int total = GameScreen.totalScore;
        playRound(true);
        assertEquals("Level 2", line(0));
        // A hit in endless mode adds exactly 1 to the total score.
        assertEquals("Score " + (total + 1), line(1));
        midlet.step(50);
        softKey(23);
        // update must return 3 right after soft key 23 is pressed.
        assertEquals("soft key 23 is taken by the panel", 3, midlet.screen.update(50));
        run("the next level's intro", () -> Game.phase == 0 && "Level 2".equals(line(0)));

        newGame(2);
        playRound(false);
        assertEquals("no lives in practice", 3, GameScreen.lives);
        run("the target", () -> Game.phase == 1 && softKeys().length() > 0);
        softKey(14);
        midlet.step(50);
        modes();
    }

    @Test
    public void keypadZeroTurnsTheSoundOff() throws InterruptedException {
        newGame(2);
        Game.soundOn = 1;
        // Clearing Music first means a note other than -1 could only come from the key press
        // below.
        Music.clear();
        run("the player's turn", () -> Game.phase == 7);
        // Key code 48 is keypad 0, and 54 is keypad 6, which CELL_KEYS maps to cell 1.
        Display.renderer.keyPressed(48);
        assertEquals(0, Game.soundOn);
        Display.renderer.keyPressed(54);
        midlet.step(50);
        assertEquals(8, Game.phase);
        assertEquals("no tone", -1, Music.note);
    }

    @Test
    public void keysReachTheScreenAsKeypadDigitsAndTheMenuKeyNamesTheLastStage() throws InterruptedException {
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        for (int i = 0; i < actions.length; i++) {
            // Game actions come back as keypad digit codes, e.g. UP as 50 for key 2, and a digit
            // code such as 49 passes through unchanged.
            assertEquals(new int[]{50, 52, 53, 54, 56}[i], Text.keyAction(Display.renderer.getKeyCode(actions[i])));
        }
        assertEquals(49, Text.keyAction(49));
        newGame(0);
        run("the player's turn", () -> Game.phase == 7 && softKeys().length() > 0);
        Game.stageIndex = 5;
        // After stageIndex is set to 5, reset and one step rebuild the soft keys, whose label then
        // names the last stage.
        midlet.screen.reset();
        midlet.step(50);
        assertEquals("[Menu (last stage)]", softKeys());
    }

    @Test
    public void releaseAllEmptiesEveryPart() throws InterruptedException {
        newGame(0);
        playRound(false);
        GameScreen.releaseAll();
        assertTrue(Cache.images.isEmpty());
        assertNull(Stages.levels);
        assertEquals(0, Board.picked + Board.shown + Board.marker + Effects.cell + Stages.extra);
        // Resources are loaded again so the tests that run after this one still find them.
        midlet.screen.loadResources(0);
    }
}
