import javax.microedition.lcdui.Graphics;

/**
 * A panel drawn from nine parts, in rows: the top corners and top edge, the sides and middle, the
 * bottom corners and bottom edge. Corners take the size of part 0; edges and middle are tiled
 * over a fill with an edge line.
 */
public final class Gauge {
    public static void draw(Graphics g, Sprite[] parts, int x, int y, int width, int height, int fillColour, int edgeColour) {
        g.setColor(fillColour);
        g.fillRect(x, y, width, height);
        g.setColor(edgeColour);
        g.drawRect(x, y, width - 1, height - 1);

        // Column edges: the left end, after the left corner, before the right corner, the right
        // end; part 0's size stands for all four corners.
        int[] xs = {x, x + parts[0].getWidth(), x + width - parts[0].getWidth(), x + width};
        int[] ys = {y, y + parts[0].getHeight(), y + height - parts[0].getHeight(), y + height};
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < 9; i++) {
            Sprite part = parts[i];
            int column = i % 3;
            int row = i / 3;
            // A part with a null frame is skipped, so a panel can leave edges out.
            if (part.getWidth() == 0 || part.getHeight() == 0) {
                continue;
            }
            // clipRect can only narrow the clip, so the caller's clip comes back first; otherwise
            // each cell would clip within the one before.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(xs[column], ys[row], xs[column + 1] - xs[column], ys[row + 1] - ys[row]);
            for (int partY = ys[row]; partY < ys[row + 1]; partY += part.getHeight()) {
                for (int partX = xs[column]; partX < xs[column + 1]; partX += part.getWidth()) {
                    // Sprites draw centred on x, so half the width starts each tile at partX;
                    // tiles past the cell are cut by the clip.
                    part.draw(g, partX + (part.getWidth() >> 1), partY);
                }
            }
        }
        // The caller gets its clip back.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
