import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

/**
 * The tokens of an HTML page for HtmlDocumentParser, read by kXML 2 in relaxed mode. kXML reads the
 * page through this Reader (read), which rewrites what an XML parser misreads in HTML: script and
 * style text, a stray '<' or '&', attributes without a value. next() balances the tokens: every
 * start tag gets its end tag. One tokenizer reads one page.
 */
public class HtmlTokenizer extends Reader {

   public InputStream input;

   /** The charset from the HTTP header; null or empty when there was none. */
   public String encoding;

   /**
    * Padded with spaces so indexOf(" " + name + " ") matches whole names only.
    */
   private static final String VOID = " br img input hr meta link base col area param embed ";

   /** Named characters: the first 96 are HTML's Latin-1 names of the characters 160 to 255, the rest those of CHARS. */
   private static final String[] ENTITIES = { "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf",
      "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm",
      "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave",
      "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml",
      "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute", "acirc", "atilde", "auml",
      "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve",
      "oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml",
      "hellip", "mdash", "ndash", "euro", "bull", "trade", "lsquo", "rsquo", "ldquo", "rdquo" };

   /**
    * CHARS[j] is the character of ENTITIES[96 + j]; both lists must keep the same order and
    * length.
    */
   private static final String CHARS = "\u2026\u2014\u2013\u20ac\u2022\u2122\u2018\u2019\u201c\u201d";

   /** Pairs: a start tag of the first set closes an open one of that set, unless an element of the second set lies between. */
   private static final String[] SIBLINGS = { " li ", " ul ol ", " option ", " select ", " tr ", " table ", " td th ", " tr table ",
      " p ", " div td th li table ul ol form body " };

   private final KXmlParser xp = new KXmlParser();

   /** Decodes a charset named by the caller; null: UTF-8 (a stray byte as Latin-1) decoded here byte by byte. */
   private Reader reader;

   /**
    * A byte read ahead that did not continue a UTF-8 sequence; decode returns it next.
    */
   private int pend = -1;

   /**
    * back holds decoded characters peeked ahead, and out holds filtered characters not yet handed
    * to kXML.
    */
   private final StringBuffer back = new StringBuffer(), out = new StringBuffer(), tag = new StringBuffer(), attr = new StringBuffer();

   /**
    * Where the filter is: 0 text, 1 script/style text, 2 quoted attribute value, 3 unquoted value,
    * 4 comment, 5 &lt;!...&gt; or &lt;?...&gt;, 6 tag name, 7 between attributes, 8 attribute name, 9 after
    * an attribute name, 10 after '='.
    */
   private int mode;

   /**
    * prev is the last page character passed on, used to see "/>". quote is the opening quote of a
    * value, and dashes counts consecutive '-' in a comment.
    */
   private int outPos, quote, dashes, prev;

   /**
    * "/" + the name of the script or style element whose end tag ends raw text.
    */
   private String rawEnd = "";

   private final Vector open = new Vector();

   /** The first token is a start tag "html" around the whole page, as the parser drops text outside every element. */
   private int type, pops, held = 2, count;

   private boolean empty;

   private String name, text, start = "html";

   private String[] attrs = new String[0];

   public void setInput(InputStream in, String enc) throws UnsupportedEncodingException {
      reader = enc == null || enc.length() == 0 ? null : new InputStreamReader(in, enc);
      input = in;
      encoding = enc;
      try {
         xp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
         xp.setInput(this);
         for (int i = 0; i < ENTITIES.length; i++)
            xp.defineEntityReplacementText(ENTITIES[i], i < 96 ? String.valueOf((char) (160 + i)) : CHARS.substring(i - 96, i - 95));
      } catch (Exception e) { }
   }

   public int getEventType() {
      return type;
   }

   public void setEventType(int t) {
      type = t;
   }

   public boolean isEmptyElementTag() {
      return empty;
   }

   public String getName() {
      return name;
   }

   public String getText() {
      return text;
   }

   public int getAttributeCount() {
      return count;
   }

   public String getAttributeName(int i) {
      return attrs[2 * i];
   }

   public String getAttributeValue(int i) {
      return attrs[2 * i + 1];
   }

