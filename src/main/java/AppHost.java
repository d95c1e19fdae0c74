import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    private Vector tabs = new Vector(4);
    public PageCanvas activeView = null;
    public boolean active = false;
    private PageCanvas homeTab = null;
    private int currentIndex = -1;
    public Font titleFont;
    public Font smallFont;

    public byte barPosition;

    public byte layoutMode;

    private byte mode;
    public int[] colors;
    public static int backgroundColor = 0xF8F8FF;
    private boolean busy2;
    public String currentUrl;
    public TreeMenu menu;
    private Vector pageList;
    private Hashtable attributes;
    private static Page cachedPage = null;
    private static Vector friendNames = new Vector(6);
    private String currentPageName;
    private static boolean exitRequested = false;
    private Hashtable cacheEntries;
    public long timestamp;
    Command2 cancelCommandHolder;
    Command2 cmdSave;
    Command2 cmdCancel;
    private static byte[] formData = null;
    private static RenderWorker fontCache;
    private int pendingIndex;
    private int scrollPos;
    private long lastUpdate;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int contentWidth = 0;
    public static int clipHeight = 0;
    public static int pageWidth = 0;
    public static int pageHeight = 0;
    public static byte iconSlot = 0;
    public static int tabBarHeight = 0;
    private static int clearCounter = 0;
    public static int bodyTop = 0;
    public static int lineHeight = 0;
    public static int marginLeft = 0;
    public static int iconX = 0;
    public static int contentRight = 0;
    public static int bottomEdge = 0;

    public static short deviceFeatures = 0;

    private final boolean loadSideBar(Hashtable hashtable) {
        if ((hashtable == null) || (hashtable.isEmpty()))
            return false;
        // A sidebar that already has more than two entries is kept as it is and not rebuilt.
        if ((pageList != null) && (pageList.size() > 2))
            return true;
        TreeNode treenode = null;
        boolean flag = false;
        byte iconWidth = 0;
        int offset = 0;
        treenode = (TreeNode) hashtable.get("sl_side_bar");
        if (treenode != null) {
            byte data[] = null;
            if ((data = (byte[]) (byte[]) treenode.data) != null) {
                if (pageList != null) {
                    pageList.removeAllElements();
                } else {
                    pageList = new Vector();
                }
                clearSegments();
                // skip the two-byte header, then read the entry count and the entry lengths
                offset += 2;
                if (data.length - offset < 2)
                    return false;
                int count = AppUtils.readShort(data, offset);
                offset += 2;
                // Each length takes four bytes, so the count is capped by what is left. For
                // example, 10 remaining bytes allow at most 2 entries, and a negative count is
                // rejected.
                if ((count < 0) || (count > (data.length - offset) / 4))
                    return false;
                int lengths[] = new int[count];
                for (int index = 0; index < count; index++) {
                    lengths[index] = AppUtils.readInt(data, offset);
                    offset += 4;
                }

                for (int index = 0; index < count; index++)
                    try {
                        // The first length that is negative or runs past the end stops the loop.
                        // Entries already added stay in pageList and the method still returns
                        // true.
                        if ((lengths[index] < 0) || (lengths[index] > data.length - offset))
                            break;
                        Object fields[] = PageLoader.decodeFields(data, offset);
                        // The offset moves by the declared length, not by what decodeFields
                        // consumed.
                        offset += lengths[index];
                        if (fields != null) {
                            byte imageData[] = (byte[]) (byte[]) fields[2];
                            Image image = null;
                            try {
                                image = Image.createImage(imageData, 0, imageData.length);
                            } catch (Exception e) {
                                // If the icon bytes do not decode, the bundled "l.png" is shown
                                // instead.
                                image = AppUtils.loadImage("l.png");
                            }
                            if (index == 0)
                                iconWidth = iconSlot = (byte) (image.getWidth() + 4);
                            String s;
                            Page page;
                            (page = new Page(contentWidth - iconWidth, clipHeight)).setSize(iconWidth, 0);
                            page.layoutType = 2;
                            int separator;
                            // The cache key is the text after the last colon: "ext:lp:lp_favor"
                            // gives "lp_favor", and a name with no colon is used whole.
                            String key = (s = (String) fields[1]).substring((separator = s.lastIndexOf(':')) == -1 ? 0
                                    : separator + 1, s.length());
                            Object obj = getCacheValue(key);
                            if ("lp_navi".equals(key)) {
                                // formData keeps its own copy of the navigation bytes and is
                                // copied again only when the length changes.
                                if ((formData == null)
                                        || (formData.length != ((byte[]) (byte[]) obj).length)) {
                                    formData = null;
                                    formData = new byte[((byte[]) (byte[]) obj).length];
                                    System.arraycopy(obj, 0, formData, 0, formData.length);
                                }
                            }
                            if (obj != null)
                                loadPageData(page, (byte[]) (byte[]) obj);
                            // Each sidebar entry is {full name, icon, page}. reloadFavorites and
                            // bindPage read slots 0 and 2 by position.
                            Object entry[] = {
                                    s, image, page
                            };
                            pageList.addElement(entry);
                        }
                    } catch (Exception e) {
                    }

                flag = true;
            }
        }
        return flag;
    }

    private final boolean loadPageData(Page page, byte data[]) {
        try {
            if (data != null) {
                ByteArrayInputStream bytearrayinputstream = null;
                DataInputStream datainputstream = null;
                CountingInputStream countinginputstream = null;
                byte bytes[];
                // The first 10 bytes of the stored blob are skipped. Both readers wrap the same
                // byte stream, so they share one read position.
                bytearrayinputstream = new ByteArrayInputStream(
                        bytes = data, 10, ((byte[]) (byte[]) bytes).length - 10);
                datainputstream = new DataInputStream(bytearrayinputstream);
                countinginputstream = new CountingInputStream(bytearrayinputstream);
                PageLoader pageloader = null;

                pageloader = new PageLoader(this, getSelectedTab(), page,
                        datainputstream, countinginputstream);
                pageloader.processStream(false);
                pageloader.cancel();
                countinginputstream.close();
                datainputstream.close();
                bytearrayinputstream.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private final boolean readCache(Hashtable hashtable, boolean flag) {
        // Record layout, matching writeCache: long timestamp, short count, then per entry a UTF
        // name, a UTF text, an int length and that many bytes.
        if (hashtable == null)
            return false;
        boolean loaded = false;
        byte bytes[] = null;
        if ((bytes = RecordSettings.loadCdDownloads()) != null) {
            ByteArrayInputStream bytearrayinputstream = null;
            DataInputStream datainputstream = null;
            bytearrayinputstream = new ByteArrayInputStream(bytes);
            datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                // Only when flag is set does the stored timestamp replace the current one.
                // Otherwise it is read and discarded to reach the count.
                if (flag) {
                    timestamp = datainputstream.readLong();
                } else {
                    datainputstream.readLong();
                }
                short count = datainputstream.readShort();
                for (int i = 0; i < count; i++) {
                    TreeNode treenode;
                    (treenode = new TreeNode()).name = datainputstream.readUTF();
                    treenode.text = datainputstream.readUTF();
                    int length = datainputstream.readInt();
                    // A length larger than the bytes left ends reading at that record. Entries
                    // read before it stay in the table.
                    if ((length < 0) || (length > datainputstream.available()))
                        break;
                    byte value[] = new byte[length];
                    datainputstream.readFully(value);
                    treenode.data = value;
                    hashtable.put(treenode.name, treenode);
                    loaded = true;
                }
                datainputstream.close();
                bytearrayinputstream.close();
            } catch (Exception e) {
                try {
                    datainputstream.close();
                    bytearrayinputstream.close();
                } catch (Exception ignored) {
                }
            }
        }
        // True only if at least one entry was read.
        return loaded;
    }

    private final void writeCache(Hashtable hashtable) {
        // An empty table writes nothing, so the previously saved record is left untouched.
        if ((hashtable == null) || (hashtable.isEmpty()))
            return;
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        bytearrayoutputstream = new ByteArrayOutputStream();
        dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        int i = hashtable.size();
        try {
            dataoutputstream.writeLong(timestamp);
            // The count is written as a short, the width readCache expects.
            dataoutputstream.writeShort(i);
            for (Enumeration enumeration = hashtable.elements(); enumeration.hasMoreElements();) {
                TreeNode treenode = (TreeNode) enumeration.nextElement();
                dataoutputstream.writeUTF(treenode.name);
                dataoutputstream.writeUTF(treenode.text);
                byte value[] = null;
                // Data that is not a byte array is stored as zero length, so it reads back as an
                // empty array.
                if ((treenode.data != null) && (treenode.data instanceof byte[]))
                    value = (byte[]) (byte[]) treenode.data;
                else
                    value = new byte[0];
                dataoutputstream.writeInt(value.length);
                dataoutputstream.write(value, 0, value.length);

            }

            byte bytes[];
            RecordSettings.saveCdDownloads(bytes = bytearrayoutputstream.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                dataoutputstream.close();
                bytearrayoutputstream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private Object getCacheValue(String s) {
        TreeNode treenode;
        if ((treenode = getCacheEntry(s)) == null)
            return null;
        return treenode.data;
    }

    public final String getCacheText(String s) {
        TreeNode treenode;
        if ((treenode = getCacheEntry(s)) == null)
            return null;
        return treenode.text;
    }

    private final TreeNode getCacheEntry(String s) {
        Object obj = null;
        if (cacheEntries == null)
            return null;
        if ((obj = cacheEntries.get(s)) == null)
            return null;
        TreeNode treenode;
        return treenode = (TreeNode) obj;
    }

    public final boolean setCacheValue(String key, String value) {
        if ((key == null) || (value == null))
            return false;
        // The result says whether the value differs from the stored text.
        boolean flag = !value.equals(getCacheText(key));
        // a zero value removes the entry
        if (AppUtils.parseHexOrInt("0x" + value) == 0) {
            Object obj = null;
            if ((cacheEntries != null) && ((obj = cacheEntries.remove(key)) != null)) {
                TreeNode treenode = (TreeNode) obj;
            }
            flag = false;
        }
        return flag;
    }

    public final TreeNode putCacheEntry(String name, String text) {
        // Returns null until cacheEntries exists.
        if (cacheEntries == null)
            return null;
        TreeNode treenode = null;
        // An existing node is reused, so its data survives and only its name and text are
        // replaced.
        if (cacheEntries.get(name) != null) {
            treenode = (TreeNode) cacheEntries.get(name);
        } else {
            treenode = new TreeNode();
            cacheEntries.put(name, treenode);
        }
        treenode.name = name;
        treenode.text = text;
        return treenode;
    }

    public final Page createStartPage() {
        Page page;
        (page = new Page()).layoutType = 2;
        page.viewMode = 1;
        page.setName("ext:startpage");
        page.sinks = pageList;
        return page;
    }

    public final void reloadFavorites() {
        int size = pageList.size();
        Object entry[] = null;
        for (int i = 0; i < size; i++) {
            // Only the first "ext:lp:lp_favor" entry is restored. Its page listener is assumed to
            // be a BookmarkMenu.
            if (!"ext:lp:lp_favor".equals((String) (entry = (Object[]) (Object[]) pageList.elementAt(i))[0]))
                continue;
            Page page = (Page) entry[2];
            if (page == null)
                continue;
            if (page.listener != null) {
                BookmarkMenu bookmarkmenu = (BookmarkMenu) page.listener;
                bookmarkmenu.restore();
                bookmarkmenu.goRoot();
            }
            break;
        }

    }

    /**
     * Returns the sidebar index of the entry named s, or -1. The page is given the same
     * icon-offset size that loadSideBar uses.
     */
    public final int bindPage(String s, Page page) {
        int i = -1;
        int j = 0;
        int k = pageList.size();
        Object entry[] = null;
        for (int l = 0; l < k; l++) {
            if (!s.equals((String) (entry = (Object[]) (Object[]) pageList.elementAt(j))[0])) {
                j++;
                continue;
            }
            i = j;
            page.sizeRaw = (new short[] {
                    (short) (contentWidth - iconSlot), (short) clipHeight
            });
            page.size = (new short[] {
                    iconSlot, 0
            });
            // A different page bound here before is reset before it is replaced.
            if ((entry[2] != null) && (page != entry[2])) {
                Page oldPage = (Page) entry[2];
                oldPage.reset(false);
                entry[2] = null;
            }
            entry[2] = page;
            break;
        }

        return i;
    }

    private static void addMenuItems(TreeMenu treeMenu, int items[]) {
        if (treeMenu == null)
            return;
        String labels[] = WebClient.menuTexts;
        String shared = labels[23];
        String suffix = labels[30];
        for (int i = 0; i < items.length; i++)
            switch (items[i]) {
                case 47:
                    treeMenu.addNode(labels[42], (byte) 47, null);
                    break;

                case 24:
                    treeMenu.addNode(labels[58] + shared, (byte) 24, null);
                    break;

                case 33:
                    treeMenu.addNode(WebClient.miscLabels[42], (byte) 33, null);
                    break;

                // This id builds a parent node with id -1 and two children with ids 21 and 22. Ids
                // with no case are ignored.
                case 21:
                    TreeNode treenode = treeMenu.addNode(shared + labels[52], (byte) -1, null);
                    treeMenu.addNode(labels[24], (byte) 21, treenode);
                    treeMenu.addNode(labels[25], (byte) 22, treenode);
                    break;

                case 23:
                    treeMenu.addNode(labels[26], (byte) 23, null);
                    break;

                case 5:
                    treeMenu.addNode(labels[8], (byte) 5, null);
                    break;

                case 30:
                    treeMenu.addNode(labels[35], (byte) 30, null);
                    break;

                case 13:
                    treeMenu.addNode(labels[31], (byte) 13, null);
                    break;

                case 36:
                    treeMenu.addNode(labels[47], (byte) 36, null);
                    break;

                case 61:
                    treeMenu.addNode(labels[57], (byte) 61, null);
                    break;

                case 28:
                    treeMenu.addNode(labels[28] + suffix, (byte) 28, null);
                    break;

                case 29:
                    treeMenu.addNode(labels[29] + suffix, (byte) 29, null);
                    break;
            }

    }

    private final void initResources() {
        titleFont = AppUtils.mainFont;
        smallFont = AppUtils.smallFont;
        mode = RecordSettings.bookmarkMode;
        colors = AppUtils.colorThemes[mode];
        backgroundColor = colors[18];
        // barPosition is 0 when scripts are off, otherwise 1 or 2 depending on the deviceFeatures
        // check.
        barPosition = (byte) (RecordSettings.scriptsEnabled ? AppUtils.hasBits(
                deviceFeatures, 1) ? 1 : 2 : 0);
        if (hasFileStore())
            FileStore2.prepare(RecordSettings.lastTabIndex);
    }

    /**
     * Uses the fonts from initResources and layoutMode, so both must be set before this runs.
     */
    private void layoutScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int i = titleFont.getHeight();
        int j = smallFont.getHeight();
        // The title bar is the font height plus 2, the status bar the small font plus 4. Below 150
        // px of height each gets one more pixel: fonts 16 and 12 give 18 and 16, or 19 and 17.
        int k = i + 2;
        int l = j + 2 + 2;
        if (screenHeight < 150) {
            l++;
            k++;
        }
        // The status bar is shown only when it is enabled and more than one tab is open.
        busy2 = (RecordSettings.showStatusBar && tabs.size() > 1);
        pageWidth = 0;
        if (barPosition == 0) {
            bodyTop = screenHeight - k;
            clearCounter = k;
            tabBarHeight = k;
            if (busy2)
                pageHeight = clearCounter = k + l;
            else
                pageHeight = k;
            // With height 320, k 18, l 16 and the status bar shown, bodyTop is 302, pageHeight 34
            // and clipHeight 268.
            clipHeight = bodyTop - pageHeight;
        } else if (barPosition == 1) {
            tabBarHeight = 0;
            clearCounter = 0;
            bodyTop = screenHeight - l;
            if (busy2)
                pageHeight = clearCounter = l;
            else
                clearCounter = pageHeight = 0;
            clipHeight = bodyTop - pageHeight;
        } else if (barPosition == 2) {
            tabBarHeight = 0;
            clearCounter = 0;
            bodyTop = screenHeight;
            pageHeight = clearCounter = 0;
            clipHeight = bodyTop - pageHeight;
        }
        contentWidth = screenWidth - layoutMode;
        // Subtraction binds tighter than the shift. Width 240 gives contentRight 180 and iconX 30.
        // Height 320 gives bottomEdge 240, lineHeight 40 and marginLeft 40 plus the small font
        // height.
        contentRight = screenWidth - (screenWidth >> 2);
        bottomEdge = screenHeight - (screenHeight >> 2);
        iconX = screenWidth - contentRight >> 1;
        marginLeft = (lineHeight = screenHeight - bottomEdge >> 1) + j;
    }

    private static void updateMetrics() {
        // Widths from 200 to 239 and heights from 200 to 319 leave the current values unchanged.
        if (screenWidth < 200) {
            TypesetEngine.margin = 2;
            TypesetEngine.itemSpacing = 1;
        } else if (screenWidth >= 240) {
            TypesetEngine.margin = 4;
            TypesetEngine.itemSpacing = 3;
        }
        if (screenHeight < 200) {
            TypesetEngine.gapHeight = 2;
            Choice.layoutFlag = 1;
            return;
        }
        if (screenHeight >= 320)
            TypesetEngine.gapHeight = 4;
    }

    public final void addNewTab() {
        insertTab(false, null, (byte) -1, (byte) 0);
    }

    public final void insertTab(boolean flag, String s, byte linkType, byte openMode) {
        int i;
        // At most 14 tabs are allowed. A trailing home tab is not counted while other tabs exist.
        if ((tabs != null)
                && ((i = (tabs.size() - ((tabs.size() > 1) && tabs.elementAt(
                        tabs.size() - 1).equals(homeTab) ? 1 : 0))) >= 14)) {
            String message = WebClient.miscLabels[72] + 14;
            getSelectedTab().showText(new String[] {
                    message
            }, 1);
            return;
        }
        // The new tab goes right after the current one. Only openMode 0 moves the selection to it,
        // and j then equals the new currentIndex.
        int j = currentIndex + 1;
        if (openMode == 0)
            currentIndex++;
        PageCanvas tab = new PageCanvas(this);
        if (flag)
            tab.addPage(cachedPage);
        else
            tab.addPage(createStartPage());
        tabs.insertElementAt(tab, j);
        tab.setCommands(tab.getLeftCommand(), tab.getRightCommand());
        if (flag)
            attachTab(tab, s, null, linkType, null);
    }

    private void openTab(byte openMode) {
        Object target[] = null;
        PageCanvas tab;
        if ((tab = currentTab()) == null)
            return;
        Page page;
        if ((page = tab.getFocusedItem()) == null)
            return;
        short index;
        // Only a focused item inside the page's capacity and of kind 4 can be opened in a tab.
        if ((index = page.lastIndex) < 0
                || index > (page.capacity - 1))
            return;
        byte kind = page.pageFlags[index];
        byte visited = page.pageFlags2[index];
        if (kind != 4)
            return;
        // An item not yet visited is marked with this colour before it opens.
        if (visited == 0)
            PageCanvas.writeAttribute(page, page.lastIndex, 0xd02090);
        target = tab.readLabel(page);
        insertTab(true, (String) target[0], ((Byte) target[1]).byteValue(),
                openMode);
    }

    private boolean closeTab(int i) {
        boolean flag = false;
        // The last remaining tab is never closed. Any failure returns false.
        if (tabs.size() <= 1)
            return false;
        try {
            PageCanvas tab;
            if ((tab = (PageCanvas) tabs.elementAt(i)) == homeTab)
                removeHomeTab(false);
            else {
                tab.dispose();
                tabs.removeElementAt(i);
            }
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }

    private void closeOtherTabs() {
        if (tabs.size() <= 1)
            return;
        // Tabs are closed from the end so removals do not shift indices still to be visited.
        for (int i = tabs.size() - 1; i >= 0; i--)
            if (i != currentIndex)
                closeTab(i);

        // Removing tabs before the current one moves it down, so the index is clamped.
        if (currentIndex >= tabs.size())
            currentIndex = tabs.size() - 1;
    }

    public final PageCanvas currentTab() {
        boolean flag = false;
        // An active overlay view is disposed first and its page flagged with bit 2. The nested
        // call then sees no overlay and returns the selected tab.
        if (active) {
            active = false;
            activeView.dispose();
            activeView = null;
            flag = true;
        }
        if (flag) {
            try {
                currentTab().getFocusedItem().state |= 2;
            } catch (Exception e) {
            }
        }
        if ((activeView != null) && !active)
            return activeView;
        else
            return getSelectedTab();
    }

    public final PageCanvas getSelectedTab() {
        // -1 means no tab is selected.
        if (currentIndex == -1 || tabs == null)
            return null;
        Object obj;
        if ((obj = tabs.elementAt(currentIndex)) != null)
            return (PageCanvas) obj;
        else
            return null;
    }

    private void switchTab(byte step) {
        int i;
        // Stepping past either end wraps around.
        if ((i = currentIndex + step) < 0)
            i = tabs.size() - 1;
        if (i > tabs.size() - 1)
            i = 0;
        currentTab().clearFocus();
        currentIndex = i;
    }

    private final void saveSearch(String s, Displayable displayable) {
        if (AppUtils.isEmpty(s)) {
            showMessage(WebClient.miscLabels[33], displayable);
            return;
        }
        // The length limit counts bytes in the default encoding, not characters.
        if (s.getBytes().length > 2048) {
            showMessage(WebClient.miscLabels[33], displayable);
            return;
        }
        // At most 10 entries are kept, newest first. The oldest is dropped from the end.
        if (friendNames.size() >= 10)
            friendNames.removeElementAt(friendNames.size() - 1);
        friendNames.insertElementAt(s, 0);
        showMessage(WebClient.miscLabels[48], displayable);
    }

    static void notifyWorker() {
        // Platform type 0 runs no render worker.
        if (AppUtils.platformType == 0)
            return;
        if ((fontCache == null) || (fontCache.pending == null)
                || (fontCache.pending.size() == 0)) {
            return;
        } else {
            // notify must be called while holding the lock's monitor, otherwise it throws
            // IllegalMonitorStateException.
            synchronized (fontCache.lock) {
                fontCache.lock.notify();
            }
            return;
        }
    }

    public final void queueLoad(Page page, int i) {
        if (AppUtils.platformType == 0)
            return;
        // A worker whose thread has ended is replaced by a new one before queuing.
        if ((fontCache == null) || !fontCache.isAlive()) {
            fontCache = new RenderWorker(this);
            fontCache.start();
        }
        // Queue entries are {Integer, Page}.
        fontCache.pending.addElement(new Object[] {
                new Integer(i), page
        });
    }

}
