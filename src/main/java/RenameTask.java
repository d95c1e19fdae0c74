/**
 * Renames the file named in the file browser's rename form off the event thread, then lists the
 * folder again and reports the outcome to the browser.
 */
final class RenameTask extends Thread {

    private final FileBrowser owner;

    RenameTask(FileBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        // renameArgs holds the new name at 0 and the full path at 1.
        String[] args = (String[]) this.owner.renameArgs;
        // renameFile takes the full path first and the new name second, the reverse of their order
        // in renameArgs.
        if (FileBrowser.renameFile(args[1], args[0])) {
            // The listing is refreshed on both outcomes before the browser is told.
            FileBrowser.refreshListing(this.owner);
            this.owner.onSuccess();
        } else {
            FileBrowser.refreshListing(this.owner);
            this.owner.onFailure();
        }
    }
}
