/*
 * Timer task that, each time it fires, calls markDirty on its owner when the owner is a
 * PageFetcher and swallows any exception.
 */
import java.util.TimerTask;

final class TimerCallback extends TimerTask {
   private Object owner = null;
   private byte flag = 0;

   public TimerCallback(Object owner) {
      this.owner = owner;
   }

   public final void run() {
      try {
         if(this.owner instanceof PageFetcher) {
            ((PageFetcher)this.owner).markDirty();
         }
      } catch (Exception e) {
         ;
      }

   }
}
