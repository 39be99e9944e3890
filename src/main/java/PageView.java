import java.util.Vector;

/**
 * Shows one Entity in the page area between the bars: a window (type 0), a View's screen (type 1)
 * or the window list of PopupMenu (type 14). It scrolls the page, moves and activates its focus,
 * and shows an options popup and a dialog over it.
 */
public final class PageView {
   /** Offset of the int index into Entity.items in a custom item's record. */
   static final int itemKey = 9;

   GameState app;
   byte type;
   PageView parent;
   View view;
   RequestWorker loadTask;
   Menu popup, dialog;
   /** Earlier documents of a window, for goBack. */
   Vector history = new Vector();
   /** 1 while a page loads into this window, else 0. */
   int loadState;
   /** Set by Menu while a dialog's OK answer runs: confirm() then lets the action go on. */
   boolean confirmed;
   private Entity document;
   /** A view's list page, kept while a form page (rename, attributes) replaces it. */
   private Entity listPage;
   private ExtendedCommand left, right;
   private int pressY;
   private boolean pressHit, dragged;

   public PageView(GameState app, byte type) {
      this.app = app;
      this.type = type;
   }

   /** Adds a custom item (49, 50 or 57) whose data goes to e.items. */
   static void addItem(Entity e, int type, int w, int h, Object data) {
      e.addCustom(type, w, h, data);
   }

   public Entity getDocument() {
      return document;
   }

   public void setDocument(Entity e) {
      // A different document replaces the current one. A view screen (type 1) keeps the old one as
      // listPage for resetInput. A window pushes it on history only if it has a documentUrl.
      // Setting the same document again keeps nothing.
      if (document != null && document != e) {
         if (type == 1)
            listPage = document;
         else if (document.documentUrl != null)
            // a window's first, empty document is not kept
            history.addElement(document);
      }
      show(e);
   }

   void show(Entity e) {
      document = e;
      // Layout width leaves out the scroll bar, so content never runs under it.
      if (e != null)
         e.setViewWidth(GameState.screenWidth - GameState.scrollBarWidth);
   }

   /** Shows the previous document; a view screen closes its view instead. */
   public boolean goBack() {
      if (type == 1) {
         app.closeView(view);
         return true;
      }
      int n = history.size();
      if (n == 0)
         return false;
      // history is last-in first-out: show the newest entry, then drop it.
      show((Entity) history.elementAt(n - 1));
      history.removeElementAt(n - 1);
      repaint();
      return true;
   }

   public void release() {
      document = listPage = null;
      history.removeAllElements();
   }

   public void repaint() {
      app.repaintFlags |= 30;
      app.refresh();
   }

   public void setLoadState(int s) {
      loadState = s;
      repaint();
   }

   private static int viewHeight() {
      // Height of the page area, from topBar[1] down to bottomBar[0].
      return GameState.bottomBar[0] - GameState.topBar[1];
   }

   private static int lineHeight() {
      // Two pixels of spacing are added to each text line.
      return FontUtil.fontHeight(GameState.defaultFont) + 2;
   }

   /** Fills (x, y, w, h) of the translated gw white and paints e's items there. */
   public void paint(GraphicsWrapper gw, Entity e, int x, int y, int w, int h, Object unused, boolean focus,
         boolean clip) {
      if (clip)
         gw.clipRect(x, y, w, h);
      gw.setColor(0xFFFFFF);
      gw.fillRect(x, y, w, h);
      e.paint(gw, x, y, w, h);
   }

   public void paintPage(GraphicsWrapper gw, int top, int height) {
      Entity d = document;
      if (d == null)
         return;
      // Scrolling jumps straight to the target with no animation.
      d.scrollY = d.targetScrollY;
      gw.save();
      // This maps document point (scrollX, scrollY) to screen point (0, top), so paint works in
      // document coordinates.
      gw.translate(-d.scrollX, top - d.scrollY);
      paint(gw, d, d.scrollX, d.scrollY, GameState.screenWidth - GameState.scrollBarWidth, height, null, true, true);
      gw.restore();
      paintScrollBar(gw);
      // The dialog is painted after the popup so it lies on top. handleKey gives keys to the
      // dialog first for the same reason.
      if (popup != null && popup.state == 1)
         popup.paint(gw, 0, top, GameState.screenWidth, height);
      if (dialog != null && dialog.state == 1)
         dialog.paint(gw, 0, top, GameState.screenWidth, height);
   }

   /** The bar at the right of the page area, in screen coordinates whatever gw's translation. */
   public void paintScrollBar(GraphicsWrapper gw) {
      Entity d = document;
      if (d == null)
         return;
      int w = GameState.scrollBarWidth, x = GameState.screenWidth - w, t = GameState.topBar[1], h = viewHeight();
      int c = d.contentHeight;
      gw.save();
      // Undo whatever translation gw has, so the bar always sits at the screen's right edge.
      gw.translate(-gw.graphics.getTranslateX(), -gw.graphics.getTranslateY());
      gw.setClip(x, t, w, h);
      gw.setColor(0xDDDDDD);
      gw.fillRect(x, t, w, h);
      if (c > h) {
         // The thumb is sized to the visible share of the page, at least 8 px. With h 200 and c
         // 800, th is 50. At scrollY 300 it starts 150*300/600 = 75 px down. The c > h test keeps
         // c - h from being zero.
         int th = Math.max(8, h * h / c);
         gw.setColor(0x666666);
         gw.fillRect(x + 1, t + (h - th) * Math.min(d.scrollY, c - h) / (c - h), w - 2, th);
      }
      gw.restore();
   }

