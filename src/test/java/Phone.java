import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: plays the phone. Starts the stand-in servers of stubs/ and WebClient in
 * MicroEmulator without a window, once per JVM, the way the README's start command does with a
 * window: the JVM's HTTP proxy points at the stand-in, RMS lives in memory and FileConnection is
 * turned on over a fresh folder.
 */
final class Phone {
    static StubServer stub;
    static File files;
    private static boolean started;

    private Phone() {
    }

    /** Starts the stand-in and the MIDlet on first use and returns the browser screen. */
    static synchronized AppHost host() throws Exception {
        if (!started) {
            started = true;
            // Port 0 lets the system pick a free port, so the proxy port below is read back from
            // the server rather than fixed.
            stub = StubServer.start(0, new File("stubs/site"));
            // The MIDlet's HTTP goes through the JVM proxy, so every host it names reaches the
            // local server, which tells them apart by the Host header.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(stub.getPort()));
            File home = Files.createTempDirectory("phone").toFile();
            // MicroEmulator's FileConnection root is <user.home>/.microemulator/filesystem.
            System.setProperty("user.home", home.getPath());
            // This takes effect only if it is set before AWT first initialises.
            System.setProperty("java.awt.headless", "true");
            files = new File(home, ".microemulator/filesystem");
            Headless headless = new Headless();
            // Reflection on a private field: getDeclaredField throws NoSuchFieldException if
            // Headless has no field by that name.
            java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common emulator = (Common) f.get(headless);
            // The arguments are copied into an ArrayList, which can grow or shrink, unlike the
            // fixed-size list Arrays.asList gives.
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory",
                    "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "WebClient"));
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            // The splash hands the display over to the browser once the start-up is done.
            waitFor("the browser screen", () -> WebClient.browserScreen != null
                    && WebClient.browserScreen.currentTab() != null
                    && WebClient.browserScreen.display.getCurrent() == WebClient.browserScreen);
            // The start-up query runs through the gateway; let it end before the tests begin.
            waitFor("the start-up query", () -> idle(WebClient.browserScreen.currentTab()));
        }
        return WebClient.browserScreen;
    }

    /** The selected tab's page fetch has ended. */
    static boolean idle(PageCanvas tab) {
        // A tab that never started a fetch (null fetcher) counts as idle.
        return tab.fetcher == null || !tab.fetcher.isAlive();
    }

    /** Polls until the condition holds, for at most 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns even
        // late; at 50 ms a poll, the wait makes about 400 checks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Opens the URL in the selected tab, as a followed link does, and waits for its page. */
    static Page open(String url) throws Exception {
        AppHost host = host();
        // The tab is taken before navigating, so the wait follows this tab even if the selection
        // changes.
        PageCanvas tab = host.currentTab();
        host.navigateTo(url, null, 0);
        return loaded(tab, url);
    }

    /** Waits until the tab shows a page named url and its fetch has ended. */
    static Page loaded(PageCanvas tab, String url) throws InterruptedException {
        // The name must equal url exactly, or the wait runs to its timeout.
        waitFor(url, () -> idle(tab) && tab.getCurrentItem() != null
                && url.equals(tab.getCurrentItem().name));
        return tab.getCurrentItem();
    }

    /**
     * Presses and releases a key, then waits until the program has handled it: a key that comes
     * while the screen is busy is held back and replayed by the paint under way.
     */
    static void key(int code) {
        AppHost host = WebClient.browserScreen;
        host.keyPressed(code);
        host.keyReleased(code);
        try {
            waitFor("the key", () -> host.busy == 0);
        } catch (InterruptedException e) {
            // key() declares no checked exceptions, so an interrupt becomes a test failure.
            throw new AssertionError(e);
        }
        // This services any pending repaint and returns only after paint finishes.
        host.serviceRepaints();
    }

    /** The screen's command listener, as MicroEmulator hands the screen's commands to it. */
    static javax.microedition.lcdui.CommandListener listener(javax.microedition.lcdui.Displayable screen) throws Exception {
        // MIDP's Displayable has no public getter for its listener, so the declared method is
        // reached by reflection.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (javax.microedition.lcdui.CommandListener) m.invoke(screen);
    }

    /** The form control of the page with that name. */
    static Choice field(Page page, String name) {
        for (int i = 0; i < page.controls.size(); i++) {
            Object o = page.controls.elementAt(i);
            // Only named Choice controls are compared, after decoding their UTF-8 names; the first
            // match wins.
            if (o instanceof Choice && ((Choice) o).name != null && name.equals(AppUtils.decodeUtf8(((Choice) o).name))) {
                return (Choice) o;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * All the text of the page, as the program's "copy all" gathers it from a painted page: on the
     * event thread, as a command runs, since the paint decodes text into the same shared buffer.
     */
    static String text(Page page) throws Exception {
        page.flushStreams();
        AppHost host = host();
        // A one-element array lets the lambda set the result; null means "not yet", so a null from
        // getAllText waits out the timeout.
        String[] text = new String[1];
        host.display.callSerially(() -> text[0] = host.currentTab().getAllText(page));
        waitFor("the page's text", () -> text[0] != null);
        return text[0];
    }
}
