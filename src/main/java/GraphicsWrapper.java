import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a Graphics with a save/restore stack (translation, clip, colour, font) and box-aligned
 * text. Alignment values: 1 start (left/top), 2 centre, 3 end (right/bottom).
 */
public final class GraphicsWrapper {
   public Graphics graphics;
   /**
    * Each entry is Object[] { int[] { translateX, translateY, clipX, clipY, clipWidth, clipHeight,
    * colour }, Font }, pushed by save() and popped by restore().
    */
   private Vector saved = new Vector();

   public GraphicsWrapper(Graphics g) {
      graphics = g;
   }

   public void setGraphics(Graphics g) {
      graphics = g;
      // Saved states describe the old Graphics, so they are dropped with it.
      saved.removeAllElements();
   }

   public void save() {
      Graphics g = graphics;
      saved.addElement(new Object[] { new int[] { g.getTranslateX(), g.getTranslateY(), g.getClipX(), g.getClipY(),
            g.getClipWidth(), g.getClipHeight(), g.getColor() }, g.getFont() });
   }

   public void restore() {
      // Every restore() needs an earlier save(); with the stack empty, Vector.lastElement throws
      // NoSuchElementException.
      Object[] s = (Object[]) saved.lastElement();
      saved.removeElementAt(saved.size() - 1);
      int[] v = (int[]) s[0];
      Graphics g = graphics;
      // Graphics.translate is relative, so this moves by the difference back to the saved origin.
      // It must run before setClip, because clip coordinates are taken relative to the current
      // translation.
      g.translate(v[0] - g.getTranslateX(), v[1] - g.getTranslateY());
      g.setClip(v[2], v[3], v[4], v[5]);
      g.setColor(v[6]);
      g.setFont((Font) s[1]);
   }

   public void translate(int x, int y) {
      graphics.translate(x, y);
   }

   public void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public void clipRect(int x, int y, int w, int h) {
      graphics.clipRect(x, y, w, h);
   }

   /** Colours may carry extra high bits; only the RGB part is used. */
   public void setColor(int c) {
      graphics.setColor(c & 0xFFFFFF);
   }

   public void setFont(Font f) {
      graphics.setFont(f);
   }

   public Font getFont() {
      return graphics.getFont();
   }

   public void drawImage(Image img, int x, int y, int anchor) {
      graphics.drawImage(img, x, y, anchor);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   public void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   /** A frame of the given thickness whose outer edge covers w x h pixels, or the filled box. */
   public void drawFrame(int x, int y, int w, int h, int thickness, boolean filled) {
      if (filled)
         graphics.fillRect(x, y, w, h);
      else
         for (int i = 0; i < thickness; i++)
            graphics.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
   }

   public void drawString(String s, int x, int y, int anchor) {
      graphics.drawString(s, x, y, anchor);
   }

   /** Draws c[off..off+len) with its top-left corner at (x, y). */
   public void drawChars(char[] c, int off, int len, int x, int y) {
      graphics.drawChars(c, off, len, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws s in the box (x, y, w, h), placed by hAlign and vAlign (1 start, 2 centre, 3 end). */
   public void drawAlignedString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
      Font f = graphics.getFont();
      graphics.drawString(s, x + offset(w - f.stringWidth(s), hAlign), y + offset(h - f.getHeight(), vAlign),
            Graphics.TOP | Graphics.LEFT);
   }

   private static int offset(int room, int align) {
      // room is negative when the text is wider than the box. Centring then shifts it left by half
      // the overflow, and end alignment keeps its right edge at the box end. For example, room 5
      // centred gives an offset of 2.
      return align == 2 ? room / 2 : align == 3 ? room : 0;
   }

   /**
    * Draws s aligned in the box; when it is wider than w and cut is set, it is shortened and ends
    * with ellipsis.
    */
   public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis, boolean cut,
         int unused) {
      Font f = graphics.getFont();
      if (cut && f.stringWidth(s) > w) {
         int room = w - f.stringWidth(ellipsis);
         int n = s.length();
         // If even the ellipsis does not fit, room is negative and n reaches 0, so only the
         // ellipsis is drawn.
         while (n > 0 && f.substringWidth(s, 0, n) > room)
            n--;
         s = s.substring(0, n) + ellipsis;
      }
      drawAlignedString(s, x, y, w, h, hAlign, vAlign);
   }

   /**
    * Wraps text into lines of the current font no wider than w and draws the lines that start
    * inside the height h, one every font height + 1 pixels from y; returns the number of lines.
    */
   public int drawWrapped(char[] text, int x, int y, int w, int h) {
      Font f = graphics.getFont();
      char[][] lines = FontUtil.wrapText(new String(text), w, f, -1);
      int step = f.getHeight() + 1;
      for (int i = 0; i < lines.length && i * step < h; i++)
         graphics.drawChars(lines[i], 0, lines[i].length, x, y + i * step, Graphics.TOP | Graphics.LEFT);
      return lines.length;
   }
}
