/*
 * Stand-in camera (not part of JSR-135): the Player that the stand-in Manager returns for
 * "capture://..." locators, and its own VideoControl. getSnapshot draws a frame (a gradient, a
 * frame counter over all players, and the time) and returns it as PNG.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer implements Player, VideoControl {
   private int state = UNREALIZED;
   private static int frame = 0;

   public void realize() throws MediaException {
      check();
      if (state < REALIZED) {
         state = REALIZED;
      }
   }

   public void prefetch() throws MediaException {
      realize();
      if (state < PREFETCHED) {
         state = PREFETCHED;
      }
   }

   public void start() throws MediaException {
      prefetch();
      state = STARTED;
   }

   public void stop() throws MediaException {
      check();
      if (state == STARTED) {
         state = PREFETCHED;
      }
   }

   public void deallocate() {
      if (state == PREFETCHED || state == STARTED) {
         state = REALIZED;
      }
   }

   public void close() {
      state = CLOSED;
   }

   /**
    * A closed player throws MediaException here, whereas JSR-135 Players throw
    * IllegalStateException for calls on a CLOSED player.
    */
   private void check() throws MediaException {
      if (state == CLOSED) {
         throw new MediaException("closed");
      }
   }

   public long setMediaTime(long time) throws MediaException {
      throw new MediaException("not seekable");
   }

   public long getMediaTime() {
      return TIME_UNKNOWN;
   }

   public int getState() {
      return state;
   }

   public long getDuration() {
      return TIME_UNKNOWN;
   }

   public String getContentType() {
      return "image/png";
   }

   public void setLoopCount(int count) {
   }

   /**
    * Listeners are ignored, so no player events are ever delivered, unlike JSR-135, which reports
    * state changes to listeners.
    */
   public void addPlayerListener(PlayerListener listener) {
   }

   public void removePlayerListener(PlayerListener listener) {
   }

   public Control[] getControls() {
      return new Control[] { this };
   }

   public Control getControl(String type) {
      return type != null && type.endsWith("VideoControl") ? this : null;
   }

   // VideoControl

   /** The viewfinder is not drawn: the canvas stays as CameraScreen paints it. */
   public Object initDisplayMode(int mode, Object arg) {
      return null;
   }

   public void setDisplayFullScreen(boolean fullScreen) {
   }

   public void setVisible(boolean visible) {
   }

   /**
    * imageType is ignored: a 160x120 PNG comes back whatever is asked.
    */
   public synchronized byte[] getSnapshot(String imageType) throws MediaException {
      if (state != STARTED || Manager.cameraOff) {
         throw new MediaException("not started");
      }
      BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setPaint(new GradientPaint(0, 0, new Color(0x2060C0), 160, 120, new Color(0xF0C040)));
      g.fillRect(0, 0, 160, 120);
      g.setColor(Color.WHITE);
      g.drawString("frame " + (++frame), 8, 20);
      g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 8, 40);
      g.dispose();
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         ImageIO.write(image, "png", out);
         return out.toByteArray();
      } catch (IOException e) {
         throw new MediaException(e.toString());
      }
   }
}
