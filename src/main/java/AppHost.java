/*
 * Runs the browser's main full-screen canvas: it keeps the open tab views, passes key, pointer and
 * paint events to the current one, and turns menu choices, links and screen commands into actions
 * through the byte-coded dispatchCommand switch. Built-in pages (start page, settings, SMS and
 * download forms, message and attribute pages) are made by writing typeset operations into a new
 * Page, which is then added to a tab. Ordinary navigation instead builds a PageFetcher bound to a
 * source tab and starts it. Side-bar pages and search entries come from a cached record: readCache
 * loads it into cacheEntries, loadSideBar and loadStartSearch decode it, and clearPageData drops
 * the table again. Bookmarks, saved text snippets and typed URLs live in static lists that
 * saveSession writes and loadData reads back in the same field order, while an in-canvas address
 * editor with multi-tap entry and completion candidates is active whenever bit 1 of flags is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main canvas and the one command listener for the text boxes, lists and forms it shows. Screens
 * that must be returned to are kept on backStack.
 * <p>
 * Top-level canvas that owns the browser tabs and builds the built-in pages (start page, waiting
 * page, messages, page attributes, SMS form and settings) by writing layout operations into a
 * Page.
 * <p>
 * 浏览器主画面控制器。<br>
 * 
 * 处理命令事件、按键事件以及地址输入和候选提示。<br>
 */
