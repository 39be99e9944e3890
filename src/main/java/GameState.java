/*
 * The browser's full-screen canvas and its controller, a singleton built by getInstance, which
 * makes the home window and starts the TaskQueueThread. Keys and pointer events pass down a fixed
 * order: a timed message box, the PopupMenu window list, a shown Menu, an open View, the '#'
 * prefix, digit and '*' shortcuts, the soft keys, then the page. Shortcuts and main menu rows both
 * end in numbered actions run by performAction. Page loads go through load, which keeps one
 * RequestWorker per page; lcdui TextBox and List screens edit fields and addresses and come back
 * through commandAction.
 */
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

/**
 * The main screen and controller: windows, the title and soft-key bars, key and pointer routing,
 * the action table of the shortcut keys and the main menu, page loads, messages and field editing.
 */
public class GameState extends GameCanvas implements CommandListener, Runnable {
   /**
    * Canvas width as of the last refreshLayout; paintOverlay compares it and bottomBar[1] with the
    * live size to notice a resize.
    */
   static int screenWidth;
   static byte fontSize;
   /**
    * Both come from Settings.fontSize; defaultFont styles the bars and the message box.
    */
   static byte defaultFont;
   static long totalBytesRead;
   static String platform = "";
   static TextEntry altText = new TextEntry(null);
   /**
    * Only index 1 is used: the top bar's height, which is also the y where the page area starts.
    */
   static int[] topBar = new int[2];
   /**
    * {top y of the soft-key bar, screen height}; with a 16-pixel font on a 320-pixel screen, lh is
    * 20, so topBar[1] is 20, this is {300, 320} and the page gets 280 pixels.
    */
   static int[] bottomBar = new int[2];
   static int scrollBarWidth = 4;
   /** Feature flags for isEnabled; 262144 = repaint the page before placing a batch of images. */
   static int features = 262144;
   /**
    * Results cached by key for the image tasks; storeResult never stores null, so a null from
    * resultOf means nothing is cached.
    */
   static Hashtable results = new Hashtable();
   private static GameState instance;

   Display display;
   Vector windows = new Vector();
   PageView homeWindow;
   int currentWindowIndex;
   int repaintFlags;
   TaskQueueThread taskQueue;
   Menu mainMenu;
   /**
    * While set, getCurrentPage returns its screen and it gets keys before the page.
    */
   View view;
   String message;
   /**
    * The message box shows while the clock is before this; any key or pointer event sets it to 0
    * to dismiss the box.
    */
   private long messageUntil;
   /**
    * Set by the '#' key: the next key is looked up as a '#' combination instead of acted on.
    */
   private boolean prefix;
   private boolean editing;
   /**
    * True only while action -1019 sends its synthetic key, so onGameKeyPressed drops it.
    */
   private boolean skipKey;
   /** The pointer gesture began on the window list: the rest of it is the list's. */
   private boolean onList;
   /**
    * Document whose focused field the open lcdui box fills; null marks the address box.
    */
   private Entity editDoc;
   /**
    * {PageView, form data} held while a form's confirm question is up; menu id 120 submits it.
    */
   private Object[] pendingSubmit;

   /** Main menu rows: action, label id, menu id. */
   private static final short[] MENU = { 48, 401, 1, 49, 375, 102, 51, 403, 21, 55, 174, 12, 57, 339, 11, 42, 337, 14,
         -1001, 1, 2, -1003, 6, 4, -1004, 409, 22, -1005, 351, 13, -1006, 334, 5, -1007, 410, 24, -1008, 357, 44,
         -1009, 391, 89, -1015, 0, 33, -1017, 359, 45, -1013, 262, -100 };

