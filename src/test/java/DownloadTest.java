/*
 * Tests saving files through the program, driven through the AppHost and its current PageCanvas
 * tab with key presses and menu codes. A test opens the "ext:dw" save dialog, picks a folder in
 * the FileBrowser chooser, then watches the DownloadInfo rows that the downloads tab's Config
 * delegate keeps, and the files that appear in a fresh "dl" folder. Downloads run on fetcher
 * threads, so every check that depends on them waits with Phone.waitFor. Several tests start a
 * local HttpServer (Site). It holds the first ranged big* transfer on a latch, so a test can stop,
 * continue or delete a download halfway. setUp saves the settings the tests change, and tearDown
 * clears the downloads and puts those settings back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Downloads and saves into folders: the "ext:dw" save dialog (103, 105) with its folder chooser,
 * and the downloads tab (45, its menu codes -122), with the download type setting on.
 */
public class DownloadTest {
    /**
     * Key codes for Phone.key and host.keyPressed. In these tests the left soft key accepts the
     * descriptor popup, a rename and delete all, and the right soft key declines delete all.
     */
    static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    AppHost host;
    File dl;
    PageCanvas tab;
    /**
     * Values read in setUp and restored in tearDown, because the tests overwrite the download
     * type, the download folder and the chooser's last folder.
     */
    byte downloadType;
    String downloadPath;
    String lastPath;

    @Before
    public void setUp() throws Exception {
        host = Phone.host();
        tab = host.currentTab();
        dl = new File(Phone.files, "dl");
        // The folder is emptied and made again, so checks on dl.list() see only the current test's
        // files.
        FilesTest.deleteTree(dl);
        dl.mkdirs();
        downloadType = RecordSettings.downloadType;
        downloadPath = Config.downloadPath;
        lastPath = Config.lastPath;
        // Download type 1 is the setting the class comment calls "on", under which the save dialog
        // is offered.
        RecordSettings.downloadType = 1;
    }

    /** Deletes every download (confirmed), hides the downloads tab and restores the settings. */
    @After
    public void tearDown() throws Exception {
        // Brings the canvas back in front of any screen a test left shown, so the key and command
        // calls below reach it.
        host.display.setCurrent(host);
        // If a test ended inside the folder chooser, code 101 of the -121 menu leaves it;
        // chooseFolder picks a folder with code 100 instead.
        if (host.currentTab().delegate instanceof FileBrowser) {
            host.dispatchCommand((byte) -121, (byte) 101, null);
        }
        // Shows the downloads tab (45) so that code 5 of its menu, delete all, can act; the left
        // soft key confirms that prompt, as the delete-all test shows.
        host.doAction((byte) 45);
        host.dispatchCommand((byte) -122, (byte) 5, null);
        Phone.key(LEFT_SOFT);
        // Action 46 hides the downloads tab again.
        host.doAction((byte) 46);
        RecordSettings.downloadType = downloadType;
        Config.downloadPath = downloadPath;
        Config.lastPath = lastPath;
        // Moves back while the focused page is an internal "ext:" page, until move returns false,
        // so the next test does not start on a dialog or tab page.
        while (tab.getFocusedItem() != null && tab.getFocusedItem().name != null
                && tab.getFocusedItem().name.startsWith("ext:") && tab.move((byte) -1, false)) {
        }
    }

