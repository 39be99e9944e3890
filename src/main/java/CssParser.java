import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * CSS for HtmlDocumentParser: style sheets into rules (selector text -> Hashtable property -> value),
 * declarations into the parser's 36 style slots, and slot values into numbers.
 */
public class CssParser {

   /** Pixels per em. */
   private static final int EM = 14;

   /**
    * Parallel to COLORS: a name's index picks its value. Only these 17 names are known.
    */
   private static final String[] COLOR_NAMES = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia", "green", "lime",
      "olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };

   private static final int[] COLORS = { 0x000000, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF, 0x008000, 0x00FF00,
      0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500 };

   private static final String[] SIDES = { "-top", "-right", "-bottom", "-left" };

   /** Properties whose value goes as it is into the slot at the same index of SLOTS. */
   private static final String[] PROPS = { "background-image", "background-repeat", "font-size", "font-weight", "text-decoration",
      "background-color", "text-align", "color", "width", "height", "line-height" };

   /**
    * SLOTS[i] receives the raw value of PROPS[i], e.g. "color" goes to slot 31 and "line-height"
    * to slot 34.
    */
   private static final int[] SLOTS = { 0, 2, 26, 27, 28, 29, 30, 31, 32, 33, 34 };

   private Hashtable rules;

   public void setRules(Hashtable rules) {
      this.rules = rules;
   }

   public void parse(String css) {
      // Comments are cut first so braces inside them are not counted. An empty close string
      // matches right after the marker, so only "<!--" or "-->" itself becomes a space.
      css = cut(cut(cut(css, "/*", "*/"), "<!--", ""), "-->", "");
      for (int i = 0; i < css.length();) {
         int open = css.indexOf('{', i), close = open, depth = 0;
         if (open < 0)
            return;
         String sel = css.substring(i, open);
         // what follows @import/@charset statements
         sel = sel.substring(sel.lastIndexOf(';') + 1).trim();
         // Counts nested braces so an @media block is taken whole. With an unbalanced '{' the
         // block runs to the end of the text and the loop stops.
         do {
            char c = css.charAt(close);
            if (c == '{')
               depth++;
            else if (c == '}')
               depth--;
         } while (depth > 0 && ++close < css.length());
         String body = css.substring(open + 1, close);
         i = close + 1;
         if (sel.startsWith("@")) {
            // Only non-print @media blocks are parsed, as if their rules stood at the top level.
            // Other at-rules and their blocks are dropped.
            if (sel.startsWith("@media") && sel.indexOf("print") < 0)
               parse(body);
            continue;
         }
         Hashtable decl = parseInline(body);
         // Uses <= so the last selector of the list is handled. An empty piece such as in ", ,"
         // gives no tokens and is skipped.
         for (int a = 0, b; a <= sel.length(); a = b + 1) {
            b = sel.indexOf(',', a);
            if (b < 0)
               b = sel.length();
            // a child combinator is taken as a descendant one
            String[] t = tokens(sel.substring(a, b).replace('>', ' '));
            if (t.length == 0)
               continue;
            // Rejoining the tokens with single spaces normalises the key, so "div   a" and "div >
            // a" both become "div a", the form match() expects.
            StringBuffer key = new StringBuffer(t[0]);
            for (int k = 1; k < t.length; k++)
               key.append(' ').append(t[k]);
            Hashtable r = (Hashtable) rules.get(key.toString());
            if (r == null)
               rules.put(key.toString(), r = new Hashtable());
            // Rules for the same selector merge: a later declaration of the same property replaces
            // the earlier one.
            for (Enumeration e = decl.keys(); e.hasMoreElements();) {
               Object p = e.nextElement();
               r.put(p, decl.get(p));
            }
         }
      }
   }

