/*
 * Turns page content such as text runs, links, images, form controls, rules and foldable blocks
 * into a Page's parallel per-item arrays and two byte streams. Every add method appends an op
 * through appendOp or writeOp, which advances page.maxIndex and records where the op's payload
 * starts in pageStream. addBox or wrapText then places the op at cursorX and cursorY, and
 * breakLine starts new lines and records each line's top and color. Font and color state sit on
 * stacks so nested styles can be popped back. initPage must run before any content is added, and
 * layout later replays items from page.relayoutStart once image or block sizes are known.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out page content into per-op arrays on a Page: each op gets a slot at page.maxIndex, each
 * line a slot at page.currentLine, and text/op payloads are written to the page and index streams.
 */
public final class TypesetEngine
{
    /**
     * Target page whose arrays, streams, fonts and controls every method writes into.
     */
    private Page page;
    /**
     * Holds indexes into page.fonts. The entry the constructor pushes stays at the bottom, because
     * popFont only pops while more than one entry remains.
     */
    private Stack fontIndexStack;
    /**
     * Null until the first addFont call, which uses that to start from baseFont instead of
     * currentFont.
     */
    private Integer currentFontIndex;
    private Font currentFont;
    public Font baseFont;
    /**
     * Text colors pushed by pushColor. A zero entry keeps the color already in use but still pairs
     * with a popColor.
     */
    private Stack colorStack;
    private int bgColor;
    private int textColor;
    /**
     * Bit 0 is the underline bit. The whole value is written with each text op.
     */
    private int styleFlags;
    private int linkColor;
    private int highlightColor;
    public int lineWidth;
    /**
     * Horizontal pen position on the open line. After a line break it starts at margin.
     */
    private int cursorX;
    /**
     * Top of the open line. Each break moves it down by gapHeight plus the tallest item on the
     * line.
     */
    public int cursorY;
    private int openLineHeight;
    public static int margin;
    public static int gapHeight;
    public static int itemSpacing;
    /**
     * Set by breakLine so that the next op appended is recorded as the first item of the new line.
     */
    private boolean lineEndPending;
    private DataOutputStream pageOut;
    private DataOutputStream indexOut;
    /**
     * Foldable block currently being filled. When its expanded field is 0, the boxes placed inside
     * it take no space.
     */
    private TreeNode openBlock;
    
    /**
     * Uses init true and mode 0, so the engine gets the main font and the full view width.
     */
    public static TypesetEngine create(final Page page) {
        return create(page, true, 0);
    }
    
    public static TypesetEngine create(final Page page, final boolean init) {
        return create(page, init, 0);
    }
    
