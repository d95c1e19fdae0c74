final class ProgressTask extends Thread {

    private final FileBrowser owner;

    ProgressTask(FileBrowser owner) {
        this.owner = owner;
    }

    /**
     * goUp runs on both outcomes before the callback.
     */
    public final void run() {
        if (FileBrowser.doDelete(this.owner)) {
            FileBrowser.goUp(this.owner);
            this.owner.onSuccess();
        } else {
            FileBrowser.goUp(this.owner);
            this.owner.onFailure();
        }
    }
}
