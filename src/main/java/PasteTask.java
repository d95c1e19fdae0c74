/**
 * Copies the file browser's clipboard file into its current folder off the event thread, then
 * lists the folder again and reports the outcome to the browser.
 */
final class PasteTask extends Thread {

    private final FileBrowser owner;

    PasteTask(FileBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        if (this.owner.pasteFile()) {
            // The listing is refreshed on both outcomes before onSuccess or onFailure runs.
            FileBrowser.refreshListing(this.owner);
            this.owner.onSuccess();
        } else {
            FileBrowser.refreshListing(this.owner);
            this.owner.onFailure();
        }
    }
}
