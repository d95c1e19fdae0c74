import java.util.Vector;

/**
 * Background thread that builds page images queued in pending. Each entry is {Integer index,
 * Page}.
 */
final class RenderWorker extends Thread {
    Vector pending;
    Object lock;
    private final AppHost canvas;

    RenderWorker(AppHost canvas) {
        this.canvas = canvas;

        pending = new Vector();
        lock = new Object();
    }

    public final void run() {
        while (true) {
            try {
                // Sleeps only when the queue is empty. Producers must notify lock after adding
                // work.
                synchronized (lock) {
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
                        Object[] config =
                                (Object[]) pending.elementAt(i);
                        if (config == null ||
                                config.length != 2) {
                            // A malformed entry, or a page with flag 2 set, stops the batch. Any
                            // later entries are still cleared below.
                            break;
                        }
                        int idx = ((Integer) config[0]).intValue();
                        Page page = (Page) config[1];
                        if (AppUtils.hasBits(page.flags, 2))
                            break;
                        page.images.setElementAt(page.getImage(idx), idx);
                    }
                } catch (OutOfMemoryError e) {
                    canvas.ensureMemoryDefault();
                }

                pending.removeAllElements();
                canvas.refresh();
            } catch (Throwable e) {
                // A failing entry is dropped with the rest, so it is not retried forever.
                pending.removeAllElements();
            }

        }

    }
}