   private GameState() {
      // Set first, so a getInstance call made during the rest of construction returns this object
      // rather than building another.
      instance = this;
      display = Display.getDisplay(WebClient.instance);
      setFullScreenMode(true);
      String p = System.getProperty("microedition.platform");
      platform = p == null ? "" : p.toLowerCase();
      fontSize = defaultFont = Settings.fontSize;
      rotated = Settings.rotation != 0;
      homeWindow = newPage();
      windows.addElement(homeWindow);
      refreshLayout();
      // The task thread starts last, after the home window and the bars exist.
      taskQueue = new TaskQueueThread(this);
      taskQueue.start();
   }

   static synchronized GameState getInstance() {
      if (instance == null)
         new GameState();
      return instance;
   }

   private PageView newPage() {
      PageView pv = new PageView(this, (byte) 0);
      pv.setDocument(Entity.create());
      layoutDoc(pv.getDocument());
      return pv;
   }

   private void layoutDoc(Entity e) {
      if (e != null) {
         // Layout width leaves room for the scroll bar; a null document is skipped.
         e.viewWidth = screenWidth - scrollBarWidth;
         e.layout();
      }
   }

   PageView getCurrentPage() {
      return view != null ? view.screen : (PageView) windows.elementAt(currentWindowIndex);
   }

   // ---- painting

   protected void paintOverlay(GraphicsWrapper gw) {
      int w = getWidth(), h = getHeight();
      // A width change, or a height other than the one the bars were built for, redoes the layout
      // before anything is painted.
      if (w != screenWidth || h != bottomBar[1])
         refreshLayout();
      PageView page = getCurrentPage();
      Entity doc = page.getDocument();
      int top = topBar[1], pageH = bottomBar[0] - top, lh = top;
      // Page first, then the bars, popup list, main menu, soft-key labels and message box, each
      // drawn over what came before.
      page.paintPage(gw, top, pageH);
      gw.setFont(FontUtil.getFont(defaultFont));
      gw.setColor(0x000080);
      gw.fillRect(0, 0, w, top);
      gw.fillRect(0, bottomBar[0], w, h - bottomBar[0]);
      gw.setColor(0xFFFFFF);
      String t = doc == null ? null : doc.getTitle();
      // The title falls back to the document's address, then to string 163.
      if (FontUtil.isEmpty(t) && doc != null)
         t = doc.documentUrl;
      if (FontUtil.isEmpty(t))
         t = StringTable.getString(163);
      int tw = w - 4;
      // While the page's load task is active, a "..." marker sits at the right and the title gets
      // that much less width.
      if (page.loadTask != null && page.loadTask.isActive()) {
         tw -= FontUtil.stringWidth(defaultFont, "...") + 2;
         gw.drawAlignedString("...", 0, 0, w - 2, lh, 3, 2);
      }
      gw.drawText(t, 2, 0, tw, lh, 1, 2, "...", true, 0);

      PopupMenu pm = PopupMenu.getInstance();
      if (pm.visible)
         pm.paintMenu(gw);
      // the page paints its own popup and dialog
      Menu m = shownMenu();
      if (m != null && m == mainMenu)
         m.paint(gw, 0, top, w, pageH);

      // The soft keys belong to the popup's page while the popup list is shown.
      PageView sp = pm.visible ? pm.pageView : page;
      ExtendedCommand a = sp.leftSoftKey(), b = sp.rightSoftKey();
      String l, r;
      // Labels come from the first case that applies: a shown menu, the popup with no soft-key
      // commands, the page's own commands, or the defaults, where the right key reads back (337)
      // with history and exit (262) without.
      if (m != null) {
         String[] s = m.softKeyLabels();
         l = s[0];
         r = s[1] == null ? "" : s[1];
      } else if (pm.visible && a == null && b == null) {
         l = StringTable.getString(469);
         r = StringTable.getString(112);
      } else if (a != null || b != null) {
         l = a == null ? "" : a.getLabel();
         r = b == null ? "" : b.getLabel();
      } else {
         l = StringTable.getString(3);
         r = StringTable.getString(hasHistory(page) ? 337 : 262);
      }
      gw.setColor(0xFFFFFF);
      gw.drawAlignedString(l, 2, bottomBar[0], w / 2, lh, 1, 2);
      gw.drawAlignedString(r, w / 2, bottomBar[0], w / 2 - 2, lh, 3, 2);

      if (message != null && System.currentTimeMillis() < messageUntil) {
         char[][] lines = FontUtil.wrapText(message, w - 24, null, defaultFont);
         // The box is centred in the page area: two lines of a 16-pixel font give bh 40, and with
         // top 20 and pageH 280 it starts at y 140.
         int fh = FontUtil.fontHeight(defaultFont), bh = lines.length * fh + 8, by = top + (pageH - bh) / 2;
         gw.setColor(0xFFFFFF);
         gw.fillRect(8, by, w - 16, bh);
         gw.setColor(0x000080);
         gw.drawRect(8, by, w - 17, bh - 1);
         gw.setColor(0);
         for (int i = 0; i < lines.length; i++)
            gw.drawChars(lines[i], 0, lines[i].length, 12, by + 4 + i * fh);
      }
      repaintFlags = 0;
   }

