import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * The download manager. An instance is one of three things: the view of the downloads tab
 * ("ext:dws", made by AppHost.addHomeTab), which lists the downloads, runs each through a
 * PageFetcher of type 4 and is told of its progress; the task that saves bytes already in memory
 * (startSave, run by a BackgroundRunner); or the Config made for a form submission. The statics
 * hold the download folder and the helpers PageFetcher, WmlDeckLoader and CheckThread call.
 */
public final class Config extends ViewState {

    public static final int MODE_DOWNLOAD = 1;
    /**
     * The download folder, ending in '/'. It stays the "/" literal until a folder is chosen, which
     * the "ext:dw" dialog tests with ==.
     */
    public static String downloadPath = "/";
    /** The folder the folder and file choosers start in */
    public static String lastPath = "/";
    /**
     * This is shared by every download, so the 500 ms repaint limit in copyStream applies to all
     * of them together.
     */
    private static long lastRepaint = 0L;

    /** The downloads of the downloads tab, as DownloadInfo records */
    public Vector historyItems = null;
    private Page listPage = null;
    private Command2 renameCommand = null;
    private Command2 backCommand = null;
    /** {DownloadInfo, new name, full path} of the rename CheckThread runs */
    private Object[] renameValues = null;
    /**
     * saveName and saveData are set by startSave and read by runTask. runTask drops saveData so
     * the bytes are not kept.
     */
    private String saveName = null;
    private byte[] saveData = null;

    /**
     * A save task for startSave.
     */
    public Config(AppHost host) {
        // This leaves historyItems, listPage and the commands null. Only the downloads-tab
        // constructor sets them, so list methods work only on that instance.
        super(host, null);
    }

    /**
     * The Config of a submission of the given form page.
     */
    public Config(AppHost host, Page form) {
        super(host, null);
    }

    /**
     * The downloads tab: loads the stored list and sets up its menu and soft keys.
     */
    public Config(AppHost host, PageCanvas tab) {
        super(host, tab);
        // loadHistory returns an empty list when nothing is stored or the record cannot be read.
        this.historyItems = loadHistory();
        // The ids are -1, so these commands do nothing through the action dispatch. onCommand
        // recognises them by identity.
        this.menuCommand = new Command2(WebClient.buttonLabels[0], (short) -1);
        this.closeCommand = new Command2(WebClient.taskLabels[25], (short) -1);
        this.renameCommand = new Command2(WebClient.buttonLabels[5], (short) -1);
        this.backCommand = new Command2(WebClient.buttonLabels[6], (short) -1);

        String[] texts = WebClient.taskLabels;
        // Each node code here is a case of onMode.
        menu = new TreeMenu(10, (byte) -122, host);
        menu.addNode(texts[3], (byte) 1, null);
        menu.addNode(texts[4], (byte) 2, null);
        menu.addNode(texts[5], (byte) 3, null);
        menu.addNode(texts[6], (byte) 4, null);
        menu.addNode(texts[22], (byte) 5, null);
        menu.addNode(texts[20], (byte) 44, null);

        // handleKey sends the soft keys -6 and -7 to these two commands through tab.leftCommand
        // and tab.rightCommand.
        tab.setCommands(menuCommand, closeCommand);
    }

    /**
     * Nothing in the tree tells what a form submission wants from the download manager, so no
     * fetch is followed.
     */
    public final boolean needsCallback() {
        return false;
    }

    public final void onFetchReady(PageFetcher fetcher) {
    }

    public final void attach(Page page) {
        this.listPage = page;
        writeList();
    }

    /**
     * Lays the list page out again: one -122 op per download, whose mark is the download's index,
     * drawn by paintEntry. The focus stays on the same row where it can.
     */
    private final void writeList() {
        Page page = this.listPage;
        // The focus is taken before the reset and then clamped, so deleting the last row moves the
        // focus to the new last row.
        int focus = page.focusIndex;
        page.reset(true);
        page.setName("ext:dws");
        page.pageType = 4;
        page.layoutMode |= 8;
        TypesetEngine engine = TypesetEngine.create(page);
        engine.initPage(512, 0);
        engine.newLine();
        for (int i = 0; i < historyItems.size(); i++) {
            // Each row's mark is its index in historyItems. selected() and paintEntry read it back
            // through page.itemFlags, so the list order and the rows must change together.
            engine.addSeparator(i);
        }
        engine.updateScroll();
        if (focus > page.maxIndex) {
            focus = page.maxIndex;
        }
        page.prevFocus = page.focusIndex = (short) focus;
    }

