import java.util.Hashtable;

/**
 * The images loaded so far, by resource id.
 */
public final class Cache {
    /**
     * Integer resource ids to the Images Frames loaded, kept until clear().
     */
    public static Hashtable images = new Hashtable();

    public static void clear() {
        images.clear();
    }
}
