/*
 * Shows the device file system as a list page inside a tab and lets the user move between folders.
 * In browse mode it can also delete, copy and paste, rename, and show attributes; in the two
 * choose modes it writes the chosen folder or file path into the selected tab and Config. attach
 * and changeDirectory both build listings through populateList from title, which holds the current
 * folder path, with the root as "/". Keys and menu picks flow through handleKey, onCommand and
 * onMode. The static helpers and the callbacks near the end are called by the task classes started
 * here for delete, paste and rename.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

public final class FileBrowser extends ViewState {

    /**
     * Only browse mode (mode 0) creates these two commands. Rename shows on the rename form and
     * back on both sub-pages; they stay null in the choose modes.
     */
    private Command2 renameCommand = null;
    private Command2 backCommand = null;
    /**
     * Filled with a two-element String array {new name, full old path} just before a RenameTask is
     * started.
     */
    Object renameArgs = null;
    /**
     * Full path of the file copied by menu action 23. Paste reads it as the source.
     */
    private String clipboardPath = null;
    /**
     * Name of the copied file. Null or empty means nothing is on the clipboard, and paste then
     * only shows a message.
     */
    private String clipboardName = null;
    
    /**
     * Shared by every instance: saveCurrentPath stores title here on exit, and the next
     * browse-mode browser opens at this folder.
     */
    public static String savedPath = "/";
    /** 0: browse files, 1: choose a folder, 2: choose a file */
    private byte mode = 0;

    /**
     * Any mode other than 0, 1 or 2 keeps the title "/" and creates no menu or commands. The byte
     * ids given to menu nodes are the cmd values that onMode switches on.
     */
    public FileBrowser(AppHost host, PageCanvas page, int mode) {
        super(host, page);
        this.mode = (byte) mode;
        this.title = "/";
        if (this.mode == 0) {
            this.title = savedPath;
            this.menuCommand = new Command2(WebClient.buttonLabels[0], (short) -1);
            this.closeCommand = new Command2(WebClient.buttonLabels[7], (short) -1);
            this.renameCommand = new Command2(WebClient.buttonLabels[5], (short) -1);
            this.backCommand = new Command2(WebClient.buttonLabels[6], (short) -1);

            String[] messages = WebClient.fileLabels;

            // The -121 passed here is also the item type handleKey tests on list rows and the code
            // sent with the delete request.
            menu = new TreeMenu(10, (byte) -121, host);
            // Node id 0 only groups the delete (21), copy (23), rename (24) and attributes (25)
            // entries; paste (3) and exit (101) sit at the top level.
            TreeNode fileMenu = menu.addNode(messages[8], (byte) 0, null);
            menu.addNode(messages[4], (byte) 21, fileMenu);
            menu.addNode(messages[5], (byte) 23, fileMenu);
            menu.addNode(messages[7], (byte) 24, fileMenu);
            menu.addNode(messages[9], (byte) 25, fileMenu);
            menu.addNode(messages[6], (byte) 3, null);
            menu.addNode(messages[20], (byte) 101, null);

            setCommands(menuCommand, closeCommand);
        } else if (this.mode == 1) {
            this.title = Config.lastPath;

            this.menuCommand = new Command2(WebClient.buttonLabels[0], (short) -1);
            this.closeCommand = new Command2(WebClient.buttonLabels[7], (short) -1);

            buildMenu(1);

            setCommands(menuCommand, closeCommand);
        } else if (this.mode == 2) {
            this.title = Config.lastPath;

            this.menuCommand = new Command2(WebClient.buttonLabels[0], (short) -1);
            this.closeCommand = new Command2(WebClient.buttonLabels[7], (short) -1);

            buildMenu(2);

            setCommands(menuCommand, closeCommand);
        }
    }
    
    /**
     * At the root the header command is dropped, so the menu cannot be opened while drive roots
     * are listed. Only the footer command remains.
     */
    public final void setCommands(Command2 header, Command2 footer) {
        if (isRoot()) {
            tab.setCommands(null, footer);
        } else {
            tab.setCommands(header, footer);
        }
    }
    
    /**
     * Fills the page the host supplies with the listing of title, so a browser opens at savedPath
     * or Config.lastPath depending on mode.
     */
    public final void attach(Page page) {
        populateList(page, this.title);
    }
    
    private final boolean isRoot() {
        return "/".equals(title);
    }

    /**
     * Adds a ".." row first, except at the root, then one row per entry. A failure at any step
     * leaves an error text on the page instead of a partial list.
     */
    private void populateList(Page page, String listPath) {
        TypesetEngine engine = null;
        FileStore currentDir = null;

        try {
            // The "ext:fls" name is the prefix that the rename and attribute pages extend with
            // "-rename" and "-attribute".
            page.setName("ext:fls");
            page.pageType = 4;
            page.layoutMode |= 8;

            engine = TypesetEngine.create(page);
            engine.initPage(512, 2);
            engine.newLine();

            String[] entries = null;
            if (isRoot()) {
                // At the root the list comes from listRoots on a handle opened with a null path.
                // The handle is not stored in currentDir, so the finally block does not close it.
                entries = FileStore.openFile(null, -1).listRoots();
            } else {
                currentDir = FileStore.openFile(listPath, Connector.READ_WRITE);
                entries = currentDir.listFiles();
            }

            if (!isRoot()) {
                TreeNode backNode = new TreeNode();
                backNode.label = " .. ";
                // Value 3 sets both bit 1 (folder) and bit 2. canModify refuses bit 2, and
                // handleKey treats it as the step up, so this row cannot be deleted, renamed or
                // copied.
                backNode.flags = 3;
                engine.addFileRow(backNode);
                // Focus and previous focus both take page.maxIndex right after the back row is
                // added. At the root this step is skipped.
                page.prevFocus = page.focusIndex = page.maxIndex;
            }

            int i = 0;
            while (entries != null && i < entries.length) {
                String name = entries[i];
                // directory entries end with '/'
                boolean isFile = !name.endsWith("/");
                if (!isFile) {
                    // For example "docs/" is shown as "docs" and flagged 1. Later code adds the
                    // '/' back when entering the folder.
                    name = name.substring(0, name.length() - 1);
                }
                TreeNode node = new TreeNode();
                node.label = name;
                node.flags = isFile ? (byte) 0 : (byte) 1;
                engine.addFileRow(node);
                i++;
            }
            engine.updateScroll();

        } catch (Exception e) {
            // Any exception, such as a folder that cannot be opened, refreshes the host. If the
            // engine exists, the page shows file label 22, the same text onFailure uses.
            host.refresh();
            if (engine != null) {
                engine.beginBlock();
                engine.appendText(AppUtils.toUtf8Bytes(WebClient.fileLabels[22]));
            }
        } finally {
            try {
                // The handle is closed only when isClosed() returns false. The same guard is used
                // after every openFile call in this class.
                if (currentDir != null && !currentDir.isClosed()) {
                    currentDir.close();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Commands are matched by identity with the fields, so only the instances made in the
     * constructor trigger an action.
     */
    public final void onCommand(Command2 command) {
        if (command == menuCommand) {
            tab.popup.open(tab);
            tab.repaint();
        } else if (command == closeCommand) {
            // Close first dismisses an open popup. Otherwise it goes up one folder, and at the
            // root it saves the path and leaves the browser.
            if (tab.popup != null && tab.popup.active == 1) {
                tab.popup.close();
                tab.repaint();
            } else {
                // go up directory
                if (!isRoot()) {
                    changeDirectory(null);
                } else {
                    saveCurrentPath();
                    host.refresh();
                }
            }
        } else if (command == backCommand) {
            setCommands(menuCommand, closeCommand);
            // Leaves the rename or attribute page and restores the listing's commands.
            tab.move((byte) -1, true);
        } else if (command == renameCommand) {
            Page page = tab.getFocusedItem();
            Hashtable params = AppUtils.buildParamMap(page);
            // The fields are read only when the focused page is the rename form. n is the typed
            // name and h the hidden full path.
            if (page.name.equals("ext:fls-rename")) {
                String name = (String) params.get("n");
                String path = (String) params.get("h");
                if (name != null && path != null) {
                    renameArgs = new String[] {
                        name, path
                    };
                    new RenameTask(this).start();
                }
            }

            // Runs for every rename command, even when no task was started. An empty name leaves
            // title unchanged and pushes a fresh listing of the same folder.
            changeDirectory("");
        }
    }
    
    private final void saveCurrentPath() {
        host.active = true;
        // In choose modes the folder is saved here too, so a later browse-mode browser starts
        // where the chooser ended.
        savedPath = title;
    }
    
    private boolean hasSelection() {
        Page page = tab.getFocusedItem();
        // A focus index of -1 means no row is selected. The name and attribute helpers index
        // arrays with focusIndex, so they rely on this check.
        if (page.focusIndex != -1) {
            return true;
        } else {
            return false;
        }
    }

    private String currentFullPath() {
        // title ends with '/' after any changeDirectory call, so joining works directly:
        // "/e:/docs/" plus "a.txt" gives "/e:/docs/a.txt". For a folder row there is no trailing
        // slash, because the listing stripped it.
        return title + selectedName();
    }

    private String selectedName() {
        Page page = tab.getFocusedItem();
        // Maps the focused item index to a control index, then reads the Choice text that
        // populateList stored as the row label.
        int index = page.itemRefs[page.focusIndex];
        Choice choice = (Choice) page.controls.elementAt(index);
        return choice.text;
    }

    /**
     * cmd is the id of the picked menu node, except 1, which is treated as pressing the select key
     * (8).
     */
    public final void onMode(byte cmd) {
        switch (cmd) {
            case 1: {
                handleKey(8);
                break;
            }
            case 3: {
                // Paste runs in a PasteTask only when a copy has happened. Otherwise file label 18
                // is shown.
                if (clipboardName != null && clipboardName.length() != 0) {
                    new PasteTask(this).start();
                } else {
                    host.showMessageText(WebClient.fileLabels[18]);
                }
                break;
            }
            case 21: {
                if (!hasSelection()) {
                    break;
                }
                if (!canModify()) {
                    break;
                }
                // A delete goes through the tab's request first. The task starts only when the
                // request returns false.
                if (!tab.request((byte) -121, cmd, null)) {
                    new ProgressTask(this).start();
                }
                break;
            }
            case 23: {
                int attr = selectedAttributes();
                boolean isFile = false;
                // A row counts as a file only when something is selected and bit 1 is clear.
                // Folders, the back row and an empty selection only refresh the host.
                if (attr != -1 && !AppUtils.hasBits(attr, 1)) {
                    isFile = true;
                }
                if (isFile) {
                    // The copy only records the path and name; no bytes move until paste. The
                    // clipboard is not cleared after a paste, so the same file can be pasted
                    // again.
                    clipboardPath = currentFullPath();
                    clipboardName = selectedName();
                    host.showMessageText(WebClient.fileLabels[17]);
                } else {
                    host.refresh();
                }
                break;
            }
            case 24: {
                if (!hasSelection()) {
                    break;
                }
                if (!canModify()) {
                    break;
                }

                // Builds a form page with an editable field n, prefilled with the current name,
                // and a hidden field h holding the full path. The rename command's handler in
                // onCommand reads both back.
                TypesetEngine input = null;
                Page page = null;
                try {
                    page = new Page();
                    page.addFlags(7);
                    page.setName(new StringBuffer().append("ext:fls").append("-rename").toString());
                    page.pageType = 4;
                    page.title = AppUtils.toUtf8Bytes(WebClient.fileLabels[7]);

                    input = TypesetEngine.create(page);
                    input.initPage(512, 2);
                    input.newLine();

                    input.appendTextWithTag(AppUtils.toUtf8Bytes(currentFullPath()), -1);
                    input.beginBlock();
                    byte[] nameKey = AppUtils.toUtf8Bytes("n");
                    input.addTextInput(nameKey,
                            AppUtils.toUtf8Bytes(selectedName()),
                            nameKey, 
                            4, 0, 512, 18, 
                            -1, 
                            -1, false, false, false);
                    byte[] pathKey = AppUtils.toUtf8Bytes("h");
                    input.addHiddenField(
                            pathKey,
                            AppUtils.toUtf8Bytes(currentFullPath()), -1, 
                            pathKey);
                    input.updateScroll();
                    tab.addPage(page);
                    // This calls tab.setCommands directly, not this class's setCommands, so the
                    // root check that hides the header is not applied on this page.
                    tab.setCommands(renameCommand, backCommand);
                } catch (Exception e) {
                } finally {
                    tab.repaint();
                }
                break;
            }
            case 25: {
                if (!hasSelection()) {
                    break;
                }
                if (!canModify()) {
                    break;
                }

                // Builds a read-only page with the name, folder, size, modification time and the
                // read, write and hidden flags. Only the back command is offered to leave it.
                TypesetEngine typeset = null;
                FileStore pageFile = null;
                Page page = null;
                try {
                    page = new Page();

                    page.addFlags(7);
                    page.setName(new StringBuffer().append("ext:fls").append("-attribute").toString());
                    page.pageType = 4;
                    page.title = AppUtils.toUtf8Bytes(WebClient.fileLabels[9]);

                    typeset = TypesetEngine.create(page);
                    typeset.initPage(512, 0);
                    typeset.newLine();

                    typeset.pushColor(0x1874CD, true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[16]
                            + ':'), -1);
                    typeset.popColor(true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(selectedName()), -1);
                    typeset.beginBlock();
                    
                    typeset.pushColor(0x4F94CD, true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[10]
                            + ':'), -1);
                    typeset.popColor(true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(title), -1);
                    typeset.beginBlock();

                    // Folders use directorySize and files use fileSize. Either value is cast to
                    // int before formatting, so sizes above 2 GB wrap.
                    pageFile = FileStore.openFile(currentFullPath(), Connector.READ_WRITE);

                    typeset.pushColor(0x63B8FF, true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[11]
                            + ':'), -1);
                    typeset.popColor(true);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(AppUtils.formatSize((int) (pageFile.isFolder() ? pageFile.directorySize() : pageFile.fileSize()))),
                            -1);
                    typeset.addLineBreak();

                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[12]
                            + ':'), -1);
                    // The modification time from lastModified() is formatted by
                    // AppUtils.formatTime with the arguments -1 and 0.
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(AppUtils.formatTime(-1, 0, pageFile.lastModified())),
                            -1);
                    typeset.addLineBreak();
                    
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[13]
                            + ':'), -1);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(pageFile.canRead() ? "YES"
                            : "NO"), -1);
                    typeset.beginBlock();
                    
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[14]
                            + ':'), -1);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(pageFile.canWrite() ? "YES"
                            : "NO"), -1);
                    typeset.beginBlock();
                    
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.fileLabels[15]
                            + ':'), -1);
                    typeset.appendTextWithTag(AppUtils.toUtf8Bytes(pageFile.isHidden() ? "YES"
                            : "NO"), -1);
                    typeset.beginBlock();
                    typeset.updateScroll();

                    tab.addPage(page);
                    tab.setCommands(null, backCommand);
                } catch (Exception e) {
                    // Any error, such as an entry that cannot be opened, shows the shared failure
                    // text. The page is not added, because tab.addPage comes later in the try
                    // block.
                    onFailure();
                } finally {
                    try {
                        if (pageFile != null && !pageFile.isClosed()) {
                            pageFile.close();
                        }
                    } catch (Exception ex) {
                    }

                    tab.repaint();
                }
                break;
            }
            // Folder-choose mode saves the current folder to the settings, to Config.lastPath and
            // to the download folder before leaving. Other modes just redraw.
            case 100: {
                if (this.mode == 1) {
                    this.host.getSelectedTab().setItemText(this.title);
                    Config.lastPath = this.title;
                    Config.downloadPath = this.title;
                    this.saveCurrentPath();
                }
                host.refresh();
                break;
            }
            // Exit from any mode: remember the folder, then hand control back to the host.
            case 101: {
                saveCurrentPath();
                host.refresh();
                break;
            }
            // File choose: needs a selected row that is not the back row. A folder returns at
            // once, so the browser stays open to let the user enter it.
            case 102: {
                if (!hasSelection()) {
                    break;
                }
                if (!canModify()) {
                    break;
                } else {
                    int attr = this.selectedAttributes();
                    boolean isFile = false;
                    if (attr == -1 || AppUtils.hasBits(attr, 1)) {
                        isFile = false;
                    } else {
                        isFile = true;
                    }
                    if (!isFile) {
                        return;
                    }
                }

                if (this.mode == 2) {
                    if (this.host != null) {
                        // The tab item receives the full file path, while Config.lastPath keeps
                        // only its folder so the next chooser opens there.
                        this.host.getSelectedTab().setItemText(this.currentFullPath());
                        Config.lastPath = this.title;
                    }
                    this.saveCurrentPath();
                }
                host.refresh();
                break;
            }
        }
    }
    
    /**
     * Streams the file at sourcePath into output in 10 KB chunks. The copy runs only when
     * fileExists() is true and isFolder() is false. Every error is swallowed, and output is never
     * closed here.
     */
    public static final void writeFileTo(String sourcePath, OutputStream output) {
        FileStore file = null;
        InputStream in = null;
        try {
            file = FileStore.openFile(sourcePath, Connector.READ_WRITE);
            if (!file.isFolder() && file.fileExists()) {
                in = file.openInputStream();
                byte[] data = new byte[10240];
                int count = 0;
                // Each read returns up to 10240 bytes, and only that count is written. A final
                // read of 3000 bytes writes exactly 3000.
                while ( (count = in.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                in.close();
                AppUtils.runGc();
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (file != null && !file.isClosed()) {
                    file.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Copies the clipboard file into the current folder and returns whether the whole copy
     * finished. The root is refused because it lists drives, not a folder.
     */
    final boolean pasteFile() {
        if (clipboardName == null || clipboardName.length() == 0) {
            return false;
        }
        if (isRoot()) {
            return false;
        }
        boolean success = false;
        String targetName = null;
        FileStore sourceFile = null;
        FileStore destFile = null;
        OutputStream fileOutputStream = null;
        InputStream fileInputStream = null;
        try {
            // The destination name comes from FileStore.resolveFileName given the current folder
            // and the copied name, and is placed under title.
            targetName = FileStore.resolveFileName(title, clipboardName);

            sourceFile = FileStore.openFile(clipboardPath, Connector.READ_WRITE);
            destFile = FileStore.openFile(title + targetName, Connector.READ_WRITE);
            // Creates the target entry only when it does not exist yet, then
            // copies in 1 KB chunks.
            if (!destFile.fileExists()) {
                destFile.create();
            }

            fileInputStream = sourceFile.openInputStream();
            fileOutputStream = destFile.openOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            // Stops at the first read that returns 0 or less, so a 2500-byte source is copied as
            // 1024, 1024 and 452 bytes.
            while ((length = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileInputStream.close();
            fileOutputStream.close();
            // Set only after both streams closed without error. Any exception before this leaves
            // the result false.
            success = true;
        } catch (Exception ex) {
            success = false;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (sourceFile != null && !sourceFile.isClosed()) {
                    sourceFile.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (destFile != null && !destFile.isClosed()) {
                    destFile.close();
                }
            } catch (Exception ex) {
            }
        }
        return success;
    }

    /**
     * Returns false without opening anything when either argument fails AppUtils.notEmpty.
     * Otherwise true only if FileStore.rename returns without throwing.
     */
    public static boolean renameFile(String fullPath, String newName) {
        boolean success = false;
        FileStore file = null;
        try {
            if (!AppUtils.notEmpty(fullPath)) {
                return false;
            }
            if (!AppUtils.notEmpty(newName)) {
                return false;
            }
            file = FileStore.openFile(fullPath, Connector.READ_WRITE);
            file.rename(newName);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (file != null && !file.isClosed()) {
                    file.close();
                }
            } catch (Exception ex) {
            }
        }
        return success;
    }
        
    /**
     * Opens the entry at fullPath and deletes it. Any Exception from the open or the delete gives
     * false.
     */
    public static boolean deleteFile(String fullPath) {
        boolean success = false;
        FileStore file = null;
        try {
            file = FileStore.openFile(fullPath, Connector.READ_WRITE);
            file.delete();
            success = true;
        } catch (Exception e) {
            success = false;
        } catch (Throwable e) {
            success = true;
        } finally {
            try {
                if (file != null && !file.isClosed()) {
                    file.close();
                }
            } catch (Exception ex) {
            }
            
        }
        return success;
    }

    public final void handleKey(int keyCode) {
        // While a popup is open, every key goes to it. If handling the key removes the popup, the
        // repaint is skipped.
        if (tab.popup != null && tab.popup.active == 1) {
            tab.popup.handleCommand(keyCode);
            if (tab.popup == null) {
                return;
            }
            tab.repaint();
            return;
        } else {
            switch (keyCode) {
                case 8: {

                    // process as back key
                    boolean intercept = true;
                    Page page = tab.getFocusedItem();
                    
                    int current = page.focusIndex;
                    if (current >= 0) {
                        // get action
                        byte linkType = page.itemTypes[current];
                        if (linkType != -121) {
                            intercept = false;
                        } else {
                            byte type = page.itemSubtypes[current];
                            int index = page.itemRefs[current];
                            Choice choice = (Choice) page.controls.elementAt(index);
                            // Subtype 1 rows act on select: the back row (bit 2) goes up one
                            // level, any other opens the folder named by the row. Other subtypes
                            // consume the key without acting.
                            if (type == 1) {
                                if (AppUtils.hasBits(choice.flags[0], 2)) {
                                    changeDirectory(null);
                                } else {
                                    // The label has no trailing slash; changeDirectory adds it, so
                                    // "/e:/" and "docs" give "/e:/docs/".
                                    changeDirectory(choice.text);
                                }
                            }
                        }
                    }
                    if (intercept) {
                        return;
                    }
                    break;
                }
                case -6: {
                    // The soft keys -6 and -7 run whichever commands the tab currently shows on
                    // the left and right.
                    onCommand(tab.leftCommand);
                    return;
                }
                case -7: {
                    onCommand(tab.rightCommand);
                    return;
                }
            }
        }
        // Keys not handled above, such as scrolling, go to the tab.
        tab.handleKey(keyCode);
    }

    /**
     * True only for a selected row without bit 2, which excludes the ".." row. Delete, rename,
     * attributes and file choose all check this first.
     */
    private final boolean canModify() {
        int attr = selectedAttributes();
        if (attr == -1) {
            return false;
        }
        if (AppUtils.hasBits(attr, 2)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * returns the attribute flags of the selected item, or -1 if nothing is
     * selected
     */
    private final int selectedAttributes() {
        Page page = tab.getFocusedItem();
        int current = page.focusIndex;
        if (current < 0) {
            return -1;
        }
        int index = page.itemRefs[current];
        Choice choice = (Choice) page.controls.elementAt(index);
        return choice.flags[0];
    }

    /**
     * Rebuilds the listing for a new title and pushes it as a new page. A null dir means go up one
     * level and does nothing at the root. Any other value is appended as a child folder name.
     * Synchronized: the rename command lists the folder at once while its RenameTask lists it again
     * after the rename, and the listing made last must be the page shown.
     */
    private synchronized void changeDirectory(String dir) {
        if (dir == null) {
            // at root, return
            if (isRoot()) {
                return;
            }

            // counts slashes from the end, then holds the position of the second one
            String folder = title;
            // Tracing "/e:/docs/": the slash at index 8 raises index to 1, the slash at index 4
            // sets index to 4, and the substring becomes "/e:/". Going up from "/e:/" gives "/".
            int index = 0;
            
            // get index of character '/'
            for (int i = folder.length() - 1; i >= 0; i--) {
                if (folder.charAt(i) == '/') {
                    if (index == 1) {
                        index = i;
                        break;
                    } else {
                        index++;
                    }
                }
            }
            if (index >= 0) {
                folder = folder.substring(0, index + 1);
            }
            title = folder;
        } else {
            // An empty dir leaves title as it was and adds no slash, which is how callers relist
            // the current folder.
            title += dir;
            if (!("".equals(dir))) {
                title += '/';
            }
        }
        // Each move builds a new Page and adds it to the tab instead of refilling the old one.
        Page page = new Page();
        populateList(page, title);
        tab.addPage(page);

        // Reapplies the root rule, so the menu command disappears at "/" and returns in any
        // folder.
        setCommands(menuCommand, closeCommand);
        tab.repaint();
    }

    /**
     * Deletes the selected entry; ProgressTask runs it off the event thread.
     */
    static final boolean doDelete(FileBrowser browser) {
        // Uses the focused row's path at the moment the task calls this, not at the moment delete
        // was chosen.
        return deleteFile(browser.currentFullPath());
    }

    /**
     * Lists the current folder again after a task has changed it.
     */
    static final void refreshListing(FileBrowser browser) {
        browser.changeDirectory("");
    }

    /**
     * Outcome of a delete, paste or rename task. The listing is already fresh on success, so only
     * a failure is reported.
     */
    final void onSuccess() {
        tab.repaint();
    }

    /**
     * Shows file label 22, the same text populateList writes into a listing it could not build.
     */
    final void onFailure() {
        host.showMessageText(WebClient.fileLabels[22]);
    }

    /**
     * Paints one list row: an optional highlight, an icon picked by kind and bit 2, then the
     * label, shortened to fit the width left after the icon column.
     */
    public static final void paintItem(TranslatedGraphics g, Page page, int index, int highlightColor) {
        
        Choice choice = (Choice) page.controls.elementAt(page.itemRefs[index]);
        boolean selected = (index == page.focusIndex);

        short x = page.itemX[index];
        int offsetY = page.itemY[index];
        int h = page.itemHeight[index];
        // Vertically centres the icon: the row height minus iconHeight is halved. The shift
        // applies to the difference because '-' binds tighter than '>>'.
        int y = offsetY + (h - ViewState.iconHeight >> 1);

        // paint highlight
        if (selected) {
            g.saveState();
            g.setColor(highlightColor);
            // The highlight and the label start just after an icon column that is iconWidth + 2
            // pixels wide.
            g.fillRect(x + ViewState.iconWidth + 2, offsetY,
                    page.itemWidth[index] - ViewState.iconWidth - 2, h);
            g.restoreState();
        }

        // paint icon
        if (choice.kind == 1) {
            if (AppUtils.hasBits(choice.flags[0], 2)) {
                if (ViewState.iconImage != null) {
                    // Anchor 20 is the MIDP value of Graphics.TOP | Graphics.LEFT (16 + 4), so x
                    // and y are the icon's top-left corner.
                    g.drawImage(ViewState.iconImage, x, y, 20);
                }
            } else {
                if (ViewState.logoImage != null) {
                    g.drawImage(ViewState.logoImage, x, y, 20);
                }
            }
        } else if (choice.kind == 0) {
            if (ViewState.backImage != null) {
                g.drawImage(ViewState.backImage, x, y, 20);
            }
        }

        if (selected) {
            // White text on the highlight and blue otherwise, so a selected label stays readable
            // over highlightColor.
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x1C86EE);
        }

        // paint label
        String label = choice.text;
        // getWrapIndex gives how many characters fit. If "longfilename.txt" fits only 8, the label
        // becomes "longfile.."; a label that fits keeps its full text.
        int wrapIndex = AppUtils.getWrapIndex(label,
                page.itemWidth[index] - ViewState.iconWidth - 2, g.graphics.getFont());
        if (wrapIndex != choice.text.length()) {
            label = choice.text.substring(0, wrapIndex);
            label = AppUtils.concat2(label, "..");
        } else {
            label = choice.text;
        }
        g.drawAlignedText(label, x + ViewState.iconWidth + 2, offsetY, page.itemWidth[index]
                - ViewState.iconWidth - 2, h, 1, 2, true);
    }

    /**
     * Choose-mode menus offer only confirm (100 for a folder, 102 for a file) and exit (101). File
     * actions exist only in the browse-mode menu built in the constructor.
     */
    private final void buildMenu(int mode) {
        String[] messages = WebClient.fileLabels;

        menu = new TreeMenu(10, (byte) -121, host);

        if (mode == 1) {
            menu.addNode(messages[19], (byte) 100, null);
            menu.addNode(messages[20], (byte) 101, null);
        } else if (mode == 2) {
            menu.addNode(messages[21], (byte) 102, null);
            menu.addNode(messages[20], (byte) 101, null);
        }
    }

}
