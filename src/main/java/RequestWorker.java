/*
 * Loading starts with start(), which picks or creates the progress screen, marks the target
 * PageView as loading and runs run() on a new thread. run() builds the request body, opens the
 * address through open() with its retries, redirects and proxy rewriting, and then builds an
 * Entity by content type: an image, plain text split into lines, or HTML parsed by
 * HtmlDocumentParser. That parser calls back enqueue() for images, stylesheets, proxy declarations
 * and ads. The laid-out page then replaces the target's page or is pushed onto its history, and
 * the queued images are fetched afterwards. The started, cancelled and finished flags, read
 * through isActive(), gate each stage, and close() lets another thread end a blocked read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads one page (or form submission) on its own thread into a new Entity shown by a PageView,
 * driving the loading screen, and serves the parser's requests for images, stylesheets, ads and
 * proxies.
 */
public final class RequestWorker implements ProgressListener, ValueSink, Runnable {
   private static final String AGENT = "Mozilla/4.0 (compatible; MIDP-2.0; CLDC-1.1) WebClient";
   /**
    * Named as the boundary in the multipart Content-Type that run() sends.
    */
   private static final String BOUNDARY = "FlPm4LpSXsE";
   // URL prefix -> proxy host, from the pages' ExtraProxy declarations
   private static Hashtable proxies = new Hashtable();
   /**
    * Set by open() for page loads to the final address after redirects. It becomes the page's
    * documentUrl and drives both the reload check and the "#name" scroll.
    */
   public String currentUrl;
   /**
    * Copied to the new page's nextLink only when nextLinkPage equals the page's currentPage once
    * parsing ends.
    */
   public byte[] nextLinkData;
   public Object nextLinkPage;
   /** {String[] names, String[] values, String charset} of a multipart form submission. */
   public Object[] multipart;
   /**
    * The last text given to showStatus.
    */
   public String status;
   private GameState app;
   private PageView target;
   private String url;
   private int method;
   private byte[] postData;
   private String contentType;
   /**
    * The value 6 reuses WebClient's existing progress screen, and it is the only case in which
    * step() also sets a percent.
    */
   private int origin;
   private ProgressScreen screen;
   // image requests {int[]{1, id}, url} queued during the parse
   private Vector images = new Vector();
   /**
    * isActive() is true only after start() and before a cancel or finish.
    */
   private boolean started;
   private boolean cancelled;
   private boolean finished;
   /**
    * The connection open at the moment; fetch() swaps it out and back, so close() always reaches
    * the page's connection.
    */
   private Connection conn;
   private InputStream stream;
   /**
    * The Content-Type of the last open(). It is null for file addresses, which run() then treats
    * as text/html.
    */
   private String responseType;

   public RequestWorker(GameState app, PageView target, String url, int method, byte[] postData, String contentType, int origin) {
      this.app = app;
      this.target = target;
      this.url = url;
      this.method = method;
      this.postData = postData;
      this.contentType = contentType;
      this.origin = origin;
   }

   /**
    * Packs the pair into enqueue's request shape for kind 3: the host at [1] and the
    * comma-separated prefixes at [2].
    */
   public static Object[] proxyRequest(String[] hostAndUrls) {
      return new Object[] { new int[] { 3 }, hostAndUrls[0], hostAndUrls[1] };
   }

   /**
    * The screen is set before setLoadState and before the thread starts, so step() calls from
    * run() find it. For any origin other than 6, a new cancellable screen becomes the current
    * display and WebClient's shared progress screen.
    */
   public void start() {
      WebClient wc = WebClient.instance;
      if (origin == 6) {
         screen = wc.progressScreen;
      } else {
         screen = new ProgressScreen(wc, 0);
         screen.cancelEnabled = true;
         app.display.setCurrent(screen);
         wc.progressScreen = screen;
      }
      target.setLoadState(1);
      started = true;
      new Thread(this).start();
   }

