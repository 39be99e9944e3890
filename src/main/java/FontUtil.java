import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: fonts (a font style is a Font size constant | 1 for bold), strings, images and
 * device facts.
 */
public final class FontUtil {
   /** Device key mode; -1 unknown, so GameCanvas emulates key repeat. */
   public static int mode = -1;
   /** 0 = generic JSR-75 phone: FileBrowser reads the fileconn.dir.* properties. */
   public static int platform = 0;
   public static int platformModel = 0;
   public static boolean screenRefreshed;
   private static Hashtable images = new Hashtable();
   private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
   /** Longest first, so the longest contained keyword decides the score. */
   private static final String[] NEXT_WORDS = { "next page", "\u4e0b\u4e00\u9875", "\u4e0b\u9875", "next", "more", ">>", "\u00bb", ">" };

   public static void beginStartup() {
      releaseMemory();
   }

   public static void initLoadingScreen() {
      releaseMemory();
   }

   /** Drops the cached images so that the art is reloaded for the new screen. */
   public static void refreshScreen() {
      images.clear();
   }

   public static void setScreenRefreshed(boolean b) {
      screenRefreshed = b;
   }

   public static void releaseMemory() {
      System.gc();
   }

   // ---- fonts

   public static byte fontStyle(int weight, int size) {
      // Weight 1 with Font.SIZE_LARGE (16) gives 17; getFont splits it back into STYLE_BOLD and
      // SIZE_LARGE.
      return (byte) (size | (weight != 0 ? 1 : 0));
   }

   public static int defaultStyle() {
      return GameState.fontSize;
   }

   public static Font getFont(int style) {
      // Bit 1 is the style and bits 8 and 16 the size; no other bits reach Font.
      return Font.getFont(Font.FACE_SYSTEM, style & 1, style & 24);
   }

   public static int fontHeight(int style) {
      return getFont(style).getHeight();
   }

   public static int getHeight(int style) {
      return fontHeight(style);
   }

   public static int stringWidth(int style, String s) {
      return getFont(style).stringWidth(s);
   }

   public static int charsWidth(int style, char[] c, int off, int len) {
      return getFont(style).charsWidth(c, off, len);
   }

   public static int charWidth(int style) {
      return getFont(style).charWidth('W');
   }

   /**
    * Wraps text into lines no wider than width: at spaces, or anywhere in a word too long for a
    * line or next to CJK text; '\n' always breaks. A null font takes the font of style.
    */
   public static char[][] wrapText(String text, int width, Font font, int style) {
      if (font == null)
         font = getFont(style);
      char[] c = text.toCharArray();
      int n = c.length;
      Vector lines = new Vector();
      int start = 0;
      // Empty text gives no lines; "\n\n" gives two empty lines.
      while (start < n) {
         int end = start, space = -1, w = 0;
         while (end < n && c[end] != '\n') {
            w += font.charWidth(c[end]);
            // end > start keeps at least one character per line, so a width narrower than one
            // glyph still advances.
            if (w > width && end > start)
               break;
            if (c[end] == ' ')
               space = end;
            end++;
         }
         int next = end;
         // A break at a space or '\n' drops that character from both lines.
         if (end < n && (c[end] == '\n' || c[end] == ' '))
            next = end + 1;
         else if (end < n && space > start && c[end] < 0x2e80 && c[end - 1] < 0x2e80)
            next = (end = space) + 1;
         char[] line = new char[end - start];
         System.arraycopy(c, start, line, 0, line.length);
         lines.addElement(line);
         start = next;
      }
      char[][] out = new char[lines.size()][];
      lines.copyInto(out);
      return out;
   }

   // ---- flags, geometry

   public static boolean hasFlag(int v, int mask) {
      return (v & mask) != 0;
   }

   public static int clearFlag(int v, int mask) {
      return v & ~mask;
   }

   public static boolean inRect(int px, int py, int x, int y, int w, int h) {
      return px >= x && py >= y && px < x + w && py < y + h;
   }

   // ---- strings

   public static int hash(String s) {
      return s.hashCode();
   }

   public static boolean isEmpty(String s) {
      return s == null || s.length() == 0;
   }

   public static boolean isNotEmpty(String s) {
      return !isEmpty(s);
   }

