import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads strings, JAD values and settings, builds the main screen behind the start
 * screen (ProgressScreen mode 2), then shows ProgressScreen mode 1, which opens the portal.
 */
public class WebClient extends MIDlet implements Runnable {
   static WebClient instance;
   static GameState mainScreen;
   Display display;
   volatile ProgressScreen progressScreen;
   volatile boolean loadingFinished;

   public WebClient() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again after a pause. Because display is set only on the first call, loading
      // happens once.
      if (display != null)
         return;
      display = Display.getDisplay(this);
      StringTable.load(getClass().getResourceAsStream("/strings.bin"));
      AppConfig.load(this);
      AdConfig.load(this);
      Settings.load();
      // Loading runs on its own thread so startApp returns at once.
      new Thread(this).start();
   }

   public void run() {
      try {
         ProgressScreen p = progressScreen = new ProgressScreen(this, 2);
         display.setCurrent(p);
         p.setPercent(30);
         mainScreen = GameState.getInstance();
         p.setPercent(60);
         PopupMenu.getInstance();
         p.setPercent(100);
         p.setState(99);
         // ProgressScreen.run sets loadingFinished and then drops progressScreen as it ends
         while (!loadingFinished || progressScreen != null)
            Thread.sleep(50);
         // The portal screen replaces the start screen only after the start screen has finished.
         display.setCurrent(progressScreen = new ProgressScreen(this, 1));
      } catch (InterruptedException e) {
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      // Settings are saved when the application ends, just as in commit().
      Settings.save();
   }

   void commit() {
      Settings.save();
   }
}