   public void run() {
      try {
         byte[] body = postData;
         String type = contentType;
         // A multipart form replaces postData and contentType. The whole body is built in memory
         // from the target's current document before any connection opens.
         if (multipart != null) {
            step(2, 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HtmlDocumentParser.writeMultipartForm((String[]) multipart[0], (String[]) multipart[1], (String) multipart[2], out, target.getDocument(), this);
            body = out.toByteArray();
            type = "multipart/form-data; boundary=" + BOUNDARY;
         }
         InputStream in = open(url, method, body, type, true);
         step(50, 20);
         // Kept in the stream field so that close(), called from another thread, can end a blocked
         // read.
         InputStream cs = stream = counted(in);
         // ct[0] is the media type and ct[1] the charset, which is passed on to text() and the
         // tokenizer.
         String[] ct = FontUtil.parseContentType(responseType == null ? "text/html" : responseType);
         Entity e = Entity.create();
         e.documentUrl = currentUrl;
         HtmlDocumentParser p = null;
         if (ct[0].startsWith("image/")) {
            byte[] b = readAll(cs);
            e.resources.setImage(e.addImage(FontUtil.toBytes(currentUrl), null, null), FontUtil.decodeImage(b, b.length));
         } else if (ct[0].equals("text/plain")) {
            String t = text(readAll(cs), ct[1]);
            int s = 0;
            // For example, "a\nb" gives "a", a line break, then "b". A trailing newline leaves an
            // empty last append.
            for (int n; (n = t.indexOf('\n', s)) != -1; s = n + 1) {
               e.appendText(t.substring(s, n).toCharArray());
               e.lineBreak();
            }
            e.appendText(t.substring(s).toCharArray());
         } else {
            HtmlTokenizer tok = new HtmlTokenizer();
            tok.setInput(cs, ct[1]);
            tok.encoding = ct[1];
            p = new HtmlDocumentParser(app, this, e);
            p.parser = tok;
            p.baseUrl = currentUrl;
            p.formSink = this;
            e.resources.savedValues = FormHistory.load();
            step(51, 70);
            p.processTokens();
            // The link is kept only when parsing ended on the same page it was found on.
            if (nextLinkPage == e.currentPage)
               e.nextLink = nextLinkData;
         }
         close();
         // A cancel during the parse skips showing the page. The code then falls through to
         // finish(false), which reports no failure for a cancelled load.
         if (isActive()) {
            e.layout();
            Entity old = target.getDocument();
            // the same address again by GET (reload, a page refreshing itself) replaces the page
            if (method == 0 && old != null && currentUrl.equals(old.documentUrl))
               target.show(e);
            else
               target.setDocument(e);
            // an address with "#name" shows the page from that anchor on
            int h = currentUrl.indexOf('#');
            if (h != -1)
               target.scrollTo(e.anchorY(currentUrl.substring(h + 1)));
            step(99, 100);
            // Only the first refresh entry is used.
            if (p != null && p.refreshUrls != null)
               refresh((String) p.refreshUrls.elementAt(0), e);
            // the page is shown; its images are fetched one by one and placed by the task queue
            // (got: the images fetched by this load, for one used twice before the queue stores it)
            Hashtable got = new Hashtable();
            // The loop stops on a cancel or when imageMode is 0. A failed image is skipped, and
            // the others still load.
            for (int i = 0; i < images.size() && isActive() && Settings.imageMode != 0; i++) {
               Object[] r = (Object[]) images.elementAt(i);
               String u = (String) r[1];
               int id = ((int[]) r[0])[1];
               try {
                  Object img = GameState.resultOf(u);
                  if (!(img instanceof Image) && (img = got.get(u)) == null) {
                     byte[] b = fetch(u);
                     got.put(u, img = FontUtil.decodeImage(b, b.length));
                  }
                  e.resources.setImage(id, (Image) img);
                  app.queueImage(e, u, id);
               } catch (Throwable t) {
               }
            }
            finish(true);
         }
      } catch (Throwable t) {
      }
      // After a successful load these calls still run, but finish() returns at once because
      // finished is already set. After any exception they end the load as failed.
      close();
      finish(false);
   }

   /** Opens the meta refresh target "refresh|delay;url" after delay seconds if the page is still shown. */
   private void refresh(String entry, final Entity page) {
      // For example, "refresh|5;next.html" gives the address "next.html" and a delay of 5 seconds.
      // A negative delay is clamped to 0.
      int i = entry.indexOf('|');
      int j = entry.indexOf(';', i);
      final String u = entry.substring(j + 1);
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         public void run() {
            timer.cancel();
            // The timer fires the load only if the same page is still shown and this worker is
            // still the target's load task.
            if (target.getDocument() == page && target.loadTask == RequestWorker.this)
               app.openUrl(u, 0, 0, 0, 0);
         }
      }, Math.max(0, FontUtil.parseInt(entry.substring(i + 1, j).trim())) * 1000L);
   }

   /**
    * Returns true only for an ad request (kind 4), which tells the parser to wait. Images (1) are
    * deferred until the page is shown, while stylesheets (2) and proxy declarations (3) are
    * handled at once.
    */
   public boolean enqueue(Object[] request, HtmlDocumentParser p, boolean wait) {
      switch (((int[]) request[0])[0]) {
         case 1:
            images.addElement(request);
            break;
         case 2:
            // handled at once on the parser's thread, so the parser need not wait
            try {
               p.parseCssText(text(fetch((String) request[1]), p.parser.encoding));
            } catch (Throwable t) {
            }
            break;
         case 3:
            // For example, "a, ,b" registers the prefixes "a" and "b", and blanks are skipped. The
            // table is static, so every later load in the program uses these prefixes.
            String[] prefixes = FontUtil.split((String) request[2], ",");
            for (int i = 0; i < prefixes.length; i++)
               if (prefixes[i].trim().length() > 0)
                  proxies.put(prefixes[i].trim(), request[1]);
            break;
         case 4:
            // the parser holds its monitor and wait()s on it once this returns
            final HtmlDocumentParser hp = p;
            // The ad name is the text after the first ';'. Without a ';', indexOf gives -1, and
            // the whole string is used.
            final String ad = ((String) request[1]).substring(((String) request[1]).indexOf(';') + 1);
            new Thread() {
               public void run() {
                  String t = null;
                  try {
                     t = text(fetch(withParam(AdConfig.adSource, "ad", ad)), null);
                  } catch (Throwable e) {
                  }
                  // notifyAll must be called while holding the parser's monitor. The parser is
                  // woken even when the fetch failed.
                  synchronized (hp) {
                     if (t != null)
                        hp.renderer.appendText(t.toCharArray());
                     hp.notifyAll();
                  }
               }
            }.start();
            return true;
      }
      return false;
   }

   /**
    * Opens u (through a registered proxy), following redirects; page loads show the connection
    * states, retry up to 4 times and set currentUrl. Sets responseType.
    */
   private InputStream open(String u, int m, byte[] body, String type, boolean page) throws IOException {
      // File addresses are opened read-only, with no retries, redirects or content type.
      if (u.startsWith("file:///")) {
         conn = Connector.open(u, Connector.READ);
         responseType = null;
         if (page)
            currentUrl = u;
         return ((InputConnection) conn).openInputStream();
      }
      // redirects counts the redirects followed, up to 5, and tries counts failed attempts. Four
      // retries allow up to five attempts in all.
      for (int redirects = 0, tries = 0;;) {
         // The proxy is looked up again on each pass, so a redirect target can match a different
         // prefix.
         String real = proxied(u);
         HttpConnection c = null;
         int code;
         try {
            if (page)
               step(1, 10);
            conn = c = (HttpConnection) Connector.open(real);
            c.setRequestMethod(m == 1 ? HttpConnection.POST : HttpConnection.GET);
            c.setRequestProperty("User-Agent", AGENT);
            if (m == 1) {
               if (page)
                  step(2, 0);
               c.setRequestProperty("Content-Type", type == null ? "application/x-www-form-urlencoded" : type);
               OutputStream out = c.openOutputStream();
               if (body != null)
                  out.write(body);
               out.close();
            }
            if (page)
               step(3, 20);
            code = c.getResponseCode();
         } catch (IOException e) {
            shut(c);
            // The error is rethrown once the load is inactive or after the fourth retry. Otherwise
            // the loading screen shows state 20 plus the try count.
            if (!isActive() || tries == 4)
               throw e;
            if (page)
               step(20 + tries, 0);
            tries++;
            continue;
         }
         String location = c.getHeaderField("Location");
         // A sixth redirect response is returned as it is. Location is resolved against the
         // address actually requested, which is the proxied one when a proxy is in use.
         if ((code == 301 || code == 302 || code == 303 || code == 307) && location != null && redirects++ < 5) {
            shut(c);
            u = UrlUtil.resolve(real, location);
            // 302 and 303 switch to GET, so the body is no longer sent. 301 and 307 keep the
            // method and the body.
            if (code == 302 || code == 303)
               m = 0;
            continue;
         }
         if (page)
            currentUrl = u;
         responseType = c.getType();
         try {
            return c.openInputStream();
         } catch (IOException e) {
            // the emulator gives no body for an error status: show the status line
            if (code < 400)
               throw e;
            responseType = "text/plain";
            return new ByteArrayInputStream((code + " " + c.getResponseMessage()).getBytes());
         }
      }
   }

   /**
    * Returns the first matching prefix in Hashtable enumeration order, which is unspecified, so
    * overlapping prefixes may pick either host. For example, the prefix "x" with host "p" turns
    * "x/y" into "p?url=x%2Fy".
    */
   private static String proxied(String u) {
      for (Enumeration e = proxies.keys(); e.hasMoreElements();) {
         String prefix = (String) e.nextElement();
         if (u.startsWith(prefix))
            return withParam((String) proxies.get(prefix), "url", u);
      }
      return u;
   }

   /** base plus the query parameter name=value (value URL-encoded as UTF-8). */
   private static String withParam(String base, String name, String value) {
      // Uses '&' when base already has a query. Unreserved bytes pass through as they are, and
      // every other byte becomes %XX, so a space (32) becomes "%20" and a two-byte UTF-8 character
      // gives two escapes.
      StringBuffer sb = new StringBuffer(base).append(base.indexOf('?') == -1 ? '?' : '&').append(name).append('=');
      byte[] b = FontUtil.toBytes(value);
      for (int i = 0; i < b.length; i++) {
         int c = b[i] & 255;
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1)
            sb.append((char) c);
         else
            sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
      return sb.toString();
   }

   /** The body of u, counted in GameState.totalBytesRead; the page's connection stays open. */
   private byte[] fetch(String u) throws IOException {
      // open() overwrites conn, so the page's connection is saved first. The finally block closes
      // the sub-request's connection and puts the page's back.
      Connection page = conn;
      try {
         return readAll(counted(open(u, 0, null, null, false)));
      } finally {
         shut(conn);
         conn = page;
      }
   }

   private static CountingInputStream counted(InputStream in) {
      // Each stream gets its own one-slot counter.
      CountingInputStream s = new CountingInputStream(in);
      s.counter = new int[1];
      s.flags |= 2;
      return s;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      // Reads until read() returns 0 or less, then closes the input.
      for (int n; (n = in.read(buf, 0, buf.length)) > 0;)
         out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
   }

   private static String text(byte[] b, String charset) {
      try {
         // A null charset means UTF-8. A charset the platform does not support falls back to the
         // default encoding.
         return new String(b, charset == null ? "UTF-8" : charset);
      } catch (Exception e) {
         return new String(b);
      }
   }

   private static void shut(Connection c) {
      try {
         if (c != null)
            c.close();
      } catch (Exception e) {
      }
   }

   /** Closes the page's stream and connection, so a blocked read ends. */
   private void close() {
      // This may run on another thread, through setCancelled.
      try {
         if (stream != null)
            stream.close();
      } catch (Exception e) {
      }
      shut(conn);
   }

   private void step(int state, int percent) {
      // percent is ignored unless origin is 6.
      if (screen != null) {
         screen.setState(state);
         if (origin == 6)
            screen.setPercent(percent);
      }
   }

   public boolean isActive() {
      return started && !cancelled && !finished;
   }

   public void setCancelled(boolean c) {
      cancelled = c;
      if (c)
         close();
   }

   /**
    * Ends the load (once): the loading screen goes to state 99; when not ok the old page stays, and
    * unless the load was cancelled the user is told it failed.
    */
   public synchronized void finish(boolean ok) {
      // The flag and the synchronized method make the second call return at once. This covers
      // run()'s own paired calls and any concurrent caller.
      if (finished)
         return;
      finished = true;
      step(99, 100);
      // The indicator is cleared only if this worker is still the target's load task, so a newer
      // load's indicator stays on.
      if (target.loadTask == this)
         target.setLoadState(0);
      if (!ok && !cancelled)
         app.showFailure();
   }

   public void showStatus(String text) {
      status = text;
      if (screen != null)
         screen.setTitle(text);
   }

   /**
    * Every value is stored at once, and each call rewrites the whole settings record.
    */
   public void put(String type, String value) {
      Settings.setValue(type, value);
      Settings.save();
   }
}
