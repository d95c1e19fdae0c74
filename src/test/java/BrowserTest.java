/*
 * Drives one shared AppHost, taken from Phone.host(), the way a phone user would, and checks what
 * the browser shows afterwards. Each test starts from the tab that is current when plainPage runs
 * and compares later tabs against it by identity. leave() closes dialogs, menus and the inline
 * editor, trims back to one tab and reopens DECK, so the next test starts in a known place. The
 * helpers send keys through Phone.key, walk the focus with the down key and read the commands on
 * lcdui screens by reflection. Static settings such as AppHost.deviceFeatures and RecordSettings
 * fields are changed inside try blocks and put back in finally, because they outlive the test.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The browser screen as the user drives it: address entry, links and form controls, history,
 * tabs, the menus, the display toggles, exit and memory relief. Keys go in as the phone sends them
 * (keyPressed/keyReleased), menu codes through sendAction, the lcdui screens through commandAction.
 */
public class BrowserTest {
    /**
     * The tests show this WML deck loading directly (pageType 1), while PAGE, an XHTML page, comes
     * through the gateway (pageType 0).
     */
    static final String DECK = "http://site.example/deck.wml";
    static final String PAGE = "http://site.example/page.xhtml";
    AppHost host;
    /**
     * The tab that was current when the test began; tab switches are checked with assertSame and
     * assertNotSame against it.
     */
    PageCanvas tab;

    /**
     * Loads nothing. Most tests therefore open their own page first, rather than relying on the
     * deck that leave() opened for them.
     */
    @Before
    public void plainPage() throws Exception {
        host = Phone.host();
        tab = host.currentTab();
    }

    /** Back to one tab on a plain page with the browser screen shown. */
    @After
    public void leave() throws Exception {
        // The browser screen is shown first, so that the checks below act on it rather than on a
        // TextBox, List or Alert that a failed test left open.
        host.display.setCurrent(host);
        Phone.waitFor("the browser screen", () -> host.display.getCurrent() == host);
        // After code 25 a single tab remains: the tab test expects close (24) to keep the same tab
        // afterwards, because it is the last one.
        host.doAction((byte) 25);
        if (host.activeView != null) {
            host.active = true;
        }
        tab = host.currentTab();
        // Row 4 of the inline editor's menu is cancel. It is picked whenever backCommand3 sits on
        // the right soft key.
        if (host.backCommand3 != null && tab.getRightSoftKey() == host.backCommand3) {
            editorMenu(4);
        }
        // dialogMode 1 is an open dialog, such as the exit question, the page attributes or the
        // tab-limit message. The right soft key (-7) closes it, as the exit and attributes tests
        // check.
        if (tab.dialogMode == 1) {
            key(-7);
        }
        // An open popup menu (active 1) is also closed by the right soft key.
        if (tab.getPopup() != null && tab.getPopup().active == 1) {
            key(-7);
        }
        // Reopening the deck last leaves the one remaining tab on a loaded page for the next test.
        Phone.open(DECK);
    }

    /** One press and release of a key, as the phone delivers it. */
    void key(int code) throws Exception {
        // Negative codes are the phone's special keys: -6 and -7 are the left and right soft keys,
        // -5 is select, -1 and -2 are up and down, and -4 is right.
        Phone.key(code);
    }

    /** '#' then the key: the "#+key" shortcuts. */
    void hashKey(int code) throws Exception {
        // Only the '#' before the key makes it a shortcut. For example '#','0' opens the address
        // editor, '#','#' toggles full screen, '#','*' toggles pictures and '#','9' jumps between
        // the bottom and the top.
        key('#');
        key(code);
    }

    /** Moves the focus down until it is on an item of this type and subtype. */
    void downTo(int type, int subtype) throws Exception {
        // The cap of 40 presses makes a page without the wanted item fail instead of looping
        // forever. The tests use type 4 for links and type 12 for form controls, with subtype 0 a
        // text field, 14 a select list, 2 a checkbox and 4 a submit button.
        for (int n = 0; n < 40; n++) {
            Page page = host.currentTab().getFocusedItem();
            // A negative focusIndex means nothing is focused, so it is checked before itemTypes is
            // indexed.
            int i = page.focusIndex;
            if (i >= 0 && page.itemTypes[i] == type && page.itemSubtypes[i] == subtype) {
                return;
            }
            key(-2);
        }
        fail("no item " + type + "/" + subtype + " to focus");
    }

    Choice focusedChoice() {
        Page page = host.currentTab().getFocusedItem();
        // itemRefs maps a focus index to the control's position in page.controls.
        return (Choice) page.controls.elementAt(page.itemRefs[page.focusIndex]);
    }

