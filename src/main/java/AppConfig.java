import javax.microedition.midlet.MIDlet;

/** MIDlet properties from the JAD; the defaults hold until load() runs. */
public final class AppConfig {
   /** [0] unused, [1] Screenshot (0 off, 1 PNG, 2 BMP), [2] Screenshot-Folder, [3] Screenshot-Thread. */
   public static String[] values = { "0", "0", "file:///c/", "0" };
   private static final String[] KEYS = { null, "Screenshot", "Screenshot-Folder", "Screenshot-Thread" };

   public static void load(MIDlet midlet) {
      // Starts at 1 because slot 0 has no key and is never read from the JAD.
      for (int i = 1; i < KEYS.length; i++) {
         String value = midlet.getAppProperty(KEYS[i]);
         // A missing or blank property keeps the default. Values are stored trimmed.
         if (value != null && value.trim().length() > 0) {
            values[i] = value.trim();
         }
      }
   }
}
