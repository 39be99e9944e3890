/** Opens a file chosen in the file manager: pages go to the browser, anything else gets a message. */
public final class FileHandler {
   /** Folders in FileBrowser's form, always ending in '/'. */
   public static String defaultDirectory = "/c/";
   public static String savedPagesDirectory = "/c/";
   private final GameState app;

   public FileHandler(GameState app) {
      this.app = app;
   }

   public void handle(String path, FileBrowser browser) {
      // Lowercased only to test the extension; the URL keeps the path's own case.
      String name = path.toLowerCase();
      if (name.endsWith(".uhtml") || name.endsWith(".html") || name.endsWith(".htm")) {
         browser.exit();
         GameState.getInstance().openUrl("file:///" + (path.startsWith("/") ? path.substring(1) : path), 0, 0, 0, 0);
      } else {
         app.showMessage(StringTable.getString(157));
      }
   }
}