   public static boolean isBlank(String s) {
      return s == null || s.trim().length() == 0;
   }

   public static boolean hasText(String s) {
      return !isBlank(s);
   }

   public static String join(String a, String b) {
      return a + b;
   }

   public static String concat(String a, String b, String c) {
      return new StringBuffer().append(a).append(b).append(c).toString();
   }

   public static boolean contains(String s, String part) {
      return s != null && s.indexOf(part) != -1;
   }

   public static int indexOf(String s, String part, int from) {
      return s == null ? -1 : s.indexOf(part, from);
   }

   public static boolean equalsIgnoreCase(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   /**
    * Position in list (tokens separated by ',', ';' or ' ', e.g. an accept attribute) of the first
    * token naming token, ignoring case, a leading '.' and a "type/" prefix; "*" names any token.
    * -1 when none does.
    */
   public static int indexOfToken(String list, String token, int start) {
      int n = list.length();
      while (start < n) {
         int end = start;
         while (end < n && ",; ".indexOf(list.charAt(end)) == -1)
            end++;
         String t = list.substring(start, end);
         t = t.substring(t.lastIndexOf('/') + 1);
         if (t.startsWith("."))
            t = t.substring(1);
         // The result is the token's character position, not its ordinal: in "image/png, .jpg" the
         // token "jpg" is found at 11. Empty tokens between adjacent separators are skipped.
         if (t.length() > 0 && ("*".equals(t) || t.equalsIgnoreCase(token)))
            return start;
         start = end + 1;
      }
      return -1;
   }

   /** The non-empty parts of s between the separators sep. */
   public static String[] split(String s, String sep) {
      Vector v = new Vector();
      int start = 0, end;
      while (true) {
         end = s.indexOf(sep, start);
         // Parts from leading, trailing or doubled separators are empty and dropped: "a,,b," gives
         // {"a", "b"}.
         String part = s.substring(start, end == -1 ? s.length() : end);
         if (part.length() > 0)
            v.addElement(part);
         if (end == -1)
            break;
         start = end + sep.length();
      }
      String[] out = new String[v.size()];
      v.copyInto(out);
      return out;
   }

   public static int parseInt(String s) {
      try {
         // Null, blank and non-numeric text all give -1, the same as a literal "-1".
         return Integer.parseInt(s.trim());
      } catch (Exception e) {
         return -1;
      }
   }

   /** "text/html; charset=gb2312" -> {"text/html", "gb2312"}; the charset is null when absent. */
   public static String[] parseContentType(String s) {
      int semi = s.indexOf(';');
      String[] out = { (semi == -1 ? s : s.substring(0, semi)).trim().toLowerCase(), null };
      // Searched in a lowercased copy of the same length, so the position also indexes s and the
      // charset keeps its case.
      int p = s.toLowerCase().indexOf("charset=");
      if (p != -1) {
         String cs = s.substring(p + 8);
         int end = cs.indexOf(';');
         cs = (end == -1 ? cs : cs.substring(0, end)).trim();
         if (cs.startsWith("\"") || cs.startsWith("'"))
            cs = cs.substring(1, cs.length() - 1);
         out[1] = cs;
      }
      return out;
   }

   public static byte[] getBytes(String s, String charset) {
      try {
         return s.getBytes(charset);
      } catch (Exception e) {
         // An unsupported charset falls back to the platform's default encoding.
         return s.getBytes();
      }
   }

   public static byte[] toBytes(String s) {
      return s == null ? null : getBytes(s, "UTF-8");
   }

   public static String toText(byte[] b) {
      try {
         return new String(b, "UTF-8");
      } catch (Exception e) {
         return new String(b);
      }
   }

   /** Base64 text to bytes; characters outside the alphabet ('=', line breaks) are skipped. */
   public static byte[] decode(char[] c) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int acc = 0, bits = 0;
      for (int i = 0; i < c.length; i++) {
         int v = BASE64.indexOf(c[i]);
         if (v < 0)
            continue;
         // Each character adds 6 bits and a byte leaves once 8 are held, so 4 characters give 3
         // bytes and 2 give 1; leftover bits under 8 are dropped. At most 13 unwritten bits are
         // ever needed, so the 24-bit mask loses nothing, and write keeps only the low 8 bits of
         // acc >> bits.
         acc = (acc << 6 | v) & 0xFFFFFF;
         bits += 6;
         if (bits >= 8) {
            bits -= 8;
            out.write(acc >> bits);
         }
      }
      return out.toByteArray();
   }

