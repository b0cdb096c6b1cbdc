import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The start. It makes the canvas, the fonts and the game screen, restores the saved progress and
 * shows the list of modes; choosing one starts a game. A thread then updates and repaints the
 * screen while it is not suspended, and saves the progress whenever it is dirty.
 */
public final class GameMidlet extends MIDlet implements CommandListener, Runnable {
    private static final String STORE = "progress";

    GameScreen screen;
    boolean running;
    private List modes;

    protected void startApp() {
        // startApp runs again after each pause; only the first call builds everything.
        if (this.screen != null) {
            return;
        }
        Display.renderer = new Display(this);
        // Large bold, small plain and medium bold fonts, in the order GameScreen's constructor
        // takes them.
        this.screen = new GameScreen(new Layout(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)),
                new Layout(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)),
                new Layout(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)));
        this.screen.loadResources(0);
        this.screen.loadResources(1);
        this.screen.loadResources(2);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A new store has no record yet, so the progress is reset, not read.
            if (store.getNumRecords() == 0) {
                GameScreen.resetStats();
            } else {
                // Record ids start at 1, and save keeps the progress in that one record.
                GameScreen.readState(new DataStream(store.getRecord(1)));
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
        this.screen.enableHelp();
        this.modes = new List(null, List.IMPLICIT, new String[]{Text.get(182), Text.get(183), Text.get(184)}, null);
        this.modes.setCommandListener(this);
        showModes();
        // Set before the thread starts, so its loop runs.
        this.running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        interrupt();
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        // The progress is written here even when not dirty.
        save();
        GameScreen.releaseAll();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            if (!GameScreen.suspended) {
                // About 20 ms plus the last step's own time.
                step((int) (now - last));
            }
            // last moves on even while suspended, so a resume does not hand the paused time over
            // as one large step.
            last = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                return;
            }
        }
    }

    /**
     * One turn of the loop. Update's result 1 freezes the game under menu 9, 2 saves and shows the
     * mode list. A change of Game.phase rebuilds the soft keys, which follow it.
     */
    final synchronized void step(int ms) {
        // The phase before the update, to tell whether update changed it.
        int phase = Game.phase;
        int result = this.screen.update(ms);
        if (result == 1) {
            GameScreen.openMenu(9);
            // The soft keys are rebuilt for menu 9.
            this.screen.reset();
        } else if (result == 2) {
            showModes();
        } else if (Game.phase != phase) {
            this.screen.reset();
        }
        if (GameScreen.dirty) {
            // Saving on every change lets showModes skip saving.
            save();
        }
        // A repaint follows every turn, whatever the result.
        Display.renderer.refresh();
    }

    /**
     * The game is frozen under menu 10 until soft key 15 resumes it or 14 leaves it.
     */
    final synchronized void interrupt() {
        GameScreen.suspended = true;
        GameScreen.openMenu(10);
        // The soft keys are rebuilt for menu 10.
        this.screen.reset();
    }

    /**
     * A mode chosen in the list starts a game of it. Soft keys go to the game screen; on the frozen
     * menus 9 and 10, whose soft keys are 15 and 14, 15 resumes the game and 14 leaves it.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        if (displayable == this.modes) {
            // List rows 0, 1 and 2 are modes 0, 1 and 2, labelled by strings 182 to 184.
            GameScreen.gameMode = this.modes.getSelectedIndex();
            this.screen.stop();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.renderer);
            return;
        }
        // Any other Command is a canvas soft key, so it has an id in softKeys.
        int id = ((Integer) Text.softKeys.get(command)).intValue();
        // Read before onKey, which may change the soft keys; soft key 15 shows only on the frozen
        // menus.
        boolean frozen = Text.softKeys.contains(new Integer(15));
        this.screen.onKey(id, 3);
        if (frozen && id == 15) {
            // Makes Game.start go on with the paused game.
            Game.resumeRequested = true;
            this.screen.stop();
        } else if (frozen && id == 14) {
            showModes();
        }
    }

    /**
     * Progress needs no saving here: each step has saved it once dirty.
     */
    private void showModes() {
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.modes);
    }

    /**
     * Writes the progress, the ints of GameScreen.writeState, as the store's one record.
     */
    private static void save() {
        // The input array is never read; only the output side is filled.
        DataStream stream = new DataStream(new byte[0]);
        GameScreen.writeState(stream);
        byte[] data = stream.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Record 1 is overwritten, so the store keeps one record.
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
        // Cleared only after a write that did not throw.
        GameScreen.dirty = false;
    }
}
