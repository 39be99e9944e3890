import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Images in pages: fetched, decoded and placed; images off shows alt texts; the placement rules. */
public class ImagesTest {
   /**
    * Three kinds of image: a plain one, one inside a link, and a CSS background without alt text.
    */
   static final String PAGE = "<html><head><title>Pics</title></head><body><p>Some words before "
         + "<img src=\"/a.png\" alt=\"Alpha\"> words between <a href=\"/next\"><img src=\"/b.gif\" alt=\"Beta\"></a>"
         + " and <span style=\"background-image:url(/c.jpg)\">x</span> words after the pictures.</p></body></html>";

   static byte[] image(String format, int w, int h) throws Exception {
      BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      im.setRGB(1, 1, 0xFF0000);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(im, format, out);
      return out.toByteArray();
   }

   /** The laid-out items of the current page, {line index, record}. */
   static List<Object[]> items() {
      List<Object[]> l = new ArrayList<>();
      Tile n = Harness.doc().nodes;
      for (int i = 0; i < n.count; i++)
         for (int k = 0; k < ((Tile) n.items[i]).count; k++) l.add(new Object[] {i, ((Tile) n.items[i]).items[k]});
      return l;
   }

   static long fetched(String path) {
      return Harness.requests.stream().filter(r -> r[1].equals(path)).count();
   }

   static List<byte[]> images() {
      List<byte[]> l = new ArrayList<>();
      // Records whose first byte is 2 are images; 1 marks text (see the flow check).
      for (Object[] o : items()) if (((byte[]) o[1])[0] == 2) l.add((byte[]) o[1]);
      return l;
   }

   static boolean shown(byte[] r, int w, int h) {
      // Byte 16 is 1 once the picture is placed and 0 while the alt text stands in.
      return r[16] == 1 && Tile.getFirst(r, 5) == w && Tile.getFirst(r, 7) == h;
   }

   /** Only the two images with alt texts are laid out, as their alt texts. */
   static boolean altsOnly() {
      // The background image has no alt text, so with images off only two remain.
      return images().size() == 2 && images().stream().allMatch(r -> r[16] == 0);
   }

   @Test
   public void aPageShowsItsImagesAndWithImagesOffItsAltTexts() throws Exception {
      Harness.start();
      Harness.pages.put("/a.png", new Object[] {"image/png", image("png", 30, 20)});
      Harness.pages.put("/b.gif", new Object[] {"image/gif", image("gif", 40, 25)});
      Harness.pages.put("/c.jpg", new Object[] {"image/jpeg", image("jpg", 50, 30)});
      Harness.page("/pics", PAGE);
      Harness.open("/pics", "Pics");
      // Images arrive after the page shows, so wait for all three.
      Harness.waitFor("three images", () -> images().stream().filter(r -> r[16] == 1).count() == 3);
      List<byte[]> imgs = images();
      assertTrue(shown(imgs.get(0), 30, 20) && shown(imgs.get(1), 40, 25) && shown(imgs.get(2), 50, 30));
      assertNotEquals(0, Tile.getFirst(imgs.get(1), 13));
      // the text flows on the lines of the images
      for (Object[] o : items())
         if (((byte[]) o[1])[0] == 2)
            assertTrue(items().stream().anyMatch(t -> t[0].equals(o[0]) && ((byte[]) t[1])[0] == 1));
      // Each image was fetched exactly once.
      assertEquals(3, fetched("/a.png") + fetched("/b.gif") + fetched("/c.jpg"));
      // another page with the same image: shown from the one fetched before
      Harness.page("/again", "<html><head><title>Again</title></head><body><img src=\"/a.png\"></body></html>");
      Harness.open("/again", "Again");
      Harness.waitFor("the image", () -> shown(images().get(0), 30, 20));
      // Still one request: the second page took /a.png from the earlier fetch.
      assertEquals(1, fetched("/a.png"));

      // images off (#8): the page shows its alt texts at once; loaded again it fetches nothing
      Harness.open("/pics", "Pics");
      Harness.press('#');
      Harness.press('8');
      // Mode 0 is images off.
      assertEquals(0, Settings.imageMode);
      assertTrue(altsOnly());
      int before = Harness.requests.size();
      Harness.open("/pics", "Pics");
      Thread.sleep(300);
      // The one new request is the page itself; no image is fetched.
      assertEquals(1, Harness.requests.size() - before);
      assertTrue(altsOnly());
      String html = Harness.doc().toHtml();
      assertTrue(html, html.contains("alt=\"Alpha\"") && html.contains("alt=\"Beta\""));
   }

