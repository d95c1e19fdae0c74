/*
 * Checks the user data the running browser keeps by driving it through its screens: typed and page
 * history, the clipboard, clearing data, the traffic count, search, SMS and calls, and the saved
 * settings records. Each test gets the program through phone(), then acts with doAction codes and
 * presses commands with helpers that first wait for the expected lcdui screen to be current.
 * Private AppHost fields and methods are reached by reflection through field, list and call. Every
 * request the program hands to the phone lands in one static Vector shared by all tests, and the
 * three user lists are copied before each test and put back after it.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

/**
 * The user's data: typed-address and page history and the
 * "ext:his" record, clear data, the clipboard, search, SMS and calls, the settings records.
 */
public class DataTest {
    /** The URLs the program handed to the phone (platformRequest), as MicroEmulator reports them. */
    private static final Vector requests = new Vector();

    static {
        // The listener is registered once, for the whole class, so requests only grows and is
        // never cleared. Tests therefore check contains, or compare sizes before and after. The
        // offset 5 is the length of "URL: ", so a message ending "URL: tel:12345" stores
        // "tel:12345".
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
            if (text != null && text.indexOf("handle the following URL: ") != -1) {
                requests.addElement(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    /**
     * Copies of bookmarks, friendNames and historyUrls, in that order. putTheListsBack relies on
     * the same order when it pairs each copy with its live list.
     */
    private Vector[] kept;

    /** The user's lists as they were, put back after each test: the tests share one program. */
    @Before
    public void keepTheLists() throws Exception {
        AppHost host = Phone.host();
        // Each clone is a new Vector, so later changes to the live lists during the test leave
        // these copies as they were.
        kept = new Vector[] { (Vector) AppHost.bookmarks.clone(), (Vector) list(host, "friendNames").clone(),
                (Vector) list(host, "historyUrls").clone() };
    }

    @After
    public void putTheListsBack() throws Exception {
        AppHost host = Phone.host();
        // The same Vector objects are refilled in place rather than replaced. Anything holding a
        // reference to a list, including the static bookmarks, then sees the restored contents.
        Vector[] lists = { AppHost.bookmarks, list(host, "friendNames"), list(host, "historyUrls") };
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
            for (int j = 0; j < kept[i].size(); j++) {
                lists[i].addElement(kept[i].elementAt(j));
            }
        }
        // Saving writes the restored lists back to the records, so a later loadData reads them
        // rather than what this test left.
        host.saveSession();
    }

    @Test
    public void typedAddressesAreOfferedAgainFromTheInputHistory() throws Exception {
        AppHost host = phone();
        typeAddress(host, "http://site.example/deck.wml");
        Phone.loaded(host.currentTab(), "http://site.example/deck.wml");

        // Enter address (2), then the phone's own editor (-126 code 4), the same steps typeAddress
        // takes.
        host.doAction((byte) 2);
        host.dispatchCommand((byte) -126, (byte) 4, null);
        TextBox box = shown(host, TextBox.class);
        // The box is emptied before the menu is opened, and the history list then supplies the
        // address.
        box.setString("");
        menu(host, "exitCommand");
        List history = shown(host, List.class);
        assertEquals("http://site.example/deck.wml", history.getString(0));
        // Command 700 on the history list puts the chosen row, row 0 here, into the TextBox.
        press(host, 700);
        assertEquals("http://site.example/deck.wml", shown(host, TextBox.class).getString());
        press(host, "cancelCommand");
        waitShowing(host, host);
        host.dispatchCommand((byte) -126, (byte) 2, null);
    }

    @Test
    public void historyAndClipboardComeBackFromTheRecord() throws Exception {
        AppHost host = phone();
        PageCanvas tab = host.currentTab();
        // Engine row 1 is used, so the echo search page enters the page history before the two
        // pages opened next.
        search(host, "x", 1);
        Phone.waitFor("the search", () -> Phone.idle(tab) && tab.getCurrentItem().name.indexOf("/echo?q=x") != -1);
        Phone.open("http://site.example/page.xhtml");
        Page deck = Phone.open("http://site.example/deck.wml");
        // The newest page is appended at the end of bookmarks, so lastElement is the deck just
        // opened.
        TreeNode last = (TreeNode) AppHost.bookmarks.lastElement();
        assertEquals("Deck: first card", last.label);
        assertEquals("http://site.example/deck.wml", last.url);
        // A server page shows the history (builtin history_rec), newest first.
        String shown = Phone.text(Phone.open("http://site.example/history.xhtml"));
        // The history page lists entries newest first, so the deck title must come before the
        // XHTML page title.
        assertTrue(shown, shown.indexOf("\u00bbDeck: first card\u00bbXHTML test page") != -1);
        deck = Phone.open("http://site.example/deck.wml");
        // Row 3 copies all of the page's text; it becomes element 0 of friendNames, the clipboard.
        copy(host, 3);
        String copied = (String) list(host, "friendNames").elementAt(0);
        assertEquals(host.currentTab().getAllText(deck), copied);

        // The lists are saved, then emptied in memory, and choiceIndex is set to -1. After that,
        // only loadData can make them equal the saved state and set choiceIndex to 1.
        host.saveSession();
        String before = state(host);
        AppHost.bookmarks.removeAllElements();
        list(host, "friendNames").removeAllElements();
        list(host, "historyUrls").removeAllElements();
        host.choiceIndex = -1;
        call(host, "loadData");
        assertEquals(before, state(host));
        assertEquals(1, host.choiceIndex);
    }

    @Test
    public void historiesKeepTheirLimits() throws Exception {
        AppHost host = phone();
        PageCanvas tab = host.currentTab();
        // Typed addresses: newest first, each once, at most 10.
        for (int i = 0; i <= 11; i++) {
            // Twelve addresses are typed, and the last repeats n=5. That makes 11 distinct
            // addresses against a limit of 10, so n=0 is dropped. The repeated n=5 moves to the
            // front, giving n=5, n=10, n=9 and so on down to n=1.
            String n = "n=" + (i == 11 ? 5 : i);
            typeAddress(host, "ext:a:http://site.example/echo?" + n);
            // Typing only starts the load, so each round waits for the tab to show that address.
            // Otherwise the next typing could overlap it.
            Phone.waitFor(n, () -> Phone.idle(tab) && tab.getCurrentItem().name.endsWith(n));
        }
        Vector typed = list(host, "historyUrls");
        assertEquals(10, typed.size());
        assertEquals("ext:a:http://site.example/echo?n=5", typed.elementAt(0));
        assertEquals("ext:a:http://site.example/echo?n=10", typed.elementAt(1));
        assertEquals("ext:a:http://site.example/echo?n=1", typed.elementAt(9));

        // Page history: only pages of type 0 and 1 with a URL, at most 20, the oldest dropped.
        int pages = AppHost.bookmarks.size();
        // A page of type 4 and a page without a name are both passed to addLog, and neither may
        // enter the history.
        Page internal = new Page();
        internal.setName("ext:sms");
        internal.pageType = 4;
        host.addLog(internal);
        host.addLog(new Page());
        assertEquals(pages, AppHost.bookmarks.size());
        // Twenty-one pages go in against a limit of 20, so /0 and every older entry are dropped.
        // Since entries are appended, the oldest left, /1, sits at index 0.
        for (int i = 0; i <= 20; i++) {
            Page page = new Page();
            page.setName("http://site.example/" + i);
            host.addLog(page);
        }
        assertEquals(20, AppHost.bookmarks.size());
        assertEquals("http://site.example/1", ((TreeNode) AppHost.bookmarks.elementAt(0)).url);
        // The newest page, at index 19, was given only a name, and its label must equal
        // miscLabels[19].
        assertEquals(WebClient.miscLabels[19], ((TreeNode) AppHost.bookmarks.elementAt(19)).label);
    }

    @Test
    public void clearDataClearsTheRowsChosen() throws Exception {
        AppHost host = phone();
        PageCanvas tab = host.currentTab();
        typeAddress(host, "http://site.example/page.xhtml");
        Phone.loaded(tab, "http://site.example/page.xhtml");
        // The first echo sets the cookie. The second echo's text shows that the cookie was sent
        // back.
        echo(host, "a");
        assertTrue(echo(host, "b").indexOf("Cookie: echoes=") != -1);
        Phone.open("http://site.example/deck.wml");

        // input history and cookies
        clear(host, new int[] { 1, 4 });
        assertEquals(0, list(host, "historyUrls").size());
        assertTrue(AppHost.bookmarks.size() > 0);
        // The check waits for the tab to be idle before the next echo navigates, so the two loads
        // do not overlap.
        Phone.waitFor("u:cc", () -> Phone.idle(tab));
        assertTrue(echo(host, "b").indexOf("Cookie: none") != -1);

        // page cache and history: each tab keeps only the page it shows
        clear(host, new int[] { 0, 2 });
        // After the cache is cleared, the tab keeps one item, the page it shows, and the page
        // history is empty.
        assertEquals(1, tab.items.size());
        assertEquals(0, AppHost.bookmarks.size());
    }

    @Test
    public void trafficCountsTheBytesReceivedUntilCleared() throws Exception {
        AppHost host = phone();
        PageCanvas tab = host.currentTab();
        // AppHost.bookmarkCount holds the byte count here; the test measures how much it grows.
        int before = AppHost.bookmarkCount;
        host.navigateTo("ext:a:http://site.example/deck.wml", null, 0);
        Phone.waitFor("the deck", () -> Phone.idle(tab) && "http://site.example/deck.wml".equals(tab.getCurrentItem().name));
        // The count must grow by at least the size of the deck file served by the stub site.
        assertTrue(AppHost.bookmarkCount - before >= new java.io.File("stubs/site/deck.wml").length());
        String text = Phone.text(Phone.open("http://site.example/history.xhtml"));
        // The history page ends with the miscLabels[21] label, a separator, then a number with a
        // B, K or M unit.
        assertTrue(text, text.matches("(?s).*" + WebClient.miscLabels[21] + "\u00bb[1-9][0-9.]*[BKM]"));

        // tools > clear, the traffic row alone: no message.
        host.doAction((byte) 34);
        // Only row 3 is checked. Unlike clear(), no Alert is expected, so the test waits for the
        // browser screen straight away.
        shown(host, List.class).setSelectedIndex(3, true);
        press(host, "optionsCommand");
        waitShowing(host, host);
        assertEquals(0, AppHost.bookmarkCount);
    }

    @Test
    public void clipboardCopiesPastesAndManages() throws Exception {
        AppHost host = phone();
        Page deck = Phone.open("http://site.example/deck.wml");
        // "selected link" copies the focused link's URL, "screen" the text shown.
        for (int i = deck.maxIndex; i >= 0; i--) {
            if (deck.itemTypes[i] == 4) {
                deck.focusIndex = (short) i;
            }
        }
        copy(host, 1);
        // readLink(...)[0] is compared with the copied text, the URL of the focused item.
        assertEquals(PageCanvas.readLink(deck, deck.focusIndex)[0], list(host, "friendNames").elementAt(0));
        copy(host, 2);
        String screen = (String) list(host, "friendNames").elementAt(0);
        assertEquals(host.currentTab().getVisibleText(deck), screen);

        // The notepad (35) takes a paste from the clipboard list and keeps the note.
        host.doAction((byte) 35);
        shown(host, TextBox.class).setString("note: ");
        menu(host, "openCommand");
        assertEquals(screen, shown(host, List.class).getString(0));
        // Command 600 on the clipboard list appends the chosen clip to the text already in the
        // notepad.
        press(host, 600);
        assertEquals("note: " + screen, shown(host, TextBox.class).getString());
        press(host, "homeCommand");
        waitShowing(host, host);
        // Reopening the notepad must show the note again, so the note survives leaving with
        // homeCommand.
        host.doAction((byte) 35);
        assertEquals("note: " + screen, shown(host, TextBox.class).getString());
        press(host, "backCommand");
        waitShowing(host, host);

        // Manage (38): edit, delete.
        host.doAction((byte) 38);
        shown(host, List.class);
        // On the manage list, 604 opens the selected clip, row 0, for editing, and 605 saves it.
        press(host, 604);
        shown(host, TextBox.class).setString("edited");
        press(host, 605);
        assertEquals("edited", shown(host, List.class).getString(0));
        assertEquals("edited", list(host, "friendNames").elementAt(0));
        int size = list(host, "friendNames").size();
        // 601 deletes a clip, and the clipboard shrinks by exactly one.
        press(host, 601);
        assertEquals(size - 1, list(host, "friendNames").size());
        press(host, "backCommand");
        waitShowing(host, host);
    }

    @Test
    public void clipboardKeepsTenNewestFirstAndRefusesNothing() throws Exception {
        AppHost host = phone();
        Vector clips = list(host, "friendNames");
        host.doAction((byte) 35);
        TextBox box = shown(host, TextBox.class);
        // Eleven clips are saved against a limit of 10, newest first, so "clip 0" is dropped. Each
        // save shows an Alert that must be dismissed before the box is current again.
        for (int i = 0; i < 11; i++) {
            box.setString("clip " + i);
            press(host, "clearCommand");
            dismiss(host);
            waitShowing(host, box);
        }
        assertEquals(10, clips.size());
        assertEquals("clip 10", clips.elementAt(0));
        assertEquals("clip 1", clips.elementAt(9));
        box.setString("");
        // An empty text is refused with the miscLabels[33] warning, and the clipboard stays as it
        // was.
        menu(host, "clearCommand");
        assertEquals(WebClient.miscLabels[33], shown(host, Alert.class).getString());
        assertEquals("clip 10", clips.elementAt(0));
        dismiss(host);
        waitShowing(host, box);
        press(host, "backCommand");
        waitShowing(host, host);
    }

    @Test
    public void searchFillsTheEngineTemplate() throws Exception {
        AppHost host = phone();
        search(host, "a b&c", 1);
        PageCanvas tab = host.currentTab();
        Phone.waitFor("the echo", () -> Phone.idle(tab) && tab.getCurrentItem().name.indexOf("/echo?q=") != -1);
        // In the template the space becomes + and the & becomes %26. The echo page then shows the
        // query decoded back to "a b&c".
        assertEquals("http://site.example/echo?q=a+b%26c", tab.getCurrentItem().name);
        assertTrue(Phone.text(tab.getCurrentItem()).indexOf("q = a b&c") != -1);
    }

    @Test
    public void smsFormSendsThroughThePhone() throws Exception {
        AppHost host = phone();
        Phone.open("http://site.example/deck.wml");
        host.doAction((byte) 41);
        Page form = host.currentTab().getFocusedItem();
        assertEquals("ext:sms", form.name);
        fill(host, form, "ext:num", "5551234");
        fill(host, form, "txt", "hello there & more");
        focus(form, "send");
        // Key -5 acts as select here, as in fill, and pressing it on the focused send item sends
        // the form.
        Phone.key(-5);
        // The SMS body is percent-encoded, with %20 for spaces and %26 for &, unlike the + the
        // search uses.
        Phone.waitFor("the request", () -> requests.contains("sms:5551234?body=hello%20there%20%26%20more"));
        Phone.loaded(host.currentTab(), "http://site.example/deck.wml");

        // "recommend" (42) offers the same form with the text filled in.
        host.doAction((byte) 42);
        form = host.currentTab().getFocusedItem();
        // Recommend (42) fills txt with miscLabels[74].
        assertEquals(WebClient.miscLabels[74], Phone.field(form, "txt").text);
        host.doAction((byte) 12);
    }

    @Test
    public void callsGoThroughThePhoneFromTheMenuAndFromLinks() throws Exception {
        AppHost host = phone();
        host.doAction((byte) 81);
        shown(host, TextBox.class).setString("12345");
        // Command 800 on the number box hands "tel:" plus the typed number to the phone.
        press(host, 800);
        Phone.waitFor("the call", () -> requests.contains("tel:12345"));
        press(host, "backCommand");
        waitShowing(host, host);

        String[][] links = { { "tel:5550001", "5550001" }, { "wtai://wp/mc;5550002", "5550002" },
                { "ext:tel/5550003", "5550003" } };
        for (int i = 0; i < links.length; i++) {
            host.navigateTo(links[i][0], null, 0);
            assertEquals(links[i][1], shown(host, TextBox.class).getString());
            press(host, 800);
            String call = "tel:" + links[i][1];
            Phone.waitFor(call, () -> requests.contains(call));
            press(host, "backCommand");
            waitShowing(host, host);
        }

        // An empty number is refused with a warning.
        host.doAction((byte) 81);
        shown(host, TextBox.class);
        // The request count before the press shows whether any call was made, since requests is
        // shared and never cleared.
        int made = requests.size();
        press(host, 800);
        dismiss(host);
        assertEquals(made, requests.size());
        // After the warning is dismissed, any screen but an Alert will do.
        waitShowing(host, null);
        press(host, "backCommand");
        waitShowing(host, host);
    }

    @Test
    public void settingsAndAccountRecordsLoadAtStart() throws Exception {
        AppHost host = phone();
        byte font = RecordSettings.dataSizeLimit;
        boolean cookies = RecordSettings.cookiesEnabled;
        String name = AppHost.serialNumber;
        String password = AppHost.accountPassword;
        try {
            // Values are saved to the records, then the fields are set to other values. After
            // that, only AppUtils.init reading the records can bring the saved values back.
            RecordSettings.dataSizeLimit = 2;
            RecordSettings.cookiesEnabled = !cookies;
            AppHost.serialNumber = "user-a";
            AppHost.accountPassword = "secret";
            RecordSettings.saveOptions();
            RecordSettings.savePrefs();
            RecordSettings.saveAccount();
            RecordSettings.dataSizeLimit = 4;
            RecordSettings.cookiesEnabled = cookies;
            AppHost.serialNumber = "";
            AppHost.accountPassword = "";
            AppUtils.init((WebClient) field(host, "webClient"));
            assertEquals(2, RecordSettings.dataSizeLimit);
            assertEquals(!cookies, RecordSettings.cookiesEnabled);
            assertEquals("user-a", AppHost.serialNumber);
            assertEquals("secret", AppHost.accountPassword);
        } finally {
            // The original values are saved again, so the records stay as they were for later
            // tests and runs.
            RecordSettings.dataSizeLimit = font;
            RecordSettings.cookiesEnabled = cookies;
            AppHost.serialNumber = name;
            AppHost.accountPassword = password;
            RecordSettings.saveOptions();
            RecordSettings.savePrefs();
            RecordSettings.saveAccount();
        }
    }

    // ---- the phone ----

    /** The program, showing the browser screen. */
    private static AppHost phone() throws Exception {
        // The program counts as ready when the browser screen is current and its tab is idle and
        // not loading.
        AppHost host = Phone.host();
        waitShowing(host, host);
        Phone.waitFor("the page", () -> Phone.idle(host.currentTab()) && !host.currentTab().isLoading());
        return host;
    }

    /** Enter address (2), the phone's own editor (-126 code 4), OK, then go (-126 code 1). */
    private static void typeAddress(AppHost host, String url) throws Exception {
        host.doAction((byte) 2);
        host.dispatchCommand((byte) -126, (byte) 4, null);
        shown(host, TextBox.class).setString(url);
        // openCommand2 closes the editor, and -126 code 1 then starts loading the address.
        press(host, "openCommand2");
        waitShowing(host, host);
        host.dispatchCommand((byte) -126, (byte) 1, null);
    }

    /** Copy (30): row 0 word, 1 link, 2 screen, 3 all. */
    private static void copy(AppHost host, int row) throws Exception {
        host.doAction((byte) 30);
        shown(host, List.class).setSelectedIndex(row, true);
        // The copy is confirmed with infoCommand, and an Alert follows that must be dismissed.
        press(host, "infoCommand");
        dismiss(host);
        waitShowing(host, host);
    }

    /** Search (5) for text with the engine in row engine. */
    private static void search(AppHost host, String text, int engine) throws Exception {
        host.doAction((byte) 5);
        Form form = shown(host, Form.class);
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(engine, true);
        press(host, "formOkCommand");
        waitShowing(host, host);
    }

    /** Clear data (34) with the rows given checked. */
    private static void clear(AppHost host, int[] rows) throws Exception {
        host.doAction((byte) 34);
        List list = shown(host, List.class);
        for (int i = 0; i < rows.length; i++) {
            list.setSelectedIndex(rows[i], true);
        }
        press(host, "optionsCommand");
        // Clearing with rows checked shows the miscLabels[68] Alert; with no Alert the dismiss
        // step would time out.
        assertEquals(WebClient.miscLabels[68], shown(host, Alert.class).getString());
        dismiss(host);
        waitShowing(host, host);
    }

    /** Opens the site's /echo directly (it sets a cookie) and returns its text. */
    private static String echo(AppHost host, String value) throws Exception {
        PageCanvas tab = host.currentTab();
        host.navigateTo("ext:a:http://site.example/echo?v=" + value, null, 0);
        // The current item's name may still be null while the page loads, so it is checked before
        // endsWith.
        Phone.waitFor("the echo", () -> Phone.idle(tab) && tab.getCurrentItem().name != null
                && tab.getCurrentItem().name.endsWith("v=" + value));
        return Phone.text(tab.getCurrentItem());
    }

    private static <T> T shown(AppHost host, Class<T> type) throws Exception {
        // The screen changes asynchronously, so this polls until the current Displayable is of the
        // wanted type, then returns it cast.
        Phone.waitFor(type.getName(), () -> type.isInstance(host.display.getCurrent()));
        return type.cast(host.display.getCurrent());
    }

    /** Presses OK on the Alert shown. */
    private static void dismiss(AppHost host) throws Exception {
        Alert alert = shown(host, Alert.class);
        // The Alert's listener is called directly with DISMISS_COMMAND, so the test does not wait
        // for any timeout.
        Phone.listener(alert).commandAction(Alert.DISMISS_COMMAND, alert);
    }

    /** Waits until screen (null: any but an Alert) is shown. */
    private static void waitShowing(AppHost host, Displayable screen) throws Exception {
        Phone.waitFor("the screen", () -> screen == null ? !(host.display.getCurrent() instanceof Alert)
                : host.display.getCurrent() == screen);
    }

    /** Presses a command of the screen shown (see command) on a soft key. */
    private static void press(AppHost host, Object which) throws Exception {
        Displayable screen = host.display.getCurrent();
        // AppHost itself is called as the command listener, with the screen that is current at the
        // time of the call.
        host.commandAction(command(host, screen, which), screen);
    }

    /**
     * Picks a command as the phone does when the screen has more commands than soft keys: from
     * MicroEmulator's own menu list, whose choice runs on the event thread.
     */
    private static void menu(AppHost host, Object which) throws Exception {
        Displayable screen = host.display.getCurrent();
        Command command = command(host, screen, which);
        // The menu action opens MicroEmulator's list of the screen's overflow commands. Its rows
        // follow the private menuCommands Vector, read below by reflection.
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Phone.waitFor("the menu", () -> host.display.getCurrent() != screen);
        List menu = (List) host.display.getCurrent();
        java.lang.reflect.Field rows = CommandManager.class.getDeclaredField("menuCommands");
        rows.setAccessible(true);
        int row = ((Vector) rows.get(CommandManager.getInstance())).indexOf(command);
        assertTrue(which + " in the menu", row != -1);
        menu.setSelectedIndex(row, true);
        CommandListener choose = Phone.listener(menu);
        // The choice is run on the display's event thread through callSerially, and the helper
        // then waits until the menu list is no longer shown.
        host.display.callSerially(() -> choose.commandAction(List.SELECT_COMMAND, menu));
        Phone.waitFor("the command", () -> host.display.getCurrent() != menu);
    }

    /** The command of the screen: the one AppHost keeps in the field named which, or the Command2 with the id which. */
    private static Command command(AppHost host, Displayable screen, Object which) throws Exception {
        // getCommands is not public, so it is reached by reflection on Displayable.
        java.lang.reflect.Method all = Displayable.class.getDeclaredMethod("getCommands");
        all.setAccessible(true);
        Vector commands = (Vector) all.invoke(screen);
        Command command = null;
        for (int i = 0; i < commands.size(); i++) {
            Object c = commands.elementAt(i);
            // A String is matched by identity against the AppHost field of that name, and an
            // Integer against a Command2's id. If several match, the last one wins; if none match,
            // assertNotNull fails the test.
            if (which instanceof String ? c == field(host, (String) which)
                    : c instanceof Command2 && ((Command2) c).id == ((Integer) which).intValue()) {
                command = (Command) c;
            }
        }
        assertNotNull(which + " on " + screen, command);
        return command;
    }

    private static Object field(AppHost host, String name) throws Exception {
        java.lang.reflect.Field f = AppHost.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(host);
    }

    private static Vector list(AppHost host, String name) throws Exception {
        return (Vector) field(host, name);
    }

    private static void call(AppHost host, String method) throws Exception {
        java.lang.reflect.Method m = AppHost.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(host);
    }

    /** The page history, the clipboard and the typed addresses, as one text. */
    private static String state(AppHost host) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < AppHost.bookmarks.size(); i++) {
            TreeNode n = (TreeNode) AppHost.bookmarks.elementAt(i);
            // Each entry adds its flags, label and URL, so loadData must restore all three and
            // their order.
            b.append(n.flags).append(' ').append(n.label).append(' ').append(n.url).append('\n');
        }
        // The clipboard and the typed list are appended with Vector's toString, so their order
        // counts too.
        return b.append(list(host, "friendNames")).append(list(host, "historyUrls")).toString();
    }

    /** Types text into the page's field name: select opens the TextBox, OK closes it. */
    private static void fill(AppHost host, Page page, String name, String text) throws Exception {
        focus(page, name);
        Phone.key(-5);
        TextBox box = shown(host, TextBox.class);
        box.setString(text);
        // closeCommand hands the box's text to the focused field and returns to the browser
        // screen.
        host.commandAction(host.closeCommand, box);
        waitShowing(host, host);
    }

    /** Moves the focus to the form field named name. */
    private static void focus(Page page, String name) {
        for (int i = 0; i <= page.maxIndex; i++) {
            // Items of type 12 are form fields. Their names are stored encoded and are decoded
            // with decodeUtf8 before the compare.
            if (page.itemTypes[i] == 12
                    && name.equals(AppUtils.decodeUtf8(((Choice) page.controls.elementAt(page.itemRefs[i])).name))) {
                page.focusIndex = (short) i;
                return;
            }
        }
        // A missing field fails the test at once rather than leaving the focus on some other item.
        throw new AssertionError("no field " + name);
    }
}
