import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lines of text under an optional header, each with an optional icon. Up and down move the
 * selected line, which is drawn in the third layout. paint(g) draws the box and the header within
 * the bounds; paint(g, x, y) draws the lines.
 */
public final class Menu {
    private static final int MARGIN = 8;

    public int type;
    public String[][] items = new String[0][];
    public int width;
    public int height;
    public int top;
    private int rows;
    private String header;
    private final Vector icons = new Vector();
    private Layout headerLayout;
    private Layout itemLayout;
    private Layout selectedLayout;
    private int x;
    private int y;
    private int selected;

    /**
     * Only one column is laid out, and lines have no spacing.
     */
    public final void init(int columns, int rows, int spacing) {
        // rows sets the least height in measure, even when there are fewer items.
        this.rows = rows;
    }

    public final void setStyle(int type) {
        this.type = type;
    }

    public final void addHeader(String text, Sprite icon, int align) {
        // Only the text is kept; icon and align have no effect.
        this.header = text;
    }

    public final void addItem(int id, int kind, String text, Sprite icon, int flags) {
        // The array grows by one for each item; icons keep the same indices as items, which paint
        // relies on.
        String[][] items = new String[this.items.length + 1][];
        System.arraycopy(this.items, 0, items, 0, this.items.length);
        items[this.items.length] = new String[]{text};
        this.items = items;
        this.icons.addElement(icon);
    }

    public final void setLayouts(Layout header, Layout item, Layout selected) {
        this.headerLayout = header;
        this.itemLayout = item;
        this.selectedLayout = selected;
    }

    /**
     * Sets the header's height (top) and the width that the widest line needs, and returns the x
     * that centres the menu.
     */
    public final int computeTop(int screenWidth) {
        this.top = this.header == null ? 0 : this.headerLayout.height();
        int width = this.header == null ? 0 : this.headerLayout.stringWidth(this.header);
        for (int i = 0; i < this.items.length; i++) {
            // Lines are measured in both layouts, so the width fits a line whether or not it is
            // selected.
            width = Math.max(width, Math.max(this.itemLayout.stringWidth(this.items[i][0]), this.selectedLayout.stringWidth(this.items[i][0])));
        }
        this.width = Math.min(width + MARGIN, screenWidth);
        return (screenWidth - this.width) >> 1;
    }

    /**
     * Sets the height to the header and the rows, or the content height when that is more, and
     * returns the y that centres the menu.
     */
    public final int measure(int x, int contentHeight) {
        // Header 20, 4 rows of 15, content 0: height 80.
        this.height = this.top + Math.max(this.rows * this.itemLayout.height(), contentHeight);
        return (Text.screenHeight() - this.height) >> 1;
    }

    /**
     * The menu is placed by its top left corner.
     */
    public final void setPosition(int x, int y, boolean centred) {
        // centred has no effect.
        this.x = x;
        this.y = y;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        g.setColor(0xD2AD10);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(0x8C6A0A);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        if (this.header != null) {
            this.headerLayout.draw(g, this.header, this.x + (this.width >> 1), this.y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < this.items.length; i++) {
            // Lines start below the header, one font height apart.
            int lineY = y + this.top + i * this.itemLayout.height();
            Layout layout = i == this.selected ? this.selectedLayout : this.itemLayout;
            layout.draw(g, this.items[i][0], x + (this.width >> 1), lineY, Graphics.HCENTER | Graphics.TOP);
            Sprite icon = (Sprite) this.icons.elementAt(i);
            if (icon != null) {
                // The icon is centred half its width in from x, at the left edge.
                icon.draw(g, x + (icon.getWidth() >> 1), lineY);
            }
        }
    }

    public final void update(int ms) {
        for (int i = 0; i < this.icons.size(); i++) {
            Sprite icon = (Sprite) this.icons.elementAt(i);
            if (icon != null) {
                icon.update(ms);
            }
        }
    }

    public final void onKey(int keyCode, int action) {
        // Only presses move the selection; releases (1) and soft keys (3) do not.
        if (action == 0) {
            int key = Text.keyAction(keyCode);
            // The selection stops at the first and last lines; it does not wrap.
            if (key == Canvas.KEY_NUM2 && this.selected > 0) {
                this.selected--;
            } else if (key == Canvas.KEY_NUM8 && this.selected < this.items.length - 1) {
                this.selected++;
            }
        }
    }
}
