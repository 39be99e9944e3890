/*
 * Drives the program's HTML forms end to end through its own screens. Each test puts pages into
 * the Harness server, opens them, and moves the focus and edits fields with raw key presses and
 * the program's input boxes. It then reads the request the server recorded for the submit. The
 * expected bodies are built here: the urlencoded query by hand, and multipart bodies byte for byte
 * by multipart. Because the tests share the harness's static page map and request log, they
 * compare only requests made after their own submit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.Test;

/** Forms: fields edited on the screens, sent by GET, POST and multipart, history, encoding, reset, confirm, ucf. */
public class FormsTest extends Harness {
   /**
    * Holds a zero byte, 0xFF, CR, LF, dashes and 0x80. A multipart file part therefore matches
    * only if every byte passes through unchanged.
    */
   static final byte[] BIN = {0, 1, (byte) 0xFF, 13, 10, '-', '-', 'x', (byte) 0x80};
   /**
    * One field of each kind with known defaults: text a, textarea x, a select whose first option
    * has the value 1 and whose second has none, radio r1 checked and hidden hid.
    */
   static final String FIELDS = "<input type='text' name='t' value='a'/><br/><input type='password' name='p'/><br/>"
         + "<textarea name='ta'>x</textarea><br/><select name='s'><option value='1'>One</option><option>Two</option></select><br/>"
         + "<input type='checkbox' name='c' value='on1'/><br/><input type='radio' name='r' value='r1' checked='checked'/>"
         + "<input type='radio' name='r' value='r2'/><br/><input type='hidden' name='h' value='hid'/><input type='file' name='f'/><br/>";

