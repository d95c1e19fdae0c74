import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A worker thread that performs the network I/O for loading pages, prefetching
 * images and downloading files.
 */
public final class PageFetcher extends Thread {
	/**
	 * Reference to the remote connection object.
	 */
	private HttpConnection connection = null;

	/**
	 * Reference to the output stream associated with the connection.
	 */
	DataOutputStream outputStream = null;

	/**
	 * Reference to the input stream associated with the connection.
	 */
	private DataInputStream inputStream = null;

	/**
	 * Reference to the response stream associated with the connection.
	 */
	private CountingInputStream responseStream = null;

	/**
	 * The page being loaded.
	 */
	private Page page = null;

	/**
	 * The page this request was started from, if any.
	 */
	Page parentPage = null;

	/**
	 * Holds the HTTP response code.
	 */
	private int responseCode = HttpConnection.HTTP_OK;

	/**
	 * Holds the HTTP response header Content-Type.
	 */
	private String contentType = null;

	/**
	 * Hashtable of currently pending objects.
	 */
	Hashtable pendingTable = null;

	/**
	 * Entry index passed to the application when a page has to be restored after
	 * loading; -1 if unused.
	 */
	int entryIndex = -1;

	/**
	 * Value of the "remain" header of the server response.
	 */
	private int remaining = 0;

	/**
	 * Holds the value of the "reqid" header of the server response.
	 */
	private String requestId = null;

	/**
	 * Whether the response does not need to be processed further, e.g. after a
	 * redirect.
	 */
	private boolean complete = false;

	/**
	 * Whether a request id from a previous response is pending.
	 */
	private boolean hasRequestId = false;

	private boolean redirected = false;

	/**
	 * Whether the request has to be repeated.
	 */
	private boolean repeatRequest = false;

	/**
	 * Holds the cookie header stored temporarily here.
	 */
	private String cookieHeader = null;

	private AppHost app = null;

	PageCanvas view = null;

	/**
	 * The URL used to make the request.
	 */
	String url = null;

	/**
	 * The URL this fetcher was created with.
	 */
	private String originalUrl = null;

	/**
	 * Form method; 0=GET, 1=POST.
	 */
	byte method = (byte) 0;

	/**
	 * Bit set of request flags.
	 */
	private int requestFlags = 0;

	/**
	 * Status labels.
	 */
	private String[] labels = null;

	/**
	 * Holds the effective referer in order to write a Referer header.
	 */
	String referer = null;

	private String formType = null;

	private String charset = null;

	/**
	 * How the request is made; 0=through the server, 1=directly.
	 */
	byte mode = (byte) 0;

	/**
	 * Current state of this thread; 0=not running, 1=running.
	 */
	byte runState = (byte) 0;

	String fragment = null;

	String[] formKeys = null;

	String[] formValues = null;

	private String[] fileKeys = null;

	private String[] fileTypes = null;

	private byte netMode = (byte) 0;

	private byte netProfile = (byte) 0;

	/**
	 * Type of this fetch; 1=prefetch, 2=auto-refresh, 4=download,
	 * 5=command, 6=server assignment only.
	 */
	private byte pageType = (byte) 0;

	/**
	 * Queue of prefetch entries.
	 */
	private Vector prefetchQueue = null;

	/**
	 * Index of the last processed entry in the prefetch queue.
	 */
	private int prefetchIndex = -1;

	/**
	 * Stores the state of the prefetch; 0=waiting, 1=finishing, 2=complete.
	 */
	public byte threadState = (byte) 0;

	private Object engine = null;

	/**
	 * Whether the request has to be delayed before it is sent.
	 */
	public boolean needsDelay = false;

	public boolean waiting = false;

	/**
	 * Whether URLs received from the server are stored as page name.
	 */
	private boolean saveBody = false;

	/**
	 * A generic callback object notified once the fetch is ready.
	 */
	public Object callback = null;

	/**
	 * 1 if there was an error during the operation, and thus an error page
	 * should be displayed. The error type is given by {@link #errorBits}.
	 */
	private int errorFlag = 0;

	private int errorBits = 0;

	/**
	 * Holds an optional error message.
	 */
	private String errorMessage = null;

	private Vector pendingParams = null;

	private Vector savedPages = null;

	/**
	 * Whether the loading progress timer is active.
	 */
	private boolean timerActive = false;

	/**
	 * Timer object used for displaying loading progress.
	 */
	private Timer timer = null;

	/**
	 * The loader used for processing the response into pages.
	 */
	private PageLoader pageLoader = null;

	public short requestSeq = (short) 0;

	/**
	 * Result of the pending request; -2 while waiting.
	 */
	public byte requestResult = (byte) 0;

	private String siteBarParam = null;

	private byte lastNet = (byte) 1;

	private byte prevNet = (byte) 1;

	private ViewState downloadTask = null;

	private DownloadInfo downloadInfo = null;

	byte flags = 0;

	/**
	 * 1 once a request has gone through to the server.
	 */
	private static byte netAllowed = (byte) 0;

	/**
	 * Number of hits per name for the main counter.
	 */
	private static Hashtable hitCountsMain = new Hashtable();

	/**
	 * Number of hits per name for the alternate counter.
	 */
	private static Hashtable hitCountsAlt = new Hashtable();

	/**
	 * Total number of recorded hits.
	 */
	private static byte totalHits = (byte) 0;

	/**
	 * Time of the first recorded hit.
	 */
	private static long firstHitTime = 0L;

	/**
	 * Set when the server asks for a reassignment.
	 */
	private static boolean reassigned = false;

	/**
	 * Time the last connection was opened.
	 */
	private static long lastConnectTime = 0L;

	public static String sessionUrl = null;

	/**
	 * Hosts tried during the server assignment.
	 */
	private static String[] serverHosts = new String[] {
		"assign-a.example:18075",
		"assign-b.example:18075",
		"assign-c.example:18075"
	};

	/**
	 * User-Agent strings by network profile.
	 */
	private static String[] userAgents = new String[] {
		"",
		"Profile/MIDP-2.0 Configuration/CLDC-1.1",
		"OPENWAVE",
		"Mozilla/4.0 (compatible; MSIE 4.0; ) Opera",
		""
	};

	/**
	 * Connection used to probe the network.
	 */
	private static HttpConnection probeConnection = null;

	/**
	 * This is the input stream for the probe connection.
	 */
	private static DataInputStream probeStream = null;

	/**
	 * Time stamp of the last probe.
	 */
	private static long lastProbeTime = 0L;

	/**
	 * Initializes an object for prefetching.
	 */
	public PageFetcher(Page page, TypesetEngine engine) {
		this.page = page;
		this.engine = engine;
		this.pageType = 1;
		new Vector(6);
		this.prefetchQueue = new Vector(6);
		this.netMode = RecordSettings.networkMode;
		this.netProfile = RecordSettings.userAgentType;
	}

	/**
	 * Initializes an object for performing a request to a given URL with given
	 * form parameters.
	 */
	public PageFetcher(AppHost app, PageCanvas view, Page page,
			String infoUrl, byte method, String[] formKeys, String[] formValues,
			String[] fileKeys, String[] fileTypes, String[] extras, byte mode,
			Page parentPage) {
		this(app, view, page, infoUrl, method, formKeys, formValues, fileKeys,
				fileTypes, extras, mode, parentPage, 0);
	}

	/**
	 * Initializes an object for performing a request to a given URL with given
	 * form parameters and page type.
	 */
	public PageFetcher(AppHost app, PageCanvas view, Page page,
			String infoUrl, byte method, String[] formKeys, String[] formValues,
			String[] fileKeys, String[] fileTypes, String[] extras, byte mode,
			Page parentPage, int type) {
		this.page = page;
		this.parentPage = parentPage;
		this.app = app;
		this.view = view;
		this.pageType = (byte) type;

		// keep the request info with the page
		if (page != null && page.binding == null) {
			page.binding = new Binding();
			page.binding.url = infoUrl;
			page.binding.method = method;
			page.binding.formKeys = formKeys;
			page.binding.formValues = formValues;
			page.binding.fileKeys = fileKeys;
			page.binding.fileTypes = fileTypes;
			page.binding.extras = extras;
			page.binding.mode = mode;
			if (parentPage != null) {
				page.binding.description = parentPage.description;
			}
		}

		this.originalUrl = infoUrl;
		this.url = infoUrl;
		this.method = method;
		if (extras != null) {
			this.referer = extras[0];
			this.formType = extras[1];
			this.charset = extras[2];
		}
		this.mode = mode;
		this.formKeys = formKeys;
		this.formValues = formValues;
		this.fileKeys = fileKeys;
		this.fileTypes = fileTypes;
		page.setName(infoUrl);

		labels = WebClient.msgs;

		saveBody = true;
		netMode = RecordSettings.networkMode;
		netProfile = RecordSettings.userAgentType;

		// a command sent to the server instead of a navigation
		if (infoUrl != null && infoUrl.indexOf("command/command=null") != -1) {
			int queryStart = url.indexOf("?");
			String param = AppUtils.getQueryParam("ctype", url);
			this.pageType = 5;
			this.url = url.substring(0, queryStart);

			if ("cd_query".equals(param)) {
				this.setFlag(16);
			} else if ("cd_update".equals(param)) {
				this.setFlag(17);
				this.app.setProgress(51);
			}

			this.setFlag(1);
			this.setFlag(2);
		}

		if (pageType == 2) {
			this.setFlag(2);
		}
	}

	/**
	 * Cancels the request and restores the page group saved for it.
	 */
	public final void halt() {
		cancel(false, false);
		if (savedPages != null && page != null) {
			page.group = savedPages;
			savedPages = null;
		}
	}

	/**
	 * Cancels the current request.
	 */
	public final void cancel(boolean closeConnection, boolean release) {
		// A command fetch (type 5) keeps running unless closeConnection is set; the progress
		// indicator is cleared only when release is set.
		if (closeConnection || pageType != 5) {
			runState = (byte) 0;

			// stop all image fetchers
			if (pageLoader != null) {
				if (pageLoader.job != null && pageLoader.job.imageLoader != null) {
					pageLoader.job.imageLoader.cancel(true, false);
				}
				if (pageLoader.parser != null && pageLoader.parser.imageLoader != null) {
					pageLoader.parser.imageLoader.cancel(true, false);
				}
			}
		}
		if (release) {
			app.setProgress(-1);
		}
		stopTimer();
	}

	/**
	 * Returns true if this thread is running.
	 * @return true if running, false otherwise
	 */
	public final boolean isActive() {
		return (runState == (byte) 1);
	}

	/**
	 * Returns true if the specified flag is currently set.
	 */
	private final boolean hasFlag(int bit) {
		return AppUtils.hasBits(requestFlags, 1 << bit);
	}

	/**
	 * Set the specified flag.
	 */
	private final void setFlag(int bit) {
		requestFlags |= (1 << bit);
	}