    /**
     * Mode 0 picks the main font and view width, and any other mode picks the small font and popup
     * width. A null page raises an Exception that sneakyThrow passes on unchecked, without a
     * throws clause.
     */
    public static TypesetEngine create(final Page page, final boolean init, final int mode) {
        try {
            if (page != null) {
                return new TypesetEngine(page, init, mode);
            }
            throw new Exception(" TypesetEngine Construct Null ");
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    private TypesetEngine(final Page page, final boolean init, final int mode) {
        this.page = null;
        this.fontIndexStack = null;
        this.currentFontIndex = null;
        this.currentFont = null;
        this.baseFont = null;
        this.colorStack = null;
        this.bgColor = -1140850689;
        this.textColor = -1140850689;
        this.styleFlags = 0;
        this.linkColor = -1577058305;
        this.highlightColor = -1560281089;
        this.lineWidth = AppHost.viewWidth;
        this.cursorX = 0;
        this.cursorY = 2;
        this.openLineHeight = 0;
        this.lineEndPending = false;
        this.pageOut = null;
        this.indexOut = null;
        this.openBlock = null;
        this.page = page;
        // Without init, the font and color stacks stay null and baseFont is unset, so the font,
        // color and text methods need an engine built with init true.
        if (init) {
            this.page.font = ((mode == 0) ? AppUtils.createMainFont() : AppUtils.smallFont);
            this.fontIndexStack = new Stack();
            this.colorStack = new Stack();
            this.baseFont = ((mode == 0) ? this.page.font : AppUtils.smallFont);
            this.textColor = this.page.defaultColor;
            this.bgColor = this.page.defaultColor;
            this.lineWidth = ((mode == 0) ? AppHost.viewWidth : AppHost.popupWidth);
            // A page with its own view size overrides the width chosen from the mode.
            if (this.page.viewSize != null) {
                this.lineWidth = this.page.viewSize[0];
            }
            // Pushes the base font at its own size as the permanent bottom font entry and
            // registers it in page.fonts.
            this.addFont(0, 0, this.baseFont.getSize());
            // The page default color becomes the bottom of the color stack, which popColor falls
            // back to.
            this.colorStack.push(new Integer(this.textColor));
        }
    }
    
    public final void initPage(final int streamSize, final int imageCount) {
        if (this.page != null) {
            this.page.streamSize = streamSize;
            // Example: a streamSize of 4096 gives 128 item slots and 64 line slots, while 2048 or
            // less gives 64 and 32. The index stream starts at one eighth of the page stream.
            final int capacity = (this.page.streamSize > 2048) ? 128 : 64;
            this.page.ensureCapacity(capacity);
            this.page.ensureLineCapacity(capacity >> 1);
            this.page.imageCount = (short)imageCount;
            this.page.images = new Vector(imageCount);
            this.page.rawImages = new Vector(imageCount);
            this.page.imageUrls = new Vector(imageCount);
            // Both image maps get imageCount + 1 slots filled with -1, meaning no op or no loaded
            // image yet.
            this.page.imageItems = Page.resizeShortArray(null, imageCount + 1, -1);
            this.page.imageSlots = Page.resizeShortArray(null, imageCount + 1, -1);
            this.page.colorOverrides = new Vector();
            this.page.controls = new Vector(capacity >> 1);
            this.page.pageStream = new ByteArrayOutputStream(streamSize);
            this.page.indexStream = new ByteArrayOutputStream(streamSize >> 3);
            AppUtils.resetShorts(this.page.wrapItems);
        }
        // The streams are created even when page is null, so calling this with no page fails here
        // with a null reference.
        this.pageOut = new DataOutputStream(this.page.pageStream);
        this.indexOut = new DataOutputStream(this.page.indexStream);
    }
    
    /**
     * Returns the position of the font in page.fonts, adding it when no equal face, style and
     * size is present, so equal fonts share one index.
     */
    private int indexOfFont(final Font element) {
        if (element == null || this.page.fonts == null) {
            return -1;
        }
        int indexOf;
        // indexOf finds the same Font object. The loop that follows also catches a separate Font
        // object with matching face, style and size.
        if ((indexOf = this.page.fonts.indexOf(element)) != -1) {
            return indexOf;
        }
        final int size = this.page.fonts.size();
        for (int i = 0; i < size; ++i) {
            final Font font;
            if ((font = (Font)this.page.fonts.elementAt(i)).getFace() == element.getFace() && element.getStyle() == font.getStyle() && element.getSize() == font.getSize()) {
                return i;
            }
        }
        // When nothing matches, the font is appended, and its index is the size before the append.
        this.page.fonts.addElement(element);
        return size;
    }
    
    /**
     * ORs the given style into the current style and keeps the current size, so styles add up
     * while nested.
     */
    public final void pushStyle(final int style) {
        this.addFont(0, style, this.currentFont.getSize());
    }
    
    /**
     * Only the size changes. ORing 0 keeps the current face and style.
     */
    public final void pushSize(final int size) {
        this.addFont(0, 0, size);
    }
    
    /**
     * The new font takes the current face, the current style ORed with style, and the given size.
     * It is pushed so a later popFont can restore the previous one.
     */
    private final void addFont(final int face, final int style, final int size) {
        if (this.currentFontIndex == null) {
            this.currentFont = this.baseFont;
        }
        this.currentFont = Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | style, size);
        this.currentFontIndex = new Integer(this.indexOfFont(this.currentFont));
        // Each push needs a matching popFont, or later text stays in this font.
        this.fontIndexStack.push(this.currentFontIndex);
    }
    
    /**
     * Pops one font and reloads the Font for the new top index from page.fonts. The base entry is
     * never popped, and any failure leaves the current font unchanged.
     */
    public final void popFont() {
        try {
            if (this.fontIndexStack.size() > 1) {
                this.fontIndexStack.pop();
                this.currentFontIndex = (Integer)this.fontIndexStack.peek();
                this.currentFont = (Font)this.page.fonts.elementAt(this.currentFontIndex);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Sets bit 0 of styleFlags, which each text op written afterwards carries.
     */
    public final void setUnderline() {
        this.styleFlags |= 0x1;
    }
    
    public final void clearUnderline() {
        this.styleFlags &= 0xFFFFFFFE;
    }
    
    /**
     * Forces a break even when nothing is on the line, so calling it twice leaves an empty line.
     */
    public final void newLine() {
        this.breakLine(true, false);
    }
    
    /**
     * Keeps scrollOffset so that the content end (cursorY plus the open line's height) is within one
     * view height, and never below 0.
     */
    public final void updateScroll() {
        this.page.contentHeight = this.cursorY + this.openLineHeight;
        int minHeight;
        // A missing view size, or one whose height is not positive, uses AppHost.barHeight as the
        // view height.
        if (this.page.viewSize == null || this.page.viewSize[1] <= 0) {
            minHeight = AppHost.barHeight;
        }
        else {
            minHeight = this.page.viewSize[1];
        }
        // Example: content end 500 with view height 320 and scrollOffset 300 moves scrollOffset back to
        // 180.
        if (this.page.contentHeight < this.page.scrollOffset + minHeight) {
            this.page.scrollOffset = this.page.contentHeight - minHeight;
        }
        if (this.page.scrollOffset < 0) {
            this.page.scrollOffset = 0;
        }
    }
    
    /**
     * openLineHeight holds the tallest item on the open line; it only grows until breakLine resets it.
     */
    private void ensureLineHeight(final int height) {
        if (height > this.openLineHeight) {
            this.openLineHeight = height;
            // Keeps contentHeight covering the open line while items are added to it.
            this.page.contentHeight = this.cursorY + this.openLineHeight;
        }
    }
    
    /**
     * Stores the subtype in the slot that appendOp has just taken.
     */
    private void writeOp(final int op, final int subType) {
        this.appendOp(op);
        this.page.itemSubtypes[this.page.maxIndex] = (byte)subType;
    }
    
    /**
     * Takes the next item slot and records its stream offset. Slot arrays grow by half once
     * itemCount reaches length - 1: for example, itemCount 63 with a length of 64 calls
     * ensureCapacity(94).
     */
    private void appendOp(final int op) {
        if (this.page.itemCount >= this.page.itemTypes.length - 1) {
            this.page.ensureCapacity(this.page.itemCount + (this.page.itemCount >> 1));
        }
        ++this.page.itemCount;
        ++this.page.maxIndex;
        this.page.itemTypes[this.page.maxIndex] = (byte)op;
        // Records where this op's payload begins, so layoutFrom can read the payload back from
        // pageBytes by item index.
        this.page.itemOffsets[this.page.maxIndex] = this.page.pageStream.size();
        // A break made just before this op marks this op as the first item of the new line.
        if (this.lineEndPending) {
            this.markEnd();
            this.lineEndPending = false;
        }
    }
    
    /**
     * Breaks only when something already sits past the margin, and returns whether it did.
     */
    public final boolean breakIfFull() {
        return this.breakLine(false, false);
    }
    
    /**
     * Starts a new line when forced or when the open line has content. It advances cursorY,
     * records the new line's top and color, and marks the line's first item either now (flush) or
     * at the next appended op.
     */
    private boolean breakLine(final boolean force, final boolean flush) {
        if (force || this.cursorX > TypesetEngine.margin) {
            this.cursorX = 0;
            // Example: cursorY 2, a tallest item of 14 and a gapHeight of 3 give a next line top
            // of 19.
            this.cursorY += TypesetEngine.gapHeight + this.openLineHeight;
            this.openLineHeight = 0;
            // cursorX was just set to 0, so every new line starts at margin.
            if (this.cursorX < TypesetEngine.margin) {
                this.cursorX = TypesetEngine.margin;
            }
            // Line arrays grow by half when full. For example, 32 lines grow to 48.
            if (this.page.lineCount >= this.page.lineTops.length) {
                this.page.ensureLineCapacity(this.page.lineCount + this.page.lineCount / 2);
            }
            ++this.page.lineCount;
            ++this.page.currentLine;
            this.page.lineTops[this.page.currentLine] = this.cursorY;
            this.page.contentHeight = this.cursorY;
            this.page.lineColors[this.page.currentLine] = this.textColor;
            this.lineEndPending = true;
            // With flush, the op now being placed becomes the line's first item. Without it, the
            // next op appended takes that role.
            if (flush) {
                this.markEnd();
                this.lineEndPending = false;
            }
            return true;
        }
        return false;
    }
    
    public final void setLinkColor(final int linkColor) {
        this.linkColor = linkColor;
    }
    
    /**
     * Restores the default value, which addText treats as no link color set.
     */
    public final void resetLinkColor() {
        this.linkColor = -1577058305;
    }
    
    /**
     * Records the current maxIndex as the first item of the current line.
     */
    private void markEnd() {
        this.page.lineFirstItems[this.page.currentLine] = this.page.maxIndex;
    }
    
    /**
     * Records which line the current op sits on.
     */
    private void markStart() {
        this.page.itemLines[this.page.maxIndex] = this.page.currentLine;
    }
    
    /**
     * Re-records the line color after textColor changes, so the open line takes the new color.
     */
    private void markColor() {
        this.page.lineColors[this.page.currentLine] = this.textColor;
    }
    
    /**
     * Maps an anchor name to the top of the current line. Empty names and names with the
     * "ucfocus|" prefix are not stored.
     */
    public final void addAnchor(final String s) {
        if (AppUtils.isEmpty(s)) {
            return;
        }
        final String prefix = "ucfocus|";
        if (s.startsWith(prefix)) {
            "normal".equals(s.substring(prefix.length(), s.length()).toLowerCase());
            return;
        }
        this.page.anchors.put(s, new Integer(this.cursorY));
    }
    
    /**
     * True only inside a foldable block that is collapsed.
     */
    private final boolean isHidden() {
        return this.openBlock != null && this.openBlock.expanded == 0;
    }
    
    /**
     * Places one rectangular item at the cursor, breaking lines first when needed. It records the
     * item's position, size and line, then advances cursorX by its width.
     */
    private void addBox(int width, int height, final boolean centered) {
        // Inside a hidden form block the real size is kept in hiddenWidths/hiddenHeights and the box
        // takes no space, so relayout can restore it later.
        if (this.isHidden()) {
            if (width != 0 && height != 0) {
                this.page.hiddenWidths[this.page.maxIndex] = (short)width;
                this.page.hiddenHeights[this.page.maxIndex] = (short)height;
            }
            width = 0;
            height = 0;
        }
        if (centered && width > 0) {
            // A centered box always starts at the margin of a fresh line. Example: lineWidth 240,
            // margin 3 and width 100 give cursorX = 3 + (240 - 3 - 100) / 2 = 71.
            this.breakLine(false, true);
            this.cursorX += (this.lineWidth - this.cursorX - width) / 2;
        }
        else if (width >= this.lineWidth - this.cursorX && this.cursorX > TypesetEngine.margin) {
            this.breakLine(false, true);
        }
        this.markStart();
        this.ensureLineHeight(height);
        this.page.itemX[this.page.maxIndex] = (short)this.cursorX;
        this.page.itemY[this.page.maxIndex] = this.cursorY;
        this.page.itemWidth[this.page.maxIndex] = (short)width;
        this.page.itemHeight[this.page.maxIndex] = height;
        this.cursorX += width;
        // Hidden boxes also skip the spacing, so they move the pen by nothing.
        if (!this.isHidden()) {
            this.cursorX += TypesetEngine.itemSpacing;
        }
        // Breaking after a centered box keeps the box alone on its line.
        if (centered) {
            this.breakLine(false, false);
        }
    }
    
    /**
     * With relayout the wraps replace the entry at slot; otherwise a new wrapItems slot is taken and
     * its index returned, or -1 when wrapping failed.
     */
    private int addText(final byte[] text, final boolean relayout, final int slot, final boolean centered) {
        // wrapText also places the text, moving the cursor and breaking lines, before the breaks
        // are stored.
        final int[] breaks = this.wrapText(text, centered);
        short result = -1;
        if (relayout) {
            this.page.textWraps[slot] = breaks;
        }
        else {
            short index;
            if (breaks == null) {
                index = -1;
            }
            else {
                // wrapItems and textWraps grow together, doubling, before the last slot is used, so
                // both stay the same length.
                if (this.page.lastWrap == this.page.wrapItems.length - 1) {
                    // Example: with 16 slots and lastWrap at 15, both arrays grow to 32, and new
                    // wrapItems slots are filled with -1.
                    final int newLength = this.page.wrapItems.length << 1;
                    this.page.wrapItems = Page.resizeShortArray(this.page.wrapItems, newLength, -1);
                    final Object[] grown = new Object[newLength];
                    if (this.page.textWraps != null) {
                        System.arraycopy(this.page.textWraps, 0, grown, 0, this.page.textWraps.length);
                    }
                    this.page.textWraps = grown;
                }
                // wrapItems maps the wrap slot back to the op that owns it. The slot index is what
                // addText writes into the stream.
                this.page.wrapItems[++this.page.lastWrap] = this.page.maxIndex;
                this.page.textWraps[this.page.lastWrap] = breaks;
                index = this.page.lastWrap;
            }
            result = index;
        }
        return result;
    }
    
    // Places text on the current line or splits it, returning the character offsets where lines break
    private int[] wrapText(final byte[] text, final boolean centered) {
        if (text == null) {
            return null;
        }
        int[] breaks = null;
        try {
            final String utf8 = AppUtils.decodeUtf8(text);
            // Measures the whole run at once, to see whether it fits without splitting.
            int width = this.currentFont.stringWidth(utf8);
            int height = this.currentFont.getHeight();
            if (this.isHidden()) {
                width = 0;
                height = 0;
            }
            boolean fits;
            // The run fits in what is left of the open line.
            if (width <= this.lineWidth - TypesetEngine.margin - this.cursorX) {
                fits = true;
            }
            else {
                // When more than a quarter of the line is used, the run first moves to a fresh
                // line and is measured again. Otherwise it starts splitting where the cursor is.
                if (this.cursorX > this.lineWidth >> 2) {
                    this.breakLine(false, true);
                }
                fits = width <= this.lineWidth - this.cursorX - TypesetEngine.margin;
            }
            // A run that fits becomes a plain box, and the result {0} means no split.
            if (fits) {
                this.addBox(width, height, centered);
                return new int[] { 0 };
            }
            // A split run is laid out character by character. Its item keeps the start position as
            // negated itemX and itemY, and the end cursor as negated itemWidth and itemHeight, in
            // place of a size.
            this.markStart();
            this.ensureLineHeight(height);
            final int charWidth = this.currentFont.charWidth('\u4f60');
            // Estimates how many breaks are needed from a fixed wide character's width. Example:
            // width 12, 50 characters and a usable line of 237 give 600 / 237 + 4 = 6, so the
            // array has 8 slots and grows if needed.
            final int estimate = charWidth * utf8.length() / (this.lineWidth - TypesetEngine.margin) + 4;
            breaks = new int[estimate + 2];
            int count = 0;
            int limit = 0;
            int runWidth = 0;
            int newLine = 1;
            this.page.itemX[this.page.maxIndex] = (short)(-this.cursorX);
            this.page.itemY[this.page.maxIndex] = -this.cursorY;
            // Looks one character ahead, so a line ends at the last character that still fits.
            int nextWidth = this.currentFont.charWidth(utf8.charAt(0));
            for (int i = 0; i < utf8.length(); ++i) {
                runWidth += nextWidth;
                if (newLine != 0) {
                    // The limit is recomputed at the start of each line, from the cursor left by
                    // the break.
                    limit = this.lineWidth - this.cursorX - TypesetEngine.margin;
                    newLine = 0;
                }
                if (i == utf8.length() - 1) {
                    nextWidth = 0;
                }
                else {
                    nextWidth = this.currentFont.charWidth(utf8.charAt(i + 1));
                }
                // Example: limit 100 and characters 10 wide: after ten characters runWidth is 100,
                // the next would make 110, so a break is recorded at offset 10.
                if (runWidth + nextWidth > limit) {
                    if (breaks.length - 1 == count) {
                        // The breaks array grows by half once its last slot is used.
                        breaks = Page.resizeIntArray(breaks, breaks.length + (breaks.length >> 1), 0);
                    }
                    breaks[++count] = i + 1;
                    this.cursorX += runWidth;
                    // No break follows the final character, so the next content continues on the
                    // same line after it.
                    if (i != utf8.length() - 1) {
                        this.breakLine(false, true);
                    }
                    this.ensureLineHeight(height);
                    runWidth = 0;
                    newLine = 1;
                }
                // The final character records the run's end offset and leaves cursorX after the
                // last piece.
                if (i == utf8.length() - 1) {
                    if (breaks.length - 1 == count) {
                        breaks = Page.resizeIntArray(breaks, breaks.length + (breaks.length >> 1), 0);
                    }
                    breaks[++count] = i + 1;
                    this.cursorX += runWidth;
                    this.ensureLineHeight(height);
                    break;
                }
            }
            // breaks[0] holds the entry count including itself. Example: 18 characters split at 10
            // give {3, 10, 18}.
            breaks[0] = count + 1;
            this.page.itemWidth[this.page.maxIndex] = (short)(-this.cursorX);
            this.page.itemHeight[this.page.maxIndex] = -this.cursorY;
            return breaks;
        }
        catch (Exception ex) {}
        return breaks;
    }
    
    /**
     * Relays out from page.relayoutStart, the first op whose size was unknown, then clears it; -1 means
     * nothing to relay.
     */
    public final void layout() {
        if (this.page.relayoutStart == -1) {
            return;
        }
        try {
            this.layoutFrom(this.page.relayoutStart);
        }
        catch (OutOfMemoryError outOfMemoryError) {
            WebClient.browserScreen.ensureMemoryDefault();
            this.page.relayoutStart = 1;
            this.layoutFrom(this.page.relayoutStart);
        }
        this.page.relayoutStart = -1;
    }
    
    /**
     * Replays every item from start to the end, rebuilding positions, lines and wraps from the
     * stored sizes and text payloads. The replay keeps page.maxIndex equal to the loop index, so
     * the add helpers write into each item's own slot.
     */
    private void layoutFrom(final int start) {
        if (this.page.viewSize != null) {
            this.lineWidth = this.page.viewSize[0];
        }
        // Layout resumes from the position recorded for the start item.
        this.cursorX = this.page.itemX[start];
        this.cursorY = this.page.itemY[start];
        // A centered item (flag 2) in the left half of the line restarts at margin, so centering
        // is worked out again.
        if (AppUtils.hasBits(this.page.itemFlags[start], 2) && this.cursorX < this.lineWidth >> 1) {
            this.cursorX = TypesetEngine.margin;
        }
        final short line = this.page.itemLines[start];
        final int lineHeight;
        // On the last line the height is openLineHeight plus the gap; otherwise it is the
        // distance to the next line's top.
        if (line == this.page.lineCount - 1) {
            lineHeight = this.openLineHeight + TypesetEngine.gapHeight;
        }
        else {
            lineHeight = this.page.lineTops[line + 1] - this.page.lineTops[line];
        }
        // Rebuilds the open line's height, so items added to that line keep or raise it correctly.
        this.openLineHeight = lineHeight - TypesetEngine.gapHeight;
        this.page.maxIndex = (short)start;
        this.page.currentLine = line;
        // Lines after the start line are dropped and rebuilt by the replay.
        this.page.lineCount = (short)(line + 1);
        this.lineEndPending = false;
        // Color state restarts from the page default. Overrides recorded by pushColor with
        // remember are pushed again as their items are reached (flag 16).
        this.textColor = this.page.defaultColor;
        if (this.colorStack != null) {
            this.colorStack.removeAllElements();
            this.colorStack = null;
        }
        this.colorStack = new Stack();
        this.colorStack.push(new Integer(this.textColor));
        try {
            this.page.resetLayout();
            short blockEnd = -1;
            for (int i = start; i < this.page.itemCount; ++i) {
                try {
                    if (this.lineEndPending) {
                        this.markEnd();
                        this.lineEndPending = false;
                    }
                    if (AppUtils.hasBits(this.page.itemFlags[i], 16)) {
                        this.pushColor(Page.lookupOverride(this.page, i), false);
                    }
                    this.markStart();
                    if (this.lineEndPending) {
                        this.markEnd();
                        this.lineEndPending = false;
                    }
                    final byte type = this.page.itemTypes[i];
                    final byte subType = this.page.itemSubtypes[i];
                    // Plain text (type 0) and tagged text (type 4 with subtype 0) are wrapped
                    // again. All other ops are placed as boxes from their stored sizes.
                    if (type != 0 && (type != 4 || subType != 0)) {
                        // Inside a replayed form block, sizes saved while it was hidden are
                        // restored before placing.
                        if (blockEnd >= 0 && this.page.hiddenWidths[i] > 0 && this.page.hiddenHeights[i] > 0) {
                            this.page.itemWidth[i] = this.page.hiddenWidths[i];
                            this.page.itemHeight[i] = this.page.hiddenHeights[i];
                        }
                        this.addBox(this.page.itemWidth[i], this.page.itemHeight[i], AppUtils.hasBits(this.page.itemFlags[i], 2));
                    }
                    else {
                        // Walks the text payload in the order addText wrote it: an optional 4-byte
                        // tag, 4 bytes each of color and style, the font index, a 2-byte length,
                        // the text bytes, then the wrap slot.
                        int offset = this.page.itemOffsets[i];
                        if (this.page.itemSubtypes[i] == 0) {
                            offset += 4;
                        }
                        offset += 8;
                        final int fontIndex = AppUtils.readInt(this.page.pageBytes, offset);
                        offset += 4;
                        final int length = AppUtils.readShort(this.page.pageBytes, offset);
                        offset += 2;
                        final byte[] text = new byte[length];
                        AppUtils.copyBytes(this.page.pageBytes, offset, text);
                        final int slot = AppUtils.readShort(this.page.pageBytes, offset + length);
                        this.currentFont = (Font)this.page.fonts.elementAt(fontIndex);
                        // Relayout overwrites the wraps in the text's existing slot instead of
                        // taking a new one.
                        this.addText(text, true, slot, AppUtils.hasBits(this.page.itemFlags[i], 2));
                    }
                    // A form op restores its link node so the ops up to its id, its last op, are
                    // handled as inside it.
                    if (type == 44) {
                        final TreeNode treeNode;
                        if ((treeNode = (TreeNode)this.page.blocks.elementAt(this.page.itemRefs[i])) != null) {
                            this.beginFoldable(false, treeNode, null, 0);
                            blockEnd = treeNode.id;
                        }
                    }
                    if (this.lineEndPending) {
                        this.markEnd();
                        this.lineEndPending = false;
                    }
                    if (blockEnd != -1 && blockEnd == i) {
                        this.endFoldable(false);
                        blockEnd = -1;
                    }
                    // Flag 32 marks where popColor with remember ended a color override.
                    if (AppUtils.hasBits(this.page.itemFlags[i], 32)) {
                        this.popColor(false);
                    }
                    if (this.lineEndPending) {
                        this.markEnd();
                        this.lineEndPending = false;
                    }
                    // Flag 4 marks a block boundary and breaks the line only if it has content.
                    if (AppUtils.hasBits(this.page.itemFlags[i], 4)) {
                        this.breakLine(false, false);
                    }
                    ++this.page.maxIndex;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    ++this.page.maxIndex;
                }
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Only positive values are applied, so a color with the top bit set is ignored. A new color is
     * pushed on the stack and also becomes the page default.
     */
    public final void setColors(final int color, final int highlight) {
        if (color > 0) {
            this.bgColor = color;
            this.textColor = this.bgColor;
            this.colorStack.addElement(new Integer(this.textColor));
            this.page.defaultColor = color;
        }
        if (highlight > 0) {
            this.highlightColor = highlight;
        }
    }
    
    public final void setTitle(final byte[] title) {
        if (title == null) {
            return;
        }
        this.page.title = title;
    }
    
    /**
     * Writes a link record for target into the index stream, then a text op tagged with that
     * record's offset.
     */
    public final void addTextWithAnchor(final String text, final String target) {
        final int tag = this.addTagOpWithId(-1, -1, false, false, (byte)0, AppUtils.toUtf8Bytes(target));
        this.appendTextWithTag(AppUtils.toUtf8Bytes(text), tag);
    }
    
    public final int addTagOp(final int id, final boolean first, final boolean second, final byte kind, final byte[] url) {
        return this.addTagOpWithId(id, -1, first, second, kind, url);
    }
    
    /**
     * Writes a link record to the index stream: byte 4, id, two booleans, kind, the url bytes and
     * targetId. It returns the record's start offset, which text ops keep as their tag, or -1 when
     * url is null or empty.
     */
    public final int addTagOpWithId(final int id, final int targetId, final boolean first, final boolean second, final byte kind, final byte[] url) {
        int size = -1;
        if (url != null && url.length != 0) {
            try {
                size = this.page.indexStream.size();
                this.indexOut.writeByte(4);
                this.indexOut.writeInt(id);
                this.indexOut.writeBoolean(first);
                this.indexOut.writeBoolean(second);
                this.indexOut.writeByte(kind);
                AppUtils.writeByteArray(this.indexOut, url);
                this.indexOut.writeInt(targetId);
            }
            catch (Exception ex) {}
            return size;
        }
        return -1;
    }
    
    public final void appendTextAt(final byte[] text, final int tag) {
        this.appendTextWithTag(text, tag);
    }
    
    public final void appendText(final byte[] text) {
        this.appendTextWithTag(text, -1);
    }
    
    public final void appendString(final String s) {
        if (s == null) {
            return;
        }
        final byte[] utf8Bytes;
        if ((utf8Bytes = AppUtils.toUtf8Bytes(s)) == null) {
            return;
        }
        this.appendTextWithTag(utf8Bytes, -1);
    }
    
    public final void appendTextWithTag(final byte[] text, final int tag) {
        this.addText(text, tag, null, 0);
    }
    
    /**
     * Writes one text op and its payload, then wraps and places the text. Null or empty text adds
     * nothing.
     */
    public final void addText(final byte[] text, final int tag, final Object styleClass, final int centered) {
        if (text == null || text.length == 0) {
            return;
        }
        try {
            // Untagged text becomes op 0. Tagged text becomes op 4 with subtype 0, and the tag is
            // written first.
            if (tag == -1) {
                this.appendOp(0);
            }
            else {
                this.writeOp(4, 0);
                this.pageOut.writeInt(tag);
            }
            // Text goes into the open block's label only while the label is under 10 characters,
            // so one append can push past that. Example: "Login" plus "Username" gives 13
            // characters, and later text is not added.
            if (this.openBlock != null && this.openBlock.flags == 0 && (this.openBlock.label == null || this.openBlock.label.length() < 10)) {
                if (this.openBlock.label == null) {
                    this.openBlock.label = "";
                }
                final StringBuffer sb = new StringBuffer();
                final TreeNode openBlock = this.openBlock;
                openBlock.label = sb.append(openBlock.label).append(AppUtils.decodeUtf8(text)).toString();
            }
            // Tagged text with no link color set gets the highlight color. All other text writes
            // linkColor.
            if (tag != -1 && this.linkColor == -1577058305) {
                this.pageOut.writeInt(this.adjustColor(this.highlightColor));
            }
            else {
                this.pageOut.writeInt(this.adjustColor(this.linkColor));
            }
            this.pageOut.writeInt(this.styleFlags);
            this.pageOut.writeInt(this.currentFontIndex);
            AppUtils.writeByteArray(this.pageOut, text);
            // The centered flag is set before wrapping, so layoutFrom centers the text again on
            // replay.
            if (centered == 1) {
                this.page.itemFlags[this.page.maxIndex] = (short)AppUtils.setBits(this.page.itemFlags[this.page.maxIndex], 2);
            }
            // The wrap slot index, or -1 when wrapping failed, ends the text data that layoutFrom
            // reads.
            this.pageOut.writeShort(this.addText(text, false, -1, centered == 1));
            // An optional style object is stored in page.styleClasses, and its index is written,
            // or -1 when there is none.
            if (styleClass == null) {
                this.pageOut.writeInt(-1);
            }
            else {
                if (this.page.styleClasses == null) {
                    this.page.styleClasses = new Vector();
                }
                this.pageOut.writeInt(this.page.styleClasses.size());
                this.page.styleClasses.addElement(styleClass);
            }
        }
        catch (Exception ex) {}
    }
    
    // Shifts a color that is too close to the current text color
    private final int adjustColor(final int color) {
        // The two default values pass through unchanged.
        if (color == -1577058305 || color == -1560281089) {
            return color;
        }
        final int textColor = this.textColor;
        final int red = color >> 16 & 0xFF;
        final int green = color >> 8 & 0xFF;
        final int blue = color & 0xFF;
        // Shifts a color only when each channel is within 50 of the text color's channel. Example:
        // 0x101010 against text 0x000000 becomes 0x505050.
        if (Math.abs(red - (textColor >> 16 & 0xFF)) < 50 && Math.abs(green - (textColor >> 8 & 0xFF)) < 50 && Math.abs(blue - (textColor & 0xFF)) < 50) {
            return (red + 64) % 255 << 16 | (green + 64) % 255 << 8 | (blue + 64) % 255;
        }
        return color;
    }
    
    public final void beginFoldableBlock(final String label, final int kind) {
        this.beginFoldable(true, null, label, kind);
    }
    
    /**
     * With create, a collapsed block header is added as op 44: a new TreeNode is registered in
     * page.blocks, itemRefs points at it, and a full-width box is placed. Without create,
     * layoutFrom reopens an existing node.
     */
    private void beginFoldable(final boolean create, final TreeNode node, final String label, final int kind) {
        TreeNode openBlock;
        if (create) {
            this.beginBlock();
            this.appendOp(44);
            final int width = this.lineWidth - (TypesetEngine.margin << 1);
            final int height = this.baseFont.getHeight() + 4;
            (openBlock = new TreeNode()).expanded = 0;
            openBlock.flags = (byte)kind;
            if (label != null) {
                openBlock.label = label;
            }
            this.page.itemRefs[this.page.maxIndex] = (short)this.page.blocks.size();
            this.page.blocks.addElement(openBlock);
            this.addBox(width, height, false);
            // Relayout starts here if no earlier op already asked for it.
            if (this.page.relayoutStart == -1) {
                this.page.relayoutStart = this.page.maxIndex;
            }
        }
        else {
            openBlock = node;
        }
        this.openBlock = openBlock;
        // Breaks again so the block's content starts on a fresh line.
        this.beginBlock();
    }
    
    /**
     * Closes the open foldable block, storing its last op's index in id. layoutFrom uses that id
     * to close the block on replay.
     */
    public final void addLineBreak() {
        this.endFoldable(true);
    }
    
    private void endFoldable(final boolean close) {
        if (close && this.openBlock != null) {
            this.openBlock.id = this.page.maxIndex;
        }
        this.openBlock = null;
        this.beginBlock();
    }
    
    /**
     * True only when url decodes to the built-in logo marker. A decode failure counts as false.
     */
    private static boolean isLogoMarker(final byte[] url) {
        boolean isLogo = false;
        try {
            if ("ext:ucweblogo".equals(AppUtils.decodeUtf8(url))) {
                isLogo = true;
            }
        }
        catch (Exception ex) {}
        return isLogo;
    }
    
    /**
     * Adds an image op sized from width and height, and registers its url so addImage can fill it
     * in later. Returns the op index, or -1 when the image is skipped or the input is invalid.
     */
    public final int addImageOp(final byte[] url, final int width, final int height, final boolean centered, final int tag, final byte[] payload) {
        // With image mode 0, only the built-in logo is laid out.
        if (RecordSettings.imageMode == 0 && !isLogoMarker(url)) {
            return -1;
        }
        int opIndex = -1;
        if (url == null || url.length == 0) {
            return -1;
        }
        if (width < 0 || height < 0) {
            return -1;
        }
        try {
            if (tag == -1) {
                this.appendOp(6);
            }
            else {
                this.writeOp(4, 6);
                this.pageOut.writeInt(tag);
            }
            // A 0 by 0 size means the real size is unknown until the image arrives, so relayout
            // starts from this op.
            if (width == 0 && height == 0 && this.page.relayoutStart == -1) {
                this.page.relayoutStart = this.page.maxIndex;
            }
            if (centered) {
                this.page.itemFlags[this.page.maxIndex] = (short)AppUtils.setBits(this.page.itemFlags[this.page.maxIndex], 2);
            }
            opIndex = this.page.maxIndex;
            this.addBox(width, height, centered);
            // The op records its index into page.imageUrls, which addImage matches by url.
            this.pageOut.writeInt(this.page.imageUrls.size());
            this.page.addImageItem(this.page.maxIndex);
            this.page.imageUrls.addElement(AppUtils.decodeUtf8(url));
            AppUtils.writeByteArray(this.pageOut, payload);
        }
        catch (Exception ex) {}
        return opIndex;
    }
    
    public final void addImage(final String url, final Image image) {
        this.addImage(url, image, null);
    }
    
    /**
     * Attaches a loaded image to every op whose registered url matches, and stores the image or
     * its raw payload.
     */
    public final void addImage(final String url, final Image image, final byte[] payload) {
        try {
            // The favicon marker only sets the page icon and adds no image entry.
            if ("ext:favicon".equals(url)) {
                this.page.icon = image;
                return;
            }
            final int hashIndex;
            String baseUrl = url;
            // Drops the fragment after the last '#', so urls that differ only in fragment share
            // one image.
            if ((hashIndex = url.lastIndexOf(35)) != -1) {
                baseUrl = url.substring(0, hashIndex);
            }
            final int size = this.page.imageUrls.size();
            for (int i = 0; i < size; ++i) {
                if (baseUrl.equals((String)this.page.imageUrls.elementAt(i))) {
                    if (image != null) {
                        // Points this url index at the images slot this image is about to take.
                        this.page.imageSlots[i] = (short)this.page.images.size();
                        final int op;
                        // Sizes come from the image only when the op had no usable size, which is
                        // the case layout was waiting on.
                        if (this.page.itemWidth[op = this.page.imageItems[i]] <= 0 || this.page.itemHeight[op] <= 0) {
                            this.page.itemWidth[op] = (short)image.getWidth();
                            this.page.itemHeight[op] = (short)image.getHeight();
                        }
                        ++this.page.loadedCount;
                    }
                    // Stops searching once every expected image has loaded.
                    if (this.page.imageCount == this.page.loadedCount) {
                        break;
                    }
                }
            }
            // Images with a payload store null here; the payload is kept in rawImages at the
            // same index.
            if (payload == null) {
                this.page.images.addElement(image);
            }
            else {
                this.page.images.addElement(null);
            }
            this.page.rawImages.addElement(payload);
        }
        catch (Exception ex) {}
        finally {
            // Runs a garbage collection after each image, including when adding it failed.
            AppUtils.runGc();
        }
    }
    
    /**
     * Registers a form as a type-3 control holding url, enctype and charset. The returned control
     * index is what fields pass as their index, as addBuiltin does for the search box.
     */
    public final int addFormEntry(final byte[] url, final byte[] enctype, final byte[] charset, final byte method, final byte flag1) {
        final Choice choice;
        (choice = new Choice((byte)3)).items.addElement(url);
        choice.items.addElement(enctype);
        choice.items.addElement(charset);
        choice.flags[0] = method;
        choice.flags[1] = flag1;
        final int size = this.page.controls.size();
        this.page.controls.addElement(choice);
        return size;
    }
    
    /**
     * Registers a type-41 control with three null items, with no op or box, and returns its
     * control index.
     */
    public final int addPlaceholder() {
        final Choice choice;
        (choice = new Choice((byte)41)).items.addElement(null);
        choice.items.addElement(null);
        choice.items.addElement(null);
        final int size = this.page.controls.size();
        this.page.controls.addElement(choice);
        return size;
    }
    
    public final int addTextInput(final byte[] name, final byte[] data, final byte[] fieldId, final int rows, final int flag, final int maxLength, final int type, final int index, final int option, final boolean b, final boolean enabled, final boolean last) {
        return this.addTextInput(name, data, fieldId, rows, flag, maxLength, type, index, option, b, enabled, last, 0);
    }
    
    /**
     * Adds a multi-row text input. Rows default to 4 for type 18 and to 1 otherwise, capped at 5.
     * maxLength outside 1 to 8192 becomes 8192, stored as two bytes after rows and flag. Always
     * returns -1.
     */
    public final int addTextInput(final byte[] name, final byte[] data, final byte[] fieldId, int rows, final int flag, final int maxLength, final int type, final int index, final int option, final boolean b, final boolean enabled, final boolean last, final int width) {
        if (rows <= 0 && type == 18) {
            rows = 4;
        }
        if (rows <= 0) {
            rows = 1;
        }
        if (rows > 5) {
            rows = 5;
        }
        final int length = (maxLength <= 0 || maxLength > 8192) ? 8192 : maxLength;
        final Choice choice;
        (choice = new Choice((byte)12, (byte)type)).name = name;
        try {
            choice.text = AppUtils.decodeUtf8(data);
        }
        catch (Exception ex) {}
        choice.initialValue = data;
        choice.fieldId = fieldId;
        choice.index = index;
        choice.submitOnSelect = enabled;
        choice.flags[0] = (byte)rows;
        choice.flags[1] = (byte)flag;
        choice.flags[2] = (byte)(length >> 8);
        choice.flags[3] = (byte)length;
        AppUtils.writeInt(choice.flags, 4, width);
        this.writeOp(12, type);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.baseFont.charWidth(' ');
        // The box spans the line minus both margins. Example: a font height of 16 and 3 rows give
        // 3 * 18 + 4 = 58.
        this.addBox(this.lineWidth - (TypesetEngine.margin << 1), rows * (this.baseFont.getHeight() + 2) + 4, false);
        return -1;
    }
    
    /**
     * Adds a single-row field with subtype -120. The flags string is stored as UTF-8 bytes in
     * place of the default flag bytes. Always returns -1.
     */
    public final int addFormField(final byte[] name, final String text, final byte[] fieldId, final String flags, final int rows, final int index) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)(-120))).name = name;
        choice.text = text;
        try {
            choice.flags = AppUtils.toUtf8Bytes(flags);
        }
        catch (Exception ex) {}
        choice.fieldId = fieldId;
        choice.index = index;
        this.writeOp(12, -120);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.baseFont.charWidth(' ');
        this.addBox(this.lineWidth - (TypesetEngine.margin << 1), 1 * (this.baseFont.getHeight() + 2) + 4, false);
        return -1;
    }
    
    /**
     * Adds a checkbox-like control of the given type, in a box of the default control size. Empty
     * text becomes "on", and the checked state is copied into initial. Always returns -1.
     */
    public final int addCheckbox(final byte[] name, final byte[] data, final int index, final boolean checked, final int type, final byte[] fieldId, final boolean enabled, final boolean wrap) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)type)).name = name;
        try {
            choice.text = AppUtils.decodeUtf8(data);
        }
        catch (Exception ex) {}
        if (AppUtils.isEmpty(choice.text)) {
            choice.text = "on";
        }
        choice.initialValue = data;
        choice.fieldId = fieldId;
        choice.index = index;
        choice.checked = checked;
        choice.initial = checked;
        choice.submitOnSelect = enabled;
        choice.wrap = wrap;
        this.writeOp(12, type);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(Choice.defaultWidth, Choice.defaultHeight, false);
        return -1;
    }
    
    /**
     * Adds a button-like control sized to its text plus 30, capped at the line width minus both
     * margins. Returns the op index.
     */
    public final int addLinkTag(final byte[] name, final byte[] data, final int index, final int type, final byte[] fieldId) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)type)).name = name;
        try {
            choice.text = AppUtils.decodeUtf8(data);
        }
        catch (Exception ex) {}
        // Empty text gets a default label: types 4 and 28 share one, and type 5 gets another.
        if (choice.text == null || choice.text.length() == 0) {
            if (type == 4 || type == 28) {
                choice.text = WebClient.miscLabels[0];
            }
            else if (type == 5) {
                choice.text = WebClient.miscLabels[1];
            }
        }
        choice.fieldId = fieldId;
        choice.index = index;
        choice.initialValue = AppUtils.toUtf8Bytes(choice.text);
        int width = this.baseFont.stringWidth(choice.text) + 30;
        final int height = this.baseFont.getHeight() + 4;
        final int maxWidth = this.lineWidth - (TypesetEngine.margin << 1);
        if (width > maxWidth) {
            width = maxWidth;
        }
        this.writeOp(12, type);
        final short opIndex = this.page.maxIndex;
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(width, height, false);
        return opIndex;
    }
    
    public final int addFileField(final byte[] name, final int index, final byte[] fieldId) {
        return this.addFileField(name, index, fieldId, null, (byte)6);
    }
    
    /**
     * Adds a file-style field one font row high across the line. Only type -121 takes text.
     * Returns the control index.
     */
    public final int addFileField(final byte[] name, final int index, final byte[] fieldId, final byte[] text, final byte type) {
        // This overload writes its op and box before building the choice, so itemRefs still points
        // at the same op.
        this.writeOp(12, type);
        this.addBox(this.lineWidth - (TypesetEngine.margin << 1), this.baseFont.getHeight() + 2, false);
        final Choice choice;
        (choice = new Choice((byte)12, type)).name = name;
        try {
            if (type == -121) {
                choice.text = AppUtils.decodeUtf8(text);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        choice.fieldId = fieldId;
        choice.index = index;
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        final int size = this.page.controls.size();
        this.page.controls.addElement(choice);
        return size;
    }
    
    /**
     * Adds only a control, with no op or box, so it takes no space on the page.
     */
    public final int addHiddenField(final byte[] name, final byte[] data, final int index, final byte[] fieldId) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)7)).name = name;
        choice.fieldId = fieldId;
        choice.initialValue = data;
        choice.index = index;
        try {
            choice.text = AppUtils.decodeUtf8(data);
        }
        catch (Exception ex) {}
        final int size = this.page.controls.size();
        this.page.controls.addElement(choice);
        return size;
    }
    
    /**
     * Like addImageOp, but the op is a form control (op 12, subtype 8) that also registers a
     * Choice. Unlike addImageOp, it is not gated by image mode. Returns the op index or -1.
     */
    public final int addImageInput(final int index, final byte[] name, final byte[] fieldId, final byte[] url, final byte[] payload, final int width, final int height, final boolean centered) {
        short opIndex = -1;
        if (url == null || url.length == 0) {
            return -1;
        }
        if (width < 0 || height < 0) {
            return -1;
        }
        try {
            this.writeOp(12, 8);
            if (width == 0 && height == 0 && this.page.relayoutStart == -1) {
                this.page.relayoutStart = this.page.maxIndex;
            }
            if (centered) {
                this.page.itemFlags[this.page.maxIndex] = (short)AppUtils.setBits(this.page.itemFlags[this.page.maxIndex], 2);
            }
            opIndex = this.page.maxIndex;
            this.addBox(width, height, centered);
            this.pageOut.writeInt(this.page.imageUrls.size());
            this.page.addImageItem(this.page.maxIndex);
            this.page.imageUrls.addElement(AppUtils.decodeUtf8(url));
            AppUtils.writeByteArray(this.pageOut, payload);
            final Choice choice;
            (choice = new Choice((byte)12, (byte)8)).name = name;
            choice.fieldId = fieldId;
            choice.index = index;
            this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
            this.page.controls.addElement(choice);
        }
        catch (Exception ex) {}
        return opIndex;
    }
    
    /**
     * Builds an option as {label, UTF-8 value, Boolean selected}, the layout both addSelect
     * overloads read at indexes 1 and 2.
     */
    public static final Object[] makeOption(final String label, final String value, final boolean selected) {
        Object[] array = null;
        try {
            array = new Object[] { label, AppUtils.toUtf8Bytes(value), new Boolean(selected) };
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Adds a select control. A single select with selection -1 picks the first option when any
     * exist. A multiple select takes each option's selected flag.
     */
    public final int addSelect(final byte[] name, final byte[] fieldId, final boolean multiple, final boolean enabled, final int index, final int size, final byte selection, final Vector options, final int textWidth) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)14)).name = name;
        choice.fieldId = fieldId;
        choice.flags[0] = (multiple ? ((byte)1) : 0);
        choice.submitOnSelect = enabled;
        choice.index = index;
        options.trimToSize();
        choice.options = options;
        if (!multiple) {
            byte selected;
            if ((selected = selection) == -1 && options.size() > 0) {
                selected = 0;
            }
            choice.initialSelection = new byte[] { selected };
        }
        else {
            choice.initialSelection = new byte[options.size()];
            for (int i = 0; i < choice.initialSelection.length; ++i) {
                if ((Boolean)((Object[])choice.options.elementAt(i))[2]) {
                    choice.initialSelection[i] = 1;
                }
            }
        }
        // selected starts as a copy, so changes to selected leave initialSelection as the original selection.
        choice.selected = new byte[choice.initialSelection.length];
        System.arraycopy(choice.initialSelection, 0, choice.selected, 0, choice.selected.length);
        // Width is textWidth + 30, capped at the line width minus both margins, then raised to at
        // least 60. Example: textWidth 20 gives 50, which becomes 60.
        int width = textWidth + 20;
        final int maxWidth = this.lineWidth - (TypesetEngine.margin << 1);
        final int height = this.baseFont.getHeight() + Choice.rowPadding;
        width += 10;
        if (width > maxWidth) {
            width = maxWidth;
        }
        if (width < 60) {
            width = 60;
        }
        this.writeOp(12, 14);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(width, height, false);
        return -1;
    }
    
    /**
     * Adds a select whose initial choice is the first option whose value bytes equal value. With
     * no match, a single select keeps option 0 and a multiple select keeps none.
     */
    public final int addSelect(final byte[] name, final byte[] value, final boolean multiple, final int index, final int size, final byte selection, final Vector options, final int textWidth) {
        final Choice choice;
        (choice = new Choice((byte)12, (byte)14)).name = name;
        choice.flags[0] = (multiple ? ((byte)1) : 0);
        choice.index = index;
        options.trimToSize();
        choice.options = options;
        if (multiple) {
            choice.initialSelection = new byte[options.size()];
        }
        else {
            choice.initialSelection = new byte[] { 0 };
        }
        try {
            int found = -1;
            for (int i = 0; i < choice.options.size(); ++i) {
                if (AppUtils.bytesEqual((byte[])((Object[])choice.options.elementAt(i))[1], value)) {
                    found = i;
                    break;
                }
            }
            if (found != -1) {
                if (multiple) {
                    choice.initialSelection[found] = 1;
                }
                else {
                    choice.initialSelection[0] = (byte)found;
                }
            }
        }
        catch (Exception ex) {}
        // Here selected and initialSelection are the same array, unlike the other overload.
        choice.selected = choice.initialSelection;
        int width = textWidth + 20;
        final int maxWidth = this.lineWidth - (TypesetEngine.margin << 1);
        final int height = this.baseFont.getHeight() + Choice.rowPadding;
        width += 10;
        if (width > maxWidth) {
            width = maxWidth;
        }
        if (width < 60) {
            width = 60;
        }
        this.writeOp(12, 14);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(width, height, false);
        return -1;
    }
    
    /**
     * Ends the open line if it has content and flags the last op with bit 4, so layoutFrom breaks
     * there too.
     */
    public final void beginBlock() {
        this.breakLine(false, false);
        this.setOpFlag(4);
    }
    
    /**
     * Only flags the last op, with no break now. The break happens on replay.
     */
    public final void endBlock() {
        this.setOpFlag(4);
    }
    
    public final void addThinRule() {
        this.addRule(1, 0, 65793);
    }
    
    /**
     * Adds a rule (op 27) spanning the full line width, and writes its height, style and color
     * into the page stream.
     */
    public final void addRule(final int height, final int style, final int color) {
        this.appendOp(27);
        this.addBox(this.lineWidth, height, false);
        try {
            this.pageOut.writeInt(height);
            this.pageOut.writeInt(style);
            this.pageOut.writeInt(color);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing until at least one op exists.
     */
    private void setOpFlag(final int flag) {
        if (this.page == null || this.page.maxIndex < 0) {
            return;
        }
        this.page.itemFlags[this.page.maxIndex] = (short)AppUtils.setBits(this.page.itemFlags[this.page.maxIndex], flag);
    }
    
    /**
     * Pushes a color and makes it current unless it is 0. With remember, the next op is flagged
     * (bit 16) and an override is recorded so layoutFrom can push it again.
     */
    public final void pushColor(final int color, final boolean remember) {
        try {
            this.colorStack.push(new Integer(color));
            if (color != 0) {
                this.textColor = color;
            }
            if (remember) {
                this.page.itemFlags[this.page.maxIndex + 1] = (short)AppUtils.setBits(this.page.itemFlags[this.page.maxIndex + 1], 16);
                this.page.colorOverrides.addElement(new int[] { this.page.maxIndex + 1, color });
            }
            // Breaks only if the line has content, then records the new color for the current
            // line.
            this.breakLine(false, false);
            this.markColor();
        }
        catch (Exception ex) {}
    }
    
    /**
     * After popping, textColor becomes the topmost nonzero entry, or the page default when there
     * is none.
     */
    public final void popColor(final boolean remember) {
        try {
            if (!this.colorStack.empty()) {
                this.colorStack.pop();
            }
            int color = this.page.defaultColor;
            for (int i = this.colorStack.size() - 1; i >= 0; --i) {
                final int intValue;
                if ((intValue = ((Integer)this.colorStack.elementAt(i)).intValue()) != 0) {
                    color = intValue;
                    break;
                }
            }
            this.textColor = color;
        }
        catch (Exception ex) {
            this.textColor = this.page.defaultColor;
        }
        // With remember, an override recorded for the op that has not been added yet is removed,
        // because no op used it. The last op gets flag 32, which layoutFrom replays as a pop.
        if (remember) {
            final int next = this.page.maxIndex + 1;
            final int[] override = (int[])this.page.colorOverrides.elementAt(this.page.colorOverrides.size() - 1);
            if (override[0] == next) {
                this.page.colorOverrides.removeElementAt(this.page.colorOverrides.size() - 1);
            }
            this.setOpFlag(32);
        }
        this.breakLine(false, false);
        this.markColor();
    }
    
    /**
     * Adds a full-width row control (op -120) built from a tree node's label, url, id and flags.
     * Bit 0 of the flags becomes the subtype.
     */
    public final void addBookmarkRow(final TreeNode treeNode) {
        final byte kind = (byte)(treeNode.flags & 0x1);
        final Choice choice;
        (choice = new Choice((byte)(-120), kind)).text = treeNode.label;
        choice.fieldId = AppUtils.toUtf8Bytes(treeNode.url);
        choice.index = treeNode.id;
        choice.flags[0] = treeNode.flags;
        final int width = this.lineWidth - (TypesetEngine.margin << 1);
        final int height = this.baseFont.getHeight() + Choice.rowPadding;
        this.writeOp(-120, kind);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(width, height, false);
    }
    
    /**
     * Like addBookmarkRow, but with op -121 and no url or id.
     */
    public final void addFileRow(final TreeNode treeNode) {
        final byte kind = (byte)(treeNode.flags & 0x1);
        final Choice choice;
        (choice = new Choice((byte)(-121), kind)).text = treeNode.label;
        choice.flags[0] = treeNode.flags;
        final int width = this.lineWidth - (TypesetEngine.margin << 1);
        final int height = this.baseFont.getHeight() + Choice.rowPadding;
        this.writeOp(-121, kind);
        this.page.itemRefs[this.page.maxIndex] = (short)this.page.controls.size();
        this.page.controls.addElement(choice);
        this.addBox(width, height, false);
    }
    
    /**
     * Adds a full-width separator whose item flags are replaced by flags. Height is two font rows
     * plus 15: a font height of 16 gives 47.
     */
    public final void addSeparator(final int flags) {
        final int width = this.lineWidth - (TypesetEngine.margin << 1);
        int height = this.baseFont.getHeight() << 1;
        height += 7;
        height += 8;
        this.writeOp(-122, 0);
        this.page.itemFlags[this.page.maxIndex] = (short)flags;
        this.addBox(width, height, false);
    }
    
    /**
     * Expands a built-in block name, compared in lower case, into page content. Unknown names add
     * nothing.
     */
    public final void addBuiltin(final String s, final AppHost appHost) {
        if (s == null) {
            return;
        }
        final String lowerCase = s.toLowerCase();
        if ("logo_pic".equals(lowerCase)) {
            // The logo op is added and its image supplied at once, so nothing waits for a
            // download.
            this.beginBlock();
            final int width = AppUtils.logoImage.getWidth();
            final int height = AppUtils.logoImage.getHeight();
            this.addImageOp(AppUtils.toUtf8Bytes("ext:ucweblogo"), width, height, true, -1, null);
            this.addImage("ext:ucweblogo", AppUtils.logoImage, null);
            this.beginBlock();
        }
        else if ("search_box".equals(lowerCase)) {
            this.beginBlock();
            // The form's control index links the keyword field to it.
            final int formId = this.addFormEntry(AppUtils.toUtf8Bytes(AppHost.searchPageKey), null, null, (byte)1, (byte)0);
            final byte[] keyword = AppUtils.toUtf8Bytes("keyword");
            this.addFormField(keyword, AppHost.searchQuery, keyword, WebClient.miscLabels[3], 1, formId);
            this.beginBlock();
        }
        else if ("url_box".equals(lowerCase)) {
            final byte[] name = AppUtils.toUtf8Bytes("ext:uip");
            this.addFormField(name, AppHost.initialText, name, WebClient.miscLabels[2], 1, -1);
        }
        else if ("history_rec".equals(lowerCase)) {
            this.beginBlock();
            // Lists history entries newest first, each as a marker followed by a link to its url.
            for (int i = AppHost.bookmarks.size() - 1; i >= 0; --i) {
                final TreeNode treeNode = (TreeNode)AppHost.bookmarks.elementAt(i);
                final byte[] label = AppUtils.toUtf8Bytes(treeNode.label);
                final byte[] url = AppUtils.toUtf8Bytes(treeNode.url);
                this.appendTextWithTag(AppUtils.toUtf8Bytes("\u00bb"), -1);
                final int tag = this.addTagOpWithId(-1, -1, false, false, treeNode.flags, url);
                this.appendTextWithTag(label, tag);
                this.beginBlock();
            }
            this.beginBlock();
        }
        else if ("favor_admin".equals(lowerCase)) {
            final BookmarkMenu bookmarkMenu;
            (bookmarkMenu = new BookmarkMenu(appHost, null, null, 4)).restore();
            bookmarkMenu.writeEntries(this.page, this);
            this.page.setListener(bookmarkMenu);
            this.page.stateBits |= 0x2;
        }
        else if ("traffic_stat".equals(lowerCase)) {
            this.beginBlock();
            // The remembered color override makes the label colored again when layout replays.
            this.pushColor(13094650, true);
            this.appendTextWithTag(AppUtils.toUtf8Bytes(WebClient.miscLabels[21]), -1);
            this.popColor(true);
            this.appendTextWithTag(AppUtils.toUtf8Bytes("\u00bb"), -1);
            this.appendTextWithTag(AppUtils.toUtf8Bytes(AppUtils.formatSize(AppHost.bookmarkCount)), -1);
            this.beginBlock();
        }
        else if ("ver_info".equals(lowerCase)) {
            this.beginBlock();
            this.appendString("Build time :08092617");
            this.beginBlock();
            this.appendString("Version :6.2.0.24 (cj-62-1-2)");
            this.beginBlock();
        }
    }
    
    /**
     * Adds a colored label line followed by a value line. It does nothing when either one is null
     * or empty.
     */
    public final void addLabeledText(final String label, final String value) {
        if (label == null || label.length() == 0) {
            return;
        }
        if (value == null || value.length() == 0) {
            return;
        }
        this.pushColor(11908533, true);
        this.appendTextWithTag(AppUtils.toUtf8Bytes((label == null) ? " " : label), -1);
        this.popColor(true);
        this.beginBlock();
        this.appendString((value == null) ? " " : value);
        this.beginBlock();
    }
    
    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        // Spacing in pixels: margin is the left inset and minimum break point, gapHeight the space
        // between lines, and itemSpacing the space after each visible box.
        TypesetEngine.margin = 3;
        TypesetEngine.gapHeight = 3;
        TypesetEngine.itemSpacing = 2;
    }
}
