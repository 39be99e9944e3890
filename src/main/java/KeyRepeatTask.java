import java.util.TimerTask;

/**
 * The emulated key repeat: GameCanvas schedules this once, 800 ms after a press, and run() then
 * repeats the key every 150 ms on the timer's thread. GameCanvas.cancelKeyTimer only cancels the
 * Timer, which does not stop a task that is already running, so the loop runs while this task is
 * the active one: a new KeyRepeatTask (the next press) or stop() (key released) ends it.
 */
public final class KeyRepeatTask extends TimerTask {
   private static volatile KeyRepeatTask active = null;
   private final GameCanvas canvas;

   public KeyRepeatTask(int unused, GameCanvas canvas) {
      this.canvas = canvas;
      active = null;
   }

   public static void stop() {
      active = null;
   }

   public void run() {
      active = this;
      while (active == this) {
         canvas.dispatchKey();
         try {
            Thread.sleep(150L);
         } catch (InterruptedException e) {
            return;
         }
      }
   }
}
