import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** Windows and the window list (PopupMenu): open, list, switch by keys and tap, close, the list's rules. */
public class WindowsTest {
   /**
    * Shared by the helpers; start() resets them for each test.
    */
   static GameState app;
   static PopupMenu pm;

   static void tap(int[] p) {
      app.pointerPressed(p[0], p[1]);
      app.pointerReleased(p[0], p[1]);
   }

   /** The new window action (#0), then the address typed into its box and OK. */
   static void newWindow(String path, String title) throws Exception {
      // Each page links to path + "b" and has checkbox c, for the history and tap-through checks.
      Harness.page(path, "<html><head>" + (title.isEmpty() ? "" : "<title>" + title + "</title>") + "</head><body>"
            + path + " <a href='" + path + "b'>more</a> <input type=checkbox name=c></body></html>");
      Harness.press('#');
      Harness.press('0');
      TextBox box = (TextBox) app.display.getCurrent();
      box.setString(Harness.url(path));
      app.commandAction(new Command("OK", Command.OK, 1), box);
      // Waits on the address, not the title, since untitled pages have none.
      Harness.waitFor(path, () -> app.display.getCurrent() == app && Harness.doc().documentUrl.endsWith(path));
   }

   /**
    * Reads a private int of PopupMenu by reflection.
    */
   static int menuInt(String name) throws Exception {
      java.lang.reflect.Field f = PopupMenu.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(pm);
   }

   /** The list's item records in order. */
   static List<byte[]> records() {
      List<byte[]> out = new ArrayList<>();
      Entity m = pm.menu;
      for (int i = 0; i < m.nodes.count; i++) {
         Tile l = (Tile) m.nodes.items[i];
         for (int k = 0; k < l.count; k++)
            out.add((byte[]) l.items[k]);
      }
      return out;
   }

   /** "title" for item 50, "x<n>" for item 49. */
   static String label(byte[] r) {
      Object d = pm.menu.items.elementAt(Tile.indexOf(r, PageView.itemKey, 0));
      return r[0] == 50 ? (String) ((Object[]) d)[1] : "x" + d;
   }

   /** The list's rows as label() gives them; the focused one starred. */
   static List<String> rows() {
      List<String> out = new ArrayList<>();
      for (byte[] r : records())
         out.add(label(r) + (r == pm.menu.getFocusedItem() ? "*" : ""));
      return out;
   }

   /** Screen point inside the row of the list whose text is row (as rows() gives it). */
   static int[] at(String row) throws Exception {
      // x is 10 px left of the row's right edge. y is the row's middle, moved by menuY and the
      // list's scroll.
      for (byte[] r : records())
         if (label(r).equals(row))
            return new int[] { Tile.getFirst(r, 1) + Tile.getFirst(r, 5) - 10,
                  menuInt("menuY") + Tile.getSecond(r, 1) + Tile.getSecond(r, 5) / 2 - pm.menu.scrollY };
      throw new AssertionError(row + " not in " + rows());
   }

   static void shows(int index, String path) {
      assertFalse(pm.visible);
      assertEquals(index, app.currentWindowIndex);
      assertTrue(Harness.doc().documentUrl, Harness.doc().documentUrl.endsWith(path));
   }

   static void start() throws Exception {
      Harness.start();
      app = Harness.app();
      pm = PopupMenu.getInstance();
      // State survives from earlier tests. closeWindow(1) is repeated because the later windows
      // move down one index each time.
      if (pm.visible)
         pm.hide();
      while (app.windows.size() > 1)
         app.closeWindow(1);
   }