   private static boolean hasHistory(PageView pv) {
      return pv.history != null && pv.history.size() > 0;
   }

   /** The main menu, or the current page's popup or dialog, when one is shown. */
   private Menu shownMenu() {
      PageView pv = getCurrentPage();
      // State 1 means shown; the main menu wins over the page's popup, and the popup over its
      // dialog.
      if (mainMenu != null && mainMenu.state == 1)
         return mainMenu;
      if (pv.popup != null && pv.popup.state == 1)
         return pv.popup;
      return pv.dialog != null && pv.dialog.state == 1 ? pv.dialog : null;
   }

   void refresh() {
      repaint();
   }

   void requestRedraw() {
      repaint();
   }

   /** Takes the screen size and font into the bars and lays the windows' pages out again. */
   void refreshLayout() {
      screenWidth = getWidth();
      int lh = FontUtil.fontHeight(defaultFont) + 4, h = getHeight();
      topBar[1] = lh;
      bottomBar[0] = h - lh;
      bottomBar[1] = h;
      for (int i = 0; i < windows.size(); i++)
         layoutDoc(((PageView) windows.elementAt(i)).getDocument());
      repaint();
   }

   protected void sizeChanged(int w, int h) {
      refreshLayout();
   }

   // ---- keys and pointer

   protected void onGameKeyPressed(int key) {
      // Only first presses are filtered by skipKey; repeats go straight to handleKey.
      if (!skipKey)
         handleKey(key);
   }

   protected void onGameKeyRepeated(int key) {
      handleKey(key);
   }

   /** Ends the emulated repeat of the released key. */
   protected void onGameKeyReleased(int key) {
      KeyRepeatTask.stop();
   }

   void handleKey(int key) {
      PageView page = getCurrentPage();
      PopupMenu pm = PopupMenu.getInstance();
      Menu m = shownMenu();
      // An open message box only swallows the key; the later branches each get it only when the
      // ones before do not apply.
      if (message != null && System.currentTimeMillis() < messageUntil) {
         messageUntil = 0;
      } else if (pm.visible) {
         if (key == -6 || key == -7)
            pm.onSoftKey(key, 0);
         else
            pm.pageView.handleKey(key, 0, pm.menu);
      } else if (m != null) {
         m.handleKey(key);
      } else if (view != null) {
         view.keyPressed(key, new int[1]);
      } else if (prefix) {
         prefix = false;
         // -9999 means the key has no action.
         short action = KeyMappingCanvas.findKeyValue(key, true);
         if (action != -9999)
            performAction(action);
      } else if (key == 35) {
         prefix = true;
      } else {
         // Only the digits 0-9 (48-57) and '*' (42) are looked up as shortcuts; other keys reach
         // the soft-key tests or the page.
         short action = (key >= 48 && key <= 57 || key == 42) ? KeyMappingCanvas.findKeyValue(key, false) : -9999;
         if (action != -9999)
            performAction(action);
         else if (key == -6)
            openMainMenu();
         else if (key == -7) {
            // Right soft key: back when the page has history, otherwise a question answered with
            // id -100, the exit row of MENU.
            if (hasHistory(page))
               page.goBack();
            else
               page.ask(StringTable.getString(262) + "?", this, -100);
         } else
            page.handleKey(key, 0, page.getDocument());
      }
      repaint();
   }

