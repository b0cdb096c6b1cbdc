import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames shown one after another, FRAME_MS each; a sprite that does not loop stays on its last
 * frame. It is drawn centred on x, its top at y. A null frame has no size and draws nothing.
 */
public final class Sprite {
    private static final int FRAME_MS = 100;

    private final Image[] frames;
    private final boolean loop;
    private int frame;
    private int time;

    public Sprite(Image[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }

    public final void update(int ms) {
        this.time += ms;
        // The frame comes from the total time: 250 ms gives frame 2.
        int frame = this.time / FRAME_MS;
        // Looping wraps, so 3 frames at 450 ms give frame 1.
        this.frame = this.loop ? frame % this.frames.length : Math.min(frame, this.frames.length - 1);
    }

    public final int getWidth() {
        // The size follows the current frame, so it can change as frames advance.
        return this.frames[this.frame] == null ? 0 : this.frames[this.frame].getWidth();
    }

    public final int getHeight() {
        return this.frames[this.frame] == null ? 0 : this.frames[this.frame].getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.frames[this.frame] != null) {
            g.drawImage(this.frames[this.frame], x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