	public final void run() {
		// Allow other threads to start up
		yield();

		try {
			switch (this.pageType) {
				case 0:
				case 2:
				case 3:
				case 5:
				case 6: {
					try {
						runState = (byte) 1;
						byte expansions = 0;
						// "t:" prefixes are expanded in place, since one may produce another.
						// After 10 expansions the loop stops and the URL is used as it is.
						while (url != null && url.startsWith("t:")) {
							if (url.startsWith("t:slp:")) {
								waitThenLoad();
							} else if (url.startsWith("t:asb:")) {
								// The prefix length of "t:slp:" is used here for a "t:asb:" URL;
								// both prefixes are 6 characters long, so the cut is the same.
								String data = url.substring("t:slp:".length(), url
										.length());
								int pos = data.indexOf(':');
								if (pos != -1) {
									String prefix = data.substring(0, pos);
									String remain = data.substring(pos + 1, data
											.length());
									if (AppUtils.notEmpty(prefix)) {
										siteBarParam = prefix;
									}
									mode = 1;
									parseScheme(remain);
								} else {
									url = data;
								}
							}
							expansions++;
							if (!isActive()) {
								return;
							}
							if (expansions > 10) {
								break;
							}
						}
						showStatus(labels[0], 1);
						if (shouldShowProgress()) {
							timerActive = true;
							timer = new Timer();
							timer.schedule(new TimerCallback(this), 1000L, 1000L);
						}
						if (callback != null) {
							((Config) callback).onFetchReady(this);
							callback = null;
							if (!isActive()) {
								return;
							}
						}
						splitFragment();

						// At most 8 rounds. A round is repeated while the request is flagged to
						// repeat (repeatRequest) or the server reports more data (remain 1), as long as
						// the fetcher stays active.
						for (int attempt = 1; attempt <= 8; attempt++) {
							// The request id from the last round is sent back only while the
							// server reports data remaining, so the server can continue the same
							// response.
							hasRequestId = (remaining == 1) && (requestId != null);
							repeatRequest = false;
							complete = false;
							prevNet = 1;
							if (mode == 0) {
								fetch();
							} else if (mode == 1) {
								// Repeated while a delay or wait is still pending after the
								// attempt, e.g. when the page switches to delayed direct loading.
								do {
									splitFragment();
									loadDirect();
									fragment = null;
								} while ((needsDelay || waiting) && isActive());
							}
							if (!((repeatRequest || remaining == 1) && isActive())) {
								break;
							}
						}
						yield();
						page.streamFlags |= 1;
						if (!hasFlag(1) && !hasFlag(2)) {
							app.addLog(page);
						}
					} catch (Exception exc) {
						// show "Server Down" error page
						showErrorPage(-1, exc.toString());
					} finally {
						try {
							stopTimer();
							// Flag 5 is set by a delayed load; when it finishes, the page group it
							// moved aside is dropped rather than restored.
							if (hasFlag(5) && isActive()) {
								if (page.group != null) {
									page.group.removeAllElements();
									page.group = null;
								}
								if (savedPages != null) {
									savedPages.removeAllElements();
									savedPages = null;
								}
							}
							// A finished "cd_query" command sends the pending parameters as a
							// "cd_update"; the command is ended here only if nothing was sent or
							// the fetcher was cancelled.
							if (hasFlag(16)) {
								if (!isActive() || !sendPendingQuery()) {
									app.updateNavigation();
								}
							} else if (hasFlag(17)) {
								app.updateNavigation();
							}
							if (mode == 1 && entryIndex != -1 && parentPage != null) {
								app.selectEntry(entryIndex, view, page);
							}
							if (errorFlag == 1) {
								showErrorPage(errorBits, errorMessage);
							}
							if (page != null) {
								// release the unused capacity of the page
								if (page.blocks != null) {
									page.blocks.trimToSize();
								}
								if (page.images != null) {
									page.images.trimToSize();
								}
								if (page.styleClasses != null) {
									page.styleClasses.trimToSize();
								}
								if (page.controls != null) {
									page.controls.trimToSize();
								}
								if (page.rawImages != null) {
									page.rawImages.trimToSize();
								}
								if (page.colorOverrides != null) {
									page.colorOverrides.trimToSize();
								}
								if (page.imageUrls != null) {
									page.imageUrls.trimToSize();
								}
								if (page.group != null) {
									page.group.trimToSize();
								}
								if (page.itemTypes != null) {
									page.itemTypes = (byte[]) Page.copyArray(page.itemTypes, page.itemCount, 0);
								}
								if (page.itemSubtypes != null) {
									page.itemSubtypes = (byte[]) Page.copyArray(page.itemSubtypes, page.itemCount, 0);
								}
								if (page.itemX != null) {
									page.itemX = (short[]) Page.copyArray(page.itemX, page.itemCount, 0);
								}
								if (page.itemY != null) {
									page.itemY = (int[]) Page.copyArray(page.itemY, page.itemCount, 0);
								}
								if (page.itemWidth != null) {
									page.itemWidth = (short[]) Page.copyArray(page.itemWidth, page.itemCount, 0);
								}
								if (page.itemHeight != null) {
									page.itemHeight = (int[]) Page.copyArray(page.itemHeight, page.itemCount, 0);
								}
								if (page.hiddenWidths != null) {
									page.hiddenWidths = (short[]) Page.copyArray(page.hiddenWidths, page.itemCount, 0);
								}
								if (page.hiddenHeights != null) {
									page.hiddenHeights = (int[]) Page.copyArray(page.hiddenHeights, page.itemCount, 0);
								}
								if (page.itemOffsets != null) {
									page.itemOffsets = (int[]) Page.copyArray(page.itemOffsets, page.itemCount, 0);
								}
								if (page.itemLines != null) {
									page.itemLines = (short[]) Page.copyArray(page.itemLines, page.itemCount, 0);
								}
								if (page.itemRefs != null) {
									page.itemRefs = (short[]) Page.copyArray(page.itemRefs, page.itemCount, 0);
								}
								if (page.itemFlags != null) {
									page.itemFlags = (short[]) Page.copyArray(page.itemFlags, page.itemCount, 0);
								}
								AppUtils.runGc();
								// A page that came with a timer (sleep_and_jump) starts it once shown.
								if (page.group != null && view.getCurrentItem() == page) {
									view.selectFirstGroup();
								}
							}
							if (!app.queryStarted && isActive()) {
								app.checkQueryDue();
							}
						} catch (Exception exc) {
						} finally {
							showStatus("", 0);
							runState = (byte) 0;
						}
					}
					break;
				}
				case 1: {
					// prefetch
					runState = (byte) 1;
					drainPrefetchQueue();
					runState = (byte) 0;
					break;
				}
				case 4: {
					// download
					runState = (byte) 1;
					downloadRange();
					runState = (byte) 0;
					break;
				}
				default:
					break;
			}

		} catch (Exception exc) {
			cancel(true, false);

		} catch (Error ex) {
			// triggered when memory is low
			cancel(true, false);
			if (app != null) {
				app.ensureMemoryDefault();
			}

		} finally {
			this.release();
		}
	}

	/**
	 * Adds an extra pending parameter. At the end of execution the server will
	 * be queried for status of these parameters.
	 */
	public final void addPending(Object name) {
		if (pendingParams == null) {
			pendingParams = new Vector();
		}
		pendingParams.addElement(name);
	}

	/**
	 * Closes the streams and releases the references held by this fetcher.
	 */
	private final void release() {
		closeStreams();
		connection = null;
		responseStream = null;
		inputStream = null;
		outputStream = null;
		fileKeys = null;
		fileTypes = null;
		formKeys = null;
		formValues = null;
		downloadTask = null;
		downloadInfo = null;
		engine = null;
		prefetchQueue = null;
		fragment = null;
		originalUrl = null;
		callback = null;
		pendingTable = null;
		siteBarParam = null;
	}

