import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public final class BrowserCanvas extends BaseCanvas implements CommandListener, ItemCommandListener {
	private WebClient webClient = null;
	public Display display = null;
	private Vector tabs = new Vector(4);
	public Tab activeView = null;
	public boolean active = false;
	private Tab homeTab = null;
	private byte historyMode = -1;
	private int currentIndex = -1;
	private KeyLayout pageCanvas = new KeyLayout();
	public int[][] keyMap;
	public Font titleFont;
	public Font smallFont;
	public byte barPosition;
	public byte layoutMode;
	private byte mode;
	public int[] colors;
	public static int backgroundColor = 16316671;
	private boolean busy2;
	public String currentUrl;
	public Menu menu;
	public Menu contextMenu;
	public Menu toolMenu;
	public Menu navMenu;
	private Vector pageList;
	private Vector entries;
	private Hashtable attributes;
	public byte choiceIndex;
	private static Page cachedPage = null;
	public static Vector bookmarks;
	private static Vector friendNames;
	private static Vector historyUrls;
	public static String initialText;
	public static String currentUrl2;
	private String currentPageName;
	public CacheStore cacheStore;
	private static long lastPressTime;
	private static long lastKeyTime;
	private static boolean exitRequested;
	private Stack backStack;
	private Hashtable cacheEntries;
	public long timestamp;
	public boolean queryStarted;
	public Image[] icons;
	private PageInfo pageInfo;
	public short cursorIndex;
	private boolean started;
	private Object cursorItem;
	private byte[] buffer2;
	SoftCommand cmdBack;
	SoftCommand rightSoftLabel;
	SoftCommand midSoftLabel;
	SoftCommand upLabel;
	SoftCommand downLabel;
	SoftCommand selectLabel;
	SoftCommand backLabel;
	SoftCommand cmdStart;
	SoftCommand leftKey;
	SoftCommand backCommandHolder;
	SoftCommand cancelCommandHolder;
	SoftCommand bookmarkLabel;
	private Command inputOkCommand;
	SoftCommand cmdSave;
	SoftCommand cmdCancel;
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
	private static byte[] pendingBytes;
	private static RenderWorker renderWorker;
	private int pendingIndex;
	public byte busy;
	private int scrollPos;
	private long lastUpdate;
	private boolean blocked;
	private char[] inputBuffer;
	private byte keyRepeat;
	private Image[] arrowImages;
	private static byte arrowIndex;
	private byte flags;
	private byte cursorY;
	private int caretPos;
	private int itemCount;
	private Thread worker;
	private StringBuffer inputText;
	private Menu defaultMenu;
	SoftCommand backCommand3;
	private Vector candidates;
	private short candidateIndex;
	private short menuTop;
	private byte candidateCount;
	private byte activeMenuItem;
	private byte needsRedraw;
	private byte blinkCounter;
	private short[] bounds;
	private int currentMode;
	private short[] columnWidths;
	private byte layoutPass;
	private byte nextAction;
	// Characters cycled through by each numeric key (0-9) during text entry.
	private static final char[][] keyChars = {{' ', '0'}, {'.', '/', ':', '_', '?', '=', '1'}, {'a', 'b', 'c', '2'},
			{'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
			{'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
	
	public static int screenWidth;
	public static int screenHeight;
	public static int contentWidth;
	public static int clipHeight;
	public static int pageWidth;
	public static int pageHeight;
	public static byte iconSlot;
	public static int tabBarHeight;
	private static int clearCounter;
	public static int bodyTop;
	public static int lineHeight;
	public static int marginLeft;
	public static int iconX;
	public static int contentRight;
	public static int bottomEdge;
	public static String siteName;
	public static String hostName;
	public static String pathName;
	public static String queryString;
	public static String platformName;
	public static byte deviceFlags;
	public static String microeditionProfile;
	public static short deviceFeatures;
	public static String deviceModel;
	public static int bookmarkCount;
	public static String searchTerm;
	public static String homeUrl;
	public static String bookmarkUrl;
	public static byte loadState;
	public static String startPageKey;
	public static String searchPageKey;
	private static String nullPageUrl;
	
	public BrowserCanvas(WebClient client) {
		KeyLayout keyLayout = null;
		this.keyMap = (keyLayout = this.pageCanvas).map;
		this.titleFont = null;
		this.smallFont = null;
		this.barPosition = 0;
		this.layoutMode = 9;
		this.mode = Settings.defaultMode;
		this.colors = null;
		this.busy2 = false;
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
		this.cacheStore = new CacheStore();
		this.backStack = new Stack();
		this.cacheEntries = null;
		this.timestamp = 0L;
		this.queryStarted = false;
		this.icons = new Image[7];
		this.pageInfo = null;
		this.cursorIndex = 0;
		this.started = false;
		this.cmdBack = new SoftCommand(WebClient.buttonLabels[0], (short)-1);
		this.rightSoftLabel = new SoftCommand(WebClient.buttonLabels[1], (short)-1);
		this.midSoftLabel = new SoftCommand(WebClient.buttonLabels[8], (short)-1);
		this.upLabel = new SoftCommand(WebClient.buttonLabels[1], (short)-1);
		this.downLabel = new SoftCommand(WebClient.buttonLabels[2], (short)-1);
		this.selectLabel = new SoftCommand(WebClient.buttonLabels[1], (short)-1);
		this.backLabel = new SoftCommand(WebClient.buttonLabels[3], (short)11);
		this.cmdStart = new SoftCommand(WebClient.buttonLabels[4], (short)12);
		this.leftKey = new SoftCommand(WebClient.buttonLabels[5], (short)-1);
		this.backCommandHolder = new SoftCommand(WebClient.buttonLabels[5], (short)-1);
		this.cancelCommandHolder = new SoftCommand(WebClient.buttonLabels[6], (short)-1);
		this.bookmarkLabel = new SoftCommand(WebClient.buttonLabels[6], (short)-1);
		this.inputOkCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.cmdSave = new SoftCommand(WebClient.buttonLabels[6], (short)-1);
		this.cmdCancel = new SoftCommand(WebClient.buttonLabels[6], (short)-1);
		this.closeCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.openCommand2 = new Command(WebClient.dialogLabels[0], 4, 1);
		this.formOkCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.homeCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.backCommand2 = new Command(WebClient.dialogLabels[0], 4, 1);
		this.infoCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.optionsCommand = new Command(WebClient.dialogLabels[0], 4, 1);
		this.exitCommand = new Command(WebClient.dialogLabels[4], 4, 5);
		this.clearCommand = new Command(WebClient.menuTexts[35], 4, 3);
		this.clearCommand2 = new Command(WebClient.dialogLabels[2], 4, 3);
		this.openCommand = new Command(WebClient.dialogLabels[3], 4, 3);
		this.editCommand = new Command(WebClient.dialogLabels[3], 3, 1);
		this.backCommand = new Command(WebClient.dialogLabels[1], 3, 99);
		this.cancelCommand = new Command(WebClient.dialogLabels[1], 4, 99);
		this.pendingIndex = 0;
		this.busy = 0;
		this.scrollPos = 0;
		this.lastUpdate = 0L;
		this.inputBuffer = new char[3];
		this.keyRepeat = 0;
		this.arrowImages = null;
		this.flags = 0;
		this.cursorY = 0;
		this.caretPos = 0;
		this.itemCount = 0;
		this.worker = null;
		this.inputText = null;
		this.defaultMenu = null;
		this.backCommand3 = null;
		this.candidates = null;
		this.candidateIndex = -1;
		this.menuTop = -1;
		this.candidateCount = 0;
		this.activeMenuItem = -1;
		this.needsRedraw = 0;
		this.blinkCounter = 0;
		this.bounds = new short[4];
		this.currentMode = 0;
		this.columnWidths = new short[]{0};
		this.layoutPass = 0;
		this.nextAction = -1;
		this.webClient = client;
		this.display = client.display;
		startPageKey = "http://command/command=" + startPageKey;
		searchPageKey = "http://command/command=" + searchPageKey;
		nullPageUrl = "http://command/command=" + nullPageUrl;
		BrowserCanvas self = this;
		this.setFullScreenMode(true);
		self.setCommandListener(self);
		self.refresh();
		BrowserCanvas device = this;
		if(hasPointerEvents()) {
			deviceFeatures |= 1;
		}

		if(device.display.numAlphaLevels() <= 0 || device.display.numAlphaLevels() == 2) {
			deviceFeatures |= 4;
		}

		if(Util.classExists("com.nokia.mid.ui.DeviceControl")) {
			deviceFeatures |= 8;
		}

		if(device.webClient.useCache && Util.hasFlag(deviceFeatures, 1)) {
			Settings.touchMode = 1;
		}

		device.layoutMode = Util.detectLayoutMode();
		this.initResources();
		this.layoutScreen();
		updateMetrics();
		BrowserCanvas owner = this;
		owner.menu = new Menu(40, owner);
		String[] texts = WebClient.menuTexts;
		Node firstGroup = owner.menu.addNode(texts[0], (byte)0, (Node)null);
		Node secondGroup = owner.menu.addNode(texts[1], (byte)0, (Node)null);
		Node thirdGroup = owner.menu.addNode(texts[23], (byte)0, (Node)null);
		Node fourthGroup = owner.menu.addNode(texts[2], (byte)0, (Node)null);
		Node fifthGroup = owner.menu.addNode(texts[40], (byte)0, (Node)null);
		Node sixthGroup = owner.menu.addNode(texts[4], (byte)0, (Node)null);
		owner.menu.addNode(texts[5], (byte)-127, (Node)null);
		owner.menu.addNode(texts[6], (byte)1, firstGroup);
		owner.menu.addNode(texts[7], (byte)2, firstGroup);
		owner.menu.addNode(texts[9], (byte)4, firstGroup);
		owner.menu.addNode(texts[10], (byte)5, firstGroup);
		owner.menu.addNode(texts[12], (byte)7, firstGroup);
		owner.menu.addNode(texts[32], (byte)14, secondGroup);
		owner.menu.addNode(texts[21], (byte)11, secondGroup);
		owner.menu.addNode(texts[22], (byte)12, secondGroup);
		owner.menu.addNode(texts[31], (byte)13, secondGroup);
		owner.menu.addNode(texts[24], (byte)21, thirdGroup);
		owner.menu.addNode(texts[25], (byte)22, thirdGroup);
		owner.menu.addNode(texts[26], (byte)23, thirdGroup);
		owner.menu.addNode(texts[27], (byte)24, thirdGroup);
		owner.menu.addNode(texts[56], (byte)25, thirdGroup);
		owner.menu.addNode(texts[35], (byte)30, fourthGroup);
		Node nestedGroup = owner.menu.addNode(texts[3], (byte)0, fourthGroup);
		owner.menu.addNode(texts[46], (byte)35, fourthGroup);
		owner.menu.addNode(WebClient.miscLabels[35], (byte)38, fourthGroup);
		owner.menu.addNode(texts[45], (byte)34, fourthGroup);
		owner.menu.addNode(WebClient.miscLabels[42], (byte)33, fourthGroup);
		owner.menu.addNode(texts[54], (byte)39, fourthGroup);
		owner.menu.addNode(texts[33], (byte)41, nestedGroup);
		owner.menu.addNode(texts[50], (byte)81, nestedGroup);
		owner.menu.addNode(texts[39], (byte)44, fifthGroup);
		owner.menu.addNode(texts[41], (byte)45, fifthGroup);
		owner.menu.addNode(texts[49], (byte)48, fifthGroup);
		owner.menu.addNode(texts[16], (byte)47, fifthGroup);
		owner.menu.addNode(texts[47], (byte)36, fifthGroup);
		owner.menu.addNode(texts[17], (byte)-100, sixthGroup);
		owner.menu.addNode(texts[43], (byte)-103, sixthGroup);
		owner.menu.addNode(texts[51], (byte)53, sixthGroup);
		owner.menu.addNode(texts[44], (byte)52, sixthGroup);
		owner.menu.addNode(texts[53], (byte)37, sixthGroup);
		owner.menu.addNode(WebClient.updateLabels[0], (byte)54, sixthGroup);
		owner.menu.addNode(texts[55], (byte)55, sixthGroup);
		owner.menu.selected = 0;
		BrowserCanvas menuOwner = this;
		menuOwner.contextMenu = new Menu(6, (byte)1, menuOwner);
		addMenuItems(menuOwner.contextMenu, new int[]{23, 21, 24, 13, 33});
		menuOwner.toolMenu = new Menu(8, (byte)1, menuOwner);
		addMenuItems(menuOwner.toolMenu, new int[]{28, 30, 21, 22, 24, 47, 13, 33, 5});
		menuOwner.navMenu = new Menu(8, (byte)1, menuOwner);
		addMenuItems(menuOwner.navMenu, new int[]{61, 36, 28, 21, 22, 24, 13, 33});
		this.loadData();
		BrowserCanvas pagesOwner = this;
		this.refreshPages(true);
		BrowserCanvas waitingOwner = this;
		if(cachedPage == null) {
			cachedPage = new Page();
			writeWaitingPage(cachedPage);
		}

		this.pageCanvas = null;
	}

	protected final void showNotify() {
		try {
			if(webClient.splashCanvas != null) {
				SplashScreen splash;
				(splash = webClient.splashCanvas).font = null;
				splash.stripeImage = null;
				splash.bufferImage = null;
				webClient.splashCanvas = null;
			}

			Util.freeMemory();
			Tab rootPage;
			Page contentText;
			byte scrollY;
			if(!this.started) {
				this.started = true;
				if((rootPage = this.currentTab()) != null && !rootPage.isPending()) {
					contentText = rootPage.getPage();
					scrollY = contentText.focusIndex >= 0?contentText.focusIndex:0;
					rootPage.showPage(rootPage.getPage(), scrollY);
				}
			}

			this.busy = 0;
			this.refresh();
		} catch (Throwable ignored) {
			;
		}
	}

	protected final void sizeChanged(int width, int height) {
		if(width != screenWidth || height != screenHeight) {
			if(width > 0 && height > 0) {
				this.layoutScreen();
				updateMetrics();
				this.relayout();
			}
		}
	}

	public final void forwardKey(int value) {
		if(this.webClient != null && this.webClient.splashCanvas != null) {
			this.webClient.splashCanvas.forwardKey(value);
		}
	}

	public final Image getSelectedIcon() {
		Object entry;
		if((entry = this.getSelectedEntry()) == null) {
			return null;
		} else {
			Object icon;
			return (icon = ((Object[])entry)[2]) != null?(Image)icon:null;
		}
	}

	private final Object[] getSelectedEntry() {
		if(this.entries != null && this.entries.size() != 0) {
			byte choice = this.choiceIndex == -1?(byte)0:this.choiceIndex;
			int index = choice % this.entries.size();
			return (Object[])this.entries.elementAt(index);
		} else {
			return null;
		}
	}

	public final boolean refreshPages(boolean flag) {
		if(this.pageList == null) {
			this.pageList = new Vector();
		}

		return this.reloadCache(flag);
	}

	private final boolean reloadCache(boolean flag) {
		if(this.cacheEntries != null) {
			this.cacheEntries.clear();
			this.cacheEntries = null;
		}

		this.cacheEntries = new Hashtable(64);
		return this.readCache(this.cacheEntries, flag);
	}

	public final void updateNavigation() {
		this.buildNavigation(true);
	}

	public final void buildNavigation(boolean save) {
		try {
			byte loaded = 1;
			if(!this.loadSideBar(this.cacheEntries)) {
				loaded = 0;
				BrowserCanvas self = this;

				build: {
					try {
						if(self.pageList == null) {
							self.pageList = new Vector();
						} else {
							if(self.pageList.size() >= 2) {
								break build;
							}

							self.pageList.removeAllElements();
						}

						int index = 0;
						Image naviIcon;
						byte iconWidth = iconSlot = (byte)((naviIcon = Util.loadImage("1.PNG")).getWidth() + 4);
						String naviKey = "ext:lp:lp_navi";
						Page naviPage;
						(naviPage = new Page(contentWidth - iconWidth, clipHeight)).setSize(iconWidth, 0);
						naviPage.layoutType = 2;
						naviPage.flags |= '\u0004';
						writeStartPage(naviPage);
						Object[] naviEntry = new Object[]{naviKey, naviIcon, naviPage};
						self.pageList.addElement(naviEntry);
						Image favorIcon = Util.loadImage("2.PNG");
						String favorKey = "ext:lp:lp_favor";
						Page favorPage;
						(favorPage = new Page(contentWidth - iconWidth, clipHeight)).setSize(iconWidth, 0);
						favorPage.flags |= '\u0004';
						ListHandler handler = new ListHandler(self, null, null, (byte)4);
						handler.openRoot(favorPage);
						favorPage.setListener(handler);
						Object[] favorEntry = new Object[]{favorKey, favorIcon, favorPage};
						self.pageList.addElement(favorEntry);
					} catch (Exception e) {
						Exception error = e;
						e.printStackTrace();
					}
				}

				this.timestamp = 0L;
				this.clearPageData();
			}

			if(save && loaded != 0) {
				this.writeCache(this.cacheEntries);
			}

			this.loadStartSearch(this.cacheEntries);
			this.clearPageData();
		} catch (Exception e) {
			return;
		} finally {
			this.forwardKey(99);
		}

	}

	private final void clearPageData() {
		if(this.cacheEntries != null) {
			this.cacheEntries.clear();
			this.cacheEntries = null;
		}

	}

	private final void clearSegments() {
		if(this.attributes != null) {
			this.attributes.clear();
		} else {
			this.attributes = new Hashtable();
		}

	}

	private final void loadStartSearch(Hashtable table) {
		if(table != null && !table.isEmpty()) {
			Node node;
			if((node = (Node)table.get("sl_start_search")) != null) {
				int offset = 0;
				byte[] data;
				if((data = (byte[])((byte[])node.data)) != null) {
					BrowserCanvas self = this;
					if(this.entries != null) {
						self.entries.removeAllElements();
					} else {
						self.entries = new Vector();
					}

					offset += 2;
					int count = Util.readShort(data, 2);
					offset += 2;
					int[] sizes = new int[count];

					int i;
					for(i = 0; i < count; ++i) {
						sizes[i] = Util.readInt(data, offset);
						offset += 4;
					}

					for(i = 0; i < count; ++i) {
						try {
							Object[] fields = Codec.decodeEntry(data, offset);
							offset += sizes[i];
							String label = (String)fields[0];
							String target = (String)fields[1];
							byte[] imageBytes;
							Image icon = Image.createImage(imageBytes = (byte[])((byte[])fields[2]), 0, imageBytes.length);
							Object[] entry = new Object[]{label, target, icon};
							self.entries.addElement(entry);
						} catch (Exception ignored) {
							;
						}
					}
				}
			}

		}
	}

	public final boolean checkQueryDue() {
		return this.queryIfDue(false);
	}

	public final boolean queryIfDue(boolean force) {
		long oneDay = 86400000L;
		this.queryStarted = true;
		long currentTime = this.timestamp;
		this.timestamp = System.currentTimeMillis();
		long elapsed;
		if((elapsed = this.timestamp - currentTime) > oneDay || force) {
			BrowserCanvas self = this;
			self.openUrl(null, "command/command=null?ctype=cd_query", null, 0, null, 5, -1);
			self.timestamp = System.currentTimeMillis();
			return true;
		} else {
			return false;
		}
	}


	static {
		bookmarks = new Vector(8);
		friendNames = new Vector(6);
		historyUrls = new Vector(6);
		initialText = "";
		currentUrl2 = "";
		lastPressTime = 0L;
		lastKeyTime = 0L;
		exitRequested = false;
		pendingBytes = null;
		arrowIndex = 0;
		screenWidth = 0;
		screenHeight = 0;
		contentWidth = 0;
		clipHeight = 0;
		pageWidth = 0;
		pageHeight = 0;
		iconSlot = 0;
		tabBarHeight = 0;
		clearCounter = 0;
		bodyTop = 0;
		lineHeight = 0;
		marginLeft = 0;
		iconX = 0;
		contentRight = 0;
		bottomEdge = 0;
		siteName = "";
		hostName = "";
		pathName = "";
		queryString = "";
		platformName = "java";
		deviceFlags = -1;
		microeditionProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
		deviceFeatures = 0;
		deviceModel = null;
		bookmarkCount = 0;
		searchTerm = "";
		homeUrl = "";
		bookmarkUrl = "";
		loadState = 0;
		startPageKey = "startpage";
		searchPageKey = "startpage_search";
		nullPageUrl = "null";
	}
}