   /** "512B", "1.5K", "2.3M". */
   public static String formatSize(long size) {
      if (size < 1024)
         return size + "B";
      long unit = size < 1048576 ? 1024 : 1048576;
      // Rounds to the nearest tenth: 1536 gives (15360 + 512) / 1024 = 15, so "1.5K".
      long tenths = (size * 10 + unit / 2) / unit;
      return tenths / 10 + "." + tenths % 10 + (unit == 1024 ? "K" : "M");
   }

   /** "yyyy-MM-dd HH:mm" in the default time zone, or at zone minutes east of GMT. */
   public static String formatTime(int zone, long millis) {
      Calendar c;
      if (zone == -1) {
         c = Calendar.getInstance();
      } else {
         c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         // Reading a GMT calendar at millis shifted by zone gives that zone's wall time: zone 480
         // adds 8 hours. -1 selects the default zone instead.
         millis += zone * 60000L;
      }
      c.setTime(new Date(millis));
      StringBuffer sb = new StringBuffer().append(c.get(Calendar.YEAR));
      int[] f = { c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
      for (int i = 0; i < 4; i++)
         sb.append("-- :".charAt(i)).append(f[i] < 10 ? "0" : "").append(f[i]);
      return sb.toString();
   }

   /**
    * How well a link text names the next page, lower is better: the number of characters beside
    * the longest "next" keyword it contains (0 for an exact match); 999 when it has none.
    */
   public static int nextLinkScore(String text) {
      // Trimmed and lowercased first: "Next page >>" scores 12 - 9 = 3. The list is searched in
      // order, so ">>" is found before ">".
      text = text.trim().toLowerCase();
      for (int i = 0; i < NEXT_WORDS.length; i++)
         if (text.indexOf(NEXT_WORDS[i]) != -1)
            return text.length() - NEXT_WORDS[i].length();
      return 999;
   }

   /** A short text holding a "next" keyword ("Next", "下一页", "more", ">>", ...). */
   public static boolean isNextLinkText(String text) {
      // Allows up to 8 characters beside the keyword.
      return nextLinkScore(text) <= 8;
   }

   public static String getProperty(String key) {
      if (key == null)
         return null;
      String v = null;
      try {
         v = System.getProperty(key);
         // The system property wins; the MIDlet's application property is the fallback. Any
         // exception gives null.
         if (v == null && WebClient.instance != null)
            v = WebClient.instance.getAppProperty(key);
      } catch (Exception e) {
      }
      return v;
   }

   public static void clearText(TextEntry e) {
      e.text = null;
   }

   public static void resetText(TextEntry e) {
      e.index = -1;
      e.count = 0;
   }

   public static void setText(TextEntry e, String s) {
      e.text = s;
      e.index = 0;
      e.count = s.length();
   }

   // ---- images, messages

   /** The PNG resource "/n.png" (cached), or a blank 15x15 image when it is missing. */
   public static Image loadImage(String n) {
      Image img = (Image) images.get(n);
      if (img == null) {
         try {
            img = Image.createImage("/" + n + ".png");
         } catch (Exception e) {
            // The blank image is cached too, so a missing resource is not retried until
            // refreshScreen clears the cache.
            img = Image.createImage(15, 15);
         }
         images.put(n, img);
      }
      return img;
   }

   public static Image decodeImage(byte[] data, int len) {
      return Image.createImage(data, 0, len);
   }

   /** Shows message in an Alert, then next (or the screen it was shown over when next is null). */
   public static void showMessage(Display display, String message, Displayable next) {
      Alert a = new Alert(null, message, null, null);
      a.setTimeout(Alert.FOREVER);
      // With no next screen MIDP returns to the screen current before the Alert; FOREVER keeps it
      // up until dismissed.
      if (next == null)
         display.setCurrent(a);
      else
         display.setCurrent(a, next);
   }
}
