import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Bookmarks: the editor of "add to bookmark" (13), the bookmark panel
 * (4, "ext:bmk") with its menu codes (-120), the "ext:bmk" record and the sync through the gateway.
 */
public class BookmarkTest {
    private AppHost host;

    /**
     * Waits until the browser screen is idle, then empties the record so each test starts with no
     * bookmarks.
     */
    @Before
    public void emptyTheBookmarks() throws Exception {
        host = Phone.host();
        Phone.waitFor("the browser", () -> host.display.getCurrent() == host && Phone.idle(host.currentTab()));
        deleteAll();
    }

    /**
     * Leaves an empty record and a plain page, so the next test does not start on the panel.
     */
    @After
    public void leaveAPlainPage() throws Exception {
        deleteAll();
        Phone.open("http://site.example/deck.wml");
    }

    @Test
    public void addsTheCurrentPageAndOpensItFromThePanel() throws Exception {
        Phone.open("http://site.example/deck.wml");
        // Action 13 opens the editor, filled with the current page's address.
        host.doAction((byte) 13);
        Page editor = shows("ext:bmk-add-bookmark");
        assertEquals("http://site.example/deck.wml", Phone.field(editor, "v").text);
        key(-6);
        Phone.waitFor("the editor to close", () -> !host.currentTab().isSecondaryView());
        // A record entry is name|folder|url followed by '`'. At the root the folder field is
        // empty.
        assertEquals("Deck: first card||http://site.example/deck.wml`", stored());

        Page panel = panel();
        assertEquals("Deck: first card;", rows(panel));
        PageCanvas tab = host.currentTab();
        focus(panel, "Deck: first card");
        // Select opens the bookmark in the same tab.
        key(-5);
        Phone.loaded(tab, "http://site.example/deck.wml");

        // "open in new window" (menu 6) loads it in a new tab behind the current one.
        panel = panel();
        focus(panel, "Deck: first card");
        menu(6);
        host.doAction((byte) 21);
        PageCanvas opened = host.currentTab();
        assertNotSame(tab, opened);
        Phone.loaded(opened, "http://site.example/deck.wml");
        // 22 goes back to the first tab, and 25 closes the others, so one tab is left.
        host.doAction((byte) 22);
        host.doAction((byte) 25);
        assertSame(tab, host.currentTab());
    }

    @Test
    public void theBackSoftKeyClosesThePanel() throws Exception {
        Page deck = Phone.open("http://site.example/deck.wml");
        panel();
        // The back soft key closes the panel and returns to the page before it.
        key(-7);
        PageCanvas tab = host.currentTab();
        Phone.waitFor("the page before", () -> tab.getFocusedItem() == deck);
    }

    @Test
    public void foldersEditMoveSortDeleteAndReload() throws Exception {
        Page panel = panel();
        add(22, "News", null);
        add(21, "Echo", "http://site.example/echo?b=1");
        add(21, "Deck", "http://site.example/deck.wml");
        assertEquals("News;Echo;Deck;", rows(panel));

        // Echo moves into News, and the panel opens News.
        int news = focus(panel, "News").index;
        focus(panel, "Echo");
        menu(15);
        Page targets = shows("ext:bmk-list-catalog");
        // Target rows are named by the folder's index, written as a string.
        focus(targets, String.valueOf(news));
        key(-5);
        key(-6);
        Phone.waitFor("the folder", () -> " .. ;Echo;".equals(rows(panel)));
        // The " .. " row leads back up to the root.
        focus(panel, " .. ");
        key(-5);
        Phone.waitFor("the root", () -> "News;Deck;".equals(rows(panel)));

        focus(panel, "News");
        menu(11);
        shows("ext:bmk-mod-catalog");
        fill("n", "Daily");
        key(-6);
        Phone.waitFor("the new name", () -> "Daily;Deck;".equals(rows(panel)));

        focus(panel, "Deck");
        // Code 13 moves the focused row up one place and 14 moves it down one.
        menu(13);
        assertEquals("Deck;Daily;", rows(panel));
        menu(14);
        assertEquals("Daily;Deck;", rows(panel));
        // Echo's folder field holds the folder's name, "Daily", and a folder's own url field is
        // empty.
        assertEquals("Daily||`Echo|Daily|http://site.example/echo?b=1`Deck||http://site.example/deck.wml`", stored());

        // The record brings them back after a reload.
        host.reloadFavorites();
        assertEquals("Daily;Deck;", rows(panel));

        // Deleting a folder asks first, then takes its bookmarks along.
        focus(panel, "Daily");
        menu(12);
        // -6 confirms the delete dialog.
        key(-6);
        Phone.waitFor("the delete", () -> "Deck;".equals(rows(panel)));
        assertEquals("Deck||http://site.example/deck.wml`", stored());
    }

