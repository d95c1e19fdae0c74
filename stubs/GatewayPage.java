/*
 * Part of the stand-in for the servers WebPilot calls (see StubServer): writes an XHTML document,
 * or a WML deck with each card under its anchor, as the gateway's tag stream, the format PageLoader.parseContent/readTag
 * read, and collects the images the page shows so they can follow as code 2 blocks.
 * Documents are parsed with kXML2 (org.kxml2.kdom).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/** Writes one document as the tag stream and collects the images it shows. */
final class GatewayPage {
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(buf);
    final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    final StubServer site;
    final URI base;
    final String fragment;
    final boolean wantImages;
    int imageOps;
    boolean titled;
    /** The WML card shown: the one the URL's fragment names, else the first; it gives the title and the timer. */
    Element shownCard;
    Element card;

    /** url: the page's address; its fragment names the card of a WML deck that is shown. */
    GatewayPage(StubServer site, String url, boolean wantImages) {
        this.site = site;
        this.base = URI.create(url.indexOf('#') != -1 ? url.substring(0, url.indexOf('#')) : url);
        this.fragment = url.indexOf('#') != -1 ? url.substring(url.indexOf('#') + 1) : null;
        this.wantImages = wantImages;
    }

    /** The document as the page's tag stream: the body opens with tag 26 (a new line) and ends with -26. */
    void convert(StubServer.Doc doc) throws IOException {
        out.writeByte(26);
        Element root = parseXml(doc.data);
        if (root != null) {
            for (int i = 0; i < root.getChildCount() && root.getName().equals("wml"); i++) {
                Element c = root.getType(i) == Node.ELEMENT ? root.getElement(i) : null;
                if (c != null && c.getName().equals("card") && (shownCard == null || (fragment != null && fragment.equals(attr(c, "id"))))) {
                    shownCard = c;
                }
            }
            if (shownCard != null) {
                title(attr(shownCard, "title"));
            }
            element(root);
        }
        out.writeByte(-26);
    }

    /**
     * One element as tags: title 2, br 1, hr 27, img 6, ucf 19 (meta command), a 4 (34 for an
     * id/name), form 3, input 12, select 14, option 16, textarea 18, ul 7, ol 9, li 5; block
     * elements end with a break (1). WML: every card (34, and a form when it posts),
     * anchor/do (submit or link), timer (19 sleep_and_jump). head, style, script and WML
     * bookkeeping are left out.
     */
    void element(Element e) throws IOException {
        String n = e.getName().toLowerCase();
        n = n.substring(n.indexOf(':') + 1);
        if (n.equals("title")) {
            title(textOf(e));
        } else if (n.equals("br")) {
            out.writeByte(1);
        } else if (n.equals("hr")) {
            out.writeByte(27);
        } else if (n.equals("img")) {
            image(attr(e, "src"), attr(e, "alt"), number(attr(e, "width")), number(attr(e, "height")));
        } else if (n.equals("ucf")) {
            meta(attr(e, "type"), attr(e, "value"));
        } else if (n.equals("a")) {
            anchorName(attr(e, "id") != null ? attr(e, "id") : attr(e, "name"));
            link(attr(e, "href"), e);
        } else if (n.equals("form")) {
            form(attr(e, "action") != null ? attr(e, "action") : base.toString(), attr(e, "method"), attr(e, "enctype"),
                    attr(e, "accept-charset"), e);
        } else if (n.equals("input")) {
            input(attr(e, "type"), attr(e, "name"), attr(e, "value"), number(attr(e, "maxlength")), attr(e, "checked") != null);
        } else if (n.equals("select")) {
            begin(14);
            bytes(0, attr(e, "name"));
            bytes(4, attr(e, "id"));
            flag(0, attr(e, "multiple") != null);
            out.writeByte(-1);
            children(e);
            out.writeByte(-14);
        } else if (n.equals("option")) {
            begin(16);
            bytes(0, attr(e, "value") != null ? attr(e, "value") : textOf(e).trim());
            flag(0, attr(e, "selected") != null);
            out.writeByte(-1);
            text(textOf(e));
            out.writeByte(-16);
        } else if (n.equals("textarea")) {
            begin(18);
            bytes(0, attr(e, "name"));
            out.writeByte(60);
            out.writeInt(number(attr(e, "rows")));
            out.writeByte(-1);
            if (textOf(e).length() > 0) {
                out.writeByte(0);
                array(StubServer.utf8(textOf(e)));
            }
            out.writeByte(-18);
        } else if (n.equals("ul") || n.equals("ol")) {
            int t = n.equals("ul") ? 7 : 9;
            out.writeByte(t);
            children(e);
            out.writeByte(-t);
        } else if (n.equals("li")) {
            out.writeByte(5);
            children(e);
        } else if (n.equals("card")) {
            card(e);
        } else if (n.equals("anchor") || n.equals("do")) {
            wmlAction(e);
        } else if (n.equals("timer")) {
            String target = card == null || card != shownCard ? null : attr(card, "ontimer");
            if (target != null) {
                meta("sleep_and_jump", Math.max(1, number(attr(e, "value")) / 10) + "|" + base.resolve(target));
            }
        } else if (n.matches("p|div|h[1-6]|table|tr|center|pre")) {
            children(e);
            out.writeByte(1);
        } else if (!n.matches("head|style|script|meta|link|template|access|go|prev|noop|onevent|setvar|postfield|refresh")) {
            children(e);
        } else if (n.equals("head")) {
            Element title = find(e, "title");
            if (title != null) {
                title(textOf(title));
            }
        }
    }

