import java.io.UnsupportedEncodingException;

/** URLs: links resolved against the page address, typed addresses, form encoding. */
public class UrlUtil {

   /** The absolute URL of href on the page at base; href as it is when it has a scheme or base is not absolute. */
   public static String resolve(String base, String href) {
      if (href == null)
         return base;
      href = href.trim();
      // A base without "://" is not absolute, so href is returned as it is.
      int s = base == null ? -1 : base.indexOf("://");
      if (s < 0 || scheme(href))
         return href;
      // h: the end of scheme://host, q: the start of the query or fragment
      int h = s + 3 + find(base.substring(s + 3), "/?#"), q = find(base, "?#");
      if (href.startsWith("//"))
         return base.substring(0, s + 1) + href;
      if (href.length() == 0 || href.charAt(0) == '#')
         return base.substring(0, find(base, "#")) + href;
      if (href.charAt(0) == '?')
         return base.substring(0, q) + href;
      if (href.charAt(0) != '/') {
         String path = base.substring(h, q);
         href = path.substring(0, path.lastIndexOf('/') + 1) + href;
         if (href.charAt(0) != '/')
            href = "/" + href;
      }
      int e = find(href, "?#");
      // Only the path goes through dots(); the query and fragment are appended unchanged.
      return base.substring(0, h) + dots(href.substring(0, e)) + href.substring(e);
   }

   /** resolve against context (a &lt;base href&gt;) when it is not empty, else against base. */
   public static String resolveIn(String base, String context, String href) {
      return resolve(context != null && context.length() > 0 ? context : base, href);
   }

   public static String join(String base, String rel) {
      return resolve(base, rel);
   }

   /** The key under which an image is cached: its URL. */
   public static String cacheKey(String context, String url) {
      return url;
   }

   /** A typed address as a URL: "portal.example" -> "http://portal.example/". */
   public static String normalize(String typed) {
      String s = typed.trim();
      int c = s.indexOf(':');
      // "host:port" has no scheme
      if (!scheme(s) || c + 1 < s.length() && Character.isDigit(s.charAt(c + 1)))
         s = "http://" + s;
      int h = s.indexOf("://") + 3;
      if (h > 2 && find(s.substring(h), "/?#") == s.length() - h)
         s += "/";
      return s;
   }

   /** application/x-www-form-urlencoded form of the bytes of s in charset (UTF-8 when none). */
   public static String encode(String s, String charset) {
      byte[] b;
      try {
         b = s.getBytes(charset != null && charset.length() > 0 ? charset : "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // An unsupported charset falls back to the platform default encoding.
         b = s.getBytes();
      }
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < b.length; i++) {
         int c = b[i] & 0xFF;
         // Letters, digits and "-_.*" stay as they are, a space becomes "+", and every other byte
         // becomes %XX. "a b/" gives "a+b%2F".
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0)
            out.append((char) c);
         else if (c == ' ')
            out.append('+');
         else
            out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
      return out.toString();
   }

   /** True when s starts with a scheme such as "http:" or "mailto:". */
   private static boolean scheme(String s) {
      int c = s.indexOf(':');
      for (int i = 0; i < c; i++)
         if ((s.charAt(i) | 32) < 'a' || (s.charAt(i) | 32) > 'z')
            return false;
      // With no colon, or a colon first, this is false.
      return c > 0;
   }

   /** The index of the first of chars in s, or its length. */
   private static int find(String s, String chars) {
      int i = 0;
      while (i < s.length() && chars.indexOf(s.charAt(i)) < 0)
         i++;
      return i;
   }

   /** A path ("/a/b/../c") without its "." and ".." segments ("/a/c"). */
   private static String dots(String p) {
      StringBuffer b = new StringBuffer();
      // Each segment keeps its leading slash. "/.." drops the last kept segment, so "/a/b/.."
      // gives "/a/"; a final "." or ".." leaves a trailing slash.
      for (int i = 0, j; i < p.length(); i = j) {
         j = p.indexOf('/', i + 1);
         if (j < 0)
            j = p.length();
         String seg = p.substring(i, j);
         if (seg.equals("/..")) {
            int k = b.toString().lastIndexOf('/');
            b.setLength(k < 0 ? 0 : k);
         }
         if (seg.equals("/..") || seg.equals("/.")) {
            if (j == p.length())
               b.append('/');
         } else {
            b.append(seg);
         }
      }
      return b.toString();
   }
}