   public void scrollTo(int y) {
      Entity d = document;
      if (d == null)
         return;
      // min before max: if the content is shorter than the view, the limit goes negative and max
      // brings it to 0.
      y = Math.max(0, Math.min(y, d.contentHeight - viewHeight()));
      d.scrollY = d.targetScrollY = y;
   }

   public void scrollPage(int dir) {
      if (document != null)
         scrollTo(document.scrollY + dir * (viewHeight() - lineHeight()));
   }

   /** Focuses the next (dir 1) or previous (-1) item when it is in or near the view, else scrolls a line. */
   private void step(Entity d, int dir) {
      int y = d.scrollY, h = viewHeight(), line = lineHeight();
      // The old focus is saved, because moveFocus changes it even when the new item is too far
      // away.
      Tile b = d.focusedBlock;
      int i = d.focusedIndex;
      if (d.moveFocus(dir, y, h)) {
         int[] r = d.focusBounds();
         // The new item is used only if it overlaps the view widened by one line at each edge.
         if (r[1] + r[3] > y - line && r[1] < y + h + line) {
            // An item above the view, or taller than it, is aligned by its top. One below the view
            // is aligned by its bottom.
            if (r[1] < y || r[3] > h)
               scrollTo(r[1]);
            else if (r[1] + r[3] > y + h)
               scrollTo(r[1] + r[3] - h);
            return;
         }
         // Too far away: restore the old focus and scroll one line instead.
         d.focusedBlock = b;
         d.focusedIndex = i;
      }
      scrollTo(y + dir * line);
   }

   /** kind 0 press, 1 repeat; keys go to a shown popup or dialog first. */
   public boolean handleKey(int key, int kind, Entity e) {
      boolean done = true;
      if (dialog != null && dialog.state == 1)
         dialog.handleKey(key);
      else if (popup != null && popup.state == 1)
         popup.handleKey(key);
      else if (document == null)
         return false;
      else if (key == 1 || key == 6)
         step(document, key == 1 ? -1 : 1);
      else if (key == 2 || key == 5)
         scrollPage(key == 2 ? -1 : 1);
      else if (key == 8)
         done = kind != 0 || activate();
      else if (key == -6 && type == 14)
         activate();
      else if (key == -7 && type == 14)
         PopupMenu.getInstance().hide();
      else
         done = false;
      if (done)
         repaint();
      return done;
   }

   /** Activates the focused item; false when there is nothing to do. */
   private boolean activate() {
      Entity d = document;
      switch (d.focusKind()) {
      case 1:
         // GameState.openUrl only scrolls for a "#name" on this page.
         byte[] l = d.getLinkData();
         String url = d.getLinkUrl(l);
         // An "img" link has no action, so the key is left unhandled.
         if (url == null || "img".equals(url))
            return false;
         // ask returns true while its dialog is open. The OK answer runs activate again through
         // menuAction, and ask then returns false.
         if (!ask(d.getLinkConfirm(l), this, 1))
            app.openUrl(url, 0, 0, 0, 0);
         return true;
      case 2:
      case 5:
         app.editField(this);
         return true;
      case 3:
      case 4:
         d.toggle();
         return true;
      case 6:
      case 8:
         // GameState.submitForm asks the form's confirm text first.
         app.submitForm(this, d.submitData());
         return true;
      case 7:
         d.resetForm();
         return true;
      case 9:
         if (d.cameraMode() == 1)
            CameraScreen.open();
         else if (GameState.canOpenFiles()) {
            FileBrowser fb = new FileBrowser(app, this, 2, 0);
            app.showView(fb);
            fb.show(null);
         } else
            app.editField(this);
         return true;
      case 10:
         // A view's custom items are its own; here the window list's rows.
         if (type != 14)
            return false;
         byte[] rec = d.getFocusedItem();
         // The int stored at itemKey in the record indexes e.items. For a row (50) the item is
         // Object[]{Integer window, String title}; for a close box (49) it is an Integer.
         Object o = d.items.elementAt(Tile.indexOf(rec, itemKey, 0));
         if (rec[0] == 50)
            app.switchWindow(((Integer) ((Object[]) o)[0]).intValue());
         else
            app.closeWindow(((Integer) o).intValue());
         // Unless GameState already hid the list or showed it again.
         PopupMenu pm = PopupMenu.getInstance();
         // Hide the list only if it is still showing this page.
         if (pm.visible && pm.pageView == this)
            pm.hide();
         return true;
      }
      return false;
   }

