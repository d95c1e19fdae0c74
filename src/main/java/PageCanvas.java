/*
 * Keeps a browsing history of Page objects and paints the focused one into the page bar, with
 * smooth scrolling and slide transitions. It turns key, soft-key and pointer input into focus
 * moves, scrolling, form edits and host actions. items holds the history oldest first and
 * focusIndex selects the shown entry; resolveItem then swaps in the page of the selected group,
 * and most methods work on that resolved page. Keys and commands go through dispatchKey and
 * processCommand, which hand them to the delegate ViewState or the page's listener before falling
 * back to handleKeyInternal and commandDispatch. A modal dialog page (activeItem with dialogMode
 * 1) takes over painting, soft keys and pointer input until one of the host's tab commands closes
 * it, and requestWithCode uses it to ask before running a deferred host command. Repaint requests
 * reach the host only while this view is its current tab.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Browser view: keeps the page history, handles keys and pointer
 * input and paints the current page.
 */
public final class PageCanvas {

    /**
     * Gets every key and command first, through dispatchKey and processCommand, unless a request
     * dialog is waiting for an answer (requestState 1); setView also takes its menu as this view's
     * popup.
     */
    ViewState delegate = null;
    /**
     * Context menu chosen by showContextMenu from the host's menus; while active it takes pointer
     * taps before the main popup, but keys reach the main popup first in handleKeyInternal.
     */
    private TreeMenu subPopup = null;
    /**
     * Set by a press inside the page bar or inside the dialog; it makes drags scroll and stops
     * paintAnimated from stepping smooth scrolling while the finger is down.
     */
    private boolean pointerPressed = false;
    /**
     * Set when the press went to the popup or the context menu, so onPointerReleased ignores the
     * matching release instead of treating it as a page tap.
     */
    private boolean popupActive = false;
    private boolean subPopupActive = false;
    /**
     * Page shown by the modal dialog; showText resets the previous one before replacing it, and
     * paintDialog and the dialog branches of the pointer and key handlers read it.
     */
    private Page activeItem = null;
    /**
     * Pre-rendered frames for the slide between history entries; a non-null curFrame is what
     * isAnimating reports, and paintSlide drops both once the slide has moved a full screen width.
     */
    private Image curFrame = null;
    private Image nextFrame = null;
    /**
     * Slide direction (1 forward, -1 back) and the horizontal offset paintSlide advances by a
     * quarter screen width on each paint.
     */
    private byte slideDir = 0;
    private short slideOffset = 0;
    /**
     * Loading text drawn on the left of the status bar, built by setStatus and cleared when
     * loading ends.
     */
    String statusText = null;
    /**
     * History entries, oldest first: addPage appends and trims from index 0, so focusIndex points
     * into this Vector, or is -1 while nothing has been added.
     */
    Vector items;
    /**
     * Side cache of pages keyed by id; addItem keeps it at two entries at most, and removeItem
     * hands an entry back to the caller.
     */
    private Hashtable itemMap = new Hashtable();
    private int focusIndex = -1;
    /**
     * Main menu of this view, taken from the host or the delegate; getPopup prefers the focused
     * page listener's menu over it.
     */
    TreeMenu popup = null;
    /**
     * Current loader; setFetcher and dispose halt it, and setMode reads isActive on it, so it must
     * be set before loading mode is left.
     */
    PageFetcher fetcher = null;
    AppHost host = null;
    /**
     * Soft-key commands of this view; getLeftCommand and getRightCommand return them unless the
     * focused page has a listener and nothing is loading.
     */
    Command2 leftCommand = null;
    Command2 rightCommand = null;
    /**
     * Soft keys shown while the dialog is up, chosen by startPopup from the host's three tab
     * commands.
     */
    private Command2 leftLabel = null;
    private Command2 rightLabel = null;
    private String title = null;
    /**
     * Shared decode buffer of bufferSize chars, created on the first paintItemsArea call; every
     * decoder catches a failure with it and retries into a fresh array as long as the byte count.
     */
    private static char[] charBuffer = null;
    private static int bufferSize = 1024;
    /**
     * Push-button palette: entries 0, 5, 6 and 7 form the body gradient in paintPushButton, and
     * entries 1 to 4 colour the bevel edges there and in paintButton.
     */
    private static int[] buttonColors = {
            15462391, 7247559, 7247559, 16382457, 16382457,
            14542577, 12702439, 13885678
    };
    // Drop-down box colours
    private static int[] dropDownColors = {
            13486537, 3552822, 16777215, 8553090, 8553090
    };
    /**
     * Press position, compared with the release to tell taps from swipes and with drag events to
     * set dragged.
     */
    private int pressX = 0;
    private int pressY = 0;
    /**
     * Static, so every instance shares it; onPointerReleased treats a press held longer than 800
     * ms as a long press.
     */
    private static long lastPressTime = 0L;
    /**
     * Last pointer y seen, so each drag event scrolls only by the movement since the previous
     * event.
     */
    private int lastDragY = 0;
    /**
     * Thumb height from the last paintScrollbar call; onPointerDragged divides by the bar height
     * minus this value to turn thumb travel into content travel.
     */
    private int scrollbarOffset = 0;
    private boolean scrollbarDragging = false;
    /**
     * Set by key handling with arg 1 and by scrollbar drags; paintAnimated then lets the painted
     * offset lag by at most half a bar instead of a full bar, and clears it after every paint.
     */
    private boolean fastScroll = false;
    /**
     * Turns true once the pointer strays more than 20 px on either axis from the press point,
     * which rules out a long press on release.
     */
    private boolean dragged = false;
    /**
     * 1 while the modal dialog is shown: input, soft keys and painting go to activeItem until
     * commandDispatch handles a tab command and sets it back to 0.
     */
    public byte dialogMode = 0;
    /**
     * Host command replayed through host.dispatchCommand when the dialog is confirmed with
     * tabLeft.
     */
    private byte pendingKind = -1;
    private byte pendingCode = -1;
    private Object pendingData = null;
    /**
     * Alternative command, replayed instead of the pending one when the dialog is closed with
     * tabBack.
     */
    private byte pendingAltKind = -1;
    private byte pendingAltCode = -1;
    private Object pendingAltData = null;
    /**
     * 0 idle, 1 dialog waiting for an answer, 2 confirmed; with 2 the replayed command's own
     * request call passes through once and sets the state back to 0.
     */
    private byte requestState = 0;
    /**
     * View kind from the constructor: 0 is the main view with the host menu, and any positive kind
     * counts as both locked and secondary.
     */
    private byte kind = 0;
    /**
     * 0 idle, 1 loading; isLoading reads it and setMode switches it.
     */
    byte mode = 0;
    /**
     * Loaded and expected byte counts for the progress bar; totalBytes starts at 1 because
     * paintStatusBar divides by it.
     */
    private int byteCount = 0;
    private int totalBytes = 1;

    /**
     * Leaves host and items null, so this instance needs both set before any method that reads the
     * history or the host.
     */
    public PageCanvas() {
    }

    public PageCanvas(AppHost host) {
        this(host, (byte) 0);
    }

    /**
     * Kind 0 takes the host menu and Back on the left and returns at once; setCommands then
     * derives the right key. Kind 1 shows reload and quit, and other kinds start with no commands
     * at all.
     */
    public PageCanvas(AppHost host, byte kind) {
        this.host = host;
        this.kind = kind;
        this.items = new Vector();

        switch (kind) {
            case 0: {
                this.popup = host.menu;
                this.setCommands(host.cmdBack, null);
                return;
            }
            case 1: {
                this.setCommands(host.reloadCommand, host.quitCommand);
                break;
            }
            default:
                break;
        }
    }

    public final void addItem(Page item, String id) {
        // The cache is used only when RecordSettings.textEncoding is non-zero; otherwise the page
        // is simply not stored.
        if (RecordSettings.textEncoding == 0)
            return;
        // With two or more entries already cached, all of them are reset and dropped first, so
        // after the put the map holds at most two. A repeated id replaces its old page without
        // resetting it.
        if (this.itemMap.size() > 1)
            this.clearItemMap();
        this.itemMap.put(id, item);
    }

    public final Page removeItem(String primaryId, String fallbackId) {
        if (RecordSettings.textEncoding == 0)
            return null;

        String foundId = primaryId;
        // An exact id match is tried first and needs no scan.
        Page item = (Page) this.itemMap.get(primaryId);

        // Otherwise every cached page whose name equals fallbackId is checked; the loop never
        // stops early, so the last match in enumeration order wins and its key is the one removed.
        if (item == null && fallbackId != null) {
            Enumeration keys = this.itemMap.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Page candidate = (Page) this.itemMap.get(key);
                if (fallbackId.equals(candidate.name)) {
                    item = candidate;
                    foundId = key;
                }
            }
        }

