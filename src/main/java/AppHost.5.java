import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;

public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    public Display	display = null;

    private Vector	tabs = new Vector(4);
    public PageCanvas	activeView = null;
    private PageCanvas	homeTab = null;

    private byte historyMode = -1;
    private KeyMenuCanvas pageCanvas = new KeyMenuCanvas();
    public Font titleFont;
    public byte layoutMode;
    private byte mode;

    public String	currentUrl;

    private Hashtable attributes;
    private static Page cachedPage = null;
 
    private static Vector friendNames = new Vector(6);
    private static Vector historyUrls = new Vector(6);

    private Hashtable valueTable;
    public Image[] icons;
    Command2 primaryItemCommand;
    Command2 secondaryItemCommand;
    private Command openCommand2;
    private Command extraCommand;
    private Command exitCommand;
    Command clearCommand;
    Command clearCommand2;
    Command openCommand;
    private Command editCommand;
    Command backCommand;
    private Command cancelCommand;
    public byte viewState;
    private int counter;
  
    private long lastUpdate;

    private int itemCount;
    private int currentMode;

    private final void showPhoneInput(String phone) {
        TextBox dlg;

        // Constraint 3 is TextField.PHONENUMBER, with input capped at 512 characters.
        dlg = new TextBox("PHONE NUMBER", phone, 512, 3);
        dlg.addCommand(new Command2(WebClient.menuTexts[50], (short) 800));
        dlg.addCommand(backCommand);
        dlg.setCommandListener(this);
        display.setCurrent(dlg);
    }

    private final void showHistoryList() {
        ChoiceList list;
        int i;

        if (historyUrls.size() == 0) {
            showMessage(WebClient.miscLabels[52], (Displayable) null);
            return;
        }

        list = new ChoiceList(this, "", "", 3);

        for (i = 0; i < historyUrls.size(); i++) {
            list.append((String) historyUrls.elementAt(i), null);
        }

        // The list is never empty here, so preselecting index 0 is always valid.
        list.setSelectedIndex(0, true);
        list.addCommand(new Command2(WebClient.miscLabels[36], (short) 700, 4, 1));
        list.addCommand(new Command2(WebClient.miscLabels[40], (short) 603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showFriendList(int mode) {
        ChoiceList list;
        int i;

        if (friendNames.size() == 0) {
            showMessage(WebClient.miscLabels[34], (Displayable) null);
            return;
        }

        list = new ChoiceList(this, "", WebClient.miscLabels[35], 3);

        for (i = 0; i < friendNames.size(); i++) {
            list.append((String) friendNames.elementAt(i), null);
        }

        list.setSelectedIndex(0, true);

        // Mode 0 adds commands 600 and 603. Other modes replace 603 with the shared back command.
        if (mode == 0) {
            list.addCommand(new Command2(WebClient.miscLabels[36], (short) 600, 4, 1));
        }

        list.addCommand(new Command2(WebClient.miscLabels[69], (short) 604, 4, 3));
        list.addCommand(new Command2(WebClient.miscLabels[38], (short) 601, 4, 2));
        list.addCommand(new Command2(WebClient.miscLabels[39], (short) 602, 4, 4));

        if (mode == 0) {
            list.addCommand(new Command2(WebClient.miscLabels[40], (short) 603, 3, 5));
        } else {
            list.addCommand(backCommand);
        }

        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Nothing starts when the current tab is the active view, or when the page has no binding.
     */
    final void startFetch(Page page) {
        PageFetcher fetcher;
        PageCanvas view;

        if ((view = currentTab()) == activeView) {
            return;
        }

        if (page != null && page.binding != null) {
            // loadMode 1 replays the full stored request; otherwise only binding.type is fetched,
            // as a plain request.
            if (page.loadMode == 1) {
                fetcher = new PageFetcher(this, view, page, page.binding.url, page.binding.method, page.binding.postData, page.binding.enc, page.binding.ctype, page.binding.ext, page.binding.ext2, page.binding.flags, null);
            } else {
                fetcher = new PageFetcher(this, view, page, page.binding.type, (byte) 0,
                                          null, null, null, null,
                                          null, page.binding.flags, null);
            }

            view.setAnimator(fetcher);
            fetcher.start();
        }
    }

    private final void refreshActiveTab() {
        startFetch(currentTab().getFocusedItem());
    }

    // Every tab except the home tab is reset; the bit tests run on the constant 1.
    private final void refreshTabFlags(int mask) {
        PageCanvas view;
        int i;
        int count = tabs.size();
        for (i = 0; i < count; i++) {
            view = (PageCanvas) tabs.elementAt(i);
            if (view != homeTab) {
                if (AppUtils.hasBits(1, 1)) {
                    view.removeAll();
                }
                if (AppUtils.hasBits(1, 2)) {
                    view.clearItemMap();
                }
                if (AppUtils.hasBits(1, 4)) {
                    view.selectAll();
                }
            }
        }
    }

    private final void showUrlInput(String text) {
        TextBox dlg;

        if (AppUtils.isEmpty(text)) {
            text = "";
        }

        // Constraint 4 is TextField.URL, with input capped at 2048 characters.
        dlg = new TextBox("URL", text, 2048, 4);
        dlg.addCommand(openCommand2);

        if (isOptionSixtyFourClear()) {
            dlg.addCommand(editCommand);
        } else {
            dlg.addCommand(openCommand);
        }

        dlg.addCommand(clearCommand2);
        dlg.addCommand(exitCommand);
        dlg.addCommand(clearCommand);

        if (isOptionSixtyFourClear()) {
            dlg.addCommand(cancelCommand);
        } else {
            dlg.addCommand(backCommand);
        }

        dlg.setCommandListener(this);
        display.setCurrent(dlg);
    }

    public final void toggleScripts() {
        // The flag is flipped first so that both saves store the new value.
        RecordSettings.scriptsEnabled = !RecordSettings.scriptsEnabled;
        RecordSettings.saveOptions();
        saveSettings();
        refreshState();
    }

    public final void openUrl(String url) {
        openPage(url, null, 0);
    }

    public final void openPage(String url, Page link, int mode) {
        navigateTo(getSelectedTab(), url, link, mode, null);
    }

    public final void navigateTo(PageCanvas view, String url, Page link, int mode, Object extra) {
        navigateTo(view, url, link, mode, extra, 0, -1);
    }

    /**
     * Mode -1 forces WAP detection on the URL and mode -2 skips the "ext:" hook; both then
     * continue as mode 0. Transition 2 marks a nested load started by selectEntry.
     */
    public final void navigateTo(PageCanvas view, String url, Page link, int mode, Object extra,
                                 int transition, int entryIndex) {
        PageFetcher fetcher = null;
   
        ensureMemory(0, 1);
        boolean force = false;
        boolean skipHook = false;

        if (mode == -1) {
            force = true;
            mode = 0;
        }

        if (mode == -2) {
            skipHook = true;
            mode = 0;
        }

        if ("img".equals(url)) {
            return;
        }

        // Phone links open the number dialog instead of loading a page
        if (url != null) {
            String number = null;
            if (url.startsWith("tel:")) {
                number = url.substring(4);
            } else if (url.startsWith("ext:tel/")) {
                number = url.substring(8);
            } else if (url.startsWith("wtai://wp/mc;")) {
                number = url.substring(13);
            }
            if (number != null) {
                showPhoneInput(number);
                return;
            }
        }

        if (url != null && url.startsWith("ext:") && !skipHook) {
            handleLink(url, null, view);
            return;
        }

        PageCanvas source = (view != null) ? view : getSelectedTab();

        // The home tab and the active view are never used as the load target; the first tab takes
        // their place.
        if (source == homeTab || source == activeView) {
            source = (PageCanvas) tabs.elementAt(0);
        }

        if (source == null) {
            return;
        }

        // An in-page anchor jump is tried unless this is a mode 1 load and the focused page has
        // submitType 0.
        if (mode != 1 || source.getFocusedItem().submitType != 0) {
            if (jumpToAnchor(url, view)) {
                return;
            }
        }

        Page origin = source.getFocusedItem();

        String originRef = origin.name;

        source.setMode((byte) 0);

        Page dest = new Page();

        // State bit 1 marks a page loaded by selectEntry. It stops selectEntry from navigating
        // again from that page, so nested loads do not recurse.
        if (transition == 2) {
            dest.state |= 1;
        }

        // Modes 2 and 4 act as 0 from here on, so opts only ever starts as 0, 1 or 3.
        if (mode == 2 || mode == 4) {
            mode = 0;
        }

        byte opts = (byte) mode;

        // opts becomes 1 for mode 1, or for a forced load of a WAP URL.
        if ((force && url != null && AppUtils.isWapUrl(url)) || opts == 1) {
            opts = 1;
            dest.loadMode = 1;
        }

        // This runs after the mode 1 check, so with cookies disabled opts and loadMode are always
        // 0.
        if (!RecordSettings.cookiesEnabled) {
            opts = 0;
            dest.loadMode = 0;
        }

        if (transition == 2) {
            // The key has the same "name#index" form that tryCachedNavigation looks up. For
            // example, page "home" and entry 3 give "home#3".
            view.addItem(dest, new StringBuffer().append(origin.name).append('#').append(entryIndex).toString());
        }

        // A nested selectEntry load (transition 2) never reads the cache; it only stores its
        // result there.
        if (transition != 2 && opts == 1 && tryCachedNavigation(url, origin.name, origin.lastIndex, source)) {
            return;
        }

        if (url != null && url.startsWith("t:") && url.startsWith("t:slp:")) {
            // For "t:slp:" URLs, extra must be a Page; it replaces the origin.
            if (extra != origin) {
                origin = (Page) extra;
            }
        }

        // "u:" URLs are command requests with fixed key/value pairs. For "u:zi", "u:sf" and
        // "u:udw", extra must be a String[2][]: keys in [0], values in [1]. Any other "u:" URL
        // sends null keys and values.
        if (url != null && url.startsWith("u:")) {
            String[] keys = null;
            String[] vals = null;

            if (url.equals("u:bsc")) {
                keys = new String[] { "command" };
                vals = new String[] { "sync_favo" };
            } else if (url.equals("u:bsd")) {
                keys = new String[] { "command" };
                vals = new String[] { "downloadFavo" };
            } else if (url.equals("u:bsu")) {
                keys = new String[] { "command", "favoData" };
                vals = new String[] { "uploadFavo", BookmarkMenu.exportBookmarks() };
            } else if (url.equals("u:cc")) {
                keys = new String[] { "command" };
                vals = new String[] { "delck" };
            } else if (url.equals("u:zi") || url.equals("u:sf") || url.equals("u:udw")) {
                if (url.equals("u:zi")) {
                    dest.submitType = -9;
                }
                String[][] paramSets = (String[][]) extra;
                keys = paramSets[0];
                vals = paramSets[1];
            }

            fetcher = new PageFetcher(this, source, dest, null, (byte) 0,
                                      keys, vals, null, null,
                                      new String[] { originRef, "", "" }, opts, origin);
        } else if (url != null && link == null) {
            String[][] clickParams = new String[2][];
            if (mode == 0 && origin != null) {
                AppUtils.fillFormParams(clickParams, origin);
            }

            // '$' marks variables to substitute from the page's values
            if (origin != null && AppUtils.isActionKey(origin.submitType) && url.indexOf(36) != -1) {
                url = AppUtils.substituteVars(url, AppUtils.buildValueMap(origin, null, 1, -2));
            }

            fetcher = new PageFetcher(this, source, dest, url, (byte) 0,
                                      null, null, clickParams[0], clickParams[1],
                                      new String[] { originRef, "", "" }, opts, origin, transition);
        } else if (link != null) {
            // pageRefs maps the focused index to a listener; that choice's nextIndex, or -1 for
            // none, points to the action choice.
            int focusedIdx = link.lastIndex;
            int listenerId = link.pageRefs[focusedIdx];
            Choice choice = (Choice) link.listeners.elementAt(listenerId);
            int nextIndex = choice.nextIndex;
            Choice actionChoice = null;

            if (nextIndex != -1) {
                actionChoice = (Choice) link.listeners.elementAt(nextIndex);
            }

            try {
                String linkTarget = null;
                String linkEnctype = null;
                String linkMethod = null;

                if (actionChoice != null) {
                    // The action choice holds UTF-8 bytes for target, enctype and method at slots
                    // 0, 1 and 2.
                    byte[] b0 = (byte[]) actionChoice.values.elementAt(0);
                    byte[] b1 = (byte[]) actionChoice.values.elementAt(1);
                    byte[] b2 = (byte[]) actionChoice.values.elementAt(2);

                    linkTarget = AppUtils.decodeUtf8(b0);
                    linkEnctype = AppUtils.decodeUtf8(b1);
                    linkMethod = AppUtils.decodeUtf8(b2);
                }

                if (actionChoice != null && linkTarget != null && linkTarget.startsWith("ext:")) {
                    handleLink(linkTarget, link, null);
                    return;
                }

                if (AppUtils.notEmpty(linkTarget)) {
                    // A target starting with '$' is replaced by its variable name joined with the
                    // action key.
                    if ((linkTarget = linkTarget.trim()).length() > 0
                            && linkTarget.charAt(0) == '$') {
                        String var = AppUtils.extractVarName(linkTarget);
                        linkTarget = AppUtils.concat4(var, actionChoice.key, null, null);
                    }
                }

                byte btnType = (byte) (actionChoice != null ? actionChoice.flags[0] : 0);

                String[][] actionParams = new String[2][];
                String[][] formParams = new String[2][];
                // The Config is built before params are filled. It becomes the fetcher callback
                // only if needsCallback() says so.
                Config lastConfig = new Config(this, link);

                if (mode == 0) {
                    AppUtils.fillClickParams(actionParams, link);
                    AppUtils.fillFormParams(formParams, link);

                    if (AppUtils.isActionKey(link.submitType)) {
                        AppUtils.substituteParams(actionParams, formParams);
                    }
                } else if (mode == 1) {
                    // Multipart forms send submit params only. Other mode 1 posts send all params,
                    // and a '#' in the target rebuilds dest.tags first.
                    if (link.submitType == 1024 || "multipart/form-data".equals(linkEnctype)) {
                        AppUtils.fillSubmitParams(actionParams, link);
                    } else {
                        if (linkTarget != null && linkTarget.indexOf(35) != -1 && actionChoice != null) {
                            if (dest.tags != null) {
                                dest.tags.clear();
                                dest.tags = null;
                            }
                            dest.tags = AppUtils.buildValueMap(link, actionChoice.key, 1, nextIndex);
                        }

                        AppUtils.fillAllParams(actionParams, link);
                    }
                }

                fetcher = new PageFetcher(this, source, dest, linkTarget, btnType,
                                          actionParams[0], actionParams[1],
                                          formParams[0], formParams[1],
                                          new String[] { link.name, linkEnctype, linkMethod },
                                          opts, origin, transition);

                if (lastConfig.needsCallback()) {
                    fetcher.callback = lastConfig;
                }
            } catch (Exception e) {
            }
        }

        // A failure above leaves fetcher null, because the exception is ignored, so no load
        // starts.
        if (fetcher == null) {
            return;
        }

        source.setAnimator(fetcher);
        fetcher.start();
    }

    /**
     * Returns true only when a cached page was found and shown. Errors are ignored, so true can
     * still come back if selecting its entry fails.
     */
    private final boolean tryCachedNavigation(String key, String pageName, int entryIdx, PageCanvas view) {
        if (RecordSettings.cacheEnabled == 0) {
            return false;
        }

        boolean loaded = false;

        String cacheKey = new StringBuffer().append(pageName).append('#').append(entryIdx).toString();

        try {
            Page cached = view.removeItem(cacheKey, key);

            if (cached != null) {
                loaded = true;
                // Clearing bit 1 lets a revisited page drive selectEntry again.
                cached.state = (byte) AppUtils.clearBits(cached.state, 1);
                view.addPage(cached);
                view.refreshCommands();
                view.repaint();
            }

            if (cached != null && cached.lastEntry != -1) {
                selectEntry(cached.lastEntry, view, cached);
            }
        } catch (Exception e) {
        } catch (Throwable t) {
        }

        return loaded;
    }

    /**
     * Does nothing when caching is off or cookies are disabled. lastEntry is recorded even when no
     * navigation happens.
     */
    public final void selectEntry(int entryIndex, PageCanvas view, Page page) {
        if (RecordSettings.cacheEnabled == 0 || !RecordSettings.cookiesEnabled) {
            return;
        }

        if (!AppUtils.hasBits(page.state, 1)) {
            // Flag 4 means the entry holds a target URL. Otherwise the page itself is resubmitted
            // with that entry focused.
            if (page.pageFlags[entryIndex] == 4) {
                Object[] result = PageCanvas.readNamedValue(page, entryIndex);

                String target = (String) result[0];
                navigateTo(view, target, null, 1, null, 2, entryIndex);
            } else {
                page.lastIndex = (short) entryIndex;
                navigateTo(view, null, page, 1, null, 2, entryIndex);
            }
        }

        page.lastEntry = entryIndex;
    }

    /**
     * Returns true when the link needs no load. That covers a bare '#' ("page#"), the current
     * page's base URL even if the anchor is unknown, and an "ext:lp:" base.
     */
    public final boolean jumpToAnchor(String link, PageCanvas view) {
        boolean didJump = false;
        int i;

        if (link != null && view != null && (i = link.lastIndexOf(35)) != -1) {
            String anchor = link.substring(i + 1, link.length());
            String url = link.substring(0, i);

            if (anchor != null && anchor.length() != 0) {
                Page currentPage = view.getFocusedItem();

                String currentUrlBase = currentPage.name;

                // Only the text before the last '#' is compared. So "a.html#top" matches current
                // "a.html#x".
                if (currentPage.name != null && (i = currentPage.name.lastIndexOf(35)) != -1) {
                    currentUrlBase = currentPage.name.substring(0, i);
                }

                if (url.length() == 0 || url.equals(currentUrlBase)) {
                    if (currentPage.cache.containsKey(anchor)) {
                        int offset = ((Integer) currentPage.cache.get(anchor)).intValue();
                        view.scrollTo(currentPage, offset);
                        refreshState();
                    }

                    didJump = true;
                } else if (url.startsWith("ext:lp:")) {
                    didJump = true;
                }
            } else {
                didJump = true;
            }
        }

        return didJump;
    }

}
