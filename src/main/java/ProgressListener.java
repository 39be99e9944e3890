/** A running transfer: whether it should go on, and where to show its progress text. */
public interface ProgressListener {
   /**
    * When false, the transfer should stop and skip its remaining work.
    */
   boolean isActive();

   void showStatus(String text);
}
