import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main canvas and the one command listener for the text boxes, lists and forms it shows. Screens
 * that must be returned to are kept on backStack.
 */
public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    public Display display = null;
    private Vector tabs = new Vector(4);
    public PageCanvas activeView = null;
    public boolean active = false;
    private byte historyMode = -1;
    private KeyMenuCanvas pageCanvas = new KeyMenuCanvas();
    public Font titleFont;
    private byte pendingAction;
    public static int backgroundColor = 16316671;
    private boolean dirty;
    private Vector pendingItems;
    private Hashtable optionTable;
    public byte choiceIndex;
    public static Vector bookmarks = new Vector(8);
    private static Vector friendNames = new Vector(6);
    private static Vector historyUrls = new Vector(6);
    public static String bookmarkText = "";
    public static String currentUrl2 = "";
    private String currentPageName;
    public CookieJar cacheStore;
    /**
     * A screen is pushed before a picker or editor is shown over it, and popped to go back to it;
     * Command2 handlers assume the expected type is on top.
     */
    private Stack backStack;
    private ResponseSink pageInfo;
    Command2 cancelCommandHolder;
    private Command inputOkCommand;
    Command2 cmdSave;
    Command closeCommand;
    private Command openCommand2;
    private Command formOkCommand;
    private Command homeCommand;
    private Command backCommand2;
    private Command infoCommand;
    private Command optionsCommand;
    private Command exitCommand;
    Command clearCommand;
    Command clearCommand2;
    Command openCommand;
    private Command editCommand;
    Command backCommand;
    private Command cancelCommand;
    public byte viewMode;
    private int keyCount;
    private long lastTime;
    private int savedX;
    private int savedY;
    public static int bookmarkCount = 0;

    public final void commandAction(Command cmd, Displayable disp) {
        try {
            short commandId;
            // A blank-labelled command of type 1 from a ChoiceList not in mode 2 stands for that
            // list's select command, so the id switch below sees the select command's id.
            if (cmd.getLabel().length() == 0 && cmd.getCommandType() == 1 && (disp instanceof ChoiceList) && ((ChoiceList) disp).mode != 2) {
                cmd = ((ChoiceList) disp).selectCommand;
            }
            // Every Command2 returns once its case is done, even when nothing matched. If a
            // handler throws, the canvas is shown and the command still falls through to the
            // handling below.
            if (cmd instanceof Command2) {
                Command2 cmd1;
                switch (commandId = (cmd1 = (Command2) cmd).id) {
                    case 600:
                        int sel;
                        if ((sel = ((List) disp).getSelectedIndex()) != -1) {
                            String name;
                            name = (String) friendNames.elementAt(sel);
                            // The screen under the picker gets the name. On overflow it is pushed
                            // back so the picker stays usable.
                            Displayable prev = (Displayable) backStack.pop();
                            try {
                                if (prev instanceof TextBox) {
                                    TextBox tb;
                                    TextBox tb1;
                                    // Free room is maxSize minus current length: with max 100 and
                                    // 95 used, a 6-character name is refused.
                                    if (name.length() > (tb1 = tb = (TextBox) prev).getMaxSize() - tb1.size()) {
                                        showWarningNotice();
                                        backStack.push(tb);
                                        return;
                                    }
                                    // Insert at the caret; if that fails, append the name at the
                                    // end.
                                    try {
                                        tb.insert(name, tb.getCaretPosition());
                                    } catch (Exception caught) {
                                        tb.setString(new StringBuffer().append(tb.getString()).append(name).toString());
                                    }
                                } else if (prev instanceof Form) {
                                    Form frm;
                                    frm = (Form) prev;
                                    // Only the first TextField in the form receives the name.
                                    for (int idx = 0; idx < frm.size(); ++idx) {
                                        Item fi;
                                        if ((fi = frm.get(idx)) instanceof TextField) {
                                            TextField tf;
                                            TextField tf1;
                                            if (name.length() > (tf1 = tf = (TextField) fi).getMaxSize() - tf1.size()) {
                                                showWarningNotice();
                                                backStack.push(frm);
                                                return;
                                            }
                                            try {
                                                tf.insert(name, tf.getCaretPosition());
                                            } catch (Exception caught) {
                                                tf.setString(new StringBuffer().append(tf.getString()).append(name).toString());
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception fault) {
                                showWarningNotice();
                                return;
                            }
                            display.setCurrent(prev);
                            return;
                        }
                        break;
                    case 601:
                        int idx2;
                        if ((idx2 = ((List) disp).getSelectedIndex()) != -1) {
                            // List rows mirror friendNames by index, so both are removed at the
                            // same position.
                            friendNames.removeElementAt(idx2);
                            ((List) disp).delete(idx2);
                            return;
                        }
                        break;
                    case 602:
                        friendNames.removeAllElements();
                        ((List) disp).deleteAll();
                        return;
                    case 603:
                        display.setCurrent((Displayable) backStack.pop());
                        return;
                    case 604:
                        int sel2;
                        if ((sel2 = ((List) disp).getSelectedIndex()) != -1) {
                            backStack.push(disp);
                            String names;
                            names = (String) friendNames.elementAt(sel2);
                            TextBox tb;
                            (tb = new TextBox(new StringBuffer().append("[").append(sel2).append("]").toString(), names, names.length() + 512, 0)).addCommand(new Command2(WebClient.miscLabels[36], (short) 605));
                            tb.addCommand(new Command2(WebClient.miscLabels[40], (short) 606, 3, 3));
                            tb.setCommandListener(this);
                            display.setCurrent(tb);
                            return;
                        }
                        break;
                    case 605:
                        TextBox tb3;
                        String titleText;
                        titleText = (tb3 = (TextBox) disp).getTitle();
                        String nameValue;
                        nameValue = tb3.getString();
                        int idx;
                        // Reads the index back from the title, for example "[3]" gives 3; a
                        // different title would break this.
                        idx = Integer.parseInt(titleText.substring(1, titleText.length() - 1));
                        friendNames.setElementAt(nameValue, idx);
                        List pickerList;
                        (pickerList = (List) backStack.pop()).set(idx, nameValue, null);
                        display.setCurrent(pickerList);
                        return;
                    case 606:
                        display.setCurrent((List) backStack.pop());
                        return;
                    case 700:
                        int selIdx;
                        if ((selIdx = ((List) disp).getSelectedIndex()) != -1) {
                            String urlStr;
                            urlStr = (String) historyUrls.elementAt(selIdx);
                            TextBox urlBox;
                            (urlBox = (TextBox) backStack.pop()).setString(urlStr);
                            display.setCurrent(urlBox);
                            return;
                        }
                        break;
                    case 800:
                        TextBox telBox;
                        String numText;
                        // A null or empty number is refused; otherwise it is opened as a "tel:"
                        // URL.
                        if ((numText = (telBox = (TextBox) disp).getString()) == null || numText.length() == 0) {
                            showWarningNotice();
                            return;
                        }
                        openUrl(new StringBuffer().append("tel:").append(numText).toString());
                        return;
                    default:
                        break;
                }
                return;
            }
        } catch (Exception e) {
            returnToScreen();
        }
        try {
            PageCanvas view = currentTab();
            String userInput;
            if (disp instanceof TextBox) {
                TextBox inputBox;
                userInput = (inputBox = (TextBox) disp).getString();
                if (cmd == inputOkCommand) {
                    // Blank or all-whitespace input is ignored, but the canvas is still shown.
                    if (userInput != null && userInput.trim().length() >= 1) {
                        String s = userInput;
                        if (RecordSettings.zoomLevel == 1) {
                            openArgsMode(new String[]{s, "", "", s, ""}, 2);
                        } else {
                            dispatchCommand((byte) 60, (byte) -1, s);
                        }
                    }
                    returnToScreen();
                    return;
                }
                if (cmd == closeCommand) {
                    Page pg;
                    short pgIdx;
                    // The focused item's lastIndex selects an entry in urlIndices, which in turn
                    // indexes the page's listeners.
                    pgIdx = (pg = view.getFocusedItem()).lastIndex;
                    short choiceIdx = pg.urlIndices[pgIdx];
                    Choice choice;
                    (choice = (Choice) pg.listeners.elementAt(choiceIdx)).value = userInput;
                    returnToScreen();
                } else if (cmd == openCommand2) {
                    // When the field is not editable, the text is recorded in history and opened
                    // (action 0).
                    if (isEditable()) {
                        setInputText(userInput);
                    } else {
                        addToHistory(userInput, 0);
                    }
                    returnToScreen();
                } else if (cmd == formOkCommand) {
                    currentUrl2 = userInput;
                    returnToScreen();
                } else if (cmd == homeCommand) {
                    currentPageName = userInput;
                    currentTab().setName(userInput);
                    returnToScreen();
                } else if (cmd != backCommand && cmd != cancelCommand) {
                    if (cmd == clearCommand2) {
                        inputBox.setString("");
                    } else if (cmd != openCommand && cmd != editCommand) {
                        if (cmd == exitCommand) {
                            // The current screen is pushed so the screen opened next can come back
                            // to it.
                            backStack.push(display.getCurrent());
                            clearAll();
                        } else if (cmd == clearCommand) {
                            saveSearch(inputBox.getString(), null);
                        }
                    } else {
                        backStack.push(display.getCurrent());
                        showInputForm(0);
                    }
                } else {
                    returnToScreen();
                }
                // Runs after every TextBox command, including ones that match no branch.
                refreshView();
                return;
            }
            if (disp instanceof List) {
                if (cmd == closeCommand) {
                    List lst1 = (List) disp;
                    Page pg1;
                    short focusIdx = (pg1 = view.getFocusedItem()).lastIndex;
                    short choiceIdx = pg1.urlIndices[focusIdx];
                    Choice choice3;
                    int optionCount = (choice3 = (Choice) pg1.listeners.elementAt(choiceIdx)).options.size();
                    // attributes[0] == 1 marks a multiple choice: selected then holds one 0/1 flag
                    // per option. Otherwise selected[0] holds the chosen row.
                    int isMulti = choice3.attributes[0] == 1 ? 1 : 0;
                    boolean[] marks = new boolean[optionCount];
                    lst1.getSelectedFlags(marks);
                    int selRow = -1;
                    for (int i = 0; i < optionCount; ++i) {
                        // In single mode the first marked row wins: marks {false, true, true} give
                        // selected[0] = 1. With no mark, selected is left as it was.
                        if (selRow == -1 && isMulti == 0 && marks[i]) {
                            selRow = i;
                        }
                        if (isMulti != 0) {
                            choice3.selected[i] = (byte) (marks[i] ? 1 : 0);
                        }
                    }
                    if (selRow != -1) {
                        choice3.selected[0] = (byte) selRow;
                    }
                    returnToScreen();
                    if (choice3.submitOnSelect) {
                        // Errors from the choice's action are ignored so the page is still
                        // reloaded.
                        try {
                            AppUtils.runAction(choice3.action);
                        } catch (Exception ignored) {}
                        navigateTo(null, pg1, pg1.pageType);
                    } else {
                        Object[] pick;
                        String actionUrl;
                        // On page type 1, a single choice whose option has four fields and a
                        // non-empty third field follows that field as a URL.
                        if (pg1.pageType == 1 && isMulti == 0 && (pick = (Object[]) choice3.options.elementAt(selRow)).length == 4
                                && pick[2] != null && (actionUrl = (String) pick[2]).length() != 0) {
                            navigateTo(actionUrl, (Page) null, 1);
                        }
                    }
                } else if (cmd != backCommand && cmd != cancelCommand) {
                    if (cmd == optionsCommand) {
                        List tabsList;
                        boolean[] checks;
                        checks = new boolean[(tabsList = (List) disp).size()];
                        tabsList.getSelectedFlags(checks);
                        // Rows are read in a fixed order, and the list needs at least five rows.
                        // Any failure, including a shorter list, is dropped without a message.
                        try {
                            boolean clearHistoryMode = checks[0];
                            boolean clearUrls = checks[1];
                            boolean clearBookmarks = checks[2];
                            boolean resetCount = checks[3];
                            boolean clearCache = checks[4];
                            // Nothing is saved when no row is checked.
                            int anyChecked = !clearHistoryMode && !clearUrls && !clearBookmarks && !resetCount && !clearCache ? 0 : 1;
                            if (clearHistoryMode) {
                                applyHistoryMode(1);
                            }
                            if (clearUrls) {
                                historyUrls.removeAllElements();
                                // trimToSize also frees the emptied Vector's storage.
                                historyUrls.trimToSize();
                            }
                            if (clearBookmarks) {
                                bookmarkText = "";
                                bookmarks.removeAllElements();
                                bookmarks.trimToSize();
                            }
                            if (resetCount) {
                                bookmarkCount = 0;
                            }
                            if (clearCache) {
                                cacheStore.clear();
                                // Clearing the cache also requests "u:cc".
                                navigateTo("u:cc", (Page) null, 0);
                            }
                            if (anyChecked != 0) {
                                saveState();
                                // A lone counter reset returns quietly; any other clearing shows a
                                // message first.
                                if (!clearHistoryMode && !clearUrls && !clearBookmarks && !clearCache) {
                                    returnToScreen();
                                } else {
                                    showMessage(WebClient.miscLabels[68], this);
                                }
                            } else {
                                returnToScreen();
                            }
                        } catch (Throwable ignored) {}
                    } else if (cmd == backCommand2) {
                        List tabsList;
                        int sel = (tabsList = (List) disp).getSelectedIndex();
                        PageCanvas tab;
                        Page pg2 = (tab = currentTab()).getFocusedItem();
                        int allowed = 1;
                        // The full-image request is sent only when the focused item passes
                        // isBackKey; otherwise a warning is shown.
                        if (pg2.lastIndex == -1 || !AppUtils.isBackKey(pg2.pageFlags[pg2.lastIndex], pg2.pageFlags2[pg2.lastIndex])) {
                            allowed = 0;
                        }
                        if (allowed == 0) {
                            showWarningNotice();
                            returnToScreen();
                        } else {
                            String url = tab.getImageUrl(pg2, pg2.lastIndex);
                            // Zoom choices past the third map to the server's fixed zoom codes
                            if (sel == 3) {
                                sel = 99;
                            } else if (sel >= 4) {
                                sel = 999;
                            }
                            String[] keys = {"command", "url", "zoom"};
                            String[] vals = {"fullimg", url, String.valueOf(sel)};
                            submitForm(null, "u:zi", null, 0, new String[][]{keys, vals});
                            returnToScreen();
                        }
                    } else if (cmd == infoCommand) {
                        List tabsList;
                        int tabIdx = (tabsList = (List) disp).getSelectedIndex();
                        String infoValue = null;
                        PageCanvas tab;
                        Page pg3 = (tab = currentTab()).getFocusedItem();
                        try {
                            // Rows 0 to 3 choose which value is copied. Any other row passes null
                            // to saveSearch.
                            switch (tabIdx) {
                                case 0:
                                    infoValue = tab.getLinkUrl(pg3);
                                    break;
                                case 1:
                                    Object[] pick;
                                    if ((pick = tab.getLinkEntry(pg3)) != null) {
                                        infoValue = (String) pick[0];
                                    }
                                    break;
                                case 2:
                                    infoValue = tab.getPageUrl(pg3);
                                    break;
                                case 3:
                                    infoValue = tab.getTitle(pg3);
                                    break;
                                default:
                                    break;
                            }
                            saveSearch(infoValue, this);
                        } catch (Throwable error) {
                            showMessage(WebClient.miscLabels[33], this);
                        }
                    }
                } else {
                    // Back or cancel on a list drops every stacked screen, so no stale screen is
                    // popped later.
                    if (backStack != null) {
                        backStack.removeAllElements();
                    }
                    returnToScreen();
                }
                refreshView();
                return;
            }
            if (disp instanceof Form) {
                Form addrForm;
                addrForm = (Form) disp;
                if (cmd != formOkCommand) {
                    // Commands other than OK, back and cancel are ignored and leave the form on
                    // screen.
                    if (cmd != backCommand && cmd != cancelCommand) {
                        return;
                    }
                    returnToScreen();
                    return;
                }
                for (int pos = 0; pos < addrForm.size(); ++pos) {
                    Item item;
                    item = addrForm.get(pos);
                    if (item instanceof TextField) {
                        TextField tf;
                        // If the form has several text fields, the last one's text is kept.
                        currentUrl2 = (tf = (TextField) item).getString();
                    } else if (item instanceof ChoiceGroup) {
                        choiceIndex = (byte) ((ChoiceGroup) item).getSelectedIndex();
                    }
                }
                returnToScreen();
                Object[] selEntry;
                String key;
                // The chosen entry's second element is a URL template. Its "%s" is replaced by the
                // URL-encoded input, so "x%s" with "abc" gives "xabc". Without a template nothing
                // is opened.
                if ((key = (selEntry = getSelectedEntry())[1] != null ? (String) selEntry[1] : null) != null) {
                    String url = AppUtils.replace(key, "%s", AppUtils.urlEncode(currentUrl2));
                    navigateTo(url, (Page) null, 0);
                }
            } else if (cmd == backCommand || cmd == cancelCommand) {
                returnToScreen();
            }
            // Commands on other screen types that are not back or cancel are ignored.
            return;
        } catch (Exception caught) {
            returnToScreen();
            return;
        }
    }

    // Moves the URL to the front of the history list, which keeps at most ten entries
    private final void addToHistory(String url, int action) {
        // Empty input is neither recorded nor opened.
        if (AppUtils.isEmpty(url)) {
            return;
        }
        String entry = url;
        if (!AppUtils.isEmpty(url)) {
            int count = historyUrls.size();
            int idx = 0;
            while (true) {
                if (idx < count) {
                    if (!entry.equals((String) historyUrls.elementAt(idx))) {
                        idx++;
                        continue;
                    }
                    // A URL already at the front leaves the list unchanged. One found further down
                    // is removed and reinserted at the front, so there are no duplicates.
                    if (idx == 0) {
                        break;
                    }
                    historyUrls.removeElementAt(idx);
                }
                historyUrls.insertElementAt(entry, 0);
                // Adding an eleventh entry drops the oldest one, the last.
                if (historyUrls.size() > 10) {
                    historyUrls.removeElementAt(historyUrls.size() - 1);
                }
                break;
            }
        }
        // Action 0 opens the URL in the current view and 1 in a new tab. Any other value only
        // records it.
        if (action == 0) {
            navigateTo(url, (Page) null, -1);
            return;
        }
        if (action == 1) {
            insertTab(true, url, (byte) -1, (byte) 1);
        }
    }

    private void returnToScreen() {
        display.setCurrent(this);
    }

    public final void sendAction(byte type) {
        dispatchCommand(type, (byte) -128, null);
    }
}