   /**
    * Wraps a body in a full page whose title is what open and submit wait for.
    */
   static void page(String path, String title, String body) {
      page(path, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
   }

   /**
    * Registers the Answer page before the form, so any submit that targets /answer can finish by
    * waiting for that title.
    */
   static void form(String path, String title, String attrs, String fields) throws Exception {
      page("/answer", "Answer", "thanks");
      page(path, title, "<form " + attrs + ">" + fields + "<input type='submit' name='go' value='Go'/><input type='reset'/></form>");
   }

   /** The multipart body of the pairs nv with the file part f (name, file name, type) before the last. */
   static String multipart(String cs, String[] f, String... nv) throws Exception {
      // Name and value parts are encoded in cs, while the file part's headers use the default
      // charset and BIN is written raw. Decoding the whole result as ISO-8859-1 maps each byte to
      // one char, the same way submit decodes the received body.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      String h = "--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"";
      for (int i = 0; i < nv.length; i += 2) {
         // The file part goes in just before the last pair. With 8 pairs (16 entries), it is
         // written when i is 14, ahead of go=Go. An empty nv writes no file part at all.
         if (i == nv.length - 2) {
            b.write((h + f[0] + "\"; filename=\"" + f[1] + "\"\r\nContent-Type: " + f[2] + "\r\n\r\n").getBytes());
            b.write(BIN);
            b.write("\r\n".getBytes());
         }
         b.write((h + nv[i] + "\"\r\n\r\n" + nv[i + 1] + "\r\n").getBytes(cs));
      }
      return b.toString("ISO-8859-1") + "--FlPm4LpSXsE--\r\n";
   }

   static Displayable box() throws Exception {
      // Another displayable shown in place of the main screen means an input box has opened.
      waitFor("a box", () -> app().display.getCurrent() != app());
      return app().display.getCurrent();
   }

   /** Fires the shown box's OK command through its CommandListener, as MicroEmulator does. */
   static void ok() throws Exception {
      Displayable d = box();
      // The listener and command list are read by reflection; every command of type OK gets
      // commandAction.
      Method l = Displayable.class.getDeclaredMethod("getCommandListener"), cs = Displayable.class.getDeclaredMethod("getCommands");
      l.setAccessible(true);
      cs.setAccessible(true);
      for (Object c : (Vector<?>) cs.invoke(d))
         if (((Command) c).getCommandType() == Command.OK)
            ((CommandListener) l.invoke(d)).commandAction((Command) c, d);
      // Returns only once the main screen is current again, so the next key reaches the page.
      waitFor("the page", () -> app().display.getCurrent() == app());
   }

   /** The select key on the focused field (a file field: its box, as with no picker), then s. */
   static void type(String s) throws Exception {
      if (doc().focusKind() == 9)
         app().editField(app().getCurrentPage());
      else
         press(-5);
      ((TextBox) box()).setString(s);
      ok();
   }

   static void choose(int option) throws Exception {
      // The select key opens the field's list. The option is set on it and accepted with OK.
      press(-5);
      ((List) box()).setSelectedIndex(option, true);
      ok();
   }

   static void to(int kind) throws Exception {
      // Fails if the wanted kind does not take the focus within 20 presses of key -2.
      for (int i = 0; i < 20 && doc().focusKind() != kind; i++)
         press(-2);
      assertEquals(kind, doc().focusKind());
   }

   static String submit(String path, String title) throws Exception {
      // The request count is read before the press, so the request checked is the first one the
      // submit makes.
      int n = requests.size();
      press(-5);
      waitFor(title, () -> app().display.getCurrent() == app() && title().equals(title));
      Object[] r = requests.get(n);
      assertEquals(path, r[1]);
      // Returns the content type and the body decoded byte for byte, joined by a space.
      return r[3] + " " + new String((byte[]) r[2], "ISO-8859-1");
   }

   /** Fills every field as a user does; returns the text and password fields' values on arrival. */
   static String fill(String attrs) throws Exception {
      form("/form", "Form", "action='/answer' " + attrs, FIELDS);
      open("/form", "Form");
      press(-2);
      String shown = doc().getValue();
      type("Tom & Jerry/é");
      press(-2);
      shown += "|" + doc().getValue();
      type("pw");
      press(-2);
      type("x y");
      press(-2);
      choose(1);
      // These presses tick the checkbox and pick r2, as the expected c=on1&r=r2 shows.
      press(-2, -5, -2, -2, -5, -2);
      type("/c/x.bin");
      press(-2);
      return shown;
   }

   @Test
   public void sendsByGetPostAndMultipartAndKeepsHistory() throws Exception {
      start();
      write("c/x.bin", BIN);
      // Fields go in document order. Spaces become +, and é is sent as its UTF-8 bytes. The
      // valueless option sends its text, Two. The file field sends its path, and the submit button
      // comes last.
      String q = "t=Tom+%26+Jerry%2F%C3%A9&p=pw&ta=x+y&s=Two&c=on1&r=r2&h=hid&f=%2Fc%2Fx.bin&go=Go";
      // The first fill shows the page's a; the second shows the text sent before, restored from
      // form history.
      assertEquals("a|", fill("method='get'"));
      submit("/answer?" + q, "Answer");
      assertEquals("Tom & Jerry/é|", fill("method='post'"));
      assertEquals("application/x-www-form-urlencoded " + q, submit("/answer", "Answer"));
      fill("method='post' enctype='multipart/form-data'");
      // The file part carries only the last path segment, x.bin, and is placed just before go=Go.
      assertEquals("multipart/form-data; boundary=FlPm4LpSXsE " + multipart("UTF-8", new String[] {"f", "x.bin", "application/octet-stream"},
            "t", "Tom & Jerry/é", "p", "pw", "ta", "x y", "s", "Two", "c", "on1", "r", "r2", "h", "hid", "go", "Go"), submit("/answer", "Answer"));
      // the clear-form-history action: the page's own value shows again
      app().performAction(-1021);
      press(-5);
      open("/form", "Form");
      press(-2);
      // After the history is cleared, the field shows its page value a again.
      assertEquals("a", doc().getValue());
   }

   @Test
   public void encodesInTheFormsCharset() throws Exception {
      start();
      write("c/d/p.png", BIN);
      // These fields should not be sent: a text input without a name, a disabled input and an
      // unchecked checkbox. A checked checkbox without a value sends on. The multiple select sends
      // one pair for each selected option, the valueless one by its text. An empty file field
      // sends up=.
      String f = "<input type='hidden' name='a 名' value='中文 +&amp;=/~'/><input type='text' value='noname'/>"
            + "<input type='text' name='d' value='x' disabled='true'/><input type='checkbox' name='cb' checked='checked'/>"
            + "<input type='checkbox' name='cu' value='u'/><select name='m' multiple='multiple'><option value='1' selected='selected'>A</option>"
            + "<option>B</option><option selected='selected'>C</option></select><input type='file' name='up'/><br/>";
      // no action: the page's own address
      form("/rules", "Rules", "method='post' charset='GBK'", f);
      // The page is opened with a query, and the expected target keeps it.
      open("/rules?k=1", "Rules");
      to(6);
      assertEquals("application/x-www-form-urlencoded a+%C3%FB=%D6%D0%CE%C4+%2B%26%3D%2F%7E&cb=on&m=1&m=C&up=&go=Go",
            submit("/rules?k=1", "Rules"));
      // Reuses the path under a new title, so the Multi page replaces Rules.
      form("/rules", "Multi", "action='/answer' enctype='multipart/form-data' method='post' charset='GBK'", f);
      open("/rules", "Multi");
      to(9);
      type("/c/d/p.png");
      to(6);
      assertEquals("multipart/form-data; boundary=FlPm4LpSXsE " + multipart("GBK", new String[] {"up", "p.png", "image/png"},
            "a 名", "中文 +&=/~", "cb", "on", "m", "1", "m", "C", "go", "Go"), submit("/answer", "Answer"));
   }

   @Test
   public void resetRestoresAndConfirmAsks() throws Exception {
      start();
      FormHistory.clear();
      form("/confirm", "Confirm", "action='/answer' confirm='Send?'", FIELDS);
      open("/confirm", "Confirm");
      press(-2);
      type("zz");
      to(5);
      choose(1);
      to(3);
      press(-5, -2, -2, -5);
      to(7);
      press(-5);
      int n = requests.size();
      press(-1, -5, -7, -5);
      assertEquals(n, requests.size());
      assertEquals(1, app().getCurrentPage().dialog.state);
      // The values sent are the page defaults: t=a, s=1, r=r1, and no c. The edits made before the
      // reset are gone.
      submit("/answer?t=a&p=&ta=x&s=1&r=r1&h=hid&f=&go=Go", "Answer");
   }

   @Test
   public void ucfSkinAndNoAd() throws Exception {
      start();
      String css = java.util.Base64.getEncoder().encodeToString(".k { color: #ff0000 }".getBytes());
      page("/ucf", "Ucf", "<ucf type='skin_css' value='" + css + "'/>ok");
      open("/ucf", "Ucf");
      Settings.load();
      assertEquals(css, Settings.getValue("skin_css"));
      int n = requests.size(), red = 0;
      page("/skin", "Skin", "<link rel='stylesheet' href='ext:uc_skin_css'/><!-- UCAD[v=1;ad=7] --><p class='k'>red</p>");
      open("/skin", "Skin");
      // Only the skin page itself is requested; neither the ext: stylesheet link nor the marked
      // comment leads to a fetch.
      assertEquals(n + 1, requests.size());
      for (Object l : doc().nodes.items)
         for (int k = 0; l != null && k < ((Tile) l).count; k++)
            red += Tile.indexOf((byte[]) ((Tile) l).items[k], 19, 0) == 0xff0000 ? 1 : 0;
      assertEquals(1, red);
   }
}
