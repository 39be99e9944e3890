/*
 * Runs the real program inside MicroEmulator's headless host for the tests. Its files go to a
 * temporary home directory, and its HTTP proxy properties point at a portal server. A local
 * HttpServer answers from the static pages map and appends each request it receives to the static
 * requests list. Both are concurrent collections because the server thread writes them while test
 * threads read them. Other helpers poll for conditions, open addresses, press keys on the main
 * screen and write files into the emulator's file system.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/** Starts the real MIDlet in MicroEmulator's headless host, serves test pages on 127.0.0.1. */
public class Harness {
   /**
    * The temporary directory set as user.home; file resolves emulator paths under its
    * .microemulator/filesystem.
    */
   static File home;
   static HttpServer server;
   /**
    * Maps a raw path, without its query, to {content type, body as String or bytes, optional delay
    * in ms as Integer}.
    */
   static final Map<String, Object[]> pages = new ConcurrentHashMap<>();
   /** Each request received: {method, path+query, body bytes, content type}. */
   static final List<Object[]> requests = new CopyOnWriteArrayList<>();

   /** Starts the program once per JVM (each test class runs in its own JVM). */
   static synchronized void start(String... jadLines) throws Exception {
      // A started program makes later calls return at once, so the jadLines of any later call are
      // ignored.
      if (WebClient.instance != null) return;
      home = Files.createTempDirectory("webclient").toFile();
      // Set before the emulator starts, so that its files land in the temporary home.
      System.setProperty("user.home", home.getPath());
      new File(home, ".microemulator/filesystem/c").mkdirs();
      new File(home, ".microemulator/filesystem/e").mkdirs();
      // Port 0 lets the system pick a free port for the portal server, and the standard proxy
      // properties are pointed at it.
      int portal = PortalServer.start(0);
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(portal));
      // Started before the program, so url() has a port when the first page is opened.
      serve();
      File jad = new File(home, "webclient.jad");
      // The working directory's webclient.jad is copied, with each extra line appended and a
      // newline after each.
      StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File("webclient.jad").toPath()), "UTF-8"));
      for (String line : jadLines) text.append(line).append('\n');
      Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl",
            "org.microemu.cldc.file.FileSystem", "--resizableDevice", "240", "320", "WebClient",
            "--propertiesjad", jad.getPath()});
      // Start returns only once the main screen is current and shows the page titled Portal.
      waitFor("the portal page", () -> WebClient.mainScreen != null
            && WebClient.mainScreen.display.getCurrent() == WebClient.mainScreen
            && title().equals("Portal"));
   }

   static void serve() throws Exception {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         byte[] body = readAll(ex.getRequestBody());
         // Raw forms keep percent escapes, so tests can compare exactly what was sent.
         String path = ex.getRequestURI().getRawPath();
         String query = ex.getRequestURI().getRawQuery();
         requests.add(new Object[] {ex.getRequestMethod(), query == null ? path : path + "?" + query, body,
               ex.getRequestHeaders().getFirst("Content-Type")});
         // The page is looked up by path only; any unregistered path gets a 200 echo page naming
         // the path.
         Object[] page = pages.get(path);
         if (page == null) page = new Object[] {"text/html", "<html><body>echo " + path + "</body></html>"};
         if (page.length > 2) try { Thread.sleep((Integer) page[2]); } catch (InterruptedException e) { }
         byte[] out = page[1] instanceof byte[] ? (byte[]) page[1] : ((String) page[1]).getBytes("UTF-8");
         ex.getResponseHeaders().add("Content-Type", (String) page[0]);
         ex.sendResponseHeaders(200, out.length);
         // The request is already recorded, so a failed write is dropped.
         try (OutputStream o = ex.getResponseBody()) { o.write(out); } catch (Exception e) { }
      });
      server.start();
   }

   static String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   static void page(String path, String html) {
      pages.put(path, new Object[] {"text/html; charset=utf-8", html});
   }

   static byte[] readAll(InputStream in) throws java.io.IOException {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      return out.toByteArray();
   }

   static void waitFor(String what, Callable<Boolean> cond) throws Exception {
      // Polls every 50 ms for up to 20 s. An exception from cond counts as not yet met.
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         try { if (Boolean.TRUE.equals(cond.call())) return; } catch (Exception e) { }
         Thread.sleep(50);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   static GameState app() { return GameState.getInstance(); }

   static Entity doc() { return app().getCurrentPage().getDocument(); }

   static String title() {
      Entity e = doc();
      // Returns "" when there is no document or no title, so title checks never throw on a null.
      return e == null || e.getTitle() == null ? "" : e.getTitle();
   }

   /** Opens an address as the user does and waits until the page with that title shows. */
   static void open(String path, String expectTitle) throws Exception {
      app().openUrl(url(path), 0, 0, 0, 0);
      waitFor(expectTitle, () -> app().display.getCurrent() == app() && title().equals(expectTitle));
   }

   /** Presses and releases raw keys on a screen through GameCanvas's own handlers. */
   static void press(GameCanvas c, int... raws) throws Exception {
      for (int raw : raws) {
         // Each key is released straight after its press, with 50 ms left for the program to
         // react.
         c.keyPressed(raw);
         c.keyReleased(raw);
         Thread.sleep(50);
      }
   }

   /** Presses and releases raw keys on the main screen. */
   static void press(int... raws) throws Exception {
      press(app(), raws);
   }

   static File file(String path) { return new File(home, ".microemulator/filesystem/" + path); }

   static void write(String path, byte[] data) throws Exception {
      File f = file(path);
      // Missing directories on the path are created first.
      f.getParentFile().mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
   }
}
