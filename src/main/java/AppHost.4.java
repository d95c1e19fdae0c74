import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {

    private WebClient webClient = null;

    public Display display = null;

    private Vector tabs = new Vector(4);

    public PageCanvas activeView = null;

    public boolean active = false;

    private PageCanvas homeTab = null;

    private byte historyMode = -1;

    private int currentIndex = -1;

    private KeyMenuCanvas pageCanvas = new KeyMenuCanvas();

    public Font mainFont;

    public Font altFont;

    public byte mainFontHeight;

    public byte altFontHeight;

    private byte mode;

    public static int backgroundColor = 16316671;

    private boolean busy;

    public String currentUrl;

    public TreeMenu menu;

    private Vector pageList;

    private Vector entries;

    private Hashtable attributes;

    public byte choiceIndex;

    private static Page sharedPage = null;

    public static Vector pageQueue = new Vector(8);

    public static String initialText = "";

    public static String currentUrl2 = "";

    private String currentPageName;

    public Session session;

    private Stack navStack;

    public long timestamp;

    private ResponseSink pageInfo;

    private Object cursorItem;

    private byte[] buffer2;

    Command2 leftKey;

    Command2 backCommandHolder;
    Command2 cancelCommandHolder;

    Command2 bookmarkLabel;

    private Command inputOkCommand;

    Command2 cmdSave;

    Command2 cmdCancel;

    private Command formOkCommand;

    private Command homeCommand;

    private Command backCommand2;

    private Command infoCommand;

    private Command optionsCommand;

    Command clearCommand;

    Command clearCommand2;

    Command openCommand;

    Command backCommand;

    private static byte[] savedBytes = null;

    private int scrollPos;

    private long lastUpdate;

    private int currentMode;

    public static int screenWidth = 0;

    public static int screenHeight = 0;

    public static int statusCode = 0;

    private static int tickCount = 0;

    /**
     * This routes a command code to its handler. Several cases first offer the command to the
     * current tab and act only when the tab declines. Unknown codes are ignored.
     */
    public final void dispatchCommand(byte cmd, byte deviceType, Object data) {
        switch (cmd) {
            case -127:
                // The tab gets the first chance to handle exit. The application is destroyed only
                // if the tab declines.
                if (this.currentTab().request(cmd, (byte) -1, null)) {
                    return;
                }

                // Failures in destroyApp are ignored so that notifyDestroyed still runs. The
                // client reference is then cleared.
                try {
                    this.webClient.destroyApp(true);
                } catch (Exception ignored) {
                }
                this.webClient.notifyDestroyed();
                this.webClient = null;
                return;
            case -126: {
                this.handleCommand(deviceType);
                break;
            }
            case -122: {
                // Keys are dropped when there is no home tab.
                if (this.homeTab == null) return;
                this.homeTab.content.onKey(deviceType);
                break;
            }
            case -121:
                this.currentTab().content.onKey(deviceType);
                break;

            case -120: {
                PageCanvas view = this.currentTab();
                // An active content area takes the key. Otherwise the key goes to the focused
                // page's editor, and is dropped if the page has none.
                if (view.isContentActive()) {
                    view.content.onKey(deviceType);
                    break;
                }
                Page page = view.getFocusedItem();
                if (page.hasEditor()) {
                    page.editor.onKey(deviceType);
                }
                return;
            }

            case -110:
                // The tab gets the first refusal. If it declines, the stored response sink is
                // answered with 1, and nothing happens when no sink is stored.
                if (!this.currentTab().request(cmd, (byte) -1, null)) {
                    ResponseSink sink = this.pageInfo;
                    if (sink == null) break;
                    this.handleResponse(sink, 1);
                }
                break;

            case -103: {
                // A canvas is created only when none exists; otherwise the existing one is reused
                // and repainted.
                if (this.pageCanvas == null) {
                    this.pageCanvas = new KeyMenuCanvas(this.display, this);
                }

                display.setCurrent(this.pageCanvas);
                this.pageCanvas.repaint();
                return;
            }
            case -100: {
                // This replaces any active view with a new mode-1 canvas holding one page, which
                // is filled from the settings.
                this.activeView = new PageCanvas(this, (byte) 1);
                Page page = new Page();
                this.activeView.addPage(page);

                writeSettings(page);
                updateScreen();
                return;
            }
            case 1: {
                PageCanvas view = this.currentTab();
                // Nothing happens while the home tab or the active view is in front.
                if (view == this.homeTab || view == this.activeView) {
                    return;
                }

                boolean isHome = false;

                Page pagex;
                // The navigation page is built only when both saved bytes and a page list exist.
                // It is bound by name rather than added to the view, and it replaces the start
                // page.
                if (savedBytes != null && this.pageList != null) {
                    // build the navigation page from the saved data
                    pagex = new Page();
                    pagex.pageKind = 2;
                    loadPageData(pagex, savedBytes);
                    bindPage("ext:lp:lp_navi", pagex);
                    isHome = true;
                }

                if (!isHome) {
                    view.addPage(this.createStartPage());
                }

                view.refreshCommands();
                this.updateScreen();
                return;
            }
            case 2: {
                // This is ignored while the tab is taking input.
                if (this.currentTab().isInputMode()) {
                    return;
                }

                if (AppHost.isOptionSixtyFourClear()) {
                    this.beginEditing();
                } else {
                    this.openInitial(initialText);
                }
                return;
            }
            case 4: {
                Page favorites = this.findCachedPage("lp_favor");
                // The favourites page must already be cached; otherwise nothing happens.
                if (favorites == null) return;

                this.getSelectedTab().addPage(favorites);

                this.updateScreen();
                return;
            }
            case 3:
            case 119:
                return;

            case 5: {

                Form inputForm = new Form(WebClient.miscLabels[20]);

                String pageText = (this.currentTab().getFirstText(null));

                // When the tab has no text, the last global address is shown instead.
                if (AppUtils.isEmpty(pageText)) {
                    pageText = currentUrl2;
                }


                // The field accepts up to 1024 characters with no input constraint.
                TextField urlInput = new TextField("", pageText, 1024, 0);

                inputForm.addCommand(this.formOkCommand);
                inputForm.addCommand(this.backCommand);

                urlInput.addCommand(this.openCommand);
                urlInput.addCommand(this.clearCommand2);
                urlInput.addCommand(this.clearCommand);
                urlInput.setItemCommandListener(this);
                inputForm.append(urlInput);

                inputForm.setCommandListener(this);

                // The history list is optional. Any failure while building it is ignored, so the
                // form still opens with just the address field.
                try {
                    if (this.entries != null && this.entries.size() != 0) {
                        // Type 1 is Choice.EXCLUSIVE, so only one entry can be selected.
                        ChoiceGroup listBox = new ChoiceGroup(WebClient.miscLabels[71], 1);
                        inputForm.append(listBox);

                        int len = this.entries.size();
                        for (int i = 0; i < len; ++i) {
                            // Each entry is an Object[] holding the label at index 0 and the icon
                            // at index 2.
                            Object[] itemInfo = (Object[]) this.entries.elementAt(i);
                            listBox.append((String) itemInfo[0], (Image) itemInfo[2]);
                        }

                        // choiceIndex -1 means nothing is chosen yet, so the first entry is
                        // selected. The modulo keeps a stored index inside the current list; for
                        // example, choiceIndex 7 with 5 entries selects index 2.
                        listBox.setSelectedIndex(((int) (this.choiceIndex == -1 ? 0 : this.choiceIndex) % len), true);
                    }
                } catch (Exception ignored) {
                }

                this.display.setCurrent(inputForm);
                return;

            }
            case 7: {
                this.navigateTo("ext:lp:lp_help", (Page) null, 0);
                return;
            }
            case 101:
            case 102:
                currentTab().openLink();
                break;

            case 105: {
                Page pagex = (Page) data;
                Hashtable table = AppUtils.buildParamMap(pagex);
                String fileName = (String) table.get("dwfn");

                Config cfg = new Config(this);
                cfg.startSave(Config.MODE_DOWNLOAD, fileName, this.buffer2);
                return;

            }
            case 106: {
                // The address box accepts up to 512 characters with the URL constraint.
                TextBox tb = new TextBox(WebClient.taskLabels[27], "", 512, TextField.URL);

                tb.addCommand(this.inputOkCommand);
                tb.addCommand(this.backCommand);
                tb.addCommand(this.clearCommand2);
                tb.addCommand(this.openCommand);
                tb.addCommand(this.clearCommand);

                tb.setCommandListener(this);
                this.display.setCurrent(tb);
                return;

            }
            case 13: {
                PageCanvas parent = this.currentTab();
                this.activeView = null;

                int selected = 0;
                Page pg = parent.getFocusedItem();

                // Pages of kind 1 preselect choice 4 in the bookmark editor; all others preselect
                // 0.
                if (pg.pageKind == 1) {
                    selected = 4;
                }

                String url = null;
                String name = null;

                // If decoding throws, both url and name stay null and the editor opens with empty
                // fields.
                try {
                    url = AppUtils.decodeUtf8(pg.extra);
                    name = pg.name;
                } catch (Exception ignored) {
                }

                this.activeView = new PageCanvas(this, (byte) 5);

                Page newPg = new Page();
                BookmarkMenu bm = new BookmarkMenu(this, this.activeView, 1);

                // The menu is opened on the new page and registered with the view before the page
                // is added. The edit is submitted last, once the page is attached.
                bm.openRoot(newPg);
                this.activeView.onCommand(bm);
                this.activeView.addPage(newPg);
                bm.submitEdit(selected, url, name);

                this.updateScreen();

                return;

            }
            case 103: {
                Page pagex = (Page) data;
                PageCanvas view = this.currentTab();
                Page pg = view.getFocusedItem();


                if (pg.name == "ext:dw") {
                    try {
                        // the pending download is kept in cursorItem
                        data = this.cursorItem;

                        // The home tab is put into mode 1 before the download list is shown, and
                        // reset to mode 0 only after success. The early returns in the catch skip
                        // the reset and the clearing of cursorItem, so the pending download is
                        // kept.
                        this.addHomeTab(1);
                        if (this.homeTab != null) {
                            String[] downloadInfo = null;
                            // A ResponseSink is shown as choices and a String[] is shown as a
                            // list. Any other type leaves the home tab content as it was, but
                            // still switches tabs.
                            if (data instanceof ResponseSink) {
                                ResponseSink sink = (ResponseSink) data;
                                downloadInfo = AppUtils.buildDownloadEntry(sink.label, sink.target);
                                ((Config) this.homeTab.content).showChoices(downloadInfo, Config.MODE_DOWNLOAD, sink);
                            } else {
                                if (data instanceof String[]) {
                                    if (pagex != null) {
                                        Hashtable params = AppUtils.buildParamMap(pagex);
                                        String k = "dwfn";
                                        String fileName = (String) params.get(k);
                                        // When a page is given, the file name from its "dwfn"
                                        // parameter is combined with the array. Without a page,
                                        // the array is shown as it is.
                                        downloadInfo = (String[]) setPageArg(fileName, data);
                                    } else {
                                        downloadInfo = (String[]) data;
                                    }

                                    ((Config) this.homeTab.content).showList(downloadInfo, Config.MODE_DOWNLOAD);
                                }
                            }
                        }

                        this.onTabChanged(1);
                    } catch (Exception e) {
                        // Only a plain Exception whose message is "exist" produces exactly this
                        // text. Other messages and subclasses fall through to the generic error
                        // label.
                        if (e.toString().trim().equals("java.lang.Exception: exist")) {
                            this.showMessage(WebClient.fileLabels[31], null);
                            return;
                        } else {
                            this.showMessage(WebClient.fileLabels[30], null);
                            return;
                        }
                    }

                    this.cursorItem = null;

                    this.addHomeTab(0);
                }

                return;

            }
            case 11: {
                currentTab().navigate((byte) 1);
                return;
            }
            case 12: {
                currentTab().navigate((byte) -1);
                return;

            }
            case 14: {
                this.resetView();
                return;
            }
            case 21: {
                this.switchTab((byte) 1);
                this.updateScreen();
                return;

            }
            case 22: {
                this.switchTab((byte) -1);
                this.updateScreen();
                return;
            }
            case 23: {
                this.addNewTab();
                this.updateScreen();
                return;
            }
            case 24: {
                // With historyMode 0, the last two tabs cannot be closed; otherwise only the last
                // one is protected. After removal the index is clamped to the new last tab. For
                // example, closing index 2 of 3 tabs leaves 2 tabs with currentIndex 1.
                if (this.historyMode != 0) {
                    if (this.tabs.size() > 1) {
                        this.closeTab(this.currentIndex);
                        if (this.currentIndex >= this.tabs.size()) {
                            this.currentIndex = this.tabs.size() - 1;
                        }
                    }
                } else if (this.tabs.size() > 2) {
                    this.closeTab(this.currentIndex);
                    if (this.currentIndex >= this.tabs.size()) {
                        this.currentIndex = this.tabs.size() - 1;
                    }
                }
                this.updateScreen();
                return;

            }
            case 25: {
                this.closeOtherTabs();
                this.updateScreen();
                return;
            }
            case 28: {
                this.openTab((byte) 1);
                this.updateScreen();
                return;
            }
            case 29: {
                this.openTab((byte) 0);
                this.updateScreen();
                return;

            }
            case 30: {

                ChoiceList choiceList = new ChoiceList(this, "", "", Choice.IMPLICIT);

                choiceList.append(WebClient.menuTexts[36], null);
                choiceList.append(WebClient.menuTexts[37], null);
                choiceList.append(WebClient.menuTexts[38], null);
                choiceList.append(WebClient.menuTexts[48], null);

                choiceList.setSelectedIndex(0, true);
                choiceList.addCommand(this.infoCommand);
                choiceList.addCommand(this.backCommand);
                choiceList.setCommandListener(this);

                this.display.setCurrent(choiceList);
                this.updateScreen();
                return;

            }
            case 33: {
                PageCanvas view;
                Page page;

                view = this.currentTab();

                page = new Page();
                page.addFlags(7);
                this.writeAttributes(page);

                view.startPopup(page, 1);

                this.updateScreen();


                return;
            }
            case 34: {
                ChoiceList menuList = new ChoiceList(this, "", "", Choice.MULTIPLE);

                menuList.append(WebClient.miscLabels[63], null);
                menuList.append(WebClient.miscLabels[64], null);
                menuList.append(WebClient.miscLabels[65], null);
                menuList.append(WebClient.miscLabels[66], null);
                menuList.append(WebClient.miscLabels[67], null);

                menuList.addCommand(this.optionsCommand);
                menuList.addCommand(this.backCommand);
                menuList.setCommandListener(this);

                this.display.setCurrent(menuList);
                this.updateScreen();

                return;

            }
            case 35: {
                TextBox tb = new TextBox(WebClient.menuTexts[46], this.currentPageName, 512, TextField.ANY);

                tb.addCommand(this.homeCommand);
                tb.addCommand(this.backCommand);
                tb.addCommand(this.clearCommand2);
                tb.addCommand(this.openCommand);
                tb.addCommand(this.clearCommand);
                tb.setCommandListener(this);
                this.display.setCurrent(tb);
                return;

            }
            case 36: {
                ChoiceList zoom = new ChoiceList(this, "", "", Choice.IMPLICIT);

                zoom.append("100%", null);
                zoom.append("300%", null);
                zoom.append("500%", null);
                zoom.append(WebClient.miscLabels[75], null);
                zoom.append(WebClient.miscLabels[76], null);

                zoom.setSelectedIndex(0, true);
                zoom.addCommand(this.backCommand2);
                zoom.addCommand(this.backCommand);
                zoom.setCommandListener(this);

                this.display.setCurrent(zoom);
                this.updateScreen();

                return;

            }
            case 37: {
                // Rotation swaps the axes, so sizeChanged receives height and width in swapped
                // order. The buffer is cleared before the resize and the images after it.
                rotated = !rotated;
                this.clearBuffer();
                this.sizeChanged(AppHost.screenHeight, screenWidth);
                this.clearImages();
                this.updateScreen();
                return;
            }
            case 38: {
                this.setZoomLevel(1);
                return;
            }
            case 39:

                this.webClient.splashCanvas = new SplashCanvas(this.webClient, true);
                return;

            case 41: {
                // Without data, both the number and the text are passed as null.
                String[] arr = data != null ? (String[]) data : new String[2];

                this.sendSms(null, arr[0], arr[1]);
                return;
            }
            case 42: {
                this.sendSms(WebClient.miscLabels[26], null, WebClient.miscLabels[74]);
                return;
            }
            case 43: {
                Page pagex = (Page) data;

                Hashtable table = AppUtils.buildParamMap(pagex);

                try {
                    String k = "ext:num";
                    String kv = (String) table.get(k);
                    String k2 = "txt";

                    // Both values are global. A missing parameter stores null.
                    AppUtils.homeUrl = kv;

                    AppUtils.startUrl = (String) table.get(k2);

                    new CacheReleaser(this).start();
                } catch (Exception e) {
                } finally {
                    // This runs in finally, so command 12 (step back) is requested even when
                    // reading the parameters or starting the releaser throws.
                    this.postCommand((byte) 12);
                }
                return;

            }
            case 44: {
                this.showListPage(0);
                return;
            }
            case 45: {
                this.addHomeTab(0);
                return;
            }
            case 46: {
                this.removeHomeTab(true);
                this.updateScreen();
                break;
            }
            case 47: {
                PageCanvas view = currentTab();
                if (view == null) return;
                Page pg = view.getFocusedItem();
                if (pg == null) return;

                short index = pg.lastIndex;
                byte currentKey = pg.pageFlags[index];

                byte keyCode = pg.pageFlags2[index];


                // Only back-key and soft-key-zero items can be downloaded.
                if (AppUtils.isBackKey(currentKey, keyCode) || AppUtils.isSoftKeyZero(currentKey, keyCode)) {
                    String label = null;

                    if (AppUtils.isBackKey(currentKey, keyCode)) {
                        // A string of 4 characters or fewer is not used as a link, so the overlay
                        // label is used instead.
                        String linkUrl = view.readString(pg, index);
                        if (linkUrl == null || linkUrl.length() <= 4) {
                            label = (String) view.readLabel(pg)[0];
                        } else {
                            label = linkUrl;
                        }
                    } else {
                        Object[] overlay = view.readLabel(pg);
                        label = (String) overlay[0];
                        Byte overContent = (Byte) overlay[1];
                    }

                    // Internal "ext:" links are never sent for download.
                    if (label.startsWith("ext:")) return;

                    // Pages of kind 1 open the link together with the page name instead of
                    // requesting a download.
                    if (pg.pageKind == 1) {
                        this.openUrlPair(label, pg.name);
                        return;
                    }

                    String value = pg.name;
                    String url = label;


                    if (url == null) {
                        return;
                    }

                    // The referring page name is sent as an empty string when the page has none.
                    this.submitRequest(null, "u:udw", null, 0, new String[][]{new String[]{"command", "url", "ref"}, new String[]{"download", url, value != null ? value : ""}});

                    return;
                }
                return;
            }
            case 48: {
                PageCanvas view = currentTab();
                if (view == null) return;
                Page pg = view.getFocusedItem();
                if (pg == null) return;

                short index = pg.lastIndex;
                // An item must be focused, and the page must have a non-internal name. Only items
                // whose key byte is 4 are saved.
                if (index == -1) return;
                if (pg.name == null) return;
                if (pg.name.startsWith("ext:")) return;

                byte currentKey = pg.pageFlags[index];
                byte keyCode = pg.pageFlags2[index];

                if (currentKey == 4) {
                    // Keys and values are appended in pairs so that the copied arrays stay aligned
                    // index for index.
                    Vector keys = new Vector();
                    Vector values = new Vector();

                    keys.addElement("command");

                    values.addElement("saveto");
                    keys.addElement("page_url");
                    values.addElement(pg.name);

                    Object[] overlay = view.readLabel(pg);
                    if (overlay != null) {
                        String label = (String) overlay[0];
                        if (label != null) {
                            // An internal link cancels the whole save request.
                            if (label.startsWith("ext:")) {
                                keys.removeAllElements();
                                values.removeAllElements();
                                return;
                            } else {
                                keys.addElement("link_url");
                                values.addElement(label);
                            }
                        }
                    }

                    // Only items with key code 6 carry an image address.
                    if (keyCode == 6) {
                        String imgUrl = view.readString(pg, pg.lastIndex);
                        if (imgUrl != null) {
                            keys.addElement("img_url");
                            values.addElement(imgUrl);
                        }
                    }

                    String[] keyArray = new String[keys.size()];
                    String[] valueArray = new String[values.size()];

                    keys.copyInto(keyArray);
                    values.copyInto(valueArray);

                    this.submitRequest(null, "u:sf", null, 0, new String[][]{keyArray, valueArray});

                }

                return;
            }
            case 49: {
                // The tab may take the request under code 50. Otherwise the first string is opened
                // as an address.
                if (this.currentTab().requestWithCode(cmd, (byte) -1, data, (byte) 50, (byte) -1, data)) {
                    return;
                }

                this.openUrl(((String[]) data)[0]);
                return;
            }
            case 50: {
                this.openArgsWith((String[]) data, 1);
                return;
            }
            case 51: {
                return;
            }
            case 52: {
                // The timestamp is cleared before the defaults are restored and saved.
                this.timestamp = 0;

                RecordSettings.resetDefaults();

                this.saveSettings();
                this.clearImages();
                this.showHelpNotice();
                return;
            }
            case 53: {
                // The bookmark mode toggles between 5 and 0. Both the static setting and the field
                // are updated before saving.
                if (this.mode != 5) {
                    RecordSettings.bookmarkMode = 5;
                    this.mode = 5;
                } else {
                    RecordSettings.bookmarkMode = 0;
                    this.mode = 0;
                }

                RecordSettings.saveOptions();
                this.clearImages();
                this.saveSettings();
                this.updateScreen();
                return;
            }
            case 54: {
                String url = "http://command/command=client_update";
                this.navigateTo(url, (Page) null, 0);
                return;

            }
            case 55: {
                this.display.setCurrent(null);
                return;

            }
            case -102: {
                return;

            }
            case -101: {
                return;
            }
            case 60: {
                if (this.currentTab().request(cmd, (byte) -1, data)) {
                    return;
                }

                this.openUrl((String) data);
                return;

            }
            case 61: {
                try {
                    PageCanvas view = this.currentTab();
                    Page page = view.getFocusedItem();
                    // A missing or empty image aborts the save.
                    byte[] image = view.readBytes(page, page.lastIndex);
                    if (image == null) {
                        return;
                    }

                    if (image.length == 0) {
                        return;
                    }

                    String imageUrl = (view.readString(page, page.lastIndex));
                    if (imageUrl != null) {
                        // Only the part after the last '/' is kept as the file name; for example,
                        // ".../img/pic.png" becomes "pic.png". Without a slash, the whole string
                        // is used.
                        imageUrl = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                    }

                    byte[] name = AppUtils.toUtf8Bytes(imageUrl);

                    // The bytes are kept in buffer2, which is where the download save in case 105
                    // reads them from.
                    this.buffer2 = image;

                    this.saveDownload(AppUtils.toUtf8Bytes(WebClient.fileLabels[28]), name, "ext:ds", 1);
                } catch (Exception ignored) {
                }
                return;


            }
            case 81: {
                this.openText("");
                return;

            }
            case 100: {
                this.applyViewSettings((Page) data);
                // View settings are applied before top settings, both taken from the same page.
                this.applyTopSettings((Page) data);
                return;

            }
            default:
                break;
        }
    }


}
