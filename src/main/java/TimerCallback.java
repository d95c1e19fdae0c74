import java.util.TimerTask;

/**
 * Timer task that calls markDirty only when its owner is a PageFetcher; any exception is dropped
 * so the timer is not cancelled.
 */
final class TimerCallback extends TimerTask {
   private Object ownerTask = null;
   private byte flag = 0;

   public TimerCallback(Object owner) {
      this.ownerTask = owner;
   }

   public final void run() {
      try {
         if(this.ownerTask instanceof PageFetcher) {
            ((PageFetcher)this.ownerTask).markDirty();
         }
      } catch (Exception e) {
         ;
      }

   }
}