    /** The screen shown once it is of this class. */
    Displayable shown(Class type) throws Exception {
        // Polls with Phone.waitFor instead of checking once, so a screen change made after
        // commandAction returns is still seen.
        Phone.waitFor(type.getName(), () -> type.isInstance(host.display.getCurrent()));
        return host.display.getCurrent();
    }

    /** The commands the program added to a screen, in order. */
    static Vector commands(Displayable d) throws Exception {
        // getCommands is not public on Displayable; getDeclaredMethod finds it anyway, and
        // setAccessible lets invoke call it.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static Command command(Displayable d, String label) throws Exception {
        Vector all = commands(d);
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                return (Command) all.elementAt(i);
            }
        }
        // A missing label fails the test with its name instead of returning null.
        throw new AssertionError("no command " + label);
    }

    String name() {
        // Uses the page loaded in the tab (getCurrentItem), not the focused view, and gives null
        // when the tab holds no page.
        Page page = host.currentTab().getCurrentItem();
        return page == null ? null : page.name;
    }

    String label(Command2 c) {
        return c == null ? null : c.getLabel();
    }

    // ---- the jobs ----

    @Test
    public void opensAnAddressTypedInTheInlineEditor() throws Exception {
        Phone.open(PAGE);
        hashKey('0');
        // inputTexts[5] on the right soft key is how the tests recognise the open inline editor.
        assertEquals(WebClient.inputTexts[5], label(tab.getRightSoftKey()));
        for (char c : "http://site.example/deck.wml".toCharArray()) {
            key(c);
        }
        // The left soft key opens the editor's menu (popup active 1), and select then takes its
        // first row, go.
        key(-6);
        assertEquals(1, tab.getPopup().active);
        key(-5);
        Page deck = Phone.loaded(tab, DECK);
        assertEquals("a WML deck goes direct", 1, deck.pageType);
        assertTrue(Phone.text(deck).contains("first card"));
        // Once the load has finished, the left soft key is back to buttonLabels[0].
        assertEquals(WebClient.buttonLabels[0], label(tab.getLeftSoftKey()));

        hashKey('0');
        for (char c : "site.example/page.xhtml".toCharArray()) {
            key(c);
        }
        key(-5);
        Page page = Phone.loaded(tab, PAGE);
        assertEquals("other pages come through the gateway", 0, page.pageType);
    }

    @Test
    public void opensAnAddressTypedInTheUrlBox() throws Exception {
        // With bit 64 set, action 2 opens a TextBox titled URL instead of the inline editor. The
        // bit is cleared in finally because deviceFeatures is static.
        AppHost.deviceFeatures |= 64;
        try {
            host.doAction((byte) 2);
            TextBox box = (TextBox) shown(TextBox.class);
            assertEquals("URL", box.getTitle());
            box.setString(PAGE);
            // The box's first command accepts the address and loads it.
            host.commandAction((Command) commands(box).elementAt(0), box);
            shown(AppHost.class);
            Phone.loaded(tab, PAGE);

            host.doAction((byte) 2);
            box = (TextBox) shown(TextBox.class);
            // The dialogLabels[4] command lists the typed addresses newest first; SELECT_COMMAND
            // then copies the chosen one back into the URL box.
            host.commandAction(command(box, WebClient.dialogLabels[4]), box);
            List history = (List) shown(List.class);
            assertEquals(PAGE, history.getString(0));
            host.commandAction(List.SELECT_COMMAND, history);
            assertEquals(PAGE, ((TextBox) shown(TextBox.class)).getString());
        } finally {
            AppHost.deviceFeatures &= ~64;
        }
    }

    @Test
    public void followsALinkAndFillsTheFormControls() throws Exception {
        Phone.open(PAGE);
        downTo(4, 0);
        key(-5);
        Phone.loaded(tab, DECK);
        // '7' goes back in history; in the next test '9' goes forward.
        key('7');
        Phone.loaded(tab, PAGE);

        downTo(12, 0);
        key(-5);
        TextBox field = (TextBox) shown(TextBox.class);
        assertEquals("hello", field.getString());
        field.setString("typed words");
        // Accepting the field's box writes the typed words into the focused Choice's text.
        host.commandAction((Command) commands(field).elementAt(0), field);
        shown(AppHost.class);
        assertEquals("typed words", focusedChoice().text);

        downTo(12, 14);
        key(-5);
        List options = (List) shown(List.class);
        assertEquals(3, options.size());
        // The form preselects Medium. Picking index 2 stores 2 in selected[0].
        assertEquals("Medium", options.getString(options.getSelectedIndex()));
        options.setSelectedIndex(2, true);
        host.commandAction(List.SELECT_COMMAND, options);
        shown(AppHost.class);
        assertEquals(2, focusedChoice().selected[0]);

        downTo(12, 2);
        assertTrue(focusedChoice().checked);
        // Select toggles a checkbox in place, without opening any screen.
        key(-5);
        assertFalse(focusedChoice().checked);

        downTo(12, 4);
        // The submit posts to the echo page, which prints each field as "name = value". "size = l"
        // is the value of the option at index 2, and the unchecked box sends nothing, so "agree"
        // is absent.
        key(-5);
        Page echo = Phone.loaded(tab, "http://site.example/echo");
        String text = Phone.text(echo);
        assertTrue(text, text.contains("text = typed words"));
        assertTrue(text, text.contains("size = l"));
        assertFalse(text, text.contains("agree"));
    }

    @Test
    public void goesBackForwardRefreshesAndStops() throws Exception {
        Phone.open(PAGE);
        assertEquals("the right soft key goes back", WebClient.buttonLabels[4], label(tab.getRightSoftKey()));
        key('7');
        Phone.loaded(tab, DECK);
        key('9');
        Phone.loaded(tab, PAGE);
        // Action 12 goes back and 11 goes forward. name() is read at once without waiting for a
        // load, so these steps switch to pages already held in the tab.
        host.doAction((byte) 12);
        assertEquals(DECK, name());
        host.doAction((byte) 11);
        assertEquals(PAGE, name());
        key(-7);
        Phone.loaded(tab, DECK);

        Page before = tab.getCurrentItem();
        // Refresh ('*') is not idle straight after the key press, and it reloads into the same
        // history item, which assertSame checks.
        key('*');
        assertFalse("refresh starts a load", Phone.idle(tab));
        Phone.loaded(tab, DECK);
        assertSame(before, tab.getCurrentItem());

        // Port 0 binds a free local port. The socket accepts the connection but never answers, so
        // the load stays pending until the test stops it. networkMode is set to 1 for that load
        // and restored in finally.
        ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        byte network = RecordSettings.networkMode;
        RecordSettings.networkMode = 1;
        try {
            silent.setSoTimeout(20000);
            host.navigateTo("ext:a:http://127.0.0.1:" + silent.getLocalPort() + "/slow.wml", null, 0);
            // accept blocks (at most 20 s) until the browser connects, so the stop below acts on a
            // request that is really in flight.
            Socket waiting = silent.accept();
            Phone.waitFor("the loading soft key", () -> tab.getRightSoftKey() == host.dismissCommand);
            // The right soft key, showing dismissCommand while loading, stops the load. mode
            // returns to 0 and the deck stays current.
            key(-7);
            assertEquals(0, tab.mode);
            assertEquals(WebClient.buttonLabels[0], label(tab.getLeftSoftKey()));
            waiting.close();
        } finally {
            RecordSettings.networkMode = network;
            silent.close();
        }
        Phone.waitFor("the stopped load", () -> Phone.idle(tab));
        assertEquals(DECK, name());
    }

    @Test
    public void followingALinkFromABackPageKeepsTheOlderPages() throws Exception {
        // Trace: five pages fill five items, two backs make ?3 current, and opening PAGE drops ?4
        // and ?5, giving 3 + 1 = 4.
        for (int n = 1; n <= 5; n++) {
            Phone.open(DECK + "?" + n);
        }
        host.doAction((byte) 12);
        host.doAction((byte) 12);
        Phone.waitFor("the back page", () -> Phone.idle(tab));
        Phone.open(PAGE);
        assertEquals("three pages up to the back page, then the new one", 4, tab.items.size());
    }

    @Test
    public void aTabWithoutAPageShowsItsSoftKeysAndStatusBar() throws Exception {
        // A tab with no page must still build its soft keys and paint its status bar; its left
        // soft key is cmdBack.
        PageCanvas empty = new PageCanvas(host);
        empty.refreshCommands();
        empty.paintStatusBar(new TranslatedGraphics(Image.createImage(AppHost.screenWidth, AppHost.screenHeight).getGraphics()));
        assertSame(host.cmdBack, empty.getLeftSoftKey());
    }

    @Test
    public void opensSwitchesAndClosesTabs() throws Exception {
        Phone.open(PAGE);
        // 23 opens a tab on the start page; 21 and 22 step to the next and previous tab, wrapping
        // at the ends; 24 closes the current tab.
        host.doAction((byte) 23);
        PageCanvas second = host.currentTab();
        assertNotSame(tab, second);
        assertEquals("ext:startpage", name());
        host.doAction((byte) 21);
        assertSame(tab, host.currentTab());
        host.doAction((byte) 22);
        assertSame(second, host.currentTab());
        host.doAction((byte) 24);
        assertSame(tab, host.currentTab());

        downTo(4, 0);
        // On a focused link, 28 opens it in a background tab and 29 opens it in a new tab that
        // becomes current.
        host.doAction((byte) 28);
        assertSame("a background tab keeps the current one", tab, host.currentTab());
        host.doAction((byte) 29);
        PageCanvas front = host.currentTab();
        assertNotSame(tab, front);
        Phone.loaded(front, DECK);

        // A tap at x 1, two pixels below tabBarHeight, selects the first tab of the strip; '3'
        // then moves to another tab.
        host.pointerPressed(1, AppHost.tabBarHeight + 2);
        host.pointerReleased(1, AppHost.tabBarHeight + 2);
        assertSame("a tap on the first tab of the strip", tab, host.currentTab());
        key('3');
        assertNotSame(tab, host.currentTab());
        host.doAction((byte) 25);
        assertSame(front, host.currentTab());
        host.doAction((byte) 24);
        assertSame("the last tab stays", front, host.currentTab());
    }

    @Test
    public void drivesTheMainMenuAndTheContextMenu() throws Exception {
        Phone.open(PAGE);
        // Trace: two downs and select open the window submenu, then two more downs and select take
        // new window, which closes the menu (active 0).
        key(-6);
        TreeMenu menu = tab.getPopup();
        assertEquals(1, menu.active);
        assertEquals(WebClient.buttonLabels[6], label(tab.getRightSoftKey()));
        key(-2);
        key(-2);
        key(-5);
        key(-2);
        key(-2);
        key(-5);
        assertEquals("window > new window", 0, menu.active);
        PageCanvas second = host.currentTab();
        assertNotSame(tab, second);
        host.doAction((byte) 24);
        key(-6);
        key(-7);
        assertEquals(0, tab.getPopup().active);
        assertEquals(WebClient.buttonLabels[4], label(tab.getRightSoftKey()));

        downTo(4, 0);
        // '1' on a link opens toolMenu; select takes its first row, which opens the link in a
        // background tab.
        key('1');
        assertEquals(1, host.toolMenu.active);
        key(-5);
        assertEquals(0, host.toolMenu.active);
        assertSame("open in background tab", tab, host.currentTab());
        key('3');
        Phone.loaded(host.currentTab(), DECK);
    }

    @Test
    public void savesTheSettingsPage() throws Exception {
        byte font = RecordSettings.textSize;
        boolean full = RecordSettings.fullScreenMode;
        try {
            // Action -100 opens the settings page as activeView, with save (buttonLabels[2]) on
            // the left soft key.
            host.doAction((byte) -100);
            PageCanvas settings = host.currentTab();
            assertSame(host.activeView, settings);
            assertEquals(WebClient.buttonLabels[2], label(settings.getLeftSoftKey()));
            downTo(12, 14);
            // The font control sits one row below the first select list.
            key(-2);
            assertEquals("ext:bs_font", AppUtils.decodeUtf8(focusedChoice().name));
            key(-5);
            List sizes = (List) shown(List.class);
            sizes.setSelectedIndex(2, true);
            host.commandAction(List.SELECT_COMMAND, sizes);
            shown(AppHost.class);
            downTo(12, 2);
            assertEquals("ext:bs_full_screen", AppUtils.decodeUtf8(focusedChoice().name));
            key(-5);
            // The left soft key saves. Zeroing the values and calling loadOptions proves they
            // reached the record and were not only kept in memory.
            key(-6);
            assertNotSame("save closes the page", settings, host.currentTab());
            assertEquals(2, RecordSettings.textSize);
            assertTrue(RecordSettings.fullScreenMode);
            // The host's font matches a freshly created main font, so saving rebuilt it for the
            // new size.
            assertEquals("the bigger font is in use", AppUtils.createMainFont().getSize(), host.font.getSize());
            RecordSettings.textSize = 0;
            RecordSettings.fullScreenMode = false;
            RecordSettings.loadOptions();
            assertEquals(2, RecordSettings.textSize);
            assertTrue(RecordSettings.fullScreenMode);

            host.doAction((byte) -100);
            key(-7);
            // The right soft key cancels without saving, leaving delegate null and the earlier tab
            // current.
            assertNull("cancel closes the page unsaved", host.currentTab().delegate);
            assertSame(tab, host.currentTab());
        } finally {
            RecordSettings.textSize = font;
            RecordSettings.fullScreenMode = full;
            RecordSettings.saveOptions();
            // Two toggles leave the restored full-screen flag as saved and make the host redo its
            // layout for it.
            host.toggleFullScreen();
            host.toggleFullScreen();
        }
    }

    @Test
    public void assignsAKeyAndRestoresTheDefaults() throws Exception {
        Phone.open(PAGE);
        host.doAction((byte) -103);
        KeyMenuCanvas keys = (KeyMenuCanvas) shown(KeyMenuCanvas.class);
        // Pressing '5' on the key screen swaps slots 0 and 5 of the stored list: the default
        // "|0|1|2|3|4|5|6|" becomes "|5|1|2|3|4|0|6|", so key 5 goes home, as key 0 did before.
        keys.keyPressed('5');
        keys.commandAction(command(keys, WebClient.buttonLabels[2]), keys);
        assertTrue(RecordSettings.loadLastUrl().startsWith("|5|1|2|3|4|0|6|"));
        shown(AppHost.class);
        key('5');
        assertEquals("key 5 now goes home", "ext:startpage", name());

        host.doAction((byte) -103);
        keys = (KeyMenuCanvas) shown(KeyMenuCanvas.class);
        // resetTexts[0] restores the default order, which save then stores.
        keys.commandAction(command(keys, WebClient.resetTexts[0]), keys);
        keys.commandAction(command(keys, WebClient.buttonLabels[2]), keys);
        assertTrue(RecordSettings.loadLastUrl().startsWith("|0|1|2|3|4|5|6|"));
        shown(AppHost.class);
        Phone.open(PAGE);
        key('0');
        assertEquals("ext:startpage", name());
    }

    @Test
    public void restoresTheDefaultSettings() throws Exception {
        String[] account = {AppHost.serialNumber, AppHost.accountPassword, AppHost.queryString, AppHost.siteName};
        // Every non-final static of RecordSettings is copied so the reset can be undone. Finals,
        // and fields that held null, are recorded as null and skipped when restoring.
        java.lang.reflect.Field[] fields = RecordSettings.class.getDeclaredFields();
        Object[] settings = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            settings[i] = java.lang.reflect.Modifier.isFinal(fields[i].getModifiers()) ? null : fields[i].get(null);
        }
        // Values that differ from the defaults are saved first, so the reset has something to
        // change.
        RecordSettings.imageMode = 0;
        RecordSettings.cookiesEnabled = false;
        RecordSettings.saveOptions();
        RecordSettings.savePrefs();
        try {
            // Action 52 resets: it shows miscLabels[48] and empties serialNumber, and reloading
            // then gives the defaults, imageMode 3 and cookies on.
            host.doAction((byte) 52);
            assertEquals(WebClient.miscLabels[48], ((javax.microedition.lcdui.Alert) shown(javax.microedition.lcdui.Alert.class)).getString());
            assertEquals("", AppHost.serialNumber);
            RecordSettings.imageMode = 0;
            RecordSettings.cookiesEnabled = false;
            RecordSettings.loadOptions();
            RecordSettings.loadPrefs();
            assertEquals(3, RecordSettings.imageMode);
            assertTrue(RecordSettings.cookiesEnabled);
        } finally {
            AppHost.serialNumber = account[0];
            AppHost.accountPassword = account[1];
            AppHost.queryString = account[2];
            AppHost.siteName = account[3];
            RecordSettings.saveAccount();
            for (int i = 0; i < fields.length; i++) {
                if (settings[i] != null) {
                    fields[i].set(null, settings[i]);
                }
            }
            RecordSettings.saveOptions();
            RecordSettings.savePrefs();
        }
    }

    @Test
    public void switchesNightModeRotationFullScreenAndPictures() throws Exception {
        Phone.open(PAGE);
        int day = host.colors[18];
        // Action 53 turns night mode on (theme 5, colours from colorThemes[5]) and stores it; a
        // second 53 restores the day colour.
        host.doAction((byte) 53);
        assertEquals(5, RecordSettings.theme);
        assertEquals(AppUtils.colorThemes[5][18], host.colors[18]);
        RecordSettings.theme = 0;
        RecordSettings.loadOptions();
        assertEquals("night mode is stored", 5, RecordSettings.theme);
        host.doAction((byte) 53);
        assertEquals(day, host.colors[18]);

        int width = AppHost.screenWidth, height = AppHost.screenHeight;
        // Action 37 turns the screen, swapping screenWidth and screenHeight. It runs again in
        // finally so the layout comes back even if a check fails.
        host.doAction((byte) 37);
        try {
            assertEquals(height, AppHost.screenWidth);
            assertEquals(width, AppHost.screenHeight);
            // The image is filled with magenta first; a changed bottom-right pixel proves the
            // turned screen painted to the corner. Masking with 0xFFFFFF drops the alpha byte.
            Image screen = Image.createImage(width, height);
            Graphics g = screen.getGraphics();
            g.setColor(0xFF00FF);
            g.fillRect(0, 0, width, height);
            host.refresh();
            host.paint(g);
            int[] corners = new int[1];
            screen.getRGB(corners, 0, 1, width - 1, height - 1, 1, 1);
            assertNotEquals("the turned screen fills the display", 0xFF00FF, corners[0] & 0xFFFFFF);
        } finally {
            host.doAction((byte) 37);
        }
        assertEquals(width, AppHost.screenWidth);

        int body = AppHost.bodyTop, view = AppHost.barHeight;
        // Full screen removes the title bar (tabBarHeight 0) and gives the page more height;
        // switching it off restores bodyTop.
        hashKey('#');
        assertTrue(RecordSettings.fullScreenMode);
        assertEquals("full screen has no title bar", 0, AppHost.tabBarHeight);
        assertTrue(AppHost.barHeight > view);
        hashKey('#');
        assertFalse(RecordSettings.fullScreenMode);
        assertEquals(body, AppHost.bodyTop);

        // '#','*' switches pictures off (imageMode 0), tells the user and stores the value; the
        // same shortcut brings back 3.
        hashKey('*');
        assertEquals("no pictures", 0, RecordSettings.imageMode);
        assertEquals(WebClient.settingLabels[25], ((javax.microedition.lcdui.Alert) shown(javax.microedition.lcdui.Alert.class)).getString());
        RecordSettings.imageMode = 3;
        RecordSettings.loadOptions();
        assertEquals(0, RecordSettings.imageMode);
        shown(AppHost.class);
        hashKey('*');
        assertEquals(3, RecordSettings.imageMode);
    }

    @Test
    public void showsThePageAttributes() throws Exception {
        Phone.open(PAGE);
        host.doAction((byte) 33);
        assertEquals(1, tab.dialogMode);
        assertEquals(WebClient.buttonLabels[6], label(tab.getRightSoftKey()));
        // activeItem is private, so reflection reads the attributes page. flushStreams runs before
        // getAllText so the text includes the page address.
        java.lang.reflect.Field popup = PageCanvas.class.getDeclaredField("activeItem");
        popup.setAccessible(true);
        Page attributes = (Page) popup.get(tab);
        assertEquals("ext:pg_attribute", attributes.name);
        attributes.flushStreams();
        assertTrue(tab.getAllText(attributes).contains(PAGE));
        key(-7);
        assertEquals(0, tab.dialogMode);
    }

    @Test
    public void scrollsAndMovesTheFocusWithTheKeys() throws Exception {
        Page page = Phone.open(PAGE);
        // '8' and '2' move the focus down and up, while '6' and '4' scroll a page down and up.
        key('8');
        int first = page.focusIndex;
        assertTrue(first >= 0);
        key('8');
        assertTrue(page.focusIndex > first);
        key('2');
        assertEquals(first, page.focusIndex);
        key('6');
        int down = page.scrollOffset;
        assertTrue("a page down", down > 0);
        key('4');
        assertEquals("a page up", 0, page.scrollOffset);
        settle(page);
        hashKey('9');
        // The bottom is the offset that puts the last line at the foot of the view: contentHeight
        // minus barHeight.
        assertEquals("to the bottom", page.contentHeight - AppHost.barHeight, page.scrollOffset);
        settle(page);
        hashKey('9');
        assertEquals("back to the top", 0, page.scrollOffset);
    }

    /** Paints until the page's scroll animation has reached its target. */
    void settle(Page page) throws Exception {
        // Each refresh and serviceRepaints paints a frame that moves drawOffset toward
        // scrollOffset; the wait ends when they meet.
        Phone.waitFor("the scroll", () -> {
            host.refresh();
            host.serviceRepaints();
            return page.drawOffset == page.scrollOffset;
        });
    }

    @Test
    public void asksBeforeExitAndSavesTheSession() throws Exception {
        Phone.open(PAGE);
        // Action -127 asks before exiting, with buttonLabels[5] and [6] on the soft keys.
        // Declining with the right soft key and asking again shows the question each time.
        host.doAction((byte) -127);
        assertEquals(1, tab.dialogMode);
        assertEquals(WebClient.buttonLabels[5], label(tab.getLeftSoftKey()));
        assertEquals(WebClient.buttonLabels[6], label(tab.getRightSoftKey()));
        key(-7);
        assertEquals(0, tab.dialogMode);
        host.doAction((byte) -127);
        assertEquals("asked again", 1, tab.dialogMode);
        key(-7);

        host.doAction((byte) 55);
        assertEquals(PAGE, name());

        hashKey('0');
        for (char c : "site.example/?saved".toCharArray()) {
            key(c);
        }
        key(-5);
        Phone.loaded(tab, "http://site.example/?saved");
        host.saveSession();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(RecordSettings.loadHistory()));
        for (int n = in.readByte(); n > 0; n--) {
            in.readByte();
            in.readUTF();
            in.readUTF();
        }
        in.readInt();
        for (int n = in.readByte(); n > 0; n--) {
            in.readUTF();
        }
        assertTrue(in.readByte() > 0);
        assertEquals("site.example/?saved", in.readUTF());
    }

    @Test
    public void relievesMemoryAndRendersImagesInTheBackground() throws Exception {
        Phone.open(PAGE);
        Page deck = Phone.open(DECK);
        // A cached icon is planted so the test can see ensureMemory drop cached images.
        // Integer.MAX_VALUE bytes can never be freed, so the call returns false, and a second call
        // within 5 s is refused.
        host.icons[5] = Image.createImage(1, 1);
        assertFalse("nothing left to free", host.ensureMemory(Integer.MAX_VALUE, 3));
        assertNull("the cached images are dropped too", host.icons[5]);
        assertFalse("a second call within 5 s is refused", host.ensureMemory(0, 3));
        key('7');
        Page page = Phone.loaded(tab, PAGE);
        // Going back loads the page that memory relief released, and its text is there again.
        assertTrue("the released page loads again", Phone.text(page).contains("XHTML test page"));

        int platform = AppUtils.platformType;
        // platformType 1 is set so the background render path runs; the worker is read through the
        // fontCache field.
        AppUtils.platformType = 1;
        try {
            // a queued page that was released meanwhile has no images left to render into
            host.queueLoad(new Page(), 0);
            AppHost.notifyWorker();
            java.lang.reflect.Field worker = AppHost.class.getDeclaredField("fontCache");
            worker.setAccessible(true);
            Phone.waitFor("the worker to drop the entry", () -> {
                try {
                    return ((RenderWorker) worker.get(null)).pending.isEmpty();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // Clearing the images and painting makes the worker render them again; the wait ends
            // once image 0 is back.
            for (int i = 0; i < page.images.size(); i++) {
                page.images.setElementAt(null, i);
            }
            Image screen = Image.createImage(AppHost.screenWidth, AppHost.screenHeight);
            host.refresh();
            host.paint(screen.getGraphics());
            Phone.waitFor("the worker's image", () -> page.images.size() > 0 && page.images.elementAt(0) != null);
        } finally {
            AppUtils.platformType = platform;
        }
    }

    // ---- the rules the jobs rest on ----

    /** Opens the inline editor's menu and picks its row (0 go, 1 new window, 2 native edit, 3 clear, 4 cancel). */
    void editorMenu(int row) throws Exception {
        // The left soft key opens the menu, each down moves one row and select picks the row.
        key(-6);
        for (int n = 0; n < row; n++) {
            key(-2);
        }
        key(-5);
    }

    /** The editor's text as its native-edit box shows it; the box is left with back. */
    String editorText() throws Exception {
        editorMenu(2);
        TextBox box = (TextBox) shown(TextBox.class);
        String text = box.getString();
        // dialogLabels[1] leaves the native box without applying its text.
        host.commandAction(command(box, WebClient.dialogLabels[1]), box);
        shown(AppHost.class);
        return text;
    }

    @Test
    public void editsTheAddressByMultiTapCandidatesAndTheEditorMenu() throws Exception {
        Phone.open(PAGE);
        hashKey('0');
        // Trace: three taps on 9 cycle w, x, y; 6 starts a new letter, which the right soft key
        // erases; ':' follows, giving "y:".
        key('9');
        key('9');
        key('9');
        key('6');
        key(-7);
        key(':');
        assertEquals("three taps on 9 give y; the right soft key erases", "y:", editorText());
        editorMenu(3);
        assertEquals("", editorText());
        key('w');
        java.lang.reflect.Field picked = AppHost.class.getDeclaredField("inputState");
        picked.setAccessible(true);
        Phone.waitFor("a candidate picked", () -> {
            try {
                return picked.getByte(host) == 2;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        key(-4);
        assertEquals("the first candidate taken with right", "www.", editorText());
        editorMenu(4);
        assertEquals("cancel leaves the page", PAGE, name());
        assertEquals(WebClient.buttonLabels[4], label(tab.getRightSoftKey()));

        hashKey('0');
        for (char c : "site.example/deck.wml".toCharArray()) {
            key(c);
        }
        // Row 1 opens the typed address in a tab behind the current one; '3' switches to that tab.
        editorMenu(1);
        assertSame("new window opens behind", tab, host.currentTab());
        key('3');
        Phone.loaded(host.currentTab(), DECK);
        host.doAction((byte) 24);

        hashKey('0');
        editorMenu(2);
        TextBox box = (TextBox) shown(TextBox.class);
        // Text set in the native edit box and accepted goes back into the inline editor, and
        // select loads it.
        box.setString("site.example/deck.wml");
        host.commandAction((Command) commands(box).elementAt(0), box);
        shown(AppHost.class);
        key(-5);
        Phone.loaded(tab, DECK);
    }

    @Test
    public void keepsTenTypedAddressesNewestFirst() throws Exception {
        AppHost.deviceFeatures |= 64;
        try {
            // Trace: eleven addresses, n = 0 to 10, leave ten kept, 10 down to 1, with 0 dropped.
            // Typing 4 again moves it to the top without a duplicate: 4, 10, 9, 8, 7, 6, 5, 3, 2,
            // 1, so the last row is 1.
            for (int n = 0; n <= 10; n++) {
                host.doAction((byte) 2);
                TextBox box = (TextBox) shown(TextBox.class);
                box.setString("site.example/?n=" + n);
                host.commandAction((Command) commands(box).elementAt(0), box);
                shown(AppHost.class);
                Phone.loaded(tab, "http://site.example/?n=" + n);
            }
            host.doAction((byte) 2);
            TextBox box = (TextBox) shown(TextBox.class);
            box.setString("site.example/?n=4");
            host.commandAction((Command) commands(box).elementAt(0), box);
            shown(AppHost.class);
            Phone.loaded(tab, "http://site.example/?n=4");

            host.doAction((byte) 2);
            box = (TextBox) shown(TextBox.class);
            host.commandAction(command(box, WebClient.dialogLabels[4]), box);
            List history = (List) shown(List.class);
            assertEquals(10, history.size());
            assertEquals("site.example/?n=4", history.getString(0));
            assertEquals("site.example/?n=10", history.getString(1));
            assertEquals("the oldest went, 4 moved up once", "site.example/?n=1", history.getString(9));
        } finally {
            AppHost.deviceFeatures &= ~64;
        }
    }

    @Test
    public void capsTheTabsAndKeepsTheSelectionInRange() throws Exception {
        // The first tab plus 13 more makes 14. A 15th is refused, the current tab stays and a
        // dialog tells the limit.
        for (int n = 1; n < 14; n++) {
            host.doAction((byte) 23);
        }
        PageCanvas last = host.currentTab();
        host.doAction((byte) 23);
        assertSame("no 15th tab", last, host.currentTab());
        assertEquals("the limit is told", 1, last.dialogMode);
        key(-7);
        host.doAction((byte) 24);
        PageCanvas before = host.currentTab();
        assertNotSame(last, before);
        // From the last tab, 21 wraps to the first; 22 steps back to the previous one.
        host.doAction((byte) 21);
        assertSame("past the last tab wraps to the first", tab, host.currentTab());
        host.doAction((byte) 22);
        assertSame(before, host.currentTab());
        // A tap past the screen width lies outside the tab strip and selects nothing.
        host.selectTabAt(AppHost.screenWidth + 10);
        assertSame("a tap past the strip changes nothing", before, host.currentTab());
    }

    @Test
    public void keepsTheMenuAboveTheSoftKeysAndWrapsAround() throws Exception {
        Phone.open(PAGE);
        key(-6);
        TreeMenu menu = tab.getPopup();
        // Up from the first row wraps to the last row, exit (-127).
        key(-1);
        key(-3);
        key(-4);
        Image screen = Image.createImage(AppHost.screenWidth, AppHost.screenHeight);
        // Painting sets each node's x, y, width and height, which the bound checks below read.
        host.refresh();
        host.paint(screen.getGraphics());
        java.lang.reflect.Field items = TreeMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        TreeNode exit = (TreeNode) ((Vector) items.get(menu)).elementAt(menu.selectedIndex);
        assertEquals("up from the first row is the last", -127, exit.commandId);
        assertTrue(exit.y + exit.height <= AppHost.bodyTop);
        // Up again reaches the settings row, and right opens its submenu; following next to the
        // last row checks that the submenu also ends at or above bodyTop.
        key(-1);
        key(-4);
        host.refresh();
        host.paint(screen.getGraphics());
        TreeNode setting = (TreeNode) ((Vector) items.get(menu)).elementAt(menu.selectedIndex);
        TreeNode lastRow = setting;
        while (lastRow.next != null) {
            lastRow = lastRow.next;
        }
        assertTrue("the submenu too", lastRow.y + lastRow.height <= AppHost.bodyTop);
        key(-7);
        assertEquals(0, menu.active);
    }
}