    /**
     * The download on the focused row, or null.
     */
    private final DownloadInfo selected() {
        Page page = this.listPage;
        if (page.focusIndex < 0 || page.focusIndex > page.maxIndex) {
            return null;
        }
        return (DownloadInfo) historyItems.elementAt(page.itemFlags[page.focusIndex]);
    }

    /**
     * Adds a download of entry {url, referer, cookie, file name, ...} into the download folder and
     * starts it (AppHost then closes the "ext:dw" dialog). Throws an "exist" Exception when the
     * folder already holds the name, and another one when the file cannot be made there.
     */
    public final void addDownload(String[] entry, int mode) {
        DownloadInfo info = new DownloadInfo();
        info.url = entry[0];
        info.cookie = entry[2];
        info.dir = downloadPath;
        String name = entry[3];
        // Without a name of the user's the name comes from the address, and the server's
        // Content-Disposition name replaces it once the download answers.
        if (!AppUtils.notEmpty(name) || name.equals(WebClient.fileLabels[25])) {
            info.flags = 2;
            name = info.url;
            if (name.indexOf('?') != -1) {
                name = name.substring(0, name.indexOf('?'));
            }
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                name = FileStore.createUnknownFileName();
            }
        }
        // This can throw "exist". Nothing has been added to the list yet, so a refused name leaves
        // the list unchanged.
        info.name = FileStore.resolveFileName(info.dir, name);
        info.previousName = info.name;
        // The download is started before it is listed, so a file that cannot be made never shows
        // up as a row.
        start(info);
        historyItems.addElement(info);
        writeList();
        storeHistory(historyItems);
    }

    /**
     * addDownload for the object of an OMA download descriptor, whose size stands until the server
     * tells it.
     */
    public final void addDescriptorDownload(String[] entry, int mode, ResponseSink sink) {
        addDownload(entry, mode);
        ((DownloadInfo) historyItems.lastElement()).totalSize = sink.size;
    }

    /**
     * Opens (or makes) the file of a download and runs a type 4 PageFetcher on it.
     */
    private final void start(DownloadInfo info) {
        // Opening or creating the file can throw, and the exception goes to the caller. When
        // continuing, the existing file and startOffset are kept, so the download resumes.
        info.store = FileStore.openFile(info.dir + info.name, Connector.READ_WRITE);
        if (!info.store.fileExists()) {
            info.store.create();
        }
        // States: 0 running, 1 stopped, 2 finished, 3 failed. Only 0 has a live fetcher.
        info.status = 0;
        info.fetcher = new PageFetcher(host, tab, this, info);
        info.fetcher.start();
    }

    /**
     * Drops a download from the list. A file that is not finished goes with it: a running fetcher
     * deletes it when it stops (its flag 1), otherwise it is deleted here.
     */
    private final void remove(DownloadInfo info) {
        if (info.status == 0) {
            // Flag 1 is set before the cancel, so the fetcher sees it when it stops and deletes
            // the unfinished file.
            info.fetcher.flags |= 1;
            info.fetcher.cancel(false, false);
        } else if (info.status != 2) {
            // A finished file (status 2) stays on disk; only the list entry goes.
            FileBrowser.deleteFile(info.dir + info.name);
        }
        historyItems.removeElement(info);
    }

    /**
     * Stops every running download; each is stored as stopped and can be continued later.
     */
    public final void stopLoading() {
        for (int i = 0; i < historyItems.size(); i++) {
            DownloadInfo info = (DownloadInfo) historyItems.elementAt(i);
            if (info.status == 0) {
                // Cancelling leaves the change of status to the fetcher.
                info.fetcher.cancel(false, false);
            }
        }
    }

    /**
     * Called by a download's fetcher after each range and when it ends: keeps the stored list up
     * to date and shows the progress.
     */
    public final void notifyProgress() {
        // The whole list is written on every call, so the stored done part never lags behind by
        // more than one range.
        storeHistory(historyItems);
        tab.repaint();
    }

    /**
     * Menu codes of the downloads tab: 1 continue, 2 stop, 3 delete, 4 rename, 5 delete all (after
     * the tab's confirmation), 44 file manager.
     */
    public final void onMode(byte cmd) {
        DownloadInfo info = selected();
        switch (cmd) {
            case 1: {
                // Only a stopped or failed download is started again. A running one already has a
                // fetcher, and a finished one is complete.
                if (info != null && info.status != 0 && info.status != 2) {
                    try {
                        start(info);
                    } catch (Exception e) {
                        // If the file cannot be opened again, the row is marked failed instead of
                        // the exception reaching the menu.
                        info.status = 3;
                    }
                }
                break;
            }
            case 2: {
                if (info != null && info.status == 0) {
                    info.fetcher.cancel(false, false);
                }
                break;
            }
            case 3: {
                if (info != null) {
                    remove(info);
                    writeList();
                    storeHistory(historyItems);
                }
                break;
            }
            case 4: {
                // A running download cannot be renamed, because its fetcher holds the file open.
                if (info != null && info.status != 0) {
                    showRename(info);
                }
                break;
            }
            case 5: {
                if (!tab.request((byte) -122, cmd, null)) {
                    while (!historyItems.isEmpty()) {
                        // firstElement is removed on every pass, so the loop ends. Walking by
                        // index while removing would skip rows.
                        remove((DownloadInfo) historyItems.firstElement());
                    }
                    writeList();
                    storeHistory(historyItems);
                }
                break;
            }
            case 44: {
                // Returns without a repaint, because the host's action takes over the screen.
                host.doAction(cmd);
                return;
            }
        }
        tab.repaint();
    }

    /**
     * Shows the rename form of a download, with its name in the field "n".
     */
    private final void showRename(DownloadInfo info) {
        // Slot 1, the new name, stays null until onCommand reads it from the form.
        this.renameValues = new Object[] {
            info, null, info.dir + info.name
        };
        Page page = new Page();
        page.addFlags(7);
        page.setName("ext:dws-rename");
        page.pageType = 4;
        page.title = AppUtils.toUtf8Bytes(WebClient.taskLabels[6]);
        TypesetEngine input = TypesetEngine.create(page);
        input.initPage(512, 2);
        input.newLine();
        input.appendTextWithTag(AppUtils.toUtf8Bytes(info.dir + info.name), -1);
        input.beginBlock();
        byte[] nameKey = AppUtils.toUtf8Bytes("n");
        // The field's name is "n", the key onCommand looks up through buildParamMap.
        input.addTextInput(nameKey, AppUtils.toUtf8Bytes(info.name), nameKey,
                4, 0, 512, 18, -1, -1, false, false, false);
        input.updateScroll();
        tab.addPage(page);
        tab.setCommands(renameCommand, backCommand);
    }

    public final void onCommand(Command2 command) {
        if (command == menuCommand) {
            tab.popup.open(tab);
        } else if (command == closeCommand) {
            // The right key first closes an open menu; otherwise it hides the downloads tab.
            if (tab.popup != null && tab.popup.active == 1) {
                tab.popup.close();
            } else {
                host.doAction((byte) 46);
                return;
            }
        } else if (command == renameCommand || command == backCommand) {
            if (command == renameCommand) {
                // While the rename form is shown it is the focused item, so its fields are read
                // from there.
                String name = (String) AppUtils.buildParamMap(tab.getFocusedItem()).get("n");
                if (AppUtils.notEmpty(name)) {
                    this.renameValues[1] = name;
                    // CheckThread does the rename off the UI thread and reports back through
                    // saveResult or onFailure.
                    new CheckThread(this).start();
                }
            }
            // Rename and back both leave the form and bring back the list's soft keys.
            tab.move((byte) -1, true);
            tab.setCommands(menuCommand, closeCommand);
        }
        tab.repaint();
    }

    public final void handleKey(int keyCode) {
        // An open menu takes every key; closing it also drops the popup, so no repaint then.
        if (tab.popup != null && tab.popup.active == 1) {
            tab.popup.handleCommand(keyCode);
            if (tab.popup != null) {
                tab.repaint();
            }
            return;
        }
        if (keyCode == -6) {
            onCommand(tab.leftCommand);
            return;
        }
        if (keyCode == -7) {
            onCommand(tab.rightCommand);
            return;
        }
        // Select on a row stops a running download and continues any other.
        DownloadInfo info;
        // Key 8 acts only while the list page, not the rename form, has the focus.
        if (keyCode == 8 && tab.getFocusedItem() == listPage && (info = selected()) != null) {
            onMode(info.status == 0 ? (byte) 2 : (byte) 1);
            return;
        }
        tab.handleKey(keyCode);
    }

    /**
     * Draws the download of a -122 row: its name, a progress bar, and its size, done part and
     * speed while it runs, or its state.
     */
    public final void paintEntry(TranslatedGraphics g, Page page, int index) {
        DownloadInfo info = (DownloadInfo) historyItems.elementAt(page.itemFlags[index]);
        boolean selected = (index == page.focusIndex);
        int x = page.itemX[index];
        int y = page.itemY[index];
        int w = page.itemWidth[index];
        int h = page.itemHeight[index];
        int lineHeight = g.graphics.getFont().getHeight();

        if (selected) {
            g.saveState();
            g.setColor(host.colors[10]);
            g.fillRect(x, y, w, h);
            g.restoreState();
        }
        g.setColor(selected ? 0xFFFFFF : 0x1C86EE);
        g.drawAlignedText(info.name, x + 2, y + 2, w - 4, lineHeight, 1, 2, true);

        int barY = y + lineHeight + 5;
        g.drawRect(x + 2, barY, w - 5, 5);
        if (info.totalSize > 0) {
            // The multiplication is done in long. For example, 235 * 10,000,000 is about 2.35e9,
            // which is beyond the int range.
            g.fillRect(x + 2, barY, (int) ((long) (w - 5) * info.startOffset / info.totalSize), 5);
        }

        StringBuffer line = new StringBuffer();
        line.append(AppUtils.formatSize(info.startOffset));
        if (info.totalSize > 0) {
            line.append('/').append(AppUtils.formatSize(info.totalSize));
        }
        line.append("  ");
        if (info.status == 0) {
            long time = System.currentTimeMillis() - info.runStartTime;
            // A runStartTime of 0 means this run has not started yet. time > 0 avoids dividing by
            // zero.
            if (info.runStartTime != 0L && time > 0L) {
                line.append(WebClient.taskLabels[19]).append(':')
                        .append(AppUtils.formatSize((int) (info.bytesThisRun * 1000L / time))).append("/s");
            }
        } else {
            // Label 10 is for stopped, 9 for finished and 27 for any other state.
            line.append(WebClient.taskLabels[info.status == 1 ? 10 : info.status == 2 ? 9 : 27]);
        }
        g.drawAlignedText(line.toString(), x + 2, barY + 7, w - 4, lineHeight, 1, 2, true);
    }

    /**
     * Drawn above the rows: the hint of an empty list.
     */
    public final void paintOverlay(TranslatedGraphics g) {
        if (historyItems.isEmpty()) {
            g.setColor(0x1C86EE);
            // The hint's box is twice the font height, at the top of the tab.
            g.drawAlignedText(WebClient.taskLabels[12], 0, 0, AppHost.viewWidth,
                    g.graphics.getFont().getHeight() << 1, 2, 2, true);
        }
    }

    /**
     * A rename by CheckThread failed.
     */
    public final void onFailure() {
        host.showMessageText(WebClient.fileLabels[22]);
    }

    /**
     * Saves bytes already in memory (e.g. an image) into the download folder under the given
     * name, on a BackgroundRunner, and closes the "ext:dw" dialog.
     */
    public final void startSave(int mode, String name, byte[] data) {
        this.saveName = name;
        this.saveData = data;
        new BackgroundRunner(this).start();
        // The dialog closes at once, while the save goes on in the background.
        host.closeListPage(1);
    }

    /**
     * The body BackgroundRunner runs for a startSave task. A name already in the folder is refused
     * with the same message the download dialog gives.
     */
    static final void runTask(Config task) {
        FileStore file = null;
        OutputStream out = null;
        try {
            // The two-argument resolveFileName refuses an existing name with an "exist" Exception,
            // which picks message 31 below.
            String name = FileStore.resolveFileName(downloadPath, task.saveName);
            file = FileStore.openFile(downloadPath + name, Connector.READ_WRITE);
            if (!file.fileExists()) {
                file.create();
            }
            out = file.openOutputStream();
            out.write(task.saveData);
            task.host.showMessageText(WebClient.fileLabels[29]);
        } catch (Exception e) {
            task.host.showMessageText(WebClient.fileLabels["exist".equals(e.getMessage()) ? 31 : 30]);
        } finally {
            // saveData is dropped whether or not the write succeeded.
            task.saveData = null;
            try {
                if (out != null) {
                    out.close();
                }
                if (file != null && !file.isClosed()) {
                    file.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The rename CheckThread runs: {DownloadInfo, new name, full path of the file}.
     */
    static final Object[] getRenameValues(Config task) {
        return task.renameValues;
    }

    /**
     * After CheckThread renamed a download: stores the list and shows the new name.
     */
    static final void saveResult(Config task) {
        storeHistory(task.historyItems);
        task.tab.repaint();
    }

    /**
     * Copies a range body into the file, counting it in the download, until the body ends or the
     * fetcher is stopped. The tab is repainted at most twice a second meanwhile.
     */
    public static final void copyStream(InputStream in, OutputStream out, DownloadInfo info,
            PageFetcher fetcher, Config task) throws IOException {
        byte[] buffer = new byte[2048];
        int count;
        // This is set only while zero, so every range of one run shares the same start time.
        if (info.runStartTime == 0L) {
            info.runStartTime = System.currentTimeMillis();
        }
        // isActive is checked before each read, so a cancel stops the copy after at most one more
        // 2048-byte buffer.
        while (fetcher.isActive() && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            // startOffset counts the bytes written. It is stored as the done part and is where a
            // continued download resumes.
            info.startOffset += count;
            info.bytesThisRun += count;
            long now = System.currentTimeMillis();
            if (now - lastRepaint > 500L) {
                lastRepaint = now;
                task.tab.repaint();
            }
        }
        out.flush();
    }

    /**
     * The file name of a Content-Disposition header ("attachment; filename=\"a.jar\""), without
     * quotes or folders, or null when it names none.
     */
    public static final String parseFileName(String disposition) {
        // The index found in the lower-case copy is used on the original string, so the name keeps
        // its case.
        int start = disposition.toLowerCase().indexOf("filename=");
        if (start == -1) {
            return null;
        }
        // 9 is the length of "filename=". For example, "attachment; filename=\"a.jar\"" gives
        // "a.jar".
        String name = disposition.substring(start + 9);
        if (name.indexOf(';') != -1) {
            name = name.substring(0, name.indexOf(';'));
        }
        name = name.trim();
        if (name.startsWith("\"")) {
            name = name.substring(1);
        }
        if (name.endsWith("\"")) {
            name = name.substring(0, name.length() - 1);
        }
        // Only the part after the last '/' or '\\' is kept. For example, "C:\\tmp\\a.jar" gives
        // "a.jar", and with neither character the start is 0.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return name.length() == 0 ? null : name;
    }

    /**
     * The whole size from a Content-Range header ("bytes 0-307200/1234567"), or 0 when unknown.
     */
    public static final long parseContentRange(String range) {
        try {
            // "bytes 0-307200/1234567" gives 1234567. A "*" total or a null header throws and
            // gives 0.
            return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Renames a running download's file to the server's name (with a "[n]" suffix when the folder
     * already holds it). A failure fails the download.
     */
    public static final void applyFileName(DownloadInfo info, String newName) {
        if (newName == null) {
            return;
        }
        try {
            // The four-argument form adds a "[n]" suffix instead of refusing a name the folder
            // already holds.
            String name = FileStore.resolveFileName(info.dir, newName, false, true);
            info.store.rename(name);
            // The file is opened again under its new name, as not every FileConnection follows
            // its file through a rename.
            info.store.close();
            info.store = FileStore.openFile(info.dir + name, Connector.READ_WRITE);
            info.name = name;
            info.previousName = name;
        } catch (Exception e) {
            // Any failure marks the download failed (3), and its old name stays in info.
            info.status = 3;
        }
    }

    /**
     * Takes one element of an OMA download descriptor into the sink. The fields are the ones
     * AppHost shows under each descriptor label: type in type, name in name, vendor in
     * vendor, the object's address in objectUri, InstallNotifyURI in installNotifyUri. The object's
     * address also goes to downloadUrl (the download is offered only when it is set) and, with the
     * descriptor's own address as referer, to entryUrl and referer, from which the download entry is
     * made.
     */
    public static final void handleValue(String tag, String value, ResponseSink sink) {
        // Tags are compared in lower case, so the caller must pass them lower-cased.
        if (value == null) {
            return;
        }
        value = value.trim();
        if ("type".equals(tag)) {
            sink.type = value;
        } else if ("name".equals(tag)) {
            sink.name = value;
        } else if ("size".equals(tag)) {
            try {
                // A size that does not parse leaves the earlier value.
                sink.size = Integer.parseInt(value);
            } catch (Exception e) {
            }
        } else if ("vendor".equals(tag)) {
            sink.vendor = value;
        } else if ("objecturi".equals(tag)) {
            // The object's address is resolved against the descriptor's own address.
            sink.downloadUrl = sink.objectUri = sink.entryUrl = AppUtils.resolveUrl(sink.url, value);
            sink.referer = sink.url;
        } else if ("installnotifyuri".equals(tag)) {
            sink.installNotifyUri = value;
        }
    }

    /**
     * Stores the download list in the "ext:dws" record: int count, then per download its address,
     * cookie, folder, name, state, flags, done part and size.
     */
    public static final void storeHistory(Vector items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                DownloadInfo info = (DownloadInfo) items.elementAt(i);
                // Fields must stay in the order loadHistory reads them. writeUTF refuses text over
                // 65535 bytes, and then nothing is stored.
                out.writeUTF(info.url);
                // writeUTF cannot take null, so a missing cookie is stored as "" and comes back as
                // "".
                out.writeUTF(info.cookie == null ? "" : info.cookie);
                out.writeUTF(info.dir);
                out.writeUTF(info.name);
                out.writeByte(info.status);
                out.writeByte(info.flags);
                out.writeInt(info.startOffset);
                out.writeInt(info.totalSize);
            }
            RecordSettings.saveDownloads(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Reads the list storeHistory stored; a download that was running is stopped now.
     */
    private static Vector loadHistory() {
        Vector items = new Vector();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordSettings.loadDownloads()));
            // This order must match storeHistory. A failure partway keeps the downloads read so
            // far.
            for (int n = in.readInt(); n > 0; n--) {
                DownloadInfo info = new DownloadInfo();
                info.url = in.readUTF();
                info.cookie = in.readUTF();
                info.dir = in.readUTF();
                info.name = in.readUTF();
                info.previousName = info.name;
                info.status = in.readByte();
                // No fetcher survives a restart, so a download stored as running comes back as
                // stopped.
                if (info.status == 0) {
                    info.status = 1;
                }
                info.flags = in.readByte();
                info.startOffset = in.readInt();
                info.totalSize = in.readInt();
                items.addElement(info);
            }
        } catch (Exception e) {
        }
        return items;
    }
}
