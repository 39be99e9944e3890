/**
 * Singleton popup that lists the open windows and switches between them.
 */
public final class PopupMenu {
    GameState app;
    PageView pageView;
    Entity menu;
    private int menuY = 0;

    int selected = -1;

    private int menuHeight = 0;
    private int menuWidth = 0;

    private int pressY = 0;

    private boolean scrolled = false;

    boolean visible = false;
    private static PopupMenu instance = null;

    private PopupMenu(GameState paramGameState) {
        app = paramGameState;
    }

    public static synchronized PopupMenu getInstance() {
        if (instance == null)
            instance = new PopupMenu(GameState.getInstance());
        return instance;
    }

    public final void paintMenu(GraphicsWrapper gw) {
        gw.save();
        gw.graphics.setClip(5, menuY + 3 - 2, menuWidth, menuHeight - 3 - 2);
        // The scroll jumps straight to its target, with no animation.
        menu.scrollY = menu.targetScrollY;
        gw.translate(0, menuY - menu.scrollY);
        pageView.paint(gw, menu, menu.scrollX + 5 + 1, menu.scrollY + 2, menuWidth - 2, menuHeight - 3 - 4, null, true, true);
        gw.setColor(Settings.colors[324]);
        gw.drawFrame(5, menu.scrollY + 3 - 2, menuWidth, menuHeight - 3 - 2, 1, false);
        instance.pageView.paintScrollBar(gw);
        gw.restore();
    }

    public final void show() {
        int k;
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

        int i = GameState.getInstance().windows.size();
        int j = FontUtil.fontHeight(menu.fontSize) + 8;
        k = 0;
        int m = 1;
        PageView localPageView = (PageView) app.windows.elementAt(i - 1);
        // With one window, or two where the last is home, item 49 is added only for the home
        // window.
        if ((i == 1) || ((i == 2) && (localPageView == app.homeWindow)))
            m = 0;

        String str;
        for (int n = 0; n < i; n++) {
            localPageView = (PageView) app.windows.elementAt(n);

            str = localPageView.getDocument().getTitle();

            str = FontUtil.concat(String.valueOf(n + 1), ".", FontUtil.isEmpty(str) ? StringTable.getString(163) : str);

            Object[] arrayOfObject = {new Integer(n), str};

            // Title items take four fifths of the screen width and carry {index, title}; item 49
            // carries only the index.
            PageView.addItem(menu, 50, (GameState.screenWidth << 2) / 5, j, arrayOfObject);

            if ((m != 0) || (localPageView == app.homeWindow))
                PageView.addItem(menu, 49, GameState.screenWidth, j, new Integer(n));

            k += (j + menu.itemSpacing) * ((m != 0) || (localPageView == app.homeWindow) ? 2 : 1);
            // Focus starts on the current window's title item.
            if (app.currentWindowIndex == n) {
                menu.focusedBlock = menu.lastLine;
                menu.focusedIndex = (menu.lastLine.count - 1);
            }
        }
        k += 4 + 6;

        // The height is capped to the space between the top and bottom bars, and the menu sits on
        // the bottom bar.
        menuHeight = Math.min(k, GameState.bottomBar[0] - GameState.topBar[1]);
        menuY = (GameState.bottomBar[0] - menuHeight);

        menuWidth = (GameState.screenWidth - 10 - GameState.scrollBarWidth + 1);

        menu.endBlock();
        menu.layout();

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

    public final void onSoftKey(int keyCode, int type) {
        switch (type) {
            case 0:
                if ((keyCode != -6) && (keyCode != -7))
                    break;
                pageView.handleKey(keyCode, 0, (Entity) null);
                app.repaintFlags = 30;
        }

        app.refresh();
    }

    public final void handlePointer(int x, int y, byte type) {
        // Taps inside the bottom bar go to its toolbar, not to the menu.
        if ((y > GameState.bottomBar[0]) && (y < GameState.bottomBar[1])) {
            pageView.handleToolbarPointer(x, type);
            return;
        }

        menu.offsetY = (short) menuY;

        int i = x;
        int j = y - menu.offsetY;

        switch (type) {
            case 0:
                pressY = y;

                if (FontUtil.inRect(x, y, 7, menuY, menuWidth - 4, menuHeight)) {
                    pageView.handlePointer(i + menu.scrollX, j + menu.scrollY, 0, menu);

                    byte[] arrayOfByte;
                    if ((arrayOfByte = menu.getFocusedItem()) != null) {
                        int k = Tile.indexOf(arrayOfByte, PageView.itemKey, 0);

                        Object localObject = menu.items.elementAt(k);

                        // Item 49 holds an Integer; other items hold an Object[] with the index
                        // first.
                        selected = (arrayOfByte[0] == 49 ? ((Integer) localObject).intValue() : ((Integer) ((Object[]) localObject)[0]).intValue());

                        app.repaintFlags |= 2;
                    }
                    break;
                }
                // A press outside the menu closes it.
                hide();
                break;
            case 1:
                // Each move scrolls by the distance since the last event, and dragging upward
                // scrolls down.
                int m = y - pressY < 0 ? 1 : 0;
                int k = Math.abs(y - pressY);
                int s = menu.scrollY;
                menu.scrollBy(0, m != 0 ? k : -k);

                pressY = y;

                byte[] arrayOfByte;
                if ((arrayOfByte = menu.getFocusedItem()) != null) {
                    int n = Tile.getFirst(arrayOfByte, 1);
                    int i1 = Tile.getSecond(arrayOfByte, 1);
                    int i2 = Tile.getFirst(arrayOfByte, 5);
                    int i3 = Tile.getSecond(arrayOfByte, 5);
                    // Once the list scrolls (the item follows the pointer) or the pointer leaves
                    // the focused item's bounds, the gesture counts as a scroll and the selection
                    // is cleared, so the release does not activate anything.
                    if ((menu.scrollY != s) || (j + menu.scrollY < i1) || (j + menu.scrollY > i1 + i3) || (i + menu.scrollX < n) || (i + menu.scrollX > n + i2)) {
                        scrolled = true;
                        selected = -1;
                        app.repaintFlags |= 2;
                    }
                }
                break;
            case 2:
                // A release that ends a scroll only clears the flag.
                if (scrolled) {
                    scrolled = false;
                } else if (FontUtil.inRect(x, y, 7, menuY, menuWidth - 4, menuHeight)) {
                    pageView.handlePointer(i + menu.scrollX, j + menu.scrollY, 2, menu);

                    selected = -1;
                    app.repaintFlags |= 2;
                } else {
                    hide();
                }
        }
        app.refresh();
    }
}
