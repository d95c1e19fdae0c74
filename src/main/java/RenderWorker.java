/*
 * Runs as a background thread that fills page images from a shared queue. Producers add Object[2]
 * entries holding an Integer index and a Page to pending, then notify on lock. The thread waits on
 * lock while the queue is empty. For each entry it stores page.getImage(idx) into page.images at
 * that index, and after each pass it clears the queue and calls host.refresh.
 */
import java.util.Vector;

final class RenderWorker extends Thread {
    Vector pending;
    Object lock;
    private final AppHost host;

    RenderWorker(AppHost host) {
        this.host = host;

        pending = new Vector();
        lock = new Object();
    }

    public final void run() {
        while (true) {
            try {
                synchronized (lock) {
                    // The wait only happens when the queue is empty; on any wake-up the pass runs,
                    // and an empty queue just leads to a clear and a refresh.
                    if (pending == null ||
                            pending.size() == 0) {
                        try {
                            lock.wait();
                        } catch (java.lang.InterruptedException ex) {
                        }
                    }
                }

                // ===== make all image
                try {
                    for (int i = 0; i < pending.size(); i++) {
                        Object[] entry =
                                (Object[]) pending.elementAt(i);
                        if (entry == null ||
                                entry.length != 2) {
                            break;
                        }
                        int idx = ((Integer) entry[0]).intValue();
                        Page page = (Page) entry[1];
                        // A page for which AppUtils.hasBits reports bit 2 in its flags stops the
                        // pass, so its remaining entries are discarded with the rest.
                        if (AppUtils.hasBits(page.flags, 2))
                            break;
                        page.images.setElementAt(page.getImage(idx), idx);
                    }
                } catch (OutOfMemoryError e) {
                    // After running out of memory, the entries not yet rendered are still cleared
                    // below, and the refresh still runs.
                    host.ensureMemoryDefault();
                }

                pending.removeAllElements();
                host.refresh();
            } catch (Throwable e) {
                // A failing entry is dropped with the rest, so it is not retried forever.
                pending.removeAllElements();
            }

        }

    }
}
