/*
 * Starts the program with its stand-ins: the portal server (PortalServer, on a free port) set as
 * the JVM's HTTP proxy, so "portal.example" reaches it, then MicroEmulator's window
 * (org.microemu.app.Main) with the given arguments.
 */
public class Start {
   public static void main(String[] args) throws Exception {
      int port = PortalServer.start(0);
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(port));
      org.microemu.app.Main.main(args);
   }
}
