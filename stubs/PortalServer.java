/*
 * Stand-in for the portal server portal.example (the maker's server, which can't be had): a small
 * HTTP server on 127.0.0.1 serving the pages in stubs/portal/ (system property portal.dir
 * overrides the folder). It is also the HTTP proxy for that name: with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port> requests arrive as "GET http://portal.example/path"; the path part is
 * served. "/" is index.html, "/ad" is ad.html (the Ad-Source stand-in); requests for other hosts
 * get 502.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class PortalServer {
   public static final String HOST = "portal.example";

   /** Starts the server on port (0 = any free port) and returns the port. */
   public static int start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", PortalServer::handle);
      server.start();
      return server.getAddress().getPort();
   }

   private static void handle(HttpExchange exchange) throws IOException {
      URI uri = exchange.getRequestURI();
      String host = uri.getHost();
      if (host == null) {
         host = exchange.getRequestHeaders().getFirst("Host");
         if (host != null && host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
         }
      }
      String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
      String name = path.equals("/") ? "index.html" : path.equals("/ad") ? "ad.html" : path.substring(1);
      File file = new File(System.getProperty("portal.dir", "stubs/portal"), name);
      int status;
      byte[] body;
      if (!HOST.equalsIgnoreCase(host) && !"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host)) {
         status = 502;
         body = ("No route to " + host).getBytes("UTF-8");
      } else if (name.contains("..") || name.contains("/") || !file.isFile()) {
         status = 404;
         body = "<html><head><title>Not found</title></head><body>Not found</body></html>".getBytes("UTF-8");
      } else {
         status = 200;
         body = Files.readAllBytes(file.toPath());
      }
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      exchange.sendResponseHeaders(status, head ? -1 : body.length);
      if (!head) {
         OutputStream out = exchange.getResponseBody();
         out.write(body);
         out.close();
      }
      exchange.close();
   }

   public static void main(String[] args) throws IOException {
      int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
      System.out.println("Portal stand-in on 127.0.0.1:" + port);
   }
}
