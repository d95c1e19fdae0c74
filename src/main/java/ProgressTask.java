/**
 * Runs FileBrowser.doDelete for the owner away from the caller's thread and reports its boolean
 * result through the owner's onSuccess or onFailure callback.
 */
final class ProgressTask extends Thread {

    private final FileBrowser owner;

    ProgressTask(FileBrowser owner) {
        this.owner = owner;
    }

    /**
     * refreshListing runs on both outcomes before the callback.
     */
    public final void run() {
        if (FileBrowser.doDelete(this.owner)) {
            FileBrowser.refreshListing(this.owner);
            this.owner.onSuccess();
        } else {
            FileBrowser.refreshListing(this.owner);
            this.owner.onFailure();
        }
    }
}
