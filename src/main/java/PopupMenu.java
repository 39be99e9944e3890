/**
 * Builds and draws a scrollable list of the open windows, with one title row per window and
 * sometimes a second row, and routes soft keys and pointer gestures to it. show must run before
 * paintMenu, onSoftKey or handlePointer, since it creates menu and pageView; hide releases the
 * view, disposes menu and clears visible. One shared instance comes from getInstance. During
 * pointer handling, selected holds the window index under the press, pressY holds the last pointer
 * y for drag scrolling, and scrolled keeps a release that ends a drag from activating anything.
 */
public final class PopupMenu {
    GameState app;
    PageView pageView;
    Entity menu;
    /**
     * Screen y of the menu top, set so the menu's bottom meets the bottom bar.
     */
    private int menuY = 0;

    /**
     * -1 means no row is highlighted.
     */
    int selected = -1;

    private int menuHeight = 0;
    private int menuWidth = 0;

    private int pressY = 0;

    private boolean scrolled = false;

    boolean visible = false;
    private static PopupMenu instance = null;

    private PopupMenu(GameState app) {
        this.app = app;
    }

    public static synchronized PopupMenu getInstance() {
        if (instance == null)
            instance = new PopupMenu(GameState.getInstance());
        return instance;
    }

    /**
     * Clips to the menu box, then translates by menuY - scrollY so the document draws in its own
     * coordinates. The frame is drawn at scrollY + 1, which lands at menuY + 1 on screen. restore
     * undoes both the clip and the translation.
     */
    public final void paintMenu(GraphicsWrapper gw) {
        gw.save();
        gw.graphics.setClip(5, menuY + 3 - 2, menuWidth, menuHeight - 3 - 2);
        // Jumps straight to the target scroll rather than animating.
        menu.scrollY = menu.targetScrollY;
        gw.translate(0, menuY - menu.scrollY);
        pageView.paint(gw, menu, menu.scrollX + 5 + 1, menu.scrollY + 2, menuWidth - 2, menuHeight - 3 - 4, null, true, true);
        gw.setColor(Settings.colors[324]);
        gw.drawFrame(5, menu.scrollY + 3 - 2, menuWidth, menuHeight - 3 - 2, 1, false);
        instance.pageView.paintScrollBar(gw);
        gw.restore();
    }

    public final void show() {
        menu = Entity.create();
        menu.reset();
        menu.styleFlags = 0;
        menu.addFlag(2);
        menu.addFlag(8);
        menu.setName("ext:lp:windowManager");
        menu.beginAttributes();
        menu.setStyle(3, Settings.colors[323]);

        menu.setStyle(9, Entity.packBox(0, 5, 0, 5));
        menu.setStyle(10, Entity.packBox(2, 2, 2, 2));

        menu.beginBlock();

        int count = GameState.getInstance().windows.size();
        int itemHeight = FontUtil.fontHeight(menu.fontSize) + 8;
        int height = 0;
        // With one window, or two where the last is the home window, closable is 0, and the extra
        // row is then added only for the home window.
        int closable = 1;
        PageView window = (PageView) app.windows.elementAt(count - 1);
        if ((count == 1) || ((count == 2) && (window == app.homeWindow)))
            closable = 0;

        String title;
        for (int n = 0; n < count; n++) {
            window = (PageView) app.windows.elementAt(n);

            title = window.getDocument().getTitle();

            title = FontUtil.concat(String.valueOf(n + 1), ".", FontUtil.isEmpty(title) ? StringTable.getString(163) : title);

            Object[] data = {new Integer(n), title};

            // The title row takes four fifths of the screen width, e.g. 192 of 240; its data pairs
            // the window index with the numbered title.
            PageView.addItem(menu, 50, (GameState.screenWidth << 2) / 5, itemHeight, data);

            if ((closable != 0) || (window == app.homeWindow))
                PageView.addItem(menu, 49, GameState.screenWidth, itemHeight, new Integer(n));

            // Adds one or two row heights per window, matching the items added above.
            height += (itemHeight + menu.itemSpacing) * ((closable != 0) || (window == app.homeWindow) ? 2 : 1);
            // Focus goes to the last item added for the current window, which is the extra row
            // when there is one.
            if (app.currentWindowIndex == n) {
                menu.focusedBlock = menu.lastLine;
                menu.focusedIndex = (menu.lastLine.count - 1);
            }
        }
        // 10 px of padding on top of the rows.
        height += 4 + 6;

        // Limited to the space between the bars. With bars at 20 and 300 and a height of 400,
        // menuHeight is 280 and menuY is 20.
        menuHeight = Math.min(height, GameState.bottomBar[0] - GameState.topBar[1]);
        menuY = (GameState.bottomBar[0] - menuHeight);

        // Leaves 5 px on each side and room for the scroll bar.
        menuWidth = (GameState.screenWidth - 10 - GameState.scrollBarWidth + 1);

        menu.endBlock();
        menu.layout();

        // Focus is set after layout, since layout places the lines it refers to.
        menu.nodes.setFocus(menu.focusedBlock, menu.focusedIndex, 2);

        pageView = new PageView(app, (byte) 14);
        pageView.setDocument(menu);

        visible = true;
    }

