/*
 * Wraps one phone font so menus can size their lines by its height and string widths, then draw
 * them in it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the phone's; text is drawn in black.
 */
public final class Layout {
    private final Font font;

    public Layout(Font font) {
        this.font = font;
    }

    public final int height() {
        return this.font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        // Set on every draw, since Menu.paint fills its box in another colour on the same Graphics
        // just before.
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }
}