   protected void onPointerDown(int x, int y) {
      pointer(x, y, 0);
   }

   protected void onPointerDrag(int x, int y) {
      pointer(x, y, 1);
   }

   protected void onPointerUp(int x, int y) {
      pointer(x, y, 2);
   }

   private void pointer(int x, int y, int type) {
      messageUntil = 0;
      PageView page = getCurrentPage();
      PopupMenu pm = PopupMenu.getInstance();
      Menu m = shownMenu();
      // Decided on the down event, so the rest of a gesture that began on the popup list stays
      // with it even if the list hides.
      if (type == 0)
         onList = pm.visible;
      if (onList) {
         if (pm.visible)
            pm.handlePointer(x, y, (byte) type);
      } else if (y >= bottomBar[0]) {
         // The soft-key bar acts only on release: the page's toolbar gets it when no menu is shown
         // and the page has soft-key commands, otherwise the left half acts as key -6 and the
         // right half as -7.
         if (type == 2) {
            if (m == null && (page.leftSoftKey() != null || page.rightSoftKey() != null))
               page.handleToolbarPointer(x, (byte) type);
            else
               handleKey(x < screenWidth / 2 ? -6 : -7);
         }
      } else if (m != null) {
         m.handlePointer(x, y, type);
      } else if (y >= topBar[1]) {
         Entity doc = page.getDocument();
         // Screen to document coordinates: with the top bar 20 high and scrollY 100, a tap at y 50
         // reaches the page at y 130.
         page.handlePointer(x + doc.scrollX, y - topBar[1] + doc.scrollY, type, doc);
      }
      repaint();
   }

   /** A lcdui field box is shown (GameCanvas then leaves key 57 alone). */
   boolean isEditing() {
      return editing;
   }

   // ---- actions

   private void openMainMenu() {
      // Rebuilt on each opening, with each row's shortcut label from KeyMappingCanvas.
      mainMenu = new Menu(10, -1, this);
      for (int i = 0; i < MENU.length; i += 3)
         mainMenu.addItem(StringTable.getString(MENU[i + 1]), (byte) MENU[i + 2], KeyMappingCanvas.labelFor(MENU[i + 2]));
      mainMenu.setOwner(this);
      mainMenu.show(getCurrentPage());
   }

   void menuAction(byte id) {
      if (mainMenu != null)
         mainMenu.dismiss();
      // Id 120 is the confirm answer: the confirm text is cleared so submitForm sends instead of
      // asking again.
      if (id == 120) {
         Object[] p = pendingSubmit;
         Object[] data = (Object[]) p[1];
         data[4] = null;
         submitForm((PageView) p[0], data);
         return;
      }
      // Otherwise every MENU row whose id matches runs its action.
      for (int i = 0; i < MENU.length; i += 3)
         if ((byte) MENU[i + 2] == id)
            performAction(MENU[i]);
   }