   /** "color:red; font-size:small" -> {color=red, font-size=small}. */
   public Hashtable parseInline(String css) {
      Hashtable h = new Hashtable();
      for (int a = 0, b; a < css.length(); a = b + 1) {
         b = css.indexOf(';', a);
         if (b < 0)
            b = css.length();
         String d = css.substring(a, b);
         // "!important" is cut only when '!' comes after the colon. Declarations with no colon or
         // an empty value are skipped. Names are lowercased and values keep their case.
         int c = d.indexOf(':'), bang = d.indexOf('!');
         if (bang > c)
            d = d.substring(0, bang);
         if (c > 0 && d.substring(c + 1).trim().length() > 0)
            h.put(d.substring(0, c).trim().toLowerCase(), d.substring(c + 1).trim());
      }
      return h;
   }

   /** Copies the rule for this exact selector into the slots. */
   public static void collect(String selector, Hashtable rules, Object[] slots) {
      if (rules != null)
         apply((Hashtable) rules.get(selector), slots);
   }

   /** Copies the declarations of a rule into the slots; shorthands (fewer '-' in the name) before the longhands. */
   public static void apply(Hashtable rule, Object[] slots) {
      if (rule == null)
         return;
      // Pass 0 takes names with no '-' ("border"), pass 1 one '-' ("border-color"), pass 2 two or
      // more ("border-top-color"). A longhand therefore always overwrites its shorthand, whatever
      // order the Hashtable yields.
      for (int pass = 0; pass < 3; pass++)
         for (Enumeration e = rule.keys(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            int d = 0;
            for (int k = p.indexOf('-'); k >= 0; k = p.indexOf('-', k + 1))
               d++;
            if (Math.min(d, 2) == pass)
               set(p, (String) rule.get(p), slots);
         }
   }

   private static void set(String p, String v, Object[] s) {
      String[] t = tokens(v);
      for (int i = 0; i < PROPS.length; i++)
         if (PROPS[i].equals(p))
            s[SLOTS[i]] = v;
      // background-color fills slot 1 as well as its own slot 29.
      if (p.equals("background-color"))
         s[1] = v;
      // A unitless line-height is a multiple of the font size: "1.5" becomes "1.5em", which px()
      // turns into 21.
      if (p.equals("line-height") && Character.isDigit(v.charAt(v.length() - 1)))
         s[34] = v + "em";
      // Finds which side name, if any, the property holds. "border-top-width" gives side 0 and q
      // "border-width". side -1 means all four sides.
      int side = 3;
      while (side >= 0 && p.indexOf(SIDES[side]) < 0)
         side--;
      String q = p;
      if (side >= 0) {
         int k = p.indexOf(SIDES[side]);
         q = p.substring(0, k) + p.substring(k + SIDES[side].length());
      }
      if (q.equals("margin"))
         box(s, 18, side, t);
      else if (q.equals("padding"))
         box(s, 6, side, t);
      else if (q.equals("border-color"))
         box(s, 10, side, t);
      else if (q.equals("border-width"))
         box(s, 22, side, t);
      else if (q.equals("border-style"))
         s[35] = t[0];
      else if (q.equals("border"))
         for (int i = 0; i < t.length; i++) {
            // Spaces around the list and the word allow only whole keywords. Style words go to
            // slot 35, colours to the colour slots (10), anything else to the widths (22).
            if (" none hidden solid dashed dotted double groove ridge inset outset ".indexOf(" " + t[i].toLowerCase() + " ") >= 0)
               s[35] = t[i];
            else
               box(s, parseColor(t[i]) != -1 ? 10 : 22, side, new String[] { t[i] });
         }
      else if (q.equals("background-position"))
         position(s, t[0], t.length > 1 ? t[1] : null);
      else if (q.equals("background")) {
         String x = null, y = null;
         for (int i = 0; i < t.length; i++) {
            // Order matters: url first, then colour (which also fills slot 29), repeat, then
            // positions. The first position word is x and a later one is y.
            if (t[i].toLowerCase().startsWith("url("))
               s[0] = t[i];
            else if (parseColor(t[i]) != -1)
               s[1] = s[29] = t[i];
            else if (toRepeat(t[i]) != -1)
               s[2] = t[i];
            else if (toPosition(t[i]) != -1 && x == null)
               x = t[i];
            else if (toPosition(t[i]) != -1)
               y = t[i];
         }
         if (x != null)
            position(s, x, y);
      } else if (q.equals("font"))
         // [style] [weight] size[/line-height] family: a plain number is a weight
         for (int i = 0; i < t.length; i++) {
            // The "/line-height" part of "12px/1.5" is ignored.
            String w = t[i].indexOf('/') > 0 ? t[i].substring(0, t[i].indexOf('/')) : t[i];
            // A value ending in a digit ("700") is a weight. A size must carry a unit or keyword.
            if (Character.isDigit(w.charAt(w.length() - 1)))
               s[27] = w;
            else if (toFontSize(w) != -1) {
               s[26] = w;
               // The size is the last item handled, so family words after it cannot be read as
               // sizes.
               break;
            } else if (toFontWeight(w) != -1)
               s[27] = w;
         }
   }

   /** Margin-like values: one side, or 1 to 4 values for top, right, bottom, left. */
   private static void box(Object[] s, int base, int side, String[] t) {
      // With a named side only that slot changes. Otherwise "1 2" gives top 1, right 2, bottom 1,
      // left 2, and "1 2 3" gives left = right = 2.
      if (side >= 0)
         s[base + side] = t[0];
      else
         for (int i = 0; i < 4; i++)
            s[base + i] = t[t.length > i ? i : i == 3 && t.length > 1 ? 1 : 0];
   }

   private static void position(Object[] s, String x, String y) {
      // A lone position has center as its second value.
      if (y == null)
         y = "center";
      String a = x.toLowerCase(), b = y.toLowerCase();
      // A vertical word first or a horizontal word second means the pair came as y x, so it is
      // swapped: "top left" gives x left and y top.
      if (a.equals("top") || a.equals("bottom") || b.equals("left") || b.equals("right")) {
         s[4] = y;
         s[5] = x;
      } else {
         s[4] = x;
         s[5] = y;
      }
   }

   /**
    * The rules of the descendant selectors ("div .x a") whose last part is selector and whose other
    * parts match, in order, elements of the stacks (one String[] or null per open element); null when
    * there are none.
    */
   public static Vector match(String selector, Stack ids, Stack classes, Stack tags, Hashtable rules) {
      if (rules == null)
         return null;
      Vector found = null;
      for (Enumeration e = rules.keys(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         // Only keys with at least one ancestor part end in " " + selector. Single-part keys are
         // handled by collect(). The last part is compared as text only.
         if (!key.endsWith(" " + selector))
            continue;
         String[] parts = tokens(key);
         // Each ancestor part must match an element of the stacks, in order from index 0 upward,
         // each element used at most once. The three stacks must be the same size.
         int j = 0;
         for (int i = 0; i < tags.size() && j < parts.length - 1; i++)
            if (matches(parts[j], (String[]) ids.elementAt(i), (String[]) classes.elementAt(i), (String[]) tags.elementAt(i)))
               j++;
         if (j == parts.length - 1) {
            if (found == null)
               found = new Vector();
            found.addElement(rules.get(key));
         }
      }
      return found;
   }

   /** True when every part of a compound selector ("div.a#b") is among the element's tag, id and classes. */
   private static boolean matches(String part, String[] id, String[] cls, String[] tag) {
      // Splits "div.a#b" into "div", ".a", "#b". A part starting with '.' or '#' is read from its
      // first char.
      for (int i = 0, j; i < part.length(); i = j) {
         j = i + 1;
         while (j < part.length() && part.charAt(j) != '.' && part.charAt(j) != '#')
            j++;
         String c = part.substring(i, j);
         String[] in = c.charAt(0) == '#' ? id : c.charAt(0) == '.' ? cls : tag;
         // "*" matches any element. A null array matches nothing else. Comparisons are
         // case-sensitive.
         boolean found = c.equals("*");
         for (int k = 0; in != null && k < in.length; k++)
            found |= c.equals(in[k]);
         if (!found)
            return false;
      }
      return true;
   }

   /** For &lt;hr id&gt;: an hr takes no style slots, so there is nothing to apply. */
   public static void applyIdRules(String id, Hashtable rules) {
   }

   /** For &lt;hr class&gt;: as applyIdRules. */
   public static void applyClassRules(String classes, Hashtable rules) {
   }

   /** 0xRRGGBB of #rgb, #rrggbb, rgb(r, g, b) or a colour name; -1 when none. */
   public static int parseColor(String v) {
      String s = str(v);
      if (s == null)
         return -1;
      if (s.startsWith("#")) {
         // "#f80" expands to "#ff8800", giving 0xFF8800. Any other length gives -1.
         if (s.length() == 4)
            s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
         try {
            return s.length() == 7 ? Integer.parseInt(s.substring(1), 16) : -1;
         } catch (NumberFormatException e) {
            return -1;
         }
      }
      if (s.startsWith("rgb") && s.indexOf('(') > 0) {
         // "rgb(255, 128, 0)" becomes the tokens 255, 128 and 0, giving 0xFF8000. Commas and the
         // closing bracket act as spaces.
         String[] n = tokens(s.substring(s.indexOf('(') + 1).replace(',', ' ').replace(')', ' '));
         if (n.length < 3)
            return -1;
         int c = 0;
         for (int i = 0; i < 3; i++) {
            int k = px(n[i], true);
            // px() returns a percentage as its negative, so 50% becomes 127. Each part is clamped
            // to 0..255.
            c = c << 8 | Math.max(0, Math.min(255, k < -1 ? -k * 255 / 100 : k));
         }
         return c;
      }
      for (int i = 0; i < COLOR_NAMES.length; i++)
         if (COLOR_NAMES[i].equals(s))
            return COLORS[i];
      return -1;
   }

   public static int toColor(Object o) {
      return parseColor((String) o);
   }

   public static int toBgColor(Object o) {
      return parseColor((String) o);
   }

   public static int toBorderColor(Object o) {
      return parseColor((String) o);
   }

   /** The address in url(...); null when there is none. */
   public static String toUrl(Object o) {
      String s = o == null ? "" : ((String) o).trim();
      int i = s.toLowerCase().indexOf("url(");
      if (i < 0)
         return null;
      int j = s.indexOf(')', i);
      s = s.substring(i + 4, j < 0 ? s.length() : j).trim();
      // Drops the first and last char only when the value starts with a quote.
      if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\''))
         s = s.substring(1, s.length() - 1);
      return s;
   }