   public int next() {
      text = null;
      // Pending end tags come first, so the elements a start tag closes end before it is reported.
      if (pops > 0) {
         pops--;
         name = (String) open.lastElement();
         open.removeElementAt(open.size() - 1);
         return type = 3;
      }
      if (held == 2) {
         name = start;
         // A void element is reported as empty and never pushed on `open`; its end tag follows on
         // the next call.
         held = VOID.indexOf(" " + name + " ") >= 0 ? 3 : 0;
         if (held == 3)
            empty = true;
         else
            open.addElement(name);
         return type = 2;
      }
      if (held != 0) {
         // the end tag of a void element, or the end of the document
         type = held;
         held = 0;
         return type;
      }
      while (true) {
         // Stays 1 (end of document) when nextToken throws IOException.
         int t = 1;
         String n = null;
         try {
            t = xp.nextToken();
            n = xp.getName();
            text = xp.getText();
            if (t == 2) {
               empty = xp.isEmptyElementTag();
               count = xp.getAttributeCount();
               attrs = new String[2 * count];
               for (int i = 0; i < count; i++) {
                  attrs[2 * i] = xp.getAttributeName(i).toLowerCase();
                  attrs[2 * i + 1] = xp.getAttributeValue(i);
               }
            }
         } catch (IOException e) {
            // the stream broke: end the document
         } catch (Exception e) {
            // kXML choked on one token (e.g. "&#xyz;"): skip it
            continue;
         }
         if (t == 2) {
            start = n.toLowerCase();
            // The siblings closed by this start tag are popped first, then held = 2 reports the
            // tag itself.
            pops = siblings(start);
            held = 2;
            return next();
         }
         if (t == 1) {
            // At the end of the page, every element still open gets its end tag before end of
            // document is reported.
            pops = open.size();
            held = 1;
            return next();
         }
         // kXML reports an end tag that it cannot match as an empty comment with a name, and its
         // errors as comments: with the name of the token before, or starting with "ERR:"
         boolean error = t == 9 && (n != null ? text.length() > 0 : text.startsWith("ERR:"));
         if (t == 3 || t == 9 && n != null && !error) {
            // an end tag closes the elements up to the open one it names; none open: dropped
            int i = open.lastIndexOf(n.toLowerCase());
            if (i >= 0) {
               // Counts the named element too: open [html, body, ul, li] and "ul" give 2 pops.
               pops = open.size() - i;
               return next();
            }
         } else if (t >= 4 && t <= 7 || t == 9 && !error) {
            name = n;
            // XmlPull types: CDSECT (5) and IGNORABLE_WHITESPACE (7) become TEXT (4). ENTITY_REF
            // (6) and COMMENT (9) pass as they are.
            return type = t == 5 || t == 7 ? 4 : t;
         }
      }
   }

   /** The number of open elements that the start tag s closes. */
   private int siblings(String s) {
      s = " " + s + " ";
      for (int k = 0; k < SIBLINGS.length; k += 2)
         if (SIBLINGS[k].indexOf(s) >= 0)
            for (int i = open.size() - 1; i >= 0; i--) {
               String e = " " + open.elementAt(i) + " ";
               // For example, open [html, body, p, b] and a new "p" return 2, closing b and p. A
               // "div" between them would stop the search.
               if (SIBLINGS[k].indexOf(e) >= 0)
                  return open.size() - i;
               if (SIBLINGS[k + 1].indexOf(e) >= 0)
                  break;
            }
      return 0;
   }

   public void close() {
      try {
         input.close();
      } catch (Exception e) { }
   }

   /**
    * kXML reads the page here. A read ends after a '>', so no more of the stream is decoded than
    * kXML has parsed and a &lt;meta&gt; charset can still switch the decoder (setInput).
    */
   public int read(char[] b, int off, int len) throws IOException {
      int n = 0;
      // Go on while out still holds characters, or nothing is copied yet, or the last character
      // copied is not '>'.
      while (n < len && (outPos < out.length() || n == 0 || b[off + n - 1] != '>')) {
         if (outPos == out.length()) {
            out.setLength(0);
            outPos = 0;
            if (!step())
               break;
         }
         b[off + n++] = out.charAt(outPos++);
      }
      return n > 0 ? n : -1;
   }

