/**
 * Runs one numbered job on its target in a thread of its own: 20 lists a directory (target
 * {FileBrowser, Entity, String path}), 5 paste, 6 rename, 7 delete on a FileBrowser, 14 starts the
 * camera and 15 takes the snapshot on a CameraScreen.
 */
public final class Worker extends Thread {
   private final int job;
   private final Object target;

   public Worker(int job, Object target) {
      this.job = job;
      this.target = target;
   }

   public void run() {
      // An unknown job number does nothing. Job 20 needs an Object[3] in the order given, or the
      // cast fails on this thread.
      switch (job) {
      case 20:
         Object[] args = (Object[]) target;
         ((FileBrowser) args[0]).listDirectory((Entity) args[1], (String) args[2]);
         break;
      case 5:
         ((FileBrowser) target).paste();
         break;
      case 6:
         ((FileBrowser) target).rename();
         break;
      case 7:
         ((FileBrowser) target).delete();
         break;
      case 14:
         ((CameraScreen) target).startCamera();
         break;
      case 15:
         ((CameraScreen) target).takeSnapshot();
         break;
      }
   }
}