   void performAction(int action) {
      PageView page = getCurrentPage();
      Entity doc = page.getDocument();
      int n = windows.size();
      switch (action) {
      case 48:
         openUrl("portal.example", 0, 0, 0, 0);
         break;
      case -1001:
         newWindow();
         // fall through: the new window asks for its address
      case 49:
         String u = getCurrentPage().getDocument().documentUrl;
         // An address longer than the box's 1024-character limit starts the box empty.
         openBox(new TextBox(StringTable.getString(375), u == null || u.length() > 1024 ? "" : u, 1024,
               TextField.URL), null);
         break;
      case 50:
      case 56:
         page.scrollPage(action == 50 ? -1 : 1);
         break;
      case 51:
         if (doc.documentUrl != null)
            load(page, doc.documentUrl, 0, null, null, 0);
         break;
      case 52:
      case 53:
      case 54:
         page.handleKey(action == 52 ? 1 : action == 53 ? 8 : 6, 0, doc);
         break;
      case 55:
         PopupMenu.getInstance().show();
         break;
      case 57:
         // the link the parser found on this page
         String next = doc.getLinkUrl(doc.nextLink);
         if (next == null)
            showFailure();
         else
            openUrl(next, 0, 0, 0, 0);
         break;
      case 42:
         page.goBack();
         break;
      case -1002:
         page.scrollTo(0);
         break;
      case -1008:
         page.scrollTo(doc.contentHeight);
         break;
      case -1003:
         closeWindow(currentWindowIndex);
         break;
      case -1004:
      case -1005:
      case -1015:
      case -1018:
         // Both FileBrowser arguments come from the action: the first is 0 for -1004 and -1005,
         // the second 0 for -1004 and -1015, each 1 otherwise.
         View v = new FileBrowser(this, page, action == -1004 || action == -1005 ? 0 : 1,
               action == -1004 || action == -1015 ? 0 : 1);
         showView(v);
         v.show(null);
         break;
      case -1006:
         display.setCurrent(new KeyMappingCanvas(display, this));
         break;
      case -1007:
         rotated = !rotated;
         // This and the other toggles below are saved at once through Settings.save.
         Settings.rotation = rotated ? 1 : 0;
         Settings.save();
         clearBuffer();
         refreshLayout();
         break;
      case -1009:
         Settings.imageMode = 1 - Settings.imageMode;
         Settings.save();
         refreshLayout();
         showMessage(StringTable.getString(391) + ": " + StringTable.getString(Settings.imageMode == 1 ? 145 : 146));
         break;
      case -1010:
      case -1011:
         // With 3 windows and window 0 current, -1010 gives (0 + 2) % 3 = 2, the previous one
         // wrapping round, and -1011 gives 1.
         switchWindow((currentWindowIndex + (action == -1010 ? n - 1 : 1)) % n);
         break;
      case -1012:
         savePage(doc);
         break;
      case -1013:
         WebClient.instance.destroyApp(true);
         WebClient.instance.notifyDestroyed();
         break;
      case -1014:
         String title = doc.getTitle();
         showMessage((FontUtil.isEmpty(title) ? StringTable.getString(163) : title) + "\n" + doc.documentUrl);
         break;
      case -1016:
         // Cycles the MIDP font sizes small (8), medium (0), large (16), then small again; any
         // other value becomes small.
         Settings.fontSize = (byte) (Settings.fontSize == 8 ? 0 : Settings.fontSize == 0 ? 16 : 8);
         Settings.save();
         fontSize = defaultFont = Settings.fontSize;
         refreshLayout();
         // the page's text takes the size when it is parsed again
         performAction(51);
         break;
      case -1017:
         showMessage(StringTable.getString(359) + ": " + FontUtil.formatSize(totalBytesRead));
         break;
      case -1019:
         // GameCanvas takes the screenshot on key -10; the select key it also yields is dropped
         skipKey = true;
         keyPressed(-10);
         keyReleased(-10);
         skipKey = false;
         break;
      case -1020:
         Settings.linkScan = !Settings.linkScan;
         Settings.save();
         showMessage(StringTable.getString(373) + ": " + StringTable.getString(Settings.linkScan ? 145 : 146));
         break;
      case -1021:
         FormHistory.clear();
         showSuccess();
         break;
      case -1022:
         openMainMenu();
      }
      repaint();
   }

