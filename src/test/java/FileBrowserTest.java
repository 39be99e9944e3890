/*
 * Exercises the file browser as file manager, saved-pages list, folder picker and form file
 * picker, on real files written into the emulator's file system. Listings are read from the
 * current page's items, each an Object[] whose first element is the row name; the focused row is
 * found from the focused item's key. list must follow every step that changes folder, since it
 * waits until the view's location matches and a row is focused. Messages are read from app.message
 * and dialogs from the page's dialog Menu, both cleared or dismissed by key before the next step.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** FileBrowser's three modes on files made in the emulator's file system, driven by keys. */
public class FileBrowserTest {
   static GameState app;

   static void start() throws Exception {
      // The roots list shows this folder as the Photos row, which opens at /c/photos/.
      System.setProperty("fileconn.dir.photos", "file:///c/photos/");
      Harness.start();
      app = Harness.app();
   }

   static Entity page() { return app.getCurrentPage().getDocument(); }

   static List<String> rows() {
      List<String> l = new ArrayList<>();
      for (Object o : page().items) l.add((String) ((Object[]) o)[0]);
      return l;
   }

   static String focused() {
      byte[] r = page().getFocusedItem();
      // Only an item whose first byte is 57 counts as a row; its key field is the index into
      // items.
      return r == null || r[0] != 57 ? null : (String) ((Object[]) page().items.elementAt(Tile.indexOf(r, PageView.itemKey, 0)))[0];
   }

   /** Waits for the listing of folder loc. */
   static void list(String loc) throws Exception {
      // The listing is filled in its own thread, so the location alone is not enough; a focused
      // row marks it done.
      Harness.waitFor(loc, () -> app.view != null && loc.equals(app.view.location) && focused() != null);
   }

   /** Moves the focus down to the row name; with `to`, opens it and waits for that folder. */
   static void go(String name, String to) throws Exception {
      // Gives up after 20 moves down, and the assertion then fails with the row last focused.
      for (int i = 0; i < 20 && !name.equals(focused()); i++) Harness.press(-2);
      assertEquals(name, focused());
      if (to != null) { Harness.press(-5); list(to); }
   }

   /** The options popup (left soft key), then its row. */
   static void menu(int row) throws Exception {
      Harness.press(-6);
      for (int i = 0; i < row; i++) Harness.press(-2);
      Harness.press(-5);
   }

   /** Waits for the message text, then dismisses it with a key. */
   static void said(String text) throws Exception {
      Harness.waitFor(text, () -> text.equals(app.message));
      // Cleared so that a later wait for the same text does not match this message.
      app.message = null;
      Harness.press(-3);
   }

   /** The text of the dialog shown. */
   static String dialog() throws Exception {
      Menu d = app.getCurrentPage().dialog;
      java.lang.reflect.Field f = Menu.class.getDeclaredField("lines");
      f.setAccessible(true);
      // Returns null unless the dialog's state is 1; its first line is the text shown.
      return d.state == 1 ? ((String[]) f.get(d))[0] : null;
   }

   static byte[] read(String path) throws Exception { return Files.readAllBytes(Harness.file(path).toPath()); }