   @Test
   public void threeWindowsSwitchByKeysAndTapAndClose() throws Exception {
      start();
      assertEquals(0, app.getCurrentPage().history.size());
      newWindow("/a", "A");
      // a fresh window has no history: its right soft key asks to exit
      assertEquals(0, app.getCurrentPage().history.size());
      Harness.press(-7);
      assertEquals(1, app.getCurrentPage().dialog.state);
      Harness.press(-7);
      newWindow("/b", "B");
      newWindow("/c", "C");
      Harness.press('7');
      assertTrue(pm.visible);
      // Each window gives a "n.title" row then its close row "x<index>"; the current window is
      // starred.
      assertEquals(Arrays.asList("1.Portal", "x0", "2.A", "x1", "3.B", "x2", "4.C*", "x3"), rows());
      // by keys: up past B's close row to its title, then fire
      Harness.press(-1);
      Harness.press(-1);
      assertEquals("3.B*", rows().get(4));
      Harness.press(-5);
      shows(2, "/b");
      // by tap
      Harness.press('7');
      tap(at("2.A"));
      shows(1, "/a");
      // close B from the list: the list stays open, updated, and A stays current
      Harness.press('7');
      tap(at("x2"));
      // Closing B renumbers: C becomes 3. and its close row x2.
      assertEquals(Arrays.asList("1.Portal", "x0", "2.A*", "x1", "3.C", "x2"), rows());
      Harness.press(-7);
      shows(1, "/a");
      // each window keeps its own page and history
      Harness.press(-2);
      Harness.press(-5);
      Harness.waitFor("/ab", () -> Harness.doc().documentUrl.endsWith("/ab"));
      Harness.press('#');
      Harness.press('*');
      shows(2, "/c");
      // C kept its own empty history.
      assertEquals(0, app.getCurrentPage().history.size());
      previous();
      shows(1, "/ab");
      // Window 1 kept its history: '*' returns from /ab to /a.
      Harness.press('*');
      shows(1, "/a");
   }

   /** #9 (previous window) as translated keys: the raw '9' also takes a screenshot when those are on. */
   static void previous() throws Exception {
      app.handleKey('#');
      app.handleKey('9');
      Thread.sleep(30);
   }

   static boolean checked() {
      // Whether checkbox c is among the submitted values.
      return Arrays.asList((String[]) Harness.doc().submitData()[5]).contains("c");
   }

   @Test
   public void listRules() throws Exception {
      start();
      // one window: its title and close row; closing the last window is refused, the list closes
      Harness.press('7');
      assertEquals(Arrays.asList("1.Portal*", "x0"), rows());
      // The only window cannot be closed.
      tap(at("x0"));
      assertEquals(1, app.windows.size());
      assertFalse(pm.visible);
      // a page without a title
      newWindow("/u", "");
      Harness.press('7');
      assertEquals("2.Untitled*", rows().get(2));
      // the bottom bar is the list's toolbar: right Cancel, left Select
      int bar = GameState.bottomBar[0] + 2;
      tap(new int[] { 200, bar });
      shows(1, "/u");
      previous();
      Harness.press('7');
      // From window 0, two downs pass x0 and focus "2.Untitled", so Select shows window 1.
      Harness.press(-2);
      Harness.press(-2);
      tap(new int[] { 20, bar });
      shows(1, "/u");
      // a tap outside closes the list and does not reach the page under it
      Harness.press(-2);
      Harness.press(-2);
      int[] r = Harness.doc().focusBounds();
      // Page to screen: add the top bar height, subtract the page scroll.
      int[] box = { r[0] + 2, r[1] + 2 + GameState.topBar[1] - Harness.doc().scrollY };
      tap(box);
      assertTrue(checked());
      Harness.press('7');
      // The same tap with the list open only closes the list, so the box stays checked.
      tap(box);
      assertFalse(pm.visible);
      assertTrue(checked());
      // the height is capped between the bars; a drag scrolls and cancels the tap
      for (int i = 0; i < 6; i++)
         app.newWindow();
      Harness.press('7');
      assertEquals(GameState.bottomBar[0] - GameState.topBar[1], menuInt("menuHeight"));
      assertEquals(GameState.topBar[1], menuInt("menuY"));
      assertEquals("8.Untitled*", rows().get(14));
      int[] p = at("4.Untitled");
      int top = pm.menu.scrollY;
      app.pointerPressed(p[0], p[1]);
      for (int d = 10; d <= 40; d += 10)
         app.pointerDragged(p[0], p[1] + d);
      app.pointerReleased(p[0], p[1] + 40);
      assertTrue(pm.visible);
      // Dragging down 40 px lowers scrollY by 40. The release after a drag selects nothing, so
      // window 7 stays current.
      assertEquals(top - 40, pm.menu.scrollY);
      assertEquals(7, app.currentWindowIndex);
      Harness.press(-7);
      // previous and next window wrap around
      Harness.press('#');
      Harness.press('*');
      assertEquals(0, app.currentWindowIndex);
      previous();
      assertEquals(7, app.currentWindowIndex);
   }
}
