/*
 * Acts as a Canvas base class that turns device key codes into game key codes and emulates key
 * repeat with a Timer. It can also draw a rotated display by painting into an off-screen image and
 * blitting it through a Sprite transform. Pointer coordinates are mapped back into the rotated
 * space, and a key press can capture the frame as a screenshot. Subclasses override the onGameKey,
 * onPointer and paintOverlay hooks. The renderer, buffer, rotated flag, last key and repeat timer
 * are static, so they are shared by every instance.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements RenderHost {
   /**
    * The initializer calls updateOrientation, which both assigns and returns 5 or 6: the Sprite
    * transforms TRANS_ROT90 and TRANS_ROT270 that paint applies.
    */
   int orientation = this.updateOrientation();
   /**
    * Holds the screen size recorded when the rotated buffer was made; while above zero, getWidth
    * and getHeight return it outside paint.
    */
   private int fixedHeight = 0;
   private int fixedWidth = 0;
   /**
    * markDirty sets bits 2 to 16, and refreshIfChanged repaints while any bit is set.
    */
   public int dirtyFlags = 0;
   /**
    * Holds 1 while emulated repeat may be armed and 2 after a press cut into a held key, which
    * keyReleased resets to 1. It is set to 3 once the platform sends keyRepeated, and nothing here
    * resets it from 3, so emulation stays off from then on.
    */
   private byte keyStage = 1;
   private static int lastKey = 0;
   private static Timer keyTimer = null;
   /**
    * Holds 0 with no key down, 1 after a press and 2 while the platform repeats.
    */
   private byte keyMode = 0;
   private static GraphicsWrapper renderer = null;
   private static Image buffer = null;
   private static boolean screenshotPending = false;
   public static boolean rotated = false;
   /**
    * True while paint runs: only paint sees the turned size. MicroEmulator sizes its repaints and
    * places the canvas by getWidth/getHeight, so elsewhere they give the screen's own size.
    */
   private boolean painting = false;

   private int updateOrientation() {
      if (Settings.rotation == 0) {
         this.orientation = 5;
         return this.orientation;
      } else {
         this.orientation = 6;
         return this.orientation;
      }
   }

   public static void cancelKeyTimer() {
      if (keyTimer != null) {
         keyTimer.cancel();
         keyTimer = null;
      }

   }

   protected void keyPressed(int keyCode) {
      // Code 57 is KEY_NUM9. A screenshot is only requested when configuration value 1 parses to a
      // non-zero number.
      if ((keyCode == -10 || keyCode == 57 && !WebClient.mainScreen.isEditing()) && Integer.parseInt(AppConfig.values[1]) != 0) {
         screenshotPending = true;
         this.repaint();
      }

      if ((FontUtil.mode == -1 || FontUtil.mode == 4 || !this.hasRepeatEvents()) && this.keyStage == 1 && this.keyMode != 0) {
         this.keyStage = 2;
         cancelKeyTimer();
         this.keyMode = 0;
      }

      try {
         this.keyMode = 1;
         // Any exception from the subclass handler is swallowed, so the repeat timer below is
         // still armed.
         this.onGameKeyPressed(this.translateKey(keyCode));
      } catch (Exception e) {
      }

      // Emulate key repeat on devices that do not deliver repeat events
      if ((FontUtil.mode == -1 || FontUtil.mode == 4 || !this.hasRepeatEvents()) && this.keyStage == 1) {
         lastKey = keyCode;
         cancelKeyTimer();
         keyTimer = new Timer();
         // The first emulated repeat is scheduled 800 ms after the press; any key release or
         // platform repeat cancels it.
         keyTimer.schedule(new KeyRepeatTask(2, this), 800L);
      }

   }

   public final void dispatchKey() {
      // Uses the static lastKey stored by the latest emulated press and sends it to the main
      // screen rather than to onGameKeyPressed.
      WebClient.mainScreen.handleKey(this.translateKey(lastKey));
   }

   protected void keyReleased(int keyCode) {
      try {
         if ((FontUtil.mode == -1 || FontUtil.mode == 4 || !this.hasRepeatEvents()) && this.keyStage == 2) {
            this.keyStage = 1;
         }

         this.keyMode = 0;
         cancelKeyTimer();
         this.onGameKeyReleased(this.translateKey(keyCode));
      } catch (Exception e) {
      }

   }

   protected void keyRepeated(int keyCode) {
      try {
         this.keyStage = 3;
         this.keyMode = 2;
         cancelKeyTimer();
         this.onGameKeyRepeated(this.translateKey(keyCode));
      } catch (Exception e) {
      }

   }

   protected void onGameKeyPressed(int key) {
   }

   protected void onGameKeyReleased(int key) {
   }

   protected void onGameKeyRepeated(int key) {
   }

   public int getWidth() {
      if (rotated && painting) {
         // The rotated buffer is as wide as the screen is tall, so on a 240x320 screen paint sees
         // 320x240. Without a buffer, the swapped screen size is used.
         return buffer == null ? super.getHeight() : buffer.getWidth();
      } else {
         return this.fixedWidth > 0 ? this.fixedWidth : super.getWidth();
      }
   }

   public int getHeight() {
      if (rotated && painting) {
         return buffer == null ? super.getWidth() : buffer.getHeight();
      } else {
         return this.fixedHeight > 0 ? this.fixedHeight : super.getHeight();
      }
   }

   public static void clearBuffer() {
      // Dropping the buffer makes the next rotated paint build a new one.
      buffer = null;
   }

   /**
    * A single GraphicsWrapper is reused and pointed at each paint's Graphics, then detached after
    * paint.
    */
   private static void bindGraphics(Graphics g) {
      if (renderer == null) {
         renderer = new GraphicsWrapper(g);
      } else {
         renderer.setGraphics(g);
      }

   }

   protected void paint(Graphics g) {
      Graphics screenGraphics = null;
      Image snapshot = null;
      if (screenshotPending) {
         try {
            // The snapshot is sized before painting is set, so it gets the screen's own size, and
            // the whole frame is drawn into it instead of onto the screen.
            snapshot = Image.createImage(this.getWidth(), this.getHeight());
            screenGraphics = g;
            g = snapshot.getGraphics();
         } catch (Error e) {
            // If the image cannot be made, for example on OutOfMemoryError, the screenshot is
            // dropped and the frame is drawn directly.
            screenshotPending = false;
         }
      }

      if (rotated) {
         painting = true;
         this.updateOrientation();
         // A change in screen size since the buffer was made forces a rebuild.
         if (buffer != null && (this.fixedHeight != super.getHeight() || this.fixedWidth != super.getWidth())) {
            buffer = null;
         }

         if (buffer == null) {
            try {
               this.fixedHeight = super.getHeight();
               this.fixedWidth = super.getWidth();
               // Width and height are swapped here, so the buffer has the turned shape; a negative
               // size falls back to the clip size.
               int bufferHeight = this.fixedWidth;
               if (this.fixedWidth < 0) {
                  bufferHeight = g.getClipHeight();
               }

               int bufferWidth = this.fixedHeight;
               if (this.fixedHeight < 0) {
                  bufferWidth = g.getClipWidth();
               }

               // If this fails the buffer stays null; getGraphics below then throws, and that
               // catch turns rotation off.
               buffer = Image.createImage(bufferWidth, bufferHeight);
            } catch (Exception e) {
            }
         }

         // Draw into the off-screen buffer, then blit it rotated onto the screen
         try {
            Graphics bufferGraphics;
            bindGraphics(bufferGraphics = buffer.getGraphics());
            int width = buffer.getWidth();
            int height = buffer.getHeight();
            bufferGraphics.setClip(0, 0, width, height);

            try {
               this.paintOverlay(renderer);
            } catch (Exception e) {
            }

            // The clip is set in screen terms, which is the buffer's size turned back.
            g.setClip(0, 0, height, width);
            Sprite sprite;
            (sprite = new Sprite(buffer)).setTransform(this.orientation);
            sprite.defineReferencePixel(0, 0);
            sprite.setPosition(0, 0);
            sprite.paint(g);
         } catch (Throwable e) {
            // Any failure in the rotated path turns rotation off and drops the buffer, so later
            // paints draw straight to the screen.
            rotated = false;
            buffer = null;
         }
      } else {
         bindGraphics(g);

         try {
            this.paintOverlay(renderer);
         } catch (Throwable e) {
         }
      }

      // Cleared before returning so getWidth and getHeight report the screen's own size again.
      painting = false;
      if (renderer != null) {
         renderer.setGraphics(null);
      }

      if (screenshotPending) {
         // Anchor 20 is TOP plus LEFT, so the captured frame is copied unchanged onto the real
         // screen.
         screenGraphics.drawImage(snapshot, 0, 0, 20);
         int screenshotSetting = Integer.parseInt(AppConfig.values[1]);
         // When configuration value 3 is 1, the exporter is started with start() and garbage
         // collection is requested. Otherwise export() runs inside this paint call.
         if (Integer.parseInt(AppConfig.values[3]) == 1) {
            (new ThreadedExporter(this, AppConfig.values[2], snapshot, screenshotSetting, true)).start();
            System.gc();
         } else {
            (new ThreadedExporter(this, AppConfig.values[2], snapshot, screenshotSetting, true)).export();
         }

         screenshotPending = false;
      }

   }

   protected void paintOverlay(GraphicsWrapper wrapper) {
   }

   public final void markDirty() {
      // 30 sets the bits 2, 4, 8 and 16 together.
      this.dirtyFlags |= 30;
      this.repaint();
   }

   public final void refreshIfChanged() {
      if (this.dirtyFlags != 0) {
         this.repaint();
      }

   }

   public final void requestRepaint() {
      this.repaint();
   }

   /**
    * For orientation 5 the point (x, y) becomes (y, screenWidth - x), so a touch at (10, 50) on a
    * 240-wide screen becomes (50, 230). Otherwise it becomes (screenHeight - y, x). The super
    * getters are used so the screen's own size applies.
    */
   private int[] mapPointer(int x, int y) {
      int[] point = new int[2];
      if (rotated) {
         if (this.orientation == 5) {
            point[0] = y;
            point[1] = super.getWidth() - x;
         } else {
            point[0] = super.getHeight() - y;
            point[1] = x;
         }
      } else {
         point[0] = x;
         point[1] = y;
      }

      return point;
   }

   protected void pointerPressed(int x, int y) {
      int[] point = this.mapPointer(x, y);
      this.onPointerDown(point[0], point[1]);
   }

   protected void pointerReleased(int x, int y) {
      int[] point = this.mapPointer(x, y);
      this.onPointerUp(point[0], point[1]);
   }

   protected void pointerDragged(int x, int y) {
      int[] point = this.mapPointer(x, y);
      this.onPointerDrag(point[0], point[1]);
   }

   protected void onPointerDown(int x, int y) {
   }

   protected void onPointerUp(int x, int y) {
   }

   protected void onPointerDrag(int x, int y) {
   }

   // Maps device-specific key codes to the game's key codes; -99999 marks an unmapped key
   private int translateKey(int keyCode) {
      // Digits, star and pound are never translated and are returned as they came.
      if (!isDigitKey(keyCode)) {
         String keyName = null;

         try {
            // getKeyName may throw for a code the device does not know; the name is then null and
            // only the code tables are tried.
            keyName = this.getKeyName(keyCode);
         } catch (Exception e) {
         }

         if (keyName != null) {
            int mapped = -99999;
            if (!FontUtil.isBlank(keyName)) {
               String lowerName;
               // A key name that matches takes priority over the numeric tables below.
               if ((lowerName = keyName.toLowerCase()).equals("sk2(left)")) {
                  mapped = -6;
               } else if (lowerName.equals("sk1(right)")) {
                  mapped = -7;
               } else {
                  if (lowerName.indexOf("soft") != -1) {
                     if (lowerName.charAt(lowerName.length() - 1) == '1' || lowerName.startsWith("left")) {
                        // A soft key named with a trailing 1 or a leading "left" becomes -6,
                        // except that code -7 is kept. So "soft1" with code -7 gives -7.
                        mapped = keyCode == -7 ? -7 : -6;
                        return mapped;
                     }

                     if (lowerName.charAt(lowerName.length() - 1) == '2' || lowerName.startsWith("right") || lowerName.charAt(lowerName.length() - 1) == '4') {
                        mapped = keyCode == -6 ? -6 : -7;
                        return mapped;
                     }
                  }

                  // The names map to the Canvas game actions FIRE 8, UP 1, DOWN 6, LEFT 2 and
                  // RIGHT 5, and "clear" maps to -8.
                  if (lowerName.equals("clear")) {
                     mapped = -8;
                  } else if (lowerName.equals("select") || lowerName.equals("ok") || lowerName.equals("send") || lowerName.equals("fire") || lowerName.equals("navi-center") || lowerName.equals("start") || lowerName.equals("enter")) {
                     mapped = 8;
                  } else if (lowerName.equals("up") || lowerName.equals("navi-up") || lowerName.equals("up arrow") || lowerName.equals("\u2191")) {
                     mapped = 1;
                  } else if (lowerName.equals("down") || lowerName.equals("navi-down") || lowerName.equals("down arrow") || lowerName.equals("\u2193")) {
                     mapped = 6;
                  } else if (lowerName.equals("left") || lowerName.equals("navi-left") || lowerName.equals("left arrow") || lowerName.equals("sideup") || lowerName.equals("\u2190")) {
                     mapped = 2;
                  } else if (lowerName.equals("right") || lowerName.equals("navi-right") || lowerName.equals("right arrow") || lowerName.equals("sidedown") || lowerName.equals("\u2192")) {
                     mapped = 5;
                  }
               }
            }

            if (mapped != -99999) {
               return mapped;
            }
         }

         int mapped;
         // Letters a to z and A to Z pass through unchanged.
         if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90) {
            mapped = keyCode;
         } else if (keyCode == -11 && FontUtil.mode == 0) {
            mapped = 0;
         } else if (keyCode == -11 && FontUtil.mode == 3) {
            mapped = -11;
         } else if (keyCode == -22 && FontUtil.mode == 2) {
            mapped = 0;
         } else if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != -202 && keyCode != 57345 && keyCode != 113 && keyCode != 65 && keyCode != 66) {
            if (keyCode != -7 && (keyCode != -22 || FontUtil.mode == 3) && keyCode != 22 && keyCode != -203 && keyCode != 57346 && keyCode != 68 && keyCode != 67 && keyCode != 112 && keyCode != 106) {
               if (keyCode != -5 && keyCode != -10 && (keyCode != -20 || FontUtil.mode == 3) && keyCode != 20 && keyCode != 23 && keyCode != -14 && keyCode != -26 && keyCode != -200 && keyCode != 13) {
                  if (keyCode != -8 && keyCode != 8) {
                     if (keyCode != -11 && keyCode != -16 && keyCode != -19 && keyCode != -204) {
                        mapped = -99999;
                     } else {
                        mapped = -10000;
                     }
                  } else {
                     mapped = -8;
                  }
               } else {
                  mapped = 8;
               }
            } else {
               mapped = -7;
            }
         } else {
            mapped = -6;
         }

         // Only codes not found in any table reach getGameAction; if it also gives 0, the raw code
         // is returned.
         if (mapped != -99999) {
            return mapped;
         }

         int action;
         if ((action = this.mapGameAction(keyCode)) != 0) {
            return action;
         }
      }

      return keyCode;
   }

   public static boolean isDigitKey(int keyCode) {
      // KEY_NUM0 to KEY_NUM9 are 48 to 57, KEY_STAR is 42 and KEY_POUND is 35.
      return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND;
   }

   private int mapGameAction(int keyCode) {
      // Letters, -8, -11, '!', '?' and '+', ',' and '-' are returned as they are; other codes go
      // through getGameAction, and an exception there gives 0.
      if ((keyCode < 97 || keyCode > 122) && (keyCode < 65 || keyCode > 90) && keyCode != -8 && keyCode != -11 && keyCode != 33 && keyCode != 63 && (keyCode < 43 || keyCode > 45)) {
         int action = 0;

         try {
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         return action;
      } else {
         return keyCode;
      }
   }

   public final void showAlert(String title, String text) {
      // Title and text are joined with no separator between them.
      String message = (new StringBuffer()).append(title).append(text).toString();
      FontUtil.showMessage(Display.getDisplay(WebClient.instance), message, null);
   }
}
