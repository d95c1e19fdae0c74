/*
 * Starts the application. On the first start it shows a SplashCanvas, reads the m_ch property,
 * initialises AppUtils and builds the AppHost browser screen in steps, advancing the splash
 * through states 1, 2 and 3. It then either runs queryIfDue or builds navigation and sets progress
 * 99. Failures during setup drop the splash and show browserScreen directly. Later resumes choose
 * between the current screen and the splash using paused, showMainOnResume and splashCanvas. The
 * static string tables hold labels that screens read by index.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet
        {

    /**
             * The Display instance.
             */
    public Display display;
    /**
     * Set by pauseApp and cleared at the end of startApp, so startApp can tell a resume from a
     * first start.
     */
    private boolean paused;
    /**
     * Guards the one-time setup in startApp, which the platform can call again after each pause.
     */
    private boolean firstStart = true;
    /**
     * Set by SplashCanvas.run when its loop fails.
     */
    public boolean showMainOnResume = false;
    public boolean useCache = false;
    /**
     * Shared screen; it stays null if setup fails before AppHost is built.
     */
    public static AppHost browserScreen = null;
    public SplashCanvas splashCanvas;
    /**
     * Filled by readProperty("m_ch") in startApp, and channelEmpty records whether it came back
     * empty.
     */
    public static String m_ch = null;

    // Reads a property from the JAD, or from the "key:value" lines of the bundled "data" resource.
    private final String readProperty(String name) {
        int length = 0;
        byte b;
        // A value from the application descriptor wins; the resource is read only when this
        // returns null.
        String value = getAppProperty(name);
        byte[] buf = new byte[512];
        InputStream stream = null;
        boolean match = false;
        if (value == null) {
            try {
                stream = this.getClass().getResourceAsStream("data");
                // Bytes collect in buf until a separator. At ':' the collected text is compared
                // with name; on a match buf is reset so it collects the value, and the next '\r'
                // returns it. Example: the line m_ch:abc\r\n with name m_ch yields abc.
                scan:
                while (stream != null) {
                    b = (byte) stream.read();
                    switch (b) {
                        // A '\r' on a line without a match falls into the '\n' case and clears the
                        // line. A matching line is returned only when it ends in '\r'.
                        case '\r':
                            if (match) {
                                value = new String(buf, 0, length, "UTF-8");
                                break scan;
                            }
                            // fall through
                        case '\n':
                            length = 0;
                            match = false;
                            continue;
                        case ':':
                            String s = new String(buf, 0, length, "UTF-8");
                            if (name.equals(s)) {
                                match = true;
                                length = 0;
                            }
                            continue;
                        // A line of more than 512 bytes throws an index exception, which the catch
                        // below swallows, and value stays null.
                        default:
                            buf[length++] = b;
                    }
                }
            } catch (Exception e) {
            }
            // The stream is closed on both the match path and the failure path.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return value;
    }
    public static boolean channelEmpty = false;
    public static final String[] menuTexts = {"open", "navigation", "tools", "mobile phone", "setting", "exit", "mainpage", "enter address", "48", "bookmark", "search", "71", "help", "refresh", "back", "forward", "save as", "system", "system setting", "network setting", "browser setting", "forward", "back", "window", "next", "previous", "new window", "close the window", "79", "check network 1", "open", "add to bookmark", "refresh", "send sms", "ao", "copy", "selected word", "selected link", "screen", "file manager", "files", "download manager", "save as", "shortcut", "restore default", "clear", "clipboard", "zoom images", "translate 1", "save to net disk", "call", "normal/night", "switch", "rotate screen", "check network", "minimize", "back", "bb", "bn"};
    public static final String[] buttonLabels = {"menu", "cancel", "save", "forward", "back", "ok", "cancel", "cancel", "switch"};
    public static final String[] dialogLabels = {"ok", "cancel", "select", "unknown translate 11", "input"};
    public static final String[] msgs = {"connecting ", "bs ", "94 ", "95 ", "a15", "96  ", "a25[2] ", "a27 ", "connecting", "brWAP\u6570\u636e ", "98WAP\u6570\u636e ", "ad", "stack map 11", "97..."};
    public static final String[] errorTexts = {"JAVA\u7a0b\u5e8f\u8fd0\u884c\u4ea7\u751f\u5f02\u5e38", "", "", "", "bq,\u8bf7\u6e05\u9664\u7f13\u5b58,\u6216\u5173\u95ed\u65e0\u7528\u7a97\u53e3", "RMS \u4f7f\u7528\u7a7a\u95f4\u4e0d\u8db3"};
    public static final String[] pageTexts = {"41", "resume download", " *aaa13", " *aaa12", " *aaa14", "a37", "back", "refresh", "mainpage", "go", "ch WebPilot"};
    public static final String[] settingLabels = {"font size", "small", "middle", "big", "page quality", "no pic", "micro", "low quality", "standard", "high quality 1`", "a51", "page url 11", "a80", "a56", "page separation", "network type", "chinese gprs wap", "gprs internet", "pre read type", "disable", "text", "text and picture", "smooth scrolling", "full screen mode", "system", "setting save!", "load picture after text load finished", "be", "a46", "bowser type", "User-Agent", "wap guides", "browser", "page optimization", "folding mode", "disable", "disable 3", "UA\u7c7b\u578b", "shadow connect(se please tick the box)", "set of background", "rotate screen", "rotate left", "rotate right", "scroll bar", "own browser", "network type", "a1"};
    public static final String[] miscLabels = {"Button", "Reset", "enter url", "search", "wap guides", "internet guides", "a49", "a52", "failed, network error,     check your network        setting!", "bookmark", "92", "", "", "", "", "", "", "", "aaa1", "own browser 11", "a36", "please input key file!", "75", "to", "message", "send", "38", "cjWebPilot!WWW\u7ad9\u548cWAP\u7ad9\u98de\u901f\u7545\u6e38,\u97f3\u4e50,\u56fe\u7247,\u7f51\u9875\u8f7b\u677e\u4e0b\u8f7d,\u90ae\u7bb1\u529f\u80fd\u8ba9\u60a8\u6536\u53d1\u81ea\u5982\uff0c\u5f3a\u8350!!\u5728wap.webpilot.example\u4e0b\u8f7d.", "a79", "info", "exit webpilot?- jdoe     translated this webpilot , sorry for any mistake :)", "pixel", "info", "69", "history deleted!", "delete history", "ok", "edit", "edit", "delete all", "cancel", "please copy file first", "page attr.", "page URL", "a13URL", "74URL", "total memory", "47", "restored to default!", "error 11?", "30!", "url 11..", "set background 11!", "page URL", "mark pic URL", "mark link URL", "clear", "the number of target", "pic number", "the number of target", "total memory", "ac", "ah", "page cache", "input", "history", "traffic", "COOKIES", "cleared!", "a55", "a12", "33", "page title", "\u201caa\u201daanokia s40aa.\u201c\u53d6\u6d88\u201daa", "ci WebPilotWWW\u7ad9\u548cWAPwap.webpilot.example\u4e0b\u8f7d", "unknown translte", "default image"};
    public static final String[] bookmarkStrings = {"bookmark", "menu", "cancel", "open", "add", "bookmark", "manage", "folder", "edit", "up", "down", "move to folder", "81", "edit", "delete all", "60", "61", "edit", "address", "title", "patch", "save", "bi", "bk", "ok", "a77\u7b7e?", "manage", "/", "delete all bookmark?", "a30,\u8bf7\u586b\u5199\u5b8c\u6574\u540e\u7ee7\u7eed!", "bookmark sync", "open"};
    public static final String[] resetTexts = {"restore default", "a69", "a40!", "operation success 1!"};
    public static final String[] updateLabels = {"check for update", "36:", "93:", "savage(\u7528\u81ea\u5e26\u6d4f\u89c8\u5668\u76f4\u63a5\u4e0b\u8f7d):"};
    public static final String[] omaLabels = {"OMA Download", "link url oma unknown translate?", "Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA \u63cf\u8ff0\u9519\u8bef\uff0cOjbectURI \u4e0d\u5b58\u5728"};
    public static final String[] fileLabels = {"19", "cancel", "menu", "open", "edit", "copy", "unknown translate 11", "a17", "31", "57", "ay", "66", "bj", "83", "85", "a10", "80", "forum must edit,\u9009\u62e9\u6587\u4ef6\u5939\u7c98\u8d34.", "a38!", "a19", "exit", "a20", "21!", "ah", "24", "a35", "bg", "a33", "save", "bf!", "29,\u8bf7\u9009\u62e9\u6709\u6548\u76ee\u5f55.*\u90e8\u5206\u624b\u673a\u65e0\u6cd5\u4fdd\u5b58\u540e\u7f00\u540d\u4e3ajar,jad\u7684\u6587\u4ef6*.", "22,\u5982\u679c\u8981\u4fdd\u5b58,\u8bf7\u5148\u4fee\u6539\u6587\u4ef6\u540d!"};
    public static final String[] taskLabels = {"switch", "exit", "download manager", "86", "a58", "a16", "bx", "pre read type 11", "cancel", "finished", "a12", "bz", "task", "finished", "pre read type 11", "a39", "bg", "23", "54", "speed", "file manager", "27", "delete all", "bu", "ad..", "hide 11", "cd", "network error"};
    public static final String[] themeTexts = {"theme display", "classic", "simple", "theme 1", "theme 2", "theme 3", "night mode"};
    /**
     * SplashCanvas picks its messages from this table by index, for example 8 or 9 depending on
     * mode and 7 for cancelling.
     */
    public static final String[] splashTexts = {"initialising ", " WebPilot ", "data", " dynamic data", "check update..", " aaa8", " test WebPilot", " cancelling operation", "network testing", " welcome to WebPilot 6.2", "loading", " checking"};
    public static final String[] inputTexts = {"ok", "clear", "paste/input history", "select", "cancel", "edit"};

    protected void startApp() {
        // Setup runs only on the first call; later calls go straight to the resume logic below.
        if (firstStart) {
            firstStart = false;
            try {
                display = Display.getDisplay(this);
                // The splash is created first so it is on screen during the rest of setup.
                splashCanvas = new SplashCanvas(this);
                m_ch = readProperty("m_ch");
                if (AppUtils.isEmpty(m_ch)) {
                    channelEmpty = true;
                } else {
                    channelEmpty = false;
                }
                AppUtils.init(this);
                // A non-empty AppHost.serialNumber after init marks a cached start. It sets both
                // useCache and the splash's loading flag, and drawn = !loading makes the splash's
                // speed test run only on such a start.
                boolean cached = AppUtils.notEmpty(AppHost.serialNumber);
                splashCanvas.loading = useCache = cached;
                splashCanvas.drawn = !splashCanvas.loading;
                splashCanvas.setState(1);
                try {
                    // The 500 ms pause, taken only when the speed test is pending, gives the
                    // splash thread time to paint before AppHost is built.
                    if (!splashCanvas.drawn) {
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                }
                // Each setState call before the next step forces a repaint, so the splash message
                // follows setup from state 1 to 3.
                browserScreen = new AppHost(this);
                splashCanvas.setState(2);
                browserScreen.addNewTab();
                splashCanvas.setState(3);
                browserScreen.refresh();
                // On a cached start, or when browserScreen.timestamp is 0, and only if the user
                // has not cancelled, queryIfDue(true) runs and its result is ignored. Otherwise
                // navigation is built without it and progress is set to 99.
                if ((cached || browserScreen.timestamp == 0) && splashCanvas.cancelFlag != -1) {
                    if (!browserScreen.queryIfDue(true)) {

                    }
                } else {
                    browserScreen.buildNavigation(false);
                    browserScreen.setProgress(99);
                }
            } catch (Exception e) {
                // Any Exception or Error during setup falls back to showing browserScreen, and the
                // splash is dropped so that the lines below do not show it again. browserScreen is
                // still null if the failure came before or inside the AppHost constructor.
                splashCanvas = null;
                display.setCurrent(browserScreen);
            } catch (Error e) {
                splashCanvas = null;
                display.setCurrent(browserScreen);
            }
        }
        // After a pause, if the splash was dropped or its thread failed, the current displayable
        // is shown again, or browserScreen if there is none. Otherwise the splash is made current
        // if it still exists, which also happens after a normal first start.
        if (paused && (showMainOnResume || splashCanvas == null)) {
            // The Display is fetched again for this MIDlet before use.
            display = Display.getDisplay(this);
            if (display.getCurrent() != null) {
                display.setCurrent(display.getCurrent());
            } else {
                display.setCurrent(browserScreen);
            }
        } else {
            if (null != splashCanvas) {
                display.setCurrent(splashCanvas);
            }
        }
        // Cleared last so that the next pauseApp sets it again.
        paused = false;
    }

    /**
     * Called when the MIDlet is paused.
     */
    protected void pauseApp() {
        // Only records the pause; startApp reads it on its next call.
        paused = true;
    }

    /**
     * Called when the MIDlet is to exit.
     */
    protected void destroyApp(boolean unconditional) {
        // browserScreen is still null when setup failed before or inside the AppHost constructor.
        if (browserScreen != null)
            browserScreen.saveSession();
    }
}