    void children(Element e) throws IOException {
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                text(e.getText(i));
            } else if (e.getType(i) == Node.ELEMENT) {
                element(e.getElement(i));
            }
        }
    }

    /** A WML card: a named anchor, its title (the page title too), and a form when it posts. */
    void card(Element e) throws IOException {
        card = e;
        title(attr(e, "title"));
        anchorName(attr(e, "id"));
        if (attr(e, "title") != null) {
            text(attr(e, "title"));
            out.writeByte(1);
        }
        Element go = postingGo(e);
        if (go != null) {
            form(attr(go, "href"), attr(go, "method"), attr(go, "enctype"), attr(go, "accept-charset"), e);
        } else {
            children(e);
        }
        card = null;
    }

    /** A WML <anchor> or <do>: a submit button for a posting <go>, else a link (<prev/> is ext:back). */
    void wmlAction(Element e) throws IOException {
        Element go = find(e, "go");
        String label = e.getName().equals("do") ? attr(e, "label") : textOf(e).trim();
        label = label == null || label.length() == 0 ? attr(e, "type") : label;
        if (go != null && (attr(go, "method") != null || find(go, "postfield") != null)) {
            input("submit", null, label, 0, false);
        } else if (go != null || find(e, "prev") != null) {
            begin(4);
            bytes(0, go != null ? resolve(attr(go, "href")) : "ext:back");
            out.writeByte(-1);
            text(label);
            out.writeByte(-4);
        }
    }

    void title(String t) throws IOException {
        if (!titled && t != null && t.trim().length() > 0) {
            titled = true;
            out.writeByte(2);
            text(t);
            out.writeByte(-2);
        }
    }

    void link(String href, Element e) throws IOException {
        if (href == null) {
            children(e);
            return;
        }
        begin(4);
        bytes(0, resolve(href));
        out.writeByte(-1);
        children(e);
        out.writeByte(-4);
    }

    void form(String action, String method, String enctype, String charset, Element e) throws IOException {
        begin(3);
        bytes(0, resolve(action));
        bytes(1, enctype);
        bytes(2, charset);
        out.writeByte(20);
        out.writeByte("post".equalsIgnoreCase(method) ? 1 : 0);
        out.writeByte(-1);
        children(e);
        out.writeByte(-3);
    }

    /** Form control (tag 12); y1 = type: 0 text, 1 password, 2 checkbox, 3 radio, 4 submit, 5 reset, 6 file, 7 hidden, 8 image. */
    void input(String type, String name, String value, int maxLength, boolean checked) throws IOException {
        int kind = Arrays.asList("text", "password", "checkbox", "radio", "submit", "reset", "file", "hidden", "image")
                .indexOf(type == null ? "text" : type.toLowerCase());
        begin(12);
        out.writeByte(21);
        out.writeByte(kind < 0 ? 4 : kind);
        bytes(2, name);
        bytes(3, value);
        bytes(4, name != null ? name : type == null ? "text" : type);
        if (maxLength > 0) {
            out.writeByte(63);
            out.writeInt(maxLength);
        }
        flag(0, checked);
        out.writeByte(-1);
    }

    void image(String src, String alt, int width, int height) throws IOException {
        if (src == null) {
            return;
        }
        String url = resolve(src);
        begin(6);
        bytes(0, url);
        out.writeByte(60);
        out.writeInt(width);
        out.writeByte(61);
        out.writeInt(height);
        bytes(1, alt);
        out.writeByte(-1);
        if (wantImages && url.startsWith("http://")) {
            if (!images.containsKey(url)) {
                StubServer.Doc doc = site.fetch(url, "GET", new ArrayList<String[]>(), null);
                if (doc.status == 200 && doc.type.startsWith("image/")) {
                    images.put(url, doc.data);
                }
            }
            imageOps += images.containsKey(url) ? 1 : 0;
        }
    }

    void meta(String name, String value) throws IOException {
        if (name != null) {
            begin(19);
            bytes(0, name);
            bytes(1, value == null ? "" : value);
            out.writeByte(-1);
        }
    }

    void anchorName(String name) throws IOException {
        if (name != null) {
            begin(34);
            bytes(0, name);
            out.writeByte(-1);
        }
    }

    /** A text run (tag 0): whitespace collapsed, blank runs left out. */
    void text(String s) throws IOException {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        s = s.replaceAll("\\s+", " ");
        for (int i = 0; i < s.length(); i += 16000) {
            out.writeByte(0);
            array(StubServer.utf8(s.substring(i, Math.min(s.length(), i + 16000))));
        }
    }

    /** Start tag with attributes (tag + 60); the attributes end with 0xFF. */
    void begin(int tag) throws IOException {
        out.writeByte(tag + 60);
    }

    /** Byte-array attribute slot (80 + slot), left out when null. */
    void bytes(int slot, String value) throws IOException {
        if (value != null) {
            out.writeByte(80 + slot);
            array(StubServer.utf8(value));
        }
    }

    /** Boolean attribute slot (40 + slot): present means true. */
    void flag(int slot, boolean on) throws IOException {
        if (on) {
            out.writeByte(40 + slot);
        }
    }

    /** AppUtils.readByteArray's format: u16 length, then the bytes. */
    void array(byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }

    String resolve(String href) {
        if (href == null || href.startsWith("#") || href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return href;
        }
        return base.resolve(href.trim()).toString();
    }

    /** The first <go> inside e that posts (method or postfields), or null. */
    static Element postingGo(Element e) {
        for (int i = 0; i < e.getChildCount(); i++) {
            Element c = e.getType(i) == Node.ELEMENT ? e.getElement(i) : null;
            Element go = c == null ? null : c.getName().equals("go") && (attr(c, "method") != null || find(c, "postfield") != null) ? c : postingGo(c);
            if (go != null) {
                return go;
            }
        }
        return null;
    }

    // ---- kXML2 helpers ----

    /** The first descendant element of e named name, or null. */
    static Element find(Element e, String name) {
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                Element c = e.getElement(i);
                Element found = c.getName().equalsIgnoreCase(name) ? c : find(c, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String textOf(Element e) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.isText(i)) {
                b.append(e.getText(i));
            } else if (e.getType(i) == Node.ELEMENT) {
                b.append(textOf(e.getElement(i)));
            }
        }
        return b.toString();
    }

    static String attr(Element e, String name) {
        return e.getAttributeValue(null, name);
    }

    static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Parses XML/XHTML/WML with kXML2 (relaxed), or null when it is not XML. */
    static Element parseXml(byte[] data) {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(new ByteArrayInputStream(data), null);
            Document doc = new Document();
            doc.parse(parser);
            return doc.getRootElement();
        } catch (Exception e) {
            return null;
        }
    }
}
