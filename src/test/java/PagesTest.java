/*
 * Drives the running app through Harness from the portal to page A by a typed address, then checks
 * A's styles from its own and its linked CSS, its list bullet and its table cells. It then lets
 * the meta refresh open B, goes back with -7, follows A's link to B's anchor and goes back again.
 * Two slow loads are cancelled, by key and by tap, and a failing load leaves A in place. Last it
 * checks the traffic counter and a reload in a larger font.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** The job: portal, typed address, styles, meta refresh, link, back, cancel, traffic, font size. */
public class PagesTest {
   /**
    * Finds the first record whose first byte is 1 and whose text, cut from Entity's private chars
    * array at offset indexOf(r, 9, 0) and length getFirst(r, 17), equals t; the AssertionError
    * carries t.
    */
   static byte[] item(Entity e, String t) throws Exception {
      java.lang.reflect.Field f = Entity.class.getDeclaredField("chars");
      f.setAccessible(true);
      for (int i = 0; i < e.nodes.count; i++)
         for (Object o : ((Tile) e.nodes.items[i]).items) {
            byte[] r = (byte[]) o;
            if (r != null && r[0] == 1 && new String((char[]) f.get(e), Tile.indexOf(r, 9, 0), Tile.getFirst(r, 17)).equals(t))
               return r;
         }
      throw new AssertionError(t);
   }

   /**
    * Compared as 0xRRGGBB in these tests: red gives 0xFF0000.
    */
   static int color(byte[] r) { return Tile.indexOf(r, 19, 0); }

   /**
    * Waits until a ProgressScreen is current, then 300 ms more, and returns it while /slow is
    * still loading.
    */
   static ProgressScreen loadSlow(GameState app) throws Exception {
      app.openUrl(Harness.url("/slow"), 0, 0, 0, 0);
      Harness.waitFor("loading", () -> app.display.getCurrent() instanceof ProgressScreen);
      Thread.sleep(300);
      return (ProgressScreen) app.display.getCurrent();
   }

   @Test
   public void opensAnAddressFollowsRefreshAndLinkGoesBackCancelsAndCountsTraffic() throws Exception {
      Harness.start();
      GameState app = Harness.app();
      assertEquals("Portal", Harness.title());
      String css = "h2 { color: #00ff00 } .x { background-color: yellow }";
      String a = "<html><head><title>A</title><style>h1 { color: red }</style><link rel=stylesheet type=text/css href=s.css>"
            + "<meta http-equiv=refresh content=\"1; url=b\"></head><body><h1>H1</h1><h2>H2</h2><div class=x>y</div>"
            + "<ul><li>one<li>two</ul><table><tr><td>c1<td>c2</table><p><a href=\"b#end\">to b</a></p></body></html>";
      StringBuilder b = new StringBuilder("<title>B</title>");
      // 60 paragraphs with the anchor at i == 20, so B is long and its anchor lies well down the
      // page.
      for (int i = 0; i < 60; i++) b.append(i == 20 ? "<a name=end>end</a>" : "<p>b" + i);
      Harness.pages.put("/s.css", new Object[] {"text/css", css});
      Harness.page("/a", a);
      Harness.page("/b", b.toString());
      Harness.pages.put("/slow", new Object[] {"text/html", "<title>Slow</title>", 1500});
      // totalBytesRead is static and cumulative, so only the difference from here is checked.
      long before = GameState.totalBytesRead;

      Harness.press(app, '1');
      Harness.waitFor("address box", () -> app.display.getCurrent() instanceof TextBox);
      TextBox box = (TextBox) app.display.getCurrent();
      box.setString(Harness.url("/a"));
      app.commandAction(new Command("OK", Command.OK, 1), box);
      Harness.waitFor("A", () -> app.display.getCurrent() == app && Harness.title().equals("A"));
      Entity e = Harness.doc();
      byte[] h1 = item(e, "H1"), c1 = item(e, "c1"), c2 = item(e, "c2");
      // h1 red from the inline style, H2 green from s.css, and tile 3 (the .x div) yellow.
      assertArrayEquals(new int[] { 0xFF0000, 17, 0x00FF00, 0xFFFF00 }, new int[] { color(h1), h1[15], color(item(e, "H2")),
            ((Tile) e.currentPage.tiles.elementAt(3)).style[7] });
      // A list item's text starts with U+25CF; item throws if that text is missing.
      item(e, "\u25CFone");
      // Both cells share the value at offset 3 and c2's value at offset 1 exceeds 100, so they sit
      // side by side.
      assertTrue(Tile.getFirst(c1, 3) == Tile.getFirst(c2, 3) && Tile.getFirst(c2, 1) > 100);

      Harness.waitFor("B by refresh", () -> Harness.title().equals("B"));
      // The refresh (content "1; url=b") put A into history, so -7 returns to it.
      Harness.press(app, -7);
      assertEquals("A", Harness.title());
      Harness.press(app, -2);
      Harness.press(app, -5);
      Harness.waitFor("B by link", () -> app.display.getCurrent() == app && Harness.title().equals("B"));
      // The "#end" in the link scrolls B to the anchor's y; the > 200 check needs the 20
      // paragraphs above it.
      assertEquals(Harness.doc().anchorY("end"), Harness.doc().scrollY);
      assertTrue(Harness.doc().scrollY > 200);
      Harness.press(app, -7);
      assertEquals("A", Harness.title());

      Harness.press(loadSlow(app), -7);
      Harness.waitFor("cancel by key", () -> app.display.getCurrent() == app);
      ProgressScreen ps = loadSlow(app);
      ps.pointerPressed(ps.getWidth() - 4, ps.getHeight() - 4);
      Harness.waitFor("cancel by tap", () -> app.display.getCurrent() == app);
      // 2000 ms outlasts the 1500 in the /slow entry, so a cancelled result arriving late would
      // replace A.
      Thread.sleep(2000);
      assertEquals("A", Harness.title());
      assertNull(app.message); // a cancelled load says nothing; one that fails says so and keeps the page
      app.openUrl("http://127.0.0.99:1/x.html", 0, 0, 0, 0);
      Harness.waitFor("the failure", () -> app.display.getCurrent() == app && StringTable.getString(159).equals(app.message));
      assertEquals("A", Harness.title());

      app.menuAction((byte) 45);
      // Worked sum: A and s.css once, B twice (refresh and link); going back adds nothing.
      assertEquals(a.length() + css.length() + 2 * b.length(), GameState.totalBytesRead - before);
      assertEquals("Traffic: " + FontUtil.formatSize(GameState.totalBytesRead), app.message);
      app.performAction(-1016);
      // A new Entity appears, and c1's byte 15 is 16, where the same byte was 17 in the earlier
      // check of h1.
      Harness.waitFor("A in large", () -> Harness.doc() != e && item(Harness.doc(), "c1")[15] == 16);
      // the reload replaced A: back leads to the page before it
      assertEquals("Portal", ((Entity) app.getCurrentPage().history.lastElement()).getTitle());
   }
}
