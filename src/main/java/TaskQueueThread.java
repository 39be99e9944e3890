import java.util.Vector;

/**
 * Worker that waits on lock until tasks are queued, then places every queued entity task and
 * empties the queue.
 */
final class TaskQueueThread extends Thread {
   Vector tasks;
   Object lock;
   private final GameState owner;

   TaskQueueThread(GameState owner) {
      this.owner = owner;
      this.tasks = new Vector();
      this.lock = new Object();
   }

   public final void run() {
      while(true) {
         try {
            // The wait is skipped when tasks are already queued. The queue is checked under the lock
            // that producers notify on, so a notify that comes before the wait is not lost.
            try {
               synchronized(this.lock) {
                  if (this.tasks == null || this.tasks.size() == 0) {
                     this.lock.wait();
                  }
               }
            } catch (InterruptedException e) {
            }

            if (GameState.isEnabled(262144)) {
               try {
                  GameState.dispatch(1, (Entity)((Object[])this.tasks.elementAt(0))[0]);
               } catch (Throwable e) {
               }
            }

            short state = -1;
            int width = -1;
            int posX = -1;
            int posY = -1;
            long lastRefresh = System.currentTimeMillis();

            // Each task: { Entity, Tile, result key, int[2] params, int[] extra }
            int index = 0;
            for(; index < this.tasks.size(); ++index) {
               try {
                  Object[] task;
                  if ((task = (Object[])this.tasks.elementAt(index)) != null && task.length == 5) {
                     Entity entity = (Entity)task[0];
                     Tile tile = (Tile)task[1];
                     int placeParam = ((int[])task[3])[0];
                     int resultParam = ((int[])task[3])[1];
                     int[] extra = (int[])task[4];
                     // An entity with state flag 1 stops the whole batch, and the removal below
                     // throws away the tasks that were not run.
                     if (FontUtil.hasFlag(entity.stateFlags, 1)) {
                        index = this.tasks.size();
                        break;
                     }

                     try {
                        boolean ready;
                        // If reading the entity's state fails, the values from the previous task,
                        // or -1, are used.
                        state = (ready = entity.isReady()) ? 0 : entity.fallbackState;
                        width = ready ? entity.layoutWidth : entity.fallbackWidth;
                        posX = ready ? entity.scaleX(entity.rawX) : (int)entity.rawX;
                        posY = ready ? entity.scaleY(entity.rawY) : (int)entity.rawY;
                     } catch (Exception e) {
                     }

                     // A result is stored only when the key has none yet, so the first result for
                     // a key is kept.
                     if (entity.tryPlace(tile, placeParam, state, width, posX, posY, 0) && GameState.resultOf(task[2]) == null) {
                        GameState.storeResult(task[2], GameState.buildResult(entity, resultParam, extra));
                     }

                     // Redraws at most every 300 ms while working, and always after the last task.
                     if (System.currentTimeMillis() - lastRefresh >= 300L) {
                        entity.markDirtyLevel(1);
                        this.owner.requestRedraw();
                        lastRefresh = System.currentTimeMillis();
                     } else if (index == this.tasks.size() - 1) {
                        entity.markDirtyLevel(1);
                        this.owner.requestRedraw();
                     }
                  }
               } catch (Throwable e) {
               }
            }

            // Removes the tasks seen above; one queued after the last check stays for the next round.
            while (index-- > 0) {
               this.tasks.removeElementAt(0);
            }
         } catch (Throwable e) {
         }
      }
   }
}