   /** Bits 1 repeat-x, 2 repeat-y: no-repeat 0, repeat 3; -1 unknown. */
   public static int toRepeat(Object o) {
      String s = str(o);
      return "no-repeat".equals(s) ? 0 : "repeat-x".equals(s) ? 1 : "repeat-y".equals(s) ? 2 : "repeat".equals(s) ? 3 : -1;
   }

   /** Pixels (>= 0), or a percentage as -p: left/top 0, center -50, right/bottom -100; -1 unknown. */
   public static int toPosition(Object o) {
      String s = str(o);
      if ("left".equals(s) || "top".equals(s))
         return 0;
      if ("center".equals(s))
         return -50;
      if ("right".equals(s) || "bottom".equals(s))
         return -100;
      return px(s, true);
   }

   /** Pixels of a px, pt or em length or a plain number; -1 otherwise. */
   public static int toLength(Object o) {
      return px(str(o), false);
   }

   /** Pixels (> 0), a percentage as -p, 0 when unknown. */
   public static int toWidth(Object o) {
      int w = px(str(o), true);
      return w == -1 ? 0 : w;
   }

   /** The Font size constant: 8 small, 0 medium, 16 large; -1 unknown. */
   public static int toFontSize(Object o) {
      String s = str(o);
      if (s == null)
         return -1;
      if (" xx-small x-small small smaller ".indexOf(" " + s + " ") >= 0)
         return 8;
      if (s.equals("medium"))
         return 0;
      if (" large x-large xx-large larger ".indexOf(" " + s + " ") >= 0)
         return 16;
      int p = px(s, true);
      if (p < -1)
         p = -p * EM / 100;
      // A percentage is taken of EM: 150% is 21 px, which is large (16). Below 13 px is small (8)
      // and above 16 px is large.
      return p < 0 ? -1 : p < 13 ? 8 : p > 16 ? 16 : 0;
   }

