import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser under WmlDeckLoader (WML) and PageJob (XHTML): a kXML2 parser in relaxed mode,
 * with the current token kept in fields. Event codes are kXML's: 0 start of document, 1 end of
 * document, 2 start tag, 3 end tag, 4 text, 6 entity reference (5 CDATA, 7 whitespace, 8
 * processing instruction, 9 comment, 10 doctype).
 */
public final class ParseContext {
    /** The current event, as above. */
    public int tokenType = 0;
    /** Element name at a start or end tag (entity name at an entity reference), else null. */
    public String tagName = null;
    /** Attribute count of the current start tag, -1 at any other event. */
    public int attrCount = -1;
    /** Encoding the document is read in: the one given, the declared one, else UTF-8. */
    public String encoding = "UTF-8";

    /**
     * Characters read ahead of the stream: PageLoader puts here the "<?" that PageFetcher already
     * took off the stream, and passes their count to parseStream.
     */
    char[] charBuf = new char[2];
    /** The stream given to parseStream, and the one the parser reads: charBuf's characters first. */
    InputStream inStream = null, parserInput = null;
    /** Released by PageLoader when a deck is done; the kXML2 parser keeps its own buffers. */
    String[] tagNames = null, attrBuffer = null;
    Object textBuf = null, attrMap = null, tokenBuffer = null;
    Hashtable elementList = null;

    /**
     * One parser is reused for every parseStream call on this context.
     */
    private final KXmlParser xml = new KXmlParser();

    public ParseContext(boolean relaxed) {
        try {
            // If the parser rejects the feature, it keeps its default mode.
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
        } catch (XmlPullParserException e) {
        }
    }

    /**
     * Starts on a stream. enc null lets the parser find the encoding (byte order mark, XML
     * declaration, else UTF-8); n is how many characters the caller put in charBuf, which are read
     * first. An encoding the platform lacks is thrown as UnsupportedEncodingException.
     */
    public void parseStream(InputStream in, String enc, int n) throws IOException {
        inStream = in;
        // The prefix and the rest of the stream must reach the parser as one stream, so that the
        // "<?" taken off earlier is read before the remaining bytes and the XML declaration stays
        // whole.
        parserInput = new Prefixed(charBuf, n, in);
        try {
            xml.setInput(parserInput, enc);
        } catch (XmlPullParserException e) {
            // kXML wraps a missing encoding in its exception. It is rethrown unwrapped so that
            // callers can tell it apart from a parse error.
            if (e.getDetail() instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) e.getDetail();
            }
            throw new IOException(e.getMessage());
        }
        // The fields are set for the start of the document, so they are valid before the first
        // advance.
        update(0);
    }

    /** Checks that the current event is type (and the tag ns/name where they are not null). */
    public void require(int type, String ns, String name) throws IOException {
        try {
            xml.require(type, ns, name);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Moves to the next token. Besides tags, text and the end of document these are entity
     * references (6, the replacement in getText, the name in tagName), CDATA, comments, processing
     * instructions and the doctype, which the callers pass over; in relaxed mode the parser reports
     * markup it had to repair as comments.
     */
    public void advance() throws IOException {
        try {
            // nextToken, unlike next, reports every token, including comments, entity references
            // and whitespace.
            update(xml.nextToken());
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    private void update(int type) {
        tokenType = type;
        tagName = xml.getName();
        attrCount = xml.getAttributeCount();
        // getInputEncoding can be null before the encoding is known; the field then keeps its
        // earlier value, which is UTF-8 on a fresh context.
        if (xml.getInputEncoding() != null) {
            encoding = xml.getInputEncoding();
        }
    }

    public String getAttrName(int i) {
        return xml.getAttributeName(i);
    }

    public String getAttrValue(int i) {
        return xml.getAttributeValue(i);
    }

    /** The value of the named attribute of the current start tag; ns null matches any. */
    public String attr(String ns, String name) {
        return xml.getAttributeValue(ns, name);
    }

    /** Whether the current start tag was written empty, as in <br/>. */
    public boolean isEmptyElementTag() throws IOException {
        try {
            return xml.isEmptyElementTag();
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Text of the current text, entity reference or other token. */
    public String getText() {
        return xml.getText();
    }

    /** Reads the first count characters of head (as bytes), then the stream. */
    private static final class Prefixed extends InputStream {
        private final char[] head;
        private final int count;
        private final InputStream in;
        private int pos = 0;

        Prefixed(char[] head, int count, InputStream in) {
            // head is charBuf itself, so changing charBuf while a parse is reading the prefix
            // changes what is read.
            this.head = head;
            this.count = count;
            this.in = in;
        }

        public int read() throws IOException {
            // Each char is cut to its low byte (0-255), so the prefix only works for single-byte
            // characters such as "<?".
            return pos < count ? head[pos++] & 0xff : in.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (pos >= count) {
                return in.read(b, off, len);
            }
            // A call that starts inside the prefix returns only prefix bytes, even when len is
            // larger. The stream is read from the next call on, which the InputStream contract
            // allows.
            int n = 0;
            while (pos < count && n < len) {
                b[off + n++] = (byte) head[pos++];
            }
            return n;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
