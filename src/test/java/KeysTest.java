import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Shortcut keys (KeyMappingCanvas), screenshot, rotation; key translation and emulated repeat. */
public class KeysTest {
   static GameState app;

   @Before
   public void start() throws Exception {
      Harness.start();
      app = Harness.app();
      Harness.page("/k", "<html><head><title>K</title></head><body><a href='/k2'>link</a></body></html>");
      Harness.page("/k2", "<html><head><title>K2</title></head><body>two</body></html>");
      Harness.waitFor("the main screen", () -> app.display.getCurrent() == app);
      Harness.open("/k", "K");
   }

   /** Runs r on the event thread, as MicroEmulator delivers keys and paints. */
   static void ui(Runnable r) throws Exception {
      // A FutureTask carries an exception thrown on the event thread back to the test, and gives
      // up after 5 seconds.
      FutureTask<Object> f = new FutureTask<>(r, null);
      app.display.callSerially(f);
      f.get(5, TimeUnit.SECONDS);
   }

   static void press(int... raw) throws Exception {
      for (int k : raw) {
         ui(() -> app.keyPressed(k));
         ui(() -> app.keyReleased(k));
      }
   }

   /** Opens the shortcut keys with their own key, #5, and presses keys there. */
   static KeyMappingCanvas keysScreen(int... keys) throws Exception {
      Harness.waitFor("the main screen", () -> app.display.getCurrent() == app);
      press('#', '5');
      Harness.waitFor("the shortcut keys", () -> app.display.getCurrent() instanceof KeyMappingCanvas);
      KeyMappingCanvas km = (KeyMappingCanvas) app.display.getCurrent();
      for (int k : keys)
         ui(() -> km.keyPressed(k));
      return km;
   }

   static void command(KeyMappingCanvas km, int type) {
      // Only the command type counts; the label and priority are unused.
      km.commandAction(new Command("", type, 1), km);
   }

   /** HELP restores the defaults and saves them; Cancel leaves. */
   static void restoreDefaults() throws Exception {
      KeyMappingCanvas km = keysScreen();
      command(km, Command.HELP);
      command(km, Command.CANCEL);
   }

   static String label(int menuId) {
      char[] c = KeyMappingCanvas.labelFor((short) menuId);
      return c == null ? null : new String(c);
   }

   /** What a restart does: the table loaded afresh from the RMS. */
   static short afterRestart(int key) {
      // Clearing the table makes the next lookup read the saved one.
      KeyMappingCanvas.entries = null;
      Settings.load();
      return KeyMappingCanvas.findKeyValue(key, false);
   }

   /** The key the main menu shows beside its item id. */
   static String menuLabel(int id) throws Exception {
      press(-6);
      String label = null;
      for (Object o : app.mainMenu.items)
         if ((Integer) ((Object[]) o)[1] == id)
            label = new String((char[]) ((Object[]) o)[2]);
      press(-7);
      return label;
   }

   static int shots() {
      return Harness.file("c").list((d, name) -> name.startsWith("screenshot")).length;
   }

   /** Presses keys, waits for the next screenshot file and reads it. */
   static BufferedImage screenshot(int... keys) throws Exception {
      File f = Harness.file("c/screenshot" + (shots() + 1) + ".png");
      press(keys);
      Harness.waitFor("a screenshot", () -> f.length() > 0);
      Thread.sleep(2100); // its message box goes, and with it the key it would take
      return ImageIO.read(f);
   }

   @Test
   public void rebindSaveRestartDefaultsAndCancel() throws Exception {
      // So no binding saved by another test in this JVM applies.
      try { RecordStore.deleteRecordStore("settings"); } catch (Exception e) { }
      command(keysScreen('7'), Command.CANCEL); // row 0 (home page, key 0) took 7: discarded
      // 48 is what '0' gives by default; the cancelled 7 left it so.
      assertEquals(48, KeyMappingCanvas.findKeyValue('0', false));
      command(keysScreen('7'), Command.OK);
      assertEquals(StringTable.getString(536), app.message);
      // '7' still gives 48 after a reload, so OK saved the binding.
      assertEquals(48, afterRestart('7'));
      Harness.waitFor("the main screen", () -> app.display.getCurrent() == app);
      press('7');
      Harness.waitFor("the portal", () -> Harness.title().equals("Portal"));
      assertEquals("7", menuLabel(1));
      restoreDefaults();
      assertEquals(48, afterRestart('0'));
   }