    @Test
    public void downloadsALinkIntoTheChosenFolder() throws Exception {
        host.navigateTo("http://site.example/download.txt", null, 0);
        Page dialog = dialog();
        // The dialog proposes the last path segment of the address as the file name.
        assertEquals("download.txt", Phone.field(dialog, "dwfn").text);
        chooseFolder("dl");
        assertEquals("/dl/", Phone.field(dialog, "dwurl").text);
        // The chosen folder is both shown in the dwurl field and kept in Config.downloadPath.
        assertEquals("/dl/", Config.downloadPath);
        focusField("down");
        Phone.key(FIRE);
        Phone.waitFor("the downloads tab", () -> host.currentTab().delegate instanceof Config);
        Config downloads = (Config) host.currentTab().delegate;
        assertEquals("ext:dws", host.currentTab().getFocusedItem().name);
        DownloadInfo info = (DownloadInfo) downloads.historyItems.lastElement();
        // Status 2 marks a finished download; the wait also requires the fetcher thread to have
        // ended, so the file is complete before its bytes are compared.
        Phone.waitFor("the download to finish", () -> info.status == 2 && !info.fetcher.isAlive());
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/download.txt").toPath()),
                Files.readAllBytes(new File(dl, "download.txt").toPath()));
        // startOffset counts the bytes written, so it equals totalSize once the download has
        // finished.
        assertEquals(info.totalSize, info.startOffset);
        // the list is stored, and a new downloads tab reads it back
        DownloadInfo stored = (DownloadInfo) new Config(host, new PageCanvas(host, (byte) 8)).historyItems.lastElement();
        assertEquals("http://site.example/download.txt", stored.url);
        assertEquals("/dl/download.txt", stored.dir + stored.name);
        assertEquals(2, stored.status);
    }

    @Test
    public void savesAnImageThroughTheSaveDialog() throws Exception {
        Phone.open("http://site.example/page.xhtml");
        // Up to 20 down presses, until an image op has the focus.
        for (int i = 0; i < 20 && !isImage(tab.getFocusedItem()); i++) {
            Phone.key(DOWN);
        }
        // Action 61 opens the save dialog for the focused image. The image is saved at once, and
        // the message shown is the one captured on FIRE.
        host.doAction((byte) 61);
        Page dialog = dialog();
        assertEquals("logo.png", Phone.field(dialog, "dwfn").text);
        chooseFolder("dl");
        focusField("down");
        assertEquals(WebClient.fileLabels[29], FilesTest.message(host, () -> host.keyPressed(FIRE)));
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/logo.png").toPath()),
                Files.readAllBytes(new File(dl, "logo.png").toPath()));
        // the folder holds the name now: the save is refused
        host.doAction((byte) 61);
        dialog();
        focusField("down");
        // The second save uses the same name, is refused with label 31, and leaves a single file
        // in the folder.
        assertEquals(WebClient.fileLabels[31], FilesTest.message(host, () -> host.keyPressed(FIRE)));
        assertEquals(1, dl.list().length);
    }

    @Test
    public void downloadsTabStopsContinuesRenamesAndDeletes() throws Exception {
        Site site = new Site();
        byte network = RecordSettings.networkMode;
        // the access point that connects straight to the host (0 goes through the WAP gateway)
        RecordSettings.networkMode = 1;
        try {
            Config downloads = startDownload(site.url("big.bin"));
            DownloadInfo info = (DownloadInfo) downloads.historyItems.lastElement();
            // Status 0 while running. The site sends 1000 bytes and then holds the response until
            // release.
            Phone.waitFor("the first half", () -> info.status == 0 && info.startOffset == 1000);
            focusRow(downloads, info);
            // Code 2 stops the download. The release afterwards lets the held response send 10
            // more bytes and close, and the stop is complete once the file length equals
            // startOffset.
            host.dispatchCommand((byte) -122, (byte) 2, null);
            site.release.countDown();
            Phone.waitFor("the stop", () -> info.status == 1);
            int stoppedAt = info.startOffset;
            assertEquals(stoppedAt, new File(dl, "big.bin").length());
            // Code 1 continues from stoppedAt with a Range request; the site answers with every
            // byte from there to the end.
            host.dispatchCommand((byte) -122, (byte) 1, null);
            Phone.waitFor("the rest", () -> info.status == 2);
            assertArrayEquals(site.data, Files.readAllBytes(new File(dl, "big.bin").toPath()));
            // The range the program asks for ends 307200 bytes past its start: stoppedAt 1010
            // gives "bytes=1010-308210".
            assertEquals("bytes=" + stoppedAt + "-" + (stoppedAt + 307200), site.lastRange);
            assertEquals("the cookie the site set when the link was followed", "dl=1", site.lastCookie);

            // Code 4 opens the rename page. Its field "n" gets the new name, and the left soft key
            // accepts it.
            host.dispatchCommand((byte) -122, (byte) 4, null);
            Phone.field(host.currentTab().getFocusedItem(), "n").text = "b2.bin";
            Phone.key(LEFT_SOFT);
            Phone.waitFor("the rename", () -> new File(dl, "b2.bin").exists() && "b2.bin".equals(info.name));
            assertFalse(new File(dl, "big.bin").exists());
            assertEquals("ext:dws", host.currentTab().getFocusedItem().name);

            int rows = downloads.historyItems.size();
            // Code 3 drops the row but leaves the finished file on disk.
            host.dispatchCommand((byte) -122, (byte) 3, null);
            assertEquals(rows - 1, downloads.historyItems.size());
            assertFalse(downloads.historyItems.contains(info));
            assertTrue(new File(dl, "b2.bin").exists());
        } finally {
            RecordSettings.networkMode = network;
            site.stop();
        }
    }

    @Test
    public void savesALinkAs() throws Exception {
        Phone.open("http://site.example/page.xhtml");
        // With no link focused, action 47 stays on the page.
        host.doAction((byte) 47);
        assertEquals("no link focused yet, nothing to save", "http://site.example/page.xhtml", tab.getCurrentItem().name);
        for (int i = 0; i < 20 && !"http://site.example/download.txt".equals(focusedLink()); i++) {
            Phone.key(DOWN);
        }
        // Action 47 on the focused link opens the save dialog for that address.
        host.doAction((byte) 47);
        assertEquals("download.txt", Phone.field(dialog(), "dwfn").text);
        chooseFolder("dl");
        focusField("down");
        Phone.key(FIRE);
        Phone.waitFor("the downloads tab", () -> host.currentTab().delegate instanceof Config);
        DownloadInfo info = (DownloadInfo) ((Config) host.currentTab().delegate).historyItems.lastElement();
        Phone.waitFor("the download to finish", () -> info.status == 2 && !info.fetcher.isAlive());
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/download.txt").toPath()),
                Files.readAllBytes(new File(dl, "download.txt").toPath()));
    }

    @Test
    public void downloadsTheObjectOfADownloadDescriptor() throws Exception {
        host.navigateTo("ext:a:http://site.example/app.dd", null, 0);
        Phone.waitFor("the descriptor", () -> tab.dialogMode == 1);
        // The left soft key accepts the descriptor popup, which leads to the save dialog for the
        // object the descriptor names.
        Phone.key(LEFT_SOFT);
        dialog();
        chooseFolder("dl");
        focusField("down");
        Phone.key(FIRE);
        Phone.waitFor("the downloads tab", () -> host.currentTab().delegate instanceof Config);
        DownloadInfo info = (DownloadInfo) ((Config) host.currentTab().delegate).historyItems.lastElement();
        Phone.waitFor("the download to finish", () -> info.status == 2 && !info.fetcher.isAlive());
        assertEquals("http://site.example/download.txt", info.url);
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/download.txt").toPath()),
                Files.readAllBytes(new File(dl, "download.txt").toPath()));
    }

    /**
     * A name the folder holds refuses the download; without a name the server's
     * Content-Disposition name is taken, with "[1]" when the folder holds that one.
     */
    @Test
    public void downloadNamesComeFromTheUserOrTheServer() throws Exception {
        Files.write(new File(dl, "download.txt").toPath(), "old".getBytes());
        host.navigateTo("http://site.example/download.txt", null, 0);
        dialog();
        chooseFolder("dl");
        focusField("down");
        // A name the folder already holds refuses the download with label 31, and the old file
        // keeps its content.
        assertEquals(WebClient.fileLabels[31], FilesTest.message(host, () -> host.keyPressed(FIRE)));
        assertEquals("old", new String(Files.readAllBytes(new File(dl, "download.txt").toPath())));
        assertEquals("ext:dw", tab.getFocusedItem().name);
        host.display.setCurrent(host);
        // Back (12) leaves the dialog, which is still focused, before the second part of the test.
        host.doAction((byte) 12);

        Files.write(new File(dl, "report.txt").toPath(), "old".getBytes());
        Site site = new Site();
        byte network = RecordSettings.networkMode;
        RecordSettings.networkMode = 1;
        try {
            // The folder address makes the site send the name report.txt. Because report.txt
            // already exists, the download is saved as report[1].txt.
            Config downloads = startDownload(site.url("dir/"));
            DownloadInfo info = (DownloadInfo) downloads.historyItems.lastElement();
            Phone.waitFor("the download", () -> info.status == 2);
            assertEquals("report[1].txt", info.name);
            assertArrayEquals(site.data, Files.readAllBytes(new File(dl, "report[1].txt").toPath()));
            assertEquals(FilesTest.sorted(FilesTest.list("download.txt", "report.txt", "report[1].txt")),
                    FilesTest.sorted(FilesTest.list(dl.list())));
        } finally {
            RecordSettings.networkMode = network;
            site.stop();
        }
    }

    /** Delete all asks first, then drops every row and the file of an unfinished download. */
    @Test
    public void deleteAllAsksFirstAndDropsUnfinishedFiles() throws Exception {
        Site site = new Site();
        byte network = RecordSettings.networkMode;
        RecordSettings.networkMode = 1;
        try {
            Config downloads = startDownload(site.url("small.bin"));
            DownloadInfo small = (DownloadInfo) downloads.historyItems.lastElement();
            Phone.waitFor("the small download", () -> small.status == 2);
            // Hides the downloads tab, so startDownload's wait for a Config delegate depends on
            // the second download opening it again.
            host.doAction((byte) 46);
            startDownload(site.url("big.bin"));
            DownloadInfo big = (DownloadInfo) downloads.historyItems.lastElement();
            Phone.waitFor("the first half", () -> big.startOffset == 1000);

            host.dispatchCommand((byte) -122, (byte) 5, null);
            // Delete all is asked first; the right soft key declines, so both rows stay.
            Phone.key(RIGHT_SOFT);
            assertEquals(2, downloads.historyItems.size());
            host.dispatchCommand((byte) -122, (byte) 5, null);
            Phone.key(LEFT_SOFT);
            assertEquals(0, downloads.historyItems.size());
            // the running download's fetcher deletes its file once it stops
            site.release.countDown();
            Phone.waitFor("the fetcher to stop", () -> !big.fetcher.isAlive());
            assertEquals(FilesTest.list("small.bin"), FilesTest.list(dl.list()));
            // A fresh Config reads an empty stored list, so delete all was saved as well.
            assertEquals(0, new Config(host, new PageCanvas(host, (byte) 8)).historyItems.size());
        } finally {
            RecordSettings.networkMode = network;
            site.stop();
        }
    }

    // ---- helpers ----

    /** Waits for the "ext:dw" save dialog on the tab. */
    Page dialog() throws Exception {
        Phone.waitFor("the save dialog", () -> tab.getFocusedItem() != null && "ext:dw".equals(tab.getFocusedItem().name));
        return tab.getFocusedItem();
    }

    /** Picks the root folder for the dialog's folder field through the folder chooser. */
    void chooseFolder(String folder) throws Exception {
        // FIRE on the folder field opens the FileBrowser as the tab's delegate.
        focusField("dwurl");
        Phone.key(FIRE);
        FileBrowser chooser = (FileBrowser) host.currentTab().delegate;
        // it opens in the folder chosen last
        assertEquals(Config.lastPath, chooser.title);
        // If lastPath is "/dl/" already, the walk is skipped; from "/a/b/" two " .. " steps reach
        // "/", and then dl is entered.
        if (!chooser.title.equals("/" + folder + "/")) {
            while (!chooser.title.equals("/")) {
                FilesTest.focus(host, " .. ");
                Phone.key(FIRE);
            }
            FilesTest.focus(host, folder);
            Phone.key(FIRE);
        }
        // Code 100 chooses the folder shown; the chooser must return to the same tab.
        host.dispatchCommand((byte) -121, (byte) 100, null);
        assertSame(tab, host.currentTab());
    }

    /** Follows the link to url straight to the site and saves it into dl from the save dialog. */
    Config startDownload(String url) throws Exception {
        // The "ext:a:" prefix with kind 0 fetches the address straight from the site.
        host.navigateTo("ext:a:" + url, null, 0);
        dialog();
        chooseFolder("dl");
        focusField("down");
        Phone.key(FIRE);
        Phone.waitFor("the downloads tab", () -> host.currentTab().delegate instanceof Config);
        return (Config) host.currentTab().delegate;
    }

    void focusField(String key) throws Exception {
        focusField(host, tab, key);
    }

    /**
     * Presses down up to 30 times until the focused op is a control (type 12) whose Choice, found
     * through itemRefs, has the given name; otherwise the test fails.
     */
    static void focusField(AppHost host, PageCanvas tab, String key) throws Exception {
        for (int i = 0; i < 30; i++) {
            Page p = tab.getFocusedItem();
            if (p.focusIndex >= 0 && p.itemTypes[p.focusIndex] == 12) {
                Choice c = (Choice) p.controls.elementAt(p.itemRefs[p.focusIndex]);
                if (c.name != null && key.equals(new String(c.name))) {
                    return;
                }
            }
            Phone.key(DOWN);
        }
        fail("no field " + key);
    }

    /** Focuses the row of the download on the downloads tab. */
    void focusRow(Config downloads, DownloadInfo info) throws Exception {
        // Each row's itemFlags value holds its index in historyItems, so down presses move the
        // focus until the flag matches the download's index.
        Page p = host.currentTab().getFocusedItem();
        int index = downloads.historyItems.indexOf(info);
        for (int i = 0; i < 30 && !(p.focusIndex >= 0 && p.itemFlags[p.focusIndex] == index); i++) {
            Phone.key(DOWN);
        }
        assertEquals(index, p.itemFlags[p.focusIndex]);
    }

    String focusedLink() {
        Page p = tab.getFocusedItem();
        // Returns null when nothing is focused or the focused op is not a text op; otherwise it
        // returns the address that readFocusedLink gives.
        return p.focusIndex >= 0 && AppUtils.isTextItem(p.itemTypes[p.focusIndex], p.itemSubtypes[p.focusIndex])
                ? (String) tab.readFocusedLink(p)[0] : null;
    }

    static boolean isImage(Page p) {
        return p.focusIndex >= 0 && AppUtils.isImageItem(p.itemTypes[p.focusIndex], p.itemSubtypes[p.focusIndex]);
    }

    /**
     * A site on 127.0.0.1 (the program reaches it without the stand-in) serving 2000 bytes as
     * application/octet-stream with ranges (a folder address with a Content-Disposition name): the
     * first ranged request of big* sends 1000 bytes, then waits for release and sends 10 more
     * before it breaks off. It sets a cookie and keeps the one a ranged request sends.
     */
    static final class Site {
        final HttpServer http;
        /**
         * Filled with (byte)(i * 7), so a shifted or repeated range shows up in the byte
         * comparisons.
         */
        final byte[] data = new byte[2000];
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Written on the server's handler thread and read by the test thread, hence volatile.
         */
        volatile String lastRange;
        volatile String lastCookie;
        /**
         * Guarded by synchronized(this), so only the first ranged request for a big* path is held.
         */
        boolean held;

        Site() throws Exception {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 7);
            }
            // Port 0 lets the system pick a free port; url reads it back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", ex -> serve(ex));
            http.start();
        }

        String url(String name) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
        }

        void serve(HttpExchange ex) {
            try {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().set("Set-Cookie", "dl=1");
                // Only an address ending in "/" gets a Content-Disposition name.
                if (ex.getRequestURI().getPath().endsWith("/")) {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.txt\"");
                }
                String range = ex.getRequestHeaders().getFirst("Range");
                OutputStream out = ex.getResponseBody();
                // A request without Range gets all 2000 bytes with status 200.
                if (range == null) {
                    ex.sendResponseHeaders(200, data.length);
                    out.write(data);
                } else {
                    lastRange = range;
                    lastCookie = ex.getRequestHeaders().getFirst("Cookie");
                    // Start is read from "bytes=N-…": "bytes=1010-308210" gives 1010. The end of
                    // the range is ignored.
                    int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
                    // The declared length runs to the end of the data; a held response writes 1010
                    // bytes of it and returns, and the exchange is then closed.
                    ex.sendResponseHeaders(206, data.length - start);
                    boolean hold;
                    synchronized (this) {
                        hold = !held && ex.getRequestURI().getPath().startsWith("/big");
                        held |= hold;
                    }
                    if (hold) {
                        out.write(data, start, 1000);
                        out.flush();
                        release.await();
                        out.write(data, start + 1000, 10);
                        out.flush();
                        // Waits before the close, so the client can read the last 10 bytes first.
                        Thread.sleep(500);
                        return;
                    }
                    out.write(data, start, data.length - start);
                }
            } catch (Exception e) {
            } finally {
                // Each exchange is closed here, including a held one.
                ex.close();
            }
        }

        void stop() {
            // Counts the latch down first, so a handler still waiting on release ends before the
            // server stops.
            release.countDown();
            http.stop(0);
        }
    }
}
