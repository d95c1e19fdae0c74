final class CheckThread extends Thread {

    private final Config owner;

    CheckThread(Config owner) {
        this.owner = owner;
    }

    public final void run() {
        // Slot 0 is the download, slot 1 the new name, and slot 2 the full path passed first to
        // renameFile.
        DownloadInfo info = (DownloadInfo) Config.getRenameValues(owner)[0];
        String name = (String) Config.getRenameValues(owner)[1];
        String path = (String) Config.getRenameValues(owner)[2];
        boolean ok = FileBrowser.renameFile(path, name);
        // The download is updated and saved only on success. Failure only reaches the callback.
        if (ok) {
            info.name = name;
            Config.saveResult(owner);
        } else {
            this.owner.onFailure();
        }
    }
}
