/*
 * Reads a page from a binary response and feeds it to a TypesetEngine, or runs a markup parser
 * over the same source, then schedules any follow-up request the page asks for. processStream
 * reads a series of records, each starting with an int code: page bodies go to parseContent, which
 * turns a compact tag stream into renderer calls; image records become Images registered with the
 * renderer; other records are command trees read by readCommand and readNodeInto, some of which
 * update the app's cache. runCommand instead runs a WmlDeckLoader or a PageJob and always ends
 * with release, which lays out the renderer and closes the input. After a parse, applyRefresh
 * scans page.entries for timer, onenterforward or refresh entries and rewrites the fetcher's url,
 * method and form data. The page, input and renderer fields are shared by all of these, and
 * release and cancel both set the renderer to null at their end.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One loader serves one page: the constructor binds it to the page, the input streams and the
 * display, and creates the renderer for that page. The public fetcher field is not assigned
 * anywhere in this class, and most uses test it for null first. job and parser point at the
 * PageJob or WmlDeckLoader only while one is running and are cleared when it finishes.
 */
public final class PageLoader {
    private Page page = null;
    private DataInputStream input = null;
    private CountingInputStream source = null;
    private TypesetEngine renderer = null;
    /**
     * Byte length of the current page body, read from its record header; it sizes the memory
     * check, the renderer and the chunk reader, and is the total for body progress. It starts at
     * 1.
     */
    private int streamSize = 1;
    /**
     * Running total of image bytes, starting at 1; with imagesRead and imageCount it gives the
     * estimated total image size for progress reports.
     */
    private int imageBytes = 1;
    /**
     * Expected number of images, taken from page.cursor when positive and from each body header.
     */
    private int imageCount = 1;
    private int imagesRead = 0;
    private AppHost app = null;
    private PageCanvas view = null;
    public PageFetcher fetcher = null;
    /**
     * Values collected from the dwurl, dwreferer, dwcookie and dwfilename commands in slots 0, 1,
     * 2 and 3, plus a fixed marker in slot 4; the whole array goes to openArgs.
     */
    private String[] downloadArgs = new String[5];
    PageJob job = null;
    WmlDeckLoader parser = null;

    public PageLoader(AppHost app, PageCanvas view, Page page, DataInputStream input,
                       CountingInputStream source) {
        this.page = page;
        this.input = input;
        this.source = source;
        this.app = app;
        this.view = view;
        // If TypesetEngine.create throws, the exception is swallowed and renderer stays null;
        // releaseRenderer checks for that case.
        try {
            this.renderer = TypesetEngine.create(this.page);
        } catch (Exception e) {
        }
    }

    /**
     * Closes whichever stream input currently holds, which after a chunk switch is the
     * DataInputStream over the ChunkInputStream; close errors are ignored and the field is left
     * set.
     */
    private final void closeInput() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Op 1 parses the source as a deck and op 2 runs a PageJob with arg as its parse flags; any
     * other op does nothing but release. release sits in the finally block, so layout, repaint and
     * closing the input happen even when parsing throws.
     */
    final void runCommand(int op, int arg) {
        try {
            if (op == 1) {
                this.parseDocument();
            } else if (op == 2) {
                this.runJob(arg);
            }
        } catch (Exception e) {
        } finally {
            this.release();
        }
    }

    public final void release() {
        if (this.fetcher != null) {
            // Progress is reset with the values 0, 1 and 2, the same call cancel makes.
            this.fetcher.notifyProgress(0, 1, 2);
        }
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        // Lays out what the renderer built before the repaint, so the repaint and serviceRepaints
        // that follow draw the laid-out page; the input is closed and the renderer dropped only
        // after that.
        this.releaseRenderer();
        Thread.yield();
        this.view.repaint();
        this.app.serviceRepaints();
        this.closeInput();
        this.renderer = null;
    }