   /** OK of a link's confirmation: activates the link again, now confirmed. */
   void menuAction(byte action) {
      activate();
   }

   /**
    * Shows text with OK/Cancel (OK: the owner's menuAction(action)) and returns true; false when
    * there is nothing to ask or when called from the OK answer.
    */
   boolean ask(String text, Object owner, int action) {
      // confirmed is used once. Clearing it makes the next ask show its dialog again.
      if (text == null || confirmed) {
         confirmed = false;
         return false;
      }
      Menu m = new Menu(0, 0, app);
      m.setOwner(owner);
      m.showDialog(this, new String[] { text }, (byte) action, true);
      return true;
   }

   /** Asks StringTable.getString(-id); true while waiting, false when called from the OK answer. */
   public boolean confirm(byte id, int action, Object arg) {
      return ask(StringTable.getString(-id), null, action);
   }

   public void alert(String[] lines) {
      new Menu(0, 0, app).showDialog(this, lines, (byte) 0, false);
      repaint();
   }

   /** Document coordinates; type 0 press, 1 drag, 2 release. */
   public void handlePointer(int x, int y, int kind, Entity e) {
      Entity d = document;
      if (d == null)
         return;
      // sy is y relative to the top of the view.
      int sy = y - d.scrollY;
      Menu m = dialog != null && dialog.state == 1 ? dialog : popup != null && popup.state == 1 ? popup : null;
      // Menus take screen coordinates: subtract scrollX, and shift down by the top bar.
      if (m != null)
         m.handlePointer(x - d.scrollX, sy + GameState.topBar[1], kind);
      else if (kind == 0) {
         pressHit = d.focusAt(x, y);
         pressY = sy;
         dragged = false;
      } else if (kind == 1) {
         // Moving more than 4 px from the press starts a drag. After that, every move scrolls by
         // its own delta, because pressY follows the pointer.
         if (dragged || Math.abs(sy - pressY) > 4) {
            dragged = true;
            scrollTo(d.scrollY + pressY - sy);
            pressY = sy;
         }
      } else if (!dragged && pressHit) {
         if (view != null)
            view.keyPressed(8, new int[1]);
         else
            activate();
      }
      repaint();
   }

   /** A release on the left half of the bottom bar is the left soft key, else the right one. */
   public void handleToolbarPointer(int x, byte kind) {
      if (kind != 2)
         return;
      int key = x < GameState.screenWidth / 2 ? -6 : -7;
      if (type == 14)
         PopupMenu.getInstance().onSoftKey(key, 0);
      else
         app.handleKey(key);
   }

   /** null: GameState's default label for windows. */
   public void setSoftKeys(ExtendedCommand left, ExtendedCommand right) {
      this.left = left;
      this.right = right;
      // The view's menu becomes the popup, so it is painted and gets keys like any other popup.
      if (view != null && view.menu != null)
         popup = view.menu;
   }

   public ExtendedCommand leftSoftKey() {
      return left;
   }

   public ExtendedCommand rightSoftKey() {
      return right;
   }

   /** A command the View did not handle: nothing to do. */
   public void onCommand(ExtendedCommand c) {
   }

   /** The View's fallback for keys it does not use. */
   public void onKey(int key, int[] extra) {
      handleKey(key, 0, document);
   }

   /** Back to the view's list page, with the view's soft keys. */
   public void resetInput(byte b) {
      // With no listPage, the current document stays.
      if (listPage != null)
         show(listPage);
      view.setCommands(view.leftCommand, view.rightCommand);
      repaint();
   }

   public void onFolderChosen(String path) {
      app.showMessage(StringTable.getString(447) + path);
   }

   /** Paints a custom item: 57 a file row, 50 a window title row, 49 a close box. */
   static boolean paintCustom(GraphicsWrapper gw, Entity e, byte[] rec, Object data) {
      if (rec[0] == 57)
         return FileBrowser.paintItem(gw, e, rec, data);
      // x, y, w, h of the item come from the record, at offsets 1 and 5.
      int x = Tile.getFirst(rec, 1), y = Tile.getSecond(rec, 1), w = Tile.getFirst(rec, 5), h = Tile.getSecond(rec, 5);
      gw.setColor(0);
      if (rec[0] == 50) {
         gw.setFont(e.font);
         // The title keeps 4 px padding on each side and is cut with "...".
         gw.drawText((String) ((Object[]) data)[1], x + 4, y, w - 8, h, 1, 2, "...", true, 0);
      } else {
         // The box is at most 12 px and 4 px less than the row, placed 6 px from the right and
         // centred. With h 20, s is 12 and it starts 4 px down.
         int s = Math.min(h - 4, 12);
         x += w - s - 6;
         y += (h - s) / 2;
         gw.drawRect(x, y, s, s);
         gw.drawLine(x + 3, y + 3, x + s - 3, y + s - 3);
         gw.drawLine(x + 3, y + s - 3, x + s - 3, y + 3);
      }
      return true;
   }
}