    @Test
    public void refusesAnEmptyNameAMoveIntoItselfAndACancelledDelete() throws Exception {
        Page panel = panel();
        menu(22);
        shows("ext:bmk-add-catalog");
        // Confirming with an empty name shows an Alert, then returns to the same editor.
        key(-6);
        Phone.waitFor("the message", () -> host.display.getCurrent() instanceof Alert);
        Phone.waitFor("the editor again", () -> host.display.getCurrent() == host);
        assertEquals("ext:bmk-add-catalog", panel.name);
        key(-7);
        add(22, "A", null);
        focus(panel, "A");
        key(-5);
        Phone.waitFor("folder A", () -> " .. ;".equals(rows(panel)));
        add(22, "B", null);
        focus(panel, " .. ");
        key(-5);
        Phone.waitFor("the root", () -> "A;".equals(rows(panel)));

        // A folder is offered neither itself nor its sub-folder B as a target: only the root.
        focus(panel, "A");
        menu(15);
        Page targets = shows("ext:bmk-list-catalog");
        assertEquals(1, count(targets, "catalog"));
        key(-7);
        Phone.waitFor("the root", () -> "A;".equals(rows(panel)));

        focus(panel, "A");
        menu(12);
        // -7 cancels the delete. The record still shows B inside A.
        key(-7);
        Phone.waitFor("the dialog to close", () -> !host.currentTab().isAnimating());
        assertEquals("A||`B|A|`", stored());
    }