    public final void hide() {
        pageView.release();

        if (menu != null) {
            menu.dispose();
            menu = null;
        }

        visible = false;

        app.repaintFlags |= 30;
    }

    /**
     * Only type 0 with the two listed key codes reaches the view; every call ends with a refresh.
     */
    public final void onSoftKey(int keyCode, int type) {
        switch (type) {
            case 0:
                if ((keyCode != -6) && (keyCode != -7))
                    break;
                pageView.handleKey(keyCode, 0, null);
                app.repaintFlags = 30;
        }

        app.refresh();
    }

    public final void handlePointer(int x, int y, byte type) {
        // Touches inside the bottom-bar strip go to the toolbar and skip the menu.
        if ((y > GameState.bottomBar[0]) && (y < GameState.bottomBar[1])) {
            pageView.handleToolbarPointer(x, type);
            return;
        }

        // relativeY measures the pointer from the menu top, and scroll offsets turn it into
        // document coordinates for hit tests.
        menu.offsetY = (short) menuY;

        int relativeY = y - menu.offsetY;

        switch (type) {
            case 0:
                pressY = y;

                // A press inside the menu focuses a row. Rows of type 49 store an Integer, others
                // an Object[] whose first element is the Integer index. A press outside closes the
                // menu.
                if (FontUtil.inRect(x, y, 7, menuY, menuWidth - 4, menuHeight)) {
                    pageView.handlePointer(x + menu.scrollX, relativeY + menu.scrollY, 0, menu);

                    byte[] item;
                    if ((item = menu.getFocusedItem()) != null) {
                        int index = Tile.indexOf(item, PageView.itemKey, 0);

                        Object data = menu.items.elementAt(index);

                        selected = (item[0] == 49 ? ((Integer) data).intValue() : ((Integer) ((Object[]) data)[0]).intValue());

                        app.repaintFlags |= 2;
                    }
                    break;
                }
                hide();
                break;
            case 1:
                // A pointer moving up scrolls by +distance: pressY 200 and y 180 give scrollBy(0,
                // 20).
                int up = y - pressY < 0 ? 1 : 0;
                int distance = Math.abs(y - pressY);
                int scrollY = menu.scrollY;
                menu.scrollBy(0, up != 0 ? distance : -distance);

                pressY = y;

                byte[] item;
                if ((item = menu.getFocusedItem()) != null) {
                    int itemX = Tile.getFirst(item, 1);
                    int itemY = Tile.getSecond(item, 1);
                    int itemWidth = Tile.getFirst(item, 5);
                    int itemHeight = Tile.getSecond(item, 5);
                    // Once the list scrolls (the item follows the pointer) or the pointer leaves
                    // the focused item's bounds, the gesture counts as a scroll and the selection
                    // is cleared, so the release does not activate anything.
                    if ((menu.scrollY != scrollY) || (relativeY + menu.scrollY < itemY) || (relativeY + menu.scrollY > itemY + itemHeight) || (x + menu.scrollX < itemX) || (x + menu.scrollX > itemX + itemWidth)) {
                        scrolled = true;
                        selected = -1;
                        app.repaintFlags |= 2;
                    }
                }
                break;
            case 2:
                // A release that ends a drag only resets the flag; a release inside dispatches
                // type 2, and one outside closes the menu.
                if (scrolled) {
                    scrolled = false;
                } else if (FontUtil.inRect(x, y, 7, menuY, menuWidth - 4, menuHeight)) {
                    pageView.handlePointer(x + menu.scrollX, relativeY + menu.scrollY, 2, menu);

                    selected = -1;
                    app.repaintFlags |= 2;
                } else {
                    hide();
                }
        }
        app.refresh();
    }
}