   /** Writes the page as simple HTML into the saved-pages folder as "<title>.uhtml". */
   private void savePage(Entity doc) {
      String t = doc.getTitle();
      // Characters not allowed in file names become '_': a title "a/b: c" gives "a_b_ c.uhtml"; a
      // blank title gives "page".
      StringBuffer name = new StringBuffer(FontUtil.isBlank(t) ? "page" : t.trim());
      for (int i = 0; i < name.length(); i++)
         if ("\\/:*?\"<>|".indexOf(name.charAt(i)) != -1)
            name.setCharAt(i, '_');
      try {
         FileEntry f = FileEntry.open(FileHandler.savedPagesDirectory + name + ".uhtml", 3);
         // Mode 3 is Connector.READ_WRITE; an existing file is deleted and created again, so no
         // bytes of an older, longer page remain.
         if (f.exists())
            f.delete();
         f.create();
         OutputStream out = f.openOutput();
         StreamingByteBuffer buf = new StreamingByteBuffer(out);
         buf.write(FontUtil.toBytes(doc.toHtml()));
         buf.flushToSink();
         out.close();
         f.closeConnection();
         showSuccess();
      } catch (Throwable e) {
         showFailure();
      }
   }

   // ---- windows and views

   void newWindow() {
      windows.addElement(newPage());
      currentWindowIndex = windows.size() - 1;
      repaint();
   }

   void switchWindow(int index) {
      // An index out of range is ignored, but an open popup list is still hidden.
      if (index >= 0 && index < windows.size())
         currentWindowIndex = index;
      if (PopupMenu.getInstance().visible)
         PopupMenu.getInstance().hide();
      repaint();
   }

   /** Never closes the last window; closing the home window makes the first remaining one home. */
   void closeWindow(int index) {
      if (windows.size() < 2 || index < 0 || index >= windows.size())
         return;
      PageView pv = (PageView) windows.elementAt(index);
      // Its load is cancelled before the page is released.
      if (pv.loadTask != null)
         pv.loadTask.setCancelled(true);
      pv.release();
      windows.removeElementAt(index);
      if (pv == homeWindow)
         homeWindow = (PageView) windows.elementAt(0);
      // Keeps the same page current when an earlier window closes (4 windows, current 3, close 1
      // gives 2) and steps back when the last one closes (current 3, close 3 gives 2).
      if (currentWindowIndex > index || currentWindowIndex >= windows.size())
         currentWindowIndex--;
      if (PopupMenu.getInstance().visible)
         PopupMenu.getInstance().show();
      repaint();
   }

   void showView(View v) {
      view = v;
      repaint();
   }

   void closeView(View v) {
      // Only the current View is cleared, so closing an older one leaves a newer View open.
      if (view == v)
         view = null;
      repaint();
   }

   // ---- loading

   int getOpenMode() {
      return 0;
   }

   /** openMode 1 opens in a new window; a "#name" on the current page only scrolls there. */
   void openUrl(String url, int method, int data, int openMode, int origin) {
      url = UrlUtil.normalize(url);
      if (openMode == 1)
         newWindow();
      // The target is the current window, not an open View's page.
      PageView target = (PageView) windows.elementAt(currentWindowIndex);
      Entity doc = target.getDocument();
      int hash = url.indexOf('#');
      if (hash != -1 && doc != null && doc.documentUrl != null) {
         String cur = doc.documentUrl;
         if (cur.indexOf('#') != -1)
            cur = cur.substring(0, cur.indexOf('#'));
         int y = doc.anchorY(url.substring(hash + 1));
         if (cur.equals(url.substring(0, hash)) && y >= 0) {
            target.scrollTo(y);
            repaint();
            return;
         }
      }
      load(target, url, 0, null, null, origin);
   }

