import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. It paints the game screen, hands keys to it (0 pressed, 1 released) and tells
 * the MIDlet when it is hidden or shown again; its soft keys go to the MIDlet. Painting and keys
 * hold the MIDlet's lock, as its loop does, so that they never meet a half-made change.
 */
public final class Display extends Canvas {
    public static Display renderer;

    private final GameMidlet midlet;

    public Display(GameMidlet midlet) {
        this.midlet = midlet;
        // Soft key Commands added to this canvas reach the MIDlet's commandAction.
        setCommandListener(midlet);
    }

    public final void refresh() {
        repaint();
    }

    protected void paint(Graphics g) {
        // Same lock as GameMidlet.step, so a frame never shows a half-done update.
        synchronized (this.midlet) {
            this.midlet.screen.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (this.midlet) {
            this.midlet.screen.onKey(keyCode, 0);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this.midlet) {
            this.midlet.screen.onKey(keyCode, 1);
        }
    }

    protected void hideNotify() {
        // Hiding freezes the game under menu 10.
        this.midlet.interrupt();
    }

    protected void showNotify() {
        // This only lets the loop step again; menu 10 stays open until a soft key acts on it.
        GameScreen.suspended = false;
    }
}
