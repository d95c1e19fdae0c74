/**
 * Thread whose run method hands the Config given at construction to Config.runTask.
 */
final class BackgroundRunner extends Thread {
   private final Config worker;

   BackgroundRunner(Config worker) {
      this.worker = worker;
   }

   public final void run() {
      Config.runTask(this.worker);
   }
}