   private RequestWorker load(PageView target, String url, int method, byte[] post, String type, int origin) {
      // One load per page: an active one is cancelled before the new worker replaces it.
      if (target.loadTask != null && target.loadTask.isActive())
         target.loadTask.setCancelled(true);
      RequestWorker w = new RequestWorker(this, target, url, method, post, type, origin);
      target.loadTask = w;
      w.start();
      return w;
   }

   /**
    * data = {action, Integer method, Integer encType, charset, confirm, names, values, and the names
    * and values FormHistory keeps}; a confirm text asks first (menu id 120 submits).
    */
   void submitForm(PageView pv, Object[] data) {
      if (data[4] != null) {
         pendingSubmit = new Object[] { pv, data };
         pv.ask((String) data[4], this, 120);
         return;
      }
      // no action: the page's own address
      String action = UrlUtil.resolve(pv.getDocument().documentUrl, (String) data[0]);
      String cs = FontUtil.isEmpty((String) data[3]) ? "UTF-8" : (String) data[3];
      String[] names = (String[]) data[5], values = (String[]) data[6];
      // The values FormHistory keeps are stored before the request goes out; no charset given
      // means UTF-8.
      FormHistory.remember((String[]) data[7], (String[]) data[8]);
      // Method 1 with encoding type 1 sends a multipart POST: the worker gets the names, values
      // and charset, and the fixed boundary in its content type.
      if (((Integer) data[1]).intValue() == 1 && ((Integer) data[2]).intValue() == 1) {
         RequestWorker w = new RequestWorker(this, pv, action, 1, null, "multipart/form-data; boundary=FlPm4LpSXsE", 0);
         w.multipart = new Object[] { names, values, cs };
         pv.loadTask = w;
         w.start();
         return;
      }
      StringBuffer q = new StringBuffer();
      for (int i = 0; i < names.length; i++) {
         if (i > 0)
            q.append('&');
         // Builds name=value pairs joined by '&', each part encoded in the form's charset.
         q.append(UrlUtil.encode(names[i], cs)).append('=').append(UrlUtil.encode(values[i], cs));
      }
      // Method 0 appends the query to the action, with '&' when it already has a '?'; any other
      // method posts it as the body.
      if (((Integer) data[1]).intValue() == 0)
         load(pv, action + (action.indexOf('?') == -1 ? "?" : "&") + q, 0, null, null, 0);
      else
         load(pv, action, 1, q.toString().getBytes(), "application/x-www-form-urlencoded", 0);
   }

   // ---- field editing

   /** The page whose focused field a picker fills: the View's parent page, or the current page. */
   Entity currentField() {
      return view != null ? view.screen.parent.getDocument() : getCurrentPage().getDocument();
   }

   /** A select gets a List of its options, any other field a TextBox. */
   void editField(PageView pv) {
      Entity doc = pv.getDocument();
      // Kind 5 is a select; its List allows several choices only for a multiple select.
      if (doc.focusKind() == 5) {
         List l = new List("Input", doc.isMultiple() ? List.MULTIPLE : List.EXCLUSIVE, doc.optionLabels(), null);
         l.setSelectedFlags(doc.optionStates());
         openBox(l, doc);
      } else {
         String v = doc.getValue();
         int max = doc.maxLength();
         // No positive maximum gives 4096, and the box holds at least the current value, since
         // TextBox refuses a text longer than its maximum size.
         if (max <= 0)
            max = 4096;
         openBox(new TextBox("Input", v, Math.max(max, v.length()), doc.isPassword() ? TextField.PASSWORD : TextField.ANY), doc);
      }
   }

   /** Shows s with OK/Cancel; OK fills doc's focused field, or opens the address when doc is null. */
   private void openBox(Screen s, Entity doc) {
      editDoc = doc;
      editing = true;
      s.addCommand(new Command(StringTable.getString(25), Command.OK, 1));
      s.addCommand(new Command(StringTable.getString(112), Command.CANCEL, 2));
      s.setCommandListener(this);
      display.setCurrent(s);
   }