   @Test
   public void placementScalesToTheViewKeepsTheScrollAndStopsForADisposedPage() throws Exception {
      Harness.start();
      // The other test in this JVM may have left images off.
      Settings.imageMode = 1;
      // wider than the view: scaled down to its width; a broken image keeps its alt text;
      // an image twice on a page is fetched once
      Harness.pages.put("/wide.png", new Object[] {"image/png", image("png", 600, 90)});
      Harness.pages.put("/twice.gif", new Object[] {"image/gif", image("gif", 10, 10)});
      Harness.page("/rules", "<html><head><title>Rules</title></head><body><img src=\"/wide.png\">"
            + "<img src=\"/broken.png\" alt=\"Gone\"><img src=\"/twice.gif\"><img src=\"/twice.gif\"></body></html>");
      Harness.open("/rules", "Rules");
      Harness.waitFor("the images", () -> images().stream().filter(r -> r[16] == 1).count() == 3);
      List<byte[]> imgs = images();
      // For example, a 240 view with a margin of 10 leaves 220. The 600x90 image is then shown 220
      // by 90*220/600 = 33 (integer division).
      int avail = Harness.doc().viewWidth - 2 * Harness.doc().margin;
      assertTrue(shown(imgs.get(0), avail, 90 * avail / 600));
      assertEquals(0, imgs.get(1)[16]);
      // The broken image was fetched once and not retried.
      assertEquals(1, fetched("/broken.png"));
      assertEquals(1, fetched("/twice.gif"));

      // a long page scrolled down keeps its place (as a part of the page) when an image comes in
      StringBuilder b = new StringBuilder("<html><head><title>Long</title></head><body><img src=\"/slow.png\">");
      for (int i = 0; i < 80; i++) b.append("line ").append(i).append("<br>");
      // The 1500 ms delay lets the scroll happen before the image comes in.
      Harness.pages.put("/slow.png", new Object[] {"image/png", image("png", 60, 200), 1500});
      Harness.page("/long", b + "</body></html>");
      Harness.open("/long", "Long");
      Entity e = Harness.doc();
      // 8 without '#' scrolls down.
      Harness.press('8');
      Harness.press('8');
      float part = (float) e.scrollY / e.contentHeight;
      int height = e.contentHeight;
      assertTrue(e.scrollY > 0);
      Harness.waitFor("the image", () -> images().get(0)[16] == 1);
      assertTrue(e.contentHeight > height);
      // The same part of the page stays on top, within 2 pixels. At 400 of 2000 (0.2), growing to
      // 2200 puts it at 440.
      assertEquals(part * e.contentHeight, e.scrollY, 2);

      // a disposed page takes no image
      Entity d = Entity.create();
      int id = d.addImage("http://x/d.png".getBytes(), null, null);
      d.end();
      byte[] png = image("png", 8, 8);
      // The image is set before dispose, so only queueImage's own handling is tested.
      d.resources.setImage(id, FontUtil.decodeImage(png, png.length));
      d.dispose();
      Harness.app().queueImage(d, "http://x/d.png", id);
      Thread.sleep(300);
      // No result is kept for the disposed page.
      assertNull(GameState.resultOf("http://x/d.png"));
   }
}
