import javax.microedition.midlet.MIDlet;

/** The ad source from the JAD: with no Ad-Source the parser skips UCAD blocks. */
public final class AdConfig {
   public static String adSource = null;
   public static int maxAds = 3;

   public static void load(MIDlet midlet) {
      // With no Ad-Source the value is reset to null, even if an earlier load set it.
      adSource = midlet.getAppProperty("Ad-Source");
      String max = midlet.getAppProperty("Ad-Max");
      // A missing or non-numeric Ad-Max keeps the previous maxAds (3 until changed).
      try {
         if (max != null) {
            maxAds = Integer.parseInt(max.trim());
         }
      } catch (NumberFormatException e) {
      }
   }
}
