/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (same public members), placed
 * before MicroEmulator's jar on the classpath: it gives a camera. createPlayer("capture://...")
 * returns a CameraPlayer (stubs/) with a VideoControl; every other locator or stream throws
 * MediaException, as on a device without that player. cameraOff, set only by tests, takes the camera
 * away: no capture player, and a started one's snapshot fails.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
   public static final String TONE_DEVICE_LOCATOR = "device://tone";
   public static boolean cameraOff;

   public static String[] getSupportedContentTypes(String protocol) {
      return protocol == null || protocol.equals("capture") ? new String[] { "image/png" } : new String[0];
   }

   public static String[] getSupportedProtocols(String contentType) {
      return contentType == null || contentType.equals("image/png") ? new String[] { "capture" } : new String[0];
   }

   public static Player createPlayer(String locator) throws IOException, MediaException {
      if (!cameraOff && locator != null && locator.startsWith("capture://")) {
         return new CameraPlayer();
      }
      throw new MediaException("no player for " + locator);
   }

   /**
    * Always throws; the JSR-135 Manager builds a player for supported content types.
    */
   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      throw new MediaException("no player for " + type);
   }

   public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
      throw new MediaException("no tone player");
   }
}
