final class CheckThread extends Thread {

    private final Config owner;

    CheckThread(Config owner) {
        this.owner = owner;
    }

    public final void run() {
        // Slot 0 is the holder, slot 1 the name n, and slot 2 the value d passed first to
        // renameFile.
        DownloadInfo h = ((DownloadInfo) ((Object[]) Config.getValues(owner))[0]);
        String n = (String) ((Object[]) Config.getValues(owner))[1];
        String d = (String) ((Object[]) Config.getValues(owner))[2];
        boolean ok = FileBrowser.renameFile(d, n);
        // The holder is updated and saved only on success. Failure only reaches the callback.
        if (ok) {
            h.name = n;
            Config.saveResult(owner);
        } else {
            this.owner.onFailure();
        }
    }
}
