/*
 * Drives the file manager inside the emulated phone through key presses and menu commands, and
 * checks both what it shows and what ends up on disk. Each test starts from a fresh "fm" folder
 * that the setup method builds under the emulator's file roots. The helpers read the open file
 * view's rows straight from its Page. The teardown waits for background file tasks, closes the
 * file manager and restores the shared statics, so that every test starts from the roots.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The file manager (menu code 44, its menu codes -121) over MicroEmulator's FileConnection roots. */
public class FilesTest {
    /**
     * Key codes passed to Phone.key; the left soft key opens the menu or confirms, and the right
     * soft key cancels or goes back.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    AppHost host;
    File root;
    /**
     * Config.lastPath as it was before the test, restored in teardown because choosing a file
     * changes it.
     */
    String lastPath;

    /** A root "fm" with a/x.txt ("hello") and an empty b. */
    @Before
    public void makeFiles() throws Exception {
        host = Phone.host();
        root = new File(Phone.files, "fm");
        // Removes anything left behind by an earlier run, so each listing holds only the files
        // made here.
        deleteTree(root);
        new File(root, "a").mkdirs();
        new File(root, "b").mkdirs();
        Files.write(new File(root, "a/x.txt").toPath(), "hello".getBytes());
        // Makes the file manager open at the roots, where the first test expects to find the "fm"
        // row.
        FileBrowser.savedPath = "/";
        lastPath = Config.lastPath;
    }

