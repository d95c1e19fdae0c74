/**
 * Timer thread of the inline address editor: runs AppHost.runUpdateLoop for its host, which
 * confirms multi-tap characters and waits while nothing is being edited.
 */
public final class RefreshThread extends Thread {
    private AppHost host = null;

    public RefreshThread(AppHost host) {
        this.host = host;
    }

    public final void run() {
        // The thread ends when runUpdateLoop returns.
        AppHost.runUpdateLoop(host);
    }
}
