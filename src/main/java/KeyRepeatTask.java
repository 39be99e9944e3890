import java.util.TimerTask;

/**
 * The emulated key repeat: GameCanvas schedules this once, 800 ms after a press, and run() then
 * repeats the key every 150 ms on the timer's thread. GameCanvas.cancelKeyTimer only cancels the
 * Timer, which does not stop a task that is already running, so the loop runs while this task is
 * the active one and its screen is shown: a new KeyRepeatTask (the next press), stop() (key released
 * on the main screen, even before run starts) or leaving the screen (a loading screen) ends it.
 */
public final class KeyRepeatTask extends TimerTask {
   private static volatile KeyRepeatTask active = null;
   private final GameCanvas canvas;

   public KeyRepeatTask(int unused, GameCanvas canvas) {
      this.canvas = canvas;
      // Making this the active task ends any older task's loop at its next check.
      active = this;
   }

   public static void stop() {
      active = null;
   }

   public void run() {
      // active is volatile, so a stop() or a newer task set on another thread is seen here.
      while (active == this && canvas.isShown()) {
         canvas.dispatchKey();
         try {
            Thread.sleep(150L);
         } catch (InterruptedException e) {
            // An interrupt ends the repeat.
            return;
         }
      }
   }
}
