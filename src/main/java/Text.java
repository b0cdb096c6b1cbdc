import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Strings, the screen's size, keys and soft keys. The strings are read from /strings.txt, one
 * "id=text" a line; soft keys are Commands on the canvas, labelled with the string of their id.
 */
public final class Text {
    private static Hashtable strings;
    /** The soft keys now on the canvas: each Command to its id. */
    public static Hashtable softKeys = new Hashtable();
    /** The string that labels the menu soft key (9). */
    private static int menuAction;

    public static String get(int id) {
        // Read on first use; later calls only look up the table.
        if (strings == null) {
            strings = new Hashtable();
            Vector lines = lines("/strings.txt");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                // Only the first '=' splits, so the text may hold more; each line needs a number
                // and an '='.
                int separator = line.indexOf('=');
                strings.put(new Integer(Integer.parseInt(line.substring(0, separator))), line.substring(separator + 1));
            }
        }
        // An id missing from the file gives null.
        return (String) strings.get(new Integer(id));
    }

    /**
     * Returns the lines of a UTF-8 resource that are not empty.
     */
    public static Vector lines(String resource) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = Text.class.getResourceAsStream(resource);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // The loop runs once more at end of stream while a line is pending, so the last line
            // needs no newline.
            for (int c = reader.read(); line.length() > 0 || c != -1; c = reader.read()) {
                // Both '\r' and '\n' end a line, and the empty line a "\r\n" pair leaves is
                // dropped.
                if (c != '\n' && c != '\r' && c != -1) {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return lines;
    }

    /**
     * Puts args[n] in the place of each "%n" of the pattern, n a digit.
     */
    public static String format(String pattern, String[] args) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            // n is -1 at the end; a '%' that is last, or not followed by a digit below
            // args.length, is copied as is. "%0 of %1" with {"3", "9"} gives "3 of 9".
            int n = i + 1 < pattern.length() ? pattern.charAt(i + 1) - '0' : -1;
            if (pattern.charAt(i) == '%' && n >= 0 && n < args.length) {
                text.append(args[n]);
                // Skips the digit just used.
                i++;
            } else {
                text.append(pattern.charAt(i));
            }
        }
        return text.toString();
    }

    public static int screenWidth() {
        return Display.renderer.getWidth();
    }

    public static int screenHeight() {
        return Display.renderer.getHeight();
    }

    /**
     * Answers the arrows and fire as the keypad digits 2, 4, 5, 6 and 8, and any other key as its
     * own code.
     */
    public static int keyAction(int keyCode) {
        switch (Display.renderer.getGameAction(keyCode)) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
        }
        return keyCode;
    }

    public static void clearSoftKeys() {
        for (Enumeration e = softKeys.keys(); e.hasMoreElements();) {
            // Each Command leaves the canvas before the table is emptied.
            Display.renderer.removeCommand((Command) e.nextElement());
        }
        softKeys.clear();
    }

    /**
     * Adds soft key id; the menu soft key (9) is labelled with the action GameScreen names.
     */
    public static void setSoftKey(int id, int priority) {
        if (id == 9) {
            // Soft key 9's label is chosen again each time it is added.
            setMenuAction(GameScreen.getSoftKeyAction(), priority);
        }
        Command command = new Command(get(id == 9 ? menuAction : id), Command.SCREEN, priority);
        // Keyed by the Command, so commandAction and clearSoftKeys can find it.
        softKeys.put(command, new Integer(id));
        Display.renderer.addCommand(command);
    }

    /**
     * Sets the string that labels the menu soft key.
     */
    public static void setMenuAction(int stringId, int priority) {
        // priority has no effect here.
        menuAction = stringId;
    }
}
