/*
 * Stand-in for the servers WebPilot calls: the assign servers (assign-a/b/c.example:18075), the
 * gateway they hand out (gateway.example:8085, the binary protocol of PageFetcher/PageLoader), the
 * statistics server (stats.example:18074) and, for every other host, a small local site (the files
 * of stubs/site). It is a test helper, not part of the program, and it keeps no canned answers:
 * every reply is computed from the request and the site. GatewayPage.java writes the gateway's
 * page stream; stubs/site holds a WML deck, an XHTML page, a PNG image and a file to download.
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
            } else if (name.equals(GATEWAY.substring(0, GATEWAY.indexOf(':')))) {
                gateway(ex, body);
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
        }
        Doc doc = fetch(url, ex.getRequestMethod(), params);
        if ("application/octet-stream".equals(doc.type)) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + url.substring(url.lastIndexOf('/') + 1) + "\"");
        }
        send(ex, doc.status, doc.type, "HEAD".equals(ex.getRequestMethod()) ? null : doc.data);
    }

    // ---- The site ----

    /** The site's answer to url: a file of siteDir, the index ("/"), the form echo ("/echo") or a 404 page. */
    Doc fetch(String url, String method, List<String[]> params) throws IOException {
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
            b.append(all.isEmpty() ? "No fields were sent." : "").append("</p><p><a href=\"/\">Site index</a></p>");
            return xhtml(200, "Form data received", b.toString());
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

    // ---- The gateway (network.md §3.4 request, §3.5 reply) ----

    private void gateway(HttpExchange ex, byte[] body) throws IOException {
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
        send(ex, 200, "application/octet-stream", answer(parseFields(chunk)));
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

    /** The reply body to a gateway request: headers, commands, the page block and its images. */
    byte[] answer(Map<Integer, List<Object>> fields) throws IOException {
        String url = (String) first(fields, 65);
        List<String[]> form = new ArrayList<String[]>();
        if (fields.containsKey(Integer.valueOf(72))) {
            for (Object pair : fields.get(Integer.valueOf(72))) {
                form.add((String[]) pair);
            }
        }
        Integer method = (Integer) first(fields, 66);
        if (url != null && url.indexOf("://") == -1) {
            url = "http://" + url;
        }
        String pageUrl = url == null ? null : url.indexOf('#') != -1 ? url.substring(0, url.indexOf('#')) : url;
        Doc doc;
        if (pageUrl == null || pageUrl.startsWith("http://command/")) {
            String command = pageUrl == null ? value(form, "command") : pageUrl.substring("http://command/".length());
            command = command == null ? "" : command.startsWith("command=") ? command.substring(8) : command;
            command = command.split("[?&]")[0];
            doc = command(command, form, (String) first(fields, 74));
        } else {
            doc = fetch(pageUrl, method != null && method.intValue() == 1 ? "POST" : "GET", form);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(1);
        out.writeUTF("remain");
        out.writeUTF("0");
        if (!fields.containsKey(Integer.valueOf(69))) {
            if (pageUrl != null) {
                out.writeByte(0);
                out.writeUTF(pageUrl);
            }
            out.writeByte(-1);
        }
        if (doc != null) {
            Integer quality = (Integer) first(fields, 50);
            GatewayPage page = new GatewayPage(this, url == null ? "http://" + SITE_HOST + "/" : url,
                    quality == null || quality.intValue() != 0);
            page.convert(asPage(doc, pageUrl));
            byte[] tags = page.buf.toByteArray();
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(tags.length);
            out.writeInt(page.imageOps);
            out.write(tags);
            for (Map.Entry<String, byte[]> image : page.images.entrySet()) {
                out.writeInt(2);
                out.writeInt(image.getValue().length);
                out.writeUTF(image.getKey());
                out.write(image.getValue());
            }
        }
        out.writeInt(0);
        return buf.toByteArray();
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

    /** The page of an http://command/command=... or u: request; null (no page) for the data sync. */
    private Doc command(String command, List<String[]> form, String sync) throws IOException {
        if (sync != null || command.equals("null")) {
            return null;
        }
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
            StringBuilder b = new StringBuilder("<ucf type=\"show_model\" value=\"url_box\"/><ucf type=\"show_model\" value=\"search_box\"/>");
            b.append("<p>Pages of the local site, through the gateway or (direct):</p><p>");
            for (File f : siteFiles()) {
                String href = "http://" + SITE_HOST + "/" + f.getName();
                b.append("<a href=\"").append(esc(href)).append("\">").append(esc(f.getName())).append("</a> (<a href=\"ext:a:")
                        .append(esc(href)).append("\">direct</a>)<br/>");
            }
            return xhtml(200, "Start page", b.append("</p>").toString());
        }
        StringBuilder b = new StringBuilder("<p>The stand-in has nothing to do for the command " + esc(command) + ".</p><p>");
        for (String[] p : form) {
            b.append(esc(p[0])).append(" = ").append(esc(p[1])).append("<br/>");
        }
        return xhtml(200, "Command " + command, b.append("</p>").toString());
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
