import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {

    private WebClient webClient = null;
    public Display display = null;
    private Vector tabs = new Vector(4);
    public PageCanvas activeView = null;
    public boolean active = false;
    private PageCanvas homeTab = null;
    private byte historyMode = -1;
    private int currentIndex = -1;
    public Font titleFont;
    public Font smallFont;
    public byte barPosition;
    public byte mode;
    private byte choiceIndex;
    public String currentPageName;
    public PageLayout pageLayout;
    private Vector pageList;
    private Vector entries;
    private Hashtable attributes;
    public byte layoutMode;
    public static Vector bookmarks = new Vector(8);
    private static Vector friendNames = new Vector(6);
    private static Vector historyUrls = new Vector(6);
    private String currentUrl;
    public TreeMenu menu;
    public Image[] icons;
    private Object cursorItem;
    private byte[] buffer2;
    SoftKey cmdBack;
    SoftKey cmdStart;
    SoftKey cmdLink;
    SoftKey cmdOptions;
    SoftKey cmdSave;
    SoftKey cmdCancel;
    private int scrollPos;
    private int ticks;
    private long lastUpdate;
    private int pendingIndex;
    private static int Shown = 0;
    public static int bookmarkCount = 0;

    private final void handleLink(String url, Page page, PageCanvas targetPage) {
        if ("ext:bmk".equals(url)) {
            runAction((byte) 4);
        } else if ("ext:shortcut_key".equals(url)) {
            //打开快捷键帮助说明 
            openTarget(targetPage, "ext:lp:lp_help#key", null, 0, null);
        } else if ("ext:friend".equals(url)) {
            runAction((byte) 42);
        } else if ("ext:sms".equals(url)) {
            dispatchCommand((byte) 43, (byte) -1, page);
        } else if ("ext:startpage".equals(url)) {
            runAction((byte) 1);
        } else if ("ext:back".equals(url)) {
            runAction((byte) 12);
        } else if ("u:bsd".equals(url)) {
            openTarget(targetPage, "u:bsd", null, 0, null);
        } else if ("ext:upload_favo".equals(url)) {
            openTarget(targetPage, "u:bsu", null, 0, null);
        } else if ("ext:dw".equals(url)) {
            dispatchCommand((byte) 103, (byte) -1, page);
        } else if ("ext:ds".equals(url)) {
            dispatchCommand((byte) 105, (byte) -1, page);
        } else if ("ext:refresh".equals(url)) {
            reloadPage();
        } else if (url != null) {
            if (url.startsWith("ext:a:")) {
                String temp = url.substring("ext:a:".length(), url.length());
                openTarget(targetPage, temp, null, 1, null);
            } else if (url.startsWith("ext:e:")) {
                String temp = url.substring("ext:e:".length(), url.length());
                openTarget(targetPage, temp, null, 0, null);
            } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                int index2 = 0;
                int index3 = 0;
                byte type = 0;
                if ((url.startsWith("ext:as:") ? 1 : 0) == 1) {
                    index2 = "ext:as:".length();
                    type = 1;
                } else {
                    index2 = "ext:es:".length();
                }

                index3 = url.indexOf(':', index2);
                String title = url.substring(index2, index3);
                String link = url.substring(index3 + 1, url.length());
                PageFetcher.recordHit(title, 1);
                openTarget(targetPage, link, null, type == 1 ? 1 : 0, null);

            } else if (url.startsWith("ext:asb:")) {
                int index2 = "ext:asb:".length();
                String data = url.substring(index2, url.length());
                // The "ext:asb:" prefix is rewritten to "t:asb:" and the rest of the url is kept
                // unchanged.
                String temp = new StringBuffer().append("t:asb:").append(data).toString();
                openTarget(targetPage, temp, null, 1, null);

            } else if (url.startsWith("ext:lp:")) {
                String url_temp = url.substring("ext:lp:".length(), url.length());
                int anchorIndex = -1;
                String pageName = null;
                Page p = null;

                // Example: "lp_help#key" gives pageName "lp_help" and anchorIndex 7. An anchor at
                // position 0 counts as no anchor.
                if ((anchorIndex = url_temp.indexOf('#')) == -1) {
                    pageName = url_temp;
                } else {
                    pageName = url_temp.substring(0, anchorIndex);
                }
                if (targetPage == null) {
                    targetPage = getSelectedTab();
                }
                // The page is loaded unless the tab already shows this same page and the link has
                // an anchor. In that case only the anchor is followed, so the current page is not
                // added a second time.
                if (pageName == null || !new StringBuffer().append("ext:lp:").append(pageName).toString().equals(targetPage.getPage().name) || anchorIndex <= 0) {
                    if ((p = findCachedPage(pageName)) == null) {
                        p = loadPage(pageName);
                    }
                }
                if (p != null) {
                    targetPage.addPage(p);
                }
                // The full original url, anchor included, is passed in mode -2 to move to the
                // anchor.
                if (anchorIndex > 0) {
                    openTarget(targetPage, url, null, -2, null);
                }
                targetPage.refresh();
                refreshTabs();
            } else if (url.startsWith("ext:cp:")) {
                String query = url.substring("ext:cp:".length(), url.length());
                saveSearch(query, this);
            } else if (url.startsWith("ext:sms")) {
                // skips "ext:sms" and the separator after it
                String args = url.substring(8);

                String[] tokens = AppUtils.splitTokens(args, "|");
                String[] newarg = new String[2];
                // The order is swapped on purpose: the first token goes to slot 1 and the second
                // to slot 0. A missing token becomes "".
                newarg[1] = (tokens.length > 0 && tokens[0] != null) ? tokens[0] : "";
                newarg[0] = (tokens.length > 1 && tokens[1] != null) ? tokens[1] : "";
                dispatchCommand((byte) 41, (byte) -128, newarg);
            }
        }
    }

    private Page findCachedPage(String s) {
        Page p = null;
        if (AppUtils.isEmpty(s)) {
            return null;
        }
        String startPageName = "ext:lp:";
        // Every entry in pageList is an Object[] whose first element starts with "ext:lp:". The
        // prefix is stripped before comparing.
        int size = pageList == null ? 0 : pageList.size();
        for (int i = 0; i < size; i++) {
            Object[] pageObj = (Object[]) pageList.elementAt(i);
            String url = (String) pageObj[0];
            if (s.equals(url.substring(startPageName.length(), url.length()))) {
                p = createStartPage();
                // The list position is cast to a byte, so positions above 127 wrap to negative
                // values.
                p.listIndex = (byte) i;
                break;
            }
        }
        return p;
    }

    /**
     * Lookup order: the attributes map, then the cache filled by buildPages, and for lp_help only,
     * the bundled "h.htm" resource. Failures are swallowed and give null.
     */
    private Page loadPage(String s) {
        Page r = null;

        if (attributes == null) {
            clearSegments();
        } else {
            r = (Page) attributes.get(s);
        }
        if (r == null) {
            try {
                buildPages(true);
                Object result = null;
                if ((result = getCacheValue(s)) != null) {
                    Page loaded = new Page();
                    loaded.lastUpdate = 2;
                    loaded.setName(new StringBuffer().append("ext:lp:").append(s).toString());
                    loadPageData(loaded, (byte[]) result);
                    r = loaded;
                    // Pages loaded from the cache are kept in attributes so the next lookup skips
                    // the cache.
                    attributes.put(s, loaded);
                }
            } catch (Exception ex) {
            } finally {
                // Runs whether or not loading succeeded, so page data is cleared after every cache
                // attempt.
                clearPageData();
            }
        }
        if (r == null && "ext:lp:lp_help".equals(new StringBuffer().append("ext:lp:").append(s).toString())) {
            r = new Page();

            final Page ref = r;

            try {
                ref.setName("ext:lp:lp_help");
                byte[] data = AppUtils.readResource("h.htm", this);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(input);
                CountingInputStream counter = new CountingInputStream(input);
                PageLoader pl = new PageLoader(this, getSelectedTab(), ref, ds, counter);
                pl.runJob(1);
                pl.release();
                ref.lastUpdate = 0;
            } catch (Exception e) {
            }
        }
        return r;
    }

    private final void clearImages() {
        // icons must already be allocated. Only the entries are cleared, and the array keeps its
        // length.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    public final void openArgs(String[] arg) {
        dispatchArgs(arg);
    }

    public final void openUrlPair(String url, String link) {
        dispatchArgs(new String[]{url, link, null, null, null});
    }

    private void dispatchArgs(String[] arg) {
        // With zoomLevel 1, arg needs at least four elements; openUrlPair always passes five. Any
        // other zoomLevel uses only arg[0].
        if (RecordSettings.zoomLevel == 1) {
            if (arg[2] == null && arg[3] == null) {
                // An entry with neither slot 2 nor slot 3 set is rebuilt from the url and link
                // first.
                arg = AppUtils.buildDownloadEntry(arg[0], arg[1]);
                openFileOrUrl(arg);
            } else {
                openFileOrUrl(arg);
            }

        } else {
            dispatchCommand((byte) 60, (byte) -1, arg[0]);
        }
    }

    private void openFileOrUrl(String[] arg) {
        String url = arg[0];

        boolean isPackage = false;
        String[] extensions = {".jar", ".jad", ".sis", ".sisx", ".cab"};
        int i = 0;

        // An extension counts anywhere in the lowercased url, not only at its end, so "b.jar?x=1"
        // is a package. An empty or null url is never a package.
        while (!AppUtils.isEmpty(url) && i < extensions.length) {
            if (url.toLowerCase().indexOf(extensions[i]) != -1) {
                isPackage = true;
                break;
            } else {
                ++i;
            }
        }

        if (isPackage) {
            dispatchCommand((byte) 49, (byte) -1, arg);
        } else {
            startDownload(arg, 1);
        }
    }

    private final void startDownload(Object obj, int i) {
        cursorItem = obj;
        String url = null;
        String urlTag = null;
        url = WebClient.fileLabels[23];
        byte[] urltag = AppUtils.toUtf8Bytes(url);
        if (cursorItem != null) {
            if ((cursorItem instanceof String[])) {
                String[] itemCmditem = (String[]) cursorItem;
                // Slot 3 of a String[] item supplies the default file name. Otherwise label 25 is
                // used.
                if ((itemCmditem.length > 3) && (itemCmditem[3] != null)) {
                    urlTag = itemCmditem[3];
                } else {
                    urlTag = WebClient.fileLabels[25];
                }
            } else {
                urlTag = WebClient.fileLabels[25];
            }
        } else {
            urlTag = WebClient.fileLabels[25];
        }
        byte[] b = AppUtils.toUtf8Bytes(urlTag);
        String name = "ext:dw";
        saveDownload(urltag, b, name, i);
    }

    public final void openFileListFromHistory() {
        showListPage(2);
    }

    private void saveDownload(byte[] bs, byte[] bs1, String s, int i) {
        getSelectedTab();
        PageCanvas tab;
        // step back past tabs that are still busy
        while (true) {
            tab = getSelectedTab();

            if (tab.isBusy()) {
                --currentIndex;
            } else {
                break;
            }
        }

        Page p;
        p = new Page();

        p.ready = true;
        p.addFlags(7);
        String temp = s;
        byte[] temp1 = bs1;
        byte[] temp2 = bs;
        final Page caller = p;
        try {

            caller.name = "ext:dw";
            caller.lastUpdate = 8;
            TypesetEngine l = TypesetEngine.create(caller);
            l.begin(512, 0);
            l.startBlock();
            l.addText(temp2);
            l.setColor(0xffffff);
            l.addLabel(WebClient.fileLabels[24]);
            byte[] inputName = AppUtils.toUtf8Bytes("dwfn");
            l.addInput(inputName, temp1, inputName, 1, -1, 1024, 0, -1, -1, false, false, false);
            l.lineBreak();
            l.addLabel(WebClient.fileLabels[26]);
            int formId = l.beginForm(AppUtils.toUtf8Bytes(temp), null, null, (byte) 1, (byte) 0);
            byte[] urlName = AppUtils.toUtf8Bytes("dwurl");
            l.addFormField(urlName, formId, urlName, AppUtils.toUtf8Bytes(Config.downloadPath == "/" ? WebClient.fileLabels[27] : Config.downloadPath), (byte) -121);
            byte[] submitName = AppUtils.toUtf8Bytes("down");
            l.addSubmit(submitName, temp2, formId, 4, submitName);
            l.lineBreak();
        } catch (Exception e) {
        }
        tab.addPage(p);
        // Mode 1 offers save; any other mode offers cancel.
        if (i == 1) {
            tab.setCommands(null, cmdSave);
        } else {
            tab.setCommands(null, cmdCancel);
        }
    }

    public final void openFileList() {
        showListPage(1);
    }

    private static Object setPageArg(String decodeUtf8, Object obj) {
        if (decodeUtf8 == null || decodeUtf8.length() < 1) {
            return obj;
        }
        String[] objectSet = (String[]) obj;
        try {
            if (objectSet[3] != decodeUtf8) {
                objectSet[3] = decodeUtf8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    public final void closeListPage(int flags) {
        currentTab().move((byte) -1, false);
        currentTab().setCommands(cmdBack, cmdStart);
        // Flag 2 also returns the selection to the home tab, if it is still open.
        if (flags == 2) {
            PageCanvas canvas;
            canvas = homeTab;
            int index;
            if ((index = tabs.indexOf(canvas)) > -1) {
                currentIndex = index;
                refreshTabs();
            }
        }
        // Drops the download item and form buffer so they can be collected.
        cursorItem = null;
        buffer2 = null;
        System.gc();
    }

    private final void removeHomeTab(boolean b) {
        // historyMode is -1 before the home tab exists, 0 while it is in tabs, and 1 once it has
        // been removed.
        if (historyMode == 0) {
            historyMode = 1;
            if (homeTab != null) {
                int index;
                if ((index = tabs.indexOf(homeTab)) >= 0) {
                    tabs.removeElementAt(index);
                }
                if (b) {
                    // The selection moves back one tab and never below 0.
                    if ((--currentIndex) < 0) {
                        currentIndex = 0;
                    }
                }
            }
        }
    }

    private void addHomeTab(int i) {
        if (homeTab == null) {
            Config watcher;
            historyMode = 0;
            homeTab = new PageCanvas(this, (byte) 8);
            final Page page = new Page();
            ((ViewState) (watcher = new Config(this, homeTab))).attach(page);
            homeTab.setView(watcher);
            homeTab.addPage(page);
            tabs.addElement(homeTab);
        } else if (historyMode != 0 || tabs.elementAt(tabs.size() - 1) != homeTab) {
            if (historyMode == 1) {
                historyMode = 0;
                tabs.addElement(homeTab);
            }
        }

        // Only mode 0 selects the home tab.
        if (i == 0) {
            currentIndex = tabs.size() - 1;
        }

        refreshTabs();
    }

    private final void showListPage(final int listMode) {
        activeView = null;
        PageCanvas listView = new PageCanvas(this, (byte) 7);

        activeView = listView;

        Page page = new Page();

        FileBrowser browser = new FileBrowser(this, activeView, listMode);
        browser.attach(page);
        activeView.setView(browser);
        activeView.addPage(page);
        refreshTabs();

    }

    private final void applyTopSettings(Page page) {
        Vector d_7;
        d_7 = page.listeners;
        Choice choice;
        String decodeUtf8;
        for (int i = 0, length = d_7.size(); i < length; i++) {
            choice = (Choice) d_7.elementAt(i);
            decodeUtf8 = null;
            try {
                decodeUtf8 = AppUtils.decodeUtf8(choice.key);
            } catch (Exception e) {
            }
            // Keys that fail to decode or decode to empty are skipped.
            if (decodeUtf8 == null || decodeUtf8.length() == 0) {
                continue;
            }
            if ("ext:bh_bt".equals(decodeUtf8)) {
                RecordSettings.historyMode = choice.selected[0];
            } else if ("ext:bh_uat".equals(decodeUtf8)) {
                RecordSettings.homePageType = choice.selected[0];
            } else if ("ext:bs_network".equals(decodeUtf8)) {
                RecordSettings.cacheMode = choice.selected[0];
            } else if ("ext:bh_shl".equals(decodeUtf8)) {
                RecordSettings.tabLayout = (byte) (choice.checked ? 1 : 0);
            } else if ("ext:bh_2con".equals(decodeUtf8)) {
                RecordSettings.autoFillEnabled = choice.checked;

            } else if ("ext:bh_js".equals(decodeUtf8)) {
                RecordSettings.saveForms = choice.checked;

            } else if ("ext:bh_cok".equals(decodeUtf8)) {
                RecordSettings.fullScreen = choice.checked;

            } else if ("ext:bh_ss".equals(decodeUtf8)) {
                RecordSettings.privateBrowsing = choice.checked;

            } else if ("ext:bh_dwap".equals(decodeUtf8)) {
                // The stored value is the inverse of the checkbox.
                RecordSettings.cookiesEnabled = !choice.checked;
            } else if ("ext:bh_uz".equals(decodeUtf8)) {
                RecordSettings.popupsBlocked = choice.checked;

            } else if ("ext:bh_spws".equals(decodeUtf8) || "ext:bh_atl".equals(decodeUtf8)) {
                // nothing is stored for these keys
            } else if ("ext:us_fol".equals(decodeUtf8)) {
                RecordSettings.toolbarStyle = (byte) (choice.checked ? 1 : 0);
            } else if ("ext:pxy".equals(decodeUtf8)) {
                RecordSettings.pageZoomMode = choice.selected[0];
            }
        }
        // Prefs are written before fonts and layout are rebuilt, so the rebuild reads the new
        // values.
        RecordSettings.savePrefs();
        saveSettings();
    }

    private final void applyViewSettings(Page page) {
        Vector d_7;
        d_7 = page.listeners;
        Choice choice;
        String decodeUtf8;
        for (int i = 0, length = d_7.size(); i < length; i++) {
            choice = (Choice) d_7.elementAt(i);
            decodeUtf8 = null;
            try {
                decodeUtf8 = AppUtils.decodeUtf8(choice.key);
            } catch (Exception e) {
            }
            if (decodeUtf8 == null || decodeUtf8.length() == 0) {
                continue;
            }
            if ("ext:bs_font".equals(decodeUtf8)) {
                RecordSettings.fontType = choice.selected[0];
            } else if ("ext:bs_image".equals(decodeUtf8)) {
                RecordSettings.maxHistory = choice.selected[0];
            } else if ("ext:bs_network".equals(decodeUtf8)) {
                RecordSettings.cacheMode = choice.selected[0];
            } else if ("ext:bs_cache".equals(decodeUtf8)) {
                RecordSettings.startupPage = choice.selected[0];
            } else if ("ext:bs_data_size".equals(decodeUtf8)) {
                RecordSettings.fontSize = choice.selected[0];
            } else if ("ext:bs_down_type".equals(decodeUtf8)) {
                RecordSettings.zoomLevel = choice.selected[0];
            } else if ("ext:bs_wap_pre".equals(decodeUtf8)) {

                RecordSettings.textEncoding = choice.selected[0];
            } else if ("ext:bs_smooth_roll".equals(decodeUtf8)) {
                RecordSettings.imagesEnabled = choice.checked;

            } else if ("ext:skin".equals(decodeUtf8)) {
                RecordSettings.bookmarkMode = choice.selected[0];
            } else if ("ext:tsc".equals(decodeUtf8)) {
                RecordSettings.downloadMode = choice.selected[0];
            } else if ("ext:bs_full_screen".equals(decodeUtf8)) {
                RecordSettings.scriptsEnabled = choice.checked;
            } else if ("ext:scroll".equals(decodeUtf8)) {
                RecordSettings.colorScheme = choice.selected[0];
            } else if ("ext:bs_backlight".equals(decodeUtf8)) {
                RecordSettings.lastTabIndex = choice.selected[0];
            }
        }
        // Options are stored before the cached icons are cleared and the screen is rebuilt with
        // the new values.
        RecordSettings.saveOptions();
        clearImages();
        saveSettings();
    }

    public final void toggleImages() {
        // Flips between 0 and 3. Any other nonzero value also becomes 0.
        RecordSettings.maxHistory = (byte) (RecordSettings.maxHistory == 0 ? 3 : 0);
        RecordSettings.saveOptions();
        showMessage(WebClient.settingLabels[25], (Displayable) null);
    }

    private final void saveSettings() {
        // Fonts are set up first, because metrics and layout depend on them.
        AppUtils.initFonts();
        updateMetrics();
        layoutScreen();
        initResources();
    }

    public final void saveSession() {
        ByteArrayOutputStream byteArrayOutput_1;
        byteArrayOutput_1 = new ByteArrayOutputStream();
        DataOutputStream dataOutput;
        dataOutput = new DataOutputStream(byteArrayOutput_1);
        try {
            // The read-back code must consume these fields in exactly this order. Counts are
            // written as one byte, so only their low 8 bits survive (300 entries becomes 44).
            dataOutput.writeByte(bookmarks.size());
            TreeNode branch;
            for (int index = 0; index < bookmarks.size(); index++) {
                branch = (TreeNode) bookmarks.elementAt(index);
                dataOutput.writeByte(branch.kind);
                // writeUTF throws on a null string or on text longer than 65535 encoded bytes. The
                // catch below then skips saveHistory, so nothing from this block is stored.
                dataOutput.writeUTF(branch.title);
                dataOutput.writeUTF(branch.url);
            }
            dataOutput.writeInt(bookmarkCount);
            dataOutput.writeByte(friendNames.size());
            for (int index = 0; index < friendNames.size(); index++) {
                dataOutput.writeUTF((String) friendNames.elementAt(index));
            }
            dataOutput.writeByte(historyUrls.size());
            for (int index = 0; index < historyUrls.size(); index++) {
                dataOutput.writeUTF((String) historyUrls.elementAt(index));
            }
            dataOutput.writeByte(layoutMode);
            dataOutput.writeUTF(FileBrowser.savedPath);
            dataOutput.writeUTF(Config.downloadPath);
            PageFetcher.saveStats(dataOutput);
            // Stored only after every field has been written, so a partial record is never saved.
            RecordSettings.saveHistory(byteArrayOutput_1.toByteArray());

        } catch (Exception ex) {
        } finally {
            try {
                dataOutput.close();
                byteArrayOutput_1.close();
            } catch (Exception e) {
            }
        }
        if (homeTab != null) {
            final PageCanvas historyTab = homeTab;

            ((Config) historyTab.delegate).stopLoading();
            try {
                Thread.sleep(500l);
            } catch (Exception e) {
            }

            final Vector historyItems = ((Config) historyTab.delegate).historyItems;
            Config.storeHistory(historyItems);

        }
        // The history store is committed before options and prefs are written.
        RecordSettings.commit();
        RecordSettings.saveOptions();
        RecordSettings.savePrefs();
    }
}