   public void commandAction(Command c, Displayable d) {
      // Both commands return to the canvas; only OK changes anything.
      editing = false;
      showMainScreen();
      if (c.getCommandType() != Command.OK)
         return;
      if (d instanceof List) {
         // A List copies its selection flags into the field's options; a TextBox opens its text as
         // an address or fills the field.
         boolean[] f = new boolean[((List) d).size()];
         ((List) d).getSelectedFlags(f);
         editDoc.setOptionStates(f);
      } else if (editDoc == null)
         openUrl(((TextBox) d).getString(), 0, 0, 0, 0);
      else
         editDoc.setText(((TextBox) d).getString());
      repaint();
   }

   // ---- messages

   void showMainScreen() {
      display.setCurrent(this);
      repaint();
   }

   /** Shows text in a box over the page until the next key or tap, or for 2 s. */
   void showMessage(String text) {
      message = text;
      messageUntil = System.currentTimeMillis() + 2000;
      // A thread repaints just after the 2 s, so the box goes away even with no input; the 50 ms
      // extra makes sure messageUntil has passed.
      new Thread(this).start();
      repaint();
   }

   /** Shows text in an Alert for 2 s, then next. */
   void showMessage(String text, Displayable next) {
      message = text;
      // This form sets message but not messageUntil, and shows an Alert instead of the box.
      Alert a = new Alert(null, text, null, null);
      a.setTimeout(2000);
      display.setCurrent(a, next);
   }

   /** Clears the message box when its time is up. */
   public void run() {
      try {
         Thread.sleep(2050);
      } catch (InterruptedException e) {
      }
      repaint();
   }

   void showSuccess() {
      showMessage(StringTable.getString(158));
   }

   void showFailure() {
      showMessage(StringTable.getString(159));
   }

   void onOutOfMemory() {
      System.gc();
      showFailure();
   }

   // ---- device

   static boolean useCommandMenu() {
      return false;
   }

   static boolean supportsImageCapture() {
      // True when the device property says so or MMAPI lists a "capture" protocol.
      return "true".equals(System.getProperty("supports.video.capture")) || hasCamera();
   }

   static boolean hasCamera() {
      try {
         // Null asks for the protocols of every content type; any Throwable, as when MMAPI is
         // absent, gives false.
         String[] p = Manager.getSupportedProtocols(null);
         for (int i = 0; i < p.length; i++)
            if ("capture".equals(p[i]))
               return true;
      } catch (Throwable e) {
      }
      return false;
   }

   static boolean canOpenFiles() {
      return System.getProperty("microedition.io.file.FileConnection.version") != null;
   }

   static boolean hasFilePermission() {
      return true;
   }

   static boolean hasExtraBinding() {
      try {
         // A non-numeric or missing entry gives false.
         return Integer.parseInt(AppConfig.values[1]) != 0;
      } catch (Exception e) {
         return false;
      }
   }

   // ---- fetched images (TaskQueueThread)

   static boolean isEnabled(int mask) {
      return (features & mask) != 0;
   }

   static void dispatch(int level, Entity e) {
      // Repaints through the singleton, which must already exist.
      e.markDirtyLevel(level);
      instance.repaint();
   }

   static Object resultOf(Object key) {
      return results.get(key);
   }

   static void storeResult(Object key, Object result) {
      if (result != null)
         results.put(key, result);
   }

   static Object buildResult(Entity e, int id, int[] extra) {
      return e.resources.imageAt(id);
   }

   void queueImage(Entity e, String key, int id) {
      // Task layout: {entity, null, key, {id, id}, null}; notifying the lock wakes the task thread
      // to take it.
      taskQueue.tasks.addElement(new Object[] { e, null, key, new int[] { id, id }, null });
      synchronized (taskQueue.lock) {
         taskQueue.lock.notify();
      }
   }
}