   /** 1 bold, 0 normal; -1 unknown. */
   public static int toFontWeight(Object o) {
      String s = str(o);
      if (s == null)
         return -1;
      if (s.startsWith("bold"))
         return 1;
      if (s.equals("normal") || s.equals("lighter"))
         return 0;
      int w = px(s, false);
      // Numeric weights of 600 and up count as bold.
      return w < 0 ? -1 : w >= 600 ? 1 : 0;
   }

   /**
    * 3 for line-through; -1 for anything else: the parser strikes text through whenever this is not
    * -1, so "none" and "underline" must not count.
    */
   public static int toDecoration(Object o) {
      String s = str(o);
      return s != null && s.indexOf("line-through") >= 0 ? 3 : -1;
   }

   /** 1 left, 2 right, 4 center; -1 unknown. */
   public static int toAlign(Object o) {
      String s = str(o);
      return "left".equals(s) ? 1 : "right".equals(s) ? 2 : "center".equals(s) ? 4 : -1;
   }

   /** A border style: 1 solid, 2 dashed, 3 dotted; -1 none or unknown. */
   public static int toBoxStyle(Object o) {
      String s = str(o);
      return "solid".equals(s) ? 1 : "dashed".equals(s) ? 2 : "dotted".equals(s) ? 3 : -1;
   }