   @Test
   public void screenshotWritesTheScreenAsAnImageFile() throws Exception {
      BufferedImage img = screenshot(-10);
      assertEquals(320, img.getHeight());
      // 0x000080 is the title bar's colour on the 240x320 screen.
      assertEquals(0x000080, img.getRGB(120, 5) & 0xFFFFFF); // the title bar
      assertEquals(0xFFFFFF, img.getRGB(120, 200) & 0xFFFFFF); // the page
      AppConfig.values[3] = "1"; // on its own thread
      assertEquals(0x000080, screenshot('9').getRGB(120, 5) & 0xFFFFFF);
      AppConfig.values[3] = "0";
      // the screenshot action: its row (unbound, 4 up from the first) takes #9
      command(keysScreen(-1, -1, -1, -1, '#', '9'), Command.OK);
      Harness.waitFor("the main screen", () -> app.display.getCurrent() == app);
      screenshot('#', '9');
      AppConfig.values[1] = "0"; // screenshots off
      int n = shots();
      press(-10, '#', '9');
      // Neither the screenshot key nor its new binding writes a file.
      Thread.sleep(300);
      assertEquals(n, shots());
      AppConfig.values[1] = "1";
      // Later tests in this JVM expect the default keys.
      restoreDefaults();
   }

   /** The colour at (x, y) of MicroEmulator's screen, as its window shows it. */
   static int screen(int x, int y) {
      J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      return ((BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
   }

   @Test
   public void rotationTurnsEveryScreenAndTapsStillHit() throws Exception {
      press('#', '6');
      assertTrue(GameCanvas.rotated);
      assertEquals(1, Settings.rotation);
      // the title bar runs down the left edge, the soft keys' bar down the right one
      Harness.waitFor("the turned screen", () -> screen(2, 300) == 0x000080 && screen(237, 10) == 0x000080
            && screen(120, 5) == 0xFFFFFF);
      // the link's place on the page (10, below the title bar) turned: a tap there follows it
      int bx = 10, by = GameState.topBar[1] + 6;
      // A point (x, y) on the upright page is tapped at (y, 320 - x). The link at x 10 is tapped
      // at y 310.
      ui(() -> app.pointerPressed(by, 320 - bx));
      ui(() -> app.pointerReleased(by, 320 - bx));
      Harness.waitFor("the linked page", () -> app.display.getCurrent() == app && Harness.title().equals("K2"));
      press(-6); // the main menu turned too: its box's lower edge runs down by the soft keys' bar
      // The menu box's black edge sits just left of the soft keys' bar.
      Harness.waitFor("the turned menu", () -> screen(GameState.bottomBar[0] - 1, 310) == 0);
      press(-7);
      // a screenshot shows the screen as it is, turned
      assertEquals(0x000080, screenshot(-10).getRGB(2, 300) & 0xFFFFFF);
      press('#', '6');
      assertFalse(GameCanvas.rotated);
      assertEquals(0, Settings.rotation);
      Harness.waitFor("the screen upright", () -> screen(120, 5) == 0x000080 && screen(2, 300) == 0xFFFFFF);
   }

   /** The top of the cursor's bar on the shortcut-keys screen, as the screen shows it; -1 for none. */
   static int cursorBar() {
      // Scans column 4 top down; the first row in the bar's colour is its top.
      for (int y = 0; y < 320; y++)
         if (screen(4, y) == 3105752)
            return y;
      return -1;
   }

   @Test
   public void keysScreenRepaintsTheCursorWhereItMoves() throws Exception {
      KeyMappingCanvas km = keysScreen();
      Harness.waitFor("the cursor's bar", () -> cursorBar() >= 0);
      int top = cursorBar();
      ui(() -> km.keyPressed(-2)); // down a row: the next paint shows the bar there
      Harness.waitFor("the bar a row lower", () -> cursorBar() > top);
      command(km, Command.CANCEL);
   }

   @Test
   public void bindingRules() throws Exception {
      KeyMappingCanvas km = keysScreen('0'); // its own key: nothing changes
      assertEquals(48, KeyMappingCanvas.findKeyValue('0', false));
      // left pages down 11 rows at a time and wraps at the end; right on the first row goes to the last page
      Field c = KeyMappingCanvas.class.getDeclaredField("cursor");
      c.setAccessible(true);
      int[] rows = new int[5];
      for (int i = 0; i < 5; i++) {
         km.keyPressed(i == 3 ? -4 : -3);
         rows[i] = c.getInt(km);
      }
      // 11, 22, then 0 by wrapping. Right from row 0 goes to the last page's row 22, and left from
      // there back to 0.
      assertArrayEquals(new int[] { 11, 22, 0, 22, 0 }, rows);
      km.keyPressed('#');
      km.keyPressed('3'); // #3 (file manager's) swaps in: file manager gets 0
      assertEquals("#3", label(1));
      assertEquals("0", label(22));
      km.keyPressed('#');
      km.keyPressed('#'); // ##: save page gets #3
      assertEquals("##", label(1));
      assertEquals(-1012, KeyMappingCanvas.findKeyValue('3', true));
      km.keyPressed('#');
      Field t = KeyMappingCanvas.class.getDeclaredField("prefixTime");
      t.setAccessible(true);
      t.setLong(km, System.currentTimeMillis() - 50001); // a '#' pressed too long ago
      // The stale '#' is dropped. Row 0, the home page's, takes plain 1, which now gives 48.
      km.keyPressed('1');
      assertEquals(48, KeyMappingCanvas.findKeyValue('1', false));
      for (int i = 0; i < 10; i++)
         km.keyPressed(-1); // up from the first row wraps: Exit, unbound
      assertNull(label(-100));
      km.keyPressed('5'); // Exit takes 5, activate is left unbound
      assertEquals("5", label(-100));
      assertEquals(-1013, KeyMappingCanvas.findKeyValue('5', false));
      command(km, Command.CANCEL);
      // Cancel discards every change made on the screen: '5' gives its own 53 again and Exit is
      // unbound.
      assertEquals(53, KeyMappingCanvas.findKeyValue('5', false));
      assertNull(label(-100));
   }

   @Test
   public void keyNamesTranslateAndAHeldKeyRepeatsUntilReleased() throws Exception {
      Harness.page("/l", "<html><head><title>L</title></head><body>" + "line<br>".repeat(300) + "</body></html>");
      Harness.open("/l", "L");
      Entity d = Harness.doc();
      press(-4); // right: a screen down
      int step = d.scrollY;
      // A screen is more than 100 pixels, so a single line step cannot pass.
      assertTrue(step > 100);
      press(-3); // left: a screen up
      assertEquals(0, d.scrollY);
      ui(() -> app.keyPressed(-4)); // held
      // Held 1.3 s: the emulated repeat must scroll at least three screens.
      Thread.sleep(1300);
      ui(() -> app.keyReleased(-4));
      int y = d.scrollY;
      assertTrue(y >= 3 * step);
      Thread.sleep(400);
      // After the release, no further repeat moves the page.
      assertEquals(y, d.scrollY);
      int n = Harness.requests.size();
      press(-6, -2, -2, -2, -1); // the main menu, its third row: reload
      assertEquals(1, app.mainMenu.state);
      press(-5);
      Harness.waitFor("the reload", () -> Harness.requests.size() > n);
   }
}
