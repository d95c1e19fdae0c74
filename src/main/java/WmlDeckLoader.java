/*
 * Turns a WML deck read from a stream into layout operations on a TypesetEngine, using a recursive
 * pull-parse over ParseContext tokens. Each start tag goes to a handler that reads its attributes
 * and registers links, form entries, inputs, selects, images or events with the builder, and
 * endTag closes what that start tag opened. Fields carry state from a start tag through its text
 * to its end tag: cardIndex limits output to the one card being rendered, currentEntry ties go,
 * prev, postfield and setvar to the action being built, and the select, option, anchor and do
 * fields collect pieces until the element closes. Text and attribute values containing '$' are
 * expanded from vars, inputValues and formValues. A static helper also writes an error deck as WML
 * markup.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class WmlDeckLoader {

    /**
     * Pull parser whose tokenType, tagName, attribute accessors and advance() drive parseTokens.
     * Token 1 ends the document, 2 is a start tag, 3 an end tag, and other types carry text.
     */
    ParseContext parser = new ParseContext(true);
    /**
     * Set by an onevent start tag and handed on at its end tag. While it is non-null, setvar
     * writes into it and prev may open an action entry.
     */
    Event pendingEvent = null;
    /**
     * Non-null only between template start and end tags. It lets go, postfield, setvar, prev,
     * refresh and do run while no card is being rendered.
     */
    private Object templateMarker = null;
    private PageCanvas view;
    private PageFetcher fetcher;
    /**
     * Background fetcher for images, created on the first image that needs one and then reused for
     * the rest of the deck.
     */
    public PageFetcher imageLoader;
    private Page deck = null;
    /**
     * Id returned by addTagOpWithId for the open a element, or -1 outside a link. Text and images
     * inside the link are attached to this id.
     */
    private int linkId = -1;
    /**
     * Placeholder from builder.addPlaceholder for the card being rendered. While it is -1, nearly
     * every handler returns early and the content is dropped.
     */
    private int cardIndex = -1;
    /**
     * deck.maxIndex recorded when a link or anchor whose text AppUtils.isNextPageLabel accepts is
     * seen, or -1 when there is none.
     */
    public int pageIndex = -1;
    /**
     * Lowest findNextKeywordIndex score seen so far. Because the comparison is <=, a later link
     * with an equal score replaces an earlier one.
     */
    private int bestScore = 999;
    TypesetEngine builder;
    /**
     * Index from addFormEntry for the action being built by go, prev or a card event. It is reset
     * to -1 when an anchor, do or bound onevent closes.
     */
    private int currentEntry = -1;
    /**
     * Select and option state collected between select and option start tags and turned into one
     * addSelect call at the select end tag.
     */
    private boolean inSelect = false;
    private String selectName = null;
    private String selectValue = null;
    private String selectIName = null;
    private String selectIValue = null;
    private boolean selectMultiple = false;
    private Vector selectOptions = null;
    private boolean optionOpen = false;
    private String optionValue = null;
    private String optionOnPick = null;
    private String optionLabel = null;
    private Event optionEvent = null;
    private boolean anchorOpen = false;
    private String anchorTitle = null;
    private boolean doPending = false;
    private String doLabel = null;
    /**
     * Base used by AppUtils.resolveUrl for every href, src, onpick and card event URL.
     */
    String baseUrl;
    /**
     * Card timer value divided by 10, or -1 if no timer was parsed.
     */
    public long timerValue = -1L;
    /**
     * Events of the rendered card in document order. They are created lazily and only added while
     * cardIndex is set.
     */
    public Vector events = null;
    /**
     * When non-null, only the card whose id matches gets a placeholder. When null, the first card
     * is rendered.
     */
    String targetId = null;
    /**
     * Set at end of document or when the rendered card closes. Every nested parseTokens level
     * checks it and unwinds.
     */
    private boolean done = false;
    /**
     * Numbers the options of the current select that have neither onpick nor value. It restarts at
     * 0 for each select.
     */
    private int optionCounter = 0;
    /**
     * Names of the rendered card's inputs and selects mapped to their initial values. Duplicate
     * names keep the last value.
     */
    public Hashtable formValues = null;
    /**
     * First lookup table for scope-1 variable expansion. inputValues is consulted only when a name
     * is not found here.
     */
    Hashtable vars = null;
    /**
     * Maps a select's iname to its ivalue so later references to that iname expand to the initial
     * index value.
     */
    Hashtable inputValues = null;
    /**
     * True until the first repaint from notifyProgress, which lets the early, height-based repaint
     * happen at most once.
     */
    private boolean firstFlush = true;
    private int tickCount = 0;
    /**
     * When 1, start tags are not rendered; the tag name is kept in pendingName and its text goes
     * to Config.handleValue through sink.
     */
    int skipDepth = 0;
    ResponseSink sink = null;
    private String pendingName = null;
    /**
     * Shared text accumulator for every recursion level of parseTokens.
     */
    StringBuffer textBuffer = new StringBuffer(256);

    /**
     * Keeps the view to repaint, the fetcher whose runState can stop parsing, the engine that
     * receives layout ops and the deck whose pageType and controls are read.
     */
    public WmlDeckLoader(AppHost host, PageCanvas view, PageFetcher fetcher, TypesetEngine engine, Page deck) {
        this.fetcher = fetcher;
        this.deck = deck;
        this.view = view;
        builder = engine;
    }

    /**
     * Loads the stream into the parser, checks that it sits on token 0, steps to the first real
     * token and walks the whole document. Only UnsupportedEncodingException leaves this method,
     * rethrown without its message; any other exception ends parsing quietly and keeps whatever
     * was already built.
     */
    void parse(InputStream inputStream) throws UnsupportedEncodingException {
        try {
            parser.parseStream(inputStream, null, 0);
            parser.require(0, null, null);
            parser.advance();
            parseTokens();
        } catch (java.lang.Exception e) {
            if (e instanceof java.io.UnsupportedEncodingException) {
                throw new java.io.UnsupportedEncodingException();
            }
        } finally {
            if (inputStream != null) {
                inputStream = null;
            }
        }
    }

    /**
     * Recursive pull-parse loop. Each start tag handles its own children through a nested call,
     * which returns at the matching end tag (event 3) or at end of document (event 1). Text is
     * collected into textBuffer and flushed before each tag, so text always reaches the builder in
     * document order. The loop returns early when fetcher.runState is 0, which lets the fetcher abort a
     * parse in progress.
     */
    private void parseTokens() throws IOException {
        boolean needExit = false;
        StringBuffer charBuffer = textBuffer;
        // Cleared on entry to each nested level. This is safe because the parent level flushed its
        // pending text before the child's start tag was handled.
        charBuffer.setLength(0);
        do {
            // Gives other threads a turn between tokens, since a large deck is parsed in one long
            // loop.
            Thread.yield();
            if (fetcher != null && fetcher.runState == 0) {
                return;
            }
            switch (parser.tokenType) {
                case 1:
                    needExit = true;
                    done = true;
                    break;
                case 2:
                    // Pending text is flushed before the tag is handled so that it lands before
                    // the tag's output, with the tag's own link or anchor state not yet applied.
                    if (charBuffer != null && charBuffer.length() > 0) {
                        String content = charBuffer.toString();
                        addText(content);
                        charBuffer.setLength(0);
                    }

                    String name = parser.tagName;

                    // In skip mode only the tag name is remembered, and addText passes the
                    // following text to Config.handleValue under that name.
                    if (skipDepth == 1) {
                        pendingName = name;
                    } else if ("a".equals(name)) {
                        // A link is opened only inside the rendered card and only for a non-empty
                        // href. Whether the resolved URL still contains '$' is passed to the
                        // builder.
                        if (cardIndex != -1) {
                            String href;
                            if (parser.attrCount > 0) {
                                href = parser.attr(null, "href");
                                if (href != null && href.length() != 0) {
                                    href = AppUtils.resolveUrl(baseUrl, href);
                                    boolean isVarUrl = href.indexOf('$') != -1;
                                    byte[] utf8 = AppUtils.toUtf8Bytes(href);
                                    linkId = builder.addTagOpWithId(cardIndex, currentEntry, false, isVarUrl, deck.pageType, utf8);
                                }
                            }
                        }
                    } else if ("anchor".equals(name)) {
                        if (cardIndex != -1) {
                            anchorOpen = true;
                            anchorTitle = null;
                        }
                    } else if ("go".equals(name)) {

                        // Creates the action entry for a go element. The charset defaults to the
                        // document encoding, and method is compared case-insensitively, so "POST"
                        // gives methodByte 1 and anything else, including no method, gives 0.
                        if (cardIndex != -1 || templateMarker != null) {
                            String url = "";
                            String method = "";
                            String enctype = "";
                            String charset = "";
                            if (parser.attrCount > 0) {
                                for (int j = 0; j < parser.attrCount; j++) {
                                    String attrName = parser.getAttrName(j);
                                    if ("href".equals(attrName)) {
                                        url = AppUtils.resolveUrl(this.baseUrl, parser.getAttrValue(j));
                                    } else {
                                        if ("method".equals(attrName)) {
                                            method = parser.getAttrValue(j);
                                        } else if ("accept-charset".equals(attrName)) {
                                            charset = parser.getAttrValue(j);
                                        } else if ("enctype".equals(attrName)) {
                                            enctype = parser.getAttrValue(j);
                                        }
                                    }
                                }

                                if (charset == null || charset.length() == 0) {
                                    charset = parser.encoding;
                                }
                                // 0 = get, 1 = post
                                byte methodByte = 0;
                                if ("post".equals(method.toLowerCase())) {
                                    methodByte = 1;
                                }
                                byte[] urlBytes = AppUtils.toUtf8Bytes(url);
                                byte[] enctypeBytes = AppUtils.toUtf8Bytes(enctype);
                                byte[] charsetBytes = AppUtils.toUtf8Bytes(charset);
                                currentEntry = builder.addFormEntry(urlBytes, enctypeBytes, charsetBytes, methodByte, deck.pageType);
                            }
                        }
                    } else if ("br".equals(name)) {
                        addLineBreak();
                    } else if ("postfield".equals(name)) {

                        if (cardIndex != -1 || templateMarker != null) {
                            if (parser.attrCount > 0) {
                                String fieldName = "";
                                String value = "";
                                for (int i = 0; i < parser.attrCount; i++) {
                                    String attrName = parser.getAttrName(i);
                                    if ("name".equals(attrName)) {
                                        fieldName = parser.getAttrValue(i);
                                    } else {
                                        if ("value".equals(attrName)) {
                                            value = parser.getAttrValue(i);
                                        }
                                    }
                                }
                                // Scope 2 does not substitute values; it rewrites each reference
                                // into the $(name) form. For example "$q:e" becomes "$(q)".
                                if (value.indexOf('$') != -1) {
                                    value = expandTemplate(value, 2);
                                }
                                // A postfield is dropped unless a go or prev element has opened an
                                // action entry.
                                if (currentEntry != -1) {
                                    byte[] fieldNameBytes = AppUtils.toUtf8Bytes(fieldName);
                                    byte[] valueBytes = AppUtils.toUtf8Bytes(value);
                                    builder.addHiddenField(fieldNameBytes, valueBytes, currentEntry, null);

                                }
                            }
                        }
                    } else if ("setvar".equals(name)) {

                        if (cardIndex != -1 || templateMarker != null) {
                            if (parser.attrCount > 0) {
                                String fieldName = "";
                                String value = "";
                                for (int i = 0; i < parser.attrCount; i++) {
                                    String attrName = parser.getAttrName(i);
                                    if ("name".equals(attrName)) {
                                        fieldName = parser.getAttrValue(i);
                                    } else {
                                        if ("value".equals(attrName)) {
                                            value = parser.getAttrValue(i);
                                        }
                                    }
                                }

                                // Inside an onevent, setvar only takes effect when the event holds
                                // a refresh task. Otherwise it goes into the variable table of the
                                // current action entry. That entry is expected to be a Choice in
                                // deck.controls.
                                if (pendingEvent != null) {
                                    if (pendingEvent.refresh > 0) {
                                        if (pendingEvent.variables == null) {
                                            pendingEvent.variables = new Hashtable();
                                        }

                                        if (pendingEvent.variables instanceof Hashtable) {
                                            Hashtable variables = pendingEvent.variables;
                                            variables.put(fieldName, value);
                                        }
                                    }
                                } else if (currentEntry != -1) {
                                    Choice listener = (Choice) deck.controls.elementAt(currentEntry);
                                    listener.variables.put(fieldName, value);
                                }
                            }
                        }

                    } else if ("onevent".equals(name)) {

                        // Only an onevent with a non-empty type creates a pending event; without
                        // one, the nested setvar and prev see no event.
                        if (cardIndex != -1) {
                            String type = parser.attr(null, "type");
                            if (type != null && type.length() != 0) {
                                pendingEvent = new Event(type);
                            }
                        }
                    } else if ("img".equals(name)) {
                        startImage();
                    } else if ("input".equals(name)) {
                        startInput();
                    } else if ("prev".equals(name)) {
                        if (cardIndex != -1 || templateMarker != null) {
                            String url = null;
                            // Goes back to the parent page's name unless that name is missing or
                            // starts with "ext:". In that case the generic "ext:back" target is
                            // used.
                            if (fetcher != null && fetcher.parentPage != null && fetcher.parentPage.name != null && !fetcher.parentPage.name.startsWith("ext:")) {
                                url = fetcher.parentPage.name;
                            }
                            if (AppUtils.notEmpty(url)) {
                                ;
                            } else {
                                url = "ext:back";
                            }
                            // The prev entry is registered only inside an onevent, anchor or do
                            // element, which later bind or label it. It uses flag byte 1 instead
                            // of deck.pageType.
                            if (pendingEvent != null || anchorOpen || doPending) {
                                byte[] urlBytes = AppUtils.toUtf8Bytes(url);
                                byte methodType = 0;
                                byte flags = 1;
                                currentEntry = builder.addFormEntry(urlBytes, null, null, methodType, flags);
                            }
                        }
                    } else if ("refresh".equals(name)) {

                        if (cardIndex != -1 || templateMarker != null) {
                            if (pendingEvent != null) {
                                // Marking the event as a refresh makes the following setvar
                                // elements store their values in it.
                                pendingEvent.refresh = 1;
                            }
                        }
                    } else if ("timer".equals(name)) {

                        startTimer();
                    } else if ("select".equals(name)) {

                        startSelect();
                    } else if ("option".equals(name)) {

                        startOption();
                    } else if ("big".equals(name) || "small".equals(name)) {

                    } else {
                        if ("b".equals(name) || "strong".equals(name)) {
                            builder.pushStyle(Font.STYLE_BOLD);
                        } else {
                            if ("i".equals(name) || "em".equals(name)) {
                                builder.pushStyle(Font.STYLE_ITALIC);
                            } else {
                                if ("u".equals(name)) {
                                    builder.pushStyle(Font.STYLE_UNDERLINED);
                                } else {
                                    if ("do".equals(name)) {
                                        startDo();
                                    } else {
                                        if ("template".equals(name)) {
                                            // Any non-null object works as the marker; only its
                                            // presence is tested.
                                            templateMarker = new Object();
                                        } else {
                                            if ("ucf".equals(name)) {

                                            } else {
                                                if ("card".equals(name)) {
                                                    startCard();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For an empty element the next token is its end tag. Otherwise the children
                    // are parsed by a nested call, which stops on the matching end tag without
                    // consuming it. Either way the require(3) below finds an end tag.
                    if (parser.isEmptyElementTag()) {
                        parser.advance();
                    } else {
                        parser.advance();
                        parseTokens();
                    }

                    // Closing the rendered card ends the whole parse: done stops every outer
                    // level, and endTag and the end-tag check are skipped. A card that was not
                    // rendered goes through endTag as usual.
                    if ("card".equals(name)) {
                        if (cardIndex != -1) {
                            cardIndex = -1;
                            done = true;
                            return;
                        } else {
                            endTag(name);
                        }
                    } else {
                        endTag(name);
                    }

                    // Skipped once done is set, because the parser may already be at end of
                    // document with no end tag to check.
                    if (!done) {
                        parser.require(3, "", null);
                        parser.advance();
                    }
                    break;
                // Returns to the caller's level, which checks and consumes this end tag itself.
                case 3:
                    if (charBuffer != null && charBuffer.length() > 0) {
                        String content = charBuffer.toString();
                        addText(content);
                        charBuffer.setLength(0);
                    }
                    needExit = true;
                    break;
                default:
                    // Text is kept only for token type 4, or type 6 with a non-null tagName. Each
                    // piece is trimmed before joining, so "a " followed by " b" in the same run
                    // becomes "ab".
                    String text = parser.getText();
                    if (text != null && text.length() > 0) {
                        String trimmed = text.trim();
                        if (trimmed != null && trimmed.length() > 0
                                && (parser.tokenType == 4 || parser.tokenType == 6 && parser.tagName != null)) {
                            if (charBuffer == null) {
                                charBuffer = new StringBuffer();
                            }
                            charBuffer.append(trimmed);
                        }
                    }
                    parser.advance();
                    break;
            }
        } while (!needExit && !done);
    }

    private void endTag(String name) {

        // In skip mode the end tag only clears the remembered name, so text after it is no longer
        // routed to Config.
        if (skipDepth == 1) {
            pendingName = null;
            return;
        }

        if ("a".equals(name)) {
            if (cardIndex != -1) {
                // Clearing linkId stops later text and images from being attached to the closed
                // link.
                if (linkId != -1) {
                    linkId = -1;
                }
            }
        } else if ("anchor".equals(name)) {
            if (cardIndex != -1) {
                if (anchorOpen) {
                    // The anchor becomes a link tag only if it had text, and it points at whatever
                    // entry a nested go or prev opened. pageIndex is set here only if no next-page
                    // link was found earlier.
                    if (AppUtils.notEmpty(anchorTitle)) {
                        byte tagBytes[] = AppUtils.toUtf8Bytes("wml:anchor");
                        byte titleBytes[] = AppUtils.toUtf8Bytes(anchorTitle);
                        builder.addLinkTag(tagBytes, titleBytes, currentEntry, 4, tagBytes);
                    }

                    anchorOpen = false;
                    currentEntry = -1;
                    if (AppUtils.isNextPageLabel(anchorTitle) && pageIndex == -1) {
                        pageIndex = deck.maxIndex;
                    }
                }
            }
        } else if ("go".equals(name)) {

        } else if ("onevent".equals(name)) {
            // Inside an option the event stays with that option; otherwise it is bound to the
            // entry a nested go or prev built. Either way it is added to the card's event list.
            if (cardIndex != -1) {
                if (pendingEvent != null) {
                    if (optionOpen) {
                        optionEvent = pendingEvent;
                    } else {
                        if (currentEntry != -1) {
                            pendingEvent.targetIndex = currentEntry;
                            currentEntry = -1;
                        }
                    }

                    addEvent(pendingEvent);
                    pendingEvent = null;
                }
            }
        } else if ("refresh".equals(name)) {


        } else if ("select".equals(name)) {
            // Emits one select control from the collected options, with a width of half the screen
            // (screenWidth >> 1). All select state is then reset, including optionCounter, so
            // numbering restarts for the next select.
            if (cardIndex != -1) {
                byte[] nameBytes = AppUtils.toUtf8Bytes(selectName);
                byte[] valueBytes = AppUtils.toUtf8Bytes(selectValue);
                AppUtils.toUtf8Bytes(selectIName);
                AppUtils.toUtf8Bytes(selectIValue);
                builder.addSelect(nameBytes, valueBytes, selectMultiple, cardIndex, currentEntry, (byte) 0, selectOptions, AppHost.screenWidth >> 1);
                optionOpen = false;
                inSelect = false;
                selectOptions = null;
                selectName = null;
                selectValue = null;
                selectIName = null;
                selectIValue = null;
                optionCounter = 0;
            }

        } else if ("option".equals(name)) {
            if (cardIndex != -1) {
                if (optionLabel == null) {
                    optionLabel = "";
                }

                if (optionOpen) {
                    // Each option is stored as {label, value bytes, onpick URL, event}. For
                    // example, a first option "Red" with no value or onpick is stored with label
                    // "Red" and value "1".
                    selectOptions.addElement(new Object[]{optionLabel, AppUtils.toUtf8Bytes(optionValue), optionOnPick, optionEvent});
                    optionOpen = false;
                }

                optionLabel = null;
                optionValue = null;
                optionOnPick = null;
                optionEvent = null;
            }

        } else if ("p".equals(name)) {
            addLineBreak();
        } else if ("big".equals(name)) {

        } else if ("small".equals(name)) {

        } else if ("b".equals(name) || "strong".equals(name)) {
            builder.popFont();
        } else if ("i".equals(name) || "em".equals(name)) {
            builder.popFont();
        } else if ("prev".equals(name)) {

        } else if ("u".equals(name)) {
            builder.popFont();
        } else if ("do".equals(name)) {

            if (cardIndex != -1 || templateMarker != null) {
                if (doPending) {
                    // The do label falls back to its type in startDo, so an element with type
                    // "accept" and no label shows "accept".
                    byte tagBytes[] = AppUtils.toUtf8Bytes("wml:do");
                    byte valueBytes[] = AppUtils.toUtf8Bytes(doLabel);
                    builder.addLinkTag(tagBytes, valueBytes, currentEntry, 4, tagBytes);
                }

                doPending = false;
                currentEntry = -1;
            }
        } else if ("template".equals(name)) {
            // Ends the template with a line break and clears the marker, so later actions again
            // need a rendered card.
            builder.addLineBreak();
            templateMarker = null;
        } else if ("ucf".equals(name)) {

        } else if ("card".equals(name)) {
        }
    }

    private void addText(String str_value) {

        // In skip mode, text is handed to Config.handleValue under the lowercased tag name. It
        // falls through to normal handling only when no name or sink is set.
        if (skipDepth == 1) {
            if (pendingName != null && sink != null) {
                Config.handleValue(pendingName.toLowerCase(), str_value, sink);
                return;
            }
        }

        if (cardIndex == -1) {
            return;
        }

        if (str_value == null || str_value.length() == 0) {
            return;
        }

        // Trimmed again because callers may pass text that was not trimmed; whitespace-only text
        // is dropped.
        str_value = str_value.trim();

        if (str_value == null || str_value.length() == 0) {
            return;
        }

        str_value = expandVariables(str_value);

        // Any text inside a select becomes the current option's label. A later piece in the same
        // option replaces the earlier one.
        if (inSelect) {
            optionLabel = str_value;
            return;
        }

        // Anchor text is not rendered; it is kept as the title that endTag turns into a link tag.
        if (anchorOpen) {
            anchorTitle = str_value;
            return;
        }

        byte bytes[] = AppUtils.toUtf8Bytes(str_value);
        builder.appendTextWithTag(bytes, linkId);

        // Linked text that looks like a next-page label records the current deck.maxIndex when its
        // keyword score is at least as good as any seen before.
        if (linkId != -1 && AppUtils.isNextPageLabel(str_value)) {
            int currentScore = AppUtils.findNextKeywordIndex(str_value);
            if (currentScore <= bestScore) {
                bestScore = currentScore;
                pageIndex = deck.maxIndex;
            }
        }
        notifyProgress();
    }

    /**
     * Creates an action entry (method 0, document encoding) for each card-level event URL, even on
     * cards that are not rendered; addEvent then drops those events when cardIndex is -1. The
     * title is set for every card.
     */
    private void startCard() {
        String cardId = null;
        String title = null;
        Event event[] = new Event[3];
        for (int i = 0; i < parser.attrCount; i++) {
            String attrName = parser.getAttrName(i);
            if ("ontimer".equals(attrName)) {
                event[0] = new Event("ontimer");
                String url = parser.getAttrValue(i);
                url = AppUtils.resolveUrl(baseUrl, url);
                byte urlBytes[] = AppUtils.toUtf8Bytes(url);
                byte charsetBytes[] = AppUtils.toUtf8Bytes(parser.encoding);
                int entryIndex = builder.addFormEntry(urlBytes, null, charsetBytes, (byte) 0, deck.pageType);
                event[0].targetIndex = entryIndex;
            } else if ("onenterforward".equals(attrName)) {
                event[1] = new Event("onenterforward");
                String url = parser.getAttrValue(i);
                url = AppUtils.resolveUrl(baseUrl, url);
                byte urlBytes[] = AppUtils.toUtf8Bytes(url);
                byte charsetBytes[] = AppUtils.toUtf8Bytes(parser.encoding);
                int entryIndex = builder.addFormEntry(urlBytes, null, charsetBytes, (byte) 0, deck.pageType);
                event[1].targetIndex = entryIndex;
            } else if ("onenterbackward".equals(attrName)) {
                event[2] = new Event("onenterbackward");
                String url = parser.getAttrValue(i);
                url = AppUtils.resolveUrl(baseUrl, url);
                byte urlBytes[] = AppUtils.toUtf8Bytes(url);
                byte charsetBytes[] = AppUtils.toUtf8Bytes(parser.encoding);
                int entryIndex = builder.addFormEntry(urlBytes, null, charsetBytes, (byte) 0, deck.pageType);
                event[2].targetIndex = entryIndex;
            } else if ("id".equals(attrName)) {
                cardId = parser.getAttrValue(i);
            } else if ("title".equals(attrName)) {
                title = parser.getAttrValue(i);
            }
        }
        // With no targetId, the first card gets the placeholder; the parse then stops when that
        // card closes.
        if (targetId == null || targetId.equals(cardId)) {
            cardIndex = builder.addPlaceholder();
        }
        byte[] bytes = AppUtils.toUtf8Bytes(title);

        builder.setTitle(bytes);
        // Events are added in the fixed order ontimer, onenterforward, onenterbackward, whatever
        // order the attributes had.
        for (int i = 0; i < event.length; i++) {
            Event evt = event[i];
            if (evt != null) {
                addEvent(evt);
            }
            event[i] = null;
        }
    }

    private void startSelect() {

        if (cardIndex == -1) {
            return;
        }
        String name = "";
        String value = "";
        String iname = "";
        String ivalue = "";
        String multipleValue = null;
        boolean multiple = false;
        int argsCount = parser.attrCount;
        inSelect = true;
        for (int i = 0; i < argsCount; i++) {
            String attrName = parser.getAttrName(i);
            if ("name".equals(attrName)) {
                name = parser.getAttrValue(i);
            } else {
                if ("value".equals(attrName)) {
                    value = parser.getAttrValue(i);
                } else {
                    if ("iname".equals(attrName)) {
                        iname = parser.getAttrValue(i);
                    } else {
                        if ("ivalue".equals(attrName)) {
                            ivalue = parser.getAttrValue(i);
                        } else {
                            if ("multiple".equals(attrName)) {
                                multipleValue = parser.getAttrValue(i);
                                if (multipleValue != null) {
                                    if ("true".equals(multipleValue.toLowerCase())) {
                                        multiple = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        value = expandVariables(value);
        ivalue = expandVariables(ivalue);
        String label = "";
        // name starts as "" rather than null, so iname is used as the label only if the parser
        // returned null for name.
        if (name != null) {
            label = name;
        } else if (iname != null) {
            label = iname;
        }

        selectName = label;
        selectValue = value;
        selectIName = iname;
        selectIValue = ivalue;
        selectMultiple = multiple;
        if (selectOptions != null) {
            selectOptions.removeAllElements();
            selectOptions = null;
        }

        selectOptions = new Vector();
        // Registers the select in formValues with an empty value, so it is known to scope-2
        // lookups.
        putFormValue(label, "");

        // A non-empty iname is recorded with its ivalue, or "" when no ivalue was given, so later
        // $(iname) text expands to it.
        if (iname != null && iname.length() > 0) {
            if (ivalue == null || ivalue.length() == 0) {
                ivalue = "";
            }

            if (cardIndex != -1) {
                if (inputValues == null) {
                    inputValues = new Hashtable();
                }
                inputValues.put(iname, ivalue);
            }

        }


    }

    private void startOption() {

        if (cardIndex == -1) {
            return;
        }

        int attributeCount = parser.attrCount;

        String onpick = "";
        String value = "";
        for (int i = 0; i < attributeCount; i++) {
            String attrName = parser.getAttrName(i);
            if ("onpick".equals(attrName)) {
                onpick = AppUtils.resolveUrl(baseUrl, parser.getAttrValue(i));
            } else {
                if ("value".equals(attrName)) {
                    value = parser.getAttrValue(i);
                }
            }
        }

        String name = null;

        // An option's key is its resolved onpick URL, else its value, else a counter. For three
        // options where only the second has a value, the keys are "1", the value, and "2".
        if (onpick != null && onpick.length() > 0) {
            name = onpick;
        } else if (value != null && value.length() != 0) {
            name = value;
        } else {
            name = null;
        }

        // options without a value are numbered in order
        if (name == null || name.length() == 0) {
            optionCounter++;
            name = String.valueOf(optionCounter);
        }

        name = expandVariables(name);
        // After this line value holds the resolved onpick URL, or "" when there is none, and it is
        // stored as optionOnPick.
        value = onpick;

        // Outside a select nothing is recorded, and the option end tag then stores nothing.
        if (inSelect) {
            optionOpen = true;
            optionValue = name;
            optionOnPick = value;
        }
    }

    private void startInput() {

        if (cardIndex == -1) {
            return;
        }
        // An input without attributes is ignored entirely and is not registered in formValues.
        int attributesCount = parser.attrCount;
        if (attributesCount <= 0) {
            return;
        }
        String name = "";
        String value = "";
        String type = "";
        // Default limit used when no maxlength attribute is given. maxlength is parsed by
        // AppUtils.parseHexOrInt.
        int maxlength = 8192;
        int inputType = 0;
        int optionFlags = 0;
        for (int i = 0; i < attributesCount; i++) {
            String attrName = parser.getAttrName(i);
            if ("name".equals(attrName)) {
                name = parser.getAttrValue(i);
            } else {
                if ("value".equals(attrName)) {
                    value = parser.getAttrValue(i);
                } else {
                    if ("type".equals(attrName)) {
                        type = parser.getAttrValue(i);
                    } else {
                        if ("size".equals(attrName)) {
                            AppUtils.parseHexOrInt(parser.getAttrValue(i));
                        } else {
                            if ("maxlength".equals(attrName)) {
                                maxlength = AppUtils.parseHexOrInt(parser.getAttrValue(i));
                            } else {
                                if ("format".equals(attrName)) {
                                    String format = parser.getAttrValue(i);
                                    // Unless AppUtils.platformType is 3, a format mask containing
                                    // 'N' sets bit 2 in optionFlags.
                                    if (AppUtils.platformType != 3) {
                                        boolean ok = AppUtils.notEmpty(format);
                                        boolean nonNumericInputAllowed = ok && format.indexOf('N') != -1;
                                        if (nonNumericInputAllowed) {
                                            optionFlags = optionFlags | 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        value = expandVariables(value);
        inputType = 0;
        // Only type "password" selects inputType 1; every other type, including none, uses 0.
        if ("password".equals(type)) {
            inputType = 1;
        }
        byte nameBytes[] = AppUtils.toUtf8Bytes(name);
        byte valueBytes[] = AppUtils.toUtf8Bytes(value);
        // The input is tied to the current action entry and card, and its initial value is also
        // recorded in formValues for later lookups.
        builder.addTextInput(nameBytes, valueBytes, nameBytes, 1, -1, maxlength, inputType, currentEntry, cardIndex, false, false, false, optionFlags);
        putFormValue(name, value);
    }

    private void addLineBreak() {

        // Breaks are emitted only while a card is being rendered, for br, for the end of p, and at
        // template end through the builder directly.
        if (cardIndex == -1) {
            return;
        }
        builder.beginBlock();
    }

    private void startImage() {

        if (cardIndex == -1) {
            return;
        }
        String src = null;
        String alt = null;
        int argsCount = parser.attrCount;
        if (argsCount <= 0) {
            return;
        }
        src = "";
        alt = "";
        for (int i = 0; i < argsCount; i++) {
            String attrName = parser.getAttrName(i);
            if ("src".equals(attrName)) {
                src = AppUtils.resolveUrl(baseUrl, parser.getAttrValue(i));
            } else {
                if ("alt".equals(attrName)) {
                    alt = parser.getAttrValue(i);
                }
            }
        }
        // An image needs a non-empty src; alt defaults to "" and is expanded like text.
        if (src == null || src.length() == 0) {
            return;
        }
        alt = expandVariables(alt);
        StringBuffer imageKey = new StringBuffer(src);
        imageKey.append("#");
        imageKey.append(0).append(",").append(0);
        imageKey.toString();
        // Placement depends on context. Inside an action entry the image becomes an image input on
        // that entry; inside a link it is tied to the link; otherwise it gets its own "img" tag op
        // on the card. All are added at size 0 by 0.
        if (currentEntry != -1) {
            byte bits[] = new byte[1];
            builder.addImageInput(currentEntry, bits, bits, AppUtils.toUtf8Bytes(src), AppUtils.toUtf8Bytes(alt), 0, 0, false);
        } else if (linkId != -1) {
            byte url[] = AppUtils.toUtf8Bytes(src);
            byte altBytes[] = AppUtils.toUtf8Bytes(alt);
            builder.addImageOp(url, 0, 0, false, linkId, altBytes);
        } else {
            byte tagId[] = AppUtils.toUtf8Bytes("img");
            int wrapper = builder.addTagOp(cardIndex, false, true, (byte) 1, tagId);
            byte url[] = AppUtils.toUtf8Bytes(src);
            byte altBytes[] = AppUtils.toUtf8Bytes(alt);
            builder.addImageOp(url, 0, 0, false, wrapper, altBytes);
        }
        if (src != null && src.length() != 0) {
            // Image downloads only happen when RecordSettings.imageMode is non-zero. One background
            // fetcher is started the first time it is needed and then reused for the rest of the
            // deck.
            if (RecordSettings.imageMode != 0) {
                if (imageLoader == null) {
                    imageLoader = new PageFetcher(deck, builder);
                    imageLoader.start();
                }
                imageLoader.addPrefetch(src);
            }
        }

        notifyProgress();
    }

    /**
     * Only marks that a do element is open and keeps its label; the link is emitted at the end
     * tag, against the entry a nested go or prev built.
     */
    private void startDo() {
        if (cardIndex != -1 || templateMarker != null) {
            int argsCount = parser.attrCount;
            if (argsCount <= 0) {
                return;
            }
            String type = "";
            String label = "";

            for (int i = 0; i < argsCount; i++) {
                String attrName = parser.getAttrName(i);
                if ("type".equals(attrName)) {
                    type = parser.getAttrValue(i);
                } else {
                    if ("label".equals(attrName)) {
                        label = parser.getAttrValue(i);
                    }
                }
            }

            if (label == null || label.length() == 0) {
                label = type;
            }
            doPending = true;
            doLabel = label;
        }
    }

    private void startTimer() {
        if (cardIndex == -1) {
            return;
        }
        String value = parser.attr(null, "value");
        if (value == null || value.length() == 0) {
            return;
        }
        try {
            // The parsed value is divided by 10 with integer division, so "50" gives 5 and "15"
            // gives 1. A non-numeric value leaves timerValue unchanged.
            timerValue = Long.parseLong(value) / 10;
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Events outside the rendered card are dropped, which is how the events of skipped cards are
     * discarded.
     */
    private void addEvent(Event evt) {
        if (cardIndex == -1) {
            return;
        }
        if (events == null) {
            events = new Vector();
        }
        events.addElement(evt);
    }

    /**
     * Values are recorded only for the rendered card, and a later field with the same name
     * replaces the earlier value.
     */
    private void putFormValue(String name, String value) {
        if (cardIndex == -1) {
            return;
        }
        if (formValues == null) {
            formValues = new Hashtable();
        }
        formValues.put(name, value);
    }

    /**
     * Strings without '$' are returned as they are; others are expanded by substituting values
     * (scope 1).
     */
    private String expandVariables(String value) {
        if (value.indexOf('$') != -1) {
            value = expandTemplate(value, 1);
        }
        return value;
    }

    /**
     * Repaints on every 32nd text or image item. It also repaints once, early, when the layout
     * first grows taller than AppHost.clipHeight, so the first screen shows before the whole deck
     * is parsed.
     */
    private void notifyProgress() {
        tickCount++;
        final boolean update = tickCount % 32 == 0;
        // firstFlush is cleared on whichever repaint comes first, so the early repaint happens at
        // most once. For example, on ticks 1 to 31 a repaint happens only if builder.cursorY is
        // past AppHost.barHeight.
        if (update || firstFlush && builder.cursorY > AppHost.barHeight) {
            firstFlush = false;
            view.repaint();
        }
    }

    // scope 1 substitutes variable values, scope 2 keeps "$(name)" references for form fields
    private String expandTemplate(String svalue, int scope) {
        // Works as a two-state scanner. For example, "Hi $(user)!" with vars user="Ann" copies "Hi
        // ", reads the name "user" between the parentheses, adds "Ann", then copies "!", giving
        // "Hi Ann!".
        char[] chars = svalue.toCharArray();
        int startPos = 0;
        int len = svalue.length();
        StringBuffer expanded = new StringBuffer(len);
        // state 1 copies plain text, state 2 reads a variable reference after '$'
        int state = 1;
        boolean modified;
        do {
            modified = false;
            switch (state) {
                case 1: {
                    // The loop ends when state 1 runs out of characters, because modified then
                    // stays false.
                    if (startPos < len) {
                        char ch;
                        int c = chars[startPos++];
                        ch = (char) c;
                        if (c == '$') {
                            state = 2;
                            modified = true;
                        } else if (c == -1) {
                            modified = false;
                        } else {
                            modified = true;
                            expanded.append(ch);
                        }
                    }
                    break;
                }
                case 2: {
                    // Parentheses are skipped and ')' ends the name. A '$' inside is copied to the
                    // output as-is. A character that is not accepted by AppUtils.isUrlChar, ':' or
                    // '_' is pushed back so state 1 copies it as plain text.
                    StringBuffer nameBuf = new StringBuffer();
                    while (startPos < len) {
                        char ch;
                        int c = chars[startPos++];
                        ch = (char) c;
                        if (c == ')') {
                            break;
                        }
                        if (c == '(') {
                            continue;
                        }
                        if (c == -1) {
                            break;
                        }
                        if (c == '$') {
                            expanded.append(ch);
                            continue;
                        }
                        if (AppUtils.isUrlChar(ch) || c == ':' || c == '_') {
                            nameBuf.append(ch);
                        } else {
                            startPos--;
                            break;
                        }
                    }
                    String varName = nameBuf.toString();
                    int sep;
                    // Text after the first ':' is dropped, so "q:e" looks up "q". Because sep must
                    // be above 0, a name starting with ':' is kept whole.
                    if ((sep = varName.indexOf(':')) > 0) {
                        varName = varName.substring(0, sep);
                    }
                    String replacement = null;
                    // In scope 1 an unknown name becomes "", so "$(nope)x" becomes "x".
                    if (scope == 1) {
                        if (vars != null && vars.containsKey(varName)) {
                            replacement = (String) vars.get(varName);
                        } else if (inputValues != null && inputValues.containsKey(varName)) {
                            replacement = (String) inputValues.get(varName);
                        } else {
                            replacement = "";
                        }
                    } else if (scope == 2) {
                        // Scope 2 emits $(name) whether or not the name is in formValues.
                        if (formValues != null && formValues.containsKey(varName)) {
                            replacement = new StringBuffer().append("$(").append(varName).append(")")
                                .toString();
                        } else {
                            replacement = new StringBuffer().append("$(").append(varName).append(")")
                                .toString();
                        }
                    }
                    if (replacement != null) {
                        expanded.append(replacement);
                    }
                    state = 1;
                    modified = true;
                    break;
                }
                default: {
                    break;
                }
            }
        } while (modified);
        return expanded.toString();
    }

    /**
     * Builds a WML 1.1 error card as a UTF-8 stream that this loader can parse like any fetched
     * deck. The server message and the original input are XML-escaped; the WebClient.pageTexts
     * entries are inserted as they stand. With no server message, three generic hint lines
     * (messages 2 to 4) are shown instead.
     */
    public static InputStream buildErrorPage(int status, String message, String originalInput) {

        StringBuffer pageStr = new StringBuffer();
        pageStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pageStr.append("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " + "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
        pageStr.append("<wml>");
        // The card title comes from pageTexts[10]; entries 0 and 1 form the heading, with the
        // status code in bold after entry 1.
        pageStr.append(new StringBuffer().append("<card id =\"error\" title=\"").append(WebClient.pageTexts[10]).append("\">").toString());
        pageStr.append(new StringBuffer().append("<big>").append(WebClient.pageTexts[0]).append("</big><br/>").toString());
        pageStr.append(new StringBuffer().append("<big>").append(WebClient.pageTexts[1]).append("<strong>").append(status).append(" </strong></big><br />").toString());
        // A non-empty message is escaped and shown on its own line. Otherwise entries 2 to 4 are
        // shown, followed by a blank line.
        if (message != null && message.length() != 0) {
            pageStr.append(new StringBuffer().append(escapeXml(message)).append(" <br />").toString());
        } else {
            pageStr.append(new StringBuffer().append(WebClient.pageTexts[2]).append("<br />").toString());
            pageStr.append(new StringBuffer().append(WebClient.pageTexts[3]).append("<br />").toString());
            pageStr.append(new StringBuffer().append(WebClient.pageTexts[4]).append("<br /><br />").toString());
            pageStr.append("");
        }
        pageStr.append(new StringBuffer().append(WebClient.pageTexts[5]).append("<br />").toString());
        // Entries 6 to 8 label links to the ext:back, ext:refresh and ext:startpage targets.
        pageStr.append(new StringBuffer().append("<a href=\"ext:back\">").append(WebClient.pageTexts[6]).append("</a> <a href=\"ext:refresh\">").append(WebClient.pageTexts[7]).append("").append("</a> <a href=\"ext:startpage\">").append(WebClient.pageTexts[8]).append("</a><br/>").toString());
        // The text input is pre-filled with the escaped original input. The q postfield below
        // refers to the same input name through $(...), so the anchor submits whatever the field
        // holds.
        pageStr.append(new StringBuffer().append("<input name=\"q121627710611069\" type=\"text\" value=\"").append(escapeXml(originalInput)).append("\" size=\"10\" maxlength=\"50\" ").toString());
        pageStr.append(new StringBuffer().append("emptyok=\"true\"/><anchor>").append(WebClient.pageTexts[9]).append("<go href=\"http://search.example/s?e=g\" method=\"get\">").toString());
        pageStr.append("<postfield name=\"q\" value=\"$(q121627710611069)\"/>");
        pageStr.append("<postfield name=\"e\" value=\"g\"/>");
        pageStr.append("<postfield name=\"UA\" value=\"wapbrowser\"/>");
        pageStr.append("<postfield name=\"e\" value=\"g\"/>");
        pageStr.append("</go>");
        pageStr.append("</anchor>");
        pageStr.append("</card>");
        pageStr.append("</wml>");
        final String content = pageStr.toString();
        byte[] bytes = null;

        try {
            // If UTF-8 were unavailable, the default charset would be used, although the XML
            // declaration still says UTF-8.
            bytes = content.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            bytes = content.getBytes();
        }
        return new ByteArrayInputStream(bytes);
    }

    // Escapes characters that would end an attribute value or start markup.
    static String escapeXml(String value) {
        // Null is passed through as null. For example, a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;.
        if (value == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else if (ch == '"') {
                escaped.append("&quot;");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

}