   private static String str(Object o) {
      return o == null ? null : ((String) o).trim().toLowerCase();
   }

   /** Pixels of a length (px, pt, em, a plain number); a percentage as -p when pct; -1 otherwise. */
   private static int px(String s, boolean pct) {
      if (s == null)
         return -1;
      int i = 0;
      // Takes the leading number with its sign and dot. "auto" has none, parseDouble("") throws,
      // and the result is -1.
      while (i < s.length() && "0123456789.+-".indexOf(s.charAt(i)) >= 0)
         i++;
      double d;
      try {
         d = Double.parseDouble(s.substring(0, i));
      } catch (NumberFormatException e) {
         return -1;
      }
      String u = s.substring(i);
      // Examples: "12pt" gives 16, "1.5em" gives 21, "30%" gives -30 only when pct is true. An
      // unknown unit gives -1.
      return u.length() == 0 || u.equals("px") ? (int) d : u.equals("pt") ? (int) (d * 4 / 3) : u.equals("em") ? (int) (d * EM)
         : pct && u.equals("%") ? (int) -d : -1;
   }

   /** The words of v, split at white space outside parentheses. */
   private static String[] tokens(String v) {
      Vector w = new Vector();
      StringBuffer b = new StringBuffer();
      int depth = 0;
      // Runs one step past the end with a virtual space so the last word is flushed.
      for (int i = 0; i <= v.length(); i++) {
         char c = i < v.length() ? v.charAt(i) : ' ';
         if (c == '(')
            depth++;
         else if (c == ')')
            depth--;
         // Any char up to ' ' (tabs, newlines) separates words, but not inside parentheses, so
         // "rgb(1, 2, 3)" stays one word.
         if (c > ' ' || depth > 0) {
            b.append(c);
         } else if (b.length() > 0) {
            w.addElement(b.toString());
            b.setLength(0);
         }
      }
      String[] t = new String[w.size()];
      w.copyInto(t);
      return t;
   }

   /** s with each span from open to close (to the end when close is missing) replaced by a space. */
   private static String cut(String s, String open, String close) {
      // Each cut restarts the search from the start. The span becomes a space so the words on
      // either side stay apart.
      for (int i; (i = s.indexOf(open)) >= 0;) {
         int j = s.indexOf(close, i + open.length());
         s = s.substring(0, i) + ' ' + (j < 0 ? "" : s.substring(j + close.length()));
      }
      return s;
   }
}