        // The found page leaves the map without being reset; the caller owns it from here.
        if (item != null) {
            this.itemMap.remove(foundId);
            return item;
        }
        return null;
    }

    public final void setView(ViewState viewState) {
        // viewState must not be null, since its menu is read at once.
        this.delegate = viewState;
        this.popup = this.delegate.menu;
    }

    public final void setPopup(TreeMenu menu) {
        this.popup = menu;
    }

    public final TreeMenu getPopup() {
        // A page listener's menu wins over this view's popup, so the menu follows whichever page
        // is focused.
        Page current = resolveItem(this.getCurrentItem());
        if (current != null && current.hasListener())
            return current.listener.menu;
        return this.popup;
    }

    public final Command2 getLeftSoftKey() {
        // While the dialog is up the soft keys are the labels startPopup chose, not the page
        // commands.
        return this.dialogMode != 1 ? this.getLeftCommand() : this.leftLabel;
    }

    public final Command2 getRightSoftKey() {
        return this.dialogMode != 1 ? this.getRightCommand() : this.rightLabel;
    }

    public final Command2 getLeftCommand() {
        // The listener's keys are used only while mode is 0, so during loading the view's own
        // commands, such as dismissCommand set by setMode, stay visible.
        Page current = resolveItem(this.getCurrentItem());
        return (current != null && current.hasListener() && this.mode == 0)
                ? ((ViewState) current.listener).leftSoftKey
                : this.leftCommand;
    }

    public final Command2 getRightCommand() {
        Page current = resolveItem(this.getCurrentItem());
        return (current != null && current.hasListener() && this.mode == 0)
                ? current.listener.rightSoftKey
                : this.rightCommand;
    }

    /**
     * Stores progress for the progress bar and builds the status text. Codes 0 and 1 append the
     * loaded size in kilobytes, where the shift binds after the addition: progress 2047 gives
     * (2047 + 1) >> 10 = 2, shown as the message, 2 and K. Codes 2 and 3 show their message alone.
     */
    public final void setStatus(int progress, int total, byte statusCode) {
        this.byteCount = progress;
        this.totalBytes = total;
        String status = null;

        switch (statusCode) {
            case 0: status = WebClient.msgs[2]; break;
            case 1: status = WebClient.msgs[5]; break;
            case 2: status = WebClient.msgs[4]; this.statusText = status; break;
            case 3: status = WebClient.msgs[10]; this.statusText = status; break;
            default: break;
        }

        if (statusCode != 2 && statusCode != 3) {
            this.statusText = AppUtils.concat3(status, String.valueOf(progress + 1 >> 10), " K");
        }
    }

    public final void setMode(byte newMode) {
        // A repeated call with the current mode does nothing, so the counters are not reset in the
        // middle of a load.
        if (this.mode == newMode)
            return;

        if (newMode == 1) {
            this.mode = newMode;
            // Right key only: dismissCommand, which commandDispatch maps to dismissPopup.
            this.setCommands(null, this.host.dismissCommand);
            this.byteCount = 0;
            this.totalBytes = 1;
            return;
        }

        // Leaving the loading mode while the fetcher still runs counts as a cancel. The popup is closed
        // and the fetcher stopped.
        if (this.fetcher.isActive()) {
            this.dismissPopup();
            return;
        }

        this.mode = 0;
        this.statusText = null;
    }

    /**
     * Ends loading: restores Back on the left, opens the context menu again if it was active,
     * clears the mode and status text and halts the fetcher.
     */
    private void dismissPopup() {
        if (this.subPopup != null && this.subPopup.active == 1) {
            this.setCommands(this.host.cmdBack, null);
            this.subPopup.open(this);
        } else {
            this.setCommands(this.host.cmdBack, null);
        }
        this.mode = 0;
        this.statusText = null;
        // A null fetcher is skipped here, unlike the isActive call in setMode.
        if (this.fetcher != null)
            this.fetcher.halt();
    }

    public final void refreshCommands() {
        // Reapplying the current pair makes setCommands recompute the derived right key after the
        // focus, groups or history changed.
        this.setCommands(this.getLeftCommand(), this.getRightCommand());
    }

    public final void setCommands(Command2 left, Command2 right) {
        // Sets the soft keys, or passes them to the focused page's listener while nothing is
        // loading.
        Page current = resolveItem(this.getCurrentItem());

        // Delegate to the page's listener
        if (current != null && current.hasListener() && this.mode == 0) {
            current.listener.setCommands(left, right);
            return;
        }

        // On a type-8 page whose keys are currently empty on the left and cmdSave on the right,
        // the call is ignored, so that pair stays until commandDispatch closes the list page.
        if (current != null && current.pageType == 8
                && this.leftCommand == null && this.rightCommand != null
                && this.rightCommand == this.host.cmdSave)
            return;

        this.leftCommand = null;
        this.rightCommand = null;
        this.leftCommand = left;
        this.rightCommand = right;

        // On a main view with Back on the left, the right key becomes Page when the page has
        // several groups, Back when there is a previous history entry, and nothing otherwise.
        if ((this.rightCommand == null
                || this.rightCommand == this.host.backLabel
                || this.rightCommand == this.host.cmdStart
                || this.rightCommand == this.host.pageCommand)
                && this.kind == 0 && left == this.host.cmdBack) {
            // Uses the raw history entry, so the group list checked is that of the grouped page,
            // not of the page resolved from it.
            Page item = this.getCurrentItem();
            if (item != null && item.isReady()
                    && item.groups != null && item.groups.size() > 1) {
                this.rightCommand = this.host.pageCommand;
                return;
            }
            // findNextIndex(-1, true) is -1 on the first entry or when the previous one has flag
            // bit 1 set, so cmdStart appears only when move(-1) could succeed.
            if (this.findNextIndex((byte) -1, true) != -1) {
                this.rightCommand = this.host.cmdStart;
                return;
            }
            this.rightCommand = null;
        }
    }

    public final void setFetcher(PageFetcher newFetcher) {
        // The old fetcher is halted only when it is a different object, so setting the same one
        // again keeps it running; null is accepted and just detaches.
        if (this.fetcher != null && newFetcher != this.fetcher) {
            this.fetcher.halt();
        }
        this.fetcher = null;
        this.fetcher = newFetcher;
    }

    public final void addPage(Page page) {
        // Pages with a negative pageType are never added to the history.
        if (page.pageType < 0)
            return;

        int memLevel = AppUtils.detectMemoryLevel();
        // The history cap follows the memory level reported by AppUtils, one entry more than the
        // level; secondary views always use 3.
        int maxPages = memLevel + 1;

        if (this.isSecondary())
            maxPages = 3;

        // This is the number of oldest pages to drop so that the history, up to the focused page,
        // stays below maxPages once the new page is added. For example, memory level 2 gives 3
        // pages, so with 4 kept, 4 - 2 = 2 are removed.
        int removeCount = this.focusIndex + 1 - (maxPages - 1);
        // Entries after the focus are dropped first, so a new page replaces any forward history.
        int forwardCount = this.items.size() - this.focusIndex - 1;

        if (this.focusIndex != this.items.size() - 1) {
            // With action 4 and start 0, applyAction removes everything after the focus, which is
            // exactly forwardCount, so its backward pass removes nothing.
            this.applyAction((byte) 4, forwardCount, 0);
        }

        // Now the focus is the last entry, so this call's forward pass is empty and its backward
        // pass removes removeCount entries from index 0 and shifts focusIndex down by the same
        // amount. Example: cap 3 with two entries and focus 1 gives 2 - 2 = 0, so nothing goes and
        // the new page becomes the third entry; a zero or negative count returns at once.
        this.applyAction((byte) 4, removeCount, 0);
        this.items.addElement(page);
        // The new page becomes the focus; setFocusIndex first releases the images of the page
        // being left.
        this.setFocusIndex((byte) (this.items.size() - 1));
    }

    /**
     * Runs one action over history entries: 1 releases images, 2 drops raw image data, 3 resets an
     * entry once and marks it with pendingFlags bit 2 so move refetches it, and 4 resets and
     * removes. It works first on every entry after the focus, then from index 0 on what is left of
     * count, and returns how many entries it touched. Example with action 4 on 5 entries, focus 2,
     * count 10: count is capped at 4, entries 3 and 4 go, then 0 and 1, and focusIndex becomes 0
     * with only the focused page left.
     */
    public final int applyAction(byte action, int count, int startIndex) {
        int processed = 0;
        try {
            if (this.focusIndex == 0 && this.focusIndex == -1)
                return 0;

            int totalItems = this.items.size();
            // At most size - startIndex - 1 entries are processed, which is what keeps one entry
            // when all are asked for.
            int maxMovable = totalItems - startIndex - 1;

            if (count > maxMovable)
                count = maxMovable;
            // Removal with nothing to remove stops before frames are dropped or a GC runs; the
            // other actions go on even with a zero count.
            if (count <= 0 && action == 4)
                return 0;

            // With two or fewer entries, a count of 1 or less and no loading, actions 1 and 2
            // cover every entry, the focused one included.
            if (count <= 1 && totalItems <= 2
                    && !this.isLoading()
                    && (action == 1 || action == 2)) {
                return processed = this.applyRange(action, 0, totalItems, 0);
            }

            // The forward pass covers every entry after the focus, whatever count is.
            processed = this.applyRange(action, this.focusIndex + 1,
                    totalItems, 0);
            // The rest of count, if any, is taken from the oldest entries; a negative rest makes
            // the second applyRange loop run zero times.
            int backwardCount = count - processed;
            processed = this.applyRange(action, 0,
                    backwardCount, processed);

            // Removing entries before the focus shifts it down by the number removed, so it keeps
            // pointing at the same page.
            if (action == 4 && backwardCount > 0)
                this.focusIndex -= backwardCount;

            // The slide frames may show pages just released, so they are dropped and a GC is run
            // after each pass.
            this.curFrame = null;
            this.nextFrame = null;
            AppUtils.runGc();
            return processed;
        } catch (Throwable ignored) {
            return processed;
        }
    }

    /**
     * Applies the action to entries from..to-1 and returns total plus the number of non-null
     * entries seen, which lets applyAction chain its two passes into one count.
     */
    private int applyRange(byte action, int from, int to, int total) {
        for (int i = from; i < to; i++) {
            Page item = this.itemAt(i);
            if (item != null) {
                if (action == 1) {
                    item.releaseImages(false);
                } else if (action == 2) {
                    // Raw image data is cleared slot by slot, keeping the Vector's size; pages at
                    // priority 999 keep theirs.
                    if (AppUtils.getPriority(item) != 999 && item.rawImages != null) {
                        int limit = item.rawImages.size();
                        for (int j = 0; j < limit; j++) {
                            item.rawImages.setElementAt(null, j);
                        }
                    }
                } else if (action == 3) {
                    // Bit 2 marks a page already reset, so repeated action 3 passes leave it alone
                    // until move refetches it.
                    if (!AppUtils.hasBits(item.pendingFlags, 2)) {
                        item.reset(false);
                        item.pendingFlags |= 2;
                    }
                } else if (action == 4) {
                    item.reset(false);
                }
                total++;
            }
        }

        // Removal waits until the first loop is done so its indices stay valid; removing at from,
        // to - from times, deletes the whole range as later entries shift down.
        for (int i = from; i < to; i++) {
            if (action == 4) {
                this.items.removeElementAt(from);
            }
        }

        return total;
    }

    private Page itemAt(int index) {
        // Returns null for a null or empty history and, through the caught exception, for any
        // index out of range, -1 included.
        try {
            if (this.items == null || this.items.isEmpty())
                return null;
            return (Page) this.items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final void setItemAt(int index, Page page) {
        // The replaced page is not reset here.
        this.items.setElementAt(page, index);
    }

    public final void clearItemMap() {
        // Every cached page is reset before the map is emptied, so no page stays loaded through
        // it.
        if (this.itemMap == null || this.itemMap.isEmpty())
            return;

        Enumeration vals = this.itemMap.elements();
        while (vals.hasMoreElements()) {
            Page item = (Page) vals.nextElement();
            item.reset(false);
        }
        this.itemMap.clear();
    }

    public final void releaseAll() {
        // Releases images history-wide; with more than two entries or while loading, the focused
        // page keeps its images because applyAction's two passes skip it.
        this.applyAction((byte) 1, this.items.size(), 0);
    }

    public final void removeAll() {
        // Removes every entry but the focused one when focusIndex is a valid index; applyAction's
        // example traces this.
        this.applyAction((byte) 4, this.items.size(), 0);
    }

    public final boolean isAnimating() {
        // True from move until paintSlide ends the slide.
        return this.curFrame != null;
    }

    public final boolean hasPendingChange() {
        // True while smooth scrolling still has distance left between the painted and the target
        // offset.
        Page current = resolveItem(this.getCurrentItem());
        return current != null && current.drawOffset != current.scrollOffset;
    }

    /**
     * Draws one step of the slide: both frames side by side, then moves slideOffset by a quarter
     * screen width against slideDir and asks for another paint. Example, width 240 going forward:
     * offsets 0, -60, -120, -180 and -240 are drawn, and on the -240 paint the frames are released
     * and the page gets paintFlags bit 2 for a full repaint.
     */
    public final void paintSlide(TranslatedGraphics g) {
        if (this.curFrame == null)
            return;

        int drawX = this.slideOffset;
        int drawY = AppHost.barY;

        // Going back, the frames start one screen to the left, so the previous page moves in from
        // the left edge while the current one leaves to the right.
        if (this.slideDir == -1) {
            drawX = drawX - AppHost.screenWidth;
        }

        g.graphics.drawImage(this.curFrame, drawX, drawY, 20);
        g.graphics.drawImage(this.nextFrame, drawX + AppHost.screenWidth, drawY, 20);

        if (Math.abs(this.slideOffset) == AppHost.screenWidth) {
            this.nextFrame = null;
            this.curFrame = null;
            Page current = resolveItem(this.getCurrentItem());
            current.paintFlags |= 2;
        }

        this.slideOffset = (short) (this.slideOffset
                + (-((AppHost.screenWidth >> 2) * this.slideDir)));

        // The clamp keeps the offset at no more than one screen width in size, the value the
        // equality check above looks for to end the slide.
        if (Math.abs(this.slideOffset) > AppHost.screenWidth) {
            this.slideOffset = (short) (AppHost.screenWidth * this.slideDir);
        }

        this.invalidate();
    }

    /**
     * Renders a page into an off-screen image the size of the page bar: type 0 the focused page,
     * otherwise the neighbour in that direction, found without the blocked-page check. Returns
     * null when there is no such page.
     */
    private Image renderPage(byte type) {
        Page page = null;
        if (type == 0) {
            page = resolveItem(this.getCurrentItem());
        } else {
            int nextIndex = this.findNextIndex(type, false);
            page = resolveItem(this.itemAt(nextIndex));
        }

        if (page == null)
            return null;

        // Creating the image can throw OutOfMemoryError, which move catches to fall back to a move
        // without a slide.
        Image frame = Image.createImage(AppHost.screenWidth, AppHost.barHeight);
        TranslatedGraphics g = new TranslatedGraphics(frame.getGraphics());
        // The frame has its own origin, so content is shifted up by the page's drawOffset and the
        // scrollbar is drawn at top 0 rather than at barY.
        g.setOffset(0, -page.drawOffset);
        this.paintItems(g, page, true);
        this.paintScrollbar(g, page, 0);
        return frame;
    }

    public final boolean navigate(byte direction) {
        // Locked views (kind above 0) never change history entries through this entry point.
        if (this.isLocked())
            return false;
        return this.move(direction, true);
    }

    /**
     * Moves the history focus one step, optionally starting a slide, and returns false at either
     * end or when the target has flag bit 1 set.
     */
    public final boolean move(byte direction, boolean animate) {
        byte nextIndex = this.findNextIndex(direction, true);
        if (nextIndex == -1)
            return false;

        if (animate) {
            // Frames are only rendered when free memory is not low; otherwise memory is released
            // instead of allocating the two frame images.
            if (AppHost.isLowMemory(-1)) {
                this.host.ensureMemoryDefault();
            } else {
                try {
                    // Frames are always laid out left to right: forward renders the current page
                    // then the next, back renders the previous page then the current, which
                    // matches paintSlide's offsets.
                    byte curType = direction;
                    byte nextType = 0;
                    if (direction == 1) {
                        curType = 0;
                        nextType = 1;
                    } else if (direction == -1) {
                        curType = -1;
                        nextType = 0;
                    }

                    this.curFrame = null;
                    this.curFrame = this.renderPage(curType);
                    this.nextFrame = null;
                    this.nextFrame = this.renderPage(nextType);
                    this.slideOffset = 0;
                    this.slideDir = direction;
                    this.invalidate();
                } catch (OutOfMemoryError e) {
                    this.curFrame = null;
                    this.nextFrame = null;
                    this.host.ensureMemoryDefault();
                }
            }
        }

        // The target is looked up before the focus moves, because findMoveTarget works relative to
        // the current focusIndex.
        Page pendingPage = this.findMoveTarget(direction);
        this.setFocusIndex(nextIndex);
        this.requestRepaint(30);

        // A page marked by applyAction action 3 is fetched again; otherwise only the soft keys are
        // recomputed for the new page.
        if (pendingPage != null && AppUtils.hasBits(pendingPage.pendingFlags, 2)) {
            this.host.startFetch(pendingPage);
        } else {
            this.refreshCommands();
        }
        return true;
    }

    private void setFocusIndex(byte index) {
        // The page being left releases its images before the index changes.
        this.clearFocus();
        this.focusIndex = index;
    }

    final void clearFocus() {
        Page item = this.itemAt(this.focusIndex);
        if (item != null) {
            item.releaseImages(false);
        }
    }

    /**
     * Returns the neighbouring history index in direction (1 or -1), or -1 when there is no focus,
     * the focus is already at that end, the entry is missing, or skipBlocked is set and the entry
     * has flag bit 1. The result is a byte, so history indices must stay below 128.
     */
    private byte findNextIndex(byte direction, boolean skipBlocked) {
        int count = this.items.size();
        if (this.focusIndex == -1)
            return -1;
        if (this.focusIndex == 0 && direction == -1)
            return -1;
        if (this.focusIndex == count - 1 && direction == 1)
            return -1;

        int nextIndex = this.focusIndex + direction;
        if (nextIndex > count - 1)
            nextIndex = 0;
        if (nextIndex < 0)
            nextIndex = count - 1;

        Page nextItem = this.itemAt(nextIndex);
        if (nextItem != null) {
            if (skipBlocked && AppUtils.hasBits(nextItem.flags, 1))
                return -1;
            return (byte) nextIndex;
        }

        return -1;
    }

    /**
     * Compares by identity, not equals; -1 when the page is not in the history.
     */
    public final int indexOf(Page page) {
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            if (this.itemAt(i) == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets every history page, halts the fetcher and drops the references to the host, menus,
     * commands and collections; the object cannot be used afterwards, since items and host are
     * null.
     */
    public final void dispose() {
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            Page item = this.itemAt(i);
            if (item != null) {
                item = this.itemAt(i);
                item.reset(false);
            }
        }

        AppUtils.runGc();
        this.host = null;
        this.popup = null;
        this.subPopup = null;
        this.leftCommand = null;
        this.rightCommand = null;

        if (this.fetcher != null)
            this.fetcher.halt();
        this.fetcher = null;

        if (this.itemMap != null)
            this.itemMap.clear();
        this.itemMap = null;
        this.items = null;
        this.statusText = null;
        AppUtils.runGc();
    }

    public final Page getFocusedItem() {
        return resolveItem(this.getCurrentItem());
    }

    /**
     * Resolved page one step away in direction, or null at an end or on any error.
     */
    private Page findMoveTarget(byte direction) {
        Page resolved = null;
        try {
            resolved = this.itemAt(this.findNextIndex(direction, true));
            resolved = resolveItem(resolved);
            return resolved;
        } catch (Exception e) {
            return resolved;
        } catch (Throwable e) {
            return resolved;
        }
    }

    /**
     * The raw history entry at the focus, before group resolution; null when the history is empty
     * or focusIndex is -1.
     */
    public final Page getCurrentItem() {
        try {
            return this.itemAt(this.focusIndex);
        } catch (Exception e) {
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    public final Page getResolvedItem() {
        return resolveItem(this.getCurrentItem());
    }

    // A grouped page shows the page of its selected group
    private static Page resolveItem(Page page) {
        // Only layoutMode exactly 1 resolves; other values, even with groups, show the grouped
        // page itself. Each group entry is an Object[] whose element 1 is the icon drawn in the
        // side strip and element 2 the page shown.
        if (page != null && page.groups != null
                && !page.groups.isEmpty()
                && page.layoutMode == 1) {
            byte idx = page.groupIndex;
            // An out-of-range groupIndex falls back to the first group rather than failing.
            if (idx < 0 || idx >= page.groups.size())
                idx = 0;
            Object[] entry = (Object[]) page.groups.elementAt(idx);
            return (Page) entry[2];
        }
        return page;
    }

    /**
     * Handles a press in priority order: the dialog, the context menu, the popup, the host's own
     * pointer handling, then the scrollbar or the page. It first resets the per-gesture state so
     * the matching release and drags judge only this gesture.
     */
    public final void onPointerPressed(int x, int y) {
        lastPressTime = System.currentTimeMillis();
        dragged = false;
        pressX = x;
        pressY = y;
        lastDragY = y;
        scrollbarDragging = false;
        pointerPressed = false;
        popupActive = false;
        subPopupActive = false;

        // With the dialog up, a press only arms drag-scrolling, and only when it lands inside the
        // dialog; everything else waits for the release.
        if (dialogMode == 1) {
            if (AppUtils.isInsideRect(x, y,
                    AppHost.popupX, AppHost.popupY,
                    AppHost.popupWidth, AppHost.popupHeight)) {
                pointerPressed = true;
            }
            return;
        }

        if (subPopup != null && subPopup.active == 1) {
            // The context menu consumes the press; subPopupActive tells the release to ignore it.
            subPopupActive = true;
            subPopup.handleTap(x, y);
            if (subPopup == null)
                return;
            requestRepaint(30);
            return;
        }

        TreeMenu menu = getPopup();
        if (menu != null && menu.active == 1) {
            popupActive = true;
            menu.handleTap(x, y);
            if (menu == null)
                return;
            requestRepaint(30);
            return;
        }

        // The host sees the press before the page; a true result means it was consumed.
        if (host.handlePointer(x, y, 0))
            return;

        if (y > AppHost.barY && y < AppHost.barY + AppHost.barHeight) {
            // Presses right of the page width hit the scrollbar, whose geometry here matches
            // paintScrollbarBody. Example: bar 200, content 800, drawOffset 300: thumb 200 * 200 /
            // 800 = 50 and offset 300 * 150 / 600 = 75, so y up to barY + 75 pages up, from barY +
            // 125 pages down, and in between starts a thumb drag.
            if (x > AppHost.viewWidth) {
                Page item = getFocusedItem();
                // Nothing happens on pages that fit the bar or when the host's scrollbar width is
                // 0.
                if (item.contentHeight > AppHost.barHeight && host.scrollWidth > 0) {
                    int trackTop = AppHost.barY;
                    int trackHeight = AppHost.barHeight;
                    int thumbHeight = trackHeight * trackHeight / item.contentHeight;
                    if (thumbHeight < 10)
                        thumbHeight = 10;
                    int thumbOffset = item.drawOffset * (trackHeight - thumbHeight)
                            / (item.contentHeight - AppHost.barHeight);

                    if (y <= trackTop + thumbOffset) {
                        scrollItemBy(2, item);
                    } else if (y >= trackTop + thumbOffset + thumbHeight) {
                        scrollItemBy(5, item);
                    } else if (y >= trackTop + thumbOffset
                            && y < trackTop + thumbOffset + thumbHeight) {
                        scrollbarDragging = true;
                    }
                }
                return;
            }

            Page current = getFocusedItem();
            int localY = y;
            int localX = x;

            if (current != null) {
                // On pages with layoutMode bit 4 the strip left of sideWidth is not page content,
                // so presses there hit no item.
                if (!AppUtils.hasBits(current.layoutMode, 4)
                        || localX >= AppHost.sideWidth) {
                    if (current.origin != null)
                        localX -= current.origin[0];

                    // Screen y becomes page y by removing the bar top and adding the painted
                    // scroll offset.
                    int hitIdx = hitTestItem(current, localX,
                            localY - AppHost.barY + current.drawOffset);
                    // Focus follows the press at once so the highlight shows before release; a
                    // non-focusable hit clears it and a miss leaves it as it was.
                    if (hitIdx != -1) {
                        if (AppUtils.isFocusable(current.itemTypes[hitIdx],
                                current.itemSubtypes[hitIdx])) {
                            if (current.focusIndex != hitIdx)
                                current.focusIndex = (short) hitIdx;
                        } else {
                            current.focusIndex = -1;
                        }
                        invalidate();
                    }
                }
            }
            // Any press inside the bar, even one that hits no item, arms drag-scrolling.
            pointerPressed = true;
        }
    }

    /**
     * Finishes a gesture: dialog taps, horizontal swipes, tab selection above the bar, group icons
     * and item clicks inside the bar, and soft-key taps below the body top.
     */
    public final void onPointerReleased(int x, int y) {
        pointerPressed = false;

        if (dialogMode == 1) {
            if (AppUtils.isInsideRect(x, y,
                    AppHost.popupX, AppHost.popupY,
                    AppHost.popupWidth, AppHost.popupHeight)) {
                int localX = x;
                int localY = y;
                // Dialog page coordinates are relative to its origin and shifted by its own
                // scrollOffset, the offset paintDialog paints it at.
                if (activeItem.origin != null) {
                    localX -= activeItem.origin[0];
                    localY -= activeItem.origin[1] - activeItem.scrollOffset;
                }
                handleClick(activeItem, localX, localY, false);
            }
            // The soft-key row still reacts while the dialog is up, which is how its tab commands
            // are tapped.
            if (y > AppHost.bodyTop)
                handleSoftKeyTap(x, y);
            dragged = false;
            requestRepaint(30);
            return;
        }

        // The press already went to a menu, so this release belongs to it.
        if (popupActive || subPopupActive)
            return;

        int dx = x - pressX;
        int dy = Math.abs(y - pressY);
        // A rightward swipe sends key 55 and a leftward one key 57, which handleKeyInternal maps
        // to host actions 12 and 11.
        byte swipeDir = (byte) (dx > 0 ? 55 : 57);

        // A swipe needs horizontal travel above a sixteenth of the screen width and at most 40 px
        // of vertical drift. Example: on a 240 px screen the limit is 15 px, so moving 20 px right
        // and 10 px down counts.
        if (Math.abs(dx) > (AppHost.screenWidth >> 4) && dy <= 40) {
            if (host.handlePointer(x, y, 2))
                return;
            dispatchKey(swipeDir, 0);
            return;
        }

        // A release that is neither a swipe nor near the press point ends a drag and does nothing
        // more.
        if (!AppUtils.isNear(x, y, pressX, pressY))
            return;

        if (y < AppHost.barY) {
            if (host.handlePointer(x, y, 2))
                return;
            // Taps between the tab bar and the page bar select a tab, but only when the host has
            // no active view.
            if (y > AppHost.tabBarHeight && host.activeView == null) {
                host.selectTabAt(x);
            }
        } else if (y > AppHost.barY && y < AppHost.barY + AppHost.barHeight) {
            if (host.handlePointer(x, y, 2))
                return;
            if (x <= AppHost.viewWidth) {
                if (y >= AppHost.barY && y <= AppHost.barY + AppHost.barHeight
                        && x <= AppHost.screenWidth - host.scrollWidth) {

                    Page current = getFocusedItem();
                    Page item = getCurrentItem();

                    if (current != null) {
                        // With layoutMode bit 1 on the raw entry, the strip left of sideWidth
                        // lists group icons; taps there are ignored while loading.
                        if (AppUtils.hasBits(item.layoutMode, 1)
                                && x < AppHost.sideWidth) {
                            // Tap on the group icon strip
                            if (!isLoading()) {
                                byte panelWidth = AppHost.sideWidth;
                                int panelHeight = AppHost.barHeight;
                                int topY = AppHost.barY;
                                // Icons are laid out as in paintAnimated's strip: from 2 px below
                                // the top, each followed by 4 px. Example: 16 px icons sit at topY
                                // + 2 and topY + 22, so a tap at topY + 25 selects the second
                                // group.
                                int groupY = topY + 2;

                                if (item.groups != null) {
                                    int groupCount = item.groups.size();
                                    for (int gi = 0;
                                         gi < groupCount && groupY <= topY + panelHeight;
                                         gi++) {
                                        Object[] group = (Object[]) item.groups.elementAt(gi);
                                        if (group[1] != null) {
                                            Image groupIcon = (Image) group[1];
                                            if (groupIcon != null) {
                                                int iconH = groupIcon.getHeight();
                                                if (AppUtils.isInsideRect(x, y,
                                                        0, groupY, panelWidth, iconH)) {
                                                    setSelection(item, gi);
                                                    requestRepaint(30);
                                                    break;
                                                }
                                                groupY += 2 + iconH + 2;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            int adjX = x;
                            int adjY = y;
                            if (current.origin != null) {
                                adjX -= current.origin[0];
                                adjY -= current.origin[1];
                            }
                            // Converted like the press: page origin removed, then screen y turned
                            // into page y through barY and drawOffset.
                            adjY = adjY - AppHost.barY + current.drawOffset;

                            long timeDiff = System.currentTimeMillis() - lastPressTime;
                            // A press held over 800 ms without dragging counts as long:
                            // handleClick then focuses without activating, and host action 102
                            // runs after it.
                            boolean longPress = timeDiff > 800L && !dragged;
                            handleClick(current, adjX, adjY, longPress);

                            if (longPress) {
                                host.doAction((byte) 102);
                            }
                            invalidate();
                        }
                    }
                }
            }
        } else if (y > AppHost.bodyTop) {
            // Taps below the body top go to the soft-key labels.
            handleSoftKeyTap(x, y);
        }

        dragged = false;
    }

    /**
     * Scrolls during a drag: the dialog page, the page through its scrollbar thumb, or the page
     * itself, always by the movement since the previous event.
     */
    public final void onPointerDragged(int x, int y) {
        if (dialogMode == 1) {
            if (pointerPressed) {
                // Moving the finger up scrolls the dialog content up, so the offset grows.
                int dy = y - lastDragY;
                boolean up = dy < 0;
                dy = Math.abs(dy);
                scrollBy(activeItem, dy * (up ? 1 : -1));
            }
            lastDragY = y;
            requestRepaint(30);
            return;
        }

        dragged = dragged || Math.abs(x - pressX) > 20
                || Math.abs(y - pressY) > 20;

        Page current = getFocusedItem();

        // Thumb travel is scaled to content travel through the free track length. Example: bar
        // 200, thumb 50, content 800: a 10 px drag moves 10 * 600 / 150 = 40 px.
        if (scrollbarDragging) {
            int dy = y - lastDragY;
            if (dy == 0)
                return;
            // A page that fits the bar has no thumb to drag.
            if (current.contentHeight <= AppHost.barHeight)
                return;

            boolean down = dy > 0;
            dy = Math.abs(dy);

            int scrollTrack = AppHost.barHeight - scrollbarOffset;
            int scrollStep = dy * (current.contentHeight - AppHost.barHeight) / scrollTrack;
            scrollBy(current, scrollStep * (down ? 1 : -1));
            // fastScroll lets paintAnimated follow thumb drags with at most half a bar of lag.
            fastScroll = true;
        } else if (pointerPressed) {
            // Dragging the page itself moves content with the finger, so moving down lowers the
            // offset.
            int dy = y - lastDragY;
            boolean down = dy < 0;
            dy = Math.abs(dy);
            scrollBy(current, dy * (down ? 1 : -1));
        }

        invalidate();
        lastDragY = y;
    }

    public final boolean isLoading() {
        return this.mode == 1;
    }

    /**
     * A first tap on a focusable item focuses it; a tap on the item already focused activates it
     * as key 8, except for a long press or on the page named ext:dws. A tap on anything else
     * clears focus and prevFocus.
     */
    private final void handleClick(Page page, int localX, int localY, boolean longPress) {
        int hitIdx = this.hitTestItem(page, localX, localY);
        if (hitIdx != -1) {
            if (AppUtils.isFocusable(page.itemTypes[hitIdx], page.itemSubtypes[hitIdx])) {
                if (page.focusIndex != hitIdx) {
                    page.focusIndex = (short) hitIdx;
                    return;
                }
                if (!longPress && !"ext:dws".equals(page.name)) {
                    this.dispatchKey(8, 0);
                    return;
                }
            } else {
                page.focusIndex = -1;
                page.prevFocus = -1;
            }
            return;
        }
        page.focusIndex = -1;
        page.prevFocus = -1;
    }

    /**
     * Returns the index of the item under page point (x, y), searching only the items
     * getVisibleRange reports, or -1. Items with positive width and height are plain rectangles.
     */
    private final int hitTestItem(Page page, int x, int y) {
        if (y > page.contentHeight)
            return -1;

        short[] range = this.getVisibleRange(page);
        short first = range[2];
        short last = range[3];

        for (int i = first; i <= last; i++) {
            short absX = page.itemX[i];
            int relY = page.itemY[i];
            short w = page.itemWidth[i];
            int h = page.itemHeight[i];

            if (w > 0 && h > 0) {
                if (AppUtils.isInsideRect(x, y, absX, relY, w, h))
                    return i;
            } else {
                // A wrapped text item stores negated values: the start x and top of its first
                // line, the end x and the top of its last line. A hit is any middle line at full
                // width, the first line right of its start, or the last line left of its end.
                // Example with start 50, top 100, end 80, last top 140, 20 px lines: (10, 120)
                // hits a middle line, (30, 105) misses, (70, 150) hits.
                int lineH = page.font.getHeight();
                int startX = -absX;
                int top = -relY;
                int endX = -w;
                int lastLineTop = -h;

                // Negative bounds mark text wrapped over several lines
                if (y <= lastLineTop + lineH && y >= top) {
                    if (y >= top + lineH && y <= lastLineTop) {
                        return i;
                    }
                    if (y >= top && y <= top + lineH
                            && x >= startX) {
                        return i;
                    }
                    if (y >= lastLineTop && y <= lastLineTop + lineH
                            && x <= endX) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Maps a tap in the soft-key row to key -7 (right) or -6 (left). The right key reacts only
     * within its label width plus 2 px of the right edge, the left key only within its label width
     * plus 2 px of the left edge.
     */
    private void handleSoftKeyTap(int x, int y) {
        if (y < AppHost.bodyTop)
            return;

        if (x > AppHost.screenWidth >> 1) {
            Command2 cmd = this.getRightSoftKey();
            if (cmd != null) {
                int width = this.host.font.stringWidth(cmd.getLabel());
                if (x > AppHost.screenWidth - width - 2) {
                    this.dispatchKey(-7, 0);
                }
            }
            return;
        }
        Command2 cmd = this.getLeftSoftKey();
        if (cmd != null && x < this.host.font.stringWidth(cmd.getLabel()) + 2) {
            this.dispatchKey(-6, 0);
        }
    }

    public final void fireCommand(int type) {
        // Runs a command key as if it had been pressed, with arg 0.
        dispatchKey(type, 0);
    }

    /**
     * Routes a key to the delegate view first, then to the focused page's listener, then to this
     * view. While a request dialog waits (requestState 1) both are bypassed so the dialog gets the
     * key.
     */
    public final void dispatchKey(int type, int arg) {
        Page page = getFocusedItem();

        if (delegate != null && requestState != 1) {
            delegate.handleKey(type);
            return;
        }
        if (page != null && page.hasListener() && requestState != 1) {
            page.listener.handleKey(type);
            return;
        }
        handleKeyInternal(type, arg);
    }

    /**
     * Handles the key here directly, without the delegate and listener routing of dispatchKey.
     */
    public final void handleKey(int type) {
        handleKeyInternal(type, 0);
    }

    /**
     * Default key handling. arg 1 sets fastScroll and makes moveFocus choose its target by
     * position. Menus take keys first, the dialog then lets only a few keys through, and the
     * switch maps the rest to host actions and page edits.
     */
    private void handleKeyInternal(int type, int arg) {
        if (arg == 1) {
            fastScroll = true;
        }

        // In dialog mode every key action applies to the dialog page.
        Page page = (dialogMode == 1) ? activeItem : getFocusedItem();

        TreeMenu menu = getPopup();
        if (menu != null && menu.active == 1) {
            // An open main menu takes every key, so nothing below runs.
            menu.handleCommand(type);
            if (menu == null)
                return;
            return;
        }

        if (subPopup != null && subPopup.active == 1) {
            subPopup.handleCommand(type);
            if (subPopup == null)
                return;
            // A context menu that closed itself is forgotten, so the next key reaches the page.
            if (subPopup.active == 0)
                subPopup = null;
            return;
        }

        // While the dialog is up only keys 1, 2, 5, 6 and 8 and the two soft keys get through.
        if (dialogMode == 1 && type != 1 && type != 6 && type != 2 && type != 5
                && type != -6 && type != -7 && type != 8) {
            return;
        }

        switch (type) {
            // Codes -1001 down to -1020 are shortcuts for host actions; those guarded by
            // canActivate break out and do nothing when the view is locked or loading, a dialog is
            // up, or the page has flag bit 4.
            case -1020:
                host.doAction((byte) 61);
                host.refresh();
                break;
            case -1019:
                host.doAction((byte) 37);
                return;
            case -1018:
                host.doAction((byte) 53);
                return;
            case -1017:
                host.doAction((byte) 45);
                return;
            case -1016:
                host.doAction((byte) 34);
                return;
            case -1015:
                host.doAction((byte) 33);
                return;
            case -1014:
                // This shortcut acts only when the left key is Back or the delegate's menu
                // command, and then runs that command like a soft-key press.
                if (leftCommand != host.cmdBack
                        && (delegate == null
                        || leftCommand != delegate.menuCommand)) {
                    break;
                }
                processCommand(leftCommand);
                return;
            case -1013:
                host.doAction((byte) -100);
                return;
            case -1012:
                if (canActivate(false)) {
                    host.toggleFullScreen();
                    return;
                }
                break;
            case -1011:
                if (canActivate(false)) {
                    host.toggleImages();
                    return;
                }
                break;
            case -1010:
                jumpToEnd(page);
                host.refresh();
                return;
            case -1009:
                if (canActivate(false)) {
                    host.doAction((byte) 30);
                    return;
                }
                break;
            case -1008:
                if (canActivate(false)) {
                    host.doAction((byte) 44);
                    return;
                }
                break;
            case -1007:
                host.doAction((byte) 24);
                return;
            case -1006:
                if (canActivate(false)) {
                    host.doAction((byte) 5);
                    return;
                }
                break;
            case -1005:
                if (canActivate(false)) {
                    host.doAction((byte) 13);
                    return;
                }
                break;
            case -1004:
                host.doAction((byte) 22);
                return;
            case -1003:
                if (canActivate(false)) {
                    host.doAction((byte) 4);
                    return;
                }
                break;
            case -1002:
                if (canActivate(false)) {
                    host.doAction((byte) 28);
                    return;
                }
                break;
            case -1001:
                if (canActivate(false)) {
                    host.doAction((byte) 2);
                    return;
                }
                break;
            case -7:
                processCommand(this.getRightSoftKey());
                return;
            case -6:
                processCommand(this.getLeftSoftKey());
                return;
            case 1:
            case 6: {
                // Key 1 moves focus up and key 6 down.
                moveFocus(page, type == 1 ? -1 : 1, arg);
                invalidate();
                return;
            }
            case 2:
            case 5: {
                // Pages with submitType -9 move sideways instead: each press shifts the origin by
                // an eighth of the view width, and origin is created on first use. Example: view
                // width 240 gives 30 px, and key 2 adds 30 to origin[0].
                if (page.submitType == -9) {
                    int shift = (AppHost.viewWidth >> 3)
                            * (type == 2 ? -1 : 1);
                    if (page.origin == null)
                        page.origin = new short[2];
                    page.origin[0] -= shift;
                    invalidate();
                    return;
                }
                scrollItemBy(type, page);
                return;
            }
            case 8: {
                // Selection only acts when the focused item is at least partly on screen.
                short fi = page.focusIndex;
                if (hasVisibleSelection(page)) {
                    byte itemType = page.itemTypes[fi];
                    byte subtype = page.itemSubtypes[fi];
                    switch (itemType) {
                        case 4: {
                            // Element 0 of the link data is the target and element 1 the method
                            // byte, both passed on to navigateTo.
                            Object[] label = readFocusedLink(page);
                            String url = (String) label[0];
                            byte method = ((Byte) label[1]).byteValue();
                            // Visited links get their colour rewritten in the page bytes.
                            // writeTextColor stores it 4 bytes into the item data.
                            if (subtype == 0)
                                writeTextColor(page, page.focusIndex, 13639824);
                            host.navigateTo(url, null, method);
                            break;
                        }
                        case 12:
                            switch (subtype) {
                                case -121:
                                    host.openFileList();
                                    break;
                                case -120:
                                    openBuiltinBox(page);
                                    break;
                                case 0:
                                case 1:
                                case 18:
                                    openTextBox(page);
                                    break;
                                case 2: {
                                    short ci = page.itemRefs[page.focusIndex];
                                    // A checkbox flips its state and, when it submits on select,
                                    // sends the form; only its own rectangle is repainted,
                                    // converted from page y to screen y.
                                    Choice checkbox = (Choice) page.controls.elementAt(ci);
                                    checkbox.checked = !checkbox.checked;
                                    short selIdx = page.focusIndex;
                                    if (checkbox.submitOnSelect) {
                                        // Form submission goes through navigateTo with the page
                                        // and its pageType instead of a link target.
                                        host.navigateTo(null, page, page.pageType);
                                    }
                                    repaintArea(page.itemX[selIdx],
                                            page.itemY[selIdx] - page.drawOffset + AppHost.barY,
                                            page.itemWidth[selIdx], page.itemHeight[selIdx]);
                                    break;
                                }
                                case 3: {
                                    short ci = page.itemRefs[page.focusIndex];
                                    Choice radio = (Choice) page.controls.elementAt(ci);
                                    // Choosing a radio button clears every other radio of the same
                                    // form index with an equal name; choosing one that is already
                                    // on does nothing.
                                    if (!radio.checked) {
                                        radio.checked = true;
                                        int total = page.controls.size();
                                        for (int ri = 0; ri < total; ri++) {
                                            Choice other = (Choice) page.controls.elementAt(ri);
                                            if (other.type == 12
                                                    && other.kind == 3
                                                    && ri != ci
                                                    && other.index == radio.index
                                                    && AppUtils.bytesEqual(radio.name,
                                                    other.name)) {
                                                other.checked = false;
                                            }
                                        }
                                        if (radio.submitOnSelect) {
                                            host.navigateTo(null, page, page.pageType);
                                        }
                                        invalidate();
                                    }
                                    break;
                                }
                                case 4:
                                case 5:
                                case 8:
                                case 9: {
                                    // Subtypes 4, 8 and 9 submit the form of the focused control,
                                    // and subtype 5 restores the field defaults of its group.
                                    byte sub = page.itemSubtypes[page.focusIndex];
                                    if (sub != 4 && sub != 28 && sub != 9 && sub != 8) {
                                        if (sub == 5) {
                                            resetGroup(page);
                                            requestRepaint(30);
                                        }
                                        break;
                                    }
                                    short ci = page.itemRefs[page.focusIndex];
                                    page.controls.elementAt(ci);
                                    host.navigateTo(null, page, page.pageType);
                                    break;
                                }
                                case 6:
                                    host.openFileListFromHistory();
                                    break;
                                case 14: {
                                    short ci = page.itemRefs[page.focusIndex];
                                    Choice select = (Choice) page.controls.elementAt(ci);
                                    // flags[0] == 1 marks a multiple select. The list gets one row
                                    // per option label, element 0 of each option, and the host, as
                                    // command listener, takes the close and cancel answers.
                                    boolean multiple = select.flags[0] == 1;
                                    List sub;

                                    if (multiple) {
                                        sub = new ChoiceList(host, null, null, 2);
                                    } else {
                                        sub = new ChoiceList(host, null, null, 3);
                                    }

                                    sub.addCommand(host.closeCommand);
                                    sub.addCommand(host.cancelCommand);
                                    sub.setCommandListener(host);

                                    Vector opts = select.options;
                                    int optCount = opts.size();
                                    for (int oi = 0; oi < optCount; oi++) {
                                        Object[] opt = (Object[]) opts.elementAt(oi);
                                        sub.append((String) opt[0], null);
                                    }

                                    // A single select keeps the chosen option index in
                                    // selected[0], preselected only when in range; a multiple
                                    // select keeps a 0/1 flag per option.
                                    if (!multiple) {
                                        if (select.selected[0] >= 0
                                                && select.selected[0] < optCount) {
                                            sub.setSelectedIndex(select.selected[0], true);
                                        }
                                    } else {
                                        for (int si = 0; si < select.selected.length; si++) {
                                            if (select.selected[si] == 1) {
                                                sub.setSelectedIndex(si, true);
                                            }
                                        }
                                    }
                                    // The list replaces this screen on the display until the host
                                    // takes it down.
                                    host.display.setCurrent(sub);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 44:
                            toggleExpand(page);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // Number-key shortcuts: 42, 48, 55 and 57 need canActivate, 51 needs an unlocked view,
            // and 49 always runs action 102; 55 and 57 check the raw history entry rather than the
            // resolved page.
            case 42:
                if (canActivate(false)) {
                    host.doAction((byte) 14);
                    return;
                }
                break;
            case 48:
                if (canActivate(false)) {
                    host.doAction((byte) 1);
                    invalidate();
                    host.serviceRepaints();
                    return;
                }
                break;
            case 49:
                host.doAction((byte) 102);
                return;
            case 51:
                if (!isLocked()) {
                    host.doAction((byte) 21);
                    return;
                }
                break;
            case 55:
                if (canActivate(true)) {
                    host.doAction((byte) 12);
                    return;
                }
                break;
            case 57:
                if (canActivate(true)) {
                    host.doAction((byte) 11);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a soft-key command the way dispatchKey routes keys, except that in dialog mode it
     * goes straight to commandDispatch so the tab commands can close the dialog. A null command
     * does nothing.
     */
    public final void processCommand(Command2 cmd) {
        if (cmd == null)
            return;
        Page current = getFocusedItem();

        if (delegate != null && requestState != 1 && dialogMode != 1) {
            delegate.onCommand(cmd);
            return;
        }
        if (current != null && current.hasListener()
                && requestState != 1 && dialogMode != 1) {
            current.listener.onCommand(cmd);
            return;
        }
        commandDispatch(cmd);
    }

    /**
     * Carries out a command. The three tab commands answer the dialog; everything else is a view
     * command, and unknown ones with an id other than -1 or -128 become host actions with that id.
     */
    public final void commandDispatch(Command2 cmd) {
        TreeMenu menu = getPopup();
        if (cmd != host.tabLeft && cmd != host.tabRight && cmd != host.tabBack) {
            // Back opens the view's menu when there is one and puts bookmarkLabel on the right
            // while it is open.
            if (menu != null && cmd == host.cmdBack) {
                menu.open(this);
                setCommands(host.cmdBack, host.bookmarkLabel);
            } else if (cmd == host.cmdStart) {
                host.doAction((byte) 12);
                setCommands(host.cmdBack, null);
            } else if (cmd == host.quitCommand) {
                // Quit and reload set host.active and refresh the host; reload also sends command
                // 100 with the focused page and sets the title from settingLabels[25].
                host.active = true;
                host.refresh();
            } else if (cmd == host.dismissCommand) {
                dismissPopup();
            } else if (cmd == host.reloadCommand) {
                host.active = true;
                host.dispatchCommand((byte) 100, (byte) -128, getFocusedItem());
                host.setTitle(WebClient.settingLabels[25]);
                host.refresh();
            } else if (cmd == host.pageCommand) {
                Page current = getCurrentItem();
                if (current != null && current.isReady() && current.groups != null) {
                    int groupCount = current.groups.size();
                    // pageCommand steps to the next group and wraps: with 3 groups at index 2, (2
                    // + 4) % 3 = 0.
                    setSelection(current,
                            (byte) ((byte) (current.groupIndex + (groupCount + 1)) % groupCount));
                    requestRepaint(30);
                }
            } else if (cmd == host.cmdSave) {
                // Save and Cancel close the host's list page with 1 or 2.
                host.closeListPage(1);
            } else if (cmd == host.cmdCancel) {
                host.closeListPage(2);
            } else if (cmd == host.backCommand3) {
                host.dispatchCommand((byte) -126, (byte) 6, null);
            } else if (cmd.id != -1 && cmd.id != -128) {
                host.doAction((byte) cmd.id);
            }
            requestRepaint(30);
            return;
        }

        // tabLeft confirms: requestState 2 lets the replayed command's own request pass once.
        // tabBack replays the alternative command and tabRight only cancels; all three close the
        // dialog and clear the pending command.
        if (cmd == host.tabLeft) {
            requestState = 2;
            host.dispatchCommand(pendingKind, pendingCode, pendingData);
        } else if (cmd == host.tabRight) {
            requestState = 0;
        } else if (cmd == host.tabBack) {
            requestState = 0;
            host.dispatchCommand(pendingAltKind, pendingAltCode, pendingAltData);
        }
        dialogMode = 0;
        pendingKind = -1;
        pendingCode = -1;
        pendingData = null;
        requestRepaint(30);
    }

    public final void selectFirstGroup() {
        // Selects the first group of the raw entry and refreshes the host.
        setSelection(getCurrentItem(), 0);
        host.refresh();
    }

    /**
     * Stores the group index on page, then, if the focused page resolved afterwards has a
     * non-empty group list, navigates to the t:slp: address built from its first name, and
     * recomputes the soft keys. The focused entry must not be null here.
     */
    public final void setSelection(Page page, int index) {
        if (page == null)
            return;
        page.groupIndex = (byte) index;
        Page current = resolveItem(this.getCurrentItem());
        current = current == null ? resolveItem(this.getCurrentItem()) : current;
        if (current.group != null && current.group.size() != 0) {
            String groupName = (String) current.group.elementAt(0);
            this.host.navigateTo(this, new StringBuffer().append("t:slp:").append(groupName).toString(), null, 0, current);
        }
        this.refreshCommands();
    }

    public final boolean request(byte kind, byte code, Object data) {
        // A request with no alternative command.
        return this.requestWithCode(kind, code, data, (byte) -1, (byte) -1, null);
    }

    /**
     * Asks before running a host command. When idle it stores the command and an optional
     * alternative, shows the matching message dialog and returns true. After confirmation
     * commandDispatch replays the command with requestState 2, so the repeated request sets the
     * state back to 0 and returns false, letting the caller go ahead.
     */
    public final boolean requestWithCode(byte kind, byte code, Object data, byte altKind, byte altCode, Object altData) {
        boolean shown = false;
        if (this.requestState == 0) {
            this.pendingKind = kind;
            this.pendingCode = code;
            this.pendingData = data;
            this.pendingAltKind = altKind;
            this.pendingAltCode = altCode;
            this.pendingAltData = altData;
        }
        int pageType = 0;
        // A non-negative altKind asks for dialog type 2, which puts tabBack on the right for the
        // alternative; kind -110 uses dialog type 0 and page type -110.
        if (altKind >= 0) {
            pageType = 2;
        }
        int popupType = pageType;
        if (kind == -110) {
            pageType = -110;
            popupType = 0;
        }
        if (this.requestState == 0) {
            shown = true;
            this.requestState = 1;
            String[] lines = null;
            // The message depends on kind and, for kind -120, on code; kind -120 with an unlisted
            // code leaves lines null, as kind -110 does, and other unlisted kinds get
            // miscLabels[49].
            switch (kind) {
                case -127:
                    lines = new String[]{WebClient.miscLabels[30]};
                    break;
                case -120:
                    switch (code) {
                        case 4:
                            lines = new String[]{WebClient.bookmarkStrings[28]};
                            break;
                        case 12:
                            lines = new String[]{WebClient.bookmarkStrings[25]};
                            break;
                        default:
                            break;
                    }
                    break;
                case -110:
                    break;
                case 49:
                    lines = new String[]{WebClient.miscLabels[73]};
                    break;
                case 60:
                    lines = new String[]{WebClient.miscLabels[18]};
                    break;
                default:
                    lines = new String[]{WebClient.miscLabels[49]};
                    break;
            }
            this.showText(lines, popupType, pageType);
        } else if (this.requestState == 2) {
            this.requestState = 0;
        }
        return shown;
    }

    /**
     * Shows a one-line message dialog with only the right tab command (type 1). messageType is
     * fixed at 32, so the switch picks omaLabels[10].
     */
    public final void showMessage(int code) {
        int messageType = 32;
        String[] keyLabels = WebClient.errorTexts;
        String message;
        switch ((short) messageType) {
            case 2:
                message = keyLabels[1];
                break;
            case 4:
                message = keyLabels[2];
                break;
            case 8:
                message = keyLabels[3];
                break;
            case 16:
                message = keyLabels[4];
                break;
            case 32:
                message = WebClient.omaLabels[10];
                break;
            default:
                message = keyLabels[0];
                break;
        }
        String[] lines = {message};
        this.showText(lines, 1, 1);
    }

    /**
     * Shows lines with only the right tab command, like showMessage.
     */
    public final void showText(String[] lines, int type) {
        this.showText(lines, 1, 1);
    }

    /**
     * Opens a dialog showing lines, laid out by host.writeMessage for pageType. While a dialog is
     * already showing the call is dropped, so the first message stays. The previous dialog page,
     * if any, is reset before the new one replaces it.
     */
    public final void showText(String[] lines, int popupType, int pageType) {
        if (this.dialogMode == 1) {
            return;
        }
        Page page = new Page();
        host.writeMessage(page, lines, pageType);
        if (this.activeItem != null) {
            Page previous = this.activeItem;
            previous.reset(false);
            this.activeItem = null;
        }
        this.startPopup(page, popupType);
    }

    /**
     * Turns item into the dialog page: submitType 1023 marks it for scrollBy, it is placed at the
     * popup origin, and its height is the content height clamped between a quarter of the screen
     * and the popup height. Example: screen 320, popup 200, content 50 gives 80; content 300 keeps
     * 200.
     */
    public final void startPopup(Page item, int tabType) {
        item.submitType = 1023;
        this.activeItem = item;
        dialogMode = 1;
        int height = AppHost.popupHeight;
        if (item.contentHeight < AppHost.popupHeight) {
            int minH = item.contentHeight;
            if (item.contentHeight < AppHost.screenHeight >> 2) {
                minH = AppHost.screenHeight >> 2;
            }
            if (minH > AppHost.popupHeight) {
                minH = AppHost.popupHeight;
            }
            height = minH;
        }
        item.setOrigin(AppHost.popupX, AppHost.popupY);
        item.viewSize = new short[]{(short) AppHost.popupWidth, (short) height};
        // Type 0 shows tabLeft and tabRight, 1 only tabRight, 2 tabLeft and tabBack; other types
        // leave the labels as they were.
        switch ((byte) tabType) {
            case 0:
                leftLabel = host.tabLeft;
                rightLabel = host.tabRight;
                return;
            case 1:
                leftLabel = null;
                rightLabel = host.tabRight;
                return;
            case 2:
                leftLabel = host.tabLeft;
                rightLabel = host.tabBack;
                break;
            default:
                break;
        }
    }

    /**
     * True only in unlocked views (kind 0 or less) that are not loading and show no dialog, when
     * the page (the raw entry if isCurrent, else the resolved page) lacks flag bit 4. The page
     * must not be null.
     */
    private final boolean canActivate(boolean isCurrent) {
        boolean allowed = true;
        Page item = isCurrent ? this.getCurrentItem() : this.getFocusedItem();
        if (this.kind <= 0 && !this.isLoading()
                && !AppUtils.hasBits(item.flags, 4)
                && dialogMode != 1) {
            return allowed;
        }
        allowed = false;
        return allowed;
    }

    private final boolean isLocked() {
        return this.kind > 0;
    }

    // Opens the context menu for the focused item
    public final void showContextMenu() {
        // Opens a context menu for the focused item, only in the main view and on pages without
        // flag bit 2 or a listener.
        Page item = getFocusedItem();

        if (this.kind == 0 && item != null
                && !AppUtils.hasBits(item.flags, 2)
                && !item.hasListener()) {

            if (this.kind > 0)
                return;

            if (this.subPopup != null)
                this.subPopup = null;

            if (this.subPopup != null) {
                this.subPopup = null;
            } else {
                boolean hasSelection = hasVisibleSelection(item);

                // The shift binds after the subtraction, so the default x is half of viewWidth
                // minus the menu width; y is five eighths down the screen, for example 160 + 40 =
                // 200 on a 320 px screen.
                int popupX = AppHost.viewWidth - TreeMenu.minItemWidth >> 1;
                int popupY = (AppHost.screenHeight >> 1)
                        + (AppHost.screenHeight >> 3);

                if (hasSelection) {
                    short fi = item.focusIndex;
                    short itemX = item.itemX[fi];
                    int itemY = item.itemY[fi];
                    // With a visible focus the menu opens at the item's top-left in screen
                    // coordinates; abs undoes the negated coordinates of wrapped text.
                    popupX = Math.abs(itemX);
                    popupY = Math.abs(itemY) - item.drawOffset + AppHost.barY;
                }

                if (this.subPopup != null) {
                    this.subPopup = null;
                }

                if (hasSelection) {
                    short fi = item.focusIndex;
                    byte main = item.itemTypes[fi];
                    byte sub = item.itemSubtypes[fi];
                    this.readFocusedLink(item);

                    // Image items get navMenu, text items toolMenu, and everything else, or no
                    // visible focus, contextMenu.
                    if (AppUtils.isImageItem(main, sub)) {
                        this.subPopup = this.host.navMenu;
                    } else if (AppUtils.isTextItem(main, sub)) {
                        this.subPopup = this.host.toolMenu;
                    } else {
                        this.subPopup = this.host.contextMenu;
                    }
                } else {
                    this.subPopup = this.host.contextMenu;
                }

                this.subPopup.originX = popupX;
                this.subPopup.originY = popupY;
                this.subPopup.open(this);
            }

            this.requestRepaint(30);
        }
    }

    /**
     * True when the focused item overlaps the painted view: it spans it, or its top or bottom lies
     * inside. For wrapped items the negated height holds the top of the last line, used as the
     * bottom. Example: view 100..300 and item 280..320 is visible by its top.
     */
    private static boolean hasVisibleSelection(Page item) {
        short fi = item.focusIndex;
        // No focus (-1) counts as not visible.
        if (fi < 0 || fi > item.itemCount)
            return false;

        int top = Math.abs(item.itemY[fi]);
        int bot = item.itemHeight[fi] < 0
                ? Math.abs(item.itemHeight[fi])
                : top + item.itemHeight[fi];
        int viewTop = item.drawOffset;
        int viewBot = item.drawOffset + AppHost.barHeight;

        return (top <= viewTop && bot >= viewBot)
                || (top >= viewTop && top <= viewBot)
                || (bot >= viewTop && bot <= viewBot);
    }

    /**
     * Opens or closes a collapsible block and lays the page out again from the focused item,
     * keeping the scroll offset in range.
     */
    private void toggleExpand(Page page) {
        short idx = page.itemRefs[page.focusIndex];
        TreeNode node = (TreeNode) page.blocks.elementAt(idx);

        // Blocks with flags 0 cannot be toggled while the page is loading.
        if (node.flags == 0 && this.isLoading())
            return;

        if (node.expanded == 0) {
            node.expanded = 1;
        } else {
            node.expanded = 0;
        }

        short savedAnchor = page.relayoutStart;
        // relayoutStart points at the focused item only for this layout run and is restored
        // afterwards.
        page.relayoutStart = page.focusIndex;

        try {
            TypesetEngine engine = TypesetEngine.create(page, false);
            // A layout failure is ignored; the page keeps whatever layout it had.
            engine.layout();
        } catch (Exception e) {
        }

        page.relayoutStart = savedAnchor;
        // Bit 2 forces the next paintAnimated to redraw everything.
        page.paintFlags |= 2;

        // Collapsing can shorten the page. Example: content now 500, bar 200, offset 400: the
        // offset drops to 300; when the content is shorter than the bar the next check then sets
        // it to 0.
        if (page.scrollOffset + AppHost.barHeight > page.contentHeight) {
            page.scrollOffset = page.contentHeight - AppHost.barHeight;
        }
        if (page.scrollOffset < 0) {
            page.scrollOffset = 0;
        }

        this.invalidate();
    }

    /**
     * The two built-in boxes run host actions: ext:uip action 2 and keyword action 5, the same
     * actions as shortcuts -1001 and -1006. A name that fails to decode is ignored.
     */
    private void openBuiltinBox(Page page) {
        short idx = page.itemRefs[page.focusIndex];
        Choice entry = (Choice) page.controls.elementAt(idx);
        try {
            String keyName = AppUtils.decodeUtf8(entry.name);
            if (keyName.equals("ext:uip")) {
                host.doAction((byte) 2);
                return;
            }
            if (keyName.equals("keyword")) {
                host.doAction((byte) 5);
            }
        } catch (Exception e) {
        }
    }

    // Restores the defaults of every field in the focused field's group
    private static void resetGroup(Page page) {
        short idx = page.itemRefs[page.focusIndex];
        Choice entry = (Choice) page.controls.elementAt(idx);
        int groupID = entry.index;
        int total = page.controls.size();

        // The scan starts at the list position equal to the group id and runs to the end; only
        // controls with that index are restored: selection, checked state and the text decoded
        // from initialValue.
        for (int ri = groupID; ri < total; ri++) {
            Choice field = (Choice) page.controls.elementAt(ri);
            if (field.index == groupID) {
                try {
                    // A select's defaults are copied, so later edits to selection leave them as
                    // they are.
                    field.selected = field.initialSelection;
                    if (field.initialSelection != null) {
                        field.selected = new byte[field.initialSelection.length];
                        AppUtils.copyBytes(field.initialSelection, 0, field.selected);
                    }
                    field.checked = field.initial;
                    // A decode failure leaves this control's text as it was, and the scan goes on.
                    field.text = AppUtils.decodeUtf8(field.initialValue);
                } catch (Exception e) {
                }
            }
        }
    }

    // Focuses the next item whose text contains the given text
    public final void findNext(String text) {
        Page page = this.getFocusedItem();
        short[] range = this.getVisibleRange(page);
        // The search starts after the focus when it lies within the visible items, else at the
        // first visible item. Matching is case-sensitive and stops at the last item without
        // wrapping.
        int start = (page.focusIndex == -1
                || page.focusIndex > range[3]
                || page.focusIndex < range[2])
                ? range[2] : page.focusIndex + 1;

        // Nothing happens when the start index is outside the item list.
        if (start >= page.itemCount || start < 0)
            return;

        for (int i = start; i < page.itemCount; i++) {
            String itemText = this.readItemText(page, i, 0);
            if (itemText != null && itemText.indexOf(text) != -1) {
                page.focusIndex = (short) i;
                page.prevFocus = page.focusIndex;
                // On a match the item's top is scrolled to the top of the view.
                this.scrollTo(page, Math.abs(page.itemY[i]));
                return;
            }
        }
    }

    public final String getAllText(Page page) {
        return this.collectText(page, 2);
    }

    public final String getVisibleText(Page page) {
        return this.collectText(page, 1);
    }

    public final String getFocusedText(Page page) {
        return this.collectText(page, 0);
    }

    /**
     * Joins item texts: mode 0 only the focused item, and only if it is a text item; mode 1 the
     * items in the visible range; mode 2 all items with any text. A null page means the focused
     * one, and running out of memory gives null.
     */
    private final String collectText(Page page, int mode) {
        page = page == null ? this.getFocusedItem() : page;
        String result = null;
        int fieldFilter = mode == 0 ? 0 : 2;
        short start = 0;
        int end = 0;
        if (mode == 0) {
            // Focus -1 makes the range just -1, which readItemText answers with null, so the
            // result is an empty string.
            end = start = page.focusIndex;
            end++;
        } else if (mode == 1) {
            short[] range = this.getVisibleRange(page);
            start = range[2];
            end = range[3] + 1;
        } else if (mode == 2) {
            end = page.itemCount;
        }
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = start; i < end; i++) {
                String itemText = this.readItemText(page, i, fieldFilter);
                if (itemText != null) {
                    sb.append(itemText);
                }
            }
            result = sb.toString();
        } catch (OutOfMemoryError e) {
            result = null;
        }
        return result;
    }

    /**
     * Decodes an item's text from the page bytes. Text items have 4 more bytes in front; then come
     * 12 bytes, which paintText reads as the colour, a skipped int and the font index, then a
     * 2-byte length and the UTF bytes.
     */
    private String readItemText(Page page, int index, int fieldFilter) {
        if (index == -1)
            return null;
        page = page == null ? this.getFocusedItem() : page;
        char[] buf = PageCanvas.charBuffer;
        byte type = page.itemTypes[index];
        byte subtype = page.itemSubtypes[index];
        // fieldFilter 0 takes only text items, 1 any text type, 2 any item with text.
        if (fieldFilter == 0 && !AppUtils.isTextItem(type, subtype)) {
            return null;
        }
        if (fieldFilter == 1 && !AppUtils.isTextType(type)) {
            return null;
        }
        if (fieldFilter == 2 && !AppUtils.hasText(type, subtype)) {
            return null;
        }
        int offset = page.itemOffsets[index];
        try {
            if (AppUtils.isTextItem(type, subtype)) {
                offset += 4;
            }
            offset += 12;
            int length = AppUtils.readShort(page.pageBytes, offset);
            offset += 2;
            int charCount;
            // The shared buffer is tried first; on failure an array as long as the byte count is
            // used.
            try {
                charCount = AppUtils.decodeUtf(page.pageBytes, offset, length, buf, 0);
            } catch (Exception e) {
                buf = new char[length];
                charCount = AppUtils.decodeUtf(page.pageBytes, offset, length, buf, 0);
            }
            return new String(buf, 0, charCount);
        } catch (Exception e) {
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public final byte[] readBytes(Page page, int pos) {
        return (byte[]) readValue(page, pos, 1);
    }

    public final String readString(Page page, int pos) {
        return (String) readValue(page, pos, 0);
    }

    /**
     * For image items (type 6, form images of type 12 subtype 8, and linked images of type 4
     * subtype 6) reads the image reference from the item bytes and returns the raw image data (fmt
     * 1) or the image address (fmt 0); any other item or an error gives null.
     */
    private static Object readValue(Page page, int pos, int fmt) {
        if (pos == -1)
            return null;
        if (page.itemTypes[pos] != 4
                || page.itemSubtypes[pos] != 6) {
            if (page.itemTypes[pos] != 6
                    && (page.itemTypes[pos] != 12
                    || page.itemSubtypes[pos] != 8)) {
                return null;
            }
        }
        int offset = page.itemOffsets[pos];
        try {
            page.flushStreams();
            // Link items keep a 4-byte field before the image reference.
            if (page.itemTypes[pos] == 4)
                offset += 4;
            int imageRef = AppUtils.readInt(page.pageBytes, offset);
            // imageSlots maps the reference to a slot in rawImages, while imageUrls is indexed by
            // the reference itself.
            short slot = page.imageSlots[imageRef];
            if (fmt == 1) {
                return page.rawImages.elementAt(slot);
            }
            if (fmt != 0) {
                return null;
            }
            return page.imageUrls.elementAt(imageRef);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a link's target and method. The item's first int is an offset into indexBytes; 7 bytes
     * on lies the method byte, then a 2-byte length and the UTF target. Returns {String, Byte}:
     * null for non-links or pos -1, and an array with null entries when reading fails.
     */
    public static Object[] readLink(Page page, int pos) {
        if (pos == -1)
            return null;
        if (page.itemTypes[pos] != 4)
            return null;
        char[] buf = PageCanvas.charBuffer;
        Object[] result = new Object[2];
        int offset = page.itemOffsets[pos];
        try {
            page.flushStreams();
            int attrOffset = AppUtils.readInt(page.pageBytes, offset);
            attrOffset += 7;
            byte method = page.indexBytes[attrOffset];
            ++attrOffset;
            int nameLen = AppUtils.readShort(page.indexBytes, attrOffset);
            attrOffset += 2;
            int charCount;
            try {
                charCount = AppUtils.decodeUtf(page.indexBytes, attrOffset, nameLen, buf, 0);
            } catch (Exception e) {
                buf = new char[nameLen];
                charCount = AppUtils.decodeUtf(page.indexBytes, attrOffset, nameLen, buf, 0);
            }
            result[0] = new String(buf, 0, charCount);
            result[1] = new Byte(method);
        } catch (Exception e) {
        } catch (Throwable e) {
            throw e;
        }
        return result;
    }

    /**
     * Overwrites the colour int 4 bytes into a link item or an item of subtype 0, the slot
     * paintText reads for subtype 0 items. Index -1, other items, missing bytes and any error
     * leave the page unchanged.
     */
    public static void writeTextColor(Page page, int pos, int color) {
        try {
            if (pos != -1) {
                byte type = page.itemTypes[pos];
                byte subtype = page.itemSubtypes[pos];
                if (type == 4 || subtype == 0) {
                    int offset = page.itemOffsets[pos];
                    offset += 4;
                    if (page.pageBytes != null) {
                        AppUtils.writeInt(page.pageBytes, offset, color);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final Object[] readFocusedLink(Page page) {
        return readLink(page, page.focusIndex);
    }

    /**
     * Stores text in the control of the focused item; the focus must be on a form control, since
     * itemRefs maps the item to its control.
     */
    public final void setItemText(String txt) {
        Page page = this.getFocusedItem();
        short idx = page.focusIndex;
        short ci = page.itemRefs[idx];
        Choice entry = (Choice) page.controls.elementAt(ci);
        entry.text = txt;
    }

    /**
     * Opens a native TextBox for the focused field with its current text, length limit and input
     * constraints; the host handles its commands.
     */
    private final void openTextBox(Page page) {
        short idx = page.itemRefs[page.focusIndex];
        Choice entry = (Choice) page.controls.elementAt(idx);
        String keyName = null;
        try {
            keyName = AppUtils.decodeUtf8(entry.name);
        } catch (Exception e) {
        }
        String curVal = AppUtils.nullToEmpty(entry.text);
        // The limit is the big-endian value in flags bytes 2 and 3. A current value longer than
        // that raises the limit to its length plus 2048, since a TextBox rejects initial text
        // longer than its maximum size.
        int maxLen = ((entry.flags[2] & 0xFF) << 8) + (entry.flags[3] & 0xFF);
        if (curVal.length() > maxLen) {
            maxLen = curVal.length() + 2048;
        }
        int constraint = 0;
        if ("ext:num".equals(keyName)) {
            constraint = 3;
        }
        // More constraint bits come from flags bytes 4 to 7; subtype 1, the field paintField masks
        // with asterisks, adds the MIDP PASSWORD modifier 0x10000.
        constraint |= AppUtils.readInt(entry.flags, 4);
        if (page.itemSubtypes[page.focusIndex] == 1) {
            constraint |= 0x10000;
        }
        TextBox tb = new TextBox("", curVal,
                maxLen, constraint);
        tb.addCommand(host.closeCommand);
        tb.addCommand(host.cancelCommand);
        tb.addCommand(host.clearCommand);
        tb.addCommand(host.openCommand);
        tb.addCommand(host.exitCommand);
        tb.setCommandListener(host);
        host.display.setCurrent(tb);
    }

    // Moves focus to the next focusable item in the given direction, scrolling as needed
    private synchronized void moveFocus(Page page, int direction, int arg) {
        // Direction is 1 down or -1 up. With arg 0 the next focusable item with non-zero size in
        // list order wins; with arg 1 the choice is by position, as traced below. Running off the
        // items scrolls a quarter bar, or wraps when layoutMode bit 8 is set. Errors end the move
        // silently.
        int index = page.focusIndex;
        int wrapped = 0;
        int steps = 0;
        try {
            Thread.sleep(5L);
            // With no focus the search starts at item 0 and steps is already 1, so item 0 itself
            // can be chosen; otherwise the focused item is passed over as the first one seen.
            if (index < 0) {
                index = 0;
                steps = 1;
            }
            do {
                int top = Math.abs(page.itemY[index]);
                int bottom = page.itemY[index] > 0
                        ? page.itemY[index] + page.itemHeight[index]
                        : Math.abs(page.itemHeight[index]);
                // Off-screen focus: going down the search restarts at the first item at or below
                // the view top, going up at the last item whose bottom fits above the view bottom;
                // steps 1 lets that item be chosen.
                if ((bottom < page.drawOffset
                        || top > page.drawOffset + AppHost.barHeight) && wrapped == 0) {
                    // Focus is off screen: restart from the first visible item
                    steps = 1;
                    if (direction == 1) {
                        for (int i = 0; i < page.itemCount; i++) {
                            if (Math.abs(page.itemY[i]) >= page.drawOffset) {
                                index = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = page.itemCount - 1; i >= 0; i--) {
                            int height = page.itemHeight[i];
                            if (height < 0) {
                                height = 0;
                            }
                            if (Math.abs(page.itemY[i]) + height <= page.drawOffset + AppHost.barHeight) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                int refEdge = 0;
                int refX = 0;
                // arg 1 takes the focused item's bottom (down) or top (up) as the reference edge
                // and its x as the reference column; negative values are the wrapped-text
                // encoding.
                if (arg == 1 && page.focusIndex != -1) {
                    int focusY = page.itemY[page.focusIndex];
                    if (focusY > 0) {
                        if (direction == 1) {
                            refEdge = focusY + page.itemHeight[page.focusIndex];
                        } else {
                            refEdge = focusY;
                        }
                        refX = page.itemX[page.focusIndex];
                    } else {
                        if (direction == 1) {
                            refEdge = Math.abs(page.itemHeight[page.focusIndex]);
                        } else {
                            refEdge = Math.abs(focusY);
                        }
                        refX = Math.abs(page.itemX[page.focusIndex]);
                    }
                }
                int bestIndex = -1;
                int bestEdge = -1;
                int bestDistance = -1;
                for (; index >= 0 && index <= page.itemCount - 1; index += direction) {
                    byte type = page.itemTypes[index];
                    byte subtype = page.itemSubtypes[index];
                    short itemX = page.itemX[index];
                    int itemY = page.itemY[index];
                    short itemW = page.itemWidth[index];
                    int itemH = page.itemHeight[index];
                    if (steps++ >= 1 && AppUtils.isFocusable(type, subtype)
                            && itemW != 0 && itemH != 0) {
                        // arg 0 takes this first focusable candidate.
                        if (arg == 0)
                            break;
                        // Positional pick within the first row past the reference edge: the
                        // closest x wins, and the scan stops when an item is within 5 px, the row
                        // ends, or the distance grows. Example: focus bottom 120, x 40, next row
                        // at 130 with items at x 10, 60 and 100: distances 30, 20 and 60, so x 60
                        // is picked.
                        int absX = Math.abs(itemX);
                        if (direction == 1) {
                            int edge = Math.abs(itemY);
                            if (edge > refEdge) {
                                if (edge != bestEdge && bestEdge != -1) {
                                    index = bestIndex;
                                    break;
                                }
                                int distance = Math.abs(absX - refX);
                                if (distance < 5)
                                    break;
                                if (distance >= bestDistance && bestDistance != -1) {
                                    index = bestIndex;
                                    break;
                                }
                                bestDistance = distance;
                                bestEdge = edge;
                                bestIndex = index;
                            }
                        } else {
                            int edge = itemY > 0 ? itemY + itemH : Math.abs(itemH);
                            if (edge < refEdge) {
                                if (edge != bestEdge && bestEdge != -1) {
                                    index = bestIndex;
                                    break;
                                }
                                int distance = Math.abs(absX - refX);
                                if (distance < 5)
                                    break;
                                if (distance >= bestDistance && bestDistance != -1) {
                                    index = bestIndex;
                                    break;
                                }
                                bestDistance = distance;
                                bestEdge = edge;
                                bestIndex = index;
                            }
                        }
                    }
                }
                wrapped = 0;
                // Running past either end: without layoutMode bit 8 the view just scrolls a
                // quarter bar; with it the page jumps to its other end, the index wraps, the
                // direction flips and the search runs again from there.
                if (index < 0 || index > page.itemCount - 1) {
                    if (!AppUtils.hasBits(page.layoutMode, 8)) {
                        this.scrollBy(page, (AppHost.barHeight >> 2) * direction);
                        return;
                    }
                    this.jumpToEnd(page);
                    wrapped = 1;
                    // Example with 20 items: index 20 wraps to 0 and index -1 to 19.
                    index = (index + page.itemCount) % page.itemCount;
                    page.focusIndex = (short) index;
                    direction = -direction;
                }
            } while (wrapped != 0);
            int top = Math.abs(page.itemY[index]);
            int bottom = page.itemY[index] + page.itemHeight[index];
            if (bottom < 0) {
                bottom = Math.abs(page.itemHeight[index]);
            }
            // A result partly in view is focused (if focusable), scrolling a quarter bar first
            // when one of its edges is outside; a result fully outside only scrolls, so focus
            // reaches it over later presses.
            if (top >= page.drawOffset && top < page.drawOffset + AppHost.barHeight
                    || bottom >= page.drawOffset && bottom < page.drawOffset + AppHost.barHeight) {
                if (top < page.drawOffset || top >= page.drawOffset + AppHost.barHeight
                        || bottom < page.drawOffset || bottom >= page.drawOffset + AppHost.barHeight) {
                    this.scrollBy(page, (AppHost.barHeight >> 2) * direction);
                }
                if (AppUtils.isFocusable(page.itemTypes[index], page.itemSubtypes[index])) {
                    page.focusIndex = (short) index;
                }
                return;
            }
            this.scrollBy(page, (AppHost.barHeight >> 2) * direction);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Scrolls one page up (action 2) or down, keeping one line of overlap: the step is the bar
     * height minus the font height, the gap and 1. Example: bar 200, font 16, gap 2 gives 181.
     * Repaints only when the offset actually changed.
     */
    private void scrollItemBy(int action, Page item) {
        int before = item.scrollOffset;
        this.scrollBy(item, (AppHost.barHeight - (this.host.font.getHeight() + TypesetEngine.gapHeight + 1)) * (action == 2 ? -1 : 1));
        if (before != item.scrollOffset) {
            this.invalidate();
        }
    }

    // Jumps to the top when in the lower half of the page, else to the bottom
    private void jumpToEnd(Page page) {
        // Pages no taller than the bar do not move.
        if (page.contentHeight <= AppHost.barHeight)
            return;
        boolean inLowerHalf = false;
        // The shift binds after the subtraction, so the threshold is half the scroll range.
        // Example: content 1000, bar 200: at offset 400 or more the view goes to 0, below it to
        // 800.
        if (page.drawOffset >= page.contentHeight - AppHost.barHeight >> 1) {
            inLowerHalf = true;
        }
        if (inLowerHalf) {
            this.scrollTo(page, 0);
            return;
        }
        this.scrollTo(page, page.contentHeight - AppHost.barHeight);
    }

    public final void scrollTo(Page page, int offset) {
        // The delta is taken from drawOffset, the last painted position, and scrollBy adds it to
        // scrollOffset.
        this.scrollBy(page, offset - page.drawOffset);
    }

    /**
     * Moves the target offset by delta, clamped to 0..contentHeight - viewHeight; the lower clamp
     * runs last, so content shorter than the view ends at 0. Painting moves drawOffset towards the
     * target later.
     */
    private void scrollBy(Page page, int delta) {
        page.scrollOffset += delta;
        // While a dialog is showing (submitType 1023), the visible height is the popup body below
        // its header, not the page bar. Otherwise the content can scroll too far.
        int viewHeight = page.submitType != 1023 ? AppHost.barHeight : AppHost.popupHeight - (AppHost.popupY - AppHost.popupTop);
        if (page.scrollOffset > page.contentHeight - viewHeight) {
            page.scrollOffset = page.contentHeight - viewHeight;
        }
        if (page.scrollOffset < 0) {
            page.scrollOffset = 0;
        }
    }

    private final short[] getVisibleRange(Page page) {
        // Visible range of the page bar, as computed by computeVisibleRange.
        return this.computeVisibleRange(page, AppHost.barHeight);
    }

    // Returns {first line, last line, first item, last item} for the viewport
    private final short[] computeVisibleRange(Page page, int viewportH) {
        short[] result = null;
        try {
            result = new short[4];
            short totalCount = page.itemCount;
            short lineCount = page.lineCount;
            int startIdx = 0;
            int endIdx = lineCount;
            int visTop = page.drawOffset;
            int visBot = page.drawOffset + viewportH;
            int startFound = -1;
            int endFound = -1;
            int scrollDelta = page.drawOffset - page.lastDrawOffset;
            if (page.firstLine != -1 && page.lastLine != -1) {
                int step = viewportH / (host.font.getHeight() + 2);
                if (scrollDelta > 0) {
                    startIdx = page.firstLine + (step >> 1);
                    endIdx = page.lastLine + step;
                } else if (scrollDelta < 0) {
                    startIdx = page.firstLine - step;
                    endIdx = page.lastLine - (step >> 1);
                } else if (scrollDelta == 0) {
                    startIdx = page.firstLine;
                    endIdx = page.lastLine;
                }
                if (startIdx < 0) startIdx = 0;
                if (endIdx > lineCount - 1) endIdx = lineCount - 1;
            }
            // The first line is the one whose span contains the view top, the last one the line
            // after the one containing the bottom; reaching the last line with no bottom found
            // ends the range there.
            for (int i = startIdx; i < endIdx; ++i) {
                if (startFound == -1 && page.lineTops[i] <= visTop
                        && page.lineTops[i + 1] >= visTop) {
                    startFound = i;
                }
                if (i != lineCount - 1) {
                    if (endFound == -1 && page.lineTops[i] <= visBot
                            && page.lineTops[i + 1] >= visBot) {
                        endFound = i + 1;
                    }
                } else if (endFound == -1) {
                    endFound = i;
                }
                if (startFound != -1 && endFound != -1)
                    break;
            }
            // Lines not found default to the first and the last line, so a missed hint widens the
            // range instead of cutting lines off.
            result[0] = (short) (startFound < 0 ? 0 : startFound);
            result[1] = (short) (endFound < 0 ? lineCount - 1 : endFound);
            // lineFirstItems gives the first item on a line; the last item is the first item on
            // the range's last line, or the final item when the range reaches the end of the page.
            result[2] = page.lineFirstItems[result[0]] < 0 ? (short) 0 : page.lineFirstItems[result[0]];
            result[3] = (short) (result[1] >= lineCount - 1
                    ? totalCount - 1 : (int) page.lineFirstItems[endFound]);
            result[3] = result[3] < 0 ? (short) (totalCount - 1) : result[3];
            return result;
        } catch (Exception e) {
        }
        // Reached only after an exception; the array is returned as far as it was filled.
        return result;
    }

    public final void paint(TranslatedGraphics g) {
        // Draws only the focused page's scrollbar, at the bar top.
        this.paintScrollbar(g, null, -1);
    }

    private void paintScrollbar(TranslatedGraphics g, Page page, int top) {
        if (page == null) {
            page = resolveItem(this.getCurrentItem());
        }
        if (page == null)
            return;

        // The thumb height is kept for scrollbar drags in onPointerDragged.
        scrollbarOffset = paintScrollbarBody(g,
                AppHost.screenWidth - this.host.scrollWidth,
                top == -1 ? AppHost.barY : top,
                this.host.scrollWidth,
                AppHost.barHeight,
                page.contentHeight,
                AppHost.barHeight,
                page.drawOffset,
                this.host);
    }

    // Paints the scrollbar and returns the thumb height
    public static int paintScrollbarBody(TranslatedGraphics g, int x, int y,
                                         int width, int height, int contentHeight,
                                         int viewHeight, int offset, AppHost host) {
        int scrollX = x;
        int scrollY = y;
        int barWidth = width;
        int totalHeight = height;

        // A bar with zero width or content shorter than the view gets a plain background and
        // returns 0. Otherwise the thumb is view/content of the track, at least 10 px, placed in
        // proportion. Example: track 200, view 200, content 1000, offset 400: thumb 40, offset 400
        // * 160 / 800 = 80.
        if (barWidth > 0 && contentHeight >= viewHeight) {
            int pageBottom = scrollY + totalHeight;
            int fullThumbHeight = viewHeight * totalHeight / contentHeight;
            if (fullThumbHeight < 10) {
                fullThumbHeight = 10;
            }
            int thumbOffset = offset * (totalHeight - fullThumbHeight)
                    / (contentHeight - viewHeight == 0 ? 1 : contentHeight - viewHeight);

            g.saveState();
            g.setColor(host.colors[13]);
            g.graphics.fillRect(scrollX, scrollY, barWidth, totalHeight);

            // Two dark lines run down the track's left edge; k++ moves the second one 1 px right.
            int[] trackColors = {1842204, 5197647};
            int k = 0;
            for (int ci = 0; ci < trackColors.length; ci++) {
                g.setColor(trackColors[ci]);
                g.graphics.drawLine(scrollX + k, scrollY, scrollX + k++, pageBottom);
            }

            int highlightColor = host.colors[14];
            int thumbColor = host.colors[15];
            int thumbStartY = scrollY + thumbOffset;
            int thumbEndX = scrollX + barWidth;
            int thumbEndY = thumbStartY + fullThumbHeight;

            g.setColor(thumbColor);
            g.graphics.fillRect(scrollX, thumbStartY, barWidth, fullThumbHeight);

            g.setColor(4144959);
            g.graphics.drawRect(scrollX, thumbStartY, barWidth, fullThumbHeight);

            // The right and bottom thumb edges use the thumb colour with bits cleared and the left
            // and top edges the highlight colour, giving a raised look.
            g.setColor(AppUtils.clearBits(thumbColor, 328965));
            g.graphics.drawLine(thumbEndX - 1, thumbStartY + 1,
                    thumbEndX - 1, thumbEndY - 1);
            g.graphics.drawLine(scrollX + 1, thumbEndY - 1,
                    thumbEndX - 1, thumbEndY - 1);

            g.setColor(highlightColor);
            g.graphics.drawLine(scrollX + 1, thumbStartY + 1,
                    scrollX + 1, thumbEndY - 1);
            g.graphics.drawLine(scrollX + 1, thumbStartY + 1,
                    thumbEndX - 1, thumbStartY + 1);

            g.restoreState();
            return fullThumbHeight;
        }

        g.setColor(AppHost.colorBg);
        g.graphics.fillRect(scrollX, scrollY, barWidth, totalHeight);
        return 0;
    }

    /**
     * Draws the focused page's title in the tab bar row: after a 4 px margin plus one glyph width,
     * then the page icon if any, then the title shortened with four dots, and while loading an
     * arrow image at the right. A missing or undecodable title falls back to the host's current
     * address. Nothing is drawn without a page or when barY is 0.
     */
    public final void paintTitleBar(TranslatedGraphics g) {
        Page item = this.getFocusedItem();
        if (item == null || AppHost.barY == 0)
            return;

        String titleText = null;
        int textX = 4 + host.font.stringWidth("\u987e");
        int rightX = textX;

        if (item.icon != null) {
            int iw = item.icon.getWidth();
            int ih = item.icon.getHeight();
            // Icons shorter than the tab bar are centred vertically.
            int y = ih >= AppHost.tabBarHeight ? 0
                    : AppHost.tabBarHeight - ih >> 1;
            g.graphics.setClip(textX, -2, iw + 1, AppHost.tabBarHeight);
            g.graphics.drawImage(item.icon, textX, y, 20);
            textX += iw + 1;
        }

        Image keyImg = null;
        if (this.isLoading()) {
            keyImg = this.host.nextArrowImage();
            rightX += keyImg.getWidth();
        }

        // The title width excludes the margin, the icon and the loading arrow.
        int textAvailW = AppHost.screenWidth - rightX - textX;
        int clipW = AppHost.screenWidth - textX;

        g.graphics.setClip(textX, -2, clipW, AppHost.tabBarHeight);

        try {
            if (item.title != null) {
                titleText = AppUtils.decodeUtf8(item.title);
            }
        } catch (Exception e) {
        }

        if (titleText == null) {
            titleText = this.host.currentUrl;
        }

        g.saveState();
        g.setColor(this.host.colors[6]);
        g.setFont(this.host.font);

        g.drawAlignedText(AppUtils.truncateText(titleText, textAvailW, this.host.font, "...."),
                textX, 0, textAvailW, AppHost.tabBarHeight, 1, 2, false);

        if (this.mode == 1 && keyImg != null) {
            int keyY = 0;
            if (keyImg.getHeight() < AppHost.tabBarHeight) {
                keyY = AppHost.tabBarHeight - keyImg.getHeight() >> 1;
            }
            g.graphics.drawImage(keyImg,
                    AppHost.screenWidth - rightX, keyY, 20);
        }

        g.restoreState();
    }

    public final void paintPopup(TranslatedGraphics g) {
        // Menus paint clipped to the screen above the bottom of the page bar, with the host font.
        TreeMenu popup = this.getPopup();
        if (popup == null)
            return;
        if (popup.active != 1)
            return;

        g.graphics.setClip(0, 0, AppHost.screenWidth,
                AppHost.barHeight + AppHost.barY);
        g.saveState();
        g.setFont(this.host.font);
        popup.paint(g);
        g.restoreState();
    }

    public final void paintSubPopup(TranslatedGraphics g) {
        // Painted like the main popup, clipped the same way.
        if (this.subPopup == null || this.subPopup.active == 0)
            return;

        TreeMenu sub = this.subPopup;
        if (sub.active != 1)
            return;

        g.graphics.setClip(0, 0, AppHost.screenWidth,
                AppHost.barHeight + AppHost.barY);
        g.saveState();
        g.setFont(this.host.font);
        sub.paint(g);
        g.restoreState();
    }

    /**
     * Draws the focus box around the focused item. Link text, selects and the three special row
     * types draw their own focus, and the box is drawn only when AppUtils.getVisibility reports 0
     * for the item. Collapsible blocks get it only when their flags are 1.
     */
    public final void paintFocus(TranslatedGraphics g) {
        Page item = this.getFocusedItem();
        short idx = item.focusIndex;
        if (idx == -1)
            return;

        byte type = item.itemTypes[idx];
        byte subtype = item.itemSubtypes[idx];
        short tx = item.itemX[idx];
        int ty = item.itemY[idx];
        short tw = item.itemWidth[idx];
        int th = item.itemHeight[idx];

        if ((type == 4 && subtype == 0)
                || (type == 12 && subtype == 14)
                || type == -120
                || type == -121
                || type == -122) {
            return;
        }

        if (AppUtils.getVisibility(item, idx,
                item.font.getHeight(), AppHost.barHeight) != 0)
            return;

        g.saveState();
        boolean paintBg = true;

        if (type == 44) {
            short ni = item.itemRefs[idx];
            TreeNode contentNode = (TreeNode) item.blocks.elementAt(ni);
            paintBg = contentNode.flags == 1;
        }

        if (paintBg) {
            this.paintFocusBox(g, tx, ty, tw, th, type, subtype);
        }

        g.restoreState();
    }

    /**
     * Draws two nested rectangles, colours 10 then 8, the second 1 px inside. With
     * isOptionFourClear and a non-image item a translucent fill goes under them first; if that
     * image cannot be made the fill is skipped.
     */
    private void paintFocusBox(TranslatedGraphics g, int x, int y,
            int w, int h, int type, int subtype) {
        int edge = 0;
        try {
            if (AppHost.isOptionFourClear() && !AppUtils.isImageItem(type, subtype)) {
                Image canvas = Image.createImage(w, h);
                Graphics gx = canvas.getGraphics();
                gx.setColor(this.host.colors[9]);
                gx.fillRect(0, 0, w, h);
                g.drawImage(AppUtils.setAlpha(100, canvas), x, y, 20);
            }
        } catch (Error e) {
        }
        int[] borderColors = {
                this.host.colors[10],
                this.host.colors[8]
        };
        for (int bi = 0; bi < borderColors.length; bi++) {
            g.setColor(borderColors[bi]);
            g.drawRect(x + edge, y + edge,
                    w - (edge << 1) - 1, h - (edge << 1) - 1);
            edge++;
        }
    }

    /**
     * Paints the bottom row: the clock when idle, the soft-key labels, and while loading the
     * status text with a spinner over a progress bar. With barPosition 2 the row overlays the
     * bottom of the page bar instead and is drawn only while loading without a dialog.
     */
    public final void paintStatusBar(TranslatedGraphics g) {
        int barY = AppHost.bodyTop - 1;
        int width = AppHost.screenWidth;
        int height = AppHost.screenHeight - AppHost.bodyTop;

        if (this.host.barPosition == 2) {
            if (!this.isLoading() || this.dialogMode != 0)
                return;
            int barH = this.host.smallFont.getHeight() + 2;
            barY = AppHost.barY + AppHost.barHeight - barH;
            width = AppHost.screenWidth;
            height = barH;
            g.setColor(this.host.colors[38]);
            g.graphics.fillRect(0, barY, width, height);
        }

        g.graphics.setClip(0, barY, width, height);
        g.saveState();
        g.setColor(this.host.colors[7]);

        g.setFont(this.host.barPosition == 0
                ? this.host.font : this.host.smallFont);

        String leftText = null;
        String rightText = null;
        int statusAreaX = width;

        long now = System.currentTimeMillis();

        if (this.mode == 0) {
            // The clock text is rebuilt at most once a minute and shared through AppUtils.
            if (now - AppUtils.clockTime > 60000L) {
                AppUtils.clockTime = now;
                AppUtils.clockText = AppUtils.getCurrentTime(0, 0);
            }
            g.drawAlignedText(AppUtils.clockText, 2, barY,
                    width - 2, height, 2, 2, false);
        }

        Command2 lcCmd = this.getLeftSoftKey();
        Command2 rcCmd = this.getRightSoftKey();

        if (lcCmd != null) {
            leftText = lcCmd.getLabel();
        }
        if (rcCmd != null) {
            rightText = rcCmd.getLabel();
        }

        // While loading, the left label is replaced by the status text, or msgs[12] when that is
        // empty, followed by the next spinner frame.
        if (this.dialogMode != 1 && this.mode == 1) {
            if (this.statusText != null && this.statusText.length() > 0) {
                leftText = this.statusText;
            }

            if (AppUtils.isEmpty(leftText)) {
                leftText = WebClient.msgs[12];
            }

            leftText = new StringBuffer()
                    .append(leftText)
                    .append(new String(this.host.nextSpinnerText()))
                    .toString();
        }

        // While loading, the right label's width plus 5 px is kept out of the progress area.
        if (rightText != null && this.mode == 1) {
            statusAreaX -= this.host.font.stringWidth(rightText) + 5;
        }

        int lineColor = 3159333;
        int keyH = height;

        if (this.mode == 1 && this.byteCount > 0
                && this.dialogMode == 0) {
            // Progress bar behind the status text
            int borderColor = 14343140;
            g.saveClip();

            Image strip;
            // The gradient strip is cached in icons[4] and rebuilt when the row height changes.
            if (this.host.icons[4] != null
                    && this.host.icons[4].getHeight() == keyH) {
                strip = this.host.icons[4];
            } else {
                this.host.icons[4] = null;
                strip = this.host.icons[4] = Image.createImage(statusAreaX, keyH);
                TranslatedGraphics sg = new TranslatedGraphics(strip.getGraphics());

                int topH = keyH >> 1;
                int bottomH = keyH - topH;

                sg.drawGradientRect(this.host.colors[16],
                        this.host.colors[17],
                        0, 0, statusAreaX, topH, 0, false);
                sg.drawGradientRect(this.host.colors[19],
                        this.host.colors[20],
                        0, topH, statusAreaX, bottomH, 0, false);
                sg.setColor(borderColor);
                sg.drawRect(1, 1, statusAreaX - 2, keyH - 2);
            }

            g.setColor(16774638);
            g.graphics.fillRect(0, barY, statusAreaX, keyH);

            g.setColor(lineColor);
            g.graphics.drawLine(statusAreaX + 0, barY,
                    statusAreaX + 0, barY + keyH);

            g.setColor(borderColor);
            g.graphics.drawLine(statusAreaX + 0 - 1, barY,
                    statusAreaX + 0 - 1, barY + keyH);

            g.setColor(borderColor);
            int progressX;
            // The strip shows only up to the loaded fraction. Example: area 200, 3000 of 12000
            // bytes: progressX 50.
            g.graphics.setClip(0, barY,
                    progressX = statusAreaX * this.byteCount / this.totalBytes,
                    keyH);

            g.graphics.drawImage(strip, 0, barY, 20);

            if (leftText != null) {
                g.setColor(16777215);
                g.drawAlignedText(leftText, 2, barY,
                        statusAreaX - 2, height, 1, 2, false);

                // The text is drawn twice: white over the filled part, then in colours[16] clipped
                // to the unfilled rest, so it stays readable over both.
                g.setColor(this.host.colors[16]);
                g.graphics.setClip(progressX + 0, barY,
                        statusAreaX - progressX, keyH);

                g.drawAlignedText(leftText, 2, barY,
                        statusAreaX - 2, height, 1, 2, false, 1);
            }

            g.restoreClip();
            g.setColor(this.host.colors[7]);
        } else if (leftText != null) {
            int textW = width - 2;
            if (rightText != null) {
                textW -= this.host.font.stringWidth(rightText);
            }
            g.drawAlignedText(leftText, 2, barY,
                    textW, height, 1, 2, false);
        }

        // The right label is drawn last, aligned to the right edge.
        if (rightText != null) {
            g.drawAlignedText(rightText, 2, barY,
                    width - 4, height, 3, 2, false);
        }

        g.graphics.setClip(0, barY - 1, width, height);
        g.setColor(lineColor);
        g.graphics.drawLine(0, barY, 0 + width, barY);
        g.graphics.drawLine(0, barY, 0, barY + keyH);
        g.restoreState();
    }

    public final void refreshProgress() {
        if (this.isLoading()) {
            // Bit 8 is requested only while loading.
            this.requestRepaint(8);
        }
    }

    public final void repaint() {
        this.requestRepaint(30);
    }

    /**
     * Marks the given dirty bits on the host and asks for a repaint, but only when this view is
     * the host's current tab; 30 sets bits 2, 4, 8 and 16.
     */
    private void requestRepaint(int bitmask) {
        if (this.host.currentTab() == this) {
            this.host.dirtyFlags |= bitmask;
            this.host.repaint();
        }
    }

    public final void serviceRepaints() {
        this.requestRepaint(30);
        if (this.host != null)
            this.host.serviceRepaints();
    }

    private void repaintArea(int x, int y, int w, int h) {
        if (this.host.currentTab() == this)
            this.host.repaintRegion(x, y, w, h);
    }

    /**
     * Marks bit 2 and repaints the region from the tab bar to the bottom of the page bar; does
     * nothing once dispose dropped the host or while another tab is current.
     */
    public final void invalidate() {
        if (this.host == null)
            return;
        if (this.host.currentTab() == this) {
            this.host.dirtyFlags |= 2;
            this.repaintArea(0, AppHost.tabBarHeight,
                    AppHost.screenWidth,
                    AppHost.barHeight + (AppHost.barY - AppHost.tabBarHeight));
        }
    }

    public final void requestFullRepaint() {
        this.requestRepaint(4);
    }

    /**
     * Paints the dialog page with its header, frame, shadow and scroll marker. The body height
     * comes from viewSize when the content is shorter than the popup.
     */
    public final void paintDialog(TranslatedGraphics g) {
        if (this.dialogMode != 1 || this.activeItem == null)
            return;

        Page item = this.activeItem;
        int headerH = AppHost.popupY - AppHost.popupTop;
        int popupH = AppHost.popupHeight;
        if (item.contentHeight < AppHost.popupHeight
                && item.viewSize != null) {
            popupH = item.viewSize[1] + headerH;
        }
        int viewH = popupH - headerH;

        g.graphics.setClip(AppHost.popupX, AppHost.popupTop,
                AppHost.popupWidth + 2, popupH + 2);
        // The dialog has no smooth scrolling: the painted offset follows scrollOffset at once.
        item.drawOffset = item.scrollOffset;
        g.setOffset(AppHost.popupX,
                -item.drawOffset + AppHost.popupY);
        this.paintItemsArea(g, item, true,
                AppHost.popupX, AppHost.popupY,
                AppHost.popupWidth, viewH);

        String titleText = null;

        try {
            // The header shows the page title, or miscLabels[32] when there is none.
            if (item.title != null)
                titleText = AppUtils.decodeUtf8(item.title);
            else
                titleText = WebClient.miscLabels[32];
        } catch (Exception e) {
        }

        g.drawGradientRect(this.host.colors[0], this.host.colors[1],
                AppHost.popupX, AppHost.popupTop,
                AppHost.popupWidth, headerH, 1, false);

        int headerTextX = AppHost.popupX + 4;
        g.setColor(16777215);
        g.setFont(this.host.smallFont);
        g.drawAlignedText(titleText, headerTextX, AppHost.popupTop,
                AppHost.popupWidth - 8, headerH, 1, 3, false);

        // A 2 px shadow to the right and below, then an outer and an inner frame and the header
        // divider.
        g.setColor(11908533);
        g.graphics.fillRect(AppHost.popupX + AppHost.popupWidth,
                AppHost.popupTop + 2, 2, popupH);
        g.graphics.fillRect(AppHost.popupX + 2,
                AppHost.popupTop + popupH,
                AppHost.popupWidth, 2);

        g.setColor(6908265);
        g.graphics.drawRect(AppHost.popupX, AppHost.popupTop,
                AppHost.popupWidth, popupH);

        g.setColor(13882323);
        g.graphics.drawRect(AppHost.popupX + 1, AppHost.popupTop + 1,
                AppHost.popupWidth - 2, popupH - 2);
        g.graphics.drawLine(AppHost.popupX + 1, AppHost.popupY,
                AppHost.popupX + AppHost.popupWidth - 1,
                AppHost.popupY);

        // A triangle on the right edge marks the scroll position. Example: popup 200, header 20,
        // content 500, offset 100: track 180, marker 100 * 180 / 320 = 56 px below the body top.
        if (item.contentHeight > AppHost.popupHeight) {
            // Scroll position marker
            int scrollTrack = AppHost.popupHeight - headerH;
            int markerOffset = item.drawOffset * scrollTrack
                    / (item.contentHeight - scrollTrack);
            g.setColor(6908265);
            int tx = AppHost.popupX + AppHost.popupWidth - 2;
            int ty = AppHost.popupY + markerOffset;
            g.graphics.fillTriangle(tx - 2, ty, tx + 1, ty + 3,
                    tx + 1, ty - 3);
        }
    }

    /**
     * Paints the focused page for one frame, stepping smooth scrolling, and returns whether it was
     * a full redraw. A partial paint redraws only the old and new focus items.
     */
    public final boolean paintAnimated(TranslatedGraphics g) {
        Page page = this.getCurrentItem();
        if (page == null)
            return true;

        Page item = resolveItem(this.getCurrentItem());
        if (item == null)
            return true;

        // A full redraw is needed when the view scrolled, the focus did not change, the page moves
        // sideways (submitType -9), the view kind is 7, or paintFlags bit 2 was set.
        boolean needsFullPaint = item.scrollOffset != item.drawOffset
                || item.focusIndex == item.prevFocus
                || item.submitType == -9
                || this.kind == 7
                || AppUtils.hasBits(item.paintFlags, 2);

        if (needsFullPaint) {
            item.paintFlags = (byte) AppUtils.clearBits(item.paintFlags, 2);
        }

        int diff = item.scrollOffset - item.drawOffset;
        int chunkSize = AppHost.barHeight >> 2;
        int maxChunk = this.fastScroll ? AppHost.barHeight >> 1 : AppHost.barHeight;
        int dir = diff < 0 ? -1 : 1;

        // The painted offset may lag the target by at most a bar, or half a bar with fastScroll.
        // Example: bar 200, target 500 ahead: drawOffset jumps to 200 behind, then steps 50 this
        // frame.
        if (Math.abs(diff) > maxChunk) {
            item.drawOffset = item.scrollOffset - maxChunk * dir;
        }

        // Smooth scrolling moves the view a quarter screen per frame
        if (!this.pointerPressed && Math.abs(diff) > chunkSize && RecordSettings.smoothScroll
                && (host.paintTime <= 200 || Math.abs(diff) > (chunkSize << 1) + chunkSize)) {
            // Step a quarter screen this frame. When the last page paint took more than 200 ms,
            // diffs of three quarters of a screen or less skip the animation and snap.
            item.drawOffset += chunkSize * dir;
        } else {
            // Small distances, pointer drags and disabled smooth scrolling snap straight to the
            // target.
            item.drawOffset = item.scrollOffset;
        }

        int offsetX = 0;
        int offsetY = -item.drawOffset + AppHost.barY;
        if (item.origin != null) {
            offsetX = 0 + item.origin[0];
        }
        g.setOffset(offsetX, offsetY);

        try {
            this.paintItems(g, item, needsFullPaint);
        } catch (Throwable t) {
            return needsFullPaint;
        } finally {
            if (item != null) {
                // prevFocus is updated after every paint, so the next partial paint knows which
                // highlight to erase.
                item.prevFocus = item.focusIndex;
            }

            // Group icon strip on the left side
            if (page != null && page.isReady() && needsFullPaint) {
                g.saveState();
                g.saveClip();
                try {
                    int bg = this.host.colors[21];
                    byte panelW = AppHost.sideWidth;
                    int panelH = AppHost.barHeight;
                    int panelY = AppHost.barY;
                    int right = panelW + 0;
                    g.setColor(bg);
                    g.graphics.fillRect(0, panelY, panelW, panelH);
                    int yPos = panelY + 2;
                    int selTop = -1;
                    int selH = -1;
                    Image selImg = null;
                    int selColor = AppHost.colorBg;
                    int shadow = this.host.colors[25];
                    int hi = bg | 0x10101;
                    int accent = this.host.colors[26];

                    if (page.groups != null) {
                        int count = page.groups.size();
                        for (int i = 0; i < count && yPos <= panelY + panelH; i++) {
                            Object[] entry = (Object[]) page.groups.elementAt(i);
                            if (entry[1] != null) {
                                Image ico = (Image) entry[1];
                                if (ico != null) {
                                    int slotH = ico.getHeight() + 4;
                                    // The selected icon is skipped here and drawn after the loop
                                    // on the view background, with edge lines that join its slot
                                    // to the page.
                                    if (page.groupIndex == i) {
                                        selTop = yPos;
                                        selH = slotH;
                                        selImg = ico;
                                        selColor = AppHost.colorBg;
                                    } else {
                                        int iconX = right - ico.getWidth() >> 1;
                                        g.graphics.drawImage(ico, iconX, yPos + 2 + 1, 20);
                                        int bot = yPos + slotH;
                                        g.setColor(shadow);
                                        g.graphics.drawLine(1, bot, right + 1, bot);
                                        g.setColor(accent);
                                        g.graphics.drawLine(1, bot + 1, right + 1, bot + 1);
                                    }
                                    yPos += slotH;
                                }
                            }
                        }

                        int fill = selColor;
                        if (yPos != -1) {
                            g.setColor(fill);
                            g.graphics.fillRect(0, selTop, panelW, selH);
                            if (selImg != null) {
                                int iconX = right - selImg.getWidth() >> 1;
                                g.graphics.drawImage(selImg, iconX, selTop + 2 + 1, 20);
                            }
                        }

                        g.setColor(hi);
                        g.graphics.drawLine(1, selTop - 1, right - 1, selTop - 1);
                        g.graphics.drawLine(1, selTop + selH + 1, right, selTop + selH + 1);
                        g.graphics.drawLine(right - 1, selTop, right - 1, AppHost.barY);
                        g.graphics.drawLine(right - 1, selTop + selH, right - 1, AppHost.barY + AppHost.barHeight);
                        g.setColor(shadow);
                        g.graphics.drawLine(1, selTop, right, selTop);
                        g.graphics.drawLine(1, selTop + selH, right, selTop + selH);
                        g.graphics.drawLine(right, selTop, right, AppHost.barY);
                        g.graphics.drawLine(right, selTop + selH, right, AppHost.barY + AppHost.barHeight);
                        g.setColor(fill);
                        g.graphics.drawLine(right, selTop, right, selTop + selH);
                        g.graphics.drawLine(right + 1, AppHost.barY, right + 1, AppHost.barY + AppHost.barHeight);
                    }
                } catch (Exception e) {
                } finally {
                    g.restoreClip();
                    g.restoreState();
                }
            }

            // Another repaint is requested while smooth scrolling still has distance left.
            if (item != null && item.drawOffset != item.scrollOffset && RecordSettings.smoothScroll) {
                this.invalidate();
            }
            fastScroll = false;

            AppHost.notifyWorker();
        }
        return needsFullPaint;
    }

    private final void paintItems(TranslatedGraphics g, Page item, boolean isFullRedraw) {
        // The page bar area, full view width.
        this.paintItemsArea(g, item, isFullRedraw,
                0, AppHost.barY, AppHost.viewWidth, AppHost.barHeight);
    }

    /**
     * Paints the page's visible items into the given area. Without page bytes it shows the page's
     * address and a loading message and recomputes the soft keys instead.
     */
    private final void paintItemsArea(TranslatedGraphics g, Page item,
            boolean isFullRedraw, int clipX, int clipY,
            int clipW, int clipH) {
        item.flushStreams();
        if (item.pageBytes == null) {
            // Page data not loaded: show the source address and a loading message
            int h = clipH;
            int w = clipW;
            int y = clipY;
            try {
                String defaultText = (item != null && item.binding != null
                        && item.binding.url != null) ? item.binding.url : "";
                Font pgFont = g.graphics.getFont();
                short ox = (item.origin == null)
                        ? (short) 0 : item.origin[0];
                String displayText = AppUtils.truncateText(defaultText, w, pgFont, "...");
                g.setColor(15921906);
                g.graphics.fillRect(ox, y, w, h);
                g.graphics.setColor(0);
                g.graphics.drawString(displayText, ox + (w - pgFont.stringWidth(displayText) >> 1), y + h >> 1, 20);
                Graphics graphics = g.graphics;
                String loadingText = WebClient.msgs[13];
                graphics.drawString(loadingText, ox + w >> 1, (y + h >> 1) + g.graphics.getFont().getHeight(), 20);
                this.refreshCommands();
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (charBuffer == null)
            charBuffer = new char[bufferSize];
        int bgColor = AppHost.colorBg;

        // A full redraw clears the area and fills each visible line with its own colour, skipping
        // lines holding the value the painters replace with colorBg.
        if (isFullRedraw) {
            g.setColor(bgColor);
            g.graphics.fillRect(clipX, clipY, clipW, clipH);
        }

        g.setColor(0);
        g.setFont(item.font != null ? item.font : this.host.font);
        g.setStrokeStyle(0);

        short[] range = this.computeVisibleRange(item, clipH);
        // The painted offset and line range are saved as the hint for the next computeVisibleRange
        // call.
        item.lastDrawOffset = item.drawOffset;
        short firstLine = item.firstLine = range[0];
        short lastLine = item.lastLine = range[1];
        short displayStart = range[2];
        short displayEnd = range[3];

        g.saveState();

        if (isFullRedraw) {
            for (int i = firstLine; i <= lastLine; ++i) {
                int lineColor = item.lineColors[i];
                if (lineColor != -1140850689) {
                    int lineBottom = i == item.lineCount - 1 ? item.contentHeight : item.lineTops[i + 1];
                    g.setColor(lineColor);
                    g.fillRect(0, item.lineTops[i], clipW,
                            lineBottom - item.lineTops[i]);
                }
            }
        } else {
            // Erase the previous focus highlight
            short prevItemIdx = item.prevFocus;
            // A partial redraw paints over the previous focus rectangle with its line colour; only
            // items with positive position and size qualify.
            if (prevItemIdx != -1 && item.itemX[prevItemIdx] > 0
                    && item.itemY[prevItemIdx] > 0
                    && item.itemWidth[prevItemIdx] > 0
                    && item.itemHeight[prevItemIdx] > 0) {
                int fillColor = item.lineColors[item.itemLines[prevItemIdx]];
                if (fillColor == -1140850689) {
                    fillColor = AppHost.colorBg;
                }
                g.setColor(fillColor);
                g.fillRect(item.itemX[prevItemIdx],
                        item.itemY[prevItemIdx],
                        item.itemWidth[prevItemIdx],
                        item.itemHeight[prevItemIdx]);
            }
        }

        g.restoreState();
        int fontH = g.graphics.getFont().getHeight();
        int visibility;

        // The loop stops at the first item getVisibility reports as 1 and skips those reported as
        // -1 or 2; a partial redraw paints only the focused and previously focused items.
        for (int i = displayStart; i <= displayEnd
                && (visibility = AppUtils.getVisibility(item, i, fontH, clipH)) != 1; ++i) {
            if (visibility != -1 && visibility != 2
                    && (isFullRedraw || item.focusIndex == i || item.prevFocus == i)) {
                this.paintItem(i, item, g, this.host);
            }
        }

        // The page named ext:dws lets a Config delegate paint on top.
        if ("ext:dws".equals(item.name)
                && this.delegate != null
                && this.delegate instanceof Config) {
            ((Config) this.delegate).paintOverlay(g);
        }
    }

    /**
     * Dispatches one item to its painter by type and subtype. Exceptions are caught here, so one
     * bad item does not stop the rest of the page; unknown types get an outline.
     */
    private final void paintItem(int index, Page page,
            TranslatedGraphics graphics, AppHost appHost) {
        try {
            byte type = page.itemTypes[index];
            byte subtype = page.itemSubtypes[index];

            switch (type) {
                case -122:
                    if (this.delegate != null && this.delegate instanceof Config) {
                        ((Config) this.delegate).paintEntry(graphics, page, index);
                    }
                    break;
                case -121:
                    FileBrowser.paintItem(graphics, page, index, appHost.colors[10]);
                    break;
                case -120:
                    BookmarkMenu.paintItem(graphics, page, index, appHost.colors[10]);
                    break;
                case 0:
                    paintText(index, page, graphics, appHost);
                    break;
                case 4:
                    if (subtype == 0) {
                        paintText(index, page, graphics, appHost);
                        break;
                    }
                    if (subtype == 6) {
                        this.paintImageItem(index, page, graphics);
                    }
                    break;
                case 6:
                    this.paintImageItem(index, page, graphics);
                    break;
                case 12: {
                    // Form subtype 7 draws nothing.
                    if (subtype == 7) {
                        break;
                    }
                    short ci = page.itemRefs[index];
                    Choice entry = (Choice) page.controls.elementAt(ci);

                    switch (subtype) {
                        case -121:
                        case 6:
                            this.paintButton(index, entry.text, page, graphics);
                            return;
                        case -120:
                            this.paintChoice(index, entry, page, graphics);
                            return;
                        case 0:
                        case 1:
                            this.paintField(index, entry.text, subtype, page, graphics);
                            return;
                        case 2:
                            // Checkboxes and radio buttons draw their state images at the item
                            // position.
                            graphics.drawImage(entry.checked
                                            ? Choice.checkedImage
                                            : Choice.uncheckedImage,
                                    page.itemX[index], page.itemY[index], 0);
                            return;
                        case 3:
                            graphics.drawImage(entry.checked
                                            ? Choice.radioOn
                                            : Choice.radioOff,
                                    page.itemX[index], page.itemY[index], 0);
                            return;
                        case 8:
                            this.paintImageItem(index, page, graphics);
                            return;
                        case 14:
                            this.paintSelect(index, entry, page, graphics);
                            return;
                        case 18:
                            this.paintTextArea(index, entry.text, entry.flags[0], page, graphics);
                            return;
                        default:
                            paintPushButton(index, entry.text, page, graphics);
                            return;
                    }
                }
                case 27: {
                    // Horizontal rule: thickness, dash style and colour
                    graphics.saveState();
                    // Rule data is three ints: thickness, line style and colour; one line is drawn
                    // per pixel of thickness. Style 1 draws with stroke style 0, any other style
                    // with 1.
                    int offset = page.itemOffsets[index];
                    int thickness = AppUtils.readInt(page.pageBytes, offset);
                    offset += 4;
                    int lineStyle = AppUtils.readInt(page.pageBytes, offset);
                    offset += 4;
                    graphics.setColor(AppUtils.readInt(page.pageBytes, offset));
                    for (int ti = 0; ti < thickness; ++ti) {
                        graphics.setStrokeStyle(lineStyle == 1 ? 0 : 1);
                        graphics.drawLine(0, page.itemY[index] + ti,
                                page.itemWidth[index],
                                page.itemY[index] + ti);
                    }
                    graphics.restoreState();
                    break;
                }
                case 44:
                    this.paintToggle(index, page, graphics);
                    break;
                default:
                    graphics.drawRect(page.itemX[index],
                            page.itemY[index],
                            page.itemWidth[index],
                            page.itemHeight[index]);
                    break;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Paints a single-line input: fill, text shortened with two dots when it does not fit 10 px
     * less than the item width, and a bevel. Subtype 1 always shows nine asterisks, whatever the
     * length.
     */
    private final void paintField(int index, String text, byte subtype,
            Page page, TranslatedGraphics g) {
        g.saveState();
        short x = page.itemX[index];
        int y = page.itemY[index];
        g.setColor(this.host.colors[44]);
        g.fillRect(x, y, page.itemWidth[index], page.itemHeight[index]);
        if (text != null && text.length() > 0) {
            g.setColor(this.host.colors[43]);
            int availW = page.itemWidth[index] - 10;
            int fitEnd = AppUtils.getWrapIndex(text, availW, g.graphics.getFont());
            String shown;
            if (subtype != 1) {
                if (fitEnd != text.length()) {
                    shown = AppUtils.concat2(text.substring(0, fitEnd), "..");
                } else {
                    shown = text;
                }
            } else {
                shown = "*********";
            }
            g.drawAlignedText(shown, x + 5, y, page.itemWidth[index] - 10, page.itemHeight[index], 1, 2);
        }
        g.drawBevel(x, y, page.itemWidth[index], page.itemHeight[index],
                new int[]{this.host.colors[40], this.host.colors[41]},
                new int[]{this.host.colors[42], this.host.colors[41]}, true);
        g.restoreState();
    }

    /**
     * Paints a multi-line input with rows lines, each item height / rows tall; each line takes as
     * much of the remaining text as fits, and painting stops when the text runs out or the rows
     * are used up.
     */
    private final void paintTextArea(int index, String text, byte rows,
            Page page, TranslatedGraphics g) {
        g.saveState();
        short x = page.itemX[index];
        int y = page.itemY[index];
        int bottom = page.itemY[index] + page.itemHeight[index];
        g.setColor(this.host.colors[44]);
        g.fillRect(x, y, page.itemWidth[index], page.itemHeight[index]);
        if (text != null && text.length() > 0) {
            g.setColor(this.host.colors[43]);
            int lineY = y;
            int lineH = page.itemHeight[index] / rows;
            String rest = text;
            for (int row = 0; row < rows && lineY <= bottom; row++) {
                int availW = page.itemWidth[index] - 5;
                int fitEnd = AppUtils.getBreakIndex(rest, availW, g.graphics.getFont(), true);
                g.drawAlignedText(rest.substring(0, fitEnd), x + 5, lineY, page.itemWidth[index] - 5, lineH, 1, 2);
                if (fitEnd == rest.length()) {
                    break;
                }
                lineY += lineH;
                rest = rest.substring(fitEnd, rest.length());
            }
        }
        g.drawBevel(x, y, page.itemWidth[index], page.itemHeight[index],
                new int[]{this.host.colors[40], this.host.colors[41]},
                new int[]{this.host.colors[42], this.host.colors[41]}, true);
        g.restoreState();
    }

    /**
     * Paints a generic form button: gradient body, bevel, and the label over it in a fixed dark
     * colour.
     */
    private static void paintPushButton(int index, String text,
            Page page, TranslatedGraphics g) {
        g.saveState();
        g.drawImage(TranslatedGraphics.createGradientImage(new int[]{buttonColors[0], buttonColors[5], buttonColors[6], buttonColors[7]},
                page.itemWidth[index], page.itemHeight[index]), page.itemX[index], page.itemY[index], 20);
        g.drawBevel(page.itemX[index], page.itemY[index], page.itemWidth[index], page.itemHeight[index],
                new int[]{buttonColors[1], buttonColors[3]}, new int[]{buttonColors[2], buttonColors[4]}, true);
        g.restoreState();
        if (text != null) {
            g.setColor(3552822);
            g.drawAlignedText(text, page.itemX[index], page.itemY[index], page.itemWidth[index],
                    page.itemHeight[index], 2, 2);
        }
    }

    /**
     * Paints a text or link item. Item data holds the colour, an int skipped here, the font index,
     * the length and the UTF bytes, then a 2-byte index into textWraps and a style class index;
     * subtype 0 items have 4 more bytes in front. Without a wrap table nothing is drawn.
     */
    private static final void paintText(int itemIdx, Page page,
            TranslatedGraphics g, AppHost appHost) {
        char[] decodeBuf = PageCanvas.charBuffer;
        try {
            int offset = page.itemOffsets[itemIdx];
            if (page.itemSubtypes[itemIdx] == 0) {
                offset += 4;
            }

            int textColor = AppUtils.readInt(page.pageBytes, offset);
            // Two special colour values are replaced by theme colours 47 and 48.
            if (textColor == -1577058305) {
                textColor = appHost.colors[47];
            } else if (textColor == -1560281089) {
                textColor = appHost.colors[48];
            }
            offset += 4;
            offset += 4;

            int fontIndex = AppUtils.readInt(page.pageBytes, offset);
            offset += 4;

            boolean isFocused = itemIdx == page.focusIndex;
            boolean wasFocused = itemIdx == page.prevFocus;

            int charCount = AppUtils.readShort(page.pageBytes, offset);
            offset += 2;

            int decoded;
            try {
                decoded = AppUtils.decodeUtf(page.pageBytes, offset, charCount, decodeBuf, 0);
            } catch (Exception e) {
                decodeBuf = new char[charCount];
                decoded = AppUtils.decodeUtf(page.pageBytes, offset, charCount, decodeBuf, 0);
            }
            int pos = offset + charCount;
            int breakIndex = AppUtils.readShort(page.pageBytes, pos);
            pos += 2;

            int[] breaks = breakIndex < page.textWraps.length && breakIndex >= 0
                    ? (int[]) page.textWraps[breakIndex] : null;
            if (breaks == null)
                return;

            int styleIndex = AppUtils.readInt(page.pageBytes, pos);
            // A style class can set the colour through TextUtil.lookupStyle; -1 means no style or
            // no override.
            if (styleIndex != -1) {
                String styleName = (String) page.styleClasses.elementAt(styleIndex);
                int styleColor = TextUtil.lookupStyle(styleName, page.attributes, 1);
                if (styleColor != -1) {
                    textColor = styleColor;
                }
            }

            Font origFont = g.graphics.getFont();
            int cellH = origFont.getHeight();
            Font customFont = null;

            if (fontIndex >= 0 && page.fonts != null
                    && fontIndex < page.fonts.size()) {
                customFont = (Font) page.fonts.elementAt(fontIndex);
            }

            if (customFont != null) {
                g.setFont(customFont);
                cellH = customFont.getHeight();
            }

            // Focused text gets colours[12] behind it and colours[11] as text colour; otherwise
            // the line's own colour is the background.
            int bgColor = isFocused ? appHost.colors[12] : page.lineColors[page.itemLines[itemIdx]];
            if (bgColor == -1140850689) {
                bgColor = AppHost.colorBg;
            }

            // A table with no line ends is drawn as one line at the item's position.
            if (breaks.length <= 1) {
                if (isFocused || wasFocused) {
                    g.setColor(bgColor);
                    g.fillRect(page.itemX[itemIdx] - 1,
                            page.itemY[itemIdx],
                            g.graphics.getFont().charsWidth(decodeBuf, 0, decoded) + 2, cellH);

                    if (isFocused) {
                        textColor = appHost.colors[11];
                    }
                }
                g.setColor(textColor);
                g.drawText(new String(decodeBuf, 0, decoded),
                        page.itemX[itemIdx],
                        page.itemY[itemIdx], 20);
            } else {
                // Text wrapped over several lines
                g.setColor(textColor);

                // Wrapped items store negated coordinates: the first line starts at -itemX, later
                // lines at the margin and at the top of each following line.
                int startX = -page.itemX[itemIdx];
                int drawY = -page.itemY[itemIdx];
                int lineIdx = page.itemLines[itemIdx];
                int prevEnd = 0;

                // breaks[0] is one more than the line count and breaks[1..] hold the end char
                // index of each line. Example: {3, 10, 25} draws chars 0 to 10 on the first line
                // and 10 to 25 on the next.
                for (int ri = 1; ri < breaks[0]; ri++) {
                    lineIdx++;
                    // Only lines whose top or bottom falls inside the page bar, in screen terms
                    // through the graphics offset, are drawn.
                    boolean inView = AppUtils.isInsideRect(
                            startX + g.offsetX,
                            drawY + g.offsetY,
                            0, AppHost.barY,
                            AppHost.viewWidth,
                            AppHost.barHeight)
                            || AppUtils.isInsideRect(
                            startX + g.offsetX,
                            drawY + cellH + g.offsetY,
                            0, AppHost.barY,
                            AppHost.viewWidth,
                            AppHost.barHeight);

                    if ((isFocused || wasFocused) && inView) {
                        g.setColor(bgColor);
                        g.fillRect(startX - 1, drawY,
                                g.graphics.getFont().charsWidth(decodeBuf, prevEnd,
                                        breaks[ri] - prevEnd) + 2,
                                cellH);

                        if (isFocused) {
                            textColor = appHost.colors[11];
                        }
                        g.setColor(textColor);
                    }

                    if (inView) {
                        g.drawText(
                                new String(decodeBuf, prevEnd, breaks[ri] - prevEnd),
                                startX, drawY, 20);
                    }

                    prevEnd = breaks[ri];
                    startX = TypesetEngine.margin;
                    drawY = page.lineTops[lineIdx];
                }
            }

            if (customFont != null) {
                g.setFont(origFont);
            }
            return;
        } catch (Exception e) {
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Paints an image item, or a placeholder while the image is not decoded. Decoding happens only
     * while the page is not scrolling: on platform 0 at once, otherwise it is queued on the host
     * and shows on a later paint.
     */
    private final void paintImageItem(int itemIdx, Page page,
            TranslatedGraphics g) {
        g.saveState();
        try {
            int offset = page.itemOffsets[itemIdx];
            if (page.itemTypes[itemIdx] == 4) {
                offset += 4;
            }

            int imageRef = AppUtils.readInt(page.pageBytes, offset);
            short slot = page.imageSlots[imageRef];
            short width = page.itemWidth[itemIdx];
            int height = page.itemHeight[itemIdx];

            Image img = null;
            String keyName = null;
            boolean hasData = false;

            if (slot >= 0 && slot < page.images.size()) {
                try {
                    keyName = readString(page, itemIdx);
                    byte platform = (byte) AppUtils.platformType;

                    Image cached = (Image) page.images.elementAt(slot);
                    Image resolved;
                    // Names starting with ext: are built-in images; the two names handled here map
                    // to logo images held in code.
                    if (keyName != null && keyName.startsWith("ext:")) {
                        if ("ext:ucweblogo".equals(keyName)) {
                            cached = AppUtils.logoImage;
                        } else if ("ext:catalog-img".equals(keyName)) {
                            cached = ViewState.logoImage;
                        }
                        resolved = cached;
                    } else if (page.scrollOffset == page.drawOffset
                            && (this.host.busy != 2 || platform == 0)
                            && cached == null) {
                        // Decode or fetch the image only while not scrolling
                        if (page.rawImages.elementAt(slot) == null) {
                            resolved = null;
                        } else {
                            if (platform == 0) {
                                cached = page.getImage(slot);
                            } else {
                                this.host.queueLoad(page, slot);
                            }
                            resolved = cached;
                        }
                    } else {
                        resolved = cached;
                    }
                    img = resolved;
                    hasData = page.rawImages.elementAt(slot) != null;
                } catch (Exception e) {
                }
            }

            boolean isLogo = "ext:ucweblogo".equals(keyName);
            // The focus, the previous focus and the logo get a fresh background under them, so old
            // highlights vanish.
            boolean needsFill = page.prevFocus == itemIdx
                    || page.focusIndex == itemIdx
                    || isLogo;

            if (needsFill) {
                // The line lookup uses itemIdx, so the fill takes the colour of the image's own
                // line.
                int bgColor = isLogo ? 16777215 : page.lineColors[page.itemLines[itemIdx]];
                if (bgColor == -1140850689) {
                    bgColor = AppHost.colorBg;
                }
                g.setColor(bgColor);
                g.fillRect(page.itemX[itemIdx],
                        page.itemY[itemIdx],
                        width, height);
            }

            if (img != null && width > 0 && height > 0) {
                g.drawImage(img, page.itemX[itemIdx],
                        page.itemY[itemIdx], 20);
            } else if (width > 0 && height > 0) {
                // Placeholder box with a label
                int badgeStroke = 6591981;
                int textColor = 16777215;
                int labelBgColor = 16777215;
                String badgeLabel = WebClient.miscLabels[22];
                Font origFont = g.graphics.getFont();
                int labelW = origFont.stringWidth(badgeLabel);
                int labelH = origFont.getHeight();

                g.setClip(page.itemX[itemIdx],
                        page.itemY[itemIdx], width + 1, height + 1);

                // A grey box marks raw data that is present but not decoded; a framed box with the
                // miscLabels[22] badge marks no data.
                if (hasData) {
                    g.setColor(14474460);
                    g.fillRect(page.itemX[itemIdx],
                            page.itemY[itemIdx], width, height);
                } else {
                    g.setColor(labelBgColor);
                    g.fillRect(page.itemX[itemIdx],
                            page.itemY[itemIdx], width, height);
                    g.setColor(badgeStroke);
                    g.drawRect(page.itemX[itemIdx],
                            page.itemY[itemIdx], width, height);
                    g.fillRect(page.itemX[itemIdx],
                            page.itemY[itemIdx],
                            labelW + 2, labelH);
                    g.setColor(textColor);
                    g.drawText(badgeLabel,
                            page.itemX[itemIdx],
                            page.itemY[itemIdx], 20);
                }
                g.restoreClip();
            }
        } catch (Exception e) {
            return;
        } finally {
            g.restoreState();
        }
    }

    /**
     * Paints a built-in input box: ext:uip shows the address icon and AppHost.initialText, keyword
     * the selected or default search icon and AppHost.searchQuery; empty text falls back to the
     * decoded flags value. The text is shortened with two dots to fit.
     */
    private final void paintChoice(int itemIdx, Choice entry, Page page,
            TranslatedGraphics g) {
        g.saveState();
        try {
            String fieldText = null;
            Image fieldIcon = null;
            String keyName = AppUtils.decodeUtf8(entry.name);
            String value = AppUtils.decodeUtf8(entry.flags);

            if (keyName.equals("ext:uip")) {
                fieldIcon = AppUtils.addressIcon;
                fieldText = AppHost.initialText;
            } else if (keyName.equals("keyword")) {
                Image keyImage = this.host.getSelectedIcon();
                fieldIcon = keyImage != null && this.host.choiceIndex != -1
                        ? keyImage : AppUtils.searchIcon;
                fieldText = AppHost.searchQuery;
            }

            int tagX = PageCanvas.paintTag(g, fieldIcon,
                    page.itemX[itemIdx], page.itemY[itemIdx],
                    page.itemWidth[itemIdx], page.itemHeight[itemIdx], this.host);

            if (fieldText == null || fieldText.length() <= 0) {
                fieldText = value;
            }

            int availW = page.itemWidth[itemIdx] - 10;
            Font origFont = g.graphics.getFont();
            int fitEnd = AppUtils.getWrapIndex(fieldText, availW, origFont);
            String displayText;
            if (fitEnd != fieldText.length()) {
                displayText = AppUtils.concat2(fieldText.substring(0, fitEnd), "..");
            } else {
                displayText = fieldText;
            }
            g.setColor(this.host.colors[43]);
            g.drawAlignedText(displayText, tagX, page.itemY[itemIdx],
                    page.itemWidth[itemIdx] - (tagX - page.itemX[itemIdx]),
                    page.itemHeight[itemIdx], 1, 2);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Paints a field box with an optional icon and returns the x where text starts
    public static final int paintTag(TranslatedGraphics g, Image icon,
            int x, int y, int w, int h, AppHost appHost) {
        // Example: x 10 with a 16 px wide icon gives text x 10 + 5 + 16 + 5 = 36; without an icon
        // 15.
        g.saveState();
        int tagX = x;
        int tagY = y;
        int tagW = w;
        int tagH = h;

        g.setColor(appHost.colors[44]);
        g.fillRect(tagX, tagY, tagW, tagH);

        int textX = tagX;
        try {
            Image iconImg = icon;
            if (icon != null) {
                g.saveClip();
                g.setClip(tagX, tagY, tagW, tagH);
                // The icon is clipped to the box, 5 px from its left edge and centred vertically.
                g.drawImage(iconImg, tagX + 5, tagY + (tagH - iconImg.getHeight() >> 1), 20);
                textX += iconImg.getWidth() + 5;
                iconImg.getWidth();
                g.restoreClip();
            }
        } catch (Exception e) {
        }
        g.drawBevel(tagX, tagY, tagW, tagH,
                new int[]{appHost.colors[40], appHost.colors[41]},
                new int[]{appHost.colors[42], appHost.colors[41]}, true);

        g.restoreState();
        return textX + 5;
    }

    // Text field with a labelled button on its right
    private final void paintButton(int itemIdx, String fieldText,
            Page page, TranslatedGraphics g) {
        // The button is as wide as the miscLabels[51] label plus 4 and sits at the right end; the
        // field text is limited to the space left of it.
        g.saveState();
        try {
            short labelX = page.itemX[itemIdx];
            int labelY = page.itemY[itemIdx];
            int endX = page.itemX[itemIdx] + page.itemWidth[itemIdx];
            int endY = page.itemY[itemIdx] + page.itemHeight[itemIdx];
            short labelW = page.itemWidth[itemIdx];
            int labelH = page.itemHeight[itemIdx];
            String buttonText = WebClient.miscLabels[51];
            int buttonH = labelH;
            int buttonW = g.graphics.getFont().stringWidth(buttonText) + 4;
            int buttonX = endX - buttonW;
            int buttonY = labelY;
            int buttonRight = buttonX + buttonW;
            int buttonBottom = buttonY + buttonH;
            int fieldRight = buttonX - 1;

            g.setColor(this.host.colors[44]);
            g.fillRect(labelX, labelY, labelW, labelH);
            if (fieldText != null) {
                g.setColor(this.host.colors[43]);
                g.drawAlignedText(fieldText, labelX + 1, labelY,
                        fieldRight - labelX - 1, labelH, 1, 2);
            }
            g.setColor(this.host.colors[40]);
            g.drawLine(labelX, labelY, labelX, endY);
            g.drawLine(labelX, labelY, fieldRight, labelY);

            g.setColor(this.host.colors[41]);
            g.drawLine(labelX + 1, labelY + 1, labelX + 1, endY);
            g.drawLine(labelX + 1, labelY + 1, fieldRight, labelY + 1);
            g.setColor(this.host.colors[42]);
            g.drawLine(fieldRight, labelY, fieldRight, endY);
            g.drawLine(labelX, endY, fieldRight, endY);

            g.setColor(buttonColors[0]);
            g.fillRect(buttonX, buttonY, buttonW, buttonH);
            g.setColor(buttonColors[3]);
            g.drawLine(buttonX + 1, buttonY + 1, buttonX + 1, buttonBottom);
            g.drawLine(buttonX + 1, buttonY + 1, buttonRight, buttonY + 1);
            g.setColor(buttonColors[4]);
            g.drawLine(buttonX + 1, buttonBottom - 1, buttonRight - 1, buttonBottom - 1);
            g.drawLine(buttonRight - 1, buttonY + 1, buttonRight - 1, buttonBottom - 1);
            g.setColor(buttonColors[2]);
            g.drawLine(buttonX, buttonY, buttonX, buttonBottom);
            g.drawLine(buttonX, buttonY, buttonRight, buttonY);
            g.setColor(buttonColors[1]);
            g.drawLine(buttonRight, buttonY, buttonRight, buttonBottom);
            g.drawLine(buttonX, buttonBottom, buttonRight, buttonBottom);
            g.drawAlignedText(buttonText, buttonX, buttonY, buttonW, buttonH, 2, 2);
        } catch (Exception e) {
            return;
        } finally {
            g.restoreState();
        }
    }

    /**
     * Paints a drop-down: only a single select with a valid selection shows its option text. The
     * 20 px box on the right holds the arrow, and a focused select uses colours[9] with white
     * text.
     */
    private final void paintSelect(int itemIdx, Choice entry,
            Page page, TranslatedGraphics g) {
        g.saveState();
        boolean isSelected = itemIdx == page.focusIndex;
        String displayText = null;

        if (entry.flags[0] == 0
                && entry.selected[0] >= 0
                && entry.selected[0] < entry.options.size()) {
            Object[] option = (Object[]) entry.options.elementAt(entry.selected[0]);
            displayText = (String) option[0];
        }

        if (isSelected) {
            g.setColor(this.host.colors[9]);
        } else {
            g.setColor(this.host.colors[44]);
        }
        g.fillRect(page.itemX[itemIdx], page.itemY[itemIdx], page.itemWidth[itemIdx], page.itemHeight[itemIdx]);

        short sx = page.itemX[itemIdx];
        int sy = page.itemY[itemIdx];
        int ex = page.itemX[itemIdx] + page.itemWidth[itemIdx];
        int ey = page.itemY[itemIdx] + page.itemHeight[itemIdx];

        int boxX = ex - 20;
        g.setColor(dropDownColors[4]);
        g.drawLine(sx + 1, sy + 1, boxX - 1, sy + 1);
        g.drawLine(sx + 1, sy + 1, sx + 1, ey - 1);

        g.setColor(dropDownColors[0]);
        g.fillRect(boxX, sy, 20, page.itemHeight[itemIdx]);

        g.setColor(dropDownColors[2]);
        g.drawLine(boxX + 1, sy + 1, boxX + 1, ey);
        g.drawLine(boxX + 1, sy + 1, ex, sy + 1);
        g.setColor(dropDownColors[3]);
        g.drawLine(boxX + 1, ey - 1, ex - 1, ey - 1);
        g.drawLine(ex - 1, sy + 1, ex - 1, ey - 1);

        g.setColor(dropDownColors[1]);
        g.drawRect(page.itemX[itemIdx], page.itemY[itemIdx], page.itemWidth[itemIdx], page.itemHeight[itemIdx]);
        g.drawLine(boxX, sy, boxX, ey);

        // Drop-down arrow
        int cx = boxX + (ex - boxX >> 1);
        int cy = sy + (ey - sy >> 1);
        // fillTriangle goes to the raw Graphics, so the translation offsets are added by hand.
        g.graphics.fillTriangle(cx + g.offsetX, cy + 2 + g.offsetY,
                cx - 4 + g.offsetX, cy - 2 + g.offsetY,
                cx + 4 + g.offsetX, cy - 2 + g.offsetY);

        if (displayText != null && displayText.length() > 0) {
            int fitEnd = AppUtils.getWrapIndex(displayText, boxX - sx - 10, g.graphics.getFont());
            String displayStr;
            if (fitEnd != displayText.length()) {
                displayStr = AppUtils.concat2(displayText.substring(0, fitEnd), "..");
            } else {
                displayStr = displayText;
            }

            if (isSelected) {
                g.setColor(16777215);
            } else {
                g.setColor(this.host.colors[43]);
            }
            g.drawAlignedText(displayStr, page.itemX[itemIdx] + 5, page.itemY[itemIdx],
                    boxX - sx - 10,
                    page.itemHeight[itemIdx], 1, 2);
        }
        g.restoreState();
    }

    /**
     * Paints a collapsible block header. Flags 1 gets a two-part fill, a border and a folded or
     * unfolded icon on the right; other blocks get a fold mark on the left, and when focused the
     * focus box surrounds only that mark.
     */
    private final void paintToggle(int itemIdx, Page page,
            TranslatedGraphics g) {
        g.saveState();
        try {
            short labelX = page.itemX[itemIdx];
            int labelY = page.itemY[itemIdx];
            int labelW = page.itemWidth[itemIdx] - 1;
            int labelH = page.itemHeight[itemIdx] - 1;
            boolean isSelected = page.focusIndex == itemIdx;
            short ni = page.itemRefs[itemIdx];
            TreeNode contentNode = (TreeNode) page.blocks.elementAt(ni);

            int borderColor = this.host.colors[22];
            int topColor = this.host.colors[23];
            int bottomColor = this.host.colors[24];
            int topH = labelH >> 1;
            int bottomH = labelH - topH;
            if (contentNode.flags == 1) {
                g.setColor(topColor);
                g.fillRect(labelX, labelY, labelW, topH);
                g.setColor(bottomColor);
                g.fillRect(labelX, labelY + topH, labelW, bottomH);
                g.setColor(borderColor);
                g.drawRect(labelX, labelY, labelW, labelH);
            }

            g.setColor(contentNode.flags == 1 ? 16775930 : 0);

            Image icon = contentNode.expanded == 0
                    ? AppUtils.foldedIcon : AppUtils.unfoldedIcon;
            int iconW = (icon == null) ? 0 : icon.getWidth();
            int iconH = (icon == null) ? 0 : icon.getHeight();

            Font origFont = g.graphics.getFont();
            int availW = labelW - origFont.stringWidth("  ..") - iconW;

            int markW = 0;
            int markH = 0;
            int markX = 0;
            int markY = 0;

            if (contentNode != null) {
                int textX = labelX;
                int textW = labelW;
                String displayText;
                if (contentNode.flags == 1) {
                    displayText = contentNode.label;
                } else {
                    displayText = contentNode.label;
                    Image mark = contentNode.expanded == 0
                            ? AppUtils.foldedMark : AppUtils.unfoldedMark;
                    if (mark != null) {
                        markW = mark.getWidth();
                        markH = mark.getHeight();
                        markX = textX + 1;
                        markY = labelY + (labelH - markH >> 1);
                        textX += markW + 2;
                        textW -= markW + 2;
                        g.drawImage(mark, markX, markY, 20);
                    }
                }

                if (displayText != null) {
                    g.drawAlignedText(AppUtils.truncateText(displayText, availW, origFont, null),
                            textX + 4, labelY, textW - 8, labelH, 1, 2);
                }
            }

            if (contentNode.flags == 1 && icon != null) {
                g.drawImage(icon,
                        labelX + labelW - iconW - 4,
                        labelY + (labelH - iconH >> 1), 20);
            }

            if (isSelected && contentNode.flags != 1) {
                paintFocusBox(g, markX, markY, markW, markH, -1, -1);
            }
        } catch (Exception e) {
            return;
        } finally {
            g.restoreState();
        }
    }

    private boolean isSecondary() {
        // Secondary views cap the history at 3 entries in addPage.
        return this.kind > 0;
    }

    public final boolean isSecondaryView() {
        return isSecondary();
    }
}