	/**
	 * Returns true if progress (e.g. status bar) should be shown.
	 * @return true if progress should be displayed
	 */
	private final boolean shouldShowProgress() {
		if (pageType != 3 && pageType != 5) {
			if (pageType == 2 && (AppUtils.hasBits(page.state, 1) || view.fetcher != this)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets the displayed status text.
	 */
	public final void setStatusText(String status) {
		showStatus(status, 127);
	}

	private void showStatus(String text, int mode) {
		if (shouldShowProgress()) {
			view.statusText = text;
			if (mode == 127) {
				if (view.mode == 0 && isActive()) {
					view.setMode((byte) 1);
					view.refreshProgress();
					return;
				}
			} else if (view.fetcher == this) {
				view.setMode((byte) mode);
				view.repaint();
			}
		}
	}

	/**
	 * Sets the progress bar status.
	 */
	public final void notifyProgress(int text, int loaded, int total) {
		if (shouldShowProgress()) {
			view.setStatus(text, loaded, (byte) total);
			view.refreshProgress();
		}
	}

	/**
	 * Requests a full repaint of the view.
	 */
	public final void markDirty() {
		try {
			if (shouldShowProgress() && view != null) {
				view.host.dirtyFlags |= 8;
				view.requestFullRepaint();
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Handles 'wait then load' requests (scheme = t:slp:).
	 */
	private final void waitThenLoad() {
		String remain;
		remain = url.substring("t:slp:".length(), url.length());
		int splitPos = remain.indexOf('|');
		int waitTime = AppUtils.parseHexOrInt(remain.substring(0,
				splitPos));
		if (waitTime < 0) {
			waitTime = 0;
		}
		try {
			// The wait time comes in seconds; a negative value means no wait. A missing '|' makes
			// substring throw, which halts the fetch.
			sleep(waitTime * 1000);
			// Loads only if the user is still on the page that started the wait; otherwise the
			// fetch is stopped.
			if (parentPage == view.getResolvedItem() && isActive()) {
				setFlag(5);
				if (page.group != null) {
					savedPages = page.group;
					page.group = null;
				}
				parseScheme(remain);
				return;
			}
			halt();
		} catch (Exception exc) {
			halt();
		}
	}

	/**
	 * Parse and store the appropriate scheme for the URL.
	 */
	private final void parseScheme(String remain) {
		int splitPos;

		// cut the first part
		splitPos = remain.indexOf('|');
		// A leading field shorter than 4 characters before '|' (such as the wait time) is removed
		// before the scheme is checked.
		if ((splitPos != -1) && (splitPos < 4)) {
			remain = remain.substring(splitPos + 1, remain.length());
		}

		if (remain.startsWith("ext:a:")) {
			mode = 1;
			remain = remain.substring("ext:a:".length(), remain
					.length());
		} else if (remain.startsWith("ext:e:")) {
			mode = 0;
			remain = remain.substring("ext:e:".length(), remain
					.length());
		} else if (remain.startsWith("ext:asb:")) {
			mode = 1;
			remain = "t:asb:" + remain.substring("ext:asb:".length(), remain
					.length());
		}
		url = remain;
	}

	/**
	 * Stops the loading progress timer.
	 */
	private final void stopTimer() {
		if (timerActive) {
			timerActive = false;
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Marks the last entry of the parent page and repaints the view.
	 */
	public final void flushAndShow() {
		if ((parentPage != null) && (parentPage.lastEntry != -1)) {
			PageCanvas.writeTextColor(parentPage, parentPage.lastEntry,
					4443520);
		}
		view.repaint();
	}

	/**
	 * Sends the pending parameters to the server as a "cd_update" command.
	 * @return true if there were pending parameters
	 */
	private final boolean sendPendingQuery() {
		boolean sent = false;
		int size;

		if (pendingParams != null && (size = pendingParams.size()) > 0) {
			sent = true;
			StringBuffer req = new StringBuffer();
			req.append("command/command=null?ctype=cd_update&cd_req=");
			for (int i = 0; i < size; i++) {
				String key = (String) pendingParams.elementAt(i);
				String value;
				if ((value = app.getCacheText(key)) == null) {
					value = "0";
				}
				req.append(key).append(":").append(value);
				if (i != size - 1) {
					req.append(";");
				}
			}
			app.navigateTo(null, req.toString(), null, 0, null, 5, -1);
		}
		return sent;
	}

	/**
	 * Loads the page directly from the web server, optionally after a delay.
	 */
	private void loadDirect() {
		if (waiting) {
			showStatus(WebClient.msgs[11], 127);
		} else if (needsDelay) {
			showStatus(WebClient.msgs[11], 127);
			int delay = 5000;
			int sep;

			// the delay in seconds may precede the URL
			if ((sep = url.indexOf(';')) != -1) {
				int seconds;
				if ((seconds = AppUtils.parseHexOrInt(url.substring(0, sep))) != 0) {
					delay = seconds * 1000;
				}
				url = url.substring(sep + 1, url.length());
			}

			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
		}

		if (needsDelay || waiting) {
			if (url != null && app != null && url.startsWith("ext:")) {
				halt();
				closeStreams();
				app.navigateTo(view, url, null, -1, null);
			}
		}

		if (!isActive()) {
			return;
		}

		try {
			if (!url.startsWith("http://") && !url.startsWith("ext:")) {
				url = AppUtils.concat2("http://", url);
				if (page.binding != null) {
					page.binding.url = url;
				}
			}

			// Before any connection has been made, and with tabLayout 0, a direct fetch that fails
			// is tried once more, which can absorb a first request that fails while the network
			// starts.
			int maxFetch = 1;
			if (lastConnectTime == 0L && RecordSettings.tabLayout == 0) {
				maxFetch = 2;
			}

			int status = 0;
			if (lastNet != 1 && prevNet == 1) {
				prevNet = lastNet;
				lastNet = 1;
			}

			for (int attempt = 0; attempt < maxFetch && status != 1; attempt++) {
				status = fetchWithRedirects();
			}
			if (status == -1 && netAllowed == 1) {
				status = fetchWithRedirects();
			}

			// -2 (no connection) is retried once in proxy form (prevNet -2) before giving up.
			if (status == -2) {
				prevNet = -2;
				status = fetchWithRedirects();
				prevNet = 1;
			}

			// -2, -3 and -4 all fall back to loading the page through the server (resetState); -2
			// and -4 are also remembered in lastNet for the next direct fetch.
			if (status == -2) {
				resetState();
				lastNet = (byte) status;
				return;
			}
			if (status == -3) {
				resetState();
				return;
			}
			if (status == -4) {
				resetState();
				lastNet = (byte) status;
				return;
			}
			// Any other failure, while still active, becomes an error page through errorFlag,
			// which run() checks in its finally block.
			if (status != 1 && isActive()) {
				errorBits = AppUtils.setBits(errorBits, 2);
				errorFlag = 1;
				return;
			}

			if (page != null) {
				page.state |= 2;
			}
			showStatus(labels[9], 127);
			if (connection == null) {
				throw new IOException();
			}
			yield();

			// headers are read, don't handle request if not active
			if (!isActive()) {
				closeStreams();
			} else {
				int code = responseCode = connection.getResponseCode();
				String statusMsg = AppUtils.fromLatin1Utf(connection.getResponseMessage());
				InputStream in;

				// Codes other than 200, 413 and 206 drop the body, and an error deck built from
				// the code and message is shown in its place.
				if (code != HttpConnection.HTTP_OK
						&& code != HttpConnection.HTTP_ENTITY_TOO_LARGE
						&& code != HttpConnection.HTTP_PARTIAL) {
					closeStreams();
					contentType = "text/vnd.wap.wml";
					in = WmlDeckLoader.buildErrorPage(code, statusMsg, url);
				} else {
					in = connection.openInputStream();
					String contentTypeStr = connection
							.getHeaderField("Content-Type");
					connection.getLength();
					contentType = AppUtils.parseContentType(contentTypeStr)[0];
				}

				if (code == HttpConnection.HTTP_OK) {
					String encoding = connection.getHeaderField("Content-Encoding");
					int expectedSize;
					// A missing or zero Content-Length means the length is unknown, so it is
					// treated as unbounded for the gzip stream.
					if ((expectedSize = AppUtils.parseHexOrInt(connection.getHeaderField("Content-Length"))) == 0) {
						expectedSize = Integer.MAX_VALUE;
					}
					if (encoding != null
							&& encoding.toLowerCase().indexOf("gzip") != -1
							&& expectedSize != 0) {
						ChunkInputStream gzip = new ChunkInputStream(in);
						gzip.chunkLength = expectedSize;
						in = gzip;
					}
				}
				responseStream = new CountingInputStream(in);
				inputStream = new DataInputStream(responseStream);
			}

			page.setName(url);
			handleContent();

		} catch (OutOfMemoryError ex) {
		} catch (Exception exc) {
			if (isActive()) {
				errorBits = AppUtils.setBits(errorBits, 2);
				errorFlag = 1;
			}
		} finally {
			closeStreams();
			view.repaint();
		}
	}

	/**
	 * Shows an error page for the given error.
	 */
	private void showErrorPage(int errorCode, String errorMessage) {
		try {
			contentType = "text/vnd.wap.wml";
			InputStream in = WmlDeckLoader.buildErrorPage(errorCode, errorMessage, url);
			responseStream = new CountingInputStream(in);
			inputStream = new DataInputStream(responseStream);
			page.streamFlags = 0;
			mode = 1;
			handleContent();
			page.streamFlags |= 1;
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets the request state and the URL so that the page is requested
	 * through the server again.
	 */
	private void resetState() {
		// Falling back from a delayed or waiting direct load sets flags 2 and 3, so the page is
		// reset and not added again once the server response arrives.
		if (needsDelay || waiting) {
			setFlag(2);
			setFlag(3);
		}
		needsDelay = false;
		waiting = false;

		repeatRequest = true;
		complete = true;
		requestId = null;
		remaining = 0;
		mode = 0;
		page.pageType = 0;

		// Returns to the URL the fetcher was created with and rebuilds the form fields from the
		// parent page, since direct loading may have changed them.
		url = originalUrl;
		if (formKeys != null && formValues != null) {
			formKeys = null;
			formValues = null;
			String[][] formParams = new String[2][];
			String[][] clickParams = new String[2][];
			AppUtils.fillClickParams(formParams, parentPage);
			AppUtils.fillFormParams(clickParams, parentPage);
			AppUtils.substituteParams(formParams, clickParams);
			formKeys = formParams[0];
			formValues = formParams[1];
			fileKeys = clickParams[0];
			fileTypes = clickParams[1];
		}
	}

	/**
	 * Loads content based on content-type received from the webserver.
	 */
	private void handleContent() {
		yield();
		if (!isActive()) {
			return;
		}
		if (contentType == null) {
			return;
		}
		try {
			// WML goes to the WML parser; XHTML and HTML go to the HTML parser. Codes 413 and 206
			// are not parsed as pages, and most other text types are sent through the server.
			if ("text/vnd.wap.wml".equals(contentType)
					&& responseCode != HttpConnection.HTTP_ENTITY_TOO_LARGE
					&& responseCode != HttpConnection.HTTP_PARTIAL) {
				finish(1, 0);
				return;
			}
			if (("application/xhtml+xml".equals(contentType)
					|| "application/vnd.wap.xhtml+xml".equals(contentType)
					|| (contentType.indexOf("text/html") != -1))
					&& responseCode != HttpConnection.HTTP_ENTITY_TOO_LARGE
					&& responseCode != HttpConnection.HTTP_PARTIAL) {
				if (contentType.indexOf("text/html") == -1) {
					page.cursor = 1024;
					finish(2, 0);
					return;
				}
				// HTML page: check whether it starts with "<?"
				int[] head = { 10000, 10000 };
				byte pos = 0;
				byte b;
				do {
					if ((b = inputStream.readByte()) != '\n' && b != '\r') {
						head[pos++] = b;
					}
				} while (b == -1 || pos != head.length);

				if ((head[0] == '<') && (head[1] == '?')) {
					page.cursor = 1024;
					finish(2, 2);
					return;
				}
				// HTML without an XML declaration is not parsed here; it is sent through the
				// server instead.
				resetState();
			} else {
				if (contentType.startsWith("text/")
						&& !contentType.equals("text/vnd.sun.j2me.app-descriptor")
						&& responseCode != HttpConnection.HTTP_ENTITY_TOO_LARGE
						&& responseCode != HttpConnection.HTTP_PARTIAL) {
					resetState();
					return;
				}
				// An OMA download descriptor is parsed into a sink and handed to the application.
				// Other non-text types are opened as a plain URL load.
				if (contentType != null && contentType.toLowerCase().trim().equals("application/vnd.oma.dd+xml")) {
					// OMA download descriptor
					WmlDeckLoader loader = new WmlDeckLoader(app, view, null, null, page);
					ResponseSink sink = new ResponseSink();
					try {
						sink.url = url;
						loader.sink = sink;
						loader.skipDepth = 1;
						loader.parse(responseStream);
						app.setTextState(sink);
					} catch (Throwable exc) {
						return;
					}
				} else {
					this.needsDelay = false;
					this.waiting = false;
					closeStreams();
					app.openUrlPair(url, referer);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds the page to the view and parses the response into it.
	 */
	private void finish(int mode, int parseFlags) {
		// For auto-refresh (type 2) the page is kept as it is. Otherwise a page with no parent is
		// reset to its stored request; a page with a parent is added to the view, or is reset to
		// this URL when the load was delayed or waiting.
		if (pageType != 2) {
			if (parentPage == null) {
				page.reset(false);
				if (page.binding != null) {
					page.setName(page.binding.url);
					page.description = page.binding.description;
				}
			} else if (!needsDelay && !waiting) {
				view.addPage(page);
			} else {
				page.reset(false);
				page.setName(url);
				page.pageType = 1;
			}
		}

		this.needsDelay = false;
		this.waiting = false;

		pageLoader = new PageLoader(app, view, page, inputStream, responseStream);
		pageLoader.fetcher = this;
		notifyProgress(99, 100, 3);
		if (siteBarParam != null) {
			pageLoader.handleCommand("show_site_bar", "ext:lp:" + siteBarParam);
			siteBarParam = null;
		}

		if (mode == 1) {
			pageLoader.runCommand(1, 0);
		} else if (mode == 2) {
			pageLoader.runCommand(2, parseFlags);
		}
		pageLoader = null;
	}

	/**
	 * Substitutes the form parameters into the URL, sends the request and
	 * follows redirects.
	 * @return the status code; 1 for success, 0 or a negative value for
	 *         errors, -3 for a redirect without location.
	 */
	private final int fetchWithRedirects() {
		if (url == null || url.length() == 0) {
			return 0;
		}
		String query = "";
		// URLs with '$' variables get their values substituted from the form fields and send no
		// query; other URLs get the fields as a query string.
		if (url.indexOf('$') != -1) {
			Hashtable subst = new Hashtable();
			if (((formKeys == null) || (formKeys.length == 0)) && (parentPage != null)) {
				String[][] params = new String[2][];
				AppUtils.fillParams(params, parentPage, 1);
				formKeys = params[0];
				formValues = params[1];
			}

			if (formKeys != null) {
				for (int i = 0; i < formKeys.length; i++) {
					if (formValues[i] != null && formKeys[i] != null) {
						String existing = (String) subst.get(formKeys[i]);

						// keep an earlier value unless it still contains a variable
						if (existing == null || existing.indexOf('$') != -1) {
							subst.put(formKeys[i], formValues[i]);
						}
					}
				}
			}

			url = AppUtils.substituteVars(url, subst);

		} else {
			query = AppUtils.buildQuery(formKeys, formValues);
		}

		// for GET, append arguments to URL
		if (this.method == 0 && query != null && query.length() > 0) {
			if (url.indexOf("?") != -1) {
				url = AppUtils.concat3(url, "&", query);
			} else {
				url = AppUtils.concat3(url, "?", query);
			}
		}

		int redirectCount = 0;
		int serverErrors = 0;
		for (;;) {
			UrlParts parts = new UrlParts(url, (prevNet == -2));
			String host = parts.host;
			String path = parts.path;
			if (prevNet == -2) {
				url = UrlParts.build(parts);
			}
			int result;
			try {
				boolean post = method == 1;
				// -1 means the request timed out. Until some request has succeeded, the other
				// network mode is tried once, and a mode that works is saved as the default.
				if ((result = doRequest(post, query, host, path,
						formType, formKeys, formValues)) == -1 && netAllowed != 1) {
					// retry with the other network mode
					netMode = (byte) (netMode == 0 ? 1 : 0);
					if ((result = doRequest(post, query, host, path,
							formType, formKeys, formValues)) == 1 && netAllowed != 1) {
						RecordSettings.networkMode = netMode;
						RecordSettings.userAgentType = netProfile;
						RecordSettings.saveOptions();
						RecordSettings.savePrefs();
					}
				}
				if (netAllowed != 1 && result == 1) {
					netAllowed = 1;
				}

				// Redirects and retries are counted together; after 8 round trips the last result
				// is returned even if more redirects follow.
				if (++redirectCount > 8) {
					return result;
				}
				if (result != 1) {
					return result;
				}
				recordHit(host, 0);
				yield();
				if (!isActive()) {
					closeStreams();
					return result;
				}
				int response = connection.getResponseCode();
				app.cookies.receiveCookies(host, path, connection);

				// Codes 300 to 307 are redirects. Any other code ends the loop, except that the
				// first 4xx or 5xx response is requested once more.
				if (response < 300 || response > 307) {
					// retry a server error once
					if (response >= 400 && response < 600 && serverErrors == 0) {
						serverErrors = 1;
						continue;
					}
					return result;
				}

				String location = connection.getHeaderField("Location");
				if ((location != null) && (location.length() != 0)) {
					// A Location equal to the current URL would loop forever, so the response is
					// returned as it is.
					if (location.equals(url)) {
						return result;
					}
					if (shouldShowProgress()) {
						String status = AppUtils.concat4(
								WebClient.msgs[11], "[",
								String.valueOf(redirectCount + 1), "]");
						showStatus(status, 127);
					}
					referer = url;
					url = AppUtils.resolveUrl(url, location);
					// Following a redirect always turns the request into a GET with no body, even
					// after a POST.
					method = (byte) 0;
					query = "";
					connection.close();
					continue;
				}
				// A redirect code without a Location header is reported as -3, which makes the
				// caller send the page through the server again.
				return -3;
			} catch (ConnectionNotFoundException e) {
				errorMessage = e.toString();
				return 0;
			} catch (Exception e) {
				errorMessage = e.toString();
				return 0;
			}
		}
	}

	/**
	 * Opens the connection for the current URL, writes the request headers and
	 * form data, and waits for the response.
	 * @return the status code as returned by {@link #waitForResponse(int)}, or
	 *         -2 if no connection could be opened
	 */
	private final int doRequest(boolean post, String query, String host,
			String path, String formType, String[] formKeys, String[] formValues)
			throws IOException {
		closeStreams();

		try {
			connection = openConnection(url, false);
		} catch (Exception exc) {
		}

		if (connection == null) {
			return -2;
		}
		yield();

		if (!isActive()) {
			closeStreams();
			return 1;
		}

		if (post && (query != null) && (query.length() > 0)) {
			connection.setRequestMethod("POST");
		} else {
			connection.setRequestMethod("GET");
		}

		if (AppUtils.notEmpty(referer) && !referer.startsWith("ext:")) {
			connection.setRequestProperty("Referer", referer);
		}

		if (parentPage == null) {
			connection.setRequestProperty("Cache-Control", "no-cache");
		}

		connection.setRequestProperty("Accept-Encoding",
				"gzip;q=1.0,identity;q=0.8");

		if (prevNet == -4) {
			connection.setRequestProperty("Range", "bytes=0-900000");
		}

		app.cookies.applyCookies(host, path, connection);
		if (post && query != null && query.length() > 0) {
			boolean isMultipart = "multipart/form-data".equals(formType);
			if (!isMultipart) {
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			} else {
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc");
			}
			outputStream = connection.openDataOutputStream();

			if (isMultipart) {
				PageJob.encodeMultipartForm(formKeys, formValues,
						"UTF-8", outputStream, parentPage);
			} else {
				byte[] bytes;
				try {
					if (AppUtils.notEmpty(charset)) {
						bytes = query.getBytes(charset);
					} else {
						bytes = query.getBytes("UTF-8");
					}
				} catch (UnsupportedEncodingException ex) {
					bytes = query.getBytes();
				}
				outputStream.write(bytes);
			}
		} else {
			outputStream = connection.openDataOutputStream();
		}
		return waitForResponse(30);
	}

	/**
	 * Loads the page through the server.
	 */
	private final void fetch() {
		if (!isActive()) {
			return;
		}
		int status = fetchAssignServer();
		if (!isActive()) {
			return;
		}

		try {
			String contentType;
			if ((status == 1)
					&& ((contentType = connection
							.getHeaderField("Content-Type")) != null)
					&& (contentType.toLowerCase()
							.indexOf("text/vnd.wap.wml") >= 0)) {
				showStatus(labels[6], 127);
				status = fetchAssignServer();
			}
			if (page != null) {
				page.state |= 2;
			}

			if (shouldShowProgress()) {
				if (status != 1) {
					showStatus(labels[7], 127);
					errorFlag = 1;
					return;
				}
				if (!hasRequestId) {
					showStatus(labels[1], 127);
				} else {
					showStatus(labels[6], 127);
				}
			}

			requestId = null;
			remaining = 0;

			if (!isActive()) {
				return;
			}

			if (connection == null) {
				throw new IOException("HttpConnection is Null");
			}

			String reassign;
			// Header name spelled as the server sends it; the value "true" sets a static flag that
			// forces a reassignment on the next server connection.
			if ((reassign = connection.getHeaderField("reassing")) != null
					&& "true".equals(reassign)) {
				reassigned = true;
			}
			responseStream = new CountingInputStream(connection.openInputStream());
			inputStream = null;
			inputStream = new DataInputStream(responseStream);
			try {
				readHeaders(inputStream);
			} catch (IOException ioex) {
				repeatRequest = true;
				return;
			}
			// Responses marked as redirect or direct WAP by readHeaders are not parsed here.
			if (!complete && isActive()) {
				if (!hasRequestId) {
					readCommands();
					String description = page.description;
					String pageName = page.name;
					boolean ready = page.ready;
					if (parentPage == null) {
						setFlag(2);
						setFlag(3);
					}

					// Reset clears the page, so the description, name and ready state are kept
					// aside and restored.
					if (hasFlag(3)) {
						page.reset(true);
						page.description = description;
						page.setName(pageName);
						page.ready = ready;
					}

					if (!hasFlag(2)) {
						view.addPage(page);
					}
				}

				if (hasFlag(16)) {
					app.refreshPages(false);
				}
				pageLoader = new PageLoader(app, view, page, inputStream, responseStream);
				pageLoader.fetcher = this;
				showStatus(labels[2], 127);
				if (!isActive()) {
					return;
				}
				pageLoader.processStream(RecordSettings.popupsBlocked);
				// When the server reports no more data, the loader is stopped after its job.
				if (remaining == 0) {
					pageLoader.cancel();
				}
				pageLoader = null;
				showStatus(labels[3], 127);
			}

		} catch (Exception ex) {
			if (isActive()) {
				errorMessage = ex.toString();
				errorFlag = 1;
			}
		} catch (OutOfMemoryError ex) {
			app.ensureMemoryDefault();
			if (isActive()) {
				errorBits = AppUtils.setBits(errorBits, 16);
				errorMessage = ex.toString();
				errorFlag = 1;
			}

		} finally {
			try {
				AppHost.siteName.equals(page.name);
				if (BookmarkMenu.importPending()) {
					app.reloadFavorites();
				}
				if (page != null && view != null) {
					app.jumpToAnchor(page.name, view);
				}
			} catch (Exception ex) {
			}
			closeStreams();
		}
	}

	/**
	 * Reads the commands that precede the page data.
	 * @throws IOException if there is no input stream or reading fails
	 */
	private void readCommands() throws IOException {
		if (inputStream == null) {
			throw new IOException();
		}

		while (isActive()) {
			byte type = inputStream.readByte();
			// end of commands
			if (type < 0) {
				return;
			}

			if (type == 0) {
				// page URL
				String text = inputStream.readUTF();
				// A cookie from the "cookie" header is stored under the host of the page URL that
				// follows, and it is used only once.
				if (cookieHeader != null && cookieHeader.length() > 0
						&& text != null && text.length() > 0) {
					try {
						UrlParts parts = new UrlParts(text);
						String host = parts.host;
						CookieJar jar = app.cookies;
						Cookie cookie = CookieJar.parseSetCookie(cookieHeader,
								host);
						Vector cookies = new Vector();
						cookies.addElement(cookie);
						jar.setHost(host);
						jar.storeCookies(cookies);
					} catch (Exception ex) {
					}
					cookieHeader = null;
				}
				if (fragment != null) {
					text = new StringBuffer().append(text).append('#').append(fragment).toString();
				}
				if (saveBody) {
					page.setName(text);
				}
				continue;
			}
			if (type == 1) {
				// serial number assigned by the server
				String serial = inputStream.readUTF();
				// The server's serial number is taken only when none of at least 5 characters is
				// stored yet and the new one is longer than 5 characters.
				if ((AppHost.serialNumber != null && AppHost.serialNumber.length() >= 5)
						|| serial == null || serial.length() <= 5) {
					continue;
				}
				AppHost.serialNumber = serial;
				RecordSettings.saveAccount();
				continue;
			}
			if (type == 2) {
				String value = inputStream.readUTF();
				page.ready = value.toLowerCase().equals("true");
			}
		}
	}

	/**
	 * Reads the key-value headers of the server response.
	 * @throws IOException if there is no input stream or the data is invalid
	 */
	private void readHeaders(DataInputStream in) throws IOException {
		if (in == null) {
			throw new IOException();
		}
		String name;
		String value;

		int headerCount = in.readInt();
		// Counts over 256 are rejected as invalid data. The loop also stops after the 22nd header
		// (index 21).
		if (headerCount > 256) {
			throw new IOException();
		}
		for (int i = 0; i < headerCount; i++) {
			name = in.readUTF();
			value = in.readUTF();

			if (name.equals("ext") && saveBody) {
				if (value != null) {
					AppHost.extParam = value;
				}
			} else if (name.equals("remain")) {
				remaining = AppUtils.parseHexOrInt(value);
			} else if (name.equals("reqid")) {
				requestId = value;
			} else if (name.equals("redirect")) {
				repeatRequest = true;
				complete = true;
				AppHost.redirectUrl = value;
				requestId = null;
				remaining = 0;
				return;
			} else if (name.equals("pageinfo")) {
				page.description = value;
			} else if (name.equals("directwap")) {
				this.repeatRequest = true;
				this.complete = true;
				this.requestId = null;
				this.remaining = 0;
				this.mode = 1;
				page.pageType = 1;
			} else if (name.equals("cookie")) {
				cookieHeader = value;
			} else if (name.equals("dn")) {
				AppHost.deviceName = value;
			} else if (name.equals("hidden")) {
				page.pageType = -1;
			} else if (name.equals("carry_arg")) {
				AppHost.carryArg = value;
			}
			if (i > 20) {
				break;
			}
		}
	}

	/**
	 * Obtains a server and sends the request to it.
	 * @return 1 on success
	 */
	private final int fetchAssignServer() {
		closeStreams();
		int result = assignServer(false);
		if (pageType == 6) {
			cancel(true, false);
			app.navigateTo(view, AppHost.startPageKey, null, 0, null);
			return result;
		}
		querySessionServer();
		if (!isActive()) {
			closeStreams();
			return result;
		}
		int status;
		if ((status = connectServer()) != 1 && isActive()) {
			errorBits = AppUtils.setBits(errorBits, 8);
		}
		return status;
	}

	/**
	 * Sends the request to the assigned server, reassigning the server if
	 * that fails.
	 * @return 1 on success
	 */
	private int connectServer() {
		if (AppUtils.isEmpty(AppHost.redirectUrl)) {
			AppHost.redirectUrl = "gateway.example:8085";
		}
		int result = 0;
		for (int i = 0; i < 2; i++) {
			try {
				// Two tries at most; the loop stops early on success, on cancellation, or when the
				// server asked for reassignment, which then runs once more below.
				if ((result = postRequestBody(AppHost.redirectUrl)) == 1 || !isActive() || reassigned) {
					break;
				}
				if (result == -1) {
					netMode = (byte) (netMode == 1 ? 0 : 1);
				}
				Thread.sleep(30L);
			} catch (Exception e) {
			}
		}
		// Falls back to a fresh assignment and one last post when both tries failed or the server
		// asked to be reassigned; the reassigned flag is static and is cleared here for all
		// fetchers.
		if ((result != 1 || reassigned) && isActive()) {
			closeStreams();
			if (assignServer(reassigned) == 1) {
				result = postRequestBody(AppHost.redirectUrl);
			}
			reassigned = false;
		}
		return result;
	}

	/**
	 * Posts the request body to the given server, split into chunks of at most
	 * 1000 bytes.
	 * @return the status of the last chunk sent
	 */
	private int postRequestBody(String server) {
		int result = 0;
		byte[] body = buildRequestBody();
		// Bodies over 1000 bytes go as several POSTs. Each carries the same random sequence number
		// and a 1-based chunk index so the server can join them, e.g. a 2500-byte body becomes
		// chunks 1, 2 and 3.
		byte[][] chunks = AppUtils.splitChunks(body, 1000);
		long sequence = new Random().nextLong();
		for (int i = 0; i < chunks.length; i++) {
			try {
				byte[] chunk = chunks[i];
				closeStreams();
				if (!isActive()) {
					return result;
				}
				connection = openUrl(server, "/");
				if (connection == null || !isActive()) {
					return -2;
				}
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml");
				showStatus(labels[8], 127);
				boolean last = i >= chunks.length - 1;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				if (chunks.length > 1) {
					dos.writeByte(1);
					dos.writeInt((int) sequence);
					dos.writeByte(2);
					dos.writeShort(i + 1);
				}
				// The byte after field 15 marks the last chunk (1) or a chunk that is followed by
				// more (0).
				dos.writeByte(15);
				if (last) {
					dos.writeByte(1);
				} else {
					dos.writeByte(0);
				}
				dos.write(chunk);
				byte[] data = baos.toByteArray();
				dos.close();
				baos.close();
				if (!isActive()) {
					closeStreams();
					return result;
				}
				outputStream = connection.openDataOutputStream();
				outputStream.write(data, 0, data.length);
				if (!isActive()) {
					return result;
				}
				result = waitForResponse(30);
				// Later chunks are sent only while the earlier ones succeed; the result of the
				// last chunk sent is returned.
				if (last || result != 1) {
					return result;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Queries the session server for the session id and the user agent.
	 */
	private final boolean querySessionServer() {
		// The session server is asked only once per run of the application, since sessionQueries
		// only increases.
		if (AppHost.sessionQueries <= 0 && !AppUtils.isEmpty(AppHost.numberServer)) {
			try {
				while (true) {
					closeStreams();
					connection = openConnection(AppHost.numberServer, false);
					if (connection == null) {
						break;
					}
					connection.setRequestProperty("Content-Type", "text/xml");
					connection.setRequestMethod("GET");
					int code;
					// Follows 302 redirects by replacing the stored session server with the
					// Location, until a response without one is received.
					if ((code = connection.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP
							&& !AppUtils.isEmpty(AppHost.numberServer = connection.getHeaderField("Location"))) {
						continue;
					}
					String userAgent;
					if (AppUtils.notEmpty(userAgent = connection.getHeaderField("HTTP_USER_AGENT"))) {
						AppHost.userAgent = userAgent;
					}
					DataInputStream in = connection.openDataInputStream();
					// Reads key/value pairs until reading fails; only "ssid1" is kept.
					while (true) {
						String key = null;
						String value = null;
						try {
							key = in.readUTF();
							value = in.readUTF();
						} catch (Exception e) {
						}
						if (key == null) {
							break;
						}
						if ("ssid1".equals(key)) {
							AppHost.ssid = value;
						}
					}
					in.close();
					break;
				}
			} catch (Exception e) {
			} finally {
				AppHost.sessionQueries++;
				closeStreams();
			}
			return false;
		}
		return false;
	}

	/**
	 * Asks the assignment hosts for a server.
	 * @return 1 if a server was assigned
	 */
	private final int assignServer(boolean reassign) {
		// An existing assigned server is reused unless a reassignment is asked for or this fetch
		// exists only to obtain a server.
		if (AppUtils.notEmpty(AppHost.redirectUrl) && !reassign && pageType != 6) {
			return 1;
		}
		int result = 0;
		boolean changed = false;
		boolean noSerial = AppUtils.isEmpty(AppHost.serialNumber);
		boolean assignOnly = pageType == 6;
		boolean fixedHost = assignOnly || noSerial;
		int attempt = 0;
		int maxAttempts = 3;
		if (noSerial || assignOnly) {
			app.setProgress(20);
			maxAttempts = 4;
		}
		byte oldNetMode = this.netMode;
		// Runs until a server is assigned, except that the loop also stops once attempt reaches
		// maxAttempts - 1, so at most maxAttempts hosts are tried while the fetcher stays active.
		for (; (result != 1 || attempt < maxAttempts) && isActive(); attempt++) {
			String host;
			// With no serial number, or on an assignment-only fetch, every attempt uses the host
			// chosen by RecordSettings.proxyIndex, which the switch below changes between
			// attempts; otherwise the hosts are taken in turn, e.g. attempt 4 uses serverHosts[1].
			if (fixedHost) {
				host = serverHosts[RecordSettings.proxyIndex];
			} else {
				host = serverHosts[attempt % serverHosts.length];
			}
			if ((result = sendAssign(host, reassign)) != 1 && fixedHost) {
				app.setProgress(attempt + 20);
			}
			if (result == 1) {
				result = readAssignResponse();
			}
			if (result == 1 || attempt == maxAttempts - 1) {
				break;
			}
			if (!fixedHost) {
				if (result == -1 && netAllowed != 1) {
					changed = true;
					this.netMode = (byte) (this.netMode == 0 ? 1 : 0);
				}
			} else {
				// try the next network setting
				changed = true;
				// Each failed attempt moves to the next combination of host index, network mode
				// and profile, so attempts 0 to 3 each use different network settings.
				switch (attempt) {
					case 0:
						RecordSettings.proxyIndex = 0;
						this.netMode = (byte) (this.netMode == 0 ? 1 : 0);
						netProfile = 0;
						break;
					case 1:
						RecordSettings.proxyIndex = 1;
						this.netMode = 0;
						netProfile = 0;
						break;
					case 2:
						RecordSettings.proxyIndex = 1;
						this.netMode = 0;
						netProfile = 2;
						break;
					default:
						break;
				}
			}
		}
		// New network settings are saved only when they produced an assignment; after the last
		// attempt fails, the saved mode is set to the opposite of the mode the loop started with.
		if (result == 1 && changed) {
			RecordSettings.networkMode = this.netMode;
			RecordSettings.userAgentType = netProfile;
			RecordSettings.saveOptions();
			RecordSettings.savePrefs();
		} else if (result != 1 && changed && attempt == maxAttempts - 1) {
			RecordSettings.networkMode = (byte) (oldNetMode == 0 ? 1 : 0);
			RecordSettings.saveOptions();
			RecordSettings.savePrefs();
			if (AppUtils.dialogState == 0 && noSerial && app != null && app.currentTab() != null) {
				app.currentTab().showText(new String[] { WebClient.miscLabels[8] }, 1, 0);
			}
		}
		if (netAllowed != 1 && result == 1) {
			netAllowed = 1;
		}
		if (noSerial || assignOnly) {
			if (assignOnly) {
				if (isActive() && attempt != 4 && result == 1) {
					app.currentTab().showText(new String[] { WebClient.miscLabels[6] }, 1, 0);
				} else if (isActive() && attempt >= 4 || result != 1) {
					app.currentTab().showText(new String[] { WebClient.miscLabels[7] }, 1, 0);
				}
				app.setProgress(99);
			} else if (hasFlag(16)) {
				app.setProgress(50);
			}
		}
		return result;
	}

	/**
	 * Posts an assign request to the given host.
	 * @return the status as returned by {@link #waitForResponse(int)}
	 */
	private final int sendAssign(String host, boolean reassign) {
		connection = openUrl(host, "/");
		if (connection == null) {
			return -2;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<assign");
		buffer.append(" sn=\"").append(AppHost.serialNumber).append("\"");
		buffer.append(" version=\"").append("6.2.0.24").append("\"");
		buffer.append(" platform=\"").append(AppHost.platformName).append("\"");
		buffer.append(" useragent=\"").append(AppUtils.escapeHtml(AppHost.userAgent, true)).append("\"");
		buffer.append(" last_server=\"").append(AppHost.redirectUrl).append("\"");
		buffer.append(" reassign=\"").append(reassign).append("\"");
		buffer.append(" m_bid=\"").append("999").append("\"");
		if (!WebClient.channelEmpty) {
			buffer.append(" ").append("m_").append(AppUtils.escapeHtml("ch", true)).append("=\"")
					.append(AppUtils.escapeHtml(WebClient.m_ch, true)).append("\" ");
		}
		appendCommonParams(buffer);
		buffer.append(" />");
		String body = buffer.toString();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			outputStream = connection.openDataOutputStream();
			byte[] bytes;
			try {
				bytes = body.getBytes("UTF-8");
			} catch (Exception e) {
				bytes = body.getBytes();
			}
			outputStream.write(bytes);
			return waitForResponse(30);
		} catch (Exception e) {
			connection = null;
			return 0;
		} finally {
			outputStream = null;
		}
	}

	/**
	 * Waits up to 30 seconds for the response to the request just written.
	 * @return 1 on success, -1 on timeout, or the result set by the waiting
	 *         thread
	 */
	private int waitForResponse(int timeout) {
		byte result = 0;
		if (isActive()) {
			// Once any request has succeeded, the response is no longer awaited through a separate
			// thread: closing the output stream counts as success, and a failure to close returns
			// -4.
			if (netAllowed == 1) {
				try {
					outputStream.close();
					return 1;
				} catch (Exception e) {
					return -4;
				}
			}
			int waited = 0;
			requestResult = -2;
			// The waiter thread matches its reply to this sequence number; incrementing it after
			// the wait means a late reply from that thread no longer matches and cannot overwrite
			// requestResult.
			requestSeq = (short) (int) (new Random().nextLong() + System.currentTimeMillis());
			new ResponseWaiter(this).start();
			try {
				// Polls once a second up to the timeout, leaving early once the waiter sets
				// requestResult away from -2 or the fetcher is cancelled. The timeout argument is
				// not read; the limit is always 30 polls.
				while (waited++ < 30 && requestResult == -2 && isActive()) {
					Thread.sleep(1000L);
				}
				requestSeq++;
				Thread.yield();
				// A result still at -2 after the loop, or a loop that ran all 30 polls, is
				// reported as -1 (timeout) to the callers, which then switch netMode and retry.
				if (requestResult == -2 || waited >= 30) {
					requestResult = -1;
				}
				result = requestResult;
				if (requestResult != 1) {
					connection = null;
				}
			} catch (Exception e) {
			}
			outputStream = null;
		}
		return result;
	}

	/**
	 * Reads the assigned server and the session server from the response
	 * headers.
	 * @return 1 if a server was assigned, -1 on a gateway timeout
	 */
	private final byte readAssignResponse() {
		int result = 0;
		try {
			int code;
			if ((code = connection.getResponseCode()) == HttpConnection.HTTP_OK) {
				String assign;
				if ((assign = connection.getHeaderField("assign")) != null && assign.length() > 0
						&& assign.indexOf(":") != -1) {
					AppHost.redirectUrl = assign;
					result = 1;
				}
				String numberServer;
				if ((numberServer = connection.getHeaderField("phone-number-server")) != null
						&& numberServer.length() > 0 && numberServer.indexOf(":") != -1) {
					String[] parts;
					String serverUrl;
					// "host:port:path" and "host:port" become http URLs; any other form is stored
					// as "error".
					if ((parts = AppUtils.split(numberServer, ":")).length == 3) {
						serverUrl = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1])
								.append(parts[2]).toString();
					} else if (parts.length == 2) {
						serverUrl = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1])
								.toString();
					} else {
						serverUrl = "error";
					}
					AppHost.numberServer = serverUrl;
				}
			} else if (code == HttpConnection.HTTP_GATEWAY_TIMEOUT) {
				result = -1;
			}
		} catch (Exception e) {
		}
		return (byte) result;
	}

	/**
	 * Closes the network streams currently held by this fetcher.
	 */
	private void closeStreams() {
		try {
			if (responseStream != null) {
				responseStream.close();
			}
		} catch (Exception ex) {
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception exc) {
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception exc) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Splits a fragment (separated by <i>#</i>) off the URL. After this call,
	 * {@link #url} holds the remaining URL portion.
	 * @return always true
	 */
	private final boolean splitFragment() {
		if (url != null) {
			String[] bits = null;
			int fragmentPos = url.indexOf('#');
			// A '#' in the first position is not treated as a fragment marker.
			if (fragmentPos > 0) {
				String fragmentText = url.substring(fragmentPos + 1);
				String rest = url.substring(0, fragmentPos);
				bits = new String[] { rest, fragmentText };
			}
			if (bits != null && bits.length == 2) {
				url = bits[0];
				fragment = bits[1];
			}
		}
		return true;
	}

	/**
	 * Opens a connection to the given URL, adding the device parameters for
	 * download hosts.
	 */
	private HttpConnection openConnection(String url, boolean proxy) {
		UrlParts parts = new UrlParts(url, proxy);
		String[] hostAndPath = AppUtils.splitUrlHostPath(UrlParts.build(parts));

		// URLs for these hosts get the device name, session and platform parameters added, unless
		// a "dn=" parameter is already present.
		if ((url != null)
				&& (url.indexOf("download.example") != -1 || url.indexOf("portal.example") != -1
						|| url.indexOf("portal_pn") != -1)
				&& (url.indexOf("dn=") == -1)) {
			String deviceParams = new StringBuffer().append("dn=").append(AppHost.deviceName).append("&ss=")
					.append(AppHost.screenWidth).append("x").append(AppHost.screenHeight).append("&pf=")
					.append("70").toString();
			if (!AppUtils.isEmpty(hostAndPath[1]) && hostAndPath[1].indexOf('?') != -1) {
				hostAndPath[1] = new StringBuffer().append(hostAndPath[1])
						.append('&').append(deviceParams).toString();
			} else {
				hostAndPath[1] = new StringBuffer().append(AppUtils.nullToEmpty(hostAndPath[1])).append('?').append(deviceParams).toString();
			}
		}

		return connect(hostAndPath[0], hostAndPath[1], netMode, netProfile);
	}

	/**
	 * Opens a connection with the network settings of this fetcher.
	 * @return the HTTP connection opened
	 */
	private HttpConnection openUrl(String host, String path) {
		return connect(host, path, netMode, netProfile);
	}

	/**
	 * Opens a connection with the saved network settings.
	 * @return the HTTP connection opened
	 */
	public static final HttpConnection connectUrl(String host, String path) {
		return connect(host, path, RecordSettings.networkMode,
				RecordSettings.userAgentType);
	}

	/**
	 * Opens a connection and sets the common request headers.
	 * @return the HTTP connection opened
	 */
	private static final HttpConnection connect(String host, String path,
			int netMode, int netProfile) {
		HttpConnection http;
		if ((http = connectWithProbe(host, path, netMode)) != null) {
			try {
				String ua;
				if (AppUtils.notEmpty(ua = userAgentFor(netProfile))) {
					http.setRequestProperty("User-Agent", ua);
				}
				http.setRequestProperty("Accept",
						"application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6");
				http.setRequestProperty("Connection", "close");
				lastConnectTime = System.currentTimeMillis();
			} catch (Exception exc) {
			}
			return http;
		}
		return http;
	}

	/**
	 * Returns the User-Agent string corresponding to the specified network
	 * profile.
	 * @return the corresponding User-Agent string
	 */
	private static String userAgentFor(int networkType) {
		// Profiles outside the table use index 0. Profile 1 sends the device's own user agent when
		// one other than the default string is known.
		if ((networkType < 0) || (networkType > userAgents.length - 1)) {
			networkType = 0;
		}
		String userAgent = userAgents[networkType];
		if (networkType == 1
				&& !"Profile/MIDP-2.0 Configuration/CLDC-1.1".equals(AppHost.userAgent)) {
			userAgent = AppHost.userAgent;
		}
		return userAgent;
	}

	/**
	 * Closes the probe connection.
	 * @return true if closing failed
	 */
	private static boolean closeProbe(boolean close) {
		boolean failed = false;
		try {
			if (close && probeStream != null) {
				probeStream.close();
			}
		} catch (Exception e) {
			failed = true;
		}
		probeStream = null;
		try {
			if (!failed && close && probeConnection != null) {
				probeConnection.close();
			}
		} catch (Exception e) {
			failed = true;
		}
		probeConnection = null;
		return failed;
	}

	/**
	 * Opens a connection, first probing the network if that is enabled.
	 * @return connection opened
	 */
	private static final HttpConnection connectWithProbe(String host,
			String path, int netMode) {
		HttpConnection connection = null;
		boolean failed = false;
		boolean hasSerial = AppUtils.notEmpty(AppHost.serialNumber);

		// With tabLayout 1 and a serial number, a probe connection is kept open: it is read every
		// 4 seconds at most and reopened after 2 minutes. A failed probe only closes the connection
		// and does not stop the main request.
		if (RecordSettings.tabLayout == 1 && hasSerial) {
			long now;
			if ((now = System.currentTimeMillis()) - lastProbeTime >= 120000L) {
				closeProbe(true);
			}
			if (now - lastProbeTime >= 4000L) {
				lastProbeTime = System.currentTimeMillis();
				try {
					if (probeStream == null) {
						(probeConnection = openHttp("wap.3g.cn", "/", netMode)).setRequestMethod("GET");
						probeConnection.getResponseCode();
						probeStream = probeConnection.openDataInputStream();
					}
					probeStream.read();
					probeStream.read();
				} catch (Exception exc) {
					failed = true;
				}
				if (failed) {
					closeProbe(true);
				}
			}
		}

		// encode spaces in the path
		if (AppUtils.notEmpty(path) && path.indexOf(' ') != -1) {
			path = AppUtils.encodeUrl(path, true, false);
		}

		try {
			connection = openHttp(host, path, netMode);
		} catch (Exception ex) {
		}
		return connection;
	}

	/**
	 * Opens the HTTP connection, through the WAP proxy for network mode 0.
	 * @return the connection opened, or null if the host is empty
	 */
	private static final HttpConnection openHttp(String host, String path, int netMode)
			throws IOException {
		// Network mode 0 sends the request to this proxy address and names the real host in
		// X-Online-Host.
		String proxy = netMode == 0 ? "10.0.0.172" : null;
		if (AppUtils.isEmpty(host)) {
			return null;
		}
		HttpConnection connection = (HttpConnection) Connector.open(
				AppUtils.concat3("http://", proxy == null ? host : proxy, path), Connector.READ_WRITE, true);

		// the proxy needs the name of the target host
		if (proxy != null) {
			connection.setRequestProperty("X-Online-Host", host);
		}
		return connection;
	}

	/**
	 * Append the standard parameters to the built request.
	 * @param buffer Buffer to append parameters to
	 */
	private static final void appendCommonParams(StringBuffer buffer) {
		buffer.append(" m_pfid=\"").append("70").append("\"");
		buffer.append(" m_bseq=\"").append("08092617").append("\"");
		buffer.append(" m_ss=\"").append(new StringBuffer().append(AppHost.screenWidth).append("x")
				.append(AppHost.screenHeight).toString()).append("\"");
		if (AppUtils.notEmpty(AppHost.imei)) {
			buffer.append(" m_imei=\"").append(AppUtils.escapeHtml(AppHost.imei, true)).append("\"");
		}
		buffer.append(" m_dn=\"").append(AppHost.deviceName).append("\"");
		buffer.append(" m_ssid1=\"").append(AppHost.ssid).append("\"");
	}

	/**
	 * Builds the request body sent to the server. Each field is written as a
	 * type byte followed by its value.
	 * @return the request body
	 */
	private final byte[] buildRequestBody() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] bytes = null;
		try {
			dos.writeByte(17);
			dos.writeUTF("6.2.0.24");
			dos.writeByte(18);
			dos.writeByte("dwjava".equals(AppHost.platformName) ? 2 : 1);
			dos.writeByte(19);
			dos.writeUTF(AppHost.serialNumber == null ? "" : AppHost.serialNumber);
			dos.writeByte(20);
			dos.writeByte(0);
			if (AppHost.deviceName != null && AppHost.deviceName.length() > 0) {
				dos.writeByte(21);
				dos.writeUTF(AppHost.deviceName);
			}
			if (AppUtils.notEmpty(AppHost.ssid)) {
				dos.writeByte(33);
				dos.writeUTF(AppHost.ssid);
			}

			dos.writeByte(34);
			// Fields are a type byte followed by a value whose format depends on the type, so the
			// types and their order form the format the server reads.
			dos.writeShort(AppHost.screenWidth - AppUtils.getScrollBarWidth());
			dos.writeByte(35);
			dos.writeShort(AppHost.barHeight);

			if (AppHost.userAgent != null && AppHost.userAgent.length() > 0) {
				dos.writeByte(36);
				dos.writeUTF(userAgentFor(netProfile));
			}
			int compact = 0;
			if (AppHost.isCompactMode()) {
				compact = 1;
			}
			dos.writeByte(37);
			dos.writeByte(compact);

			// option bits
			byte optionFlags = RecordSettings.browseMode;
			if (RecordSettings.autoFillEnabled) {
				optionFlags |= 2;
			}
			optionFlags |= 4;
			if (RecordSettings.privateBrowsing) {
				optionFlags |= 8;
			}
			if (RecordSettings.toolbarStyle == 0) {
				optionFlags |= 0x10;
			}
			optionFlags |= 0x20;
			optionFlags |= 0x40;
			dos.writeByte(49);
			dos.writeByte(optionFlags);

			dos.writeByte(113);
			dos.writeInt(7);

			int appMode = 0;
			if (parentPage == null) {
				appMode = 1;
			}
			if (appMode != 0) {
				dos.writeByte(114);
				dos.writeInt(appMode);
			}
			dos.writeByte(50);
			dos.writeByte(RecordSettings.imageMode);
			dos.writeByte(51);
			dos.writeByte(65);
			dos.writeByte(52);
			dos.writeShort(AppUtils.getLineHeight());
			dos.writeByte(53);
			dos.writeByte(0);

			// The URL is left out for "command" form submissions; "command/" paths are given an
			// http prefix, and the fragment is added back.
			if (url != null && url.length() > 0 && ((formKeys == null) || !formKeys[0].equals("command"))) {
				String target = new String(url);
				if (target.startsWith("command/")) {
					target = new StringBuffer().append("http://").append(target).toString();
				}
				if (fragment != null) {
					target = new StringBuffer().append(target).append('#').append(fragment).toString();
				}
				dos.writeByte(65);
				dos.writeUTF(target);
			}
			if (formKeys != null) {
				dos.writeByte(66);
				dos.writeByte(method); // 0=GET, 1=POST
				if (formType != null && formType.length() != 0) {
					dos.writeByte(67);
					dos.writeByte("multipart/form-data".equals(formType) ? 1 : 0);
				}
				if (charset != null && charset.length() != 0) {
					dos.writeByte(68);
					dos.writeUTF(charset);
				}
				if (formKeys != null && formValues != null) {
					for (int i = 0; i < formKeys.length; i++) {
						try {
							if (AppUtils.notEmpty(formKeys[i]) && formValues[i] != null) {
								dos.writeByte(72);
								String key = new String(formKeys[i]);
								String value = new String(formValues[i]);
								dos.writeUTF(key);
								dos.writeUTF(value);
							}
						} catch (Exception exc) {
						}
					}
				}
			}
			if (fileKeys != null) {
				for (int i = 0; i < fileKeys.length; i++) {
					try {
						int size;
						// An entry is written only when its key parses to a nonzero size, which is
						// sent as a short.
						if (fileKeys[i] != null && fileTypes[i] != null
								&& (size = AppUtils.parseHexOrInt(fileKeys[i])) != 0) {
							dos.writeByte(71);
							dos.writeShort(size);
							dos.writeUTF(new String(fileTypes[i]));
						}
					} catch (Exception ex) {
					}
				}
			}
			if (requestId != null) {
				dos.writeByte(69);
				dos.writeByte(AppUtils.parseHexOrInt(requestId));
			}
			if (url != null && url.length() > 0) {
				try {
					UrlParts parts = new UrlParts(url);
					String host = parts.host;
					String path = parts.path;
					String cookies = app.cookies.getCookieHeader(host, path);
					if (cookies != null && cookies.length() > 0) {
						dos.writeByte(70);
						dos.writeUTF(cookies);
					}
				} catch (Exception exc) {
				}
			}
			if ((parentPage != null) && (parentPage.description != null)) {
				dos.writeByte(73);
				dos.writeUTF(parentPage.description);
			} else if ((page.binding != null) && (page.binding.description != null)) {
				dos.writeByte(73);
				dos.writeUTF(page.binding.description);
			}
			String pendingVerifyId = "";
			String radioModuleId = "";
			String request = "";

			if (hasFlag(16) || hasFlag(17)) {
				if (pendingVerifyId.length() != 0) {
					pendingVerifyId = new StringBuffer().append(pendingVerifyId).append(",").toString();
				}
				if (hasFlag(16)) {
					pendingVerifyId = new StringBuffer().append(pendingVerifyId).append("cd_query").toString();
				} else if (hasFlag(17)) {
					pendingVerifyId = new StringBuffer().append(pendingVerifyId).append("cd_update").toString();
					request = AppUtils.getQueryParam("cd_req", originalUrl);
				}
			}

			if (pendingVerifyId.length() > 0) {
				dos.writeByte(74);
				dos.writeUTF(pendingVerifyId);
			}

			if (radioModuleId.length() > 0) {
				dos.writeByte(82);
				dos.writeUTF("rmbid");
				dos.writeUTF(radioModuleId);
			}
			if (request.length() > 0) {
				dos.writeByte(82);
				dos.writeUTF("cd_req");
				dos.writeUTF(request);
			}
			if (parentPage != null && parentPage.name != null) {
				dos.writeByte(75);
				dos.writeUTF(parentPage.name);
			}
			if (AppHost.extParam != null) {
				dos.writeByte(76);
				dos.writeUTF(AppHost.extParam);
			}
			dos.writeByte(83);
			dos.writeUTF("bid");
			dos.writeUTF("999");
			dos.writeByte(83);
			dos.writeUTF("pfid");
			dos.writeUTF("70");
			dos.writeByte(83);
			dos.writeUTF("bseq");
			dos.writeUTF("08092617");

			if (!WebClient.channelEmpty) {
				dos.writeByte(83);
				dos.writeUTF("ch");
				dos.writeUTF(WebClient.m_ch);
			}
			if (AppUtils.notEmpty(AppHost.imei)) {
				dos.writeByte(83);
				dos.writeUTF("imei");
				dos.writeUTF(AppHost.imei);
			}
			if (RecordSettings.proxyIndex != 0) {
				// 208 and 209 do not fit in a signed byte; writeByte sends their low 8 bits.
				dos.writeByte(208);
				dos.writeUTF(new StringBuffer().append("default").append(RecordSettings.proxyIndex).toString());
			}
			if (AppUtils.notEmpty(AppHost.carryArg)) {
				dos.writeByte(209);
				dos.writeUTF(AppHost.carryArg);
			}
		} catch (Throwable exc) {
		} finally {
			bytes = baos.toByteArray();
			try {
				baos.close();
				dos.close();
			} catch (Exception ex) {
			}
		}
		return bytes;
	}

	/**
	 * Adds a URL to the prefetch queue unless it is already queued.
	 */
	public final void addPrefetch(String url) {
		boolean add;
		if (prefetchQueue == null) {
			return;
		}
		add = true;
		for (int i = 0; i < prefetchQueue.size(); i++) {
			if (((TreeNode) prefetchQueue.elementAt(i)).url.equals(url)) {
				add = false;
				break;
			}
		}
		if (add) {
			TreeNode node = new TreeNode();
			node.url = url;
			node.depth = 0;
			prefetchQueue.addElement(node);
		}
	}

	/**
	 * Process and retrieve all entries that are in the prefetch queue.
	 */
	private final void drainPrefetchQueue() {
		try {
			while (isActive()) {
				try {
					// When the queue is empty or fully processed, the prefetch sleeps in state 0
					// and stops in state 1; in state 1 it stops only once every queued entry is
					// done.
					if ((prefetchQueue == null) || (prefetchQueue.size() <= 0)
							|| (prefetchIndex == prefetchQueue.size() - 1)) {
						if (threadState == 0) {
							Thread.sleep(300L);
						} else if (threadState == 1
								&& prefetchIndex == prefetchQueue.size() - 1) {
							break;
						}
						continue;
					}

					while ((prefetchQueue.size() > 0)
							&& (prefetchIndex != prefetchQueue.size() - 1)
							&& isActive()) {
						prefetchNext();
					}
					if (threadState == 1
							&& prefetchIndex == prefetchQueue.size() - 1) {
						break;
					}
				} catch (Exception ex) {
					break;
				}
			}
		} catch (OutOfMemoryError ex) {
		} catch (Exception exc) {
		} finally {
			threadState = 2;
			closeStreams();
		}
	}

	/**
	 * Loads the image of the next entry in the prefetch queue.
	 */
	private final void prefetchNext() {
		int responseCode;
		yield();
		if (!isActive()) {
			return;
		}
		TreeNode node = (TreeNode) prefetchQueue.elementAt(prefetchIndex + 1);
		String url = node.url;
		try {
			responseCode = 0;
			while (isActive()) {
				closeStreams();
				connection = openConnection(url, false);
				// Retries in proxy form when a direct connection cannot be opened. Redirects are
				// followed with no limit until one has no Location.
				if (connection == null) {
					connection = openConnection(url, true);
				}
				connection.setRequestMethod("GET");
				responseCode = connection.getResponseCode();
				String location;
				if (responseCode < 300 || responseCode > 307
						|| (location = connection.getHeaderField("Location")) == null) {
					break;
				}
				url = location;
			}
			if (responseCode == HttpConnection.HTTP_OK) {
				responseStream = new CountingInputStream(connection.openInputStream());
				WebClient.browserScreen.ensureMemoryDefault();
				byte[] data = AppUtils.readStream(responseStream.source, -1, -1);
				Image image = Image.createImage(data, 0, data.length);

				if (image != null) {
					((TypesetEngine) engine).addImage(url, image, data);
				}
			}
		} catch (Exception exc) {
		} catch (OutOfMemoryError e) {
			AppUtils.runGc();
		} finally {
			// The index moves on even when loading fails, so a bad entry is skipped and not
			// retried.
			prefetchIndex++;
			closeStreams();
		}
	}

	/**
	 * Initializes an object for downloading a file.
	 */
	public PageFetcher(AppHost app, PageCanvas view, ViewState task,
			DownloadInfo info) {
		this.app = app;
		this.view = view;
		this.downloadTask = task;
		this.downloadInfo = info;
		this.pageType = 4;
		this.netMode = RecordSettings.networkMode;
		this.netProfile = RecordSettings.userAgentType;
	}

	/**
	 * Downloads the file in ranges of 307200 bytes and writes it to the store.
	 */
	private void downloadRange() {
		String url = downloadInfo.url;
		OutputStream out = null;

		downloadInfo.runStartTime = 0L;
		downloadInfo.bytesThisRun = 0;
		downloadInfo.status = 0;
		boolean wmlRetried = false;
		boolean nameChecked = false;

		try {
			for (;;) {
				// stop when there is not enough room left
				if (downloadInfo.store != null && downloadInfo.store.availableSize() <= 307200L) {
					downloadInfo.status = 1;
					if (view != null) {
						view.showText(new String[] { WebClient.taskLabels[25] }, 1);
					}
					return;
				}
				int redirects = 0;
				int serverErrors = 0;
				int responseCode;
				while (true) {
					closeStreams();
					if (!isActive()) {
						return;
					}

					connection = openConnection(url, false);
					if (connection == null) {
						connection = openConnection(url, true);
					}
					connection.setRequestMethod("GET");

					// Asks for 307200 bytes from the current start offset; for example, start 0
					// asks for "bytes=0-307200".
					connection.setRequestProperty("Range", new StringBuffer()
							.append("bytes=").append(downloadInfo.startOffset).append("-")
							.append(downloadInfo.startOffset + 307200).toString());

					if ((downloadInfo.cookie != null)
							&& (downloadInfo.cookie.length() != 0)) {
						connection.setRequestProperty("Cookie",
								downloadInfo.cookie);
					} else {
						UrlParts parts = new UrlParts(url);
						String host = parts.host;
						String path = parts.path;
						app.cookies.applyCookies(host, path, connection);
					}

					responseCode = connection.getResponseCode();
					String contentType = connection.getHeaderField("Content-Type");
					// The first 200 WML response (often an interstitial page) is requested once
					// more before it is accepted.
					if (!wmlRetried && responseCode == HttpConnection.HTTP_OK
							&& contentType != null
							&& contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
						wmlRetried = true;
						continue;
					}
					// Up to 7 redirects and 3 retries of 4xx/5xx responses are allowed per range.
					// A Location equal to the current URL fails the download.
					if ((responseCode >= 300) && (responseCode <= 307)
							&& (redirects++ <= 6)) {
						String location = AppUtils.resolveUrl(url, connection.getHeaderField("Location"));
						if (location != null) {
							if (location.equals(url)) {
								downloadInfo.status = 3;
								return;
							}
							url = location;
							continue;
						}
					} else if ((responseCode >= 400) && (responseCode < 600)
							&& (serverErrors++ < 3)) {
						continue;
					}
					break;
				}
				if (!isActive()) {
					return;
				}

				if ((responseCode != HttpConnection.HTTP_OK)
						&& (responseCode != HttpConnection.HTTP_PARTIAL)) {
					// 416 means the range starts past the end of the file, so the download is
					// treated as complete.
					if (responseCode == HttpConnection.HTTP_UNSUPPORTED_RANGE) {
						downloadInfo.status = 2;
						return;
					}
					downloadInfo.status = 3;
					return;
				}

				// take the file name from the content disposition
				if (!nameChecked && AppUtils.hasBits(downloadInfo.flags, 2)) {
					nameChecked = true;
					String disposition = connection.getHeaderField("Content-Disposition");
					if (disposition != null) {
						try {
							disposition = new String(disposition.getBytes("ISO-8859-1"), "UTF-8");
						} catch (Exception ex) {
						}
						String newname = Config.parseFileName(disposition);

						if ((downloadInfo.previousName != null)
								&& (!downloadInfo.previousName.equals(newname))) {
							Config.applyFileName(downloadInfo, newname);
							if (downloadInfo.status == 3) {
								return;
							}
						}
					}
				}

				// The output is opened once: 200 writes the whole file from offset 0, and 206
				// appends at the saved offset, with the total taken from Content-Range.
				if (out == null) {
					if (responseCode == HttpConnection.HTTP_OK) {
						// the whole file is sent
						out = downloadInfo.store.openOutputStream();
						downloadInfo.startOffset = 0;
						downloadInfo.totalSize = (int) connection.getLength();

					} else if (responseCode == HttpConnection.HTTP_PARTIAL) {
						// continue from the previous offset
						out = downloadInfo.store.openOutputStream(downloadInfo.startOffset);
						downloadInfo.flags = (byte) AppUtils.setBits(downloadInfo.flags, 1);
						downloadInfo.totalSize = (int) Config.parseContentRange(connection.getHeaderField("Content-Range"));
					}
				}
				if (!isActive()) {
					return;
				}
				CountingInputStream body = new CountingInputStream(connection.openInputStream());
				Config.copyStream(body, out, downloadInfo, this, (Config) downloadTask);
				body.close();
				if (!isActive()) {
					break;
				}
				// A 200 response sends the whole file at once, so the download ends after one
				// copy; an unknown length is set from the bytes written.
				if (responseCode == HttpConnection.HTTP_OK) {
					downloadInfo.status = 2;
					if (downloadInfo.totalSize <= 0) {
						downloadInfo.totalSize = downloadInfo.startOffset;
					}
					return;
				}
				if ((downloadInfo.startOffset > 0)
						&& (downloadInfo.startOffset >= downloadInfo.totalSize)) {
					downloadInfo.status = 2;
					return;
				}
				((Config) downloadTask).notifyProgress();
			}
		} catch (Throwable ex) {
			downloadInfo.status = 3;

		} finally {
			// Status 2 (complete) when the offset reached a nonzero total; otherwise a cancelled
			// download becomes 1 unless it already failed (3).
			if ((downloadInfo.startOffset == downloadInfo.totalSize)
					&& (downloadInfo.startOffset != 0)) {
				downloadInfo.status = 2;
			} else if ((downloadInfo.status != 3) && !isActive()) {
				downloadInfo.status = 1;
			}
			closeStreams();
			downloadInfo.bytesThisRun = 0;
			downloadInfo.runStartTime = 0L;
			try {
				if (out != null) {
					out.close();
				}
				downloadInfo.store.close();
			} catch (Exception ex) {
			}
			((Config) downloadTask).notifyProgress();
			if (AppUtils.hasBits(flags, 1)) {
				FileStore f = null;
				try {
					String path = new StringBuffer().append(downloadInfo.dir).append(downloadInfo.name).toString();
					if ((f = FileStore.openFile(path, 3)).fileExists()) {
						f.delete();
					}
				} catch (Exception ex) {
				} finally {
					try {
						if ((f != null) && (!f.isClosed())) {
							f.close();
						}
					} catch (Exception ac) {
					}
				}
			}
			downloadInfo = null;
		}
	}

	/**
	 * Adds a new hit to the counter.
	 */
	public static final synchronized void recordHit(String host, int index) {
		Hashtable table = (index == 0) ? hitCountsMain : hitCountsAlt;
		if (table.containsKey(host)) {
			int[] counts = (int[]) table.get(host);
			counts[0]++;
		} else {
			table.put(host, new int[] { 1 });
		}
		totalHits++;
		if (firstHitTime == 0L) {
			firstHitTime = System.currentTimeMillis();
		}

		// Stats are cleared at 60 hits without being sent. Under 20 hits they are sent only after
		// more than a day since the first hit; from 20 to 59 every hit starts a send. totalHits is
		// a byte, so a larger saved count can wrap negative.
		if (totalHits >= 60) {
			clearStats();
			return;

		} else if (totalHits < 20) {
			// send when a day has elapsed
			if ((System.currentTimeMillis() - firstHitTime <= 86400000L)
					|| (totalHits <= 0)) {
				return;
			}
		}

		(new HitSaveThread()).start();
	}

	/**
	 * Sends all stored hit count data to the server.
	 * @return true if the server confirmed the data
	 */
	public static final boolean syncStats() {
		HttpConnection http = null;
		boolean success = false;
		OutputStream out = null;
		try {
			// Stats are sent only after some request has succeeded; success requires the server to
			// answer "ok" in the "sync" header.
			if (netAllowed == 1 && (http = connectUrl("stats.example:18074", "/")) != null) {
				http.setRequestMethod("POST");
				out = http.openOutputStream();

				Hashtable mainStats = PageFetcher.hitCountsMain;
				Hashtable altStats = PageFetcher.hitCountsAlt;
				StringBuffer buffer = new StringBuffer();
				String serialNumber = (AppHost.serialNumber == null) ? "" : AppHost.serialNumber;
				buffer.append("<sync sn=\"").append(serialNumber).append("\"")
					.append(" m_ver=\"").append("6.2.0.24").append("\"")
					.append(" m_bid=\"").append("999")
					.append("\" ");
				appendCommonParams(buffer);
				if (!WebClient.channelEmpty) {
					buffer.append(" ").append("m_").append("ch").append("=\"")
						.append(AppUtils.escapeHtml(WebClient.m_ch, true))
						.append("\" ");
				}
				buffer.append(">");
				appendStats(buffer, "f", mainStats);
				appendStats(buffer, "as", altStats);
				buffer.append("</sync>");

				String body = buffer.toString();
				byte[] bytes;
				try {
					bytes = body.getBytes("UTF-8");
				} catch (Exception ex) {
					bytes = body.getBytes();
				}
				out.write(bytes);
				out.close();
				success = "ok".equals(http.getHeaderField("sync"));
			}
		} catch (IOException ex) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			if (http != null) {
				try {
					http.close();
				} catch (IOException ex) {
				}
			}
		}
		return success;
	}

	/**
	 * Appends all accumulated statistics in the specified table to the
	 * specified buffer.
	 */
	private static final void appendStats(StringBuffer buffer, String tag, Hashtable table) {
		buffer.append("<").append(tag).append(">");
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int[] counts = (int[]) table.get(key);
			buffer.append("<nv>");
			buffer.append("<n>").append(key).append("</n>");
			buffer.append("<v>").append(counts[0]).append("</v>");
			buffer.append("</nv>");
		}
		buffer.append("</").append(tag).append(">");
	}

	/**
	 * Clears the maps and resets all counters.
	 */
	private static final void clearStats() {
		hitCountsMain.clear();
		hitCountsAlt.clear();
		totalHits = (byte) 0;
		firstHitTime = 0L;
	}

	/**
	 * Saves the state of the hit statistics.
	 * @throws IOException
	 */
	public static final void saveStats(DataOutputStream out) throws IOException {
		out.writeShort(hitCountsMain.size());
		for (Enumeration e = hitCountsMain.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int[] counts = (int[]) hitCountsMain.get(key);
			out.writeUTF(key);
			// Each count is saved as one byte, so a count over 127 loads back as a different
			// value.
			out.writeByte(counts[0]);
		}

		out.writeShort(hitCountsAlt.size());
		for (Enumeration e = hitCountsAlt.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			int[] counts = (int[]) hitCountsAlt.get(key);
			out.writeUTF(key);
			out.writeByte(counts[0]);
		}
		out.writeLong(firstHitTime);
	}

	/**
	 * Reloads the saved hit statistics (see saveStats).
	 * @throws IOException
	 */
	public static final void loadStats(DataInputStream in) throws IOException {
		short entries = in.readShort();
		for (int i = 0; i < entries; i++) {
			byte count;
			hitCountsMain.put(in.readUTF(), new int[] { count = in.readByte() });
			// The hit total is rebuilt from the saved counts, since the total itself is not saved.
			totalHits += count;
		}

		short altEntries = in.readShort();
		for (int i = 0; i < altEntries; i++) {
			byte count;
			hitCountsAlt.put(in.readUTF(), new int[] { count = in.readByte() });
			totalHits += count;
		}
		firstHitTime = in.readLong();
	}

	/**
	 * Resets the statistics.
	 */
	static void resetStats() {
		clearStats();
	}
}