    /**
     * Parses the source with a PageJob, then, whatever the outcome, waits for its image loader,
     * stores the job's refresh URLs in page.entries and lets applyRefresh schedule a follow-up.
     * metaSink points the job back at this loader, and the job field exposes it while it runs.
     */
    public final void runJob(int flags) {
        PageJob pageJob = new PageJob(this.app, this.fetcher, this.page, this.view, this.renderer);
        this.job = pageJob;
        pageJob.parseFlags = (short) flags;
        pageJob.metaSink = this;
        try {
            String name = this.page.name;
            // The text writer gets the same initPage call processStream makes with a body size and
            // image count, here with the fixed values 512 and 4, and a first line before any
            // parsing starts.
            pageJob.textWriter.initPage(512, 4);
            pageJob.baseUrl = name;
            pageJob.textWriter.newLine();
            try {
                // With the flag set, the first two slots of the tokenizer's buffer are seeded with
                // '<' and '?' and 2 is passed to parseStream in place of 0.
                if (AppUtils.hasBits(pageJob.parseFlags, 2)) {
                    pageJob.tokenizer.charBuf[0] = '<';
                    pageJob.tokenizer.charBuf[1] = '?';
                    pageJob.tokenizer.parseStream(this.source, null, 2);
                } else {
                    pageJob.tokenizer.parseStream(this.source, null, 0);
                }
                // require(0, null, null), advance and parse run in this order; a failure in any of
                // them is swallowed below unless it is an UnsupportedEncodingException.
                pageJob.tokenizer.require(0, null, null);
                pageJob.tokenizer.advance();
                pageJob.parse();
            } catch (Exception e) {
                if (e instanceof UnsupportedEncodingException) {
                    throw new UnsupportedEncodingException();
                }
            }
            pageJob.textWriter.updateScroll();
        } catch (IllegalArgumentException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            // The finally block runs on success and failure alike: the status text is set, and the
            // fetcher's view is invalidated and flushed.
            if (this.fetcher != null) {
                this.fetcher.setStatusText(WebClient.msgs[5]);
                this.fetcher.view.invalidate();
                this.fetcher.flushAndShow();
            }
            // Handshake with the image loader: threadState is set to 1 and the loop polls every
            // 200 ms until it reads 2, so this method does not go on until then. An interrupted
            // sleep ends the wait early.
            if (pageJob.imageLoader != null) {
                pageJob.imageLoader.threadState = 1;
                while (pageJob.imageLoader.threadState != 2) {
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        break;
                    }
                }
                Thread.yield();
            }
            // entryIndex takes the job's mark position only while the fetcher is active.
            if (this.fetcher != null && this.fetcher.isActive()) {
                this.fetcher.entryIndex = pageJob.markPosition;
            }
            // page.entries is set before applyRefresh, which reads it; null is passed so no timer
            // prefix is added to a scheduled URL.
            this.page.entries = pageJob.refreshUrls;
            applyRefresh(null);
            // job is cleared before System.gc so this loader no longer holds the PageJob.
            this.job = null;
            System.gc();
        }
    }

    /**
     * Runs a WmlDeckLoader over the source with the page name as base URL and the fetcher's
     * fragment as target id, then in the finally block waits for its image loader, publishes its
     * events as page.entries, schedules any refresh and drops every buffer the deck and its
     * ParseContext hold. It returns -1 in every case.
     */
    private int parseDocument() {
        WmlDeckLoader deck = new WmlDeckLoader(this.app, this.view, this.fetcher,
                                                 this.renderer, this.page);
        this.parser = deck;
        try {
            String baseName = this.page.name;
            String fragment = this.fetcher.fragment;
            deck.builder.initPage(512, 4);
            deck.baseUrl = baseName;
            deck.targetId = fragment;
            // The deck starts with no variables; whatever the parse adds is cleared in the finally
            // block.
            deck.vars = null;
            deck.builder.newLine();
            deck.parse(this.source);
            deck.builder.updateScroll();
        } catch (IllegalArgumentException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (this.fetcher != null) {
                this.fetcher.setStatusText(WebClient.msgs[5]);
                this.fetcher.view.invalidate();
                this.fetcher.flushAndShow();
            }
            // Same handshake as in runJob: threadState 1 is set and polled every 200 ms until it
            // reads 2, or until a sleep is interrupted.
            if (deck.imageLoader != null) {
                (deck.imageLoader).threadState = 1;
                while ((deck.imageLoader).threadState != 2) {
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        break;
                    }
                }
                Thread.yield();
            }
            // Events are published before applyRefresh reads them, and the deck is passed so its
            // timerValue can prefix a timer URL; entryIndex is set afterwards from the deck's
            // pageIndex.
            this.page.entries = deck.events;
            applyRefresh(deck);
            if (this.fetcher != null && this.fetcher.isActive()) {
                this.fetcher.entryIndex = deck.pageIndex;
            }
            // inStream is closed before parserInput; a throw from either close is swallowed, and
            // the finally block tries closing inStream once more.
            if (deck.parser != null) {
                ParseContext ctx = deck.parser;
                try {
                    if (ctx.inStream != null) {
                        ctx.inStream.close();
                    }
                    if (ctx.parserInput != null) {
                        ctx.parserInput.close();
                    }
                } catch (Exception e) {
                } finally {
                    if (ctx.inStream != null) {
                        try {
                            ctx.inStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // Every stream, buffer and table of the context is dropped, the element list
                // emptied first, so none of them stays referenced through the deck.
                ctx.parserInput = null;
                ctx.inStream = null;
                ctx.charBuf = null;
                ctx.tagNames = null;
                ctx.attrBuffer = null;
                ctx.textBuf = null;
                ctx.attrMap = null;
                ctx.tokenBuffer = null;
                if (ctx.elementList != null) {
                    ctx.elementList.clear();
                }
                ctx.elementList = null;
            }
            // Each table is cleared before its field is nulled, so its entries are gone even where
            // the same table object is held elsewhere.
            deck.textBuffer = null;
            if (deck.formValues != null) {
                deck.formValues.clear();
            }
            deck.formValues = null;
            if (deck.vars != null) {
                deck.vars.clear();
            }
            deck.vars = null;
            if (deck.inputValues != null) {
                deck.inputValues.clear();
            }
            deck.inputValues = null;
            deck.events = null;
            deck.pendingEvent = null;
            // gc is hinted once after the deck's buffers are dropped and again after parser is
            // cleared.
            System.gc();
            this.parser = null;
            System.gc();
        }
        return -1;
    }

    // ---- Schedules a follow-up request from timer, onenterforward or refresh entries ----

    private final void applyRefresh(WmlDeckLoader deckLoader) {
        // With no entries there is nothing to schedule. Otherwise the scan stops at the first
        // ontimer event or the first onenterforward with a target control; onenterforward events
        // with refresh 1 met before that apply their variables to the page on the way.
        if (this.page.entries == null || this.page.entries.size() == 0) {
            return;
        }
        int size = this.page.entries.size();
        boolean hasTimer = false;
        boolean hasEnterForward = false;
        // event keeps the last Event examined even when it matched nothing, and is used after the
        // loop.
        Event event = null;
        String refreshText = null;
        for (int i = 0; i < size; i++) {
            Object item;
            item = this.page.entries.elementAt(i);
            if (item instanceof Event) {
                event = (Event) item;
                if ("ontimer".equals(event.name)) {
                    hasTimer = true;
                    break;
                }
                if ("onenterforward".equals(event.name) && event.targetIndex != -1) {
                    hasEnterForward = true;
                    break;
                }
                // An onenterforward without a target but with refresh 1 and a Hashtable of
                // variables only copies them into the page through applyValues; it sets neither
                // flag and the scan goes on.
                if ("onenterforward".equals(event.name) && event.refresh == 1
                    && event.variables instanceof Hashtable) {
                    AppUtils.applyValues(event.variables, this.page, 1);
                }
            } else if (item instanceof String) {
                String text;
                int barIndex;
                text = (String) item;
                barIndex = text.indexOf('|');
                if (barIndex != -1) {
                    String key = text.substring(0, barIndex).toLowerCase();
                    String value = text.substring(barIndex + 1, text.length());
                    if (key.equals("refresh")) {
                        refreshText = value;
                        hasTimer = true;
                    }
                }
            }
        }
        if (hasTimer || hasEnterForward) {
            String urlText = null;
            Choice choice = null;
            // The target control is used when the last event has a target and is either an ontimer
            // or the onenterforward that stopped the scan; otherwise a refresh value is used
            // exactly as given, without resolving it against the current URL.
            if (event != null && event.targetIndex != -1
                && (hasEnterForward || "ontimer".equals(event.name))) {
                try {
                    byte[] bytes;
                    // The URL is the first item of the target Choice, UTF-8 decoded and resolved
                    // against the fetcher's url. For a timer with a deck timerValue other than -1
                    // the value is prefixed: timerValue 30 and resolved URL u give "30;u". A
                    // failure here is swallowed and keeps whatever urlText held at that point.
                    choice = (Choice) this.page.controls.elementAt(event.targetIndex);
                    bytes = (byte[]) choice.items.elementAt(0);
                    urlText = AppUtils.decodeUtf8(bytes);
                    urlText = AppUtils.resolveUrl(this.fetcher.url, urlText);
                    if (null != deckLoader && deckLoader.timerValue != -1L
                        && urlText != null && hasTimer) {
                        urlText = new StringBuffer().append(deckLoader.timerValue).append(";").append(urlText)
                            .toString();
                    }
                } catch (Exception e) {
                }
            } else if (refreshText != null) {
                urlText = refreshText;
            }
            try {
                // A null or empty URL, or no fetcher, schedules nothing. Otherwise the current url
                // becomes the referer and the new one replaces it, needsDelay records a timer and
                // waiting an onenterforward, and method and form data are reset to 0 and null.
                if (urlText != null && urlText.length() > 0 && this.fetcher != null) {
                    this.fetcher.referer = this.fetcher.url;
                    this.fetcher.url = urlText;
                    this.fetcher.needsDelay = hasTimer;
                    this.fetcher.waiting = hasEnterForward;
                    this.fetcher.formKeys = null;
                    this.fetcher.formValues = null;
                    this.fetcher.method = 0;
                    // With a target control, its first flag becomes the method and fillParams
                    // fills a two-slot array with the form keys and values for that control.
                    if (choice != null) {
                        this.fetcher.method = choice.flags[0];
                        String[][] params;
                        params = new String[2][];
                        AppUtils.fillParams(params, this.page, event.targetIndex, 0);
                        this.fetcher.formKeys = params[0];
                        this.fetcher.formValues = params[1];
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // ---- Stream dispatcher ----

    public final int processStream(boolean flag) {
        // Reads records until an unknown code, a stopped fetcher or an error. Failures inside a
        // record are mostly swallowed so the next record can still be read, but an exception from
        // reading the code itself, such as end of stream, ends the loop. Every exit closes the
        // input and returns -1.
        try {
            try {
                int code;
                // A positive page.cursor seeds the expected image count used for progress
                // estimates before any body header sets one.
                if (this.page.cursor > 0) {
                    this.imageCount = this.page.cursor;
                }
                while (true) {
                    code = this.input.readInt();
                    // runState 0 stops reading; the code just read is discarded.
                    if (this.fetcher != null && this.fetcher.runState == 0) {
                        break;
                    }
                    if (code == 1
                        || code == 20001
                        || code == 20003
                        || code == 20004
                        || code == 20005) {
                        // Page-body records. isDeckCode with cookies enabled sets clientFlag 1 on
                        // the page, which later tag handlers pass to the renderer. submitType
                        // takes the latest body code unless it already holds -9, which then stays.
                        if (AppUtils.isDeckCode(code) && RecordSettings.cookiesEnabled) {
                            this.page.clientFlag = 1;
                        }
                        if (this.page.submitType != -9) {
                            this.page.submitType = (short) code;
                        }
                        // Codes 20001, 20004 and 20005 are read through a ChunkInputStream in
                        // parseContent; codes 1 and 20003 are read straight from input.
                        boolean chunked = code != 1 && code != 20003;
                        try {
                            // Header: an int and a string that are skipped, then the body size and
                            // the image count. The memory check asks for four times the body size,
                            // 4000 for a 1000-byte body, before the renderer is sized.
                            this.input.readInt();
                            this.input.readUTF();
                            this.streamSize = this.input.readInt();
                            this.imageCount = this.input.readInt();
                            WebClient.browserScreen.hasMemoryFor(this.streamSize << 2);
                            this.renderer.initPage(this.streamSize, this.imageCount);
                            this.parseContent(chunked);
                        } catch (Throwable e) {
                        }
                        if (this.view != null) {
                            this.view.repaint();
                        }
                    } else if (code == 2 || code == 10010 || code == 10011 || code == 10012) {
                        // Image records hold a length, a name and the raw image bytes. With
                        // imageBytes starting at 1, a first 3000-byte image and imageCount 4,
                        // progress reports 3001 of an estimated 3001 * 4 / 1 = 12004. imagesRead
                        // is raised before the division, so it is never 0 there.
                        int sourceStart = 0;
                        int chunkLen = 0;
                        Thread.yield();
                        try {
                            chunkLen = this.input.readInt();
                            this.imageBytes += chunkLen;
                            this.imagesRead++;
                            Thread.yield();
                            if (this.fetcher != null) {
                                this.fetcher.notifyProgress(
                                    this.imageBytes,
                                    this.imageBytes * this.imageCount / this.imagesRead, 1);
                            }
                            {
                                String name;
                                name = this.input.readUTF();
                                // The image is skipped when ensureMemory cannot provide twice its
                                // size plus 30024 and the heap is also low for its size plus
                                // 20240; a 10000-byte image needs 50024 and 30240. A skipped image
                                // leaves sourceStart at 0, so no further skip follows.
                                if (!this.app.ensureMemory((chunkLen << 1) + 30024, 3)
                                    && AppHost.isLowMemory(chunkLen + 20240)) {
                                    this.input.skipBytes(chunkLen);
                                } else {
                                    // sourceStart marks where the image bytes begin in the counted
                                    // source, after the length and the name, for the skip below.
                                    sourceStart = this.source.bytesRead;
                                    {
                                        byte[] bytes;
                                        Image image;
                                        bytes = AppUtils.readStream(this.input, chunkLen, -1);
                                        image = Image.createImage(bytes, 0, chunkLen);
                                        // The name, the Image and its encoded bytes are all handed
                                        // to the renderer.
                                        this.renderer.addImage(name, image, bytes);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // On OutOfMemoryError the app is asked to make room for the same
                            // amount and this image is dropped.
                            this.app.hasMemoryFor((chunkLen << 1) + 30024);
                        } catch (Exception e) {
                        }
                        // A chunk that failed part way is skipped to its end; after a whole
                        // read nothing is left to skip.
                        try {
                            int skip;
                            if (sourceStart != 0 && chunkLen != 0
                                && (skip = sourceStart + chunkLen - this.source.bytesRead) > 0) {
                                this.source.skip(skip);
                            }
                        } catch (Exception e1) {
                        }
                        if (this.view != null) {
                            this.view.repaint();
                        }
                    } else if (code == 30002 || code == 30003) {
                        try {
                            this.input.readInt();
                            this.input.readUTF();
                            this.readCommand(-1, -1);
                        } catch (Exception e) {
                        }
                    } else if (code == 40001) {
                        // Switches input to a DataInputStream over a ChunkInputStream on the
                        // source with the given chunk length; the following record codes are read
                        // through it.
                        try {
                            int chunkLength;
                            chunkLength = this.input.readInt();
                            this.input.readUTF();
                            this.input = null;
                            {
                                ChunkInputStream chunks;
                                (chunks = new ChunkInputStream(this.source)).chunkLength = chunkLength;
                                this.input = new DataInputStream(chunks);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // Any other code ends the stream.
                        break;
                    }
                }
            } catch (Exception e) {
                throw e;
            } catch (OutOfMemoryError e) {
                this.app.ensureMemoryDefault();
                throw e;
            }
        } catch (Throwable e) {
            this.closeInput();
            return -1;
        }
        this.closeInput();
        return -1;
    }

    // ---- Cancel and command helpers ----

    public final void cancel() {
        // Like release but without the pause, without waiting for the repaint and without closing
        // the input: progress is reset, the renderer laid out, the view repainted if present and
        // the renderer dropped.
        if (this.fetcher != null) {
            this.fetcher.notifyProgress(0, 1, 2);
        }
        this.releaseRenderer();
        if (this.view != null) {
            this.view.repaint();
        }
        this.renderer = null;
    }

    /**
     * Reads one command: an unsigned short opcode and, for opcodes from 10000 to 29999, a count
     * followed by that many ints. 10000 collects a name (id 3000) and a value (id 3005) and stores
     * them in the app cache; 20000 reads count nested commands with itself as parent; 10002 reads
     * one nested command and, when the count was 2 and that child is a TreeNode, fills its data
     * with the number of bytes the second int gives. Other opcodes are read and dropped. command
     * is the parent opcode, -1 at top level. Returns the entry putCacheEntry gives for a 10000
     * under a 10002, otherwise null.
     */
    private final Object readCommand(int command, int unused) {
        int[] ints;
        int count;
        TreeNode emptyNode;
        count = 0;
        ints = null;
        emptyNode = null;
        try {
            int opcode;
            int hasArray;
            opcode = this.input.readUnsignedShort();
            hasArray = 0;
            // Opcode 10000 with count 2 reads two ints here; an opcode below 10000 reads no count
            // and is later consumed as a single value of its own type.
            if (opcode >= 10000 && opcode < 30000) {
                hasArray = 1;
                ints = new int[count = this.input.readUnsignedShort()];
                for (int idx = 0; idx < count; idx++) {
                    ints[idx] = this.input.readInt();
                }
            }
            {
                int idx;
                idx = 0;
                switch (opcode) {
                    case 10002: {
                        {
                            Object child;
                            child = this.readCommand(opcode, -1);
                            // count drops to the number of ints still unused; with a starting
                            // count of 2 the second int, ints[1], is the data length.
                            count--;
                            if (child != null && child instanceof TreeNode && count == 1) {
                                byte[] data;
                                data = readBytes(this.input, ints[count]);
                                ((TreeNode) child).data = data;
                                return emptyNode;
                            }
                        }
                        break;
                    }
                    case 10000: {
                        TreeNode found;
                        found = null;
                        {
                            String name, value;
                            name = null;
                            value = null;
                            int n;
                            n = 0;
                            // Each child value is read into a fresh node, and its fields are
                            // cleared once name or value has been taken from it.
                            while (n++ < count) {
                                TreeNode node;
                                if ((node = this.readNode()).id == 3000) {
                                    name = node.text;
                                } else if (node.id == 3005) {
                                    value = node.text;
                                }
                                {
                                    node.data = null;
                                    node.left = null;
                                    node.right = null;
                                    node.extra = null;
                                    node.text = null;
                                    node.marker = null;
                                }
                            }
                            // Only a non-empty name and value that setCacheValue accepts go
                            // further: under a 20000 the name is queued on the fetcher, under a
                            // 10002 the entry from putCacheEntry is returned for the caller to
                            // fill.
                            if (AppUtils.notEmpty(name) && AppUtils.notEmpty(value) && this.app.setCacheValue(name, value)) {
                                if (command == 20000) {
                                    if (this.fetcher != null) {
                                        this.fetcher.addPending(name);
                                    }
                                } else if (command == 10002) {
                                    found = this.app.putCacheEntry(name, value);
                                }
                            }
                        }
                        return found;
                    }
                    case 20000: {
                        while (idx++ < count) {
                            this.readCommand(opcode, -1);
                        }
                        return emptyNode;
                    }
                    default: {
                    }
                }
                // Opcodes not handled above, and a 10002 without data, are still consumed: one
                // with a count reads count values, each with its own type, and one without reads a
                // single value of the opcode's own type.
                if (hasArray != 0) {
                    for (int k = 0; k < count; k++) {
                        this.readNodeInto(-1, null);
                    }
                } else {
                    this.readNodeInto(opcode, null);
                }
            }
            return emptyNode;
        } catch (Exception e) {
            // Both exceptions and errors such as OutOfMemoryError end the command with null.
            return emptyNode;
        } catch (Throwable e) {
            return emptyNode;
        }
    }

    // Static deserializer for key-value binary blobs.
    // Returns Object[] indexed by slots [0..2] for keys [3001, 3002, 4003].
    public static final Object[] decodeFields(byte[] bytes, int start) {
        int[] ids = new int[]{3001, 3002, 4003};
        int pos = start;
        Object[] values = new Object[ids.length];
        // Layout: two bytes skipped, a short field count, then count four-byte entries that are
        // jumped over, then the fields. With start 0 and count 3 the count sits at offset 2 and
        // the fields begin at 4 + 12 = 16.
        pos += 2;
        int count = AppUtils.readShort(bytes, pos);
        pos += 2;
        int cursor = pos + (count << 2);
        for (int field = 0; field < count; field++) {
            Object o = null;
            // Each field is a short tag whose range picks its encoding, the same ranges
            // readNodeInto uses.
            int tag = AppUtils.readShort(bytes, cursor);
            cursor += 2;
            if (tag >= 0 && tag < 1000) {
                byte b = bytes[cursor];
                cursor += 1;
                // The byte is signed, so 0xFF becomes the Integer -1.
                o = new Integer(b);
            } else if (tag >= 1000 && tag < 2000) {
                short s = (short) AppUtils.readShort(bytes, cursor);
                cursor += 2;
                o = new Integer(s);
            } else if (tag >= 2000 && tag < 3000) {
                int b = AppUtils.readInt(bytes, cursor);
                cursor += 4;
                o = new Integer(b);
            } else if (tag >= 3000 && tag < 4000) {
                Object[] decoded;
                // readUtfString returns the string and, as an Integer, how many bytes it took,
                // which moves cursor past it.
                decoded = AppUtils.readUtfString(bytes, cursor);
                cursor += ((Integer) decoded[1]).intValue();
                o = (String) decoded[0];
            } else if (tag >= 4000 && tag < 5000) {
                int b = AppUtils.readInt(bytes, cursor);
                cursor += 4;
                {
                    byte[] data;
                    data = new byte[b];
                    AppUtils.copyBytes(bytes, cursor, data);
                    cursor += b;
                    o = data;
                }
            } else if (tag >= 10000 && tag < 20000) {
                // Tags from 10000 to 29999 hold a part count, one int length per part, then all
                // parts as one block of their summed length; lengths 3 and 5 give one 8-byte
                // array.
                int partCount = AppUtils.readShort(bytes, cursor);
                cursor += 2;
                int total = 0;
                for (int part = 0; part < partCount; part++) {
                    int b = AppUtils.readInt(bytes, cursor);
                    cursor += 4;
                    total += b;
                }
                {
                    byte[] data = new byte[total];
                    AppUtils.copyBytes(bytes, cursor, data);
                    cursor += data.length;
                    o = data;
                }
            } else if (tag >= 20000 && tag < 30000) {
                int partCount = AppUtils.readShort(bytes, cursor);
                cursor += 2;
                int total = 0;
                for (int part = 0; part < partCount; part++) {
                    int b = AppUtils.readInt(bytes, cursor);
                    cursor += 4;
                    total += b;
                }
                {
                    byte[] data = new byte[total];
                    AppUtils.copyBytes(bytes, cursor, data);
                    cursor += data.length;
                    o = data;
                }
            }
            // Only tags 3001, 3002 and 4003 are kept, in that slot order; a repeated tag
            // overwrites its slot, tags in no range read nothing past the tag and give null, and
            // tags never seen leave their slot null.
            for (int slot = 0; slot < ids.length; slot++) {
                if (ids[slot] == tag) {
                    values[slot] = o;
                    break;
                }
            }
        }
        return values;
    }

    // ---- Node data reader ----

    private final TreeNode readNode() {
        TreeNode node;
        node = new TreeNode();
        try {
            // Read failures are swallowed and the node is returned anyway, with the fields that
            // were not reached left as new TreeNode() set them; readCommand then tests its id
            // against 3000 and 3005.
            this.readNodeInto(-1, node);
        } catch (Exception e) {
        }
        return node;
    }

    // Reads one typed value; it is stored in node when one is given, otherwise only consumed.
    private final void readNodeInto(int code, TreeNode node) throws IOException {
        int type;
        // A code of -1 means the type is read from the stream; any other code is used as the type
        // and no type is read.
        type = code != -1 ? code : this.input.readUnsignedShort();
        if (node != null) {
            node.id = (short) type;
        }
        // Numbers are read only to move past them; only strings and byte blocks are stored in the
        // node. Types outside every range read nothing more.
        if (type >= 0 && type < 1000) {
            this.input.readByte();
        } else if (type >= 1000 && type < 2000) {
            this.input.readShort();
        } else if (type >= 2000 && type < 3000) {
            this.input.readInt();
        } else if (type >= 3000 && type < 4000) {
            String s;
            s = this.input.readUTF();
            if (node != null) {
                node.text = s;
            }
        } else if (type >= 4000 && type < 5000) {
            int length;
            length = this.input.readInt();
            {
                byte[] data;
                data = readBytes(this.input, length);
                if (node != null) {
                    node.data = data;
                }
            }
        } else if (type >= 10000 && type < 20000) {
            // Groups hold a count and one length per part. With a node the parts are read as one
            // block of their total length; without one each part is read as a nested command
            // through readCommand with this type as parent, and the lengths are not used.
            short count;
            count = this.input.readShort();
            {
                int total;
                total = 0;
                for (int n = 0; n < count; n++) {
                    total += this.input.readInt();
                }
                if (node != null) {
                    byte[] data;
                    data = readBytes(this.input, total);
                    node.data = data;
                } else {
                    for (int n = 0; n < count; n++) {
                        this.readCommand(type, -1);
                    }
                }
            }
        } else if (type >= 20000 && type < 30000) {
            short count;
            count = this.input.readShort();
            {
                int total;
                total = 0;
                for (int n = 0; n < count; n++) {
                    total += this.input.readInt();
                }
                if (node != null) {
                    byte[] data;
                    data = readBytes(this.input, total);
                    node.data = data;
                } else {
                    for (int n = 0; n < count; n++) {
                        this.readCommand(type, -1);
                    }
                }
            }
        }
    }

    // ---- Tagged body parser ----

    private void parseContent(boolean chunked) {
        byte[][] byteFields;
        int[] intFields;
        byte[] byteVals;
        ByteArrayOutputStream textOut;
        boolean[] boolFields;
        // Scratch arrays for readTag: five byte-array fields, four ints, two bytes and four flags.
        // Each readTag call clears them, so a handler must copy what it needs before it reads
        // another tag.
        byteFields = new byte[5][];
        intFields = new int[4];
        byteVals = new byte[2];
        boolFields = new boolean[4];
        textOut = null;
        try {
            ChunkInputStream chunks;
            int textMode, anchorIndex, pendingAnchor;
            int itemIndex, groupIndex, pendingReset;
            Stack stack;
            int nestMode;
            int tick;
            int startupPhase;
            int yieldInterval;
            byte[] tableHeader, tableFooter;
            boolean hasHeader, hasFooter;
            Vector rows;
            byte rowStart, rowIndex;
            int maxWidth, inCell;
            Object[] cell;
            chunks = null;
            // A chunked body is read through a ChunkInputStream over the source whose chunkLength
            // is the body size; the closing 26 tag switches input back to the source.
            if (chunked) {
                this.input = null;
                (chunks = new ChunkInputStream(this.source)).chunkLength = this.streamSize;
                this.input = new DataInputStream(chunks);
            }
            // textMode, set by tag 2, sends text to the title; anchorIndex is the renderer's open
            // anchor op or -1; pendingAnchor marks an anchor whose text becomes a link tag;
            // itemIndex and groupIndex hold the open placeholder and form entry, -1 for none;
            // pendingReset defers a link colour reset until the anchor closes.
            textMode = 0;
            anchorIndex = -1;
            pendingAnchor = 0;
            itemIndex = -1;
            groupIndex = -1;
            pendingReset = 0;
            // stack and nestMode track nesting of tags 7 and 9; the table, header, row and width
            // values build the list for tag 14, with cell holding the row in progress.
            stack = null;
            nestMode = -1;
            tick = 0;
            // startupPhase stays 1 until the first screen is filled; yieldInterval spaces progress
            // reports, starting at every 32 tags.
            startupPhase = 1;
            yieldInterval = 32;
            tableHeader = null;
            tableFooter = null;
            hasHeader = false;
            hasFooter = false;
            rows = null;
            rowStart = -1;
            rowIndex = -1;
            maxWidth = 0;
            inCell = 0;
            cell = null;
            textOut = new ByteArrayOutputStream();
            loop: while (true) {
                int tag, hasValue;
                // readTag gives a non-negative tag for an opening that may carry fields and a
                // negative one for a closing, so -4 closes tag 4; text pieces arrive as tag 0.
                tag = readTag(this.input, byteFields, intFields, byteVals, boolFields, null);
                tick++;
                hasValue = tag >= 0 ? 1 : 0;
                // True for ticks 1-63, 128-191 and so on, in alternating runs of 64: on those
                // ticks parsing stops if fewer than 1024 bytes are free and neither ensureMemory
                // nor ensureMemoryDefault can free more; otherwise the thread yields.
                if ((tick & 0x40) == 0) {
                    if (AppHost.isLowMemory(1024) && !this.app.ensureMemory(0, 1)
                        && !this.app.ensureMemoryDefault()) {
                        break;
                    }
                    Thread.yield();
                }
                // The view is invalidated once, as soon as the renderer's cursorY passes
                // barHeight. Otherwise progress is reported every yieldInterval tags while the
                // interval doubles up to 256, so reports fall at tags 32, 64, 128, 256, 512, 768
                // and so on.
                if (startupPhase != 0 && this.renderer.cursorY > AppHost.barHeight) {
                    if (this.view != null) {
                        this.view.invalidate();
                    }
                    startupPhase = 0;
                } else if (tick % yieldInterval == 0) {
                    if (this.fetcher != null) {
                        this.fetcher.notifyProgress(this.source.bytesRead, this.streamSize, 0);
                    }
                    if (yieldInterval < 256) {
                        yieldInterval <<= 1;
                    }
                }
                // A closing form is turned back into its tag number, and hasValue 0 tells the
                // handlers below that it is a close.
                if (hasValue == 0) {
                    tag = -tag;
                }
                // Text pieces that are empty, one space or two spaces are dropped. Outside any
                // anchor the text is buffered, or sent to setTitle while textMode is set; inside
                // an anchor or a pending anchor it is always buffered.
                if (tag == 0) {
                    byte[] piece;
                    if ((piece = AppUtils.readByteArray(this.input)).length == 0
                        || piece.length == 1 && piece[0] == 32
                        || piece.length == 2 && piece[0] == 32 && piece[1] == 32) {
                        continue;
                    }
                    if (anchorIndex == -1 && pendingAnchor == 0) {
                        if (anchorIndex == -1 && pendingAnchor == 0 && textMode == 0) {
                            textOut.write(piece, 0, piece.length);
                        } else if (textMode != 0) {
                            this.renderer.setTitle(piece);
                        }
                    } else {
                        textOut.write(piece, 0, piece.length);
                    }
                } else if (pendingAnchor == 0 && inCell == 0 && anchorIndex == -1
                    && textOut.size() > 0) {
                    this.renderer.appendText(textOut.toByteArray());
                    textOut.reset();
                }
                // Even tags are handled in this switch and odd ones in the second.
                if ((tag & 1) == 0) {
                    switch (tag) {
                        case 2: {
                            textMode = hasValue;
                            break;
                        }
                        case 4: {
                            // Closing an anchor writes its buffered text at the anchor op and
                            // clears the underline; a pending anchor instead becomes a link tag of
                            // kind 4 named "wml:anchor", with the buffered text as its value. A
                            // colour reset deferred by tag 38 is applied now.
                            if (hasValue == 0) {
                                if (anchorIndex != -1) {
                                    if (textOut.size() > 0) {
                                        this.renderer.appendTextAt(textOut.toByteArray(), anchorIndex);
                                    }
                                    this.renderer.clearUnderline();
                                    anchorIndex = -1;
                                }
                                if (pendingAnchor != 0) {
                                    byte[] tagBytes;
                                    tagBytes = AppUtils.toUtf8Bytes("wml:anchor");
                                    this.renderer.addLinkTag(tagBytes, textOut.toByteArray(),
                                        groupIndex, 4, tagBytes);
                                    pendingAnchor = 0;
                                }
                                textOut.reset();
                                if (pendingReset != 0) {
                                    pendingReset = 0;
                                    this.renderer.resetLinkColor();
                                }
                            } else {
                                // Opening: with flag 1 set the anchor's text is gathered and
                                // emitted as a link tag at close; otherwise an anchor op is added
                                // with the open item, flag 0 and the page's clientFlag, and
                                // underlining starts when addTagOp returns an index.
                                boolean flagB, flagA;
                                flagA = boolFields[0];
                                flagB = boolFields[1];
                                if (anchorIndex != -1) {
                                    anchorIndex = -1;
                                }
                                if (flagB) {
                                    pendingAnchor = 1;
                                } else {
                                    anchorIndex = this.renderer.addTagOp(itemIndex, flagB, flagA,
                                        this.page.clientFlag, byteFields[0]);
                                    if (anchorIndex != -1) {
                                        this.renderer.setUnderline();
                                    }
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Opening an image passes anchorIndex, so an image inside an open
                            // anchor is tied to it; closing does nothing.
                            if (hasValue != 0) {
                                byte[] urlBytes, altBytes;
                                urlBytes = byteFields[0];
                                altBytes = byteFields[1];
                                this.renderer.addImageOp(urlBytes, intFields[0], intFields[1],
                                    boolFields[0], anchorIndex, altBytes);
                            }
                            break;
                        }
                        case 12: {
                            // byteVals[1] picks the renderer call. Name and id each fall back to
                            // the other, and a control with neither is dropped. Kinds 2 and 3 go
                            // to addCheckbox, 8 to addImageInput, 0 and 1 to addTextInput, 7 to
                            // addHiddenField, 6 to addFileField and any other to addLinkTag with
                            // the kind passed through.
                            if (hasValue != 0) {
                                byte controlType;
                                controlType = byteVals[1];
                                byte[] nameBytes, valueBytes, idBytes;
                                nameBytes = byteFields[2];
                                valueBytes = byteFields[3];
                                idBytes = byteFields[4];
                                if (nameBytes == null) {
                                    nameBytes = idBytes;
                                }
                                if (idBytes == null && nameBytes != null) {
                                    idBytes = nameBytes;
                                }
                                if (idBytes != null || nameBytes != null) {
                                    switch (controlType) {
                                        case 2:
                                        case 3: {
                                            this.renderer.addCheckbox(nameBytes, valueBytes, groupIndex,
                                                boolFields[0], controlType, idBytes,
                                                boolFields[1], boolFields[3]);
                                            break;
                                        }
                                        case 8: {
                                            byte[] urlBytes, altBytes;
                                            urlBytes = byteFields[0];
                                            altBytes = byteFields[1];
                                            this.renderer.addImageInput(groupIndex, nameBytes, idBytes, urlBytes, altBytes,
                                                intFields[0], intFields[1], boolFields[0]);
                                            break;
                                        }
                                        case 0:
                                        case 1: {
                                            this.renderer.addTextInput(nameBytes, valueBytes, idBytes, 1, intFields[2],
                                                intFields[3], controlType, groupIndex, itemIndex,
                                                boolFields[0], boolFields[1],
                                                boolFields[2]);
                                            break;
                                        }
                                        case 7: {
                                            this.renderer.addHiddenField(nameBytes, valueBytes, groupIndex, idBytes);
                                            break;
                                        }
                                        case 6: {
                                            this.renderer.addFileField(nameBytes, groupIndex, idBytes);
                                            break;
                                        }
                                        default: {
                                            this.renderer.addLinkTag(nameBytes, valueBytes, groupIndex, controlType, idBytes);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 14: {
                            // Opening starts a new row list, the header bytes falling back to
                            // field 4; closing hands the collected rows, the first flagged row and
                            // the widest measured text to addSelect.
                            if (hasValue != 0) {
                                tableHeader = byteFields[0];
                                tableFooter = byteFields[4];
                                if (tableHeader == null) {
                                    tableHeader = tableFooter;
                                }
                                hasHeader = boolFields[0];
                                hasFooter = boolFields[1];
                                rows = new Vector();
                                rowStart = -1;
                                rowIndex = -1;
                            } else {
                                this.renderer.addSelect(tableHeader, tableFooter, hasHeader, hasFooter,
                                    groupIndex, itemIndex, rowStart, rows, maxWidth);
                                rows = null;
                            }
                            break;
                        }
                        case 16: {
                            // A row's text is gathered while inCell is set and measured with
                            // baseFont at close; maxWidth keeps the widest, so widths 12 then 24
                            // leave 24. Each row is stored as text, field 0 and flag 0, and
                            // rowStart records the first row with flag 0 set unless the list's own
                            // flag 0 was set.
                            if (hasValue != 0) {
                                inCell = 1;
                                rowIndex++;
                                cell = new Object[3];
                                cell[1] = byteFields[0];
                                cell[2] = new Boolean(boolFields[0]);
                                if (!hasHeader && boolFields[0]
                                    && rowStart == -1) {
                                    rowStart = rowIndex;
                                }
                            } else {
                                inCell = 0;
                                {
                                    String s;
                                    int stringWidth;
                                    s = AppUtils.decodeUtf8(textOut.toByteArray());
                                    textOut.reset();
                                    if ((stringWidth = this.renderer.baseFont.stringWidth(s)) > maxWidth) {
                                        maxWidth = stringWidth;
                                    }
                                    cell[0] = s;
                                    rows.addElement(cell);
                                    cell = null;
                                }
                            }
                            break;
                        }
                        case 18: {
                            // Fields are copied out first because the loop below calls readTag,
                            // which clears them. Tags are then read up to the closing -18 without
                            // being dispatched, and the last text piece among them becomes the
                            // initial text.
                            if (hasValue != 0) {
                                boolean flagA, flagB, flagC;
                                byte[] nameBytes, textBytes, idBytes;
                                idBytes = byteFields[4];
                                nameBytes = byteFields[0];
                                flagA = boolFields[0];
                                flagB = boolFields[1];
                                flagC = boolFields[2];
                                {
                                    int spanA, spanB, unusedSpan;
                                    byte nextTag;
                                    spanA = intFields[0];
                                    spanB = intFields[1];
                                    textBytes = null;
                                    if (nameBytes == null) {
                                        nameBytes = idBytes;
                                    }
                                    unusedSpan = 0;
                                    do {
                                        if ((nextTag = readTag(this.input, byteFields, intFields, byteVals, boolFields, null)) == 0) {
                                            textBytes = AppUtils.readByteArray(this.input);
                                        }
                                    } while (nextTag != -18);
                                    this.renderer.addTextInput(nameBytes, textBytes, idBytes,
                                        spanA, spanB, -1, 18, groupIndex, itemIndex,
                                        flagA, flagB, flagC);
                                }
                            }
                            break;
                        }
                        case 26: {
                            // Closing ends the body: scroll is updated and, for a chunked body,
                            // what is left of the chunk is skipped, 200 bytes for a 5000-byte
                            // chunk with 4800 read, and input returns to the raw source so
                            // processStream reads the next record code from there. Opening only
                            // starts a new line.
                            if (hasValue == 0) {
                                this.renderer.updateScroll();
                                if (chunked) {
                                    int spanA;
                                    if ((spanA = chunks.chunkLength - chunks.chunkRead) > 0) {
                                        chunks.skipRemaining(spanA);
                                    }
                                    this.input = null;
                                    this.input = new DataInputStream(this.source);
                                }
                                break loop;
                            }
                            this.renderer.newLine();
                            break;
                        }
                        case 28: {
                            {
                                byte[] nameBytes, valueBytes, idBytes;
                                int spanA;
                                byte kind;
                                nameBytes = byteFields[0];
                                valueBytes = byteFields[1];
                                idBytes = byteFields[4];
                                kind = byteVals[0];
                                if (nameBytes == null) {
                                    nameBytes = idBytes;
                                }
                                spanA = 0;
                                {
                                    byte nextTag;
                                    do {
                                        if ((nextTag = readTag(this.input, byteFields, intFields, byteVals, boolFields, null)) == 0) {
                                            valueBytes = AppUtils.readByteArray(this.input);
                                        }
                                    } while (nextTag != -28);
                                    {
                                        int linkType;
                                        linkType = 4;
                                        if (kind == 1) {
                                            linkType = 5;
                                        }
                                        if (hasValue != 0) {
                                            this.renderer.addLinkTag(nameBytes, valueBytes, groupIndex, linkType, idBytes);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 34: {
                            {
                                byte[] anchorBytes;
                                anchorBytes = byteFields[0];
                                // Only an opening with field 0 present adds a named anchor.
                                if (hasValue != 0 && anchorBytes != null) {
                                    String s;
                                    s = AppUtils.decodeUtf8(anchorBytes);
                                    this.renderer.addAnchor(s);
                                }
                            }
                            break;
                        }
                        case 36: {
                            // Runs for both forms; a closing carries no fields, so it passes the
                            // cleared zeros.
                            this.renderer.setColors(intFields[0], intFields[1]);
                            break;
                        }
                        case 40: {
                            // Colours nest: an opening pushes a colour and a closing pops one.
                            if (hasValue != 0) {
                                this.renderer.pushColor(intFields[0], true);
                            } else {
                                this.renderer.popColor(true);
                            }
                            break;
                        }
                        case 38: {
                            // A closing while an anchor is open only sets pendingReset, so the
                            // anchor keeps its colour until tag 4 closes it.
                            if (hasValue != 0) {
                                this.renderer.setLinkColor(intFields[0]);
                            } else if (anchorIndex != -1) {
                                pendingReset = 1;
                            } else {
                                this.renderer.resetLinkColor();
                            }
                            break;
                        }
                        case 44: {
                            // Opening begins a foldable block titled by field 1, if present, with
                            // 1 as second argument when byteVals[1] is 1; closing adds a line
                            // break.
                            if (hasValue != 0) {
                                {
                                    int spanA;
                                    String s;
                                    spanA = byteVals[1] == 1 ? 1 : 0;
                                    s = null;
                                    if (byteFields[1] != null) {
                                        s = AppUtils.decodeUtf8(byteFields[1]);
                                    }
                                    this.renderer.beginFoldableBlock(s, spanA);
                                }
                            } else {
                                this.renderer.addLineBreak();
                            }
                            break;
                        }
                        case 50: {
                            // Carries a string that is read and discarded.
                            this.input.readUTF();
                            break;
                        }
                    }
                } else {
                    switch (tag) {
                        case 1: {
                            this.renderer.beginBlock();
                            break;
                        }
                        case 3: {
                            // Opening registers a form entry whose index later controls carry
                            // through groupIndex. Closing outside a placeholder ends the group and
                            // starts a block; inside one, groupIndex is kept.
                            if (hasValue != 0) {
                                groupIndex = this.renderer.addFormEntry(byteFields[0],
                                    byteFields[1], byteFields[2], byteVals[0], this.page.clientFlag);
                            } else if (itemIndex == -1) {
                                groupIndex = -1;
                                this.renderer.beginBlock();
                            }
                            break;
                        }
                        case 5: {
                            // Opening calls breakIfFull and endBlock, then writes two non-breaking
                            // spaces per saved nesting level, at most four levels. In a single
                            // list the stack is null and nothing is written; with lists nested
                            // three deep the stack holds 2 entries and 4 spaces are written.
                            if (hasValue != 0) {
                                this.renderer.breakIfFull();
                                this.renderer.endBlock();
                                {
                                    StringBuffer buffer;
                                    buffer = new StringBuffer(2);
                                    if (stack != null) {
                                        for (int spanA = 0; spanA < stack.size() && spanA < 4; spanA++) {
                                            buffer.append('\u00a0').append('\u00a0');
                                        }
                                    }
                                    this.renderer.appendText(buffer.toString().getBytes("UTF-8"));
                                }
                            }
                            break;
                        }
                        case 7:
                        case 9: {
                            // Opening saves the current mode, if any, and sets 1 for tag 9 or 0
                            // for tag 7; closing restores the saved mode, dropping the stack once
                            // empty, or sets -1 when nothing is saved. The sequence 7, 9, close,
                            // close gives modes 0, 1, 0, -1.
                            if (hasValue != 0) {
                                if (nestMode >= 0) {
                                    if (stack == null) {
                                        stack = new Stack();
                                    }
                                    stack.push(new Integer(nestMode));
                                }
                                if (tag == 9) {
                                    nestMode = 1;
                                } else {
                                    nestMode = 0;
                                }
                            } else if (stack != null) {
                                try {
                                    nestMode = ((Integer) stack.pop()).intValue();
                                } catch (Exception e) {
                                }
                                if (stack.empty()) {
                                    stack = null;
                                }
                            } else {
                                nestMode = -1;
                            }
                            break;
                        }
                        case 19: {
                            // Opening carries a command name and argument for handleCommand; any
                            // failure there is ignored and parsing goes on.
                            if (hasValue != 0) {
                                byte[] nameBytes, valueBytes;
                                nameBytes = byteFields[0];
                                valueBytes = byteFields[1];
                                try {
                                    this.handleCommand(AppUtils.decodeUtf8(nameBytes), AppUtils.decodeUtf8(valueBytes));
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                        case 23: {
                            this.renderer.beginBlock();
                            break;
                        }
                        case 27: {
                            if (hasValue != 0) {
                                this.renderer.addLineBreak();
                            }
                            break;
                        }
                        case 41: {
                            // While a placeholder is open, itemIndex holds the op from
                            // addPlaceholder, which anchors, controls and lists then receive.
                            if (hasValue != 0) {
                                itemIndex = this.renderer.addPlaceholder();
                            } else {
                                itemIndex = -1;
                            }
                            break;
                        }
                        case 51: {
                            // Carries a string that is read and discarded.
                            this.input.readUTF();
                            break;
                        }
                    }
                }
                if (tag == -1) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, end of stream included, ends parsing quietly with whatever the
            // renderer has received so far.
            try {
                if (textOut != null) {
                    textOut.close();
                }
            } catch (Exception e1) {
            }
        } finally {
            try {
                textOut.close();
            } catch (Exception e) {
            }
        }
    }

    // ---- Binary tag reader ----
    private static byte readTag(DataInputStream stream, byte[][] byteFields, int[] intFields,
                                byte[] byteVals, boolean[] boolFields, int[] extraInts) throws IOException {
        // A byte of 60 or more opens tag byte - 60 and is followed by field descriptors up to -1;
        // any smaller byte, negative closing forms included, is returned alone with no fields.
        // Descriptor d of 80 or more gives a byte array for slot d - 80, 60-79 an int, 40-59 set a
        // flag with no data, 20-39 a single byte, and lower ones an int count of ints that are
        // skipped. The bytes 64, 80, an array, 41, -1 open tag 4 with field 0 and flag 1.
        byte tagByte;
        // All scratch fields are cleared first so values from the previous tag never carry into
        // this one.
        for (int i = 0; i < byteFields.length; i++) {
            byteFields[i] = null;
        }
        for (int i = 0; i < intFields.length; i++) {
            intFields[i] = 0;
        }
        for (int i = 0; i < byteVals.length; i++) {
            byteVals[i] = 0;
        }
        for (int i = 0; i < boolFields.length; i++) {
            boolFields[i] = false;
        }
        if ((tagByte = stream.readByte()) >= 60) {
            tagByte -= (byte) 60;
            byte fieldType;
            while (true) {
                fieldType = stream.readByte();
                if (fieldType != -1) {
                    if (fieldType >= 80) {
                        byte slot;
                        slot = (byte) (fieldType - 80);
                        byte[] chunk;
                        chunk = AppUtils.readByteArray(stream);
                        // A slot beyond the array is still read, so the stream stays in step, and
                        // then dropped.
                        if (slot >= 0 && slot < byteFields.length) {
                            byteFields[slot] = chunk;
                        }
                    } else if (fieldType >= 60) {
                        byte slot;
                        slot = (byte) (fieldType - 60);
                        int intValue;
                        intValue = stream.readInt();
                        if (slot >= 0 && slot < intFields.length) {
                            intFields[slot] = intValue;
                        }
                    } else if (fieldType >= 40) {
                        byte slot;
                        if ((slot = (byte) (fieldType - 40)) >= 0 && slot < boolFields.length) {
                            boolFields[slot] = true;
                        }
                    } else if (fieldType >= 20) {
                        byte slot;
                        slot = (byte) (fieldType - 20);
                        byte byteValue;
                        byteValue = stream.readByte();
                        if (slot >= 0 && slot < byteVals.length) {
                            byteVals[slot] = byteValue;
                        }
                    } else {
                        {
                            int arrayLength;
                            arrayLength = stream.readInt();
                            // A negative count is treated as a corrupt stream.
                            if (arrayLength < 0) {
                                throw new IOException();
                            }
                            for (int i = 0; i < arrayLength; i++) {
                                stream.readInt();
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return tagByte;
    }

    // Reads len bytes, growing the buffer only as data actually arrives.
    private static byte[] readBytes(DataInputStream stream, int len) throws IOException {
        // A negative length fails at once; a length of 0 returns an empty array.
        if (len < 0) {
            throw new IOException();
        }
        // Buffers hold at most 4096 bytes, so a 10000-byte request is read in pieces of up to
        // 4096, and a length larger than the data ends in EOFException rather than one large
        // allocation up front.
        int step = Math.min(len, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(step);
        byte[] buf = new byte[step];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop runs until remaining reaches 0.
            int n = stream.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    // ---- Meta command handler ----

    public final void handleCommand(String cmd, String arg) {
        // The command name is matched case-insensitively and the argument is used as given;
        // unknown names do nothing, and any exception, a null name or argument included, is
        // swallowed.
        String argValue;
        String key;
        try {
            key = cmd.toLowerCase();
            argValue = arg;
            // sleep_and_jump appends its argument to page.group, creating the vector on first use.
            if ("sleep_and_jump".equals(key)) {
                {
                    Page target = this.page;
                    if (target.group == null) {
                        target.group = new Vector();
                    }
                    target.group.addElement(argValue);
                }
            } else if ("show_site_bar".equals(key)) {
                // show_site_bar sets the 4 bit of layoutMode before binding; if bindPage returns
                // -1 the bit stays set and nothing else changes. On success the line width shrinks
                // by sideWidth, and a start page carrying the bound index replaces this page in
                // the view, or is added when the page is not there.
                this.page.layoutMode = (byte) (this.page.layoutMode | 4);
                int pageIndex;
                if ((pageIndex = this.app.bindPage(arg, this.page)) == -1) {
                    return;
                }
                this.page.relayoutStart = 0;
                this.renderer.lineWidth = AppHost.viewWidth - AppHost.sideWidth;
                {
                    Page newPage;
                    int existing;
                    newPage = this.app.createStartPage();
                    newPage.groupIndex = (byte) pageIndex;
                    if ((existing = this.view.indexOf(this.page)) != -1) {
                        this.view.setItemAt(existing, newPage);
                    } else {
                        this.view.addPage(newPage);
                    }
                }
            } else if ("show_model".equals(key)) {
                this.renderer.addBuiltin(arg, this.app);
            } else if ("dwurl".equals(key)) {
                // dwurl stores the URL in slot 0; with downloadType 0 it is opened at once,
                // otherwise it is only stored.
                this.downloadArgs[0] = arg;
                if (RecordSettings.downloadType != 0) {
                    return;
                }
                this.app.openUrlPair(this.downloadArgs[0], null);
            } else if (key.equals("dwreferer")) {
                // dwreferer and dwfilename only fill slots 1 and 3, so they reach openArgs only if
                // they arrive before dwcookie.
                this.downloadArgs[1] = arg;
            } else if (key.equals("dwfilename")) {
                this.downloadArgs[3] = arg;
            } else if (key.equals("dwcookie") && RecordSettings.downloadType == 1) {
                // With downloadType 1, dwcookie completes the set: slot 2 gets the cookie, slot 4
                // the fixed "down:ser" marker, and all five slots go to openArgs. With any other
                // type a dwcookie does nothing.
                this.downloadArgs[2] = arg;
                this.downloadArgs[4] = "down:ser";
                this.app.openArgs(this.downloadArgs);
            } else if (key.equals("set_para")) {
                // When the argument starts with upload_href, the whole argument, prefix included,
                // goes into the static PageFetcher.sessionUrl, shared by all fetchers.
                argValue = arg;
                if (arg.startsWith("upload_href")) {
                    PageFetcher.sessionUrl = argValue;
                }
            } else if (key.toLowerCase().equals("favorec")) {
                argValue = arg;
                BookmarkMenu.queueName(arg);
            } else if (key.equals("pt")) {
                argValue = arg;
                // pt with favoinfo, in any case, adds two anchor ops with the targets
                // "ext:upload_favo" and "u:bsd", each labelled from miscLabels and each followed
                // by a new block.
                if (arg.toLowerCase().equals("favoinfo") && this.renderer != null) {
                    byte[] bs;
                    int anchor;
                    bs = AppUtils.toUtf8Bytes("ext:upload_favo");
                    anchor = this.renderer.addTagOp(-1, false, false, (byte) 0, bs);
                    bs = AppUtils.toUtf8Bytes(WebClient.miscLabels[61]);
                    this.renderer.appendTextAt(bs, anchor);
                    this.renderer.beginBlock();
                    bs = AppUtils.toUtf8Bytes("u:bsd");
                    anchor = this.renderer.addTagOp(-1, false, false, (byte) 0, bs);
                    bs = AppUtils.toUtf8Bytes(WebClient.miscLabels[62]);
                    this.renderer.appendTextAt(bs, anchor);
                    this.renderer.beginBlock();
                }
            } else if ("update_result".equals(key)) {
                AppUtils.parseHexOrInt(arg);
            } else if ("update_msg".equals(key)) {
                if (this.renderer != null) {
                    // update_msg, update_desc and url1 each write a label from updateLabels
                    // followed by the argument and start a new block; update_desc and url1 skip an
                    // empty argument, and url1 shows the argument as a link labelled by
                    // miscLabels[62]. update_flag is accepted and ignored.
                    this.renderer.appendString(WebClient.updateLabels[1]);
                    this.renderer.appendString(arg);
                    this.renderer.beginBlock();
                }
            } else if (!"update_flag".equals(key)) {
                if ("update_desc".equals(key)) {
                    if (this.renderer != null && AppUtils.notEmpty(arg)) {
                        this.renderer.appendString(WebClient.updateLabels[2]);
                        this.renderer.appendString(arg);
                        this.renderer.beginBlock();
                    }
                } else if ("url1".equals(key)) {
                    if (this.renderer != null && AppUtils.notEmpty(arg)) {
                        this.renderer.appendString(WebClient.updateLabels[3]);
                        this.renderer.addTextWithAnchor(WebClient.miscLabels[62], arg);
                        this.renderer.beginBlock();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing once the renderer is null, so calling release after cancel, or either of them
     * twice, lays out each renderer at most once.
     */
    private void releaseRenderer() {
        if (this.renderer != null) {
            // layout reads the ops' data from pageBytes, so the page streams are copied there first
            this.page.flushStreams();
            this.renderer.layout();
        }
    }

}