public final class AppHost extends RotatableCanvas implements CommandListener, ItemCommandListener {
    /**
     * Owning client, the source of the Display and of platform requests; the exit command destroys
     * the application through it and then sets this field to null.
     */
    private WebClient webClient = null;
    public Display display = null;
    /**
     * Open tab views in display order, indexed by currentIndex; when the home tab is shown it is
     * kept as the last element, which the tab strip painter and insertTab both rely on.
     */
    private Vector tabs = new Vector(4);
    /**
     * Temporary full-screen view (settings, bookmark editor, file list) that currentTab returns
     * instead of the selected tab while it is non-null; navigation requests made from it are
     * redirected to the first tab.
     */
    public PageCanvas activeView = null;
    /**
     * When set, the next currentTab call disposes of activeView, clears it and flags the selected
     * tab's focused page with state bit 2.
     */
    public boolean active = false;
    /**
     * Tab whose delegate is a Config that holds the download list; addHomeTab creates it once, and
     * afterwards it is only removed from or re-added to tabs, never discarded.
     */
    private PageCanvas homeTab = null;
    /**
     * State of homeTab within tabs: -1 before it is created, 0 while it is in the list, 1 after
     * removeHomeTab has taken it out.
     */
    private byte historyMode = -1;
    /**
     * Index of the selected tab in tabs; -1 means none, in which case getSelectedTab returns null.
     */
    private int currentIndex = -1;
    /**
     * Built here only so the constructor can take its key-code table into keyMap; the constructor
     * then sets it to null, and command -103 rebuilds it with the display when the key settings
     * screen opens.
     */
    private KeyMenuCanvas keyLayout = new KeyMenuCanvas();
    /**
     * Rows of {key id, action code} pairs; translateKeyCode scans them for the id of a digit or
     * symbol key and uses the first match.
     */
    public int[][] keyMap;
    public Font font;
    public Font smallFont;
    /**
     * Bar layout chosen by initResources: 0 puts a title bar above the page and a footer below it,
     * 1 keeps only the footer, 2 uses neither; layoutScreen sizes every area from this value.
     */
    public byte barPosition;
    /**
     * Width of the vertical scroll bar; viewWidth is the screen width minus this value.
     */
    public byte scrollWidth;
    /**
     * Theme index into AppUtils.colorThemes; command 53 switches it between 5 and 0.
     */
    private byte mode;
    /**
     * Current theme palette. Painting reads fixed slots from it, such as 0, 1, 38 and 39 for the
     * bar gradients and 17 plus 27 to 37 for the tab strip.
     */
    public int[] colors;
    /**
     * Fill behind the address editor; initResources replaces this default with slot 18 of the
     * theme palette.
     */
    public static int colorBg = 0xF8F8FF;
    /**
     * Whether layoutScreen reserved rows for a tab strip; onPaintLayer compares it with the tab
     * count to notice when the layout must be redone.
     */
    private boolean statusBarShown;
    public String currentUrl;
    public TreeMenu menu;
    public TreeMenu contextMenu;
    public TreeMenu toolMenu;
    public TreeMenu navMenu;
    /**
     * Side-bar entries, each an Object[] of {key such as "ext:lp:lp_navi", Image icon, Page};
     * start pages made by createStartPage share this Vector as their groups.
     */
    private Vector pageList;
    /**
     * Search engine entries, each {label, URL template containing %s, Image icon}, filled by
     * loadStartSearch and offered in the search form.
     */
    private Vector entries;
    /**
     * Pages already built by loadPage, keyed by the name that follows "ext:lp:", so a second
     * request for the same local page reuses the same object.
     */
    private Hashtable attributes;
    /**
     * Selected search entry in entries; -1 counts as 0 and getSelectedEntry reduces it modulo the
     * entry count. It is written to and read from the session record.
     */
    public byte choiceIndex;
    /**
     * Waiting page shared by every instance; insertTab shows it in a tab opened with a URL until
     * the fetch replaces it.
     */
    private static Page cachedPage = null;
    /** 收藏夹 */
    public static Vector bookmarks = new Vector(8);
    /**
     * Saved text snippets, newest first and at most ten (see saveSearch); the picker lists
     * (Command2 ids 600 to 606) insert, edit and delete them, and saveSession stores them.
     */
    private static Vector friendNames = new Vector(6);
    /** 输入过的地址 */
    private static Vector historyUrls = new Vector(6);
    /** 地址输入框的初始文字 */
    public static String initialText = "";
    /**
     * Last search text; the search form and the start page's keyword field are prefilled with it.
     */
    public static String searchQuery = "";
    /**
     * Name last given to the current page in the rename box (command 35).
     */
    private String currentPageName;
    /**
     * Cookie store; the clear-data list empties it and at the same time sends the "u:cc" gateway
     * command.
     */
    public CookieJar cookies;
    /**
     * Time of the last drag that was passed on to a tab, the reference point for
     * onPointerDragged's rate limit.
     */
    private static long lastPressTime = 0;
    /**
     * Time of the previous key press, used to tell whether a key followed a held '#' within two
     * seconds.
     */
    private static long lastKeyTime = 0;
    /**
     * Set when '#' is pressed once and held as a prefix; the next key press clears it whatever its
     * timing.
     */
    private static boolean exitRequested = false;
    /**
     * Screens to return to after a picker list or edit box closes; a screen is pushed before its
     * child is shown and popped by that child's commands.
     */
    private Stack backStack;
    /** The form whose fields have item commands (the text form), pushed on backStack for them. */
    private Form itemScreen;
    /**
     * Table built by readCache that maps each record label to a TreeNode with text and byte data;
     * clearPageData sets it to null after use, so every reader must expect null.
     */
    private Hashtable cacheEntries;
    /**
     * Time in milliseconds of the last gateway cd_query; it is written at the head of the cache
     * record and restored from it on request.
     */
    public long timestamp;
    public boolean queryStarted;
    /**
     * Cached images: 0 title-bar gradient, 1 footer gradient, 2 separator, 3 selected-tab
     * gradient, 5 tab-count badge backdrop, 6 dimming strip. clearImages empties them so the
     * painters rebuild them at the current size and theme.
     */
    public Image[] icons;
    /**
     * Descriptor of the last content awaiting download; writeMessage shows it for subtype -110,
     * and command -110 passes it to startDownload.
     */
    private ResponseSink pageInfo;
    /**
     * Milliseconds spent on the last page-body paint.
     */
    public short paintTime;
    /**
     * Set by the first showNotify, so the focused page's selection is restored only once.
     */
    private boolean started;
    /**
     * Pending download, either a ResponseSink or a String[] of download fields, set by
     * startDownload and consumed by command 103.
     */
    private Object cursorItem;
    /**
     * Image bytes kept by command 61 until command 105 writes them out.
     */
    private byte[] savedImage;
    /**
     * Soft-key commands set on tabs. Those with id -1 carry no number, while backLabel and
     * cmdStart carry 11 and 12, the history-step codes of dispatchCommand.
     */
    Command2 cmdBack;
    Command2 dismissCommand;
    Command2 pageCommand;
    Command2 quitCommand;
    Command2 reloadCommand;
    Command2 selectLabel;
    Command2 backLabel;
    Command2 cmdStart;
    Command2 tabLeft;
    Command2 tabBack;
    Command2 tabRight;
    Command2 bookmarkLabel;
    /**
     * LCDUI commands for text boxes, lists and forms. Several share the same label and type but
     * are distinct objects, and commandAction tells them apart only by identity.
     */
    private Command inputOkCommand;
    Command2 cmdSave;
    Command2 cmdCancel;
    Command closeCommand;
    private Command openCommand2;
    private Command formOkCommand;
    private Command homeCommand;
    private Command backCommand2;
    private Command infoCommand;
    private Command optionsCommand;
    Command exitCommand;
    Command clearCommand, clearCommand2;
    Command openCommand;
    private Command editCommand = null;
    Command backCommand;
    Command cancelCommand;
    /**
     * Copy of the cached bytes of the lp_navi page, taken by loadSideBar and reused by command 1
     * to rebuild the navigation page.
     */
    private static byte[] formData = null;
    /**
     * Background worker that processes queued items; queueLoad creates and starts it when it is
     * absent or has finished.
     */
    private static RenderWorker fontCache;
    /**
     * Key code or action code stored by setPendingState; the finally block of onPaintLayer
     * dispatches it after the frame.
     */
    private int pendingIndex;
    /**
     * Key state: 0 nothing pending, 1 pressed, 2 repeating.
     */
    public byte busy;
    /**
     * Counter bumped by every setPendingState call; runUpdateLoop treats a change as fresh key
     * activity and skips its tick.
     */
    private int scrollPos;
    /**
     * Time of the last failed memory trim; ensureMemory refuses new trims for 5 seconds after it.
     */
    private long trimFailedAt;
    /**
     * Set after a trim failed to reach the required free memory.
     */
    private boolean blocked;
    /**
     * Three-character progress text filled by nextSpinnerText.
     */
    private char[] spinnerText;
    /**
     * Position in the spinner cycle, from 0 to 2.
     */
    private byte spinnerStep;
    /**
     * Four rotations of the arrow image, loaded on first use and dropped by the last memory-trim
     * stage.
     */
    private Image[] arrowImages;
    /**
     * Position in the arrow cycle, shared by all instances.
     */
    private static byte arrowIndex = 0;
    /**
     * Bit 1 means the in-canvas address editor is open; endEditing sets the whole field back to 0.
     */
    private byte flags;
    /** 输入状态：0 普通；1 多次按键字符待确认；2 选中候选项 */
    private byte             inputState;
    /** 光标位置（字符下标） */
    private int caretPos;
    /**
     * Horizontal shift of the edited text, 0 or negative, that keeps the caret visible.
     */
    private int textScroll;
    /**
     * Background thread created by the first beginEditing call; later editing sessions wake it
     * with notify on this object.
     */
    private Thread worker;
    /** 正在编辑的地址 */
    private StringBuffer inputText;
    /** 编辑时的弹出菜单 */
    private TreeMenu         defaultMenu;
    /** 编辑时的右软键命令，按下时作退格 */
    Command2 backCommand3;
    /** 候选项目列表，每一项是一个对象数组：<br>
     * [0] 文字列表，[1] { 匹配起始下标, 匹配终止下标, 类型 } */
    private Vector candidates;
    /** 选中的候选项下标（-1 表示当前项目为输入框） */
    private short candidateIndex;
    /** 显示的第一个候选项下标 */
    private short menuTop;
    /** 匹配的候选项个数 */
    private byte candidateCount;
    /** 可以同时显示的候选项个数 */
    private byte visibleCandidates;
    /** 为 1 时需要重新匹配候选项 */
    private byte needsRedraw;
    /**
     * Frames left in the editor's slide-in; each frame shifts the field left by a quarter of the
     * screen width for every remaining frame.
     */
    private byte slideFrames;
    /** 输入框位置：x、y、宽、高 */
    private short[] bounds;
    /** 上一次按下的键 */
    private int lastKey;
    /** [0] 多次按键输入时在字符表中的位置 */
    private short[]          tapState;
    /** 多次按键确认计时，-1 表示停止 */
    private byte             keyTimer;
    /** 上一次按键的处理结果：1 命令；2 导航；3 文字输入；-1 未处理 */
    private byte             lastKeyResult;
    // Characters cycled through by each numeric key (0-9) during text entry.
    private static final char[][] keypadChars = {{' ', '0'}, {'.', '/', ':', '_', '?', '=', '1'}, {'a', 'b', 'c', '2'},
            {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};

    /**
     * Key codes as translateKeyCode returns them without key mapping: the two soft keys and the
     * clear key, which handleKeyAction treats as backspace.
     */
    private static final int KEY_SOFT1 = -6;
    private static final int KEY_SOFT2 = -7;
    private static final int KEY_CLEAR = -8;

    /**
     * Screen geometry written by layoutScreen and read by pages and tabs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Page area width: the screen width minus the scroll bar.
     */
    public static int viewWidth = 0;
    /**
     * Height of the page body, between barY and bodyTop.
     */
    public static int barHeight = 0;
    public static int pageWidth = 0;
    /**
     * Top of the page body.
     */
    public static int barY = 0;
    /**
     * Width of the side-bar icon column: the first icon's width plus 4 pixels.
     */
    public static byte sideWidth = 0;
    /**
     * Height of the top title bar, or 0 when none is drawn.
     */
    public static int tabBarHeight = 0;
    /**
     * Bottom of the tab strip; the strip covers the rows from tabBarHeight up to this value.
     */
    private static int clearCounter = 0;
    /**
     * Top of the footer bar, or the screen height when there is no footer.
     */
    public static int bodyTop = 0;
    /**
     * Popups take three quarters of the screen in each direction and are centred; popupY lies one
     * small-font line below popupTop.
     */
    public static int popupTop = 0;
    public static int popupY = 0;
    public static int popupX = 0;
    public static int popupWidth = 0;
    public static int popupHeight = 0;
    public static String siteName;
    public static String serialNumber;
    public static String accountPassword;
    public static String queryString;
    public static String platformName;
    public static byte deviceFlags;
    public static String userAgent;
    /**
     * Device feature bits filled in by the constructor: 1 pointer events, 4 alpha blending
     * unusable, 8 a device-control class present. Bits 2, 16, 32 and 64 are only read in this
     * code.
     */
    public static short deviceFeatures = 0;
    public static String deviceName;
    /**
     * Counter kept in the session record and reset from the clear-data list.
     */
    public static int bookmarkCount = 0;
    public static String searchTerm;
    public static String homeUrl;
    public static String bookmarkUrl;
    public static byte loadState;
    /**
     * Gateway command URL of the start page, made by the constructor from the bare name that the
     * static initializer sets.
     */
    public static String startPageKey;
    /**
     * Gateway URL that the start page's search form posts to.
     */
    public static String searchPageKey = "startpage_search";
    private static String nullPageUrl;
    // Values the gateway hands out (PageFetcher): the assigned server, the number server, the
    // session id, the "ext" and "carry_arg" reply headers, and the handset's IMEI when known.
    public static String redirectUrl;
    public static String numberServer;
    public static String ssid;
    public static String extParam;
    public static String carryArg;
    public static String imei;
    public static int sessionQueries = 0;
    // JSR-75 handle kind that FileStore.openFile picks: 0 plain, 1 "file:///" form, 2 in memory.
    public static int fileSystemType = 0;

    /**
     * Sets every instance field, builds the canvas and its menus, then restores saved state. Order
     * matters here. keyMap is taken from keyLayout before keyLayout is dropped at the end. The
     * feature bits are probed before initResources uses them for barPosition. The fonts from
     * initResources must exist before layoutScreen measures them.
     */
    public AppHost(WebClient client) {
        this.keyMap = this.keyLayout.keyCodes;
        this.font = null;
        this.smallFont = null;
        this.barPosition = 0;
        this.scrollWidth = 9;
        this.mode = RecordSettings.theme;
        this.colors = null;
        this.statusBarShown = false;
        this.currentUrl = "Browser";
        this.menu = null;
        this.contextMenu = null;
        this.toolMenu = null;
        this.navMenu = null;
        this.pageList = null;
        this.entries = null;
        this.attributes = null;
        this.choiceIndex = -1;
        this.currentPageName = "";
        this.cookies = new CookieJar();
        this.backStack = new Stack();
        this.cacheEntries = null;
        this.timestamp = 0L;
        this.queryStarted = false;
        this.icons = new Image[7];
        this.pageInfo = null;
        this.paintTime = 0;
        this.started = false;
        this.cmdBack = new Command2(WebClient.buttonLabels[0], (short)-1);
        this.dismissCommand = new Command2(WebClient.buttonLabels[1], (short)-1);
        this.pageCommand = new Command2(WebClient.buttonLabels[8], (short)-1);
        this.quitCommand = new Command2(WebClient.buttonLabels[1], (short)-1);
        this.reloadCommand = new Command2(WebClient.buttonLabels[2], (short)-1);
        this.selectLabel = new Command2(WebClient.buttonLabels[1], (short)-1);
        this.backLabel = new Command2(WebClient.buttonLabels[3], (short)11);
        this.cmdStart = new Command2(WebClient.buttonLabels[4], (short)12);
        this.tabLeft = new Command2(WebClient.buttonLabels[5], (short)-1);
        this.tabBack = new Command2(WebClient.buttonLabels[5], (short)-1);
        this.tabRight = new Command2(WebClient.buttonLabels[6], (short)-1);
        this.bookmarkLabel = new Command2(WebClient.buttonLabels[6], (short)-1);
        this.inputOkCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.cmdSave = new Command2(WebClient.buttonLabels[6], (short)-1);
        this.cmdCancel = new Command2(WebClient.buttonLabels[6], (short)-1);
        this.closeCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.openCommand2 = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.formOkCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.homeCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.backCommand2 = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.infoCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.optionsCommand = new Command(WebClient.dialogLabels[0], Command.OK, 1);
        this.exitCommand = new Command(WebClient.dialogLabels[4], Command.OK, 5);
        this.clearCommand = new Command(WebClient.menuTexts[35], Command.OK, 3);
        this.clearCommand2 = new Command(WebClient.dialogLabels[2], Command.OK, 3);
        this.openCommand = new Command(WebClient.dialogLabels[3], Command.OK, 3);
        this.editCommand = new Command(WebClient.dialogLabels[3], Command.CANCEL, 1);
        this.backCommand = new Command(WebClient.dialogLabels[1], Command.CANCEL, 99);
        this.cancelCommand = new Command(WebClient.dialogLabels[1], Command.OK, 99);
        this.pendingIndex = 0;
        this.busy = 0;
        this.scrollPos = 0;
        this.trimFailedAt = 0L;
        this.spinnerText = new char[3];
        this.spinnerStep = 0;
        this.arrowImages = null;
        this.flags = 0;
        this.inputState = 0;
        this.caretPos = 0;
        this.textScroll = 0;
        this.worker = null;
        this.inputText = null;
        this.defaultMenu = null;
        this.backCommand3 = null;
        this.candidates = null;
        this.candidateIndex = -1;
        this.menuTop = -1;
        this.candidateCount = 0;
        this.visibleCandidates = -1;
        this.needsRedraw = 0;
        this.slideFrames = 0;
        this.bounds = new short[4];
        this.lastKey = 0;
        this.tapState = new short[]{0};
        this.keyTimer = 0;
        this.lastKeyResult = -1;
        this.webClient = client;
        this.display = client.display;
        // Each page key becomes a gateway command URL exactly once, here: startPageKey turns from
        // the bare "startpage" set by the static initializer into the command prefix followed by
        // that name.
        startPageKey = "http://command/command=" + startPageKey;
        searchPageKey = "http://command/command=" + searchPageKey;
        nullPageUrl = "http://command/command=" + nullPageUrl;
        // Full-screen mode and this listener are set before the first refresh, so every command on
        // this canvas reaches commandAction.
        this.setFullScreenMode(true);
        this.setCommandListener(this);
        this.refresh();
        // hasPointerEvents reports touch input. Bit 1 then also gives barPosition 1 in full-screen
        // mode and, together with useCache, switches RecordSettings.touchMode on.
        if(hasPointerEvents()) {
            deviceFeatures |= 1;
        }

        // Bit 4 is set when the display reports no alpha levels or exactly two. isOptionFourClear
        // then turns false, and the translucent separator, badge backdrop and dimming strip give
        // way to plain drawing.
        if(this.display.numAlphaLevels() <= 0 || this.display.numAlphaLevels() == 2) {
            deviceFeatures |= 4;
        }

        // Bit 8 records that a device-control class exists; initResources then applies the saved
        // backlight level through Backlight.
        if(AppUtils.classExists("com.nokia.mid.ui.DeviceControl")) {
            deviceFeatures |= 8;
        }

        if(this.webClient.useCache && AppUtils.hasBits(deviceFeatures, 1)) {
            RecordSettings.touchMode = 1;
        }

        // The scroll-bar width must be known before layoutScreen subtracts it for viewWidth, and
        // initResources must supply fonts and barPosition before layoutScreen measures them;
        // updateMetrics then reads the new screen size.
        this.scrollWidth = AppUtils.getScrollBarWidth();
        this.initResources();
        this.layoutScreen();
        updateMetrics();
        // Main options menu: six groups plus a top-level exit entry (-127), with one nested group.
        // Every leaf's byte matches a case of dispatchCommand, so a new entry needs both a node
        // here and a case there.
        this.menu = new TreeMenu(40, this);
        String[] texts = WebClient.menuTexts;
        TreeNode firstGroup = this.menu.addNode(texts[0], (byte)0, null);
        TreeNode secondGroup = this.menu.addNode(texts[1], (byte)0, null);
        TreeNode thirdGroup = this.menu.addNode(texts[23], (byte)0, null);
        TreeNode fourthGroup = this.menu.addNode(texts[2], (byte)0, null);
        TreeNode fifthGroup = this.menu.addNode(texts[40], (byte)0, null);
        TreeNode sixthGroup = this.menu.addNode(texts[4], (byte)0, null);
        this.menu.addNode(texts[5], (byte)-127, null);
        this.menu.addNode(texts[6], (byte)1, firstGroup);
        this.menu.addNode(texts[7], (byte)2, firstGroup);
        this.menu.addNode(texts[9], (byte)4, firstGroup);
        this.menu.addNode(texts[10], (byte)5, firstGroup);
        this.menu.addNode(texts[12], (byte)7, firstGroup);
        this.menu.addNode(texts[32], (byte)14, secondGroup);
        this.menu.addNode(texts[21], (byte)11, secondGroup);
        this.menu.addNode(texts[22], (byte)12, secondGroup);
        this.menu.addNode(texts[31], (byte)13, secondGroup);
        this.menu.addNode(texts[24], (byte)21, thirdGroup);
        this.menu.addNode(texts[25], (byte)22, thirdGroup);
        this.menu.addNode(texts[26], (byte)23, thirdGroup);
        this.menu.addNode(texts[27], (byte)24, thirdGroup);
        this.menu.addNode(texts[56], (byte)25, thirdGroup);
        this.menu.addNode(texts[35], (byte)30, fourthGroup);
        // Nested group under the fourth group, holding the SMS form (41) and the phone-number box
        // (81).
        TreeNode nestedGroup = this.menu.addNode(texts[3], (byte)0, fourthGroup);
        this.menu.addNode(texts[46], (byte)35, fourthGroup);
        this.menu.addNode(WebClient.miscLabels[35], (byte)38, fourthGroup);
        this.menu.addNode(texts[45], (byte)34, fourthGroup);
        this.menu.addNode(WebClient.miscLabels[42], (byte)33, fourthGroup);
        this.menu.addNode(texts[54], (byte)39, fourthGroup);
        this.menu.addNode(texts[33], (byte)41, nestedGroup);
        this.menu.addNode(texts[50], (byte)81, nestedGroup);
        this.menu.addNode(texts[39], (byte)44, fifthGroup);
        this.menu.addNode(texts[41], (byte)45, fifthGroup);
        this.menu.addNode(texts[49], (byte)48, fifthGroup);
        this.menu.addNode(texts[16], (byte)47, fifthGroup);
        this.menu.addNode(texts[47], (byte)36, fifthGroup);
        this.menu.addNode(texts[17], (byte)-100, sixthGroup);
        this.menu.addNode(texts[43], (byte)-103, sixthGroup);
        this.menu.addNode(texts[51], (byte)53, sixthGroup);
        this.menu.addNode(texts[44], (byte)52, sixthGroup);
        this.menu.addNode(texts[53], (byte)37, sixthGroup);
        this.menu.addNode(WebClient.updateLabels[0], (byte)54, sixthGroup);
        this.menu.addNode(texts[55], (byte)55, sixthGroup);
        this.menu.selectedIndex = 0;
        // Short popup menus, built by addMenuItems from lists of codes; code 21 expands into a
        // sub-node holding the next-tab and previous-tab entries (21 and 22).
        this.contextMenu = new TreeMenu(6, (byte)1, this);
        addMenuItems(this.contextMenu, new int[]{23, 21, 24, 13, 33});
        this.toolMenu = new TreeMenu(8, (byte)1, this);
        addMenuItems(this.toolMenu, new int[]{28, 30, 21, 22, 24, 47, 13, 33, 5});
        this.navMenu = new TreeMenu(8, (byte)1, this);
        addMenuItems(this.navMenu, new int[]{61, 36, 28, 21, 22, 24, 13, 33});
        // Saved lists and settings load first. refreshPages then rebuilds cacheEntries from the
        // cached record and takes timestamp from it, since restoreTimestamp is true.
        this.loadData();
        this.refreshPages(true);
        // The waiting page is static, so only the first instance builds it and every tab opened
        // with a URL shares it.
        if(cachedPage == null) {
            cachedPage = new Page();
            writeWaitingPage(cachedPage);
        }

        // The object is dropped once keyMap holds its table; command -103 creates a full one when
        // the key settings screen is needed.
        this.keyLayout = null;
    }

    /**
     * Called each time the canvas is shown. It releases the splash screen's images and the
     * reference to it so they can be collected. On the first showing only, it restores the focused
     * page's selection. It also clears busy, so no key pressed on another screen is replayed.
     */
    protected final void showNotify() {
        try {
            if(webClient.splashCanvas != null) {
                SplashCanvas splash;
                (splash = webClient.splashCanvas).font = null;
                splash.stripeImage = null;
                splash.bufferImage = null;
                webClient.splashCanvas = null;
            }

            AppUtils.runGc();
            PageCanvas rootPage;
            Page contentText;
            byte scrollY;
            if(!this.started) {
                this.started = true;
                if((rootPage = this.currentTab()) != null && !rootPage.isLoading()) {
                    contentText = rootPage.getCurrentItem();
                    // groupIndex is the side-bar entry set by findCachedPage; a negative value
                    // selects entry 0.
                    scrollY = contentText.groupIndex >= 0?contentText.groupIndex:0;
                    rootPage.setSelection(rootPage.getCurrentItem(), scrollY);
                }
            }

            this.busy = 0;
            this.refresh();
        } catch (Throwable ignored) {
            ;
        }
    }

    /**
     * Re-lays out only for a real change to a positive size. Command 37 calls this with height and
     * width swapped to apply rotation, which leaves a square screen unchanged.
     */
    protected final void sizeChanged(int width, int height) {
        if(width != screenWidth || height != screenHeight) {
            if(width > 0 && height > 0) {
                this.layoutScreen();
                updateMetrics();
                this.refresh();
            }
        }
    }

    /**
     * Progress goes to the splash screen only while it still exists; showNotify drops it once this
     * canvas appears.
     */
    public final void setProgress(int value) {
        if(this.webClient != null && this.webClient.splashCanvas != null) {
            this.webClient.splashCanvas.setState(value);
        }
    }

    /**
     * Icon of the selected search entry, or null when there are no entries or the entry has no
     * icon.
     */
    public final Image getSelectedIcon() {
        Object entry;
        if((entry = this.getSelectedEntry()) == null) {
            return null;
        } else {
            Object icon;
            return (icon = ((Object[])entry)[2]) != null?(Image)icon:null;
        }
    }

    /**
     * -1 maps to the first entry, and the modulo keeps a stale index in range: with three entries
     * and choiceIndex 4, entry 1 is returned. An empty or absent list gives null.
     */
    private final Object[] getSelectedEntry() {
        if(this.entries != null && this.entries.size() != 0) {
            byte choice = this.choiceIndex == -1?(byte)0:this.choiceIndex;
            int index = choice % this.entries.size();
            return (Object[])this.entries.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Makes sure pageList exists, then reloads the cache table; returns whether any record entry
     * was read.
     */
    public final boolean refreshPages(boolean restoreTimestamp) {
        if(this.pageList == null) {
            this.pageList = new Vector();
        }

        return this.reloadCache(restoreTimestamp);
    }

    /**
     * A fresh table with room for 64 entries replaces any earlier one, so entries no longer in the
     * record do not survive a reload.
     */
    private final boolean reloadCache(boolean restoreTimestamp) {
        if(this.cacheEntries != null) {
            this.cacheEntries.clear();
            this.cacheEntries = null;
        }

        this.cacheEntries = new Hashtable(64);
        return this.readCache(this.cacheEntries, restoreTimestamp);
    }

    /**
     * Builds the side-bar list and saves the cache when the side-bar record was found.
     */
    public final void updateNavigation() {
        this.buildNavigation(true);
    }

    /**
     * Fills pageList from the side-bar record in cacheEntries. Without a record, it builds two
     * built-in entries (the navigation start page and the bookmark page), unless two or more
     * entries already exist. The cache is written back only when the record was found and save is
     * set. Search entries are read from the table while it is still present, and progress ends at
     * 99 in every case.
     */
    public final void buildNavigation(boolean save) {
        try {
            byte loaded = 1;
            if(!this.loadSideBar(this.cacheEntries)) {
                loaded = 0;

                // A list that already holds two or more entries is kept; only an absent or shorter
                // list is rebuilt.
                build: {
                    try {
                        if(this.pageList == null) {
                            this.pageList = new Vector();
                        } else {
                            if(this.pageList.size() >= 2) {
                                break build;
                            }

                            this.pageList.removeAllElements();
                        }

                        Image naviIcon;
                        // The navigation icon sets the column width: its width plus 4 pixels,
                        // stored in sideWidth for bindPage and the painters. Both built-in pages
                        // are narrowed by this width and shifted right by it.
                        byte iconWidth = sideWidth = (byte)((naviIcon = AppUtils.loadImage("1.PNG")).getWidth() + 4);
                        String naviKey = "ext:lp:lp_navi";
                        Page naviPage;
                        (naviPage = new Page(viewWidth - iconWidth, barHeight)).setOrigin(iconWidth, 0);
                        naviPage.paintFlags = 2;
                        naviPage.flags |= 4;
                        writeStartPage(naviPage);
                        Object[] naviEntry = new Object[]{naviKey, naviIcon, naviPage};
                        this.pageList.addElement(naviEntry);
                        Image favorIcon = AppUtils.loadImage("2.PNG");
                        String favorKey = "ext:lp:lp_favor";
                        Page favorPage;
                        (favorPage = new Page(viewWidth - iconWidth, barHeight)).setOrigin(iconWidth, 0);
                        favorPage.flags |= 4;
                        // A BookmarkMenu opens its root into the favorites page and becomes the
                        // page's listener, which is where reloadFavorites later finds it.
                        BookmarkMenu handler = new BookmarkMenu(this, null, null, 4);
                        handler.openRoot(favorPage);
                        favorPage.setListener(handler);
                        Object[] favorEntry = new Object[]{favorKey, favorIcon, favorPage};
                        this.pageList.addElement(favorEntry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With timestamp 0, the next queryIfDue finds more than a day elapsed and queries
                // the gateway. The table is dropped here, so the search step below finds nothing.
                this.timestamp = 0L;
                this.clearPageData();
            }

            // Only a table that actually held the side-bar record is written back.
            if(save && loaded != 0) {
                this.writeCache(this.cacheEntries);
            }

            this.loadStartSearch(this.cacheEntries);
            this.clearPageData();
        } catch (Exception e) {
            // Failures end the build quietly; the finally block still reports progress 99.
            return;
        } finally {
            this.setProgress(99);
        }

    }

    /**
     * Drops the cache table; cache lookups return null until reloadCache runs again.
     */
    private final void clearPageData() {
        if(this.cacheEntries != null) {
            this.cacheEntries.clear();
            this.cacheEntries = null;
        }

    }

    /**
     * Empties the loadPage cache, creating it on first use.
     */
    private final void clearSegments() {
        if(this.attributes != null) {
            this.attributes.clear();
        } else {
            this.attributes = new Hashtable();
        }

    }

    /**
     * Reads search entries from the "sl_start_search" record. Its bytes hold a two-byte header, a
     * short count, count int sizes, then the entries back to back. With count 2 and sizes 40 and
     * 60, the entries start at offsets 12 and 52.
     */
    private final void loadStartSearch(Hashtable table) {
        if(table != null && !table.isEmpty()) {
            TreeNode node;
            if((node = (TreeNode)table.get("sl_start_search")) != null) {
                int offset = 0;
                byte[] data;
                if((data = (byte[])node.data) != null) {
                    // Existing entries are cleared only once a record with data is found;
                    // otherwise the old list stays.
                    if(this.entries != null) {
                        this.entries.removeAllElements();
                    } else {
                        this.entries = new Vector();
                    }

                    offset += 2;
                    int count = AppUtils.readShort(data, 2);
                    offset += 2;
                    int[] sizes = new int[count];

                    int i;
                    for(i = 0; i < count; ++i) {
                        sizes[i] = AppUtils.readInt(data, offset);
                        offset += 4;
                    }

                    for(i = 0; i < count; ++i) {
                        try {
                            // offset moves by the declared size before decoding, so offset minus
                            // the size is where this entry begins, and an entry that fails to
                            // decode does not shift the next one.
                            offset += sizes[i];
                            Object[] fields = PageLoader.decodeFields(data, offset - sizes[i]);
                            String label = (String)fields[0];
                            String target = (String)fields[1];
                            byte[] imageBytes;
                            // An entry whose image bytes do not decode throws and is left out,
                            // like any entry whose fields fail.
                            Image icon = Image.createImage(imageBytes = (byte[])fields[2], 0, imageBytes.length);
                            Object[] entry = new Object[]{label, target, icon};
                            this.entries.addElement(entry);
                        } catch (Exception ignored) {
                            ;
                        }
                    }
                }
            }

        }
    }

    /**
     * Queries the gateway only when a day has passed since timestamp.
     */
    public final boolean checkQueryDue() {
        return this.queryIfDue(false);
    }

    /**
     * Sends the cd_query gateway command when more than 86,400,000 ms (one day) have passed since
     * timestamp, or when forced, and then restarts the day from now. queryStarted is set whether
     * or not a query is sent.
     */
    public final boolean queryIfDue(boolean force) {
        long oneDay = 86400000L;
        this.queryStarted = true;
        long currentTime = this.timestamp;
        long now = System.currentTimeMillis();
        long elapsed;
        if((elapsed = now - currentTime) > oneDay || force) {
            // A null view sends the request through the selected tab. The target has no ext:, u:
            // or phone prefix, so it is fetched as a plain URL.
            this.navigateTo(null, "command/command=null?ctype=cd_query", null, 0, null, 5, -1);
            this.timestamp = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints one frame in layers: page body, address editor, footer, title bar, tab strip or tab
     * badge, popups and dialog. The inherited dirtyFlags selects the layers, with 0 meaning all of
     * them, and is reset to 0 only after a frame completes. A memory error triggers trimming, and
     * the finally block replays a key that arrived in the meantime.
     */
    public final void onPaintLayer(TranslatedGraphics gfx) {
        long startTime = System.currentTimeMillis();
        PageCanvas pageCanvas = null;
        boolean bodyPainted = false;
        try {
            // Layout is redone when the canvas height changes, or when statusBarShown disagrees with the
            // tab count (set with a single tab, clear with several).
            if (getHeight() != screenHeight || (statusBarShown && tabs.size() == 1) || (!statusBarShown && tabs.size() > 1)) {
                layoutScreen();
            }
            pageCanvas = currentTab();
            // paintSlide runs every frame, so a sliding page keeps moving even when nothing else
            // is redrawn.
            pageCanvas.paintSlide(gfx);
            // The body is redrawn when the tab is not animating and the dirty bits call for it, or
            // whenever the tab reports a pending change.
            if ((!pageCanvas.isAnimating() &&
                    (!AppUtils.hasBits(dirtyFlags, 16) || AppUtils.hasBits(dirtyFlags, 30)) &&
                    (AppUtils.hasBits(dirtyFlags, 2) || dirtyFlags == 0)) ||
                    pageCanvas.hasPendingChange()) {
                gfx.saveClip();
                gfx.graphics.setClip(0, barY, screenWidth, barHeight);
                // When paintAnimated returns true the page still needs a full paint, which is then
                // drawn and edged at barY with the separator.
                boolean animatedpaint = pageCanvas.paintAnimated(gfx);
                pageCanvas.paintFocus(gfx);
                if (animatedpaint) {
                    pageCanvas.paint(gfx);
                    drawSeparator(gfx, 0, barY);
                }
                gfx.restoreClip();
                // time spent painting the page body
                paintTime = (short) (System.currentTimeMillis() - startTime);
                bodyPainted = true;
            }

            // Drawn after the body so the editor lies over the page; it returns at once unless the
            // editor is open or bit 0x400 of dirtyFlags is set.
            paintTextField(gfx, bodyPainted);
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 8) || AppUtils.hasBits(dirtyFlags, 2)) {
                if (barPosition != 2) {
                    // barPosition 2 has no footer; otherwise drawing is clipped to the footer plus
                    // three rows above it.
                    gfx.graphics.setClip(0, bodyTop - 3, screenWidth, (screenHeight - bodyTop) + 3);
                    Image cachedFooter = this.icons[1];
                    Image footer = null;
                    int imageHeight = 0;

                    if (cachedFooter != null) {
                        imageHeight = cachedFooter.getHeight();
                    }
                    // The cached footer is reused while its height equals the footer's. A new
                    // two-band gradient replaces it after any height change, and clearImages also
                    // forces one.
                    if (imageHeight == screenHeight - bodyTop) {
                        gfx.graphics.drawImage(cachedFooter, 0, bodyTop, Graphics.TOP | Graphics.LEFT);
                    } else {
                        footer = Image.createImage(screenWidth, screenHeight - bodyTop);
                        TranslatedGraphics newsg = new TranslatedGraphics(footer.getGraphics());
                        // The lower band gets half the height, rounded down, and the upper band
                        // the rest: a 17-pixel footer gives a 9-pixel upper band and an 8-pixel
                        // lower band.
                        int colorCount = (screenHeight - bodyTop) >> 1;
                        int colorCount2 = (screenHeight - bodyTop) - colorCount;
                        newsg.drawGradientRect(this.colors[39], this.colors[38], 0, 0, screenWidth, colorCount2, 0, false);
                        newsg.drawGradientRect(this.colors[1], this.colors[0], 0, colorCount2, screenWidth, colorCount, 0, false);
                        gfx.graphics.drawImage(footer, 0, bodyTop, Graphics.TOP | Graphics.LEFT);
                        this.icons[1] = null;
                        this.icons[1] = footer;
                    }
                }
                pageCanvas.paintStatusBar(gfx);
            }

            // Only barPosition 0 has a title bar.
            if ((dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4)) && barPosition == 0) {

                if (barPosition == 0) {
                    gfx.graphics.setClip(0, 0, screenWidth, barY + 1);
                    Image cachedHeader = this.icons[0];
                    Image header = null;
                    int imageHeight = 0;

                    if (cachedHeader != null) {
                        imageHeight = cachedHeader.getHeight();
                    }
                    // The header image is checked by height only, so a width change relies on
                    // clearImages, which both rotation and theme changes call.
                    if (imageHeight == tabBarHeight && cachedHeader != null) {
                        gfx.graphics.drawImage(cachedHeader, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        header = Image.createImage(screenWidth, tabBarHeight);
                        TranslatedGraphics nfp = new TranslatedGraphics(header.getGraphics());
                        int f = tabBarHeight >> 1;
                        int f2 = tabBarHeight - f;
                        // The header's upper band uses the same colour pair as the footer's lower
                        // band, and its lower band uses the footer's upper pair in reverse order.
                        nfp.drawGradientRect(this.colors[1], this.colors[0], 0, 0, screenWidth, f, 0, false);
                        nfp.drawGradientRect(this.colors[38], this.colors[39], 0, f, screenWidth, f2, 0, false);
                        gfx.graphics.drawImage(header, 0, 0, Graphics.TOP | Graphics.LEFT);
                        this.icons[0] = null;
                        this.icons[0] = header;
                    }
                }
                pageCanvas.paintTitleBar(gfx);
            }

            if (RecordSettings.showStatusBar) {
                int tc2, ti;
                // With barPosition 2 and several tabs, a count badge is drawn near the top right
                // of the page. Otherwise a tab strip is drawn, but only when the layout reserved
                // rows for it.
                if (barPosition == 2 && (tc2 = this.tabs.size()) > 1) {
                    // tab counter badge such as "[2/3]"
                    ti = this.currentIndex + 1;
                    String badge = new StringBuffer().append("[").append(ti).append("/").append(tc2).append("]").toString();
                    // The badge is as wide as its text plus 4 pixels and sits twice that width
                    // plus 4 pixels left of the view's right edge: with viewWidth 231 and a
                    // 30-pixel badge, bgX is 167.
                    int tpiw = this.smallFont.stringWidth(badge), bgW = 4 + tpiw, bgH = (this.smallFont.getHeight() - 1), bgX = (0 + viewWidth) - (bgW << 1) - 4, bgY = barY, tX = bgX + 2, tY = 0, fontC = 0xFFFFFF;
                    Image bgImage = this.icons[5];
                    // The translucent backdrop is cached in icons[5] and rebuilt only when a
                    // different count changes the text width.
                    if (bgImage == null || bgImage.getWidth() != bgW) {
                        Image im = Image.createImage(bgW, bgH);
                        Graphics nfp = im.getGraphics();
                        nfp.setColor(0);
                        nfp.fillRoundRect(0, 0, bgW, bgH, 4, 4);
                        bgImage = AppUtils.setAlpha(128, im);
                        this.icons[5] = bgImage;
                    }
                    gfx.saveClip();
                    // Without usable alpha the backdrop is skipped and only the text is drawn.
                    if (isOptionFourClear()) {
                        gfx.graphics.setClip(bgX, bgY, bgW, bgH);
                        gfx.graphics.drawImage(bgImage, bgX, bgY, Graphics.TOP | Graphics.LEFT);
                    }
                    gfx.graphics.setFont(this.smallFont);
                    gfx.graphics.setColor(fontC);
                    gfx.graphics.drawString(badge, tX, tY, Graphics.TOP | Graphics.LEFT);
                    gfx.restoreClip();
                } else if ((ti = clearCounter - tabBarHeight) > 0) {
                    // Reached only when clearCounter lies below tabBarHeight, that is when
                    // layoutScreen reserved strip rows.
                    gfx.saveState();
                    gfx.saveClip();
                    gfx.graphics.setClip(0, tabBarHeight, screenWidth, ti + 1);
                    int tabInfoY = tabBarHeight, tabInfoH = clearCounter - tabBarHeight;
                    // The gradient is built while icons[3] is null, and again after a change of
                    // strip height or screen width.
                    if (this.icons[3] == null || this.icons[3].getWidth() != screenWidth
                            || this.icons[3].getHeight() != tabInfoH - 1) {
                        // Generate new gradient
                        int c0 = this.colors[27];
                        int c1 = this.colors[28];
                        int c2 = this.colors[29];
                        int c3 = this.colors[30];
                        int w0 = screenWidth;
                        int h0 = tabInfoH - 1;
                        Image gradient = Image.createImage(w0, h0);
                        int upperHeight = h0 >> 1;
                        int lowerHeight = h0 - upperHeight;
                        TranslatedGraphics nfp = new TranslatedGraphics(gradient.getGraphics());
                        nfp.drawGradientRect(c0, c1, 0, 0, w0, upperHeight, 0, false);
                        nfp.drawGradientRect(c2, c3, 0, upperHeight, w0, lowerHeight, 0, false);
                        this.icons[3] = gradient;
                    }
                    int tabCount = this.tabs.size();
                    tc2 = 0;
                    // When the home tab is shown it is the last element of tabs, and that tab is
                    // labelled with a fixed text instead of its number.
                    if (this.homeTab != null && this.historyMode == 0) {
                        tc2 = 1;
                    }
                    // Example: 240 pixels over 7 tabs gives every tab 34 pixels, and the selected
                    // tab 36 once the remainder of 2 is added.
                    ti = screenWidth / tabCount;
                    int rem = screenWidth % tabCount;
                    int tabLeft = 0;
                    int color = this.colors[31];
                    int color2 = this.colors[32];
                    int color3 = this.colors[33];
                    int color2a = this.colors[34];
                    int color4 = this.colors[35];
                    int color5a = this.colors[36];
                    int color5 = this.colors[17];
                    int color6 = this.colors[37];
                    gfx.setColor(color);
                    gfx.setFont(this.smallFont);
                    gfx.graphics.fillRect(0, tabInfoY, screenWidth, tabInfoH);

                    for (int i = 0; i < tabCount; i++) {
                        boolean isCurrentTab = this.currentIndex == i;
                        // the selected tab takes the remaining pixels
                        int tabW = ti;
                        if (isCurrentTab) {
                            tabW += rem;
                        }
                        String tabLabel = tc2 != 0 && i == tabCount - 1 ? WebClient.taskLabels[2] : String.valueOf(i + 1);
                        int tabX = tabLeft + 2;
                        int tabBorderY = tabInfoY + 1;
                        int tabBorderW = tabW - 2;
                        // Tab frames leave 4 rows below them for the strip's base lines.
                        int tabBorderH = (tabInfoH - 4) - 1;
                        if (isCurrentTab) {
                            gfx.saveClip();
                            gfx.graphics.setClip(tabX, tabBorderY, tabBorderW, tabBorderH + 4);
                            if (this.icons[3] != null) {
                                gfx.graphics.drawImage(this.icons[3], tabX, tabBorderY, Graphics.TOP | Graphics.LEFT);
                            }
                            gfx.restoreClip();
                            // The selected tab gets a three-sided frame with no bottom edge, so it
                            // looks joined to the page, and only one base line is drawn under it.
                            gfx.setColor(color2a);
                            gfx.graphics.drawLine(tabX, tabBorderY, tabX, tabBorderY + tabBorderH);
                            gfx.graphics.drawLine(tabX, tabBorderY, tabX + tabBorderW, tabBorderY);
                            gfx.graphics.drawLine(tabX + tabBorderW, tabBorderY, tabX + tabBorderW, tabBorderY + tabBorderH);
                            // only the lower side of a tab
                            int tabBottom = (tabBorderY + tabBorderH) + 1;
                            gfx.graphics.drawLine(tabLeft, tabBottom + 3, tabLeft + tabW, tabBottom + 3);
                        } else {
                            // the tab left of the selected one reaches under its border
                            int neighborExtra = (i + 1 == this.currentIndex) ? 2 : 0;
                            gfx.setColor(color2);
                            gfx.graphics.fillRect(tabX, tabBorderY, tabBorderW, tabBorderH + 1);

                            gfx.setColor(color3);
                            gfx.graphics.drawLine(tabX, tabBorderY, tabX, tabBorderY + tabBorderH);
                            gfx.graphics.drawLine(tabX, tabBorderY, tabX + tabBorderW, tabBorderY);
                            gfx.graphics.drawLine(tabX + tabBorderW, tabBorderY, tabX + tabBorderW, tabBorderY + tabBorderH);
                            int tabBottom = (tabBorderY + tabBorderH) + 1;

                            // Lower side (4-fold)
                            gfx.setColor(color2a);
                            gfx.graphics.drawLine(tabLeft, tabBottom, tabLeft + tabW + neighborExtra, tabBottom);
                            gfx.setColor(this.colors[27]);
                            gfx.graphics.drawLine(tabLeft, tabBottom + 1, tabLeft + tabW + neighborExtra, tabBottom + 1);
                            gfx.setColor(color6);
                            gfx.graphics.drawLine(tabLeft, tabBottom + 2, tabLeft + tabW + neighborExtra, tabBottom + 2);
                            gfx.setColor(color2a);
                            gfx.graphics.drawLine(tabLeft, tabBottom + 3, tabLeft + tabW + neighborExtra, tabBottom + 3);
                        }
                        // rounded corners
                        gfx.setColor(color);
                        gfx.graphics.fillRect(tabX, tabBorderY, 1, 1);
                        gfx.graphics.fillRect(tabX + tabBorderW, tabBorderY, 1, 1);
                        gfx.graphics.fillRect(tabX + 1, tabBorderY + 1, 1, 1);
                        gfx.graphics.fillRect((tabX + tabBorderW) - 1, tabBorderY + 1, 1, 1);
                        int textColor = color5a;
                        if (isCurrentTab) {
                            textColor = color4;
                        }
                        // Loading overrides the selected-tab color.
                        if (((PageCanvas) this.tabs.elementAt(i)).isLoading()) {
                            textColor = color5;
                        }
                        gfx.setColor(textColor);
                        gfx.drawAlignedText(tabLabel, tabX, tabBorderY, tabBorderW, tabBorderH + 2, 2, 2, false);
                        tabLeft += tabW;
                    }
                    gfx.restoreClip();
                    gfx.restoreState();
                }
            }

            // The sub-popup is painted first, so the main popup is drawn over it.
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4) || AppUtils.hasBits(dirtyFlags, 16)) {
                pageCanvas.paintSubPopup(gfx);
            }
            if (dirtyFlags == 0 || AppUtils.hasBits(dirtyFlags, 2) || AppUtils.hasBits(dirtyFlags, 4) || AppUtils.hasBits(dirtyFlags, 16)) {
                pageCanvas.paintPopup(gfx);
            }
            // A modal dialog is painted last, above everything else.
            if (pageCanvas.dialogMode == 1) {
                pageCanvas.paintDialog(gfx);
            }
            // Reached only when no layer threw, so a failed frame keeps its dirty bits for the
            // next paint.
            dirtyFlags = 0;
        } catch (OutOfMemoryError o) {
            // A memory shortage while painting frees tab content at every trim level.
            ensureMemory(0, 3);
        } catch (Throwable tt) {
        } finally {
            // replay the key that arrived while painting
            if (pageCanvas != null && busy != 0) {
                try {
                    int elapsed;
                    // Waits until at least 30 ms have passed since the frame began, then replays
                    // the pending key. In the editor only a repeating key is replayed. Otherwise a
                    // repeating key (busy 2) is translated and sent as a repeat, and a held press
                    // sends the action that onKeyPressed stored.
                    if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 30) {
                        Thread.sleep(30 - elapsed);
                    }
                    if (isEditable()) {
                        if (isLoading()) {
                            handleKeyAction(pendingIndex, 2);
                        }
                    } else {
                        if (isLoading()) {
                            try {
                                dispatchCommand(translateKey(pendingIndex, false), 1);
                            } catch (Exception e7) {
                            }
                        } else {
                            dispatchCommand(pendingIndex, 0);
                        }
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    // Returns the separator's height, or 0 when only a plain line is drawn.
    private int drawSeparator(TranslatedGraphics gfx, int x, int y) {
        Image imgLine;
        // With translucency available, a four-row shaded line is built once, faded by
        // setAlphaStep, cached in icons[2] and reported as 4 pixels high. Otherwise a plain black
        // line is drawn and the caller's colour restored.
        if (isOptionFourClear()) {
            if (icons[2] == null) {
                Graphics g;
                Image img;
                (g = (img = Image.createImage(screenWidth, 4)).getGraphics()).setColor(0);
                g.drawLine(0, 0, screenWidth, 0);
                g.setColor(1842204);
                g.drawLine(0, 1, screenWidth, 1);
                g.setColor(5197647);
                g.drawLine(0, 2, screenWidth, 2);
                g.setColor(11908533);
                g.drawLine(0, 3, screenWidth, 3);
                imgLine = AppUtils.setAlphaStep(255, img, -48);
                icons[2] = imgLine;
            }


            gfx.graphics.drawImage(icons[2], x, y, Graphics.TOP | Graphics.LEFT);
            return 4;
        }

        int savedColor = gfx.graphics.getColor();
        gfx.setColor(0);
        gfx.graphics.drawLine(x, y, x + screenWidth, y);
        gfx.setColor(savedColor);
        return 0;
    }

    /**
     * Passes the press to the current tab; a memory error triggers trimming instead of failing.
     */
    public final void onPointerPressed(int aX, int aY) {
        try {
            PageCanvas pageCanvas = currentTab();
            pageCanvas.onPointerPressed(aX, aY);
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    /**
     * Passes the release to the current tab; a memory error triggers trimming instead of failing.
     */
    public final void onPointerReleased(int aX, int aY) {
        try {
            PageCanvas pageCanvas = currentTab();
            pageCanvas.onPointerReleased(aX, aY);
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    public final void onPointerDragged(int aX, int aY) {
        try {
            long now;
            // drag events closer than 80 ms are dropped
            if ((now = System.currentTimeMillis()) - lastPressTime <= 80) {
                return;
            } else if (!handlePointer(aX, aY, 1)) {
                // The open editor swallows drags through handlePointer, and lastPressTime moves
                // only when a drag reaches the tab.
                lastPressTime = now;
                PageCanvas pageCanvas = currentTab();
                pageCanvas.onPointerDragged(aX, aY);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    /**
     * Maps an x position on the tab strip to a tab, using the same widths the painter uses. With
     * 240 pixels, 7 tabs and tab 0 selected, the edges fall at 36, 70, 104 and so on, so x = 50
     * selects tab 1. Nothing happens with fewer than two tabs.
     */
    public final void selectTabAt(int x) {
        if (tabs.size() <= 1) {
            return;
        }
        int tabCount = tabs.size();
        int tabWidth = screenWidth / tabCount, extra = screenWidth % tabCount;
        int edge = 0, picked = -1;
        for (int j = 0; j < tabCount; j++) {
            edge += tabWidth;
            if (currentIndex == j) {
                edge += extra;
            }
            // An x exactly on a boundary selects the left tab. An x past the last edge leaves picked
            // at -1, and the selection stays unchanged.
            if (x <= edge) {
                picked = j;
                break;
            }
        }
        if (picked >= 0 && picked < tabCount) {
            currentIndex = picked;
            refresh();
        }
    }

    /**
     * True while busy is 2, the repeating-key state set by onKeyRepeated.
     */
    private boolean isLoading() {
        if (busy == 2) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so the code and the state change together; bumping scrollPos tells
     * runUpdateLoop that a key event happened.
     */
    private synchronized void setPendingState(int keyCode, int state) {
        pendingIndex = keyCode;
        busy = (byte) state;
        scrollPos++;
    }

    /**
     * Clears the pending state. In the editor the release is passed on as event type 0, which only
     * restarts keyTimer and records the key, since handleKeyAction acts on types 1 and 2 only.
     */
    public final void onKeyReleased(int keyCode) {
        setPendingState(keyCode, 0);
        if (isEditable()) {
            handleKeyAction(keyCode, 0);
        } else {
            refresh();
        }
    }

    /**
     * Marks the key as repeating. Only the first repeat requests a repaint, whose finally block
     * then performs the repeated action; later repeats only update the pending code.
     */
    public final void onKeyRepeated(int keyCode) {
        try {
            if (busy != 2) {
                setPendingState(keyCode, 2);
                refresh();
            } else {
                setPendingState(keyCode, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * While the editor is open, presses go to it untranslated. Otherwise they are translated to
     * action codes, with '#' acting as a prefix for an alternate mapping, and are either
     * dispatched at once or stored while an earlier key is still pending.
     */
    public final void onKeyPressed(int keyCode) {
        try {
            if (isEditable()) {
                setPendingState(keyCode, 1);
                handleKeyAction(keyCode, 1);
                return;
            }

            // delta must be taken before lastKeyTime is overwritten.
            long delta = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            int action = translateKey(keyCode, false);
            // '#' is a prefix: the next key within two seconds uses the alternate mapping
            if (keyCode == '#') {
                if (!exitRequested) {
                    exitRequested = true;
                    return;
                }
            }
            // A key within 2000 ms of the held '#' uses the alternate mapping; a second '#' press
            // is itself translated that way.
            if (exitRequested && delta <= 2000) {
                action = translateKey(keyCode, true);
            }
            exitRequested = false;
            // While an earlier key is still pending (busy nonzero), the action is stored instead,
            // and the finally block of onPaintLayer dispatches it.
            if (busy != 0) {
                setPendingState(action, 1);
            } else {
                dispatchCommand(action, 0);
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            ensureMemory(0, 3);
        }
    }

    /**
     * Sends an action code and key state to the current tab, which may be the temporary view.
     */
    private void dispatchCommand(int keyCode, int state) {
        currentTab().dispatchKey(keyCode, state);
    }

    /**
     * Item commands from the search form's text field: clear it, pick a snippet to insert, or save
     * its text as a snippet.
     */
    public final void commandAction(Command command, Item item) {
        if (item instanceof TextField) {
            TextField f = (TextField) item;
            if (command == clearCommand2) {
                f.setString("");
            } else if (command == openCommand || command == editCommand) {
                // The form that holds the field is pushed onto backStack before showFriendList(0)
                // replaces it.
                backStack.push(itemScreen);
                showFriendList(0);
            } else if (command == clearCommand) {
                saveSearch(f.getString(), null);
            }
        }
    }

    /**
     * Single listener for every LCDUI screen this class shows. Command2 objects are routed by id:
     * 600 to 606 manage snippets, 700 takes a typed URL and 800 dials a number. Every other
     * command is matched by identity against the Command fields, in a branch chosen by whether the
     * screen is a TextBox, List or Form.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        try {
            short commandId;
            // A blank-labelled command of type 1 from a ChoiceList whose listType is not MULTIPLE stands for that
            // list's select command, so the id switch below sees the select command's id.
            if (cmd.getLabel().length() == 0 && cmd.getCommandType() == Command.SCREEN && (disp instanceof ChoiceList) && ((ChoiceList) disp).listType != List.MULTIPLE) {
                cmd = ((ChoiceList) disp).selectCommand;
            }
            // A Command2 never reaches the identity checks below, because every id returns here.
            // An exception thrown in the switch returns to the canvas and then continues on to
            // those checks.
            if (cmd instanceof Command2) {
                switch (commandId = ((Command2) cmd).id) {
                    case 600:
                        int sel;
                        if ((sel = ((List) disp).getSelectedIndex()) != -1) {
                            String name;
                            name = (String) friendNames.elementAt(sel);
                            // The screen the picker was opened from is on backStack. It is popped
                            // here and pushed back when the snippet does not fit, so a later
                            // choice can still reach it.
                            Displayable prev = (Displayable) backStack.pop();
                            try {
                                if (prev instanceof TextBox) {
                                    TextBox tb;
                                    // Free room is getMaxSize minus the current size: a
                                    // 512-character box holding 500 characters rejects a
                                    // 13-character snippet with a warning.
                                    if (name.length() > (tb = (TextBox) prev).getMaxSize() - tb.size()) {
                                        showWarningNotice();
                                        backStack.push(tb);
                                        return;
                                    }
                                    try {
                                        // If inserting at the caret throws, the snippet is
                                        // appended to the end instead.
                                        tb.insert(name, tb.getCaretPosition());
                                    } catch (Exception caught) {
                                        tb.setString(new StringBuffer().append(tb.getString()).append(name).toString());
                                    }
                                } else if (prev instanceof Form) {
                                    Form frm;
                                    frm = (Form) prev;
                                    // Only the first TextField of a form receives the snippet.
                                    for (int idx = 0; idx < frm.size(); ++idx) {
                                        Item fi;
                                        if ((fi = frm.get(idx)) instanceof TextField) {
                                            TextField tf;
                                            if (name.length() > (tf = (TextField) fi).getMaxSize() - tf.size()) {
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
                        int removeIndex;
                        if ((removeIndex = ((List) disp).getSelectedIndex()) != -1) {
                            // Removing the entry from both the stored list and the visible list
                            // keeps their indexes aligned, which ids 600 and 604 depend on.
                            friendNames.removeElementAt(removeIndex);
                            ((List) disp).delete(removeIndex);
                            return;
                        }
                        break;
                    case 602:
                        friendNames.removeAllElements();
                        ((List) disp).deleteAll();
                        return;
                    case 603:
                        // Cancel returns to the screen the picker came from.
                        display.setCurrent((Displayable) backStack.pop());
                        return;
                    case 604:
                        int editIndex;
                        if ((editIndex = ((List) disp).getSelectedIndex()) != -1) {
                            // The list is pushed so that 605 and 606 can return to it. The edit
                            // box title "[index]" carries the entry's position to case 605, and
                            // its maximum length leaves 512 characters of room.
                            backStack.push(disp);
                            String names;
                            names = (String) friendNames.elementAt(editIndex);
                            TextBox tb;
                            (tb = new TextBox(new StringBuffer().append("[").append(editIndex).append("]").toString(), names, names.length() + 512, TextField.ANY)).addCommand(new Command2(WebClient.miscLabels[36], (short) 605));
                            tb.addCommand(new Command2(WebClient.miscLabels[40], (short) 606, Command.CANCEL, 3));
                            tb.setCommandListener(this);
                            display.setCurrent(tb);
                            return;
                        }
                        break;
                    case 605:
                        TextBox nameBox;
                        String titleText;
                        titleText = (nameBox = (TextBox) disp).getTitle();
                        String nameValue;
                        nameValue = nameBox.getString();
                        int idx;
                        // The index is parsed back from the title, between its brackets: "[3]"
                        // gives 3.
                        idx = Integer.parseInt(titleText.substring(1, titleText.length() - 1));
                        friendNames.setElementAt(nameValue, idx);
                        List pickerList;
                        (pickerList = (List) backStack.pop()).set(idx, nameValue, null);
                        // The list popped from backStack was updated in place to match friendNames
                        // before it is shown again.
                        display.setCurrent(pickerList);
                        return;
                    case 606:
                        display.setCurrent((List) backStack.pop());
                        return;
                    case 700:
                        int selIdx;
                        if ((selIdx = ((List) disp).getSelectedIndex()) != -1) {
                            String urlStr;
                            // The chosen typed URL replaces the text of the URL box that opened
                            // the list.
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
                        // An empty number shows a warning and keeps the box open; otherwise the
                        // platform is asked to dial "tel:" followed by the number.
                        if ((numText = (telBox = (TextBox) disp).getString()) == null || numText.length() == 0) {
                            showWarningNotice();
                            return;
                        }
                        platformRequest(new StringBuffer().append("tel:").append(numText).toString());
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
                // Blank or whitespace-only text is ignored. With downloadType 1, the text becomes
                // both the URL and the file name of a download (fields 0 and 3). Otherwise command
                // 60 lets the tab handle it or asks the platform to open it.
                if (cmd == inputOkCommand) {
                    if (userInput != null && userInput.trim().length() >= 1) {
                        if (RecordSettings.downloadType == 1) {
                            startDownload(new String[]{userInput, "", "", userInput, ""}, 2);
                        } else {
                            dispatchCommand((byte) 60, (byte) -1, userInput);
                        }
                    }
                    returnToScreen();
                    return;
                }
                if (cmd == closeCommand) {
                    Page pg;
                    short pgIdx;
                    // The focused item's lastIndex selects an entry in itemRefs, which in turn
                    // indexes the page's controls.
                    pgIdx = (pg = view.getFocusedItem()).focusIndex;
                    short choiceIdx = pg.itemRefs[pgIdx];
                    Choice choice;
                    (choice = (Choice) pg.controls.elementAt(choiceIdx)).text = userInput;
                    returnToScreen();
                } else if (cmd == openCommand2) {
                    // In the URL box, open puts the text back into the in-canvas editor when it is
                    // open; otherwise the URL is recorded in the typed history and loaded in the
                    // selected tab.
                    if (isEditable()) {
                        setInputText(userInput);
                    } else {
                        addToHistory(userInput, 0);
                    }
                    returnToScreen();
                } else if (cmd == formOkCommand) {
                    searchQuery = userInput;
                    returnToScreen();
                } else if (cmd == homeCommand) {
                    // The rename box stores the name and gives it to the current tab's focused
                    // item.
                    currentPageName = userInput;
                    currentTab().setItemText(userInput);
                    returnToScreen();
                } else if (cmd != backCommand && cmd != cancelCommand) {
                    if (cmd == clearCommand2) {
                        inputBox.setString("");
                    } else if (cmd != openCommand && cmd != editCommand) {
                        // The command held in exitCommand opens the typed-URL list; the box is
                        // pushed first so case 700 can refill it.
                        if (cmd == exitCommand) {
                            backStack.push(disp);
                            showHistoryList();
                        } else if (cmd == clearCommand) {
                            // clearCommand saves the box text as a snippet.
                            saveSearch(inputBox.getString(), null);
                        }
                    } else {
                        // openCommand or editCommand opens the snippet picker, with this box
                        // pushed as its target.
                        backStack.push(disp);
                        showFriendList(0);
                    }
                } else {
                    returnToScreen();
                }
                refresh();
                return;
            }
            if (disp instanceof List) {
                // Choice list opened for a page select control; the picks are written back into
                // that control.
                if (cmd == closeCommand) {
                    List list = (List) disp;
                    Page page;
                    short focusIdx = (page = view.getFocusedItem()).focusIndex;
                    short choiceIdx = page.itemRefs[focusIdx];
                    Choice choice;
                    int optionCount = (choice = (Choice) page.controls.elementAt(choiceIdx)).options.size();
                    // flags[0] equal to 1 marks a multiple-selection control.
                    int isMulti = choice.flags[0] == 1 ? 1 : 0;
                    boolean[] marks = new boolean[optionCount];
                    list.getSelectedFlags(marks);
                    int selRow = -1;
                    // For a multiple control, every row's mark is copied into selected. For a
                    // single control only the first marked row is noted, and the list's selected
                    // index then replaces it.
                    for (int i = 0; i < optionCount; ++i) {
                        if (selRow == -1 && isMulti == 0 && marks[i]) {
                            selRow = i;
                        }
                        if (isMulti != 0) {
                            choice.selected[i] = (byte) (marks[i] ? 1 : 0);
                        }
                    }
                    // An implicit list may keep the preselected row marked beside the picked one
                    // (MicroEmulator does), so the single choice is the list's selected index.
                    if (isMulti == 0) {
                        selRow = list.getSelectedIndex();
                    }
                    if (selRow != -1) {
                        choice.selected[0] = (byte) selRow;
                    }
                    returnToScreen();
                    // A control set to submit on selection runs its action and resubmits the page,
                    // using the page's own type as the mode.
                    if (choice.submitOnSelect) {
                        try {
                            AppUtils.runAction(choice.action);
                        } catch (Exception ignored) {}
                        navigateTo(null, page, page.pageType);
                    } else {
                        Object[] pick;
                        String actionUrl;
                        // Otherwise, on a directly loaded page (pageType 1) with a single control,
                        // an option of four fields whose third field is non-empty is a link and is
                        // loaded in mode 1.
                        if (page.pageType == 1 && isMulti == 0 && (pick = (Object[]) choice.options.elementAt(selRow)).length == 4
                                && pick[2] != null && (actionUrl = (String) pick[2]).length() != 0) {
                            navigateTo(actionUrl, null, 1);
                        }
                    }
                } else if (cmd != backCommand && cmd != cancelCommand) {
                    // Clear-data list from command 34. In order, its five rows reset the tabs, the
                    // typed URLs, the bookmarks, the counter, and the cookies (also sending the
                    // u:cc command).
                    if (cmd == optionsCommand) {
                        List tabsList;
                        boolean[] checks;
                        checks = new boolean[(tabsList = (List) disp).size()];
                        tabsList.getSelectedFlags(checks);
                        try {
                            boolean clearHistoryMode = checks[0];
                            boolean clearUrls = checks[1];
                            boolean clearBookmarks = checks[2];
                            boolean resetCount = checks[3];
                            boolean clearCache = checks[4];
                            int anyChecked = !clearHistoryMode && !clearUrls && !clearBookmarks && !resetCount && !clearCache ? 0 : 1;
                            if (clearHistoryMode) {
                                // Resetting the tabs empties every tab except the home tab.
                                refreshTabFlags(1);
                            }
                            if (clearUrls) {
                                historyUrls.removeAllElements();
                                historyUrls.trimToSize();
                            }
                            if (clearBookmarks) {
                                initialText = "";
                                bookmarks.removeAllElements();
                                bookmarks.trimToSize();
                            }
                            if (resetCount) {
                                bookmarkCount = 0;
                            }
                            if (clearCache) {
                                cookies.clear();
                                navigateTo("u:cc", null, 0);
                            }
                            // When anything was chosen, the session is saved. A confirmation
                            // appears unless resetting the counter was the only choice, in which
                            // case the list closes silently.
                            if (anyChecked != 0) {
                                saveSession();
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
                        // Zoom list from command 36.
                        List tabsList;
                        int sel = (tabsList = (List) disp).getSelectedIndex();
                        PageCanvas tab;
                        Page page = (tab = currentTab()).getFocusedItem();
                        int allowed = 1;
                        // The full-image request is sent only when the focused item passes
                        // isImageItem; otherwise a warning is shown.
                        if (page.focusIndex == -1 || !AppUtils.isImageItem(page.itemTypes[page.focusIndex], page.itemSubtypes[page.focusIndex])) {
                            allowed = 0;
                        }
                        if (allowed == 0) {
                            showWarningNotice();
                            returnToScreen();
                        } else {
                            String url = tab.readString(page, page.focusIndex);
                            // Zoom choices past the third map to the server's fixed zoom codes
                            if (sel == 3) {
                                sel = 99;
                            } else if (sel >= 4) {
                                sel = 999;
                            }
                            String[] keys = {"command", "url", "zoom"};
                            String[] vals = {"fullimg", url, String.valueOf(sel)};
                            // The image URL and the zoom code go to the gateway as a u:zi request,
                            // whose result page is marked with submitType -9.
                            navigateTo(null, "u:zi", null, 0, new String[][]{keys, vals});
                            returnToScreen();
                        }
                    } else if (cmd == infoCommand) {
                        // Copy list from command 30. Rows 0 to 3 take the focused text, the
                        // focused link's target, the visible text or all the text of the page, and
                        // the result is saved as a snippet; a failure shows the error label.
                        List tabsList;
                        int tabIdx = (tabsList = (List) disp).getSelectedIndex();
                        String infoValue = null;
                        PageCanvas tab;
                        Page page = (tab = currentTab()).getFocusedItem();
                        try {
                            switch (tabIdx) {
                                case 0:
                                    infoValue = tab.getFocusedText(page);
                                    break;
                                case 1:
                                    Object[] pick;
                                    if ((pick = tab.readFocusedLink(page)) != null) {
                                        infoValue = (String) pick[0];
                                    }
                                    break;
                                case 2:
                                    infoValue = tab.getVisibleText(page);
                                    break;
                                case 3:
                                    infoValue = tab.getAllText(page);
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
                    // Back or cancel on any list forgets every screen on backStack and returns to
                    // the canvas.
                    if (backStack != null) {
                        backStack.removeAllElements();
                    }
                    returnToScreen();
                }
                refresh();
                return;
            }
            // Search form from command 5.
            if (disp instanceof Form) {
                Form addrForm;
                addrForm = (Form) disp;
                if (cmd != formOkCommand) {
                    // Commands other than OK, back and cancel are ignored.
                    if (cmd != backCommand && cmd != cancelCommand) {
                        return;
                    }
                    returnToScreen();
                    return;
                }
                // The form's TextField gives the query and its ChoiceGroup the chosen search
                // entry.
                for (int pos = 0; pos < addrForm.size(); ++pos) {
                    Item item;
                    item = addrForm.get(pos);
                    if (item instanceof TextField) {
                        TextField tf;
                        searchQuery = (tf = (TextField) item).getString();
                    } else if (item instanceof ChoiceGroup) {
                        choiceIndex = (byte) ((ChoiceGroup) item).getSelectedIndex();
                    }
                }
                returnToScreen();
                Object[] selEntry;
                String key;
                // The entry's URL template gets %s replaced by the query as urlEncode returns it,
                // and the result is loaded in the selected tab; an entry without a template leads
                // nowhere.
                if ((key = (selEntry = getSelectedEntry())[1] != null ? (String) selEntry[1] : null) != null) {
                    String url = AppUtils.replace(key, "%s", AppUtils.urlEncode(searchQuery));
                    navigateTo(url, null, 0);
                }
            } else if (cmd == backCommand || cmd == cancelCommand) {
                returnToScreen();
            }
            return;
        } catch (Exception caught) {
            returnToScreen();
            return;
        }
    }

    // Moves the URL to the front of the history list, which keeps at most ten entries
    private final void addToHistory(String url, int action) {
        if (AppUtils.isEmpty(url)) {
            return;
        }
        String entry = url;
        if (!AppUtils.isEmpty(url)) {
            int count = historyUrls.size();
            int idx = 0;
            // An entry already in first place leaves the list unchanged. One found lower down is
            // moved to the front. A new URL is inserted at the front and the eleventh entry is
            // dropped.
            while (true) {
                if (idx < count) {
                    if (!entry.equals((String) historyUrls.elementAt(idx))) {
                        idx++;
                        continue;
                    }
                    if (idx == 0) {
                        break;
                    }
                    historyUrls.removeElementAt(idx);
                }
                historyUrls.insertElementAt(entry, 0);
                if (historyUrls.size() > 10) {
                    historyUrls.removeElementAt(historyUrls.size() - 1);
                }
                break;
            }
        }
        // Action 0 loads the URL in the selected tab with mode -1, which enables the WAP test;
        // action 1 opens it in a new tab after the current one without selecting it.
        if (action == 0) {
            navigateTo(url, null, -1);
            return;
        }
        if (action == 1) {
            insertTab(true, url, (byte) -1, (byte) 1);
        }
    }

    /**
     * Shows this canvas again, leaving any LCDUI screen.
     */
    private void returnToScreen() {
        display.setCurrent(this);
    }

    /**
     * Dispatches a command with deviceType -128 and no data.
     */
    public final void doAction(byte type) {
        dispatchCommand(type, (byte) -128, null);
    }

    /**
     * Central action switch. cmd is the action code used by menus, links, keys and forms.
     * deviceType is a sub-code for the -126 to -120 cases. data carries a payload whose type each
     * case casts to (a Page, String, String[] or ResponseSink). Cases ending in break behave like
     * those ending in return, since nothing follows the switch.
     */
    public final void dispatchCommand(byte cmd, byte deviceType, Object data) {
        switch (cmd) {
            case -127:
                // The current tab may claim the exit request; only an unclaimed exit destroys the
                // application.
                if (this.currentTab().request(cmd, (byte) -1, null)) {
                    return;
                }

                try {
                    this.webClient.destroyApp(true);
                } catch (Exception ignored) {
                }
                this.webClient.notifyDestroyed();
                this.webClient = null;
                return;
            case -126: {
                // Address-editor actions: deviceType picks the handleCommand case (1 open, 2
                // cancel, 3 open in a new tab, 4 system text box, 5 clear, 6 backspace).
                this.handleCommand(deviceType);
                break;
            }
            case -122: {
                // Mode changes go to the home tab's delegate (-122) or the current tab's delegate
                // (-121). Code -120 goes to the current view's delegate for a secondary view, and
                // otherwise to the focused page's listener when it has one.
                if (this.homeTab == null) return;
                this.homeTab.delegate.onMode(deviceType);
                break;
            }
            case -121:
                this.currentTab().delegate.onMode(deviceType);
                break;

            case -120: {
                PageCanvas view = this.currentTab();
                if (view.isSecondaryView()) {
                    view.delegate.onMode(deviceType);
                    break;
                }
                Page page = view.getFocusedItem();
                if (page.hasListener()) {
                    page.listener.onMode(deviceType);
                }
                return;
            }

            case -110:
                // Unless the tab claims it, the descriptor kept in pageInfo opens a download form.
                if (!this.currentTab().request(cmd, (byte) -1, null)) {
                    ResponseSink sink = this.pageInfo;
                    if (sink == null) break;
                    this.startDownload(sink, 1);
                }
                break;

            case -103: {
                // The constructor dropped keyLayout, so the key settings screen is created on
                // first use.
                if (this.keyLayout == null) {
                    this.keyLayout = new KeyMenuCanvas(this.display, this);
                }

                display.setCurrent(this.keyLayout);
                this.keyLayout.repaint();
                return;
            }
            case -100: {
                // Settings open in a new temporary view, which currentTab returns from now on.
                this.activeView = new PageCanvas(this, (byte) 1);
                Page page = new Page();
                this.activeView.addPage(page);

                writeSettings(page);
                refresh();
                return;
            }
            case 1: {
                PageCanvas view = this.currentTab();
                // The start page is never pushed onto the home tab or onto a temporary view.
                if (view == this.homeTab || view == this.activeView) {
                    return;
                }

                Page page;
                // The navigation page is built only when both saved bytes and a page list exist.
                // It is bound by name in the page list, which the start page shows.
                if (formData != null && this.pageList != null) {
                    // build the navigation page from the saved data
                    page = new Page();
                    page.pageType = 2;
                    loadPageData(page, formData);
                    bindPage("ext:lp:lp_navi", page);
                }

                view.addPage(this.createStartPage());

                view.refreshCommands();
                this.refresh();
                return;
            }
            case 2: {
                if (this.currentTab().isLoading()) {
                    return;
                }

                // The in-canvas editor is used while deviceFeatures bit 64 is clear; otherwise a
                // system text box is shown, starting with initialText.
                if (AppHost.isOptionSixtyFourClear()) {
                    this.beginEditing();
                } else {
                    this.showUrlInput(initialText);
                }
                return;
            }
            case 4: {
                // The favorites page exists only when pageList has an "lp_favor" entry; the start
                // page made for it is added to the selected tab.
                Page favorites = this.findCachedPage("lp_favor");
                if (favorites == null) return;

                this.getSelectedTab().addPage(favorites);

                this.refresh();
                return;
            }
            case 3:
            case 119:
                return;

            case 5: {

                // The form is kept in itemScreen so the field's snippet command can push it before
                // the picker replaces it.
                Form inputForm = new Form(WebClient.miscLabels[20]);
                this.itemScreen = inputForm;

                // The field starts with the focused text or, when that is empty, the last query.
                String pageText = (this.currentTab().getFocusedText(null));

                if (AppUtils.isEmpty(pageText)) {
                    pageText = searchQuery;
                }


                TextField urlInput = new TextField("", pageText, 1024, 0);

                inputForm.addCommand(this.formOkCommand);
                inputForm.addCommand(this.backCommand);

                urlInput.addCommand(this.openCommand);
                urlInput.addCommand(this.clearCommand2);
                urlInput.addCommand(this.clearCommand);
                urlInput.setItemCommandListener(this);
                inputForm.append(urlInput);

                inputForm.setCommandListener(this);

                try {
                    if (this.entries != null && this.entries.size() != 0) {
                        ChoiceGroup listBox = new ChoiceGroup(WebClient.miscLabels[71], 1);
                        inputForm.append(listBox);

                        int len = this.entries.size();
                        for (int i = 0; i < len; ++i) {
                            Object[] itemInfo = (Object[]) this.entries.elementAt(i);
                            listBox.append((String) itemInfo[0], (Image) itemInfo[2]);
                        }

                        // The stored choice is reduced modulo the entry count, as in
                        // getSelectedEntry, so a list that has shrunk still gets a valid
                        // selection.
                        listBox.setSelectedIndex(((int) (this.choiceIndex == -1 ? 0 : this.choiceIndex) % len), true);
                    }
                } catch (Exception ignored) {
                }

                this.display.setCurrent(inputForm);
                return;

            }
            case 7: {
                this.navigateTo("ext:lp:lp_help", null, 0);
                return;
            }
            case 101:
            case 102:
                currentTab().showContextMenu();
                break;

            case 105: {
                Page page = (Page) data;
                Hashtable table = AppUtils.buildParamMap(page);
                String fileName = (String) table.get("dwfn");

                Config cfg = new Config(this);
                // Writes savedImage to a file named by the form's dwfn field.
                cfg.startSave(Config.MODE_DOWNLOAD, fileName, this.savedImage);
                return;

            }
            case 106: {
                // Free-form URL box; its OK command is handled by the inputOkCommand branch of
                // commandAction.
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

                // The bookmark editor opens with option 4 for a directly loaded page (pageType 1)
                // and 0 otherwise, prefilled with the page's decoded title and its name.
                int selected = 0;
                Page pg = parent.getFocusedItem();

                if (pg.pageType == 1) {
                    selected = 4;
                }

                String url = null;
                String name = null;

                try {
                    url = AppUtils.decodeUtf8(pg.title);
                    name = pg.name;
                } catch (Exception ignored) {
                }

                this.activeView = new PageCanvas(this, (byte) 5);

                Page newPg = new Page();
                BookmarkMenu bm = new BookmarkMenu(this, this.activeView, 1);

                bm.openRoot(newPg);
                this.activeView.setView(bm);
                this.activeView.addPage(newPg);
                bm.submitEdit(selected, url, name);

                this.refresh();

                return;

            }
            case 103: {
                Page page = (Page) data;
                PageCanvas view = this.currentTab();
                Page pg = view.getFocusedItem();


                if (pg.name == "ext:dw") {
                    try {
                        // the pending download is kept in cursorItem
                        data = this.cursorItem;

                        // The home tab is created or re-added without changing the selection, so
                        // the download can be queued on its Config delegate.
                        this.addHomeTab(1);
                        if (this.homeTab != null) {
                            String[] downloadInfo = null;
                            if (data instanceof ResponseSink) {
                                ResponseSink sink = (ResponseSink) data;
                                // A descriptor download builds its entry from the descriptor's URL
                                // and referrer.
                                downloadInfo = AppUtils.buildDownloadEntry(sink.entryUrl, sink.referer);
                                ((Config) this.homeTab.delegate).addDescriptorDownload(downloadInfo, Config.MODE_DOWNLOAD, sink);
                            } else {
                                if (data instanceof String[]) {
                                    if (page != null) {
                                        Hashtable params = AppUtils.buildParamMap(page);
                                        String fileName = (String) params.get("dwfn");
                                        // A name typed in the form's dwfn field replaces the
                                        // default file name in field 3.
                                        downloadInfo = (String[]) setPageArg(fileName, data);
                                    } else {
                                        downloadInfo = (String[]) data;
                                    }

                                    ((Config) this.homeTab.delegate).addDownload(downloadInfo, Config.MODE_DOWNLOAD);
                                }
                            }
                        }

                        // Closing the form steps the tab back a page and clears the pending
                        // download.
                        this.closeListPage(1);
                    } catch (Exception e) {
                        // A failure whose message is "exist" shows its own label and any other
                        // failure a general one; in both cases the pending download is kept.
                        if (e.toString().trim().equals("java.lang.Exception: exist")) {
                            this.showMessage(WebClient.fileLabels[31], null);
                            return;
                        } else {
                            this.showMessage(WebClient.fileLabels[30], null);
                            return;
                        }
                    }

                    this.cursorItem = null;

                    // After queuing, the home tab is selected so the download can be followed
                    // there.
                    this.addHomeTab(0);
                }

                return;

            }
            case 11: {
                // Codes 11 and 12 move the current tab's history one step, passing 1 and -1 to
                // navigate.
                currentTab().navigate((byte) 1);
                return;
            }
            case 12: {
                currentTab().navigate((byte) -1);
                return;

            }
            case 14: {
                // Reloads the current tab's focused page through startFetch.
                this.refreshActiveTab();
                return;
            }
            case 21: {
                this.switchTab((byte) 1);
                this.refresh();
                return;

            }
            case 22: {
                this.switchTab((byte) -1);
                this.refresh();
                return;
            }
            case 23: {
                // A new tab opens with the start page right after the current one and is selected.
                this.addNewTab();
                this.refresh();
                return;
            }
            case 24: {
                // Closing needs more than one tab, or more than two while the home tab is shown,
                // so one ordinary tab always remains. When the closed tab was the last one,
                // currentIndex is pulled back onto the new last tab.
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
                this.refresh();
                return;

            }
            case 25: {
                this.closeOtherTabs();
                this.refresh();
                return;
            }
            case 28: {
                // Opens the focused link in a new tab: 28 keeps the current selection, 29 moves to
                // the new tab.
                this.openTab((byte) 1);
                this.refresh();
                return;
            }
            case 29: {
                this.openTab((byte) 0);
                this.refresh();
                return;

            }
            case 30: {

                // Copy list, answered by the infoCommand branch of commandAction.
                ChoiceList choiceList = new ChoiceList(this, "", "", List.IMPLICIT);

                choiceList.append(WebClient.menuTexts[36], null);
                choiceList.append(WebClient.menuTexts[37], null);
                choiceList.append(WebClient.menuTexts[38], null);
                choiceList.append(WebClient.menuTexts[48], null);

                choiceList.setSelectedIndex(0, true);
                choiceList.addCommand(this.infoCommand);
                choiceList.addCommand(this.backCommand);
                choiceList.setCommandListener(this);

                this.display.setCurrent(choiceList);
                this.refresh();
                return;

            }
            case 33: {
                PageCanvas view;
                Page page;

                view = this.currentTab();

                page = new Page();
                // The attribute page is shown as a popup over the current tab.
                page.addFlags(7);
                this.writeAttributes(page);

                view.startPopup(page, 1);

                this.refresh();


                return;
            }
            case 34: {
                // Multiple-selection list; the optionsCommand branch reads its five marks in this
                // order.
                ChoiceList menuList = new ChoiceList(this, "", "", List.MULTIPLE);

                menuList.append(WebClient.miscLabels[63], null);
                menuList.append(WebClient.miscLabels[64], null);
                menuList.append(WebClient.miscLabels[65], null);
                menuList.append(WebClient.miscLabels[66], null);
                menuList.append(WebClient.miscLabels[67], null);

                menuList.addCommand(this.optionsCommand);
                menuList.addCommand(this.backCommand);
                menuList.setCommandListener(this);

                this.display.setCurrent(menuList);
                this.refresh();

                return;

            }
            case 35: {
                // Rename box, prefilled with the name given last.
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
                // Zoom choices; the backCommand2 branch sends rows 3 and 4 as fixed codes.
                ChoiceList zoom = new ChoiceList(this, "", "", List.IMPLICIT);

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
                this.refresh();

                return;

            }
            case 37: {
                // The inherited rotated flag is toggled, and sizeChanged is called with the
                // current dimensions swapped to force a new layout; cached images are dropped
                // because their widths no longer match.
                rotated = !rotated;
                this.clearBuffer();
                this.sizeChanged(AppHost.screenHeight, screenWidth);
                this.clearImages();
                this.refresh();
                return;
            }
            case 38: {
                // Snippet list in manage mode, with no insert command.
                this.showFriendList(1);
                return;
            }
            case 39:

                // Creates a splash screen, kept in webClient.splashCanvas, where setProgress
                // reports to it and showNotify later releases it.
                this.webClient.splashCanvas = new SplashCanvas(this.webClient, true);
                return;

            case 41: {
                // data holds {number, text}; without data both fields are null.
                String[] arr = data != null ? (String[]) data : new String[2];

                this.sendSms(null, arr[0], arr[1]);
                return;
            }
            case 42: {
                // SMS form with a preset sender line and preset message text.
                this.sendSms(WebClient.miscLabels[26], null, WebClient.miscLabels[74]);
                return;
            }
            case 43: {
                Page page = (Page) data;

                // Reads the number (ext:num) and text (txt) from the submitted SMS form into
                // AppUtils and starts a CacheReleaser; the tab steps back through command 12
                // whether or not this succeeds.
                Hashtable table = AppUtils.buildParamMap(page);

                try {
                    String number = (String) table.get("ext:num");

                    AppUtils.smsNumber = number;

                    AppUtils.smsText = (String) table.get("txt");

                    new CacheReleaser(this).start();
                } catch (Exception e) {
                } finally {
                    this.doAction((byte) 12);
                }
                return;

            }
            case 44: {
                // File list in mode 0; openFileList and openFileListFromHistory use modes 1 and 2.
                this.showListPage(0);
                return;
            }
            case 45: {
                // Shows the home tab and selects it.
                this.addHomeTab(0);
                return;
            }
            case 46: {
                // Takes the home tab out of the list and steps the selection back.
                this.removeHomeTab(true);
                this.refresh();
                break;
            }
            case 47: {
                PageCanvas view = currentTab();
                if (view == null) return;
                Page pg = view.getFocusedItem();
                // Only a page with a focused item can offer a download.
                if (pg == null || pg.focusIndex < 0) return;

                short index = pg.focusIndex;
                byte currentKey = pg.itemTypes[index];

                byte keyCode = pg.itemSubtypes[index];


                if (AppUtils.isImageItem(currentKey, keyCode) || AppUtils.isTextItem(currentKey, keyCode)) {
                    String label = null;

                    if (AppUtils.isImageItem(currentKey, keyCode)) {
                        String linkUrl = view.readString(pg, index);
                        // For an image item, a source URL of 4 characters or fewer falls back to
                        // the item's link target.
                        if (linkUrl == null || linkUrl.length() <= 4) {
                            label = (String) view.readFocusedLink(pg)[0];
                        } else {
                            label = linkUrl;
                        }
                    } else {
                        Object[] overlay = view.readFocusedLink(pg);
                        label = (String) overlay[0];
                        Byte overContent = (Byte) overlay[1];
                    }

                    // Local ext: targets are never downloaded.
                    if (label == null || label.startsWith("ext:")) return;

                    // On a directly loaded page the URL and page name go to openUrlPair; otherwise
                    // the gateway gets a u:udw request carrying the URL and the page name as
                    // referrer.
                    if (pg.pageType == 1) {
                        this.openUrlPair(label, pg.name);
                        return;
                    }

                    String value = pg.name;
                    String url = label;


                    if (url == null) {
                        return;
                    }

                    this.navigateTo(null, "u:udw", null, 0, new String[][]{new String[]{"command", "url", "ref"}, new String[]{"download", url, value != null ? value : ""}});

                    return;
                }
                return;
            }
            case 48: {
                PageCanvas view = currentTab();
                if (view == null) return;
                Page pg = view.getFocusedItem();
                if (pg == null) return;

                short index = pg.focusIndex;
                if (index == -1) return;
                // Local pages and pages without a name are not saved.
                if (pg.name == null) return;
                if (pg.name.startsWith("ext:")) return;

                byte currentKey = pg.itemTypes[index];
                byte keyCode = pg.itemSubtypes[index];

                // Only link items (type 4) are saved. The request carries the page URL, the link
                // target and, for subtype 6, the image URL, and goes out as u:sf; a local link
                // target cancels the request.
                if (currentKey == 4) {
                    Vector keys = new Vector();
                    Vector values = new Vector();

                    keys.addElement("command");

                    values.addElement("saveto");
                    keys.addElement("page_url");
                    values.addElement(pg.name);

                    Object[] overlay = view.readFocusedLink(pg);
                    if (overlay != null) {
                        String label = (String) overlay[0];
                        if (label != null) {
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

                    if (keyCode == 6) {
                        String imgUrl = view.readString(pg, pg.focusIndex);
                        if (imgUrl != null) {
                            keys.addElement("img_url");
                            values.addElement(imgUrl);
                        }
                    }

                    String[] keyArray = new String[keys.size()];
                    String[] valueArray = new String[values.size()];

                    keys.copyInto(keyArray);
                    values.copyInto(valueArray);

                    this.navigateTo(null, "u:sf", null, 0, new String[][]{keyArray, valueArray});

                }

                return;
            }
            case 49: {
                // The tab may take over the package link; otherwise the platform is asked to open
                // its URL (field 0).
                if (this.currentTab().requestWithCode(cmd, (byte) -1, data, (byte) 50, (byte) -1, data)) {
                    return;
                }

                this.platformRequest(((String[]) data)[0]);
                return;
            }
            case 50: {
                this.startDownload((String[]) data, 1);
                return;
            }
            case 51: {
                return;
            }
            case 52: {
                // Resetting settings sets timestamp to 0, so the next due check queries the
                // gateway again.
                this.timestamp = 0;

                RecordSettings.resetDefaults();

                this.saveSettings();
                this.clearImages();
                this.showHelpNotice();
                return;
            }
            case 53: {
                // Switches between theme 5 and theme 0; cached gradients are dropped so they are
                // rebuilt in the new colours.
                if (this.mode != 5) {
                    RecordSettings.theme = 5;
                    this.mode = 5;
                } else {
                    RecordSettings.theme = 0;
                    this.mode = 0;
                }

                RecordSettings.saveOptions();
                this.clearImages();
                this.saveSettings();
                this.refresh();
                return;
            }
            case 54: {
                String url = "http://command/command=client_update";
                this.navigateTo(url, null, 0);
                return;

            }
            case 55: {
                // Display.setCurrent(null) asks the platform to move the application to the
                // background.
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
                // The tab may handle the URL itself; otherwise the platform is asked to open it.
                if (this.currentTab().request(cmd, (byte) -1, data)) {
                    return;
                }

                this.platformRequest((String) data);
                return;

            }
            case 61: {
                try {
                    PageCanvas view = this.currentTab();
                    Page page = view.getFocusedItem();
                    // A missing or empty image ends the command silently.
                    byte[] image = view.readBytes(page, page.focusIndex);
                    if (image == null) {
                        return;
                    }

                    if (image.length == 0) {
                        return;
                    }

                    String imageUrl = (view.readString(page, page.focusIndex));
                    if (imageUrl != null) {
                        // Only the last path segment names the file: ".../a/b.png" gives "b.png",
                        // and a URL without '/' is kept whole.
                        imageUrl = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                    }

                    byte[] name = AppUtils.toUtf8Bytes(imageUrl);

                    // The bytes are kept in savedImage, which is where the download save in case 105
                    // reads them from.
                    this.savedImage = image;

                    this.saveDownload(AppUtils.toUtf8Bytes(WebClient.fileLabels[28]), name, "ext:ds", 1);
                } catch (Exception ignored) {
                }
                return;


            }
            case 81: {
                this.showPhoneInput("");
                return;

            }
            case 100: {
                // On submit of the settings form, the view settings are applied before the
                // behaviour settings, and each group is saved on its own.
                this.applyViewSettings((Page) data);
                this.applyTopSettings((Page) data);
                return;

            }
            default:
                break;
        }
    }

    /**
     * Phone-number box; its dial command (id 800) is handled in the Command2 switch of
     * commandAction.
     */
    private final void showPhoneInput(String phone) {
        TextBox dlg;

        dlg = new TextBox("PHONE NUMBER", phone, 512, TextField.PHONENUMBER);
        dlg.addCommand(new Command2(WebClient.menuTexts[50], (short) 800));
        dlg.addCommand(backCommand);
        dlg.setCommandListener(this);
        display.setCurrent(dlg);
    }

    /**
     * Typed-URL list: use (700) refills the URL box popped from backStack, and cancel (603) simply
     * returns to it. An empty history shows a message instead.
     */
    private final void showHistoryList() {
        ChoiceList list;
        int i;

        if (historyUrls.size() == 0) {
            showMessage(WebClient.miscLabels[52], null);
            return;
        }

        list = new ChoiceList(this, "", "", List.IMPLICIT);

        for (i = 0; i < historyUrls.size(); i++) {
            list.append((String) historyUrls.elementAt(i), null);
        }

        list.setSelectedIndex(0, true);
        list.addCommand(new Command2(WebClient.miscLabels[36], (short) 700, Command.OK, 1));
        list.addCommand(new Command2(WebClient.miscLabels[40], (short) 603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Snippet list. Mode 0 picks a snippet for the screen on top of backStack, so it adds the
     * insert command (600) and a cancel (603) that pops that screen. Mode 1 only manages the list
     * and leaves through the shared back command. An empty list shows a message instead.
     */
    private final void showFriendList(int mode) {
        ChoiceList list;
        int i;

        if (friendNames.size() == 0) {
            showMessage(WebClient.miscLabels[34], null);
            return;
        }

        list = new ChoiceList(this, "", WebClient.miscLabels[35], List.IMPLICIT);

        for (i = 0; i < friendNames.size(); i++) {
            list.append((String) friendNames.elementAt(i), null);
        }

        list.setSelectedIndex(0, true);

        if (mode == 0) {
            list.addCommand(new Command2(WebClient.miscLabels[36], (short) 600, Command.OK, 1));
        }

        list.addCommand(new Command2(WebClient.miscLabels[69], (short) 604, Command.OK, 3));
        list.addCommand(new Command2(WebClient.miscLabels[38], (short) 601, Command.OK, 2));
        list.addCommand(new Command2(WebClient.miscLabels[39], (short) 602, Command.OK, 4));

        if (mode == 0) {
            list.addCommand(new Command2(WebClient.miscLabels[40], (short) 603, Command.CANCEL, 5));
        } else {
            list.addCommand(backCommand);
        }

        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Fetches a page again in the current tab from its stored binding; a page without a binding,
     * or a current view that is the temporary view, does nothing.
     */
    final void startFetch(Page page) {
        PageFetcher fetcher;
        PageCanvas view;

        if ((view = currentTab()) == activeView) {
            return;
        }

        if (page != null && page.binding != null) {
            // A page loaded directly (pageType 1) replays the full stored request; otherwise only
            // binding.name is fetched, as a plain request.
            if (page.pageType == 1) {
                fetcher = new PageFetcher(this, view, page, page.binding.url, page.binding.method, page.binding.formKeys, page.binding.formValues, page.binding.fileKeys, page.binding.fileTypes, page.binding.extras, page.binding.mode, null);
            } else {
                fetcher = new PageFetcher(this, view, page, page.binding.name, (byte) 0,
                                          null, null, null, null,
                                          null, page.binding.mode, null);
            }

            view.setFetcher(fetcher);
            fetcher.start();
        }
    }

    /**
     * Reloads the current tab's focused page.
     */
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
                    view.releaseAll();
                }
            }
        }
    }

    /**
     * System URL box. Whether editCommand or openCommand is added, and whether cancelCommand or
     * backCommand, depends on deviceFeatures bit 64; commandAction handles each pair alike.
     */
    private final void showUrlInput(String text) {
        TextBox dlg;

        if (AppUtils.isEmpty(text)) {
            text = "";
        }

        dlg = new TextBox("URL", text, 2048, TextField.URL);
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

    /**
     * Flips full-screen mode and re-lays out; saveSettings recomputes barPosition from the new
     * value.
     */
    public final void toggleFullScreen() {
        RecordSettings.fullScreenMode = !RecordSettings.fullScreenMode;
        RecordSettings.saveOptions();
        saveSettings();
        refresh();
    }

    public final void openUrl(String url) {
        navigateTo(url, null, 0);
    }

    /**
     * Loads in the selected tab with no extra data.
     */
    public final void navigateTo(String url, Page link, int mode) {
        navigateTo(getSelectedTab(), url, link, mode, null);
    }

    public final void navigateTo(PageCanvas view, String url, Page link, int mode, Object extra) {
        navigateTo(view, url, link, mode, extra, 0, -1);
    }

    /**
     * Starts loading in a tab. Mode -1 forces the WAP test and -2 skips the ext: hook; both then
     * act as mode 0, and modes 2 and 4 also become 0. Phone and ext: URLs are handled locally, u:
     * URLs become gateway commands, plain URLs are fetched with the origin page's form values, and
     * a non-null link submits its focused control. The resulting PageFetcher is attached to the
     * source tab and started.
     */
    public final void navigateTo(PageCanvas view, String url, Page link, int mode, Object extra,
                                 int transition, int entryIndex) {
        PageFetcher fetcher = null;
   
        // Runs only the first three trim stages (mask 1) before every request.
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
                // The number is whatever follows the prefix: "tel:12345" gives "12345".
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
            // The ext: hook runs with no page, in the requested view.
            handleLink(url, null, view);
            return;
        }

        PageCanvas source = (view != null) ? view : getSelectedTab();

        // The home tab and temporary views never load pages; their requests go to the first tab.
        if (source == homeTab || source == activeView) {
            source = (PageCanvas) tabs.elementAt(0);
        }

        if (source == null) {
            return;
        }

        // A same-page anchor is jumped to instead of fetched, except for a mode 1 request from a
        // page whose submitType is 0.
        if (mode != 1 || source.getFocusedItem().submitType != 0) {
            if (jumpToAnchor(url, view)) {
                return;
            }
        }

        Page origin = source.getFocusedItem();

        String originRef = origin.name;

        source.setMode((byte) 0);

        Page dest = new Page();

        // Transition 2 prefetches. dest gets state bit 1 and is stored in the view under the
        // origin name plus '#' plus the entry index, for example "page#5", where
        // tryCachedNavigation finds it later.
        if (transition == 2) {
            dest.state |= 1;
        }

        if (mode == 2 || mode == 4) {
            mode = 0;
        }

        byte opts = (byte) mode;

        // A forced WAP URL, or mode 1, marks both the request and the page as directly loaded
        // (opts and pageType 1).
        if ((force && url != null && AppUtils.isWapUrl(url)) || opts == 1) {
            opts = 1;
            dest.pageType = 1;
        }

        // This runs after the mode 1 check, so with cookies disabled opts and pageType are always
        // 0.
        if (!RecordSettings.cookiesEnabled) {
            opts = 0;
            dest.pageType = 0;
        }

        if (transition == 2) {
            view.addItem(dest, new StringBuffer().append(origin.name).append('#').append(entryIndex).toString());
        }

        // A direct request first tries a prefetched copy; on a hit that copy is shown and nothing
        // is fetched.
        if (transition != 2 && opts == 1 && tryCachedNavigation(url, origin.name, origin.focusIndex, source)) {
            return;
        }

        // For "t:slp:" targets the page passed in extra becomes the origin.
        if (url != null && url.startsWith("t:") && url.startsWith("t:slp:")) {
            if (extra != origin) {
                origin = (Page) extra;
            }
        }

        if (url != null && url.startsWith("u:")) {
            String[] keys = null;
            String[] vals = null;

            // Gateway commands: bsc, bsd and bsu sync, download and upload bookmarks, cc deletes
            // cookies, and zi, sf and udw take their keys and values from extra as {keys, values}.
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

            // u: requests carry no URL; the command travels in the key and value arrays, with the
            // origin page name in the first extra field.
            fetcher = new PageFetcher(this, source, dest, null, (byte) 0,
                                      keys, vals, null, null,
                                      new String[] { originRef, "", "" }, opts, origin);
        } else if (url != null && link == null) {
            // Mode 0 sends the origin page's form values along as extra parameters.
            String[][] clickParams = new String[2][];
            if (mode == 0 && origin != null) {
                AppUtils.fillFormParams(clickParams, origin);
            }

            // '$' marks variables to substitute from the page's values
            if (origin != null && AppUtils.isDeckCode(origin.submitType) && url.indexOf(36) != -1) {
                url = AppUtils.substituteVars(url, AppUtils.buildValueMap(origin, null, 1, -2));
            }

            fetcher = new PageFetcher(this, source, dest, url, (byte) 0,
                                      null, null, clickParams[0], clickParams[1],
                                      new String[] { originRef, "", "" }, opts, origin, transition);
        } else if (link != null) {
            // itemRefs maps the focused index to a control; that choice's nextIndex, or -1 for
            // none, points to the action choice.
            int focusedIdx = link.focusIndex;
            int listenerId = link.itemRefs[focusedIdx];
            Choice choice = (Choice) link.controls.elementAt(listenerId);
            int nextIndex = choice.index;
            Choice actionChoice = null;

            if (nextIndex != -1) {
                actionChoice = (Choice) link.controls.elementAt(nextIndex);
            }

            try {
                String linkTarget = null;
                String linkEnctype = null;
                String linkMethod = null;

                if (actionChoice != null) {
                    // The action choice stores its target, encoding type and method as UTF-8 bytes
                    // in its first three items.
                    byte[] targetBytes = (byte[]) actionChoice.items.elementAt(0);
                    byte[] enctypeBytes = (byte[]) actionChoice.items.elementAt(1);
                    byte[] methodBytes = (byte[]) actionChoice.items.elementAt(2);

                    linkTarget = AppUtils.decodeUtf8(targetBytes);
                    linkEnctype = AppUtils.decodeUtf8(enctypeBytes);
                    linkMethod = AppUtils.decodeUtf8(methodBytes);
                }

                if (actionChoice != null && linkTarget != null && linkTarget.startsWith("ext:")) {
                    handleLink(linkTarget, link, null);
                    return;
                }

                if (AppUtils.notEmpty(linkTarget)) {
                    // A target beginning with '$' names a variable; concat4 joins that name and
                    // the action choice's name into the real target.
                    if ((linkTarget = linkTarget.trim()).length() > 0
                            && linkTarget.charAt(0) == '$') {
                        String varName = AppUtils.extractVarName(linkTarget);
                        linkTarget = AppUtils.concat4(varName, AppUtils.decodeUtf8(actionChoice.name), null, null);
                    }
                }

                // The action choice's first flag is passed as the button type, or 0 when there is
                // no action choice.
                byte btnType = (byte) (actionChoice != null ? actionChoice.flags[0] : 0);

                String[][] actionParams = new String[2][];
                String[][] formParams = new String[2][];
                // A Config built around the link page is attached as the fetcher's callback only
                // when it reports that one is needed.
                Config lastConfig = new Config(this, link);

                // Mode 0 sends click and form parameters; when the page's submitType is a deck
                // code, form values are substituted into the click parameters.
                if (mode == 0) {
                    AppUtils.fillClickParams(actionParams, link);
                    AppUtils.fillFormParams(formParams, link);

                    if (AppUtils.isDeckCode(link.submitType)) {
                        AppUtils.substituteParams(actionParams, formParams);
                    }
                } else if (mode == 1) {
                    // Multipart forms send submit params only. Other mode 1 posts send all params,
                    // and a '#' in the target rebuilds dest.variables first.
                    if (link.submitType == 1024 || "multipart/form-data".equals(linkEnctype)) {
                        AppUtils.fillSubmitParams(actionParams, link);
                    } else {
                        if (linkTarget != null && linkTarget.indexOf(35) != -1 && actionChoice != null) {
                            if (dest.variables != null) {
                                dest.variables.clear();
                                dest.variables = null;
                            }
                            dest.variables = AppUtils.buildValueMap(link, actionChoice.name, 1, nextIndex);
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

        // Paths that built no fetcher, a failed link submit among them, end here without loading
        // anything.
        if (fetcher == null) {
            return;
        }

        source.setFetcher(fetcher);
        fetcher.start();
    }

    /**
     * Looks up a prefetched page stored under "pageName#entryIdx" and shows it; pageCacheMode 0
     * disables the lookup. Returns whether a page was shown.
     */
    private final boolean tryCachedNavigation(String key, String pageName, int entryIdx, PageCanvas view) {
        if (RecordSettings.pageCacheMode == 0) {
            return false;
        }

        boolean loaded = false;

        String cacheKey = new StringBuffer().append(pageName).append('#').append(entryIdx).toString();

        try {
            Page cached = view.removeItem(cacheKey, key);

            if (cached != null) {
                loaded = true;
                // Clearing state bit 1 marks the copy as shown, so selectEntry may prefetch from
                // it.
                cached.state = (byte) AppUtils.clearBits(cached.state, 1);
                view.addPage(cached);
                view.refreshCommands();
                view.repaint();
            }

            // Prefetching goes on from the entry last selected on that page.
            if (cached != null && cached.lastEntry != -1) {
                selectEntry(cached.lastEntry, view, cached);
            }
        } catch (Exception e) {
        } catch (Throwable t) {
        }

        return loaded;
    }

    /**
     * Prefetches the page behind an entry when page caching and cookies are both enabled, and
     * remembers the entry in lastEntry. A page still flagged as an unshown prefetch (state bit 1)
     * starts no further prefetch.
     */
    public final void selectEntry(int entryIndex, PageCanvas view, Page page) {
        if (RecordSettings.pageCacheMode == 0 || !RecordSettings.cookiesEnabled) {
            return;
        }

        if (!AppUtils.hasBits(page.state, 1)) {
            // Link items (type 4) prefetch their target URL; any other item is submitted as the
            // page's focused control.
            if (page.itemTypes[entryIndex] == 4) {
                Object[] result = PageCanvas.readLink(page, entryIndex);

                String target = (String) result[0];
                navigateTo(view, target, null, 1, null, 2, entryIndex);
            } else {
                page.focusIndex = (short) entryIndex;
                navigateTo(view, null, page, 1, null, 2, entryIndex);
            }
        }

        page.lastEntry = entryIndex;
    }

    /**
     * Returns true when the link needs no fetch. For "#sec", or a link whose part before '#'
     * equals the current page's base, the view scrolls to the anchor if the page knows it. An
     * ext:lp: link with an anchor, and a link ending in a bare '#', are also treated as done.
     */
    public final boolean jumpToAnchor(String link, PageCanvas view) {
        boolean didJump = false;
        int hash;

        if (link != null && view != null && (hash = link.lastIndexOf(35)) != -1) {
            String anchor = link.substring(hash + 1, link.length());
            String url = link.substring(0, hash);

            if (anchor != null && anchor.length() != 0) {
                Page currentPage = view.getFocusedItem();

                String currentUrlBase = currentPage.name;

                // The current page's own anchor is cut off before comparing, so "a#x" compares as
                // "a".
                if (currentPage.name != null && (hash = currentPage.name.lastIndexOf(35)) != -1) {
                    currentUrlBase = currentPage.name.substring(0, hash);
                }

                if (url.length() == 0 || url.equals(currentUrlBase)) {
                    if (currentPage.anchors.containsKey(anchor)) {
                        int offset = ((Integer) currentPage.anchors.get(anchor)).intValue();
                        view.scrollTo(currentPage, offset);
                        refresh();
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

    /**
     * Handles ext: links and the bsd command locally. Fixed names map to commands or gateway
     * requests. Prefixed forms (ext:a:, ext:e:, ext:as:, ext:es:, ext:asb:, ext:lp:, ext:cp:,
     * ext:sms) carry a target or an argument after the prefix.
     */
    private final void handleLink(String url, Page page, PageCanvas targetPage) {
        if ("ext:bmk".equals(url)) {
            doAction((byte) 4);
        } else if ("ext:shortcut_key".equals(url)) {
            //打开快捷键帮助说明 
            navigateTo(targetPage, "ext:lp:lp_help#key", null, 0, null);
        } else if ("ext:friend".equals(url)) {
            doAction((byte) 42);
        } else if ("ext:sms".equals(url)) {
            dispatchCommand((byte) 43, (byte) -1, page);
        } else if ("ext:startpage".equals(url)) {
            doAction((byte) 1);
        } else if ("ext:back".equals(url)) {
            doAction((byte) 12);
        } else if ("u:bsd".equals(url)) {
            navigateTo(targetPage, "u:bsd", null, 0, null);
        } else if ("ext:upload_favo".equals(url)) {
            navigateTo(targetPage, "u:bsu", null, 0, null);
        } else if ("ext:dw".equals(url)) {
            dispatchCommand((byte) 103, (byte) -1, page);
        } else if ("ext:ds".equals(url)) {
            dispatchCommand((byte) 105, (byte) -1, page);
        } else if ("ext:refresh".equals(url)) {
            refreshActiveTab();
        } else if (url != null) {
            if (url.startsWith("ext:a:")) {
                // ext:a: loads its target in mode 1 and ext:e: in mode 0.
                navigateTo(targetPage, url.substring("ext:a:".length(), url.length()), null, 1, null);
            } else if (url.startsWith("ext:e:")) {
                navigateTo(targetPage, url.substring("ext:e:".length(), url.length()), null, 0, null);
            } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                int prefixLength = 0;
                int colon = 0;
                byte type = 0;
                if ((url.startsWith("ext:as:") ? 1 : 0) == 1) {
                    prefixLength = "ext:as:".length();
                    type = 1;
                } else {
                    prefixLength = "ext:es:".length();
                }

                // The title runs to the next ':' after the prefix and the rest is the link:
                // "ext:as:news:page1" gives title "news" and link "page1", loaded in mode 1.
                colon = url.indexOf(':', prefixLength);
                String title = url.substring(prefixLength, colon);
                String link = url.substring(colon + 1, url.length());
                PageFetcher.recordHit(title, 1);
                navigateTo(targetPage, link, null, type == 1 ? 1 : 0, null);

            } else if (url.startsWith("ext:asb:")) {
                int prefixLength = "ext:asb:".length();
                String data = url.substring(prefixLength, url.length());
                // The data after ext:asb: is loaded in mode 1 as a "t:asb:" target.
                navigateTo(targetPage, new StringBuffer().append("t:asb:").append(data).toString(), null, 1, null);

            } else if (url.startsWith("ext:lp:")) {
                String rest = url.substring("ext:lp:".length(), url.length());
                int anchorIndex = -1;
                String pageName = null;
                Page localPage = null;

                if ((anchorIndex = rest.indexOf('#')) == -1) {
                    pageName = rest;
                } else {
                    pageName = rest.substring(0, anchorIndex);
                }
                if (targetPage == null) {
                    targetPage = getSelectedTab();
                }
                // The local page is reused only when it is already shown and the link has an
                // anchor. Otherwise it comes from the side bar, the loadPage cache, the cached
                // record or the help resource.
                if (pageName == null || !new StringBuffer().append("ext:lp:").append(pageName).toString().equals(targetPage.getFocusedItem().name) || anchorIndex <= 0) {
                    if ((localPage = findCachedPage(pageName)) == null) {
                        localPage = loadPage(pageName);
                    }
                }
                if (localPage != null) {
                    targetPage.addPage(localPage);
                }
                // An anchor is then followed with mode -2, so the ext: hook is not entered again
                // and jumpToAnchor handles the jump.
                if (anchorIndex > 0) {
                    navigateTo(targetPage, url, null, -2, null);
                }
                targetPage.repaint();
                refresh();
            } else if (url.startsWith("ext:cp:")) {
                String query = url.substring("ext:cp:".length(), url.length());
                // ext:cp: saves the rest of the link as a snippet.
                saveSearch(query, this);
            } else if (url.startsWith("ext:sms")) {
                // skips "ext:sms" and the separator after it
                String args = url.substring(8);

                // The part after "ext:sms" and one separator is "text|number": "hello|123" gives
                // number "123" and text "hello", and missing parts become empty.
                String[] tokens = AppUtils.split(args, "|");
                String[] newarg = new String[2];
                newarg[1] = (tokens.length > 0 && tokens[0] != null) ? tokens[0] : "";
                newarg[0] = (tokens.length > 1 && tokens[1] != null) ? tokens[1] : "";
                dispatchCommand((byte) 41, (byte) -128, newarg);
            }
        }
    }

    /**
     * Returns a new start page whose groupIndex points to the side-bar entry named "ext:lp:" plus
     * name, or null when there is no such entry.
     */
    private Page findCachedPage(String name) {
        Page page = null;
        if (AppUtils.isEmpty(name)) {
            return null;
        }
        String startPageName = "ext:lp:";
        int size = pageList == null ? 0 : pageList.size();
        for (int i = 0; i < size; i++) {
            Object[] pageObj = (Object[]) pageList.elementAt(i);
            String url = (String) pageObj[0];
            // Seven characters, the length of "ext:lp:", are cut from each key before comparing.
            if (name.equals(url.substring(startPageName.length(), url.length()))) {
                page = createStartPage();
                page.groupIndex = (byte) i;
                break;
            }
        }
        return page;
    }

    /**
     * Builds or finds a local page by name. It tries the attributes cache first, then a record of
     * that name in a freshly read cache table, and finally the built-in help from the "h.htm"
     * resource.
     */
    private Page loadPage(String name) {
        Page page = null;

        if (attributes == null) {
            clearSegments();
        } else {
            page = (Page) attributes.get(name);
        }
        if (page == null) {
            try {
                // The cache table is read again just for this lookup and dropped in the finally
                // block.
                refreshPages(true);
                Object result = null;
                if ((result = getCacheValue(name)) != null) {
                    Page loaded = new Page();
                    loaded.pageType = 2;
                    loaded.setName(new StringBuffer().append("ext:lp:").append(name).toString());
                    loadPageData(loaded, (byte[]) result);
                    page = loaded;
                    // Pages decoded from the record are cached in attributes; the help page is
                    // not.
                    attributes.put(name, loaded);
                }
            } catch (Exception ex) {
            } finally {
                clearPageData();
            }
        }
        if (page == null && "ext:lp:lp_help".equals(new StringBuffer().append("ext:lp:").append(name).toString())) {
            page = new Page();

            try {
                page.setName("ext:lp:lp_help");
                byte[] data = AppUtils.readResource("h.htm", this);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream ds = new DataInputStream(input);
                CountingInputStream counter = new CountingInputStream(input);
                // The help page is parsed from the resource bytes by a PageLoader and then given
                // type 0.
                PageLoader pl = new PageLoader(this, getSelectedTab(), page, ds, counter);
                pl.runJob(1);
                pl.release();
                page.pageType = 0;
            } catch (Exception e) {
            }
        }
        return page;
    }

    private final void clearImages() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    public final void openArgs(String[] arg) {
        dispatchArgs(arg);
    }

    public final void openUrlPair(String url, String link) {
        dispatchArgs(new String[]{url, link, null, null, null});
    }

    private void dispatchArgs(String[] arg) {
        // With downloadType 1, arg needs at least four elements; openUrlPair always passes five. Any
        // other downloadType uses only arg[0].
        if (RecordSettings.downloadType == 1) {
            if (arg[2] == null && arg[3] == null) {
                arg = AppUtils.buildDownloadEntry(arg[0], arg[1]);
                openFileOrUrl(arg);
            } else {
                openFileOrUrl(arg);
            }

        } else {
            dispatchCommand((byte) 60, (byte) -1, arg[0]);
        }
    }

    /**
     * A URL containing a package extension, in any letter case, goes to command 49; any other URL
     * becomes a download form. Since the test is a substring search, "APP.JAR?x=1" matches.
     */
    private void openFileOrUrl(String[] arg) {
        String url = arg[0];

        boolean isPackage = false;
        String[] extensions = {".jar", ".jad", ".sis", ".sisx", ".cab"};
        int i = 0;

        while (!AppUtils.isEmpty(url) && i < extensions.length) {
            if (url.toLowerCase().indexOf(extensions[i]) != -1) {
                isPackage = true;
                break;
            } else {
                ++i;
            }
        }

        if (isPackage) {
            dispatchCommand((byte) 49, (byte) -1, arg);
        } else {
            startDownload(arg, 1);
        }
    }

    /**
     * Stores item as the pending download and shows the download form, named by field 3 of a
     * String[] or by a default label.
     */
    private final void startDownload(Object item, int mode) {
        cursorItem = item;
        String label = null;
        String defaultName = null;
        label = WebClient.fileLabels[23];
        byte[] title = AppUtils.toUtf8Bytes(label);
        if (cursorItem != null) {
            if ((cursorItem instanceof String[])) {
                String[] fields = (String[]) cursorItem;
                if ((fields.length > 3) && (fields[3] != null)) {
                    defaultName = fields[3];
                } else {
                    defaultName = WebClient.fileLabels[25];
                }
            } else {
                defaultName = WebClient.fileLabels[25];
            }
        } else {
            defaultName = WebClient.fileLabels[25];
        }
        byte[] fileName = AppUtils.toUtf8Bytes(defaultName);
        String name = "ext:dw";
        saveDownload(title, fileName, name, mode);
    }

    public final void openFileListFromHistory() {
        showListPage(2);
    }

    /**
     * Builds the download form and shows it in the nearest tab, at or left of the selection, that
     * is not a secondary view. The form holds a file-name field (dwfn), a folder field (dwurl) and
     * a submit link (down), and its action is the given ext: name, which handleLink turns into
     * command 103 or 105.
     */
    private void saveDownload(byte[] title, byte[] fileName, String action, int mode) {
        getSelectedTab();
        PageCanvas tab;
        // step back past tabs that are still busy
        while (true) {
            tab = getSelectedTab();

            if (tab.isSecondaryView()) {
                --currentIndex;
            } else {
                break;
            }
        }

        Page page;
        page = new Page();

        page.ready = true;
        page.addFlags(7);
        try {

            page.name = "ext:dw";
            page.pageType = 8;
            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 0);
            layout.newLine();
            layout.appendText(title);
            layout.setLinkColor(0xffffff);
            layout.appendString(WebClient.fileLabels[24]);
            byte[] inputName = AppUtils.toUtf8Bytes("dwfn");
            layout.addTextInput(inputName, fileName, inputName, 1, -1, 1024, 0, -1, -1, false, false, false);
            layout.beginBlock();
            layout.appendString(WebClient.fileLabels[26]);
            int formId = layout.addFormEntry(AppUtils.toUtf8Bytes(action), null, null, (byte) 1, (byte) 0);
            byte[] urlName = AppUtils.toUtf8Bytes("dwurl");
            // The folder field shows a label instead of the bare "/" root.
            layout.addFileField(urlName, formId, urlName, AppUtils.toUtf8Bytes("/".equals(Config.downloadPath) ? WebClient.fileLabels[27] : Config.downloadPath), (byte) -121);
            byte[] submitName = AppUtils.toUtf8Bytes("down");
            layout.addLinkTag(submitName, title, formId, 4, submitName);
            layout.beginBlock();
        } catch (Exception e) {
        }
        tab.addPage(page);
        // Mode 1 puts cmdSave on the right soft key; any other mode puts cmdCancel there.
        if (mode == 1) {
            tab.setCommands(null, cmdSave);
        } else {
            tab.setCommands(null, cmdCancel);
        }
    }

    public final void openFileList() {
        showListPage(1);
    }

    /**
     * Puts a non-empty file name into field 3 of the download fields and returns the same array.
     */
    private static Object setPageArg(String fileName, Object item) {
        if (fileName == null || fileName.length() < 1) {
            return item;
        }
        String[] fields = (String[]) item;
        try {
            if (fields[3] != fileName) {
                fields[3] = fileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Steps the current tab back past the download form and restores its soft keys; flags 2 also
     * selects the home tab. The pending item and the image bytes are released.
     */
    public final void closeListPage(int flags) {
        currentTab().move((byte) -1, false);
        currentTab().setCommands(cmdBack, cmdStart);
        if (flags == 2) {
            PageCanvas canvas;
            canvas = homeTab;
            int index;
            if ((index = tabs.indexOf(canvas)) > -1) {
                currentIndex = index;
                refresh();
            }
        }
        cursorItem = null;
        savedImage = null;
        System.gc();
    }

    /**
     * Removes the home tab from tabs but keeps the object for addHomeTab. stepBack moves the
     * selection one place left, never below 0.
     */
    private final void removeHomeTab(boolean stepBack) {
        if (historyMode == 0) {
            historyMode = 1;
            if (homeTab != null) {
                int index;
                if ((index = tabs.indexOf(homeTab)) >= 0) {
                    tabs.removeElementAt(index);
                }
                if (stepBack) {
                    if ((--currentIndex) < 0) {
                        currentIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Creates the home tab on first use, or appends it again after a removal. Mode 0 then selects
     * it; mode 1 leaves the selection as it is.
     */
    private void addHomeTab(int mode) {
        if (homeTab == null) {
            Config watcher;
            historyMode = 0;
            homeTab = new PageCanvas(this, (byte) 8);
            final Page page = new Page();
            (watcher = new Config(this, homeTab)).attach(page);
            homeTab.setView(watcher);
            homeTab.addPage(page);
            tabs.addElement(homeTab);
        } else if (historyMode != 0 || tabs.elementAt(tabs.size() - 1) != homeTab) {
            if (historyMode == 1) {
                historyMode = 0;
                tabs.addElement(homeTab);
            }
        }

        if (mode == 0) {
            currentIndex = tabs.size() - 1;
        }

        refresh();
    }

    /**
     * Opens a FileBrowser in a new temporary view; listMode chooses what it lists.
     */
    private final void showListPage(final int listMode) {
        activeView = null;
        PageCanvas listView = new PageCanvas(this, (byte) 7);

        activeView = listView;

        Page page = new Page();

        FileBrowser browser = new FileBrowser(this, activeView, listMode);
        browser.attach(page);
        activeView.setView(browser);
        activeView.addPage(page);
        refresh();

    }

    /**
     * Copies the behaviour part of the settings form into RecordSettings, matching each control by
     * its decoded name: selects store selected[0] and checkboxes store checked. Unknown names are
     * skipped, and the preferences are saved and applied at the end.
     */
    private final void applyTopSettings(Page page) {
        Vector choices;
        choices = page.controls;
        Choice choice;
        String key;
        for (int i = 0, length = choices.size(); i < length; i++) {
            choice = (Choice) choices.elementAt(i);
            key = null;
            try {
                key = AppUtils.decodeUtf8(choice.name);
            } catch (Exception e) {
            }
            if (key == null || key.length() == 0) {
                continue;
            }
            if ("ext:bh_bt".equals(key)) {
                RecordSettings.browseMode = choice.selected[0];
            } else if ("ext:bh_uat".equals(key)) {
                RecordSettings.userAgentType = choice.selected[0];
            } else if ("ext:bs_network".equals(key)) {
                RecordSettings.networkMode = choice.selected[0];
            } else if ("ext:bh_shl".equals(key)) {
                RecordSettings.tabLayout = (byte) (choice.checked ? 1 : 0);
            } else if ("ext:bh_2con".equals(key)) {
                RecordSettings.autoFillEnabled = choice.checked;

            } else if ("ext:bh_js".equals(key)) {
                RecordSettings.saveForms = choice.checked;

            } else if ("ext:bh_cok".equals(key)) {
                RecordSettings.fullScreen = choice.checked;

            } else if ("ext:bh_ss".equals(key)) {
                RecordSettings.privateBrowsing = choice.checked;

            } else if ("ext:bh_dwap".equals(key)) {
                // writeSettings shows this checkbox inverted, so checked means cookies off.
                RecordSettings.cookiesEnabled = !choice.checked;
            } else if ("ext:bh_uz".equals(key)) {
                RecordSettings.popupsBlocked = choice.checked;

            } else if ("ext:bh_spws".equals(key) || "ext:bh_atl".equals(key)) {
                // nothing is stored for these keys
            } else if ("ext:us_fol".equals(key)) {
                RecordSettings.toolbarStyle = (byte) (choice.checked ? 1 : 0);
            } else if ("ext:pxy".equals(key)) {
                RecordSettings.proxyIndex = choice.selected[0];
            }
        }
        RecordSettings.savePrefs();
        saveSettings();
    }

    /**
     * Does the same for the view part of the form; cached images are dropped because theme, fonts
     * or layout may have changed.
     */
    private final void applyViewSettings(Page page) {
        Vector choices;
        choices = page.controls;
        Choice choice;
        String key;
        for (int i = 0, length = choices.size(); i < length; i++) {
            choice = (Choice) choices.elementAt(i);
            key = null;
            try {
                key = AppUtils.decodeUtf8(choice.name);
            } catch (Exception e) {
            }
            if (key == null || key.length() == 0) {
                continue;
            }
            if ("ext:bs_font".equals(key)) {
                RecordSettings.textSize = choice.selected[0];
            } else if ("ext:bs_image".equals(key)) {
                RecordSettings.imageMode = choice.selected[0];
            } else if ("ext:bs_network".equals(key)) {
                RecordSettings.networkMode = choice.selected[0];
            } else if ("ext:bs_cache".equals(key)) {
                RecordSettings.pageCacheMode = choice.selected[0];
            } else if ("ext:bs_data_size".equals(key)) {
                RecordSettings.dataSizeLimit = choice.selected[0];
            } else if ("ext:bs_down_type".equals(key)) {
                RecordSettings.downloadType = choice.selected[0];
            } else if ("ext:bs_wap_pre".equals(key)) {

                RecordSettings.textEncoding = choice.selected[0];
            } else if ("ext:bs_smooth_roll".equals(key)) {
                RecordSettings.smoothScroll = choice.checked;

            } else if ("ext:skin".equals(key)) {
                RecordSettings.theme = choice.selected[0];
            } else if ("ext:tsc".equals(key)) {
                RecordSettings.rotateDirection = choice.selected[0];
            } else if ("ext:bs_full_screen".equals(key)) {
                RecordSettings.fullScreenMode = choice.checked;
            } else if ("ext:scroll".equals(key)) {
                RecordSettings.scrollBarSize = choice.selected[0];
            } else if ("ext:bs_backlight".equals(key)) {
                RecordSettings.backlightLevel = choice.selected[0];
            }
        }
        RecordSettings.saveOptions();
        clearImages();
        saveSettings();
    }

    public final void toggleImages() {
        // Toggles between image mode 0 and 3.
        RecordSettings.imageMode = (byte) (RecordSettings.imageMode == 0 ? 3 : 0);
        RecordSettings.saveOptions();
        showMessage(WebClient.settingLabels[25], null);
    }

    private final void saveSettings() {
        // Fonts are set up first, because metrics and layout depend on them; initResources hands
        // the fonts and the bar position to layoutScreen.
        AppUtils.initFonts();
        updateMetrics();
        initResources();
        layoutScreen();
    }

    /**
     * Writes the session record: a bookmark count byte, then each bookmark's flags, label and URL;
     * the counter as an int; the snippet count and texts; the typed-URL count and texts;
     * choiceIndex; two paths; and the fetch statistics. loadData reads the same order. Count bytes
     * come back signed, so each list must stay below 128 entries; the lists here hold at most 20,
     * 10 and 10.
     */
    public final void saveSession() {
        ByteArrayOutputStream bytesOut;
        bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOutput;
        dataOutput = new DataOutputStream(bytesOut);
        try {
            dataOutput.writeByte(bookmarks.size());
            TreeNode bookmark;
            for (int index = 0; index < bookmarks.size(); index++) {
                bookmark = (TreeNode) bookmarks.elementAt(index);
                dataOutput.writeByte(bookmark.flags);
                dataOutput.writeUTF(bookmark.label);
                dataOutput.writeUTF(bookmark.url);
            }
            dataOutput.writeInt(bookmarkCount);
            dataOutput.writeByte(friendNames.size());
            for (int index = 0; index < friendNames.size(); index++) {
                dataOutput.writeUTF((String) friendNames.elementAt(index));
            }
            dataOutput.writeByte(historyUrls.size());
            for (int index = 0; index < historyUrls.size(); index++) {
                dataOutput.writeUTF((String) historyUrls.elementAt(index));
            }
            dataOutput.writeByte(choiceIndex);
            dataOutput.writeUTF(FileBrowser.savedPath);
            dataOutput.writeUTF(Config.downloadPath);
            PageFetcher.saveStats(dataOutput);
            RecordSettings.saveHistory(bytesOut.toByteArray());

        } catch (Exception ex) {
        } finally {
            try {
                dataOutput.close();
                bytesOut.close();
            } catch (Exception e) {
            }
        }
        // The home tab's loading is stopped and given 500 ms before its list is stored.
        if (homeTab != null) {
            final PageCanvas historyTab = homeTab;

            ((Config) historyTab.delegate).stopLoading();
            try {
                Thread.sleep(500l);
            } catch (Exception e) {
            }

            final Vector historyItems = ((Config) historyTab.delegate).historyItems;
            Config.storeHistory(historyItems);

        }
        RecordSettings.commit();
        RecordSettings.saveOptions();
        RecordSettings.savePrefs();
    }

    /**
     * Waiting page shown while a tab opened with a URL loads: one line of message text.
     */
    private static void writeWaitingPage(Page page) {
        page.addFlags(1);
        page.setName("ext:waiting");
        page.pageType = (byte) 4;

        String msg = WebClient.msgs[13];
        byte[] data = AppUtils.toUtf8Bytes(msg);

        try {
            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 0);
            layout.newLine();
            layout.appendText(data);
            layout.updateScroll();
        } catch (Exception ex) {
        }
    }

    /**
     * Start page: a logo, a keyword field inside a form posting to searchPageKey, a URL field
     * (ext:uip) outside any form, and two foldable blocks.
     */
    private static void writeStartPage(Page page) {
        try {
            page.setName("ext:startpage");
            page.pageType = (byte) 2;

            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 3);

            layout.newLine();

            int iconW = AppUtils.logoImage.getWidth();
            int iconH = AppUtils.logoImage.getHeight();
            layout.addImageOp("ext:ucweblogo".getBytes("UTF-8"), iconW, iconH, true, -1, null);
            layout.addImage("ext:ucweblogo", AppUtils.logoImage);

            int formId = layout.addFormEntry(AppUtils.toUtf8Bytes(searchPageKey), null, null, (byte) 1, (byte) 0);

            byte[] keywordName = AppUtils.toUtf8Bytes("keyword");
            layout.addFormField(keywordName, searchQuery, keywordName, WebClient.miscLabels[3], 1, formId);

            byte[] uipName = AppUtils.toUtf8Bytes("ext:uip");
            // Form id -1 keeps the URL field out of the search form.
            layout.addFormField(uipName, initialText, uipName, WebClient.miscLabels[2], 1, -1);

            layout.beginBlock();
            layout.beginFoldableBlock(WebClient.miscLabels[4], 1);
            layout.addLineBreak();
            layout.beginBlock();

            layout.beginBlock();
            layout.beginFoldableBlock(WebClient.miscLabels[5], 1);
            layout.addLineBreak();
            layout.beginBlock();
            layout.updateScroll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a message page. Subtype -110 shows the download descriptor kept in pageInfo as
     * labelled fields. Other subtypes show each message line as its own block, titled with a
     * warning label for 0 and 2 or an info label for 1.
     */
    public final void writeMessage(Page page, String[] messageLines, int subtype) {
        if (subtype == -110) {
            page.addFlags(7);
            page.setName("ext:OMA");
            page.pageType = (byte) 4;

            try {
                TypesetEngine layout = TypesetEngine.create(page, true, (byte) 1);
                layout.initPage(512, 0);

                layout.newLine();
                layout.setTitle(AppUtils.toUtf8Bytes(WebClient.omaLabels[0]));
                layout.addLabeledText(WebClient.omaLabels[1], null);
                layout.beginBlock();

                if (this.pageInfo != null) {
                    layout.addLabeledText(WebClient.omaLabels[2], this.pageInfo.type);
                    layout.addLabeledText(WebClient.omaLabels[3], this.pageInfo.name);
                    // Size is shown in whole kilobytes, rounded down: 5000 bytes gives "4k".
                    layout.addLabeledText(WebClient.omaLabels[4], new StringBuffer().append(this.pageInfo.size / 1024).append("k").toString());
                    layout.addLabeledText(WebClient.omaLabels[5], this.pageInfo.vendor);
                    layout.addLabeledText(WebClient.omaLabels[6], this.pageInfo.objectUri);
                    layout.addLabeledText(WebClient.omaLabels[7], this.pageInfo.installNotifyUri);
                    layout.addLabeledText(WebClient.omaLabels[8], null);
                    layout.addLabeledText(WebClient.omaLabels[9], null);
                }
                layout.updateScroll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            refresh();
            return;
        }
        try {
            page.addFlags(7);
            page.setName("ext:msg");
            page.pageType = (byte) 0;
            page.submitType = (short) 1023;

            String[] labels = WebClient.miscLabels;
            TypesetEngine layout2 = TypesetEngine.create(page, true, (byte) 1);
            layout2.initPage(512, 0);
            layout2.newLine();

            switch (subtype) {
                case 0:
                case 2:
                    byte[] warningMsg = labels[29].getBytes("UTF-8");
                    layout2.setTitle(warningMsg);
                    break;
                case 1:
                    byte[] infoMsg = labels[70].getBytes("UTF-8");
                    layout2.setTitle(infoMsg);
                    break;
                default:
                    break;
            }

            for (int i = 0; i < messageLines.length; i++) {
                byte[] lineData = messageLines[i].getBytes("UTF-8");
                layout2.appendText(lineData);
                layout2.beginBlock();
            }
            layout2.updateScroll();
        } catch (Exception ex) {
        }
    }

    /**
     * Popup page listing the focused page's title and URL. When an item is focused, it also lists
     * that item's source and link, each with a copy link (ext:cp:). Image count, item count, and
     * total and free memory follow.
     */
    private final void writeAttributes(Page page) {
        PageCanvas tab = getSelectedTab();
        Page link = tab.getFocusedItem();

        page.setName("ext:pg_attribute");
        page.pageType = (byte) 4;

        try {
            TypesetEngine layout = TypesetEngine.create(page, true, (byte) 1);
            layout.initPage(512, 0);

            layout.newLine();
            layout.setTitle(AppUtils.toUtf8Bytes(WebClient.miscLabels[42]));

            int colorRef = 11908533;
            // Every pushColor here is matched by popColor before the next block, so the caption
            // colour does not leak into the value.
            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[56]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(link.title == null ? AppUtils.toUtf8Bytes(" ") : link.title);
            layout.beginBlock();

            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[53]));
            layout.popColor(true);
            layout.beginBlock();

            String name = link.name == null ? " " : link.name;
            layout.appendText(AppUtils.toUtf8Bytes(name));
            if (link.name != null) {
                layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(name).toString());
            }
            layout.beginBlock();

            if (link.focusIndex != -1) {
                String data = tab.readString(link, link.focusIndex);

                layout.pushColor(colorRef, true);
                layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[54]));
                layout.popColor(true);
                layout.beginBlock();
                layout.appendText(data == null ? AppUtils.toUtf8Bytes(" ") : AppUtils.toUtf8Bytes(data));
                if (data != null) {
                    layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(data).toString());
                }
                layout.beginBlock();

                Object[] pair = tab.readFocusedLink(link);
                Object labelVal = pair == null ? null : pair[0];
                boolean isNull = labelVal == null;
                String labelStr = isNull ? " " : (String) labelVal;

                layout.pushColor(colorRef, true);
                layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[55]));
                layout.popColor(true);
                layout.beginBlock();
                layout.appendText(AppUtils.toUtf8Bytes(labelStr));
                if (!isNull) {
                    layout.addTextWithAnchor(WebClient.menuTexts[35], new StringBuffer().append("ext:cp:").append(labelStr).toString());
                }
                layout.beginBlock();
            }

            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[57]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(String.valueOf(link.imageUrls.size())));
            layout.beginBlock();

            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[58]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(String.valueOf(link.itemCount)));
            layout.beginBlock();

            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[59]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(AppUtils.formatSize((int) Runtime.getRuntime().totalMemory())));
            layout.beginBlock();

            layout.pushColor(colorRef, true);
            layout.appendText(AppUtils.toUtf8Bytes(WebClient.miscLabels[60]));
            layout.popColor(true);
            layout.beginBlock();
            layout.appendText(AppUtils.toUtf8Bytes(AppUtils.formatSize((int) Runtime.getRuntime().freeMemory())));
            layout.beginBlock();

            layout.updateScroll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * SMS form page in the current tab: an optional sender line, a number field (ext:num), a text
     * field (txt) and a send link, all in a form whose action "ext:sms" is handled by handleLink.
     */
    private final void sendSms(String sender, String prefilledNumber, String prefilledText) {
        try {
        PageCanvas tab = currentTab();
        Page page = new Page();
        page.setName("ext:sms");
        page.pageType = (byte) 4;

        String[] labels = WebClient.miscLabels;
        TypesetEngine layout = TypesetEngine.create(page);
        layout.initPage(512, 0);

        layout.newLine();
        layout.setTitle(labels[28].getBytes("UTF-8"));

            int formId = layout.addFormEntry(AppUtils.toUtf8Bytes("ext:sms"), null, null, (byte) 1, (byte) 0);

        if (AppUtils.notEmpty(sender)) {
                layout.appendText(sender.getBytes("UTF-8"));
                layout.addLineBreak();
                layout.beginBlock();
        }

            layout.appendText(labels[23].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] numName = AppUtils.toUtf8Bytes("ext:num");
            byte[] numValue = AppUtils.toUtf8Bytes(prefilledNumber);
            layout.addTextInput(numName, numValue, numName, (byte) 1, 0, 1024, 0, formId, -1, false, false, false);
            layout.appendText(labels[24].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] txtName = AppUtils.toUtf8Bytes("txt");
            byte[] txtValue = AppUtils.toUtf8Bytes(prefilledText);
            layout.addTextInput(txtName, txtValue, txtName, (byte) 4, 0, 1024, 18, formId, -1, false, false, false);
            byte[] sendName = AppUtils.toUtf8Bytes("send");
            layout.addLinkTag(sendName, AppUtils.toUtf8Bytes(labels[25]), formId, (byte) 4, sendName);
            layout.appendText("  ".getBytes("UTF-8"));
            tab.addPage(page);
            // The back command is set before markDirty so the new page is drawn with its commands
            // in place.
            tab.setCommands(this.cmdBack, null);

            refresh();
        } catch (Exception ex) {
        }
    }

    /**
     * Settings page. Each control is named after the key that applyViewSettings or
     * applyTopSettings reads back, and each select starts at the stored value.
     */
    private static void writeSettings(Page page) {
        try {
            page.pageType = (byte) 4;
        String[] labels = WebClient.settingLabels;
            TypesetEngine layout = TypesetEngine.create(page);
            layout.initPage(512, 0);
        int headerBg = 4620980;
        int headerFg = 16777215;

            layout.newLine();
            layout.setTitle(labels[24].getBytes("UTF-8"));

        layout.pushColor(headerBg, true);
        layout.setLinkColor(headerFg);
        layout.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.menuTexts[18]), -1);
        layout.resetLinkColor();
        layout.popColor(true);
        layout.addLineBreak();

            String[] skinLabels = WebClient.themeTexts;
            layout.appendText(skinLabels[0].getBytes("UTF-8"));
            Vector skinItems = new Vector(skinLabels.length - 1);
            for (int i = 0; i < skinLabels.length - 1; i++) {
                skinItems.addElement(TypesetEngine.makeOption(skinLabels[i + 1], String.valueOf(i), RecordSettings.theme == i));
        }
            byte[] skinName = "ext:skin".getBytes("UTF-8");
            layout.addSelect(skinName, skinName, false, false, -1, -1, RecordSettings.theme, skinItems, viewWidth);

            layout.appendText(labels[0].getBytes("UTF-8"));
            Vector historyItems = new Vector(3);
            for (int i = 0; i < 3; i++) {
                historyItems.addElement(TypesetEngine.makeOption(labels[i + 1], String.valueOf(i), RecordSettings.textSize == i));
        }
            byte[] fontName = "ext:bs_font".getBytes("UTF-8");
            layout.addSelect(fontName, fontName, false, false, -1, -1, RecordSettings.textSize, historyItems, viewWidth);

            layout.appendText(labels[14].getBytes("UTF-8"));
            // Option 0 is a text label; options 1 to 6 stand for the listed sizes.
            String[] sizeLabels = {labels[35], "8K", "15K", "25K", "50K", "100K", "200K"};
            Vector sizeItems = new Vector(7);
            for (int i = 0; i < 7; i++) {
                sizeItems.addElement(TypesetEngine.makeOption(sizeLabels[i], String.valueOf(i), RecordSettings.dataSizeLimit == i));
        }
            byte[] sizeFieldName = "ext:bs_data_size".getBytes("UTF-8");
            layout.addSelect(sizeFieldName, sizeFieldName, false, false, -1, -1, RecordSettings.dataSizeLimit, sizeItems, viewWidth);

            layout.appendText(labels[4].getBytes("UTF-8"));
            Vector imageItems = new Vector(5);
            for (int i = 0; i < 5; i++) {
                imageItems.addElement(TypesetEngine.makeOption(labels[i + 5], String.valueOf(i), RecordSettings.imageMode == i));
        }
            byte[] imageFieldName = "ext:bs_image".getBytes("UTF-8");
            layout.addSelect(imageFieldName, imageFieldName, false, false, -1, -1, RecordSettings.imageMode, imageItems, viewWidth);

            layout.appendText(labels[40].getBytes("UTF-8"));
            Vector tscItems = new Vector(2);
            for (int i = 0; i < 2; i++) {
                tscItems.addElement(TypesetEngine.makeOption(labels[i + 41], String.valueOf(i), RecordSettings.rotateDirection == i));
        }
            byte[] tscName = "ext:tsc".getBytes("UTF-8");
            layout.addSelect(tscName, tscName, false, false, -1, -1, RecordSettings.rotateDirection, tscItems, viewWidth);

            layout.appendText(labels[43].getBytes("UTF-8"));
            Vector colorItems = new Vector(4);
            String[] colorLabels = {"4", "8", "12", "15"};
            for (int i = 0; i < 4; i++) {
                colorItems.addElement(TypesetEngine.makeOption(
                    new StringBuffer().append(colorLabels[i]).append(WebClient.miscLabels[31]).toString(),
                    String.valueOf(i), 
                    RecordSettings.scrollBarSize == i));
        }
            byte[] colorName = "ext:scroll".getBytes("UTF-8");
            layout.addSelect(colorName, colorName, false, false, -1, -1, RecordSettings.scrollBarSize, colorItems, viewWidth);

            byte[] scriptName = "ext:bs_full_screen".getBytes("UTF-8");
            layout.addCheckbox(scriptName, scriptName, -1, RecordSettings.fullScreenMode, (byte) 2, scriptName, false, false);

            layout.appendText(labels[23].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] styleName = "ext:us_fol".getBytes("UTF-8");
            layout.addCheckbox(styleName, styleName, -1, RecordSettings.toolbarStyle == 1, (byte) 2, styleName, false, false);
            layout.appendText(labels[34].getBytes("UTF-8"));
            layout.beginBlock();

            layout.pushColor(headerBg, true);
            layout.setLinkColor(headerFg);
            layout.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.menuTexts[19]), -1);
            layout.resetLinkColor();
            layout.popColor(true);
            layout.addLineBreak();

            layout.appendText(labels[15].getBytes("UTF-8"));
            Vector zoomItems = new Vector(2);
            for (int i = 0; i < 2; i++) {
                zoomItems.addElement(TypesetEngine.makeOption(labels[i + 16], String.valueOf(i), RecordSettings.downloadType == i));
        }
            byte[] zoomName = "ext:bs_down_type".getBytes("UTF-8");
            layout.addSelect(zoomName, zoomName, false, false, -1, -1, RecordSettings.downloadType, zoomItems, viewWidth);

            layout.appendText(labels[30].getBytes("UTF-8"));
            Vector uaItems = new Vector(5);
            String[] uaLabels = {labels[36], "PHONE UA", "OPENWAVE", "OPERA"};
            for (int i = 0; i < uaLabels.length; i++) {
                uaItems.addElement(TypesetEngine.makeOption(uaLabels[i + 0], String.valueOf(i), RecordSettings.userAgentType == i));
        }
            byte[] uaName = "ext:bh_uat".getBytes("UTF-8");
            layout.addSelect(uaName, uaName, false, false, -1, -1, RecordSettings.userAgentType, uaItems, viewWidth);

            layout.appendText(labels[45].getBytes("UTF-8"));
            Vector proxyItems = new Vector(5);
            String[] proxyLabels = {labels[44], new StringBuffer().append(labels[46]).append(1).toString()};
            for (int i = 0; i < 2; i++) {
                proxyItems.addElement(TypesetEngine.makeOption(proxyLabels[i + 0], String.valueOf(i), RecordSettings.proxyIndex == i));
        }
            byte[] proxyName = "ext:pxy".getBytes("UTF-8");
            layout.addSelect(proxyName, proxyName, false, false, -1, -1, RecordSettings.proxyIndex, proxyItems, viewWidth);

            byte[] linkPreviewName = "ext:bh_shl".getBytes("UTF-8");
            layout.addCheckbox(linkPreviewName, linkPreviewName, -1, RecordSettings.tabLayout == 1, (byte) 2, linkPreviewName, false, false);
            layout.appendText(labels[38].getBytes("UTF-8"));
            layout.beginBlock();

            layout.pushColor(headerBg, true);
            layout.setLinkColor(headerFg);
            layout.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.menuTexts[20]), -1);
            layout.resetLinkColor();
            layout.popColor(true);
            layout.addLineBreak();
            layout.beginBlock();

            layout.appendText(labels[18].getBytes("UTF-8"));
            Vector encodingItems = new Vector(3);
            for (int i = 0; i < 3; i++) {
                encodingItems.addElement(TypesetEngine.makeOption(labels[i + 19], String.valueOf(i), RecordSettings.textEncoding == i));
        }
            byte[] encodingName = "ext:bs_wap_pre".getBytes("UTF-8");
            layout.addSelect(encodingName, encodingName, false, false, -1, -1, RecordSettings.textEncoding, encodingItems, viewWidth);

            layout.appendText(labels[29].getBytes("UTF-8"));
            Vector responseItems = new Vector(2);
            String[] responseLabels = {new StringBuffer().append("WEB").append(labels[32]).toString(), new StringBuffer().append("WAP").append(labels[32]).toString()};
            for (int i = 0; i < 2; i++) {
                responseItems.addElement(TypesetEngine.makeOption(responseLabels[i + 0], String.valueOf(i), RecordSettings.browseMode == i));
        }
            byte[] responseName = "ext:bh_bt".getBytes("UTF-8");
            layout.addSelect(responseName, responseName, false, false, -1, -1, RecordSettings.browseMode, responseItems, viewWidth);

            layout.appendText(labels[39].getBytes("UTF-8"));
            Vector backlightItems = new Vector(Backlight.backlightLevels.length);
            // an unset selection defaults to the last level
            if (RecordSettings.backlightLevel < 0) {
                RecordSettings.backlightLevel = (byte) (Backlight.backlightLevels.length - 1);
            }
            for (int i = 0; i < Backlight.backlightLevels.length; i++) {
                String label;
                // A level of -1 is listed with a text label instead of a number.
                if (Backlight.backlightLevels[i] == -1) {
                    label = labels[44];
                } else {
                label = new StringBuffer().append("").append(Backlight.backlightLevels[i]).toString();
            }
                backlightItems.addElement(TypesetEngine.makeOption(label, String.valueOf(i), RecordSettings.backlightLevel == i));
        }
            byte[] backlightName = "ext:bs_backlight".getBytes("UTF-8");
            layout.addSelect(backlightName, backlightName, false, false, -1, -1, RecordSettings.backlightLevel, backlightItems, viewWidth);

            byte[] imagesName = "ext:bs_smooth_roll".getBytes("UTF-8");
            layout.addCheckbox(imagesName, imagesName, -1, RecordSettings.smoothScroll, (byte) 2, imagesName, false, false);
            layout.appendText(labels[22].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] cookiesName = "ext:bh_dwap".getBytes("UTF-8");
            // Shown inverted: a checked box means cookies are disabled.
            layout.addCheckbox(cookiesName, cookiesName, -1, !RecordSettings.cookiesEnabled, (byte) 2, cookiesName, false, false);
            layout.appendText(labels[31].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] autofillName = "ext:bh_2con".getBytes("UTF-8");
            layout.addCheckbox(autofillName, autofillName, -1, RecordSettings.autoFillEnabled, (byte) 2, autofillName, false, false);
            layout.appendText(labels[26].getBytes("UTF-8"));
            layout.beginBlock();

            byte[] privateName = "ext:bh_ss".getBytes("UTF-8");
            layout.addCheckbox(privateName, privateName, -1, RecordSettings.privateBrowsing, (byte) 2, privateName, false, false);

            layout.appendText(labels[33].getBytes("UTF-8"));
            layout.beginBlock();

            layout.updateScroll();
            AppUtils.runGc();
        } catch (Exception settingsEx) {
        }
    }

    /**
     * Records only pages of type 0 or 1 whose priority is not 999 and that have a URL (a gateway
     * command reply may come without one, and saveSession cannot write a null url). Other pages
     * are ignored silently.
     */
    public final void addLog(Page logPage) {
        if ((logPage.pageType == (byte) 0 || logPage.pageType == (byte) 1) && AppUtils.getPriority(logPage) != 999 && logPage.name != null) {
            String title = null;
            try {
                title = AppUtils.decodeUtf8(logPage.title);
            } catch (Exception ex) {
            }
            String url = logPage.name;
            TreeNode entry = new TreeNode();
            // A blank or missing title falls back to a default label.
            if (title != null && title.trim().length() != 0) {
                entry.label = title;
        } else {
                entry.label = WebClient.miscLabels[19];
            }
            entry.flags = logPage.pageType;
            entry.url = url;
            // keep at most 20 entries, dropping the oldest
            if (bookmarks.size() < 20) {
                bookmarks.addElement(entry);
        } else {
                bookmarks.removeElementAt(0);
                bookmarks.addElement(entry);
            }
        }
    }

  /**
   * Reads the session record in the order saveSession writes it. A missing or short record stops
   * the reading where it fails: lists read so far keep their new content, and later fields keep
   * their old values.
   */
  private final void loadData() {
    ByteArrayInputStream byteArrayInputStream = null;
    DataInputStream dataInputStream = null;
    try {
      byte[] saveData = RecordSettings.loadHistory();
      byteArrayInputStream = new ByteArrayInputStream(saveData);
      dataInputStream = new DataInputStream(byteArrayInputStream);
      bookmarks.removeAllElements();
      byte count;
      int i;
      for (count = dataInputStream.readByte(), i = 0; i < count; i++) {
        TreeNode treeNode;
        (treeNode = new TreeNode()).flags = dataInputStream.readByte();
        treeNode.label = dataInputStream.readUTF();
        treeNode.url = dataInputStream.readUTF();
        bookmarks.addElement(treeNode);
      }
      bookmarkCount = dataInputStream.readInt();
      friendNames.removeAllElements();
      for (count = dataInputStream.readByte(), i = 0; i < count; i++)
        friendNames.addElement(dataInputStream.readUTF());
      historyUrls.removeAllElements();
      for (count = dataInputStream.readByte(), i = 0; i < count; i++)
        historyUrls.addElement(dataInputStream.readUTF());
      choiceIndex = dataInputStream.readByte();
      FileBrowser.savedPath = dataInputStream.readUTF();
      Config.downloadPath = dataInputStream.readUTF();
      PageFetcher.loadStats(dataInputStream);
      return;
    } catch (Exception exception) {
      return;
    } finally {
      try {
        if (dataInputStream != null)
          dataInputStream.close();
        if (byteArrayInputStream != null)
          byteArrayInputStream.close();
      } catch (Exception exception) {}
    }
  }

  /**
   * Returns false when the platform request threw.
   */
  final boolean platformRequest(String url) {
    boolean result = true;
    try {
      this.webClient.platformRequest(url);
    } catch (Exception exception) {
      result = false;
    }
    return result;
  }

  /**
   * Shows an alert for 2000 ms, then moves to next or back to the current screen.
   */
  public final void showMessage(String text, Displayable next) {
    AppUtils.showAlert(this.display, text, next, 2000);
  }

  public final void showMessageText(String text) {
    showMessage(text, null);
  }

  public final void showHelpNotice() { showMessage(WebClient.miscLabels[48], null); }

  public final void showWarningNotice() { showMessage(WebClient.miscLabels[50], null); }

  /**
   * Keeps the descriptor. When it names a download URL, sends code 146, which as a byte wraps to
   * -110, the descriptor download case; otherwise the tab shows message 32.
   */
  public final void setTextState(ResponseSink sink) {
    this.pageInfo = sink;
    if (sink.downloadUrl != null && sink.downloadUrl.length() != 0) {
      this.doAction((byte)146);
    } else {
      this.currentTab().showMessage(32);
    }
  }

  public final boolean hasMemoryFor(int needed) { return ensureMemory(needed, 3); }

  /**
   * Frees memory in stages until free memory exceeds needed, which is raised to at least 65,536
   * bytes. Bit 1 of trimLevels enables the first three stages and bit 2 the next five; a stage
   * whose bit is clear does nothing but still waits. After every stage has failed, further calls
   * return false for 5 seconds.
   */
  public final boolean ensureMemory(int needed, int trimLevels) {
    if (65536 > needed)
      needed = 65536;
    boolean result = true;
    long l1 = System.currentTimeMillis();
    if (this.blocked) {
      long elapsed = l1 - this.trimFailedAt;
      if (elapsed < 5000L)
        return false;
      this.blocked = false;
    }
    try {
      // Trimming runs only when free memory is at or below the limit, or when there are no tabs.
      if (((l1 = Runtime.getRuntime().freeMemory()) <= needed || this.tabs == null ||
          this.tabs.size() == 0)) {
        // frees tab content step by step until enough memory is available
        loop: for (int i = 0; i < 10;) {
          switch (i) {
          case 0:
            if (AppUtils.hasBits(trimLevels, 1)) {
              // Stages 0 to 3 send action 2 with growing counts (3, 4, 8, 16). Stages 4 to 7 send
              // action 3 with 1, 3, 6, and all but two of the current tab's items. Stage 8 drops
              // the cached images.
              sendToTabs((byte)2, -1, 3, 0);
              break;
            }
            break;
          case 1:
            if (AppUtils.hasBits(trimLevels, 1)) {
              sendToTabs((byte)2, -1, 4, 0);
              break;
            }
            break;
          case 2:
            if (AppUtils.hasBits(trimLevels, 1)) {
              sendToTabs((byte)2, -1, 8, 0);
              break;
            }
            break;
          case 3:
            if (AppUtils.hasBits(trimLevels, 2)) {
              sendToTabs((byte)2, -1, 16, 0);
              break;
            }
            break;
          case 4:
            if (AppUtils.hasBits(trimLevels, 2)) {
              sendToTabs((byte)3, -1, 1, 0);
              break;
            }
            break;
          case 5:
            if (AppUtils.hasBits(trimLevels, 2)) {
              sendToTabs((byte)3, -1, 3, 0);
              break;
            }
            break;
          case 6:
            if (AppUtils.hasBits(trimLevels, 2)) {
              sendToTabs((byte)3, -1, 6, 0);
              break;
            }
            break;
          case 7:
            if (AppUtils.hasBits(trimLevels, 2))
              try {
                sendToTabs((byte)3, -1, currentTab().items.size() - 2, 0);
              } catch (Exception exception) {}
            break;
          case 8:
            clearImages();
            if (this.arrowImages != null) {
              for (int b = 0; b < this.arrowImages.length; b++)
                this.arrowImages[b] = null;
              this.arrowImages = null;
            }
            break;
          default:
            result = false;
            this.blocked = true;
            this.trimFailedAt = System.currentTimeMillis();
            break loop;
          }
          // Every stage is followed by garbage collection and a 50 ms pause before free memory is
          // measured again.
          AppUtils.runGc();
          Thread.sleep(50L);
          l1 = Runtime.getRuntime().freeMemory();
          if (!(l1 > needed)) {
            i++;
            continue;
          }
          break;
        }
      }
    } catch (Throwable throwable) {}
    AppUtils.runGc();
    return result;
  }

  /**
   * Sends an action with a count to every tab except the home tab and returns the summed results.
   */
  private final int sendToTabs(byte action, int paramInt1, int count, int paramInt3) {
    int removed = 0;
    try {
      int tabCount = this.tabs.size();
      for (int index = 0; index < tabCount; index++) {
        PageCanvas pageCanvas = (PageCanvas)this.tabs.elementAt(index);
        if (pageCanvas != this.homeTab)
          removed += pageCanvas.applyAction(action, count, 0);
      }
    } catch (Throwable throwable) {}
    return removed;
  }

  public final boolean ensureMemoryDefault() { return ensureMemory(0, 3); }

  /**
   * Advances the spinner and fills dots up to its position: successive calls give ".. ", "..." and
   * ".  ".
   */
  public final char[] nextSpinnerText() {
    this.spinnerStep = (byte)(this.spinnerStep + 1);
    this.spinnerStep = (byte)(this.spinnerStep % this.spinnerText.length);
    for (int b = 0; b < this.spinnerText.length; b++) {
      if (b > this.spinnerStep) {
        this.spinnerText[b] = ' ';
      } else {
        this.spinnerText[b] = '.';
      }
    }
    return this.spinnerText;
  }

  /**
   * Returns the next of four rotations of the arrow image, loaded on first use. The index is
   * static, so every instance shares the cycle.
   */
  public final Image nextArrowImage() {
    if (this.arrowImages == null) {
      this.arrowImages = null;
      Image image = AppUtils.loadImage("r1.png");
      this.arrowImages = new Image[] { AppUtils.transformImage(image, 0), AppUtils.transformImage(image, 5),
          AppUtils.transformImage(image, 3), AppUtils.transformImage(image, 6) };
    }
    arrowIndex = (byte)(arrowIndex + 1);
    arrowIndex = (byte)(arrowIndex % this.arrowImages.length);
    return this.arrowImages[arrowIndex];
  }

  /**
   * A threshold of -1 means 2048 bytes.
   */
  public static final boolean isLowMemory(int threshold) {
    if (threshold == -1)
      threshold = 2048;
    if (Runtime.getRuntime().freeMemory() <= threshold)
      return true;
    return false;
  }

  public static boolean isLargeScreen() { return AppUtils.hasBits(deviceFeatures, 1); }

  public static boolean isCompactMode() { return AppUtils.hasBits(deviceFeatures, 2); }

  /**
   * True when bit 4 is clear, meaning translucent images can be drawn.
   */
  public static boolean isOptionFourClear() {
    if (!AppUtils.hasBits(deviceFeatures, 4))
      return true;
    return false;
  }

  public static boolean hasFileStore() { return AppUtils.hasBits(deviceFeatures, 8); }

  public static boolean isOptionSixteen() { return AppUtils.hasBits(deviceFeatures, 16); }

  /**
   * True when bit 64 is clear; this selects the in-canvas address editor.
   */
  private static boolean isOptionSixtyFourClear() {
    if (!AppUtils.hasBits(deviceFeatures, 64))
      return true;
    return false;
  }

  private int translateKey(int keyCode, boolean hashPrefix) { return translateKeyCode(keyCode, hashPrefix, true, true, true); }

  private int translateKeyCode(int keyCode, boolean hashPrefix, boolean directions, boolean allKeys, boolean useKeyMap) {
    int code;
    switch (keyCode) {
    case 1111:
      code = 1;
      break;
    case 1112:
      code = 2;
      break;
    case 1115:
      code = 5;
      break;
    case 1116:
      code = 6;
      break;
    default:
      code = 0;
      break;
    }
    if (code != 0)
      return code;
    if (AppUtils.isDigitOrSymbol(keyCode) && useKeyMap) {
      // user-defined key mapping takes precedence
      code = -99999;
      if (this.keyMap != null) {
        String keyText = AppUtils.keyCodeToText(keyCode, hashPrefix);
        int keyId = KeyMenuCanvas.keyNameToCode(keyText);
        for (int b = 0; b < this.keyMap.length && -9999999 != keyId; b++) {
          if (this.keyMap[b][0] == keyId) {
            code = this.keyMap[b][1];
            break;
          }
        }
      }
      if (code != -99999)
        return AppUtils.mapKeyCode(code, directions);
    }
    String keyName = null;
    try {
      keyName = getKeyName(keyCode);
    } catch (Exception exception) {}
    if (keyName != null && (code = AppUtils.keyNameToCode(keyName, allKeys)) != -99999)
      return code;
    if ((code = AppUtils.mapSoftKey(keyCode, allKeys)) != -99999)
      return code;
    code = getGameAction(keyCode);
    // Without allKeys, a non-negative raw code, or one with no game action, is returned
    // untranslated.
    if (!allKeys && (keyCode >= 0 || code == 0))
      return keyCode;
    return code;
  }

  private boolean isEditable() { return AppUtils.hasBits(this.flags, 1); }

  private void requestRepaint() {
    if (isEditable())
      this.dirtyFlags |= 0x400;
    repaint();
  }

  public final boolean handlePointer(int x, int y, int eventType) {
    if (isEditable()) {
      if (eventType == 2 && AppUtils.isInsideRect(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]))
        handleCommand(4);
      return true;
    }
    return false;
  }

  private boolean paintTextField(TranslatedGraphics gfx, boolean bodyPainted) {
    if (!isEditable() && !AppUtils.hasBits(this.dirtyFlags, 1024))
      return false;
    try {
      int savedY = gfx.offsetY;
      int savedX = gfx.offsetX;
      int slide;
      gfx.setOffset(slide = 0, slide);
      Font font = currentTab().getFocusedItem().font;
      if (font == null)
        font = this.font;
      slide = 0;
      // slide-in animation offset
      if (this.slideFrames != 0) {
        this.slideFrames = (byte)(this.slideFrames - 1);
        slide = this.slideFrames * -(screenWidth >> 2);
      }
      int fieldX = this.bounds[0] + slide;
      int fieldY = this.bounds[1];
      int fieldWidth = this.bounds[2];
      int fieldHeight = this.bounds[3];
      gfx.setFont(font);
      gfx.setStrokeStyle(0);
      gfx.setColor(colorBg);
      gfx.fillRect(fieldX - 4, fieldY - 4, fieldWidth + 8, fieldHeight + 8);
      int textLeft = PageCanvas.paintTag(gfx, AppUtils.addressIcon, fieldX, fieldY, fieldWidth, fieldHeight, this);
      int caretOffset = 0;
      int visibleWidth = fieldWidth - textLeft + fieldX - 6;
      if (this.caretPos > 0)
        caretOffset = font.stringWidth(this.inputText.toString().substring(0, this.caretPos));
      // keep the caret inside the visible part of the field
      if (this.textScroll + caretOffset > visibleWidth - 16 || caretOffset > visibleWidth - 16) {
        this.textScroll = visibleWidth - 16 - caretOffset;
      } else if (this.textScroll + caretOffset < 0) {
        this.textScroll = -caretOffset;
      } else if (caretOffset < visibleWidth - 16) {
        this.textScroll = 0;
      }
      int charX = textLeft + this.textScroll;
      int textY = fieldY + (fieldHeight - font.getHeight() >> 1);
      int caretX = 0;
      gfx.saveClip();
      gfx.graphics.setClip(textLeft, fieldY, visibleWidth, fieldHeight);
      int b2;
      for (b2 = 0; b2 < this.inputText.length(); b2++) {
        int charWidth = font.charWidth(this.inputText.charAt(b2));
        if (charX + charWidth < textLeft) {
          charX += charWidth;
        } else {
          gfx.setColor(colors[47]);
          if (b2 == this.caretPos - 1 && this.inputState == 1) {
            gfx.setColor(255);
            gfx.fillRect(charX, textY, charWidth, font.getHeight());
            gfx.setColor(16777215);
          }
          gfx.graphics.drawChar(this.inputText.charAt(b2), charX, textY, 20);
          charX += charWidth;
          if (b2 == this.caretPos - 1)
            caretX = charX;
        }
      }
      if (this.inputState == 2) {
        Object[] candidate = findCandidate(this.candidateIndex);
        String completion = (String)candidate[0];
        int[] candidateType = (int[])candidate[1];
        int skip = this.inputText.length() + ((candidateType[0] == 4) ? 4 : 0);
        if (candidateType[0] != 2)
          completion = completion.substring(skip, completion.length());
        gfx.setColor(65280);
        gfx.fillRect(charX, textY, font.stringWidth(completion), font.getHeight());
        gfx.setColor(16777215);
        gfx.drawText(completion, charX, textY, 20);
      }
      if (this.caretPos == 0)
        caretX = textLeft;
      if (this.candidateIndex == -1 && this.inputState != 1) {
        gfx.setColor(colors[47]);
        gfx.graphics.drawLine(caretX, fieldY + 4, caretX, fieldY + fieldHeight - 4);
      }
      gfx.restoreClip();
      b2 = 4;
      int separatorHeight = drawSeparator(gfx, fieldX - 4, fieldY + fieldHeight + b2);
      if (bodyPainted && this.slideFrames == 0) {
        int stripWidth = screenWidth;
        int stripHeight = barY + barHeight - (fieldY + fieldHeight + b2 + separatorHeight);
        int stripY = fieldY + fieldHeight + b2 + separatorHeight;
        // dims the area below the field with a translucent strip
        if (isOptionFourClear()) {
          try {
            if (this.icons[6] == null) {
              Image stripImage = Image.createImage(stripWidth, 16);
              Graphics stripGraphics = stripImage.getGraphics();
              stripGraphics.setColor(0);
              stripGraphics.fillRect(0, 0, stripWidth, 16);
              this.icons[6] = AppUtils.setAlpha(96, stripImage);
            }
            gfx.saveClip();
            gfx.setClip(0, stripY, stripWidth, stripHeight);
            for (int y = stripY; y <= stripY + stripHeight; y += this.icons[6].getHeight())
              gfx.drawImage(this.icons[6], 0, y, 20);
            gfx.restoreClip();
          } catch (Throwable throwable) {}
        }
      }
      int listX = fieldX;
      int rowY;
      int listY = rowY = fieldY + fieldHeight;
      int listWidth = fieldWidth - 2;
      int rowHeight = font.getHeight() + 4;
      if (this.candidateCount > 0) {
        int row = 0;
        int visibleRows;
        if (this.visibleCandidates == -1) {
          this.visibleCandidates = (byte)(visibleRows = (barY + barHeight - listY) / rowHeight);
        } else {
          visibleRows = this.visibleCandidates;
        }
        int listHeight = Math.min(this.candidateCount, visibleRows) * rowHeight;
        gfx.setClip(listX, listY, listWidth + 1, listHeight + 1);
        gfx.setColor(colors[2]);
        gfx.fillRect(listX, listY, listWidth, listHeight);
        for (int entry = 0; this.candidates != null && entry < this.candidates.size(); entry++) {
          short[] range = (short[])((Object[])this.candidates.elementAt(entry))[1];
          String[] texts = (String[])((Object[])this.candidates.elementAt(entry))[0];
          int rowCount;
          if ((rowCount = (range[0] != -1 && range[1] > range[0]) ? (range[1] - range[0]) : 0) <= 0)
            continue;
          if (row + rowCount > this.menuTop) {
            for (int index = range[0]; index < range[1]; index++) {
              if (row >= this.menuTop) {
                gfx.setColor(colors[45]);
                if (this.candidateIndex == row) {
                  gfx.setColor(colors[3]);
                  gfx.fillRect(listX + 1, rowY + 1, listWidth - 1, rowHeight - 1);
                  gfx.setColor(colors[46]);
                }
                String label = (range[2] == 2) ? (this.inputText.toString() + texts[index]) : texts[index];
                gfx.drawText(label, listX + 2, rowY + 2, 20);
                rowY += rowHeight;
              }
              row++;
            }
            continue;
          }
          row += rowCount;
        }
        if (this.candidateCount > visibleRows) {
          int barWidth = 6;
          PageCanvas.paintScrollbarBody(gfx, listX + listWidth - barWidth, listY + 1, barWidth, listHeight - 1, this.candidateCount, visibleRows, this.menuTop, this);
        }
        gfx.setColor(colors[5]);
        gfx.drawRect(listX, listY, listWidth, listHeight);
      }
      gfx.setOffset(savedY, savedX);
      if (this.slideFrames > 0) {
        requestRepaint();
      } else {
        this.slideFrames = 0;
      }
    } catch (Throwable throwable) {}
    return true;
  }

  private void handleCommand(int command) {
    switch (command) {
    case 1:
      addToHistory(getInputText(), 0);
      endEditing();
      break;
    case 2:
      endEditing();
      break;
    case 3:
      addToHistory(getInputText(), 1);
      endEditing();
      break;
    case 4:
      showUrlInput(this.inputText.toString());
      break;
    case 5:
      setInputText("");
      break;
    case 6:
      backspace();
      break;
    }
  }

  private String getInputText() {
    if (this.inputState == 2) {
      Object[] arrayOfObject;
      if ((arrayOfObject = findCandidate(this.candidateIndex)) != null && arrayOfObject[0] != null) {
        if (((int[])arrayOfObject[1])[0] != 2)
          this.inputText.setLength(0);
        this.inputText.append((String)arrayOfObject[0]);
      }
    }
    return this.inputText.toString();
  }

  private void backspace() {
    if (this.inputState == 1 || this.inputState == 0) {
      if (this.caretPos - 1 >= 0)
        this.inputText.deleteCharAt(this.caretPos - 1);
      this.caretPos--;
      if (this.caretPos < 0)
        this.caretPos = 0;
      this.needsRedraw = 1;
    } else if (this.inputState == 2) {
      this.candidateIndex = -1;
      this.menuTop = 0;
      this.needsRedraw = 0;
    }
    this.inputState = 0;
  }

  private void setInputText(String text) {
    this.inputText.setLength(0);
    this.inputText.append(text);
    this.caretPos = this.inputText.length();
    this.needsRedraw = 1;
    refreshCandidates();
    this.inputState = 0;
    this.candidateIndex = -1;
    this.menuTop = -1;
    requestRepaint();
  }

    /**
     * 把地址加入主机列表；第四个字符为 '.' 的地址同时加入域名列表。<br>
     * 
     * @param host 地址
     * @param hosts 主机列表
     * @param domains 域名列表
     */
    private static void addHost(String host, Vector hosts, Vector domains) {
        if (AppUtils.isEmpty(host) || host.length() <= 2 || host.length() > 2048) {
            return;
        }

        // 去掉 "http://"
        if (host.startsWith("http://")) {
            host = host.substring(7, host.length());
        }

        if (!hosts.contains(host)) {
            hosts.addElement(host);
        }

        if (host.length() > 5 && host.charAt(3) == '.') {
            if (!domains.contains(host)) {
                domains.addElement(host);
            }
        }
    }

    /**
     * 对 String 数组进行归并排序
     * 
     * @param src 备份
     * @param dest 待排序
     * @param beginAt 起始下标
     * @param endAt 终止下标
     * @param sign 源数组与目标数组之间的下标偏移
     * @param offset 比较时跳过的字符数
     */
    private static void sortHostNames(
            String[] src, String[] dest,
            int beginAt, int endAt,
            int sign, int offset) {

        final int length;
        if ((length = endAt - beginAt) < 7) {
            for (int i = beginAt; i < endAt; i++) {
                for (int j = i; j > beginAt
                        && compareFrom(dest[j - 1], dest[j], offset) > 0; j--) {
                    final String swp = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = swp;
                }
            }
            return;
        }

        int prevStep = beginAt;
        int currentStep = endAt;
        final int newBeginAt = beginAt + sign;
        final int newEndAt = endAt + sign;
        final int med = (newBeginAt + newEndAt) >> 1;
        sortHostNames(dest, src, newBeginAt, med, -sign, offset);
        sortHostNames(dest, src, med, newEndAt, -sign, offset);

        if (compareFrom(src[med - 1], src[med], offset) <= 0) {
            System.arraycopy(src, newBeginAt, dest, prevStep, length);
            return;
        }

        int p = newBeginAt;
        int q = med;
        int r = prevStep;

        while (r < currentStep) {
            if (q >= newEndAt
                    || (p < med && compareFrom(src[p], src[q], offset) <= 0)) {
                dest[r] = src[p++];
            } else {
                dest[r] = src[q++];
            }
            r++;
        }
    }

    /**
     * 从指定下标起比较两个字符串
     * 
     * @param s
     *            字符串
     * @param t
     *            字符串
     * @param beginAt
     *            起始下标
     */
    private static int compareFrom(String s, String t, int beginAt) {
        final int sLength = s.length();
        final int tLength = t.length();
        final int length = Math.min(sLength, tLength);

        for (int i = beginAt; i < length; i++) {
            final char cs = s.charAt(i);
            final char ct = t.charAt(i);
            if (cs != ct) {
                return cs - ct;
            }
        }

        return sLength - tLength;
    }

    /**
     * 根据指定的下标从匹配的候选项里查找对应候选项<br>
     * 
     * @param offset 需要查找的下标
     * @return 找到的候选项，结果为下列形式：<br>
     *         <code>[</code>0<code>]</code>String 候选值<br>
     *         <code>[</code>1<code>]</code> int[] { 候选类型 }<br>
     *         查找失败则返回null<br>
     */
    private Object[] findCandidate(int offset) {
        for (int k = 0; candidates != null && k < candidates.size(); k++) {
            final short[] si = (short[]) ((Object[]) candidates.elementAt(k))[1];
            final String[] ss = (String[]) ((Object[]) candidates.elementAt(k))[0];
            int size = 0;

            if (si[0] != -1 && si[1] > si[0]) {
                size = si[1] - si[0];
            }

            if (size > 0) {
                if (offset <= size - 1) {
                    return new Object[] { ss[si[0] + offset], new int[] { si[2] } };
                }
                offset -= size;
            }
        }

        return null;
    }

    /**
     * 按输入框里的文字重新匹配各类候选项<br>
     * 类型：1 "www."、"wap."；2 通用域名后缀；3 输入过的主机名；<br>
     * 4 输入过的域名（跳过前四个字符匹配）；5 输入过的地址。<br>
     */
    private void refreshCandidates() {
        if (needsRedraw == 1) {
            needsRedraw = 0;
            final String text;
            final int textLength = (text = inputText.toString()).length();

            for (int k = 0; k < candidates.size(); k++) {
                final Object[] tuple = (Object[]) candidates.elementAt(k);

                switch (((short[]) tuple[1])[2]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    final String[] domainNames = (String[]) tuple[0];
                    final short[] range = (short[]) tuple[1];
                    int firstSelectedIndex = -1;
                    int lastSelectedIndex = -1;
                    final short type = range[2];

                    if (type != 2 && type != 5) {
                        final int offset = type == 4 ? 4 : 0;

                        for (int i = 0; i < domainNames.length; i++) {
                            if (firstSelectedIndex == -1
                                    && domainNames[i].length() - offset >= textLength
                                    && textLength != 0
                                    && domainNames[i].startsWith(text, offset)
                                    && (type != 4 || textLength < offset
                                            && !domainNames[i].startsWith(text))) {
                                firstSelectedIndex = i;
                            }

                            /** 已排序，遇到第一个不再匹配的项目即为终止位置 */
                            if (firstSelectedIndex != -1
                                    && (domainNames[i].length() - offset < textLength
                                            || !domainNames[i].startsWith(text, offset))) {
                                lastSelectedIndex = i;
                                break;
                            }
                        }

                        if (firstSelectedIndex != -1
                                && lastSelectedIndex == -1) {
                            lastSelectedIndex = domainNames.length;
                        }

                        range[0] = (short) firstSelectedIndex;
                        range[1] = (short) lastSelectedIndex;
                        break;
                    }

                    if (type == 2 && AppUtils.notEmpty(text) && text.charAt(textLength - 1) == '.'
                            || type == 5 && textLength == 0) {
                        range[0] = (short) 0;
                        range[1] = (short) domainNames.length;
                        break;
                    }

                    range[0] = -1;
                    range[1] = -1;
                    break;
                }
                default:
                    break;
                }
            }

            final byte prevCount = this.candidateCount;
            int count = 0;
            for (int k = 0; candidates != null && k < candidates.size(); k++) {
                final short[] si = (short[]) ((Object[]) candidates.elementAt(k))[1];
                if (si[0] != -1 && si[1] > si[0]) {
                    count += (si[1] - si[0]);
                }
            }
            candidateCount = (byte) count;

            /** 如果有匹配，自动选中第一个条目 */
            if (candidateCount > 0) {
                inputState = 2;
                this.candidateIndex = 0;
            }
            /** 如果没有匹配，选中输入框 */
            if (candidateCount == 0) {
                this.candidateIndex = -1;
            }
            if (candidateCount < prevCount) {
                dirtyFlags |= 30; /* 2 | 4 | 8 | 16 */
            }

        } // if needsRedraw == 1

    } // refreshCandidates

    /**
     * 开始地址编辑<br>
     * 进入编辑模式时的初始化动作。<br>
     */
    private void beginEditing() {
        if (isEditable()) {
            return;
        }

        if (this.defaultMenu == null) {
            this.defaultMenu = new TreeMenu(4, (byte) -126, this);
            this.defaultMenu.addNode(WebClient.inputTexts[0],
                    (byte) 1, null);
            this.defaultMenu.addNode(WebClient.inputTexts[1],
                    (byte) 3, null);
            this.defaultMenu.addNode(WebClient.inputTexts[2],
                    (byte) 4, null);
            this.defaultMenu.addNode(WebClient.inputTexts[3],
                    (byte) 5, null);
            this.defaultMenu.addNode(WebClient.inputTexts[4],
                    (byte) 2, null);
        }
        if (this.backCommand3 == null) {
            this.backCommand3
                             = new Command2(WebClient.inputTexts[5],
                            (short) -1);
        }
        this.currentTab().setPopup(this.defaultMenu);
        this.currentTab().setCommands(this.cmdBack, this.backCommand3);
        
        if (this.candidates != null) {
            this.candidates.removeAllElements();
            this.candidates = null;
        }

        this.candidates = new Vector(5);

        String[] s = new String[] { "www.", "wap." };
    
        this.candidates.addElement(new Object[] { s, new short[] { -1, -1, 1 } });
        s = new String[] { "com", "cn", "com.cn", "net" };
        this.candidates.addElement(new Object[] { s, new short[] { -1, -1, 2 } });

        final Vector hosts = new Vector();
        final Vector domains = new Vector();

        /** 扫描输入过的地址 */
        for (int k = 0; historyUrls != null && k < historyUrls.size(); k++) {
            addHost((String) historyUrls.elementAt(k), hosts, domains);
        }
        /** 扫描收藏夹中的地址 */
        for (int k = 0; bookmarks != null && k < bookmarks.size(); k++) {
            addHost(((TreeNode) bookmarks.elementAt(k)).url, hosts, domains);
        }

        s = new String[hosts.size()];
        hosts.copyInto(s);
        this.candidates.addElement(new Object[] { s, new short[] { -1, -1, 3 } });

        s = new String[domains.size()];
        domains.copyInto(s);
        this.candidates.addElement(new Object[] { s, new short[] { -1, -1, 4 } });

        s = new String[historyUrls.size()];
        historyUrls.copyInto(s);
        this.candidates.addElement(new Object[] { s, new short[] { -1, -1, 5 } });

        String[] hostNames = (String[]) ((Object[]) this.candidates.elementAt(2))[0];
        String[] domainNames = (String[]) ((Object[]) this.candidates.elementAt(3))[0];
        String[] hostScratch = new String[hostNames.length];
        String[] domainScratch = new String[domainNames.length];

        System.arraycopy(hostNames, 0, hostScratch, 0, hostScratch.length);
        System.arraycopy(domainNames, 0, domainScratch, 0, domainScratch.length);
        sortHostNames(hostScratch, hostNames, 0, hostScratch.length, 0, 0);
        sortHostNames(domainScratch, domainNames, 0, domainScratch.length, 0, 4);

        flags |= 1;

        caretPos = initialText == null ? 0 : initialText.length();
        inputText = new StringBuffer(initialText);
        
        final Font focusedFont;
        Font font = (focusedFont = currentTab().getFocusedItem().font) != null ? focusedFont : this.font;
        
        numpadMapping = false;

        bounds[0] = (short) 4;
        bounds[1] = (short) (barY + 4 + 2);
        bounds[2] = (short) (screenWidth - 8);
        bounds[3] = (short) (2 + font.getHeight() + 4);

        if (worker == null) {
            worker = new RefreshThread(this);
            worker.start();
        } else {
            synchronized (this) {
                this.notify();
            }
        }

        slideFrames = 2;
        dirtyFlags |= 30; 

        requestRepaint();
    }

    /**
     * 结束输入<br>
     */
    private void endEditing() {
        // Resets every editing field, including candidateIndex to -1 (the input box) and
        // visibleCandidates to -1, and restores the page's normal popup menu and commands.
        inputText.setLength(0);
        inputText = null;
        defaultMenu = null;
        backCommand3 = null;
        currentTab().setPopup(menu);
        currentTab().setCommands(cmdBack, null);
        flags = 0;
        inputState = 0;
        caretPos = 0;
        textScroll = 0;

        candidates.removeAllElements();
        candidates = null;
        candidateIndex = -1;
        menuTop = -1;
        candidateCount = 0;
        visibleCandidates = -1;
        needsRedraw = 0;

        icons[6] = null;
        slideFrames = 0;
        busy = 0;
        lastKey = 0;
        tapState[0] = 0;
        keyTimer = 0;
        numpadMapping = true;
    }

    /**
     * 处理编辑时的按键<br>
     * 软键和弹出菜单交给命令处理；方向键选择候选项或移动光标；<br>
     * 数字键按多次按键方式输入字符，可打印字符直接输入；清除键退格。<br>
     * 
     * @param key 按下的键
     * @param eventType 按键事件类型（1 按下，2 重复）
     */
    private void handleKeyAction(int key, int eventType) {
        // Must be computed before lastKey is overwritten. A different key from last time
        // starts a new multi-tap cycle.
        boolean otherKey = lastKey != key;
        keyTimer = 0;
        lastKey = key;

        if ((key = translateKeyCode(key, false, false, false, false)) == KEY_SOFT2
                && currentTab().getRightSoftKey() == backCommand3) {
            key = KEY_CLEAR;
        }

        switch (eventType) {
        case 1:
        case 2: {
            /** 软键或弹出菜单打开时作为命令处理 */
            if (key == KEY_SOFT1
                    || key == KEY_SOFT2
                    || currentTab().getPopup().active == 1) {
                dispatchCommand(key, 0);
                lastKeyResult = 1;
                return;
            }

            switch (key) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
            case 10:
            case 13:
            case 42:
                switch (key) {
                case 1:
                    if (candidateIndex == -1 && candidateCount == 0) {
                        needsRedraw = 1;
                        break;
                    }
                    candidateIndex--;
                    if (candidateIndex == -2) {
                        candidateIndex = (byte) (candidateCount - 1);
                    }
                    break;

                case 2:
                case 5:
                    if (inputState == 2) {
                        Object[] result; 
                        if ((result = findCandidate(candidateIndex)) != null
                                && result[0] != null) {
                            if (((int[]) result[1])[0] != 2) {
                                inputText.setLength(0);
                            }
                            inputText.append((String) result[0]);
                        }

                        if (key == 5) {
                            caretPos = inputText.length();
                        }

                        needsRedraw = 1;
                        refreshCandidates();
                        candidateIndex = -1;
                        menuTop = 0;

                        requestRepaint();
                    } else if (key == 2) {
                        caretPos--;
                        if (caretPos < 0) {
                            caretPos = 0;
                        }
                    } else {
                        caretPos++;
                        if (caretPos > inputText.length()) {
                            caretPos = inputText.length();
                        }
                    }
                    inputState = 0;
                    break;

                case 6:
                    if (candidateIndex == -1 && candidateCount == 0) {
                        needsRedraw = 1;
                        break;
                    }
                    candidateIndex++;
                    if (candidateIndex == candidateCount) {
                        candidateIndex = -1;
                    }
                    break;

                case 8:
                case 10:
                case 13:
                    handleCommand(1);
                    inputState = 0;
                    break;
                case 42:
                    handleCommand(4);
                    break;
                default:
                    break;
                }

                /** 让选中的候选项保持在可见范围内 */
                if (visibleCandidates != -1 && candidateIndex != -1) {
                    // For example, with visibleCandidates 4 and candidateIndex 5, menuTop becomes
                    // 2 so that 2 to 5 are shown.
                    if (candidateIndex - menuTop > visibleCandidates - 1) {
                        menuTop = (short) (candidateIndex - (visibleCandidates - 1));
                    }
                    if (candidateIndex < menuTop) {
                        menuTop = candidateIndex;
                    }
                    inputState = 2;
                } else if (candidateIndex == -1) {
                    inputState = 0;
                    menuTop = -1;
                }

                lastKeyResult = 2;
                requestRepaint();
                return;
            default:
                break;
            }

            final short[] taps = this.tapState;

            boolean handled;
            boolean printable = false;
            if (key == KEY_CLEAR || key == 127) {
                backspace();
                handled = true;
            } else if (key >= '0' && key <= '9'
                    || (printable = key >= 32 && key <= 126)) {
                /** 可打印字符或带硬键盘时数字键直接输入 */
                final boolean direct = printable
                        || key >= '0' && key <= '9'
                        && AppUtils.hasBits(deviceFeatures, 32);

                if (eventType != 1 && !direct) {
                    if (eventType == 2 && inputState == 1) {
                        final char heldChar = keypadChars[key - '0'][keypadChars[key - '0'].length - 1];
                        final char shownChar = inputText.charAt(caretPos - 1);
                        inputText.setCharAt(caretPos - 1, heldChar);
                        if (shownChar != heldChar) {
                            requestRepaint();
                        }
                        inputState = 1;
                    }
                } else {
                    if (otherKey) {
                        taps[0] = 0;
                    }

                    final char ch = direct ? (char) key
                            : keypadChars[key - '0'][taps[0]++ % keypadChars[key - '0'].length];

                    taps[0] &= 127;

                    if (inputState == 1 && !otherKey && !direct) {
                        inputText.setCharAt(caretPos - 1, ch);
                    } else {
                        inputText.insert(caretPos, ch);
                        caretPos++;
                    }

                    inputState = (byte) (direct ? 0 : 1);
                }

                needsRedraw = 1;
                handled = true;
            } else {
                handled = false;
            }

            if (handled) {
                lastKeyResult = 3;
                requestRepaint();
                return;
            }

            lastKeyResult = -1;
            break;
        }
        default:
            break;
        }

    } // handleKeyAction

    /**
     * 编辑时的计时线程主循环<br>
     * 多次按键停顿后确认输入的字符并重新匹配候选项；不在编辑时等待唤醒。<br>
     */
    static void runUpdateLoop(AppHost host) {

        int lastOffset = host.scrollPos;

        // keyTimer counts 50 ms ticks, and reaching 8 ticks (about 400 ms) confirms the pending
        // multi-tap character. Ticks are not counted on a pass where scrollPos changed or
        // while busy is nonzero, and -1 stops the count.
        while (true) {
            try {
                if (lastOffset != host.scrollPos) {
                    lastOffset = host.scrollPos;
                } else {
                    if (host.keyTimer == 8) {
                        host.keyTimer = -1;
                        host.tapState[0] = 0;
                        if (host.inputState == 1) {
                            host.inputState = 0;
                        }
                        host.refreshCandidates();
                        if (host.lastKeyResult != 1) {
                            host.requestRepaint();
                        }
                    } else if (host.keyTimer != -1 && host.busy == 0) {
                        host.keyTimer++;
                    }
                }

                if (host.isEditable()) {
                    Thread.sleep(50L);
                } else {
                    synchronized (host) {
                        // Checked again under the lock, so a notify from beginEditing is not lost.
                        if (!host.isEditable())
                            host.wait();
                    }
                }
            } catch (Throwable silent) {
            }
        }
    }

    private final boolean loadSideBar(Hashtable table) {
        if ((table == null) || (table.isEmpty()))
            return false;
        if ((pageList != null) && (pageList.size() > 2))
            return true;
        TreeNode node = null;
        boolean loaded = false;
        byte iconWidth = 0;
        int offset = 0;
        node = (TreeNode) table.get("sl_side_bar");
        if (node != null) {
            byte data[] = null;
            if ((data = (byte[]) node.data) != null) {
                if (pageList != null) {
                    pageList.removeAllElements();
                } else {
                    pageList = new Vector();
                }
                clearSegments();
                // skip the two-byte header, then read the entry count and the entry lengths
                offset += 2;
                if (data.length - offset < 2)
                    return false;
                int count = AppUtils.readShort(data, offset);
                offset += 2;
                if ((count < 0) || (count > (data.length - offset) / 4))
                    return false;
                int lengths[] = new int[count];
                for (int index = 0; index < count; index++) {
                    lengths[index] = AppUtils.readInt(data, offset);
                    offset += 4;
                }

                for (int index = 0; index < count; index++)
                    try {
                        if ((lengths[index] < 0) || (lengths[index] > data.length - offset))
                            break;
                        // The offset moves by the declared length, not by what decodeFields
                        // consumed, and before decoding, so an entry that fails to decode is
                        // skipped.
                        offset += lengths[index];
                        Object fields[] = PageLoader.decodeFields(data, offset - lengths[index]);
                        if (fields != null) {
                            byte imageData[] = (byte[]) fields[2];
                            Image image = null;
                            try {
                                image = Image.createImage(imageData, 0, imageData.length);
                            } catch (Exception e) {
                                image = AppUtils.loadImage("l.png");
                            }
                            if (index == 0)
                                iconWidth = sideWidth = (byte) (image.getWidth() + 4);
                            String name;
                            Page page;
                            (page = new Page(viewWidth - iconWidth, barHeight)).setOrigin(iconWidth, 0);
                            page.paintFlags = 2;
                            int separator;
                            String key = (name = (String) fields[1]).substring((separator = name.lastIndexOf(':')) == -1 ? 0
                                    : separator + 1, name.length());
                            Object cached = getCacheValue(key);
                            if ("lp_navi".equals(key) && cached != null) {
                                if ((formData == null)
                                        || (formData.length != ((byte[]) cached).length)) {
                                    formData = null;
                                    formData = new byte[((byte[]) cached).length];
                                    System.arraycopy(cached, 0, formData, 0, formData.length);
                                }
                            }
                            if (cached != null)
                                loadPageData(page, (byte[]) cached);
                            Object entry[] = {
                                    name, image, page
                            };
                            pageList.addElement(entry);
                        }
                    } catch (Exception e) {
                    }

                loaded = true;
            }
        }
        return loaded;
    }

    private final boolean loadPageData(Page page, byte data[]) {
        try {
            if (data != null) {
                ByteArrayInputStream bytesIn = null;
                DataInputStream dataIn = null;
                CountingInputStream countingIn = null;
                byte bytes[];
                bytesIn = new ByteArrayInputStream(
                        bytes = data, 10, bytes.length - 10);
                dataIn = new DataInputStream(bytesIn);
                countingIn = new CountingInputStream(bytesIn);
                PageLoader pageloader = null;

                pageloader = new PageLoader(this, getSelectedTab(), page,
                        dataIn, countingIn);
                pageloader.processStream(false);
                pageloader.cancel();
                countingIn.close();
                dataIn.close();
                bytesIn.close();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private final boolean readCache(Hashtable table, boolean restoreTimestamp) {
        if (table == null)
            return false;
        boolean loaded = false;
        byte bytes[] = null;
        if ((bytes = RecordSettings.loadCdDownloads()) != null) {
            ByteArrayInputStream bytesIn = null;
            DataInputStream dataIn = null;
            bytesIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(bytesIn);
            try {
                // Only when restoreTimestamp is set does the stored timestamp replace the current one.
                // Otherwise it is read and discarded to reach the count.
                if (restoreTimestamp) {
                    timestamp = dataIn.readLong();
                } else {
                    dataIn.readLong();
                }
                short count = dataIn.readShort();
                for (int i = 0; i < count; i++) {
                    TreeNode node;
                    (node = new TreeNode()).label = dataIn.readUTF();
                    node.text = dataIn.readUTF();
                    int length = dataIn.readInt();
                    if ((length < 0) || (length > dataIn.available()))
                        break;
                    byte value[] = new byte[length];
                    dataIn.readFully(value);
                    node.data = value;
                    table.put(node.label, node);
                    loaded = true;
                }
                dataIn.close();
                bytesIn.close();
            } catch (Exception e) {
                try {
                    dataIn.close();
                    bytesIn.close();
                } catch (Exception ignored) {
                }
            }
        }
        return loaded;
    }

    private final void writeCache(Hashtable table) {
        if ((table == null) || (table.isEmpty()))
            return;
        ByteArrayOutputStream bytesOut = null;
        DataOutputStream dataOut = null;
        bytesOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(bytesOut);
        int count = table.size();
        try {
            dataOut.writeLong(timestamp);
            dataOut.writeShort(count);
            for (Enumeration enumeration = table.elements(); enumeration.hasMoreElements();) {
                TreeNode node = (TreeNode) enumeration.nextElement();
                dataOut.writeUTF(node.label);
                dataOut.writeUTF(node.text);
                byte value[] = null;
                if ((node.data != null) && (node.data instanceof byte[]))
                    value = (byte[]) node.data;
                else
                    value = new byte[0];
                dataOut.writeInt(value.length);
                dataOut.write(value, 0, value.length);

            }

            byte bytes[];
            RecordSettings.saveCdDownloads(bytes = bytesOut.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                dataOut.close();
                bytesOut.close();
            } catch (Exception ignored) {
            }
        }
    }

    private Object getCacheValue(String key) {
        TreeNode node;
        if ((node = getCacheEntry(key)) == null)
            return null;
        return node.data;
    }

    public final String getCacheText(String key) {
        TreeNode node;
        if ((node = getCacheEntry(key)) == null)
            return null;
        return node.text;
    }

    private final TreeNode getCacheEntry(String key) {
        Object entry = null;
        if (cacheEntries == null)
            return null;
        if ((entry = cacheEntries.get(key)) == null)
            return null;
        TreeNode node;
        return node = (TreeNode) entry;
    }

    public final boolean setCacheValue(String key, String value) {
        if ((key == null) || (value == null))
            return false;
        boolean changed = !value.equals(getCacheText(key));
        // a zero value removes the entry
        if (AppUtils.parseHexOrInt("0x" + value) == 0) {
            Object removed = null;
            if ((cacheEntries != null) && ((removed = cacheEntries.remove(key)) != null)) {
                TreeNode node = (TreeNode) removed;
            }
            changed = false;
        }
        return changed;
    }

    public final TreeNode putCacheEntry(String name, String text) {
        if (cacheEntries == null)
            return null;
        TreeNode node = null;
        if (cacheEntries.get(name) != null) {
            node = (TreeNode) cacheEntries.get(name);
        } else {
            node = new TreeNode();
            cacheEntries.put(name, node);
        }
        node.label = name;
        node.text = text;
        return node;
    }

    public final Page createStartPage() {
        Page page;
        (page = new Page()).paintFlags = 2;
        page.layoutMode = 1;
        page.setName("ext:startpage");
        page.groups = pageList;
        return page;
    }

    public final void reloadFavorites() {
        int size = pageList.size();
        Object entry[] = null;
        for (int i = 0; i < size; i++) {
            if (!"ext:lp:lp_favor".equals((String) (entry = (Object[]) pageList.elementAt(i))[0]))
                continue;
            Page page = (Page) entry[2];
            if (page == null)
                continue;
            if (page.listener != null) {
                BookmarkMenu bookmarkmenu = (BookmarkMenu) page.listener;
                bookmarkmenu.restore();
                bookmarkmenu.goRoot();
            }
            break;
        }

    }

    /**
     * Returns the sidebar index of the entry named name, or -1. The page is given the same
     * icon-offset size that loadSideBar uses.
     */
    public final int bindPage(String name, Page page) {
        int found = -1;
        int index = 0;
        int count = pageList.size();
        Object entry[] = null;
        for (int l = 0; l < count; l++) {
            if (!name.equals((String) (entry = (Object[]) pageList.elementAt(index))[0])) {
                index++;
                continue;
            }
            found = index;
            page.viewSize = (new short[] {
                    (short) (viewWidth - sideWidth), (short) barHeight
            });
            page.origin = (new short[] {
                    sideWidth, 0
            });
            if ((entry[2] != null) && (page != entry[2])) {
                Page oldPage = (Page) entry[2];
                oldPage.reset(false);
                entry[2] = null;
            }
            entry[2] = page;
            break;
        }

        return found;
    }

    private static void addMenuItems(TreeMenu treeMenu, int items[]) {
        if (treeMenu == null)
            return;
        String labels[] = WebClient.menuTexts;
        String shared = labels[23];
        String suffix = labels[30];
        for (int i = 0; i < items.length; i++)
            switch (items[i]) {
                case 47:
                    treeMenu.addNode(labels[42], (byte) 47, null);
                    break;

                case 24:
                    treeMenu.addNode(labels[58] + shared, (byte) 24, null);
                    break;

                case 33:
                    treeMenu.addNode(WebClient.miscLabels[42], (byte) 33, null);
                    break;

                case 21:
                    TreeNode treenode = treeMenu.addNode(shared + labels[52], (byte) -1, null);
                    treeMenu.addNode(labels[24], (byte) 21, treenode);
                    treeMenu.addNode(labels[25], (byte) 22, treenode);
                    break;

                case 23:
                    treeMenu.addNode(labels[26], (byte) 23, null);
                    break;

                case 5:
                    treeMenu.addNode(labels[8], (byte) 5, null);
                    break;

                case 30:
                    treeMenu.addNode(labels[35], (byte) 30, null);
                    break;

                case 13:
                    treeMenu.addNode(labels[31], (byte) 13, null);
                    break;

                case 36:
                    treeMenu.addNode(labels[47], (byte) 36, null);
                    break;

                case 61:
                    treeMenu.addNode(labels[57], (byte) 61, null);
                    break;

                case 28:
                    treeMenu.addNode(labels[28] + suffix, (byte) 28, null);
                    break;

                case 29:
                    treeMenu.addNode(labels[29] + suffix, (byte) 29, null);
                    break;
            }

    }

    private final void initResources() {
        font = AppUtils.mainFont;
        smallFont = AppUtils.smallFont;
        mode = RecordSettings.theme;
        colors = AppUtils.colorThemes[mode];
        colorBg = colors[18];
        // barPosition is 0 when full screen is off, otherwise 1 or 2 depending on the deviceFeatures
        // check.
        barPosition = (byte) (RecordSettings.fullScreenMode ? AppUtils.hasBits(
                deviceFeatures, 1) ? 1 : 2 : 0);
        if (hasFileStore())
            Backlight.apply(RecordSettings.backlightLevel);
    }

    private void layoutScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int fontHeight = font.getHeight();
        int smallHeight = smallFont.getHeight();
        int titleHeight = fontHeight + 2;
        int statusHeight = smallHeight + 2 + 2;
        if (screenHeight < 150) {
            statusHeight++;
            titleHeight++;
        }
        statusBarShown = (RecordSettings.showStatusBar && tabs.size() > 1);
        pageWidth = 0;
        if (barPosition == 0) {
            bodyTop = screenHeight - titleHeight;
            clearCounter = titleHeight;
            tabBarHeight = titleHeight;
            if (statusBarShown)
                barY = clearCounter = titleHeight + statusHeight;
            else
                barY = titleHeight;
            // With height 320, titleHeight 18, statusHeight 16 and the status bar shown, bodyTop is 302, pageHeight 34
            // and clipHeight 268.
            barHeight = bodyTop - barY;
        } else if (barPosition == 1) {
            tabBarHeight = 0;
            clearCounter = 0;
            bodyTop = screenHeight - statusHeight;
            if (statusBarShown)
                barY = clearCounter = statusHeight;
            else
                clearCounter = barY = 0;
            barHeight = bodyTop - barY;
        } else if (barPosition == 2) {
            tabBarHeight = 0;
            clearCounter = 0;
            bodyTop = screenHeight;
            barY = clearCounter = 0;
            barHeight = bodyTop - barY;
        }
        viewWidth = screenWidth - scrollWidth;
        popupWidth = screenWidth - (screenWidth >> 2);
        popupHeight = screenHeight - (screenHeight >> 2);
        popupX = screenWidth - popupWidth >> 1;
        popupY = (popupTop = screenHeight - popupHeight >> 1) + smallHeight;
    }

    private static void updateMetrics() {
        if (screenWidth < 200) {
            TypesetEngine.margin = 2;
            TypesetEngine.itemSpacing = 1;
        } else if (screenWidth >= 240) {
            TypesetEngine.margin = 4;
            TypesetEngine.itemSpacing = 3;
        }
        if (screenHeight < 200) {
            TypesetEngine.gapHeight = 2;
            Choice.rowPadding = 1;
            return;
        }
        if (screenHeight >= 320)
            TypesetEngine.gapHeight = 4;
    }

    public final void addNewTab() {
        insertTab(false, null, (byte) -1, (byte) 0);
    }

    public final void insertTab(boolean hasUrl, String url, byte linkType, byte openMode) {
        int count;
        if ((tabs != null)
                && ((count = (tabs.size() - ((tabs.size() > 1) && tabs.elementAt(
                        tabs.size() - 1).equals(homeTab) ? 1 : 0))) >= 14)) {
            String message = WebClient.miscLabels[72] + 14;
            getSelectedTab().showText(new String[] {
                    message
            }, 1);
            return;
        }
        // The new tab goes right after the current one. Only openMode 0 moves the selection to it,
        // and index then equals the new currentIndex.
        int index = currentIndex + 1;
        if (openMode == 0)
            currentIndex++;
        PageCanvas tab = new PageCanvas(this);
        if (hasUrl)
            tab.addPage(cachedPage);
        else
            tab.addPage(createStartPage());
        tabs.insertElementAt(tab, index);
        tab.setCommands(tab.getLeftCommand(), tab.getRightCommand());
        if (hasUrl)
            navigateTo(tab, url, null, linkType, null);
    }

    private void openTab(byte openMode) {
        Object target[] = null;
        PageCanvas tab;
        if ((tab = currentTab()) == null)
            return;
        Page page;
        if ((page = tab.getFocusedItem()) == null)
            return;
        short index;
        if ((index = page.focusIndex) < 0
                || index > (page.itemCount - 1))
            return;
        byte kind = page.itemTypes[index];
        byte visited = page.itemSubtypes[index];
        if (kind != 4)
            return;
        if (visited == 0)
            PageCanvas.writeTextColor(page, page.focusIndex, 0xd02090);
        target = tab.readFocusedLink(page);
        insertTab(true, (String) target[0], ((Byte) target[1]).byteValue(),
                openMode);
    }

    private boolean closeTab(int index) {
        boolean closed = false;
        if (tabs.size() <= 1)
            return false;
        try {
            PageCanvas tab;
            if ((tab = (PageCanvas) tabs.elementAt(index)) == homeTab)
                removeHomeTab(false);
            else {
                tab.dispose();
                tabs.removeElementAt(index);
            }
            closed = true;
        } catch (Exception e) {
        }
        return closed;
    }

    private void closeOtherTabs() {
        if (tabs.size() <= 1)
            return;
        for (int i = tabs.size() - 1; i >= 0; i--)
            if (i != currentIndex)
                closeTab(i);

        if (currentIndex >= tabs.size())
            currentIndex = tabs.size() - 1;
    }

    public final synchronized PageCanvas currentTab() {
        boolean disposed = false;
        if (active) {
            active = false;
            activeView.dispose();
            activeView = null;
            disposed = true;
        }
        if (disposed) {
            try {
                currentTab().getFocusedItem().state |= 2;
            } catch (Exception e) {
            }
        }
        if ((activeView != null) && !active)
            return activeView;
        else
            return getSelectedTab();
    }

    public final PageCanvas getSelectedTab() {
        if (currentIndex == -1 || tabs == null)
            return null;
        Object tab;
        if ((tab = tabs.elementAt(currentIndex)) != null)
            return (PageCanvas) tab;
        else
            return null;
    }

    private void switchTab(byte step) {
        int next;
        if ((next = currentIndex + step) < 0)
            next = tabs.size() - 1;
        if (next > tabs.size() - 1)
            next = 0;
        currentTab().clearFocus();
        currentIndex = next;
    }

    private final void saveSearch(String text, Displayable displayable) {
        if (AppUtils.isEmpty(text)) {
            showMessage(WebClient.miscLabels[33], displayable);
            return;
        }
        if (text.getBytes().length > 2048) {
            showMessage(WebClient.miscLabels[33], displayable);
            return;
        }
        if (friendNames.size() >= 10)
            friendNames.removeElementAt(friendNames.size() - 1);
        friendNames.insertElementAt(text, 0);
        showMessage(WebClient.miscLabels[48], displayable);
    }

    static void notifyWorker() {
        if (AppUtils.platformType == 0)
            return;
        if ((fontCache == null) || (fontCache.pending == null)
                || (fontCache.pending.size() == 0)) {
            return;
        } else {
            synchronized (fontCache.lock) {
                fontCache.lock.notify();
            }
            return;
        }
    }

    public final void queueLoad(Page page, int index) {
        if (AppUtils.platformType == 0)
            return;
        if ((fontCache == null) || !fontCache.isAlive()) {
            fontCache = new RenderWorker(this);
            fontCache.start();
        }
        fontCache.pending.addElement(new Object[] {
                new Integer(index), page
        });
    }

    static {
        siteName = "";
        serialNumber = "";
        accountPassword = "";
        queryString = "";
        platformName = "java";
        deviceFlags = -1;
        userAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
        deviceName = null;
        searchTerm = "";
        homeUrl = "";
        bookmarkUrl = "";
        loadState = 0;
        startPageKey = "startpage";
        nullPageUrl = "null";
    }
}
