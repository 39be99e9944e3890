/*
 * Shows a scrolling list of key shortcuts and lets the user rebind them, keeping all bindings in
 * the static entries table, where each row pairs a label with an action code and a bound key code.
 * Pressing a key while a row is selected swaps that key's binding with the selected row, and a
 * preceding '#' makes the next key a '#'-combination. Static lookups let other code map a pressed
 * key to an action (findKeyValue), a key to its label (nameOf) and a menu id to its key characters
 * (labelFor). Layout comes from rowSpans, the wrapped line count per row: the constructor
 * estimates it, paint corrects it, and offsetOf and indexAt sum it to turn rows into pixel offsets
 * and back. OK calls Settings.save and WebClient.instance.commit, HELP rebuilds the defaults and
 * saves them, and CANCEL calls Settings.load and returns to the navigator.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class KeyMappingCanvas extends Canvas implements CommandListener {

    /**
     * Used only by CANCEL to put the navigator screen back on display.
     */
    private Display display;

    /**
     * Supplies the font size and receives the confirmation message after OK.
     */
    private GameState navigator;

    /**
     * Index of the selected row; moveCursor, scrollPage and pointerReleased keep it within 0 to
     * entries.length - 1.
     */
    private int cursor;

    /**
     * Pixel offset of the list's top edge above the screen; clampScroll moves it to the selected
     * row's top whenever that row is not fully visible.
     */
    private int scrollY;

    private int fontSize;

    /**
     * Height of one wrapped text line: the font height plus one pixel.
     */
    private int rowHeight;

    /**
     * Wrapped line count of each row; a row's pixel height is its span times rowHeight.
     */
    private byte[] rowSpans;

    /**
     * Set by a lone '#' press so the next key is stored as a '#'-combination.
     */
    private boolean prefixArmed;

    /**
     * Time of the '#' press; keyPressed drops a prefix older than 50000 milliseconds.
     */
    private long prefixTime;

    // Each entry is { label, short[] { action, key code } }; -1111 marks an unbound key.
    public static Object[] entries;

    /**
     * Set by any drag and cleared on release, so pointerReleased can tell a tap from a swipe.
     */
    private boolean dragged;

    private int pressY;

    /**
     * Created on the first paint, then given each new Graphics instead of being recreated.
     */
    private GraphicsWrapper painter;

    // Pairs of { action, main menu id } used by labelFor.
    private static short[][] menuIds;

    static {
        StringTable.getString(52);
        // entries starts null, so the first constructed canvas builds the default table.
        entries = null;
        // Example: menu id 4 maps to action -1003, whose default key -1050 is shown by labelFor as
        // '#' then '2'.
        menuIds = new short[][] { { 48, 1 }, { -1001, 2 }, { -1003, 4 }, { -1006, 5 }, { 42, 14 }, { 57, 11 },
                { 55, 12 }, { -1005, 13 }, { -1004, 22 }, { -1007, 24 }, { -1009, 89 }, { -1015, 33 },
                { -1008, 44 }, { -1017, 45 }, { -1013, -100 }, { 49, 102 }, { 51, 21 } };
    }

    public KeyMappingCanvas(Display d, GameState navigator) {
        cursor = 0;
        scrollY = 0;
        fontSize = 0;
        rowHeight = 0;
        prefixArmed = false;
        dragged = false;
        pressY = 0;
        this.display = d;
        this.navigator = navigator;
        // The table is static, so defaults are built only once; later canvases reuse the current
        // bindings.
        if (entries == null) {
            loadEntries();
            Settings.load();
        }
        this.fontSize = this.navigator.fontSize;
        rowHeight = FontUtil.getHeight(fontSize) + 1;
        setFullScreenMode(false);
        addCommand(new Command(StringTable.getString(25), Command.OK, 1));
        addCommand(new Command(StringTable.getString(361), Command.HELP, 1));
        addCommand(new Command(StringTable.getString(8), Command.CANCEL, 2));
        setCommandListener(this);
        // Must run after fontSize is set, since the estimated spans depend on text width in that
        // font.
        computeRowHeights();
    }

    /**
     * Replaces the whole static table, so any bindings changed since are lost. The row with action
     * -1019 exists only when GameState.hasExtraBinding() is true, so the row count and the index
     * of every later row depend on that flag.
     */
    public static void loadEntries() {
        Vector vector = new Vector();
        // Digit and '*' rows default to their own character code, so (char) 48 is shown as '0'.
        vector.addElement(new Object[] { StringTable.getString(401), new short[] { 48, 48 } });
        vector.addElement(new Object[] { StringTable.getString(375), new short[] { 49, 49 } });
        vector.addElement(new Object[] { StringTable.getString(402), new short[] { 50, 50 } });
        vector.addElement(new Object[] { StringTable.getString(403), new short[] { 51, 51 } });
        vector.addElement(new Object[] { StringTable.getString(404), new short[] { 52, 52 } });
        vector.addElement(new Object[] { StringTable.getString(405), new short[] { 53, 53 } });
        vector.addElement(new Object[] { StringTable.getString(406), new short[] { 54, 54 } });
        vector.addElement(new Object[] { StringTable.getString(174), new short[] { 55, 55 } });
        vector.addElement(new Object[] { StringTable.getString(407), new short[] { 56, 56 } });
        vector.addElement(new Object[] { StringTable.getString(339), new short[] { 57, 57 } });
        vector.addElement(new Object[] { StringTable.getString(337), new short[] { 42, 42 } });
        // From here actions start at -1001 and default to '#'-combinations: -1048 is '#' followed
        // by '0'.
        vector.addElement(new Object[] { StringTable.getString(1), new short[] { -1001, -1048 } });
        vector.addElement(new Object[] { StringTable.getString(408), new short[] { -1002, -1049 } });
        vector.addElement(new Object[] { StringTable.getString(6), new short[] { -1003, -1050 } });
        vector.addElement(new Object[] { StringTable.getString(409), new short[] { -1004, -1051 } });
        vector.addElement(new Object[] { StringTable.getString(351), new short[] { -1005, -1052 } });
        vector.addElement(new Object[] { StringTable.getString(334), new short[] { -1006, -1053 } });
        vector.addElement(new Object[] { StringTable.getString(410), new short[] { -1007, -1054 } });
        vector.addElement(new Object[] { StringTable.getString(357), new short[] { -1008, -1055 } });
        vector.addElement(new Object[] { StringTable.getString(391), new short[] { -1009, -1056 } });
        vector.addElement(new Object[] { StringTable.getString(411), new short[] { -1010, -1057 } });
        vector.addElement(new Object[] { StringTable.getString(412), new short[] { -1011, -1042 } });
        vector.addElement(new Object[] { StringTable.getString(413), new short[] { -1012, -1035 } });
        // Rows from here start unbound and can only get a key by swapping with a bound row.
        vector.addElement(new Object[] { StringTable.getString(262), new short[] { -1013, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(429), new short[] { -1014, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(0), new short[] { -1015, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(362), new short[] { -1016, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(359), new short[] { -1017, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(414), new short[] { -1018, -1111 } });
        if (GameState.hasExtraBinding()) {
            vector.addElement(new Object[] { StringTable.getString(370), new short[] { -1019, -1111 } });
        }
        vector.addElement(new Object[] { StringTable.getString(373), new short[] { -1020, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(415), new short[] { -1021, -1111 } });
        vector.addElement(new Object[] { StringTable.getString(380), new short[] { -1022, -1111 } });
        // The Vector is only a builder; its contents are copied into a fixed array that all
        // lookups index.
        entries = new Object[vector.size()];
        vector.copyInto(entries);
        vector.removeAllElements();
    }

    private static void persist() {
        // With no table loaded there is nothing to save, so no save or commit is made.
        if (entries == null || entries.length <= 0) {
            return;
        }
        Settings.save();
        WebClient.instance.commit();
    }

    /**
     * Restores the defaults and saves them in one step, as HELP does.
     */
    public static void reset() {
        loadEntries();
        persist();
    }

    /**
     * Returns the bound key code of a row, or -1111 for an out-of-range index, which callers
     * cannot tell apart from an unbound row.
     */
    private static short codeAt(int index) {
        if (entries == null || entries.length <= 0) {
            return -1111;
        }
        if (index < 0 || index > entries.length - 1) {
            return -1111;
        }
        else {
            return ((short[]) ((Object[]) entries[index])[1])[1];
        }
    }

    /**
     * Out-of-range indexes are ignored without any error.
     */
    private static void setCodeAt(short code, int index) {
        if (entries == null || entries.length <= 0) {
            return;
        }
        if (index < 0 || index > entries.length - 1) {
            return;
        }
        else {
            ((short[]) ((Object[]) entries[index])[1])[1] = code;
            return;
        }
    }

    // Positive codes are plain keys; codes below -1000 are '#' followed by a key.
    private static char[] keyLabel(short code) {
        // Example: 55 gives "7"; -1051 gives '#' then (char) 51, shown as "#3"; -1111 gives null.
        char[] keyName = null;
        if (code == -1111) {
            keyName = null;
        }
        else if (code > 0) {
            keyName = new char[] { (char) code };
        }
        else {
            keyName = new char[] { '#', (char) -(code + 1000) };
        }
        return keyName;
    }

    /**
     * Linear search for the first row bound to the code; returns its label, or null when no row
     * has it.
     */
    public static String nameOf(short code) {
        if (entries == null || entries.length <= 0) {
            return null;
        }
        boolean found = false;
        int i = 0;
        for (i = 0; i < entries.length; i++) {
            if (code == ((short[]) ((Object[]) entries[i])[1])[1]) {
                found = true;
                break;
            }
        }
        if (found) return (String) ((Object[]) entries[i])[0];
        return null;
    }

    /**
     * Returns the action of the row bound to the key, or -9999 when no row has that key.
     */
    public static short findKeyValue(int code, boolean hashPrefixed) {
        // '#'-combinations are stored as -key - 1000, matching keyPressed; for example key 51
        // pressed after '#' becomes -1051.
        short stored = hashPrefixed ? (short) (-code - 1000) : (short) code;
        boolean found = false;
        short val = -9999;
        int i = 0;
        while (entries != null && i < entries.length) {
            if (codeAt(i) == stored) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            val = actionAt(i);
        }
        return val;
    }

    /**
     * Same bounds rules as codeAt, but returns -9999 instead of -1111.
     */
    private static short actionAt(int index) {
        if (entries == null || entries.length <= 0) {
            return -9999;
        }
        if (index < 0 || index > entries.length - 1) {
            return -9999;
        }
        else {
            return ((short[]) ((Object[]) entries[index])[1])[0];
        }
    }

    /**
     * Two-step lookup: first the menu id to an action through menuIds, then the row whose
     * action matches, then that row's bound key as display characters. Returns null when either
     * step fails or the key is unbound (-1111). Assumes entries is already loaded.
     */
    public static char[] labelFor(short menuId) {
        boolean found = false;
        short action = 0;
        int i = 0;
        for (i = 0; i < menuIds.length; i++) {
            if (menuId == menuIds[i][1]) {
                found = true;
                action = menuIds[i][0];
                break;
            }
        }
        if (!found) return null;
        found = false;
        int index = 0;
        for (index = 0; index < entries.length; index++) {
            if (actionAt(index) == action) {
                found = true;
                break;
            }
        }
        char[] keyName = null;
        // The assignment inside the condition keeps the key characters; an unbound row yields null
        // here and so returns null.
        if (found && (keyName = keyLabel(codeAt(index))) != null) {
            return keyName;
        }
        return null;
    }

    /**
     * Rows are drawn in order while their top offset is at most scrollY plus the screen height;
     * rows above the view are still drawn at negative y and are left to clipping.
     */
    protected final void paint(Graphics g) {
        if (entries == null) {
            return;
        }
        if (painter == null) painter = new GraphicsWrapper(g);
        else painter.setGraphics(g);
        painter.setColor(15660280);
        painter.fillRect(0, 0, getWidth(), getHeight());
        int yOffset = 0;
        for (int i = 0; i < entries.length; i++) {
            if (yOffset <= scrollY + getHeight()) {
                int x = 0;
                int y = yOffset - scrollY;
                if (i == cursor) {
                    painter.setColor(3105752);
                    painter.fillRect(0, y - 1, getWidth(), rowHeightAt(i) + 2);
                }
                char[] keyName = keyLabel(((short[]) ((Object[]) entries[i])[1])[1]);
                String title = (String) ((Object[]) entries[i])[0];
                x += 2;
                y++;
                // Worked sizes: with a 6-pixel char width the label column is 18 pixels, so one
                // key gets a 15-pixel box and a '#'-combination gets two 7-pixel boxes.
                int w0 = labelWidth();
                // An unbound row still gets one box, drawn with a space.
                int keys = keyName != null ? keyName.length : 1;
                for (int j = 0; j < keys; j++) {
                    painter.setColor(2764863);
                    int w = keys < 2 ? w0 - 3 : (w0 - 2) / 2 - 1;
                    // Two overlapping rectangles, one shorter and one narrower, leave the box
                    // corners unfilled.
                    painter.fillRect(x, y + 1, w, rowHeight - 4);
                    painter.fillRect(x + 1, y, w - 2, rowHeight - 2);
                    painter.setColor(16777215);
                    painter.setFont(FontUtil.getFont(fontSize));
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring each key character in
                    // its box.
                    if (keyName == null) painter.drawString(" ", x + w / 2, y, 17); else painter.drawString(new String(keyName, j, 1), x + w / 2, y, 17);
                    x += w + 1;
                }
                int boxLeft = w0 + 5;
                if (i == cursor) {
                    painter.setColor(16777215);
                } else {
                    painter.setColor(2764863);
                }
                // drawWrapped reports how many lines the title really took; when that differs from
                // the estimate the span is stored and a repaint queued, so later offsets use the
                // corrected height until spans settle.
                int span = painter.drawWrapped(title.toCharArray(), boxLeft, y, listWidth(), rowHeightAt(i));
                if (rowSpans[i] != span) {
                    rowSpans[i] = (byte) span;
                    repaint();
                }
            }
            yOffset += rowHeightAt(i);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            persist();
            // The navigator is passed as the screen that follows the message.
            navigator.showMessage(StringTable.getString(536), navigator);
        } else if (command.getCommandType() == Command.HELP) {
            loadEntries();
            persist();
            repaint();
        } else if (command.getCommandType() == Command.CANCEL) {
            Settings.load();
            display.setCurrent(navigator);
        }
    }

    protected final void keyPressed(int key) {
        // The prefix state is read before the timeout check and before a new '#' can change it.
        boolean prefixed = prefixArmed;
        if (System.currentTimeMillis() - prefixTime > 50000) {
            prefixArmed = false;
            prefixed = prefixArmed;
        }
        // '#' arms a prefix so the next key is bound as a '#'-combination.
        if (!prefixArmed && key == '#') {
            prefixArmed = true;
            prefixTime = System.currentTimeMillis();
            return;
        } else {
            prefixArmed = false;
        }
        // Positive key codes skip getGameAction, so digit keys reach the binding branch instead of
        // moving the cursor.
        int action = key > 0 ? key : getGameAction(key);
        if (action == Canvas.DOWN) {
            moveCursor(1);
        } else if (action == Canvas.UP) {
            moveCursor(-1);
        } else if (action == Canvas.LEFT) {
            scrollPage(-1);
        } else if (action == Canvas.RIGHT) {
            scrollPage(1);
        } else {
            // Only positive key codes can be bound; other negative codes that are not arrows
            // change nothing.
            if (key > 0) {
                if (prefixed) key = -key - 1000;
                boolean isKeyCode = false;
                int i = 0;
                for (i = 0; i < entries.length; i++) {
                    if (codeAt(i) == key) {
                        isKeyCode = true;
                        break;
                    }
                }
                // The pressed key is already bound elsewhere: swap bindings with the selected row.
                if (isKeyCode && i != cursor) {
                    if (i >= 0 && i <= entries.length - 1 && cursor >= 0 && cursor <= entries.length - 1 && i != cursor) {
                        short pressedCode = codeAt(i);
                        setCodeAt(codeAt(cursor), i);
                        setCodeAt(pressedCode, cursor);
                    }
                }
            }
        }
        // Runs after every handled key, keeping the selected row on screen after wrapping or page
        // jumps.
        clampScroll();
        repaint();
    }

    /**
     * When the row is only partly visible the view jumps so its top is the screen's top edge, even
     * if it was cut off at the bottom.
     */
    private void clampScroll() {
        int y0 = offsetOf(cursor, Graphics.TOP);
        int y1 = offsetOf(cursor, Graphics.BOTTOM);
        if (y0 < scrollY || y1 > scrollY + getHeight()) {
            scrollY = y0;
        }
    }

    protected final void pointerPressed(int x, int y) {
        pressY = y;
    }

    protected final void pointerDragged(int x, int y) {
        dragged = true;
    }

    protected final void pointerReleased(int x, int y) {
        // Movement of at most 15 pixels counts as a tap that selects the row under the pointer; a
        // tap below the last row does nothing.
        if (!dragged || Math.abs(y - pressY) <= 15) {
            int index = indexAt(y + scrollY);
            if (index > entries.length - 1) return;
            if (index < 0) {
                index = entries.length - 1;
            }
            cursor = index;
            clampScroll();
            repaint();
        } else {
            // A longer drag downward moves one screen up the list, and a drag upward moves one
            // screen down.
            scrollPage((y - pressY > 1) ? 1 : -1);
        }
        dragged = false;
    }

    /**
     * Both directions wrap: up from row 0 goes to the last row, down from the last row goes to row
     * 0.
     */
    private void moveCursor(int direction) {
        if (direction == -1) {
            cursor--;
            if (cursor < 0) cursor = entries.length - 1;
        } else if (direction == 1) {
            cursor++;
            if (cursor > entries.length - 1) cursor = 0;
        }
    }

    /**
     * Direction -1 selects the row one screen height below the current scroll position and 1 the
     * row one screen above; past the end it wraps to row 0.
     */
    private void scrollPage(int direction) {
        if (direction != -1 && direction != 1) return;
        int navTarget = 0;
        if (direction == -1) {
            navTarget = scrollY + getHeight();
        } else {
            navTarget = scrollY - getHeight();
        }
        int newCursor = indexAt(navTarget);
        int index = 0;
        if (newCursor >= rowSpans.length) {
            index = 0;
        } else {
            index = newCursor;
            if (index < 0) {
                // Before the start while on the first row wraps to the top of the last page: the
                // offset of the last pixel row is rounded down to a multiple of the screen height.
                // Anywhere else it stops at row 0.
                if (cursor == 0) {
                    // Example: a list 500 pixels tall on a 160-pixel screen gives (499 / 160) *
                    // 160 = 480, the row at offset 480.
                    index = indexAt((offsetOf(rowSpans.length - 1, Graphics.BOTTOM) - 1) / getHeight() * getHeight());
                } else {
                    index = 0;
                }
            }
        }
        cursor = index;
        clampScroll();
        repaint();
    }

    /**
     * Spans are a ceiling division of text width by list width: a 250-pixel title in a 100-pixel
     * column takes 3 lines. A title of width 0 gets span 0 and a zero-height row.
     */
    private void computeRowHeights() {
        if (entries == null || entries.length == 0) {
            rowSpans = new byte[0];
            return;
        }
        rowSpans = new byte[entries.length];
        int w = listWidth();
        for (int i = 0; i < entries.length; i++) {
            String title = (String) ((Object[]) entries[i])[0];
            rowSpans[i] = (byte) ((FontUtil.stringWidth(fontSize, title) + w - 1) / w);
        }
    }

    private int labelWidth() {
        // The key column is three character widths wide.
        return 3 * FontUtil.charWidth(fontSize);
    }

    private int listWidth() {
        // The five pixels are the two-pixel left margin plus the gap before the label text.
        return getWidth() - labelWidth() - 5;
    }

    private int rowHeightAt(int index) {
        return rowSpans[index] * rowHeight;
    }

    // Top (Graphics.TOP) or bottom (Graphics.BOTTOM) offset of row i.
    private int offsetOf(int i, int edge) {
        // The bottom of row i is the top of row i + 1, so it sums one more row; indexes past the
        // end sum every row.
        if (edge == Graphics.BOTTOM) i++;
        int offset = 0;
        for (int j = 0; j < rowSpans.length && j < i; j++) {
            offset += rowHeightAt(j);
        }
        return offset;
    }

    /**
     * Returns -1 for a negative y and rowSpans.length for a y at or below the list's end. Example:
     * rows 20 and 40 pixels tall give index 1 for y 20 and 2 for y 60.
     */
    private int indexAt(int y) {
        int index = y < 0 ? -1 : 0;
        int totalHeight = 0;
        for (int i = 0; i < rowSpans.length; i++) {
            totalHeight += rowHeightAt(i);
            // A y exactly on a row's bottom edge is the top of the next row.
            if (y < totalHeight) break;
            index++;
        }
        return index;
    }

}
