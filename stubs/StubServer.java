/*
 * Stand-in for the servers WebPilot calls: the assign servers (assign-a/b/c.example:18075), the
 * gateway they hand out (gateway.example:8085, the binary protocol of PageFetcher/PageLoader), the
 * statistics server (stats.example:18074) and, for every other host, a small local site (the files
 * of stubs/site, the index "/" and the form echo "/echo"). It is not part of the program: start.sh
 * and the tests start it. It keeps no canned answers: every reply is computed from the request and
 * the site.
 *
 * The gateway fetches the page a request names from the site (passing on its form fields and
 * cookie) and answers it as GatewayPage.java writes it: one page block (a WML deck: the card the
 * address's fragment names), then its images (code 2). Over 512 bytes a page block goes
 * compressed; a reply over 1 KB is sent in rounds (remain/reqid). It builds the pages of the
 * http://command/command=... and u: commands (start page, search, update check, image zoom, net
 * disk, download offer, bookmark sync) and answers the client's data sync (cd_query/cd_update)
 * with the side bar, the navigation and favourites pages and the search engines, computed from
 * the site. A page that uploads files goes direct ("directwap"). The gateway's host on another
 * port answers "redirect"; another gateway host answers with "reassing: true".
 *
 * The program reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>),
 * so requests arrive with absolute URIs and a Host header; a request carrying X-Online-Host (sent
 * through the operator's WAP gateway 10.0.0.172) is taken as for that host. Plain requests to
 * http://127.0.0.1:<port>/... get the site.
 *
 * Run:   java -cp target/test-classes:kxml2-2.3.0.jar StubServer <port> [siteDir]
 * Tests: StubServer s = StubServer.start(0, new File("stubs/site")); s.getPort(); s.stop();
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.kxml2.kdom.Element;

public final class StubServer {
    /** The gateway the assign servers hand out; it reaches this stand-in through the proxy too. */
    public static final String GATEWAY = "gateway.example:8085";
    /** The host name the site's pages link to (every host but the server names gets the site). */
    public static final String SITE_HOST = "site.example";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File siteDir;
    /** Chunks of split gateway requests waiting for their last part, by sequence number. */
    private final Map<Integer, TreeMap<Integer, byte[]>> pendingChunks = new HashMap<Integer, TreeMap<Integer, byte[]>>();

    /** One answer of the site: HTTP status, content type and bytes. */
    static final class Doc {
        final int status;
        final String type;
        final byte[] data;
        /** The cookie the site sets with it (Set-Cookie), or null. */
        String setCookie;
        /** Images made for this answer (a zoomed image), by the address its page gives them, or null. */
        Map<String, byte[]> images;

        Doc(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private StubServer(HttpServer server, ExecutorService executor, File siteDir) {
        this.server = server;
        this.executor = executor;
        this.siteDir = siteDir;
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port) serving the site in siteDir. */
    public static StubServer start(int port, File siteDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        final StubServer stub = new StubServer(http, executor, siteDir.getAbsoluteFile());
        http.createContext("/", exchange -> stub.handle(exchange));
        http.setExecutor(executor);
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java StubServer <port> [siteDir]");
            System.exit(2);
        }
        StubServer stub = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/site"));
        System.out.println("StubServer on 127.0.0.1:" + stub.getPort() + ", site " + stub.siteDir);
    }

    // ---- Dispatch ----

    private void handle(HttpExchange ex) {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (host == null || host.length() == 0) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            host = host == null ? "" : host.trim().toLowerCase();
            String name = host.indexOf(':') != -1 ? host.substring(0, host.indexOf(':')) : host;
            URI uri = ex.getRequestURI();
            String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            System.out.println(ex.getRequestMethod() + " " + url + " (" + body.length + " bytes)");
            if (name.startsWith("assign-") && name.endsWith(".example")) {
                assign(ex, body);
            } else if (name.startsWith("gateway") && name.endsWith(".example")) {
                gateway(ex, host, body);
            } else if (name.equals("stats.example")) {
                stats(ex, body);
            } else {
                site(ex, url, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", utf8(e.toString()));
            } catch (IOException e2) {
            }
        } finally {
            ex.close();
        }
    }

    /** Assign server: a well-formed <assign .../> gets HTTP 200 and "assign: <gateway>". */
    private void assign(HttpExchange ex, byte[] body) throws IOException {
        Element root = GatewayPage.parseXml(body);
        if (root == null || !"assign".equals(root.getName())) {
            send(ex, 400, "text/plain", utf8("not an assign request"));
            return;
        }
        ex.getResponseHeaders().set("assign", GATEWAY);
        send(ex, 200, "text/plain", utf8("sn=" + root.getAttributeValue(null, "sn") + " reassign="
                + root.getAttributeValue(null, "reassign") + " assigned " + GATEWAY));
    }

    /** Statistics server: a well-formed <sync> gets "sync: ok". */
    private void stats(HttpExchange ex, byte[] body) throws IOException {
        Element root = GatewayPage.parseXml(body);
        boolean ok = root != null && "sync".equals(root.getName());
        ex.getResponseHeaders().set("sync", ok ? "ok" : "error");
        send(ex, ok ? 200 : 400, "text/plain", utf8(ok ? "hits of " + countElements(root, "nv") + " hosts" : "not a sync request"));
    }

    /** Direct fetch from the site, under any method (the client sends GET as an empty POST). */
    private void site(HttpExchange ex, String url, byte[] body) throws IOException {
        List<String[]> params = new ArrayList<String[]>();
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.indexOf("x-www-form-urlencoded") != -1) {
            parseQuery(new String(body, "UTF-8"), params);
        } else if (ctype != null && ctype.indexOf("multipart/form-data") != -1 && ctype.indexOf("boundary=") != -1) {
            parseMultipart(body, ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", ""), params);
        }
        Doc doc = fetch(url, ex.getRequestMethod(), params, ex.getRequestHeaders().getFirst("Cookie"));
        if (doc.setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", doc.setCookie);
        }
        if ("application/octet-stream".equals(doc.type)) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + url.substring(url.lastIndexOf('/') + 1) + "\"");
        }
        // A redirect names its new address (the query's "to") only when it is given; text goes
        // gzip-compressed when the request accepts it, as a web server does.
        List<String[]> query = new ArrayList<String[]>();
        parseQuery(URI.create(url).getRawQuery(), query);
        if (doc.status / 100 == 3 && value(query, "to") != null) {
            ex.getResponseHeaders().set("Location", value(query, "to"));
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.indexOf("gzip") != -1 && (doc.type.startsWith("text/") || doc.type.endsWith("xml"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped);
            gzip.write(doc.data);
            gzip.close();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            doc = new Doc(doc.status, doc.type, zipped.toByteArray());
        }
        send(ex, doc.status, doc.type, "HEAD".equals(ex.getRequestMethod()) ? null : doc.data);
    }

    // ---- The site ----

    /**
     * The site's answer to url: a file of siteDir, the index ("/"), the form echo ("/echo": it
     * shows the fields and the cookie it got and sets the cookie echoes=<one more than it got>)
     * or a 404 page.
     */
    Doc fetch(String url, String method, List<String[]> params, String cookie) throws IOException {
        URI uri;
        try {
            uri = URI.create(url.indexOf('#') != -1 ? url.substring(0, url.indexOf('#')) : url);
        } catch (IllegalArgumentException e) {
            return xhtml(400, "Bad address", "<p>" + esc(url) + " is not an address the stand-in can read.</p>");
        }
        String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
        List<String[]> all = new ArrayList<String[]>();
        parseQuery(uri.getRawQuery(), all);
        all.addAll(params);
        if (path.equals("/")) {
            return xhtml(200, "Local site", "<p>Files of the local site:</p><p>" + listing("") + "</p>");
        }
        if (path.equals("/echo")) {
            StringBuilder b = new StringBuilder("<p>" + esc(method) + " " + esc(url) + "</p><p>");
            for (String[] p : all) {
                b.append(esc(p[0])).append(" = ").append(esc(p[1])).append("<br/>");
            }
            b.append(all.isEmpty() ? "No fields were sent." : "").append("</p><p>Cookie: ").append(cookie == null ? "none" : esc(cookie))
                    .append("</p><p><a href=\"/\">Site index</a></p>");
            Doc doc = xhtml(200, "Form data received", b.toString());
            String echoes = cookie == null || cookie.indexOf("echoes=") == -1 ? "0" : cookie.substring(cookie.indexOf("echoes=") + 7).split(";")[0].trim();
            doc.setCookie = "echoes=" + (GatewayPage.number(echoes) + 1) + "; path=/";
            return doc;
        }
        if (path.equals("/redirect")) {
            String to = value(all, "to");
            return xhtml(302, "Moved", "<p>This page has moved" + (to == null ? "; the answer names no new address." : " to " + esc(to) + ".") + "</p>");
        }
        File file = new File(siteDir, path);
        if (file.isFile() && file.getCanonicalPath().startsWith(siteDir.getCanonicalPath() + File.separator)) {
            return new Doc(200, typeOf(file.getName()), readAll(new FileInputStream(file)));
        }
        return xhtml(404, "Not found", "<p>The local site has no " + esc(path) + ". It has:</p><p>" + listing("/") + "</p>");
    }

    /** Links to the files of the site, each prefix + name, one a line. */
    private String listing(String prefix) {
        StringBuilder b = new StringBuilder();
        for (File f : siteFiles()) {
            String href = prefix + f.getName();
            b.append("<a href=\"").append(esc(href)).append("\">").append(esc(f.getName())).append("</a> (")
                    .append(f.length()).append(" bytes, ").append(typeOf(f.getName())).append(")<br/>");
        }
        return b.toString();
    }

    private File[] siteFiles() {
        File[] files = siteDir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".wml")) {
            return "text/vnd.wap.wml";
        } else if (n.endsWith(".xhtml") || n.endsWith(".html")) {
            return "application/xhtml+xml";
        } else if (n.endsWith(".htm")) {
            return "text/html";
        } else if (n.endsWith(".dd")) {
            return "application/vnd.oma.dd+xml";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    static Doc xhtml(int status, String title, String body) {
        return new Doc(status, "application/xhtml+xml", utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(title) + "</title></head><body>"
                + "<p>" + esc(title) + "</p>" + body + "</body></html>\n"));
    }

    // ---- The gateway ----

    /** A reply carries at most about this many bytes of blocks; the rest waits for the client's next round (remain/reqid). */
    static final int REPLY_LIMIT = 1024;
    /** Page blocks and data-sync streams over this many bytes go compressed (zlib), to save bandwidth. */
    static final int COMPRESS_OVER = 512;
    /** The blocks of replies that wait for the client's next round, by request id (the client echoes it as one byte). */
    private final Map<Integer, List<byte[]>> heldBlocks = new HashMap<Integer, List<byte[]>>();
    private int lastReqid;
    /** What "save to net disk" (u:sf) has saved, one line per save. */
    private final List<String> netDisk = new ArrayList<String>();
    /** The bookmarks the client uploaded last (u:bsu): its export text, rows "name|parent|url" each ended by '`'. */
    private String bookmarks = "";

    /**
     * A gateway request: its chunks joined, then answered. GATEWAY answers; the gateway's host on
     * another port (the gateway moved) only names where it is now ("redirect"); another gateway host
     * (a retired gateway) answers and asks the client to be assigned anew (HTTP header "reassing").
     */
    private void gateway(HttpExchange ex, String host, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int b = in.readUnsignedByte();
        Integer seq = null;
        int index = 1;
        if (b == 1) {
            seq = Integer.valueOf(in.readInt());
            if (in.readUnsignedByte() != 2) {
                throw new IOException("chunk index missing");
            }
            index = in.readUnsignedShort();
            b = in.readUnsignedByte();
        }
        if (b != 15) {
            throw new IOException("not a gateway request");
        }
        boolean last = in.readByte() == 1;
        byte[] chunk = readAll(in);
        if (seq != null) {
            synchronized (pendingChunks) {
                TreeMap<Integer, byte[]> parts = pendingChunks.get(seq);
                if (parts == null) {
                    pendingChunks.put(seq, parts = new TreeMap<Integer, byte[]>());
                }
                parts.put(Integer.valueOf(index), chunk);
                if (!last) {
                    send(ex, 200, "application/octet-stream", null);
                    return;
                }
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] part : pendingChunks.remove(seq).values()) {
                    joined.write(part);
                }
                chunk = joined.toByteArray();
            }
        }
        Map<Integer, List<Object>> fields = parseFields(chunk);
        if (!host.equals(GATEWAY) && host.startsWith(GATEWAY.substring(0, GATEWAY.indexOf(':') + 1))) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(1);
            out.writeUTF("redirect");
            out.writeUTF(GATEWAY);
            send(ex, 200, "application/octet-stream", buf.toByteArray());
            return;
        }
        if (!host.equals(GATEWAY)) {
            ex.getResponseHeaders().set("reassing", "true");
        }
        send(ex, 200, "application/octet-stream", answer(fields));
    }

    /** The typed fields of a gateway request: field byte to its values (pairs as String[2]). */
    static Map<Integer, List<Object>> parseFields(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Map<Integer, List<Object>> fields = new LinkedHashMap<Integer, List<Object>>();
        while (in.available() > 0) {
            int field = in.readUnsignedByte();
            Object value;
            switch (field) {
                case 18: case 20: case 37: case 49: case 50: case 51: case 53: case 66: case 67: case 69:
                    value = Integer.valueOf(in.readByte());
                    break;
                case 34: case 35: case 52:
                    value = Integer.valueOf(in.readShort());
                    break;
                case 113: case 114:
                    value = Integer.valueOf(in.readInt());
                    break;
                case 17: case 19: case 21: case 33: case 36: case 65: case 68: case 70: case 73: case 74:
                case 75: case 76: case 208: case 209:
                    value = in.readUTF();
                    break;
                case 72: case 82: case 83:
                    value = new String[] { in.readUTF(), in.readUTF() };
                    break;
                case 71:
                    value = new String[] { String.valueOf(in.readShort()), in.readUTF() };
                    break;
                default:
                    throw new IOException("unknown gateway field " + field);
            }
            List<Object> values = fields.get(Integer.valueOf(field));
            if (values == null) {
                fields.put(Integer.valueOf(field), values = new ArrayList<Object>());
            }
            values.add(value);
        }
        return fields;
    }

    private static Object first(Map<Integer, List<Object>> fields, int field) {
        List<Object> values = fields.get(Integer.valueOf(field));
        return values == null ? null : values.get(0);
    }

    /** The pairs of a pair field (72 form fields, 82 data-sync requests). */
    private static List<String[]> pairs(Map<Integer, List<Object>> fields, int field) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (fields.containsKey(Integer.valueOf(field))) {
            for (Object pair : fields.get(Integer.valueOf(field))) {
                pairs.add((String[]) pair);
            }
        }
        return pairs;
    }

    /**
     * The reply body to a gateway request: the held blocks of a reply in parts (field 69, the
     * request id), the data sync (field 74), a command page (http://command/command=... or a u:
     * command form) or the site's page the URL names, its form fields passed on and its cookie
     * (field 70) sent along; the site's Set-Cookie comes back as the "cookie" header.
     */
    byte[] answer(Map<Integer, List<Object>> fields) throws IOException {
        Integer reqid = (Integer) first(fields, 69);
        if (reqid != null) {
            List<byte[]> held;
            synchronized (heldBlocks) {
                held = heldBlocks.remove(reqid);
            }
            return reply(false, null, null, held == null ? new ArrayList<byte[]>() : held);
        }
        String url = (String) first(fields, 65);
        List<String[]> form = pairs(fields, 72);
        Integer method = (Integer) first(fields, 66);
        if (url != null && url.indexOf("://") == -1) {
            url = "http://" + url;
        }
        String pageUrl = url == null ? null : url.indexOf('#') != -1 ? url.substring(0, url.indexOf('#')) : url;
        String sync = (String) first(fields, 74);
        if (sync != null) {
            return reply(true, pageUrl, null, sync(sync, value(pairs(fields, 82), "cd_req")));
        }
        Doc doc;
        if (pageUrl == null || pageUrl.startsWith("http://command/")) {
            String command = pageUrl == null ? value(form, "command") : pageUrl.substring("http://command/".length());
            command = command == null ? "" : command.startsWith("command=") ? command.substring(8) : command;
            int query = command.indexOf('?') != -1 ? command.indexOf('?') : command.indexOf('&');
            if (query != -1) {
                parseQuery(command.substring(query + 1), form);
                command = command.substring(0, query);
            }
            doc = command(command, form, fields);
        } else {
            doc = fetch(pageUrl, method != null && method.intValue() == 1 ? "POST" : "GET", form, (String) first(fields, 70));
        }
        if (doc.type.equals("application/xhtml+xml") && uploads(GatewayPage.parseXml(doc.data))) {
            // A page that uploads files is loaded direct: the reply says only "directwap".
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(1);
            out.writeUTF("directwap");
            out.writeUTF("1");
            return buf.toByteArray();
        }
        Integer quality = (Integer) first(fields, 50);
        return reply(true, pageUrl, doc.setCookie, pageBlocks(url == null ? "http://" + SITE_HOST + "/" : url, asPage(doc, pageUrl),
                quality == null || quality.intValue() != 0));
    }

    /**
     * A reply: headers ("remain", "reqid" and "cookie"), in the first round the commands (0: the
     * page URL, then the end), then the blocks that fit in REPLY_LIMIT (at least one): the rest
     * is held for the client's next round, which it asks for with the reqid.
     */
    private byte[] reply(boolean first, String pageUrl, String cookie, List<byte[]> blocks) throws IOException {
        int fit = 0;
        for (int size = 0; fit < blocks.size() && (fit == 0 || size + blocks.get(fit).length <= REPLY_LIMIT); fit++) {
            size += blocks.get(fit).length;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("remain", fit < blocks.size() ? "1" : "0");
        if (fit < blocks.size()) {
            synchronized (heldBlocks) {
                lastReqid = lastReqid % 127 + 1;
                heldBlocks.put(Integer.valueOf(lastReqid), new ArrayList<byte[]>(blocks.subList(fit, blocks.size())));
                headers.put("reqid", String.valueOf(lastReqid));
            }
        }
        if (cookie != null) {
            headers.put("cookie", cookie);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(headers.size());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            out.writeUTF(h.getKey());
            out.writeUTF(h.getValue());
        }
        if (first) {
            if (pageUrl != null) {
                out.writeByte(0);
                out.writeUTF(pageUrl);
            }
            out.writeByte(-1);
        }
        StringBuilder log = new StringBuilder("  gateway reply " + headers);
        for (int i = 0; i < fit; i++) {
            out.write(blocks.get(i));
            log.append(' ').append(new DataInputStream(new ByteArrayInputStream(blocks.get(i))).readInt());
        }
        out.writeInt(0);
        System.out.println(log);
        return buf.toByteArray();
    }

    /**
     * A page as stream blocks: the page block, then one image block (code 2) per image it shows.
     * Page block codes: 1 an (X)HTML page, 20003 a WML page (the client lets its links go direct
     * and fills in its $(variables)); over COMPRESS_OVER bytes the tag stream goes compressed as
     * 20001 and 20004, its size then the compressed size.
     */
    List<byte[]> pageBlocks(String url, Doc doc, boolean wantImages) throws IOException {
        GatewayPage page = new GatewayPage(this, url, wantImages);
        if (doc.images != null) {
            page.images.putAll(doc.images);
        }
        page.convert(doc);
        boolean wml = doc.type.equals("text/vnd.wap.wml");
        byte[] tags = page.buf.toByteArray();
        byte[] packed = tags.length > COMPRESS_OVER ? deflate(tags) : null;
        List<byte[]> blocks = new ArrayList<byte[]>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(packed == null ? (wml ? 20003 : 1) : (wml ? 20004 : 20001));
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(packed == null ? tags.length : packed.length);
        out.writeInt(page.imageOps);
        out.write(packed == null ? tags : packed);
        blocks.add(buf.toByteArray());
        for (Map.Entry<String, byte[]> image : page.images.entrySet()) {
            buf = new ByteArrayOutputStream();
            out = new DataOutputStream(buf);
            out.writeInt(2);
            out.writeInt(image.getValue().length);
            out.writeUTF(image.getKey());
            out.write(image.getValue());
            blocks.add(buf.toByteArray());
        }
        return blocks;
    }

    /** A site answer as a WML or XHTML document: images and other files get a page that shows or offers them. */
    private Doc asPage(Doc doc, String url) {
        if (doc.type.equals("text/vnd.wap.wml") || doc.type.equals("application/xhtml+xml")) {
            return doc;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (doc.type.startsWith("image/")) {
            return xhtml(200, name, "<p><img src=\"" + esc(url) + "\" alt=\"" + esc(name) + "\"/></p>");
        }
        return xhtml(200, "Download " + name, "<ucf type=\"dwurl\" value=\"" + esc(url) + "\"/><ucf type=\"dwfilename\" value=\""
                + esc(name) + "\"/><ucf type=\"dwcookie\" value=\"\"/><p>" + esc(name) + ": " + doc.data.length + " bytes, "
                + doc.type + ".</p><p><a href=\"ext:a:" + esc(url) + "\">Fetch it directly</a></p>");
    }

    /**
     * The page of an http://command/command=... or u: request: startpage (the navigation page,
     * shown in the side bar), startpage_search (the site's pages that hold the keyword),
     * client_update (the stand-in has no newer client than the one asking), fullimg (u:zi: the
     * image at the zoom asked for), saveto (u:sf: the net disk after the save), download (u:udw:
     * the file's download offer), the bookmark sync: sync_favo (u:bsc: the client adds its upload
     * and download links), uploadFavo (u:bsu: kept), downloadFavo (u:bsd: the rows kept, as favorec
     * commands); others list what they got.
     */
    private Doc command(String command, List<String[]> form, Map<Integer, List<Object>> fields) throws IOException {
        String keyword = value(form, "keyword");
        if (command.equals("startpage_search") && keyword != null && keyword.trim().length() > 0) {
            StringBuilder b = new StringBuilder();
            for (File f : siteFiles()) {
                String text = typeOf(f.getName()).startsWith("image/") ? "" : new String(readAll(new FileInputStream(f)), "UTF-8");
                if ((f.getName() + " " + text).toLowerCase().indexOf(keyword.trim().toLowerCase()) != -1) {
                    b.append("<a href=\"http://" + SITE_HOST + "/").append(esc(f.getName())).append("\">")
                            .append(esc(f.getName())).append("</a><br/>");
                }
            }
            return xhtml(200, "Search: " + keyword, "<p>" + (b.length() == 0 ? "No page of the local site holds it." : b.toString()) + "</p>");
        }
        if (command.equals("startpage") || command.equals("startpage_search")) {
            return startPage();
        }
        if (command.equals("client_update")) {
            String version = (String) first(fields, 17);
            return xhtml(200, "Check for update", "<ucf type=\"update_result\" value=\"0\"/><ucf type=\"update_msg\" value=\""
                    + esc(version + " is the newest version the stand-in knows.") + "\"/><ucf type=\"update_desc\" value=\""
                    + esc("The stand-in has no client builds to offer.") + "\"/>");
        }
        if (command.equals("fullimg")) {
            int zoom = GatewayPage.number(value(form, "zoom"));
            Integer screen = (Integer) first(fields, 34);
            return zoom(value(form, "url"), zoom < 3 ? 100 + 200 * zoom : -(screen == null ? 240 : screen.intValue()));
        }
        if (command.equals("saveto")) {
            String saved = value(form, "img_url") != null ? value(form, "img_url") : value(form, "link_url");
            StringBuilder b = new StringBuilder();
            synchronized (netDisk) {
                netDisk.add((saved != null ? saved : value(form, "page_url")) + " (from " + value(form, "page_url") + ")");
                for (String line : netDisk) {
                    b.append(esc(line)).append("<br/>");
                }
                return xhtml(200, "Net disk", "<p>The net disk holds " + netDisk.size() + ":</p><p>" + b + "</p>");
            }
        }
        if (command.equals("download") && value(form, "url") != null) {
            return asPage(fetch(value(form, "url"), "GET", new ArrayList<String[]>(), null), value(form, "url"));
        }
        if (command.equals("uploadFavo") && value(form, "favoData") != null) {
            bookmarks = value(form, "favoData");
        }
        String[] rows = bookmarks.split("`");
        if (command.equals("uploadFavo")) {
            return xhtml(200, "Bookmarks kept", "<p>The stand-in keeps " + Math.max(0, rows.length - 1) + " bookmarks.</p>");
        }
        if (command.equals("sync_favo")) {
            return xhtml(200, "Bookmark sync", "<p>The stand-in keeps " + Math.max(0, rows.length - 1)
                    + " bookmarks of the last upload.</p><ucf type=\"pt\" value=\"favoinfo\"/>");
        }
        if (command.equals("downloadFavo")) {
            StringBuilder b = new StringBuilder("<p>" + Math.max(0, rows.length - 1) + " bookmarks.</p>");
            for (int i = 1; i < rows.length; i++) {
                b.append("<ucf type=\"favorec\" value=\"").append(esc(rows[i])).append("\"/>");
            }
            return xhtml(200, "Bookmarks", b.toString());
        }
        StringBuilder b = new StringBuilder("<p>The stand-in has nothing to do for the command " + esc(command) + ".</p><p>");
        for (String[] p : form) {
            b.append(esc(p[0])).append(" = ").append(esc(p[1])).append("<br/>");
        }
        return xhtml(200, "Command " + command, b.append("</p>").toString());
    }

    /** Whether the document has a form that uploads files (multipart/form-data). */
    static boolean uploads(Element e) {
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            Element c = e.getType(i) == org.kxml2.kdom.Node.ELEMENT ? e.getElement(i) : null;
            if (c != null && ((c.getName().equals("form") && "multipart/form-data".equals(GatewayPage.attr(c, "enctype"))) || uploads(c))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The start page: shown as the side bar's navigation page (show_site_bar), the client's address
     * and search boxes, then links to the site's pages, through the gateway and direct.
     */
    Doc startPage() {
        StringBuilder b = new StringBuilder("<ucf type=\"show_site_bar\" value=\"ext:lp:lp_navi\"/><ucf type=\"show_model\" value=\"url_box\"/><ucf type=\"show_model\" value=\"search_box\"/>");
        b.append("<p>Pages of the local site, through the gateway or (direct):</p><p>");
        for (File f : siteFiles()) {
            String href = "http://" + SITE_HOST + "/" + f.getName();
            b.append("<a href=\"").append(esc(href)).append("\">").append(esc(f.getName())).append("</a> (<a href=\"ext:a:")
                    .append(esc(href)).append("\">direct</a>)<br/>");
        }
        return xhtml(200, "Start page", b.append("</p>").toString());
    }

    /**
     * The page of u:zi: the site's image at zoom percent of its size, or (zoom < 0) -zoom pixels
     * wide, made here as a PNG; or why there is none. The menu sends zoom codes: 0, 1, 2 for its
     * 100%, 300% and 500%; its other entries (99, 999) are taken as "as wide as the screen" (field 34).
     */
    private Doc zoom(String src, int zoom) throws IOException {
        Doc img = src == null ? null : fetch(src, "GET", new ArrayList<String[]>(), null);
        BufferedImage in = img != null && img.status == 200 && img.type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(img.data)) : null;
        if (in == null || zoom == 0) {
            return xhtml(404, "Zoom", "<p>No image at " + esc(String.valueOf(src)) + " to zoom.</p>");
        }
        int w = Math.max(1, zoom > 0 ? in.getWidth() * zoom / 100 : -zoom);
        int h = Math.max(1, in.getHeight() * w / in.getWidth());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        String name = src + (src.indexOf('?') == -1 ? "?" : "&") + "zoom=" + w + "x" + h;
        Doc doc = xhtml(200, w + " x " + h, "<p><img src=\"" + esc(name) + "\" width=\"" + w + "\" height=\"" + h + "\" alt=\"" + w + " x " + h + "\"/></p>");
        doc.images = new LinkedHashMap<String, byte[]>();
        doc.images.put(name, png.toByteArray());
        return doc;
    }

    // ---- The data sync (cd_query, cd_update): what the client keeps from the gateway ----

    /**
     * What the client keeps from the gateway, computed from the site: the side bar (sl_side_bar:
     * the navigation and favourites entries), the navigation page (lp_navi: the start page), the
     * favourites page (lp_favor: the client's own bookmarks, show_model favor_admin) and the search
     * engines of the search form (sl_start_search). A list is a 20000 node of 10000 entries: 3001
     * label, 3002 page name or URL template (%s the keyword), 4003 icon (PNG). A page is a gateway
     * page stream after 10 bytes the client skips (left 0 here).
     */
    Map<String, byte[]> syncEntries() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("sl_side_bar", node(20000, entry("Navigation", "ext:lp:lp_navi"), entry("Favourites", "ext:lp:lp_favor")));
        entries.put("lp_navi", storedPage(startPage()));
        entries.put("lp_favor", storedPage(xhtml(200, "Favourites", "<ucf type=\"show_model\" value=\"favor_admin\"/>")));
        entries.put("sl_start_search", node(20000, entry("Local site", "http://command/command=startpage_search?keyword=%s"),
                entry("Site echo", "http://" + SITE_HOST + "/echo?q=%s")));
        return entries;
    }

    /**
     * The data-sync blocks (code 30002): for cd_query a 20000 list of 10000 pairs (3000 name, 3005
     * version: hex, never 0), for cd_update (cd_req "name:version;...") a 20000 list of 10002
     * nodes, each the pair and then the entry's data. Over COMPRESS_OVER bytes the stream goes
     * compressed whole (40001).
     */
    private List<byte[]> sync(String ctype, String request) throws IOException {
        Map<String, byte[]> entries = syncEntries();
        List<byte[]> items = new ArrayList<byte[]>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] pair = node(10000, typed(3000, e.getKey()), typed(3005, version(e.getValue())));
            if (ctype.equals("cd_query")) {
                items.add(pair);
            } else if (request != null && (";" + request).indexOf(";" + e.getKey() + ":") != -1) {
                items.add(node(10002, pair, e.getValue()));
            }
        }
        byte[] tree = node(20000, items.toArray(new byte[0][]));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(30002);
        out.writeInt(tree.length);
        out.writeUTF(ctype);
        out.write(tree);
        if (buf.size() > COMPRESS_OVER) {
            out.writeInt(0);
            byte[] packed = deflate(buf.toByteArray());
            buf = new ByteArrayOutputStream();
            out = new DataOutputStream(buf);
            out.writeInt(40001);
            out.writeInt(packed.length);
            out.writeUTF("");
            out.write(packed);
        }
        List<byte[]> blocks = new ArrayList<byte[]>();
        blocks.add(buf.toByteArray());
        return blocks;
    }

    /** A list entry: 3001 label, 3002 target, 4003 icon. */
    private static byte[] entry(String label, String target) throws IOException {
        return node(10000, typed(3001, label), typed(3002, target), typed(4003, icon(label)));
    }

    /** A page the client keeps: 10 bytes it skips, then the page's stream blocks and the end. */
    private byte[] storedPage(Doc doc) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.write(new byte[10]);
        for (byte[] block : pageBlocks("http://" + SITE_HOST + "/", doc, true)) {
            out.write(block);
        }
        out.writeInt(0);
        return buf.toByteArray();
    }

    /** A node of the data-sync tree: u16 opcode, u16 count, the parts' lengths (int32 each), the parts. */
    static byte[] node(int opcode, byte[]... parts) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(opcode);
        out.writeShort(parts.length);
        for (byte[] part : parts) {
            out.writeInt(part.length);
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        return buf.toByteArray();
    }

    /** A typed value: u16 type, then a UTF string (3000-3999). */
    static byte[] typed(int type, String value) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(type);
        out.writeUTF(value);
        return buf.toByteArray();
    }

    /** A typed value: u16 type, then int32 length and bytes (4000-4999). */
    static byte[] typed(int type, byte[] value) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(type);
        out.writeInt(value.length);
        out.write(value);
        return buf.toByteArray();
    }

    /** An entry's version: a hex digest of its data, never 0 (the client drops entries of version 0). */
    static String version(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Long.toHexString((crc.getValue() & 0xfffffff) | 1);
    }

    /** A 16x16 PNG icon: the label's first letter, white on a colour of the label. */
    static byte[] icon(String label) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(label.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        g.drawString(label.substring(0, 1), 3, 13);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        while (!deflater.finished()) {
            out.write(b, 0, deflater.deflate(b));
        }
        deflater.end();
        return out.toByteArray();
    }

    // ---- Helpers ----

    static int countElements(Element e, String name) {
        int n = 0;
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            if (e.getType(i) == org.kxml2.kdom.Node.ELEMENT) {
                n += (e.getElement(i).getName().equals(name) ? 1 : 0) + countElements(e.getElement(i), name);
            }
        }
        return n;
    }

    static void parseQuery(String query, List<String[]> into) throws IOException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                into.add(new String[] { URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8") });
            }
        }
    }

    /** The parts of a multipart/form-data body: name = value, a file part name = its file name and size. */
    static void parseMultipart(byte[] body, String boundary, List<String[]> into) throws IOException {
        String text = new String(body, "ISO-8859-1");
        for (String part : text.split(java.util.regex.Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head == -1 ? "" : part.substring(0, head));
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head == -1 ? "" : part.substring(0, head));
            if (name.find()) {
                String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                into.add(new String[] { name.group(1), file.find() ? file.group(1) + " (" + content.length() + " bytes)"
                        : new String(content.getBytes("ISO-8859-1"), "UTF-8") });
            }
        }
    }

    static String value(List<String[]> pairs, String name) {
        for (String[] p : pairs) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Sends status, Content-Type and body (null or empty: no body). */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
