import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads a sprite's frames, the image /<id>.png for each resource id, and keeps them in the Cache.
 * The id -1 stands for no image and leaves its frame null.
 */
public final class Frames {
    public static Image[] load(int[] resourceIds) {
        Image[] frames = new Image[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            // A -1 slot stays null; Sprite gives a null frame no size and draws nothing.
            if (resourceIds[i] == -1) {
                continue;
            }
            Integer key = new Integer(resourceIds[i]);
            // Each image is loaded once and then shared by every sprite that names its id.
            frames[i] = (Image) Cache.images.get(key);
            if (frames[i] == null) {
                try {
                    frames[i] = Image.createImage("/" + resourceIds[i] + ".png");
                } catch (IOException e) {
                    // A missing image stops the load with an unchecked exception carrying the
                    // IOException's text.
                    throw new RuntimeException(e.toString());
                }
                Cache.images.put(key, frames[i]);
            }
        }
        return frames;
    }
}