    @After
    public void closeFileManager() throws Exception {
        // Copy, rename and delete run on their own threads; ending the test before they finish
        // could let one of them touch the next test's files.
        Phone.waitFor("the file tasks to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof RenameTask || t instanceof PasteTask || t instanceof ProgressTask));
        if (host.currentTab().delegate instanceof FileBrowser) {
            // Command 101 of the file menu closes the file manager, as the first test shows.
            host.dispatchCommand((byte) -121, (byte) 101, null);
        }
        host.currentTab();
        FileBrowser.savedPath = "/";
        Config.lastPath = lastPath;
        // Brings the browser canvas back in case a test left an alert or form on the display.
        host.display.setCurrent(host);
    }

    @Test
    public void browsesFoldersAndRemembersTheFolderOnExit() throws Exception {
        host.doAction((byte) 44);
        PageCanvas view = host.currentTab();
        assertTrue(rows(view).contains("fm"));
        open("fm");
        assertEquals("/fm/", title());
        // The listing order is not asserted, so the rows are sorted; " .. " sorts first because a
        // space comes before '.' and any letter.
        assertEquals(list(" .. ", "a", "b"), sorted(rows(view)));
        open("a");
        assertEquals(list(" .. ", "x.txt"), rows(view));
        open(" .. ");
        assertEquals("/fm/", title());
        host.dispatchCommand((byte) -121, (byte) 101, null);
        assertNotSame(view, host.currentTab());
        // Leaving the manager records the folder it was showing, and reopening it returns there.
        assertEquals("/fm/", FileBrowser.savedPath);
        host.doAction((byte) 44);
        assertEquals("/fm/", title());
        assertEquals(list(" .. ", "a", "b"), sorted(rows(host.currentTab())));
    }

    @Test
    public void copiesAFileAndPastesItInAnotherFolder() throws Exception {
        host.doAction((byte) 44);
        open("fm");
        open("a");
        focus("x.txt");
        // the file view's menu: edit ▸ (delete, copy, rename, properties), paste, exit
        assertEquals(WebClient.fileLabels[17], message(() -> keys(LEFT_SOFT, FIRE, DOWN, FIRE)));
        open(" .. ");
        open("b");
        // Left soft opens the menu, DOWN moves from edit to paste, and FIRE runs it; the paste
        // finishes in the background, hence the wait.
        keys(LEFT_SOFT, DOWN, FIRE);
        Phone.waitFor("the listing with the pasted file", () -> rows(host.currentTab()).contains("x.txt"));
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "b/x.txt").toPath())));
    }

    /** Paste refuses an empty clipboard, a name the folder already holds and the roots. */
    @Test
    public void pasteRefusesWhatItCannotCopy() throws Exception {
        host.doAction((byte) 44);
        open("fm");
        // Nothing has been copied yet, so paste answers with label 18; focusing " .. " gives the
        // same answer.
        assertEquals(WebClient.fileLabels[18], message(() -> host.dispatchCommand((byte) -121, (byte) 3, null)));
        open("a");
        focus(" .. ");
        assertEquals(WebClient.fileLabels[18], message(() -> host.dispatchCommand((byte) -121, (byte) 3, null)));
        focus("x.txt");
        assertEquals(WebClient.fileLabels[17], message(() -> host.dispatchCommand((byte) -121, (byte) 23, null)));
        // After copying x.txt, pasting into its own folder is refused with label 22 because the
        // name already exists, and the folder still holds only x.txt.
        assertEquals(WebClient.fileLabels[22], message(() -> host.dispatchCommand((byte) -121, (byte) 3, null)));
        assertEquals(list("x.txt"), list(new File(root, "a").list()));
        open(" .. ");
        open(" .. ");
        assertEquals("/", title());
        // At the roots paste is refused with label 22 as well.
        assertEquals(WebClient.fileLabels[22], message(() -> host.dispatchCommand((byte) -121, (byte) 3, null)));
    }

    @Test
    public void renamesAFileThroughTheRenameForm() throws Exception {
        host.doAction((byte) 44);
        open("fm");
        open("a");
        focus("x.txt");
        // Command 24 opens the rename form; its field "n" holds the new name, and the left soft
        // key submits it.
        host.dispatchCommand((byte) -121, (byte) 24, null);
        Page form = host.currentTab().getFocusedItem();
        assertEquals("ext:fls-rename", form.name);
        Phone.field(form, "n").text = "y.txt";
        Phone.key(LEFT_SOFT);
        Phone.waitFor("the renamed file", () -> rows(host.currentTab()).contains("y.txt"));
        assertEquals(list("y.txt"), list(new File(root, "a").list()));
        assertEquals("/fm/a/", title());
    }

    @Test
    public void deletesAFileAfterConfirmation() throws Exception {
        host.doAction((byte) 44);
        open("fm");
        open("a");
        focus("x.txt");
        host.dispatchCommand((byte) -121, (byte) 21, null);
        // The confirmation is first cancelled with the right soft key, so the file must still
        // exist; the left soft key then confirms the delete.
        Phone.key(RIGHT_SOFT);
        assertTrue(new File(root, "a/x.txt").exists());
        host.dispatchCommand((byte) -121, (byte) 21, null);
        Phone.key(LEFT_SOFT);
        Phone.waitFor("the file to go", () -> !new File(root, "a/x.txt").exists());
        Phone.waitFor("the listing without it", () -> rows(host.currentTab()).equals(list(" .. ")));
    }

    @Test
    public void showsTheProperties() throws Exception {
        host.doAction((byte) 44);
        open("fm");
        open("a");
        focus("x.txt");
        host.dispatchCommand((byte) -121, (byte) 25, null);
        Page page = host.currentTab().getFocusedItem();
        assertEquals("ext:fls-attribute", page.name);
        String text = Phone.text(page);
        assertTrue(text, text.contains(WebClient.fileLabels[16] + ":x.txt"));
        assertTrue(text, text.contains(WebClient.fileLabels[10] + ":/fm/a/"));
        // The size is the 5 bytes of "hello", formatted by AppUtils.formatSize.
        assertTrue(text, text.contains(WebClient.fileLabels[11] + ":" + AppUtils.formatSize(5)));
        assertTrue(text, text.contains(WebClient.fileLabels[13] + ":YES"));
        // Right soft closes the properties page and returns to the "ext:fls" file view.
        Phone.key(RIGHT_SOFT);
        assertEquals("ext:fls", host.currentTab().getFocusedItem().name);
    }

    /** The file chooser of a form's file field: the file goes with the form (multipart, direct). */
    @Test
    public void sendsAChosenFileWithAForm() throws Exception {
        PageCanvas tab = host.currentTab();
        Page form = Phone.open("http://site.example/upload.xhtml");
        // Presses DOWN at most 10 times until the focused item has subtype 6, the form's file
        // field; FIRE then opens the chooser at Config.lastPath.
        for (int i = 0; i < 10 && !(form.focusIndex >= 0 && form.itemSubtypes[form.focusIndex] == 6); i++) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        assertEquals(Config.lastPath, title());
        while (!title().equals("/")) {
            open(" .. ");
        }
        open("fm");
        open("a");
        focus("x.txt");
        // Command 102 picks the focused file, which returns to the same tab, puts the path into
        // field "f" and saves its folder as lastPath.
        host.dispatchCommand((byte) -121, (byte) 102, null);
        assertSame(tab, host.currentTab());
        assertEquals("/fm/a/x.txt", Phone.field(form, "f").text);
        assertEquals("/fm/a/", Config.lastPath);
        // a text field's value goes as text, even when it reads like a path
        Phone.field(form, "t").text = "/fm/a/x.txt";
        DownloadTest.focusField(host, tab, "go");
        Phone.key(FIRE);
        String text = Phone.text(Phone.loaded(tab, "http://site.example/echo"));
        // The file field is sent with the file's content, so the echo reports its 5 bytes; the
        // text field's value comes back without a size.
        assertTrue(text, text.contains("f = /fm/a/x.txt (5 bytes)") && text.contains("t = /fm/a/x.txt")
                && !text.contains("t = /fm/a/x.txt ("));
    }

    // ---- helpers ----

    String title() {
        // The current folder's path is the title of the view's delegate.
        return ((ViewState) host.currentTab().delegate).title;
    }

    /** Focuses the row and selects it, as the fire key does. */
    void open(String name) throws Exception {
        focus(name);
        Phone.key(FIRE);
    }

    void keys(int... codes) {
        for (int code : codes) {
            Phone.key(code);
        }
    }

    void focus(String name) throws Exception {
        focus(host, name);
    }

    /** The text of the message the action makes the program show; the message is then closed. */
    String message(Runnable action) throws Exception {
        return message(host, action);
    }

    static String message(AppHost host, Runnable action) throws Exception {
        Object before = host.display.getCurrent();
        action.run();
        // Only a new Alert counts, so one that was already showing is not mistaken for the
        // action's message.
        Phone.waitFor("a message", () -> host.display.getCurrent() instanceof Alert && host.display.getCurrent() != before);
        Alert alert = (Alert) host.display.getCurrent();
        // Closes the message through its own listener, as pressing its dismiss command would.
        Phone.listener(alert).commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.waitFor("the message to close", () -> host.display.getCurrent() != alert);
        return alert.getString();
    }

    /** Moves the focus with the down and up keys to the file view row of that name. */
    static void focus(AppHost host, String name) throws Exception {
        PageCanvas view = host.currentTab();
        // The first 20 presses go down and the next 20 go up, so a row above the starting focus is
        // found too; if the row is never reached, the assertion fails.
        for (int i = 0; i < 40 && !name.equals(focused(view)); i++) {
            Phone.key(i < 20 ? DOWN : UP);
        }
        assertEquals(name, focused(view));
    }

    static String focused(PageCanvas view) {
        Page p = view.getFocusedItem();
        // Item type -121 marks a file-view row; returning null for anything else keeps the focus
        // loop going.
        if (p.focusIndex < 0 || p.itemTypes[p.focusIndex] != -121) {
            return null;
        }
        // itemRefs maps the item index to the row's Choice in controls.
        return ((Choice) p.controls.elementAt(p.itemRefs[p.focusIndex])).text;
    }

    /** The rows of the file view, in order. */
    static List<String> rows(PageCanvas view) {
        List<String> rows = new ArrayList<String>();
        Page p = view.getFocusedItem();
        // maxIndex is inclusive, so the last item is read too.
        for (int i = 0; i <= p.maxIndex; i++) {
            if (p.itemTypes[i] == -121) {
                rows.add(((Choice) p.controls.elementAt(p.itemRefs[i])).text);
            }
        }
        return rows;
    }

    static List<String> list(String... items) {
        // Copies the items into an ArrayList so that sorted can reorder them in place and equals
        // compares them with rows.
        return new ArrayList<String>(java.util.Arrays.asList(items));
    }

    static List<String> sorted(List<String> items) {
        java.util.Collections.sort(items);
        return items;
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        // Children are deleted before their folder because File.delete fails on a folder that is
        // not empty; listFiles gives null for a plain file or a missing path, which ends the
        // recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }
}
