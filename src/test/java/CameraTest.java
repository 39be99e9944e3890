import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import org.junit.Before;
import org.junit.Test;

/** A camera photo for a file field: take, preview, Use, Retake, Cancel, submit; no camera. */
public class CameraTest {
   static Displayable cur() { return Harness.app().display.getCurrent(); }

   /**
    * getCommands is not public on Displayable, so it is reached by reflection; null means no
    * command with that label is on the current screen yet, which the waits poll on.
    */
   static Command find(int id) throws Exception {
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      for (Object c : new ArrayList<Object>((Vector<?>) m.invoke(cur())))
         if (((Command) c).getLabel().equals(StringTable.getString(id))) return (Command) c;
      return null;
   }

   /** Chooses the command labelled with string id on the current screen, as its soft key does. */
   static void command(int id) throws Exception {
      Displayable d = cur();
      // Sends the command through the emulator's display access to the screen current at the time
      // of the call.
      org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(find(id), d);
   }

   /** Opens the form page, focuses its file field and activates it; returns the camera screen. */
   static CameraScreen openCamera(String page) throws Exception {
      // With null the page already open is reused, its focus still on the file field.
      if (page != null) {
         Harness.page(page, "<html><head><title>" + page + "</title></head><body><form method=\"post\" action=\"/up\""
               + " enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"a\" value=\"1\"/><input type=\"file\""
               + " name=\"pic\" extend=\"cameraModel\"/><input type=\"submit\" value=\"Send\"/></form></body></html>");
         Harness.open(page, page);
         Harness.press(-2);
      }
      Harness.press(-5);
      Harness.waitFor("the camera", () -> cur() instanceof CameraScreen);
      return (CameraScreen) cur();
   }

   /** Takes a photo with key (FIRE or 5) once the viewfinder is live; returns the preview. */
   static Form shoot(int key) throws Exception {
      CameraScreen c = (CameraScreen) cur();
      // The shot is taken only after command 395 appears, which the waits treat as the viewfinder
      // being live.
      Harness.waitFor("the viewfinder", () -> find(395) != null);
      c.keyPressed(key);
      Harness.waitFor("the preview", () -> cur() instanceof Form);
      return (Form) cur();
   }

   static byte[] use() throws Exception {
      command(28);
      Harness.waitFor("the page", () -> cur() == Harness.app());
      assertEquals("photo://UC_Photo_0.png", Harness.doc().getValue());
      assertEquals(1, Harness.doc().photos.size());
      return (byte[]) Harness.doc().photos.elementAt(0);
   }

   static List<String> painted(CameraScreen c) {
      List<String> s = new ArrayList<>();
      // The stub records every drawString text, so a test can compare exactly what the screen
      // painted.
      c.paint(new Graphics() {
         public void drawString(String t, int x, int y, int a) { s.add(t); }
         public void setFont(javax.microedition.lcdui.Font f) { }
         public void setColor(int c) { }
         public void fillRect(int x, int y, int w, int h) { }
      });
      return s;
   }

   static void cancel() throws Exception {
      Harness.waitFor("Cancel", () -> find(112) != null);
      command(112);
      Harness.waitFor("the page", () -> cur() == Harness.app());
   }

   @Before
   public void start() throws Exception {
      Harness.start();
      Manager.cameraOff = false;
   }

   @Test
   public void takesAPhotoAndSendsIt() throws Exception {
      openCamera("/a");
      Form f = shoot(-5);
      assertEquals(160, ((ImageItem) f.get(0)).getImage().getWidth());
      String title = f.getTitle();
      byte[] photo = use();
      // The preview title is string 133 followed by the formatted size of the bytes that use()
      // stored.
      assertEquals(StringTable.getString(133) + FontUtil.formatSize(photo.length), title);
      Harness.press(-2);
      Harness.press(-5);
      Harness.waitFor("the upload", () -> Harness.requests.stream().anyMatch(r -> "/up".equals(r[1])));
      Object[] r = Harness.requests.stream().filter(q -> "/up".equals(q[1])).findFirst().get();
      // ISO-8859-1 maps each byte to one char, so the part and the photo compare byte for byte.
      String body = new String((byte[]) r[2], "ISO-8859-1");
      String head = "filename=\"UC_Photo_0.png\"\r\nContent-Type: image/png\r\n\r\n";
      int at = body.indexOf(head) + head.length();
      // Cuts the file part between its headers and the boundary line that ends it.
      String sent = body.substring(at, body.indexOf("\r\n--FlPm4LpSXsE", at));
      assertEquals(new String(photo, "ISO-8859-1"), sent);
      assertNotNull(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(photo)));
   }

   @Test
   public void retakeReplacesAndCancelKeeps() throws Exception {
      openCamera("/c");
      // '5' is the second shutter key besides FIRE.
      shoot('5');
      byte[] first = use();
      openCamera(null);
      shoot(-5);
      // Command 396 returns to a fresh camera screen instead of the page.
      command(396);
      Harness.waitFor("a fresh camera", () -> cur() instanceof CameraScreen);
      shoot(-5);
      // use() still asserts a single stored photo, so the new bytes replaced the first rather than
      // being added.
      assertFalse(java.util.Arrays.equals(first, use()));
      openCamera(null);
      cancel();
      // Cancel leaves the earlier photo's value in place.
      assertEquals("photo://UC_Photo_0.png", Harness.doc().getValue());
   }

   @Test
   public void withoutCameraShowsTheFailureTexts() throws Exception {
      Manager.cameraOff = true;
      CameraScreen c = openCamera("/b");
      Harness.waitFor("the failure text", () -> painted(c).equals(List.of(StringTable.getString(135))));
      cancel();
      assertEquals("", Harness.doc().getValue());
      Manager.cameraOff = false;
      CameraScreen d = openCamera(null);
      Harness.waitFor("the viewfinder", () -> find(395) != null);
      // The camera goes off only after the viewfinder is live, so the snapshot itself fails;
      // strings 137 to 140 are then painted, space-joined, and command 395 is gone.
      Manager.cameraOff = true;
      d.keyPressed('5');
      String texts = "";
      for (int id = 137; id < 141; id++) texts += " " + StringTable.getString(id);
      String want = texts.substring(1);
      Harness.waitFor("the snapshot failure", () -> find(395) == null && String.join(" ", painted(d)).equals(want));
      cancel();
      // No photo was ever stored in this test, so the list is still null.
      assertNull(Harness.doc().photos);
   }
}