   @Test
   public void fileManagerActsOnTheRealFiles() throws Exception {
      start();
      byte[] bin = new byte[5000];
      new Random(1).nextBytes(bin);
      Harness.write("c/fm/sub/in.txt", "in".getBytes());
      Harness.write("c/fm/z.bin", bin);
      Harness.write("c/fm/a.html", "<title>Apage</title>aa".getBytes());
      // Starting from "/" makes the file manager open on the roots.
      FileBrowser.lastPath = "/";
      Harness.press('#', '3');
      list("/");
      assertEquals(Arrays.asList("Photos", "c", "e"), rows());
      go("c", "/c/");
      go("fm", "/c/fm/");
      // The "..." parent row comes first, then folders, then files.
      assertEquals(Arrays.asList("...", "sub", "a.html", "z.bin"), rows());
      go("z.bin", null);
      // In the file manager, rows 0 to 6 of the menu are open, delete, copy, rename, attributes,
      // paste and exit, as the steps below show.
      menu(0);
      said("This file type cannot be opened");
      menu(2);
      said("Copied");
      go("sub", "/c/fm/sub/");
      menu(5);
      // Paste writes the copied file into the folder being listed.
      said("Done");
      list("/c/fm/sub/");
      assertArrayEquals(bin, read("c/fm/sub/z.bin"));
      // Rename: Cancel returns to the list, OK renames.
      go("z.bin", null);
      menu(3);
      assertEquals("ext:fls-rename", page().name);
      // The key that cancels the rename page returns to the list with z.bin still focused.
      Harness.press(-7);
      assertEquals("z.bin", focused());
      // onto a name that exists: refused, both files stay
      for (String name : new String[] { "in.txt", "y.bin" }) {
         go("z.bin", null);
         menu(3);
         Harness.press(-5);
         // The text box opens holding the current name.
         TextBox box = (TextBox) app.display.getCurrent();
         assertEquals("z.bin", box.getString());
         box.setString(name);
         app.commandAction(new Command("OK", Command.OK, 1), box);
         Harness.press(-6);
         said(name.equals("in.txt") ? "Failed" : "Done");
         list("/c/fm/sub/");
         assertArrayEquals("in".getBytes(), read("c/fm/sub/in.txt"));
      }
      assertFalse(Harness.file("c/fm/sub/z.bin").exists());
      assertArrayEquals(bin, read("c/fm/sub/y.bin"));
      go("y.bin", null);
      menu(4);
      String attrs = page().toHtml();
      // 5000 bytes are shown as 4.9K, since 5000 / 1024 is about 4.88.
      assertTrue(attrs, attrs.contains("Name:y.bin<br/>Folder:/c/fm/sub/<br/>Size:4.9K<br/>Modified:")
            && attrs.contains("Readable:Yes<br/>Writable:Yes<br/>Hidden:No"));
      Harness.press(-7);
      // Delete asks first; Cancel keeps the file, OK deletes it.
      go("y.bin", null);
      menu(1);
      assertEquals("Delete the selected file?", dialog());
      Harness.press(-7);
      assertTrue(Harness.file("c/fm/sub/y.bin").exists());
      menu(1);
      // The left soft key confirms the delete that the dialog asked about.
      Harness.press(-6);
      said("Done");
      list("/c/fm/sub/");
      assertFalse(Harness.file("c/fm/sub/y.bin").exists());
      assertEquals(Arrays.asList("...", "in.txt"), rows());
      // The cancel key in a folder goes up to its parent.
      Harness.press(-7);
      list("/c/fm/");
      go("a.html", null);
      Harness.press(-5);
      // Opening an .html file closes the browser view and loads it as a page titled from its
      // <title>.
      Harness.waitFor("the page file", () -> app.view == null && Harness.title().equals("Apage"));
      // The next one opens where this one was left.
      Harness.press('#', '3');
      list("/c/fm/");
      menu(6);
      // Menu row 6 exits the file manager.
      assertNull(app.view);
   }

   @Test
   public void savedPagesListOnlyPagesAndOpenThem() throws Exception {
      start();
      Harness.write("c/saved/keep/x.txt", "x".getBytes());
      Harness.write("c/saved/note.txt", "n".getBytes());
      FileHandler.savedPagesDirectory = "/c/saved/";
      Harness.page("/sv", "<html><title>Kept</title><body>kept text</body></html>");
      Harness.open("/sv", "Kept");
      // Saves the open page as <title>.uhtml in savedPagesDirectory.
      Harness.press('#', '#');
      said("Done");
      assertTrue(new String(read("c/saved/Kept.uhtml"), "UTF-8").contains("kept text"));
      Harness.press('#', '4');
      list("/c/saved/");
      // note.txt is not listed, only folders and saved pages; a set is compared because the order
      // is not asserted.
      assertEquals(new HashSet<>(Arrays.asList("...", "keep", "Kept.uhtml")), new HashSet<>(rows()));
      go("Kept.uhtml", null);
      Harness.press(-5);
      Harness.waitFor("the saved page", () -> app.view == null && Harness.title().equals("Kept")
            && page().documentUrl.equals("file:///c/saved/Kept.uhtml"));
   }

