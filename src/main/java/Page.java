import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Page {
    String
        name = null,
        description = null;

    boolean
        ready = false;

    byte
        flags = 0;

    Binding
        binding = null;

    byte
        state = 2;

    Font
        font = null;

    int
        scrollOffset = 0,
        drawOffset = 0,
        contentHeight = 0;

    short
        focusIndex = -1,
        prevFocus = -1;

    byte
        streamFlags = 0; //bit 0x01: streams are closed after flushing

    int
        defaultColor = -1140850689, //default returned by lookupOverride
        streamSize = 0;

    ByteArrayOutputStream
        pageStream = null;
    byte
        [] pageBytes = null;

    ByteArrayOutputStream
        indexStream = null;
    byte
        [] indexBytes = null;

    short
        itemCount = 0,
        maxIndex = -1;

    byte
        [] itemTypes = null,
        itemSubtypes = null;

    short
        [] itemX = null;

    int
        [] itemY = null;

    short
        [] itemWidth = null;
    int
        [] itemHeight = null;
    short
        [] hiddenWidths = null;
    int
        [] hiddenHeights = null,
        itemOffsets = null;
    short
        [] itemLines = null,
        itemRefs = null,
        itemFlags = null;

    public Hashtable
        anchors = new Hashtable();

    public Hashtable
        variables = null;

    short
        lastWrap = -1;

    short[]
        wrapItems = new short[10];

    Object[]
        textWraps = new Object[10];

    short
        lineCount = 0,
        currentLine = -1;

    int[]
        lineColors = null,
        lineTops = null;

    short[]
        lineFirstItems = null;

    short
        imageItemCount = 0,
        cursor = 0;

    Vector
        rawImages = null,
        images = null,
        imageUrls = null;

    short[]
        imageItems = null,
        imageSlots = null;

    Vector
        controls = null,
        fonts = new Vector();

    byte[]
        title = null;

    byte
        pendingFlags = 0;

    short
        imageCount = 0;

    byte
        stateBits = 0; //0x01 ready, 0x02 has listener

    Vector
        colorOverrides = null; //int[] {key, value} pairs

    Vector
        groups = null;

    byte
        markFlags = 0;

    short[]
        viewSize = null,
        origin = null;

    ViewState
        listener = null;

    public Vector
        entries = null;

    public int
        lastEntry = -1;
    public short
        firstLine = -1,
        lastLine = -1;
    public int
        lastDrawOffset = 0;
    public short
        relayoutStart = -1;
    public Vector
        blocks = new Vector();

    public Vector
        group = null;

    public Image
        icon = null;

    public Hashtable
        attributes = null;

    public Vector
        styleClasses = null;

    public byte
        pageType = 0; //0 web, 1 wap, 2 start page, 4 internal page, 8 save dialog, -1 hidden

    public byte
        layoutMode = 0; //0x01 group icon strip, 0x04 site side bar, 0x08 focus wraps around

    public short
        submitType = 0; //code of the reply stream; -9 zoomed image, 1023 dialog

    public byte
        groupIndex = 0,
        clientFlag = 0, //kind byte of the links written for this page
        paintFlags = 0; //0x02 full repaint

    public short
        loadedCount = 0; //image ops that have received their image


    public Page() {
    }

    public Page(int width, int height) {
        // Values are cast to short, so anything outside -32768..32767 wraps.
        this.viewSize = new short[]{(short)width, (short)height};
    }

    /**
     * An existing origin array is reused, so anyone holding a reference to it sees the new values.
     */
    public final void setOrigin(int x, int y) {
        if (this.origin == null) {
            this.origin = new short[]{(short)x, (short)y};
        } else {
            this.origin[0] = (short)x;
            this.origin[1] = (short)y;
        }

    }

    public final void addFlags(int mask) {
        // The cast keeps only the low 8 bits of mask.
        this.flags = (byte) (this.flags | mask);
    }

    public final boolean isReady() {
        return AppUtils.hasBits(this.stateBits, 1);
    }

    /**
     * Both the 0x02 bit and a non-null listener are required.
     */
    public final boolean hasListener() {
        if (!AppUtils.hasBits(this.stateBits, 2)) {
            return false;
        } else {
            return this.listener != null;
        }
    }

    /**
     * The listener must be non-null, or setListener throws after the bit is already set.
     */
    public final void setListener(ViewState listener) {
        this.stateBits |= 2;
        this.listener = listener;
        this.listener.setListener(this);
    }

    public final void flushStreams() {
        // streamFlags bit 0x01 decides whether the streams are closed and dropped after their bytes are
        // copied, or left open for more writes.
        if (AppUtils.hasBits(this.streamFlags, 1)) {
            try {
                if (this.pageStream != null) {
                    this.pageBytes = this.pageStream.toByteArray();
                    this.pageStream.close();
                    this.pageStream = null;
                }

                if (this.indexStream != null) {
                    this.indexBytes = this.indexStream.toByteArray();
                    this.indexStream.close();
                    this.indexStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this.pageStream != null) {
                this.pageBytes = this.pageStream.toByteArray();
            }

            if (this.indexStream != null) {
                this.indexBytes = this.indexStream.toByteArray();
            }

        }
    }

    /**
     * This grows only when newSize exceeds the current array length, so it never shrinks. Existing
     * entries keep their positions and new slots hold -1.
     */
    public final void ensureLineCapacity(int newSize) {
        if (this.lineColors == null || newSize > this.lineColors.length) {
            this.lineColors = resizeIntArray(this.lineColors, newSize, -1);
            this.lineTops = resizeIntArray(this.lineTops, newSize, -1);
            this.lineFirstItems = resizeShortArray(this.lineFirstItems, newSize, -1);
            System.gc();
        }
    }

    // Copies the first "length" elements into a new primitive array of the same type
    static final Object copyArray(Object source, int length, int fillValue) {
        Object copy = null;
        // Only byte, short, int and long arrays are supported; any other source returns null.
        if (source instanceof byte[]) {
            copy = new byte[length];
        } else if (source instanceof short[]) {
            copy = new short[length];
        } else if (source instanceof int[]) {
            copy = new int[length];
        } else if (source instanceof long[]) {
            copy = new long[length];
        }

        if (copy == null) {
            return null;
        } else {
            try {
                // length must not exceed the source length. If the copy throws, the caught
                // exception still returns the new array, which keeps its default zeros.
                System.arraycopy(source, 0, copy, 0, length);
                return copy;
            } catch (Exception e) {
                e.printStackTrace();
                return copy;
            }
        }
    }

    public static final int[] resizeIntArray(int[] source, int newSize, int fillValue) {
        int[] result = new int[newSize];
        // A new Java array is already zeroed, so a fill is only needed for a non-zero value.
        if (fillValue != 0) {
            AppUtils.fillInts(result, fillValue);
        }

        if (source != null) {
            // source.length must not exceed newSize, or arraycopy throws.
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    public static final short[] resizeShortArray(short[] source, int newSize, int fillValue) {
        short[] result = new short[newSize];
        if (fillValue != 0) {
            AppUtils.fillShorts(result, (short)fillValue);
        }

        if (source != null) {
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    private static byte[] resizeByteArray(byte[] source, int newSize, byte fillValue) {
        byte[] result = new byte[newSize];
        // New byte slots always start at -1.
        AppUtils.fillBytes(result, (byte)-1);
        if (source != null) {
            System.arraycopy(source, 0, result, 0, source.length);
        }

        return result;
    }

    /**
     * All per-page arrays grow together so one index addresses the same page in each of them. New
     * itemFlags slots start at 0 and the others at -1.
     */
    public final void ensureCapacity(int newSize) {
        if (this.itemTypes == null || newSize > this.itemTypes.length) {
            this.itemTypes = resizeByteArray(this.itemTypes, newSize, (byte)-1);
            this.itemSubtypes = resizeByteArray(this.itemSubtypes, newSize, (byte)-1);
            this.itemX = resizeShortArray(this.itemX, newSize, -1);
            this.itemY = resizeIntArray(this.itemY, newSize, -1);
            this.itemWidth = resizeShortArray(this.itemWidth, newSize, -1);
            this.itemHeight = resizeIntArray(this.itemHeight, newSize, -1);
            this.hiddenWidths = resizeShortArray(this.hiddenWidths, newSize, -1);
            this.hiddenHeights = resizeIntArray(this.hiddenHeights, newSize, -1);
            this.itemOffsets = resizeIntArray(this.itemOffsets, newSize, -1);
            this.itemLines = resizeShortArray(this.itemLines, newSize, -1);
            this.itemRefs = resizeShortArray(this.itemRefs, newSize, -1);
            this.itemFlags = resizeShortArray(this.itemFlags, newSize, 0);
            System.gc();
        }
    }

    public final void addImageItem(int value) {
        // imageItems must already be allocated. When it is full, both arrays double together, for
        // example 10 to 20 slots, and new slots hold -1.
        if (this.imageItemCount == this.imageItems.length) {
            this.imageItems = resizeShortArray(this.imageItems, this.imageItems.length << 1, -1);
            this.imageSlots = resizeShortArray(this.imageSlots, this.imageSlots.length << 1, -1);
        }

        this.imageItems[this.imageItemCount++] = (short)value;
    }

    public static final int lookupOverride(Page page, int key) {
        int result = page.defaultColor;
        if (page.colorOverrides == null) {
            return result;
        } else {
            // The scan runs from the newest pair back to the oldest, so when a key was added more
            // than once the last pair added wins. Null elements are skipped.
            for(int index = page.colorOverrides.size() - 1; index >= 0; --index) {
                Object element = page.colorOverrides.elementAt(index);
                if (element != null) {
                    int[] pair;
                    if ((pair = (int[])element)[0] == key) {
                        return pair[1];
                    }
                }
            }

            return result;
        }
    }

    public final void releaseImages(boolean force) {
        // Pages at priority 999 keep their images. The image Vector keeps its size; only its slots
        // are set to null, so indexes used by getImage stay valid.
        if (AppUtils.getPriority(this) == 999) {
            return;
        } else if (this.images == null) {
            return;
        } else {
            int total = this.images.size();

            for(int index = 0; index < total; ++index) {
                this.images.setElementAt((Object)null, index);
            }

        }
    }

    public final int reset(boolean force) {
        // Pages at priority 999 are kept unless force is set. A refused reset returns -1 and a
        // completed one returns 0.
        if (!force && AppUtils.getPriority(this) == 999) {
            return -1;
        } else {
            this.name = null;
            this.description = null;
            this.ready = false;
            this.contentHeight = 0;
            this.focusIndex = -1;
            // This must stay equal to the field's initial value, because lookupOverride returns
            // defaultColor whenever no override matches.
            this.defaultColor = -1140850689;
            this.streamSize = 0;
            if (this.pageStream != null) {
                try {
                    this.pageStream.close();
                    this.pageStream = null;
                } catch (Exception e) {
                }
            }

            this.pageBytes = null;
            if (this.indexStream != null) {
                try {
                    this.indexStream.close();
                    this.indexStream = null;
                } catch (Exception e) {
                }
            }

            this.indexBytes = null;
            this.itemCount = 0;
            this.maxIndex = -1;
            this.itemTypes = null;
            this.itemSubtypes = null;
            this.itemX = null;
            this.itemY = null;
            this.itemWidth = null;
            this.itemHeight = null;
            this.hiddenWidths = null;
            this.hiddenHeights = null;
            this.itemOffsets = null;
            this.itemLines = null;
            this.itemRefs = null;
            this.itemFlags = null;
            this.lastWrap = -1;
            this.wrapItems = null;
            // wrapItems and textWraps are recreated with 10 slots, matching the field initializers.
            this.wrapItems = new short[10];
            this.textWraps = null;
            this.textWraps = new Object[10];
            this.lineCount = 0;
            this.currentLine = -1;
            this.lineColors = null;
            this.lineTops = null;
            this.lineFirstItems = null;
            this.imageItemCount = 0;
            this.loadedCount = 0;
            this.cursor = 0;
            this.images = null;
            this.rawImages = null;
            this.imageUrls = null;
            this.imageItems = null;
            this.imageSlots = null;
            this.controls = null;
            this.fonts = null;
            this.fonts = new Vector();
            this.title = null;
            this.colorOverrides = null;
            this.entries = null;
            this.streamFlags = 0;
            this.blocks = null;
            this.blocks = new Vector();
            this.group = null;
            // The old table is cleared before it is replaced, so any other holder of that table
            // also sees it empty.
            this.anchors.clear();
            this.anchors = new Hashtable();
            this.drawOffset = 0;
            this.scrollOffset = 0;
            // focusIndex was already set to -1 a few lines above, so prevFocus also ends up -1;
            // moving this line above that reset would copy the old index instead.
            this.prevFocus = this.focusIndex;
            this.state = (byte)(this.state | 2);
            this.icon = null;
            if (this.attributes != null) {
                this.attributes.clear();
            }

            this.attributes = null;
            AppUtils.runGc();
            return 0;
        }
    }

    /**
     * Called before a relayout: the line range kept by the last paint no longer fits the new
     * lines, so the next paint searches them again.
     */
    public final void resetLayout() {
        this.firstLine = -1;
        this.lastLine = -1;
    }

    final void setName(String name) {
        this.name = name;
        if (this.binding != null) {
            this.binding.name = this.name;
        }

    }

    /**
     * An already decoded image is preferred. Otherwise the raw bytes are decoded on every call and
     * the result is not stored. Any failure gives null: an index out of range, a null Vector, or
     * undecodable data.
     */
    final Image getImage(int index) {
        try {
            Image image;
            if ((image = (Image)this.images.elementAt(index)) != null) {
                return image;
            } else {
                byte[] data;
                return (data = (byte[])this.rawImages.elementAt(index)) != null ? Image.createImage(data, 0, data.length) : null;
            }
        } catch (Throwable e) {
            return null;
        }
    }
}