   /** Filters one character of the page into out; false at the end of the page. */
   private boolean step() throws IOException {
      int c = nextc();
      if (c < 0)
         return false;
      // In script or style text every '&' is escaped. Elsewhere it is escaped unless a reference
      // that kXML knows follows.
      if (c == '&' && mode < 4 && (mode == 1 || !entity())) {
         out.append("&amp;");
         return true;
      }
      // Inside script or style, a '<' that does not start the matching end tag is text.
      if (mode == 1 && c == '<' && !ends()) {
         out.append("&lt;");
         return true;
      }
      if (mode < 2 && c == '<') {
         int d = peekc(0);
         if (d == '!' && peekc(1) == '-' && peekc(2) == '-')
            mode = 4;
         else if (d == '!' || d == '?')
            mode = 5;
         else if (d == '/' || (d | 32) >= 'a' && (d | 32) <= 'z') {
            mode = 6;
            tag.setLength(0);
         } else {
            out.append("&lt;");
            return true;
         }
      } else if (mode == 4) {
         if (c == '>' && dashes >= 2)
            mode = 0;
         dashes = c == '-' ? dashes + 1 : 0;
      } else if (mode == 5) {
         if (c == '>')
            mode = 0;
      } else if (mode == 2) {
         if (c == quote)
            mode = 7;
      } else if (mode > 2) {
         // in a tag
         if (mode == 6 && (c <= ' ' || c == '>' || c == '/' && tag.length() > 0))
            mode = 7;
         if (mode == 6) {
            tag.append(Character.toLowerCase((char) c));
         } else {
            if ((mode == 8 || mode == 9) && (c == '>' || c == '/' || mode == 9 && c > ' ' && c != '=')) {
               // an attribute without a value gets its name as value
               out.append("=\"").append(attr).append('"');
               mode = 7;
            }
            if (c == '>') {
               String t = tag.toString();
               // A self-closed `<script/>` has no raw text after it.
               mode = prev != '/' && (t.equals("script") || t.equals("style")) ? 1 : 0;
               rawEnd = "/" + t;
            } else if (c <= ' ') {
               if (mode == 8)
                  mode = 9;
               else if (mode == 3)
                  mode = 7;
            } else if (c == '=' && mode >= 8) {
               mode = 10;
            } else if (mode == 10) {
               quote = c;
               mode = c == '"' || c == '\'' ? 2 : 3;
            } else if (mode == 7 && c != '/') {
               mode = 8;
               attr.setLength(0);
               attr.append((char) c);
            } else if (mode == 8) {
               attr.append((char) c);
            }
         }
      }
      out.append((char) c);
      prev = c;
      return true;
   }

   /** True when the end tag of the open script or style element follows a '<'. */
   private boolean ends() throws IOException {
      for (int i = 0; i < rawEnd.length(); i++)
         if (Character.toLowerCase((char) peekc(i)) != rawEnd.charAt(i))
            return false;
      return true;
   }

   /** True when a reference that kXML resolves ("&#...;" or a defined name) follows a '&'. */
   private boolean entity() throws IOException {
      StringBuffer b = new StringBuffer();
      // Only references of at most 8 characters before ';' are looked at; longer ones are escaped.
      for (int i = 0; i < 9; i++) {
         int c = peekc(i);
         if (c == ';') {
            String n = b.toString();
            boolean known = n.length() > 1 && n.charAt(0) == '#' || " amp lt gt quot apos ".indexOf(" " + n + " ") >= 0;
            for (int k = 0; k < ENTITIES.length; k++)
               known |= ENTITIES[k].equals(n);
            return known;
         }
         b.append((char) c);
      }
      return false;
   }

   private int peekc(int i) throws IOException {
      while (back.length() <= i) {
         int c = decode();
         if (c < 0)
            return -1;
         back.append((char) c);
      }
      return back.charAt(i);
   }

   private int nextc() throws IOException {
      int c = peekc(0);
      if (c >= 0)
         back.deleteCharAt(0);
      return c;
   }

   private int decode() throws IOException {
      if (reader != null)
         return reader.read();
      int b = pend >= 0 ? pend : input.read();
      pend = -1;
      if (b < 0xC0)
         return b;
      // ">>" binds tighter than "&", so the lead byte is masked by 0x1F, 0x0F or 0x07. For
      // example, C3 A9 gives (3 << 6) | 0x29 = 0xE9.
      int n = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : 1, c = b & 0x3F >> n;
      while (n-- > 0) {
         int d = input.read();
         // On a missing continuation byte, the lead byte is returned as Latin-1 and the byte read
         // is kept in pend.
         if ((d & 0xC0) != 0x80) {
            pend = d;
            return b;
         }
         c = c << 6 | d & 0x3F;
      }
      return c;
   }
}