   @Test
   public void folderPickerSetsTheFolders() throws Exception {
      start();
      Harness.write("c/dl/x.txt", "x".getBytes());
      Harness.write("c/sp/x.txt", "x".getBytes());
      FileHandler.defaultDirectory = FileHandler.savedPagesDirectory = "/c/";
      // -1015 picks the default folder; -1018 below picks the saved-pages folder.
      app.performAction(-1015);
      list("/c/");
      go("dl", "/c/dl/");
      menu(0);
      // In the picker, row 0 sets the folder listed and closes the view.
      said("Folder set: /c/dl/");
      assertNull(app.view);
      assertEquals("/c/dl/", FileHandler.defaultDirectory);
      app.performAction(-1015);
      // The picker reopens at the folder just set.
      list("/c/dl/");
      menu(1);
      app.performAction(-1018);
      list("/c/");
      go("sp", "/c/sp/");
      // The picker lists folders only, so x.txt is hidden and only the parent row is left.
      assertEquals(Arrays.asList("..."), rows());
      menu(0);
      said("Folder set: /c/sp/");
      assertEquals("/c/sp/", FileHandler.savedPagesDirectory);
   }

   @Test
   public void filePickerFillsTheFieldAndItIsUploaded() throws Exception {
      start();
      Harness.write("c/up/big.txt", "012345678901234567890".getBytes());
      Harness.write("c/up/s.txt", "01234567890123456789".getBytes());
      Harness.write("c/up/p.gif", "gif".getBytes());
      FileHandler.defaultDirectory = "/c/";
      Harness.page("/form", "<html><title>F</title><body><form method=post enctype=multipart/form-data action=/up>"
            + "<input type=file name=f file_type='image/png, .txt' maxlength=20><input type=submit value=Go></form></body></html>");
      Harness.open("/form", "F");
      // Moves focus down until the focused item is of kind 9, the file field.
      for (int i = 0; i < 5 && page().focusKind() != 9; i++) Harness.press(-2);
      Harness.press(-5);
      list("/c/");
      go("up", "/c/up/");
      go("big.txt", null);
      Harness.press(-5);
      // big.txt has 21 bytes, one more than the maxlength of 20.
      assertEquals("File too large, at most 20B", dialog());
      Harness.press(-5);
      go("p.gif", null);
      Harness.press(-5);
      // .gif matches neither image/png nor .txt in file_type.
      assertEquals("This file type is not accepted", dialog());
      Harness.press(-5);
      go("s.txt", null);
      Harness.press(-5);
      assertNull(app.view);
      // s.txt has exactly 20 bytes and is accepted; its folder becomes the default folder.
      assertEquals("/c/up/s.txt", page().getValue());
      assertEquals("/c/up/", FileHandler.defaultDirectory);
      Harness.press(-5);
      list("/c/up/");
      // Here row 1 of the menu clears the field's value and closes the picker.
      menu(1);
      assertNull(app.view);
      assertEquals("", page().getValue());
      Harness.press(-5);
      go("s.txt", null);
      Harness.press(-5);
      Harness.press(-2, -5);
      // The multipart body must carry the file's name and its exact contents.
      Harness.waitFor("the upload", () -> Harness.requests.stream().map(r -> new String((byte[]) r[2]))
            .anyMatch(t -> t.contains("filename=\"s.txt\"") && t.contains("\r\n\r\n01234567890123456789\r\n")));
   }

   @Test
   public void pathsParentsAndFallbacks() throws Exception {
      start();
      Harness.write("c/r/a/b/x.txt", "x".getBytes());
      Harness.write("c/photos/p.png", "p".getBytes());
      // A folder that is gone lists the roots; at the root there is no options key.
      FileBrowser.lastPath = "/c/gone/";
      Harness.press('#', '3');
      list("/");
      assertNull(app.getCurrentPage().leftSoftKey());
      Harness.press(-6);
      // The left soft key opens no popup at the roots.
      assertEquals(0, app.getCurrentPage().popup.state);
      go("Photos", "/c/photos/");
      // Going up from the Photos folder lands in its real parent, /c/, not at the roots.
      Harness.press(-7);
      list("/c/");
      go("r", "/c/r/");
      menu(5);
      // Paste with nothing copied only reports it.
      said("Nothing copied");
      go("a", null);
      menu(2);
      // Copying a folder reports a failure.
      said("Failed");
      go("a", "/c/r/a/");
      go("b", "/c/r/a/b/");
      // The "..." row goes up one level, like the cancel key.
      go("...", "/c/r/a/");
      Harness.press(-7);
      list("/c/r/");
      Harness.press(-7);
      list("/c/");
      Harness.press(-7);
      list("/");
      Harness.press(-7);
      // The cancel key at the roots closes the browser, and lastPath keeps "/".
      assertNull(app.view);
      assertEquals("/", FileBrowser.lastPath);
   }
}