    @Test
    public void syncUploadsThenDownloadsTheBookmarks() throws Exception {
        Page panel = panel();
        add(22, "Site", null);
        add(21, "Echo", "http://site.example/echo?s=1");
        // A new bookmark goes to the folder picked in the editor (row 1: Site; row 0 is the root).
        menu(21);
        shows("ext:bmk-add-bookmark");
        fill("n", "Deck");
        fill("v", "http://site.example/deck.wml");
        focus(host.currentTab().getFocusedItem(), "cl");
        key(-5);
        // The folder picker is an lcdui List, and closeCommand accepts its selection.
        Phone.waitFor("the folders", () -> host.display.getCurrent() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List folders = (javax.microedition.lcdui.List) host.display.getCurrent();
        folders.setSelectedIndex(1, true);
        host.commandAction(host.closeCommand, folders);
        Phone.waitFor("the editor", () -> host.display.getCurrent() == host);
        key(-6);
        // Deck went into Site, so the root rows do not change.
        Phone.waitFor("the new bookmark", () -> "Site;Echo;".equals(rows(panel)));
        // The record with Deck inside Site, which the download must restore.
        String before = stored();

        // "bookmark sync" asks the gateway, whose page offers upload and download links.
        menu(5);
        PageCanvas tab = host.currentTab();
        Phone.waitFor("the sync page", () -> Phone.idle(tab) && link(tab.getCurrentItem(), "u:bsd"));
        link(tab.getCurrentItem(), "ext:upload_favo");
        key(-5);
        // The "u:bsd" link goes away once the gateway answers the upload.
        Phone.waitFor("the upload", () -> Phone.idle(tab) && !link(tab.getCurrentItem(), "u:bsd"));
        deleteAll();
        menu(5);
        Phone.waitFor("the sync page", () -> Phone.idle(tab) && link(tab.getCurrentItem(), "u:bsd"));
        // link() left the focus on "u:bsd", so select starts the download.
        key(-5);
        Phone.waitFor("the download", () -> Phone.idle(tab) && before.equals(stored()));
        Page again = panel();
        assertEquals("Site;Echo;", rows(again));
    }

    // ---- the phone: keys, menu codes, screens ----

    private void key(int code) throws Exception {
        Phone.key(code);
    }

    /** A code of the bookmark menu, as TreeMenu sends it (mode -120). */
    private void menu(int code) {
        // Mode -120 marks the code as one from the bookmark menu.
        host.dispatchCommand((byte) -120, (byte) code, null);
    }

    /** Opens the bookmark panel (code 4) and returns its page. */
    private Page panel() throws Exception {
        host.doAction((byte) 4);
        // The panel is the page whose listener is a BookmarkMenu.
        Phone.waitFor("the bookmarks", () -> host.currentTab().getFocusedItem().listener instanceof BookmarkMenu);
        return host.currentTab().getFocusedItem();
    }

    /** Waits until the selected view shows the page named name. */
    private Page shows(String name) throws Exception {
        Phone.waitFor(name, () -> host.currentTab().getFocusedItem() != null
                && name.equals(host.currentTab().getFocusedItem().name));
        return host.currentTab().getFocusedItem();
    }

    /** Adds a folder (22) or a bookmark (21) through the panel's editor. */
    private void add(int code, String name, String url) throws Exception {
        Page panel = host.currentTab().getFocusedItem();
        String rows = rows(panel);
        menu(code);
        shows(code == 22 ? "ext:bmk-add-catalog" : "ext:bmk-add-bookmark");
        fill("n", name);
        if (url != null) {
            fill("v", url);
        }
        key(-6);
        // A new entry is appended at the end of the current level, so the rows become the old rows
        // plus name.
        Phone.waitFor(name, () -> rows(panel).equals(rows + name + ";"));
    }

    /** Deletes every bookmark from the panel (menu 4, confirmed), then leaves the panel. */
    private void deleteAll() throws Exception {
        Page panel = panel();
        menu(4);
        key(-6);
        // Waits for both the panel and the record to be empty, since the record may lag the panel.
        Phone.waitFor("no bookmarks", () -> rows(panel).length() == 0 && stored().length() == 0);
    }

    /** The bookmarks as the record holds them (the program's export text, header left out). */
    private static String stored() {
        String all = BookmarkMenu.exportBookmarks();
        // When the text has no '`', indexOf gives -1 and the whole text is returned.
        return all.substring(all.indexOf('`') + 1);
    }

    /** The names of the panel's rows, each followed by ';'. */
    private static String rows(Page page) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < page.controls.size(); i++) {
            Choice c = (Choice) page.controls.elementAt(i);
            // Only type -120 controls are bookmark rows; form fields are skipped.
            if (c.type == -120) {
                b.append(c.text).append(';');
            }
        }
        return b.toString();
    }

    /** Moves the focus to the row or form field named text (a field by its name or value). */
    private static Choice focus(Page page, String text) {
        // itemTypes and itemRefs are indexed by focus position (0 to maxIndex), and itemRefs maps
        // each one to its control.
        for (int i = 0; i <= page.maxIndex; i++) {
            if (page.itemTypes[i] == -120 || page.itemTypes[i] == 12) {
                Choice c = (Choice) page.controls.elementAt(page.itemRefs[i]);
                if (text.equals(c.text) || text.equals(AppUtils.decodeUtf8(c.name))) {
                    page.focusIndex = (short) i;
                    return c;
                }
            }
        }
        // A missing row or field fails the test here, instead of leaving the focus somewhere else.
        throw new AssertionError("no " + text + " on " + page.name);
    }

    /** Whether the page has a link to url; if so the focus moves to it. */
    private static boolean link(Page page, String url) {
        for (int i = 0; page != null && i <= page.maxIndex; i++) {
            // Type 4 items are links, and element 0 of readLink is their address.
            if (page.itemTypes[i] == 4 && url.equals(PageCanvas.readLink(page, i)[0])) {
                page.focusIndex = (short) i;
                return true;
            }
        }
        return false;
    }

    private static int count(Page page, String name) {
        int n = 0;
        for (int i = 0; i < page.controls.size(); i++) {
            n += name.equals(AppUtils.decodeUtf8(((Choice) page.controls.elementAt(i)).name)) ? 1 : 0;
        }
        return n;
    }

    /** Types text into a field of the page shown: select opens the TextBox, OK closes it. */
    private void fill(String name, String text) throws Exception {
        focus(host.currentTab().getFocusedItem(), name);
        key(-5);
        Phone.waitFor("the text box", () -> host.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) host.display.getCurrent();
        box.setString(text);
        // closeCommand accepts the text.
        host.commandAction(host.closeCommand, box);
        Phone.waitFor("the page again", () -> host.display.getCurrent() == host);
    }
}
