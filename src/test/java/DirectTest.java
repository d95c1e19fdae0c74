import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Pages the browser loads itself, straight from the site (PageFetcher mode 1): WML decks
 * (WmlDeckLoader), XHTML pages (PageJob), the HTTP rules under them, and the bundled help page.
 */
public class DirectTest {
    private static final String SITE = "http://site.example/";

    /** Runs action and waits until the selected tab shows another page and its fetch has ended. */
    private static Page after(Runnable action) throws Exception {
        PageCanvas tab = Phone.host().currentTab();
        Page old = tab.getCurrentItem();
        action.run();
        // Both conditions are needed: the tab can be idle before the action starts, and can show
        // the new page while its fetch still runs.
        Phone.waitFor("a new page", () -> Phone.idle(tab) && tab.getCurrentItem() != old);
        return tab.getCurrentItem();
    }

    /** Opens url as a link of the given kind (1 direct, 0 through the gateway, -1 typed). */
    private static Page open(String url, int kind) throws Exception {
        return after(() -> WebClient.browserScreen.navigateTo(url, null, kind));
    }

    /** The text of op i of the page, as "copy all" reads it; null for ops without text. */
    private static String text(Page page, int i) throws Exception {
        // readItemText is private to PageCanvas, so it is called through reflection.
        Method m = PageCanvas.class.getDeclaredMethod("readItemText", Page.class, int.class, int.class);
        m.setAccessible(true);
        return (String) m.invoke(Phone.host().currentTab(), page, i, 2);
    }

    /** The index of the first op whose text holds s. */
    private static int find(Page page, String s) throws Exception {
        for (int i = 0; i < page.itemCount; i++) {
            String t = text(page, i);
            if (t != null && t.indexOf(s) != -1) {
                return i;
            }
        }
        throw new AssertionError(s + " is not on " + page.name + ": " + Phone.text(page));
    }

    /** The colour a text op is drawn in (the first int of its record). */
    private static int color(Page page, int i) {
        // A type 4 record starts with one extra int, so its colour sits 4 bytes later. For
        // example, an op at offset 100 has its colour at 104 and its font index at 112.
        return AppUtils.readInt(page.pageBytes, page.itemOffsets[i] + (page.itemTypes[i] == 4 ? 4 : 0));
    }

    /** The font a text op is drawn in (the third int of its record indexes the page's fonts). */
    private static Font font(Page page, int i) {
        return (Font) page.fonts.elementAt(AppUtils.readInt(page.pageBytes, page.itemOffsets[i] + (page.itemTypes[i] == 4 ? 4 : 0) + 8));
    }

    /** Moves the focus with the down/up keys onto op i, then presses select. */
    private static void select(Page page, int i) throws Exception {
        PageCanvas tab = Phone.host().currentTab();
        // The 60-press cap makes an unreachable op fail on the assertion below instead of looping
        // for ever. Key 6 moves down and key 1 moves up.
        for (int n = 0; n < 60 && page.focusIndex != i; n++) {
            tab.handleKey(page.focusIndex < i ? 6 : 1);
        }
        assertEquals(i, page.focusIndex);
        tab.handleKey(8);
    }

    private static Page follow(Page page, int i) throws Exception {
        return after(() -> {
            try {
                select(page, i);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    /** Types s into the text field op i, through the TextBox the program shows. */
    private static void type(Page page, int i, String s) throws Exception {
        AppHost host = Phone.host();
        select(page, i);
        Phone.waitFor("the text box", () -> host.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) host.display.getCurrent();
        box.setString(s);
        // Closing the box with closeCommand hands its string to the field and returns to the
        // canvas.
        host.commandAction(host.closeCommand, box);
        Phone.waitFor("the page", () -> host.display.getCurrent() == host);
    }

    /** The text of the tab's page, "" while it cannot be read. */
    private static String phoneText(PageCanvas tab) {
        try {
            return Phone.text(tab.getCurrentItem());
        } catch (Exception e) {
            // The page may be swapped out while it is read. Returning "" lets a waitFor keep
            // polling instead of failing.
            return "";
        }
    }

    /** The dialog the tab shows over its page, or null. */
    private static Page popup(PageCanvas tab) throws Exception {
        // activeItem is private, and it only holds the dialog while dialogMode is 1.
        Field f = PageCanvas.class.getDeclaredField("activeItem");
        f.setAccessible(true);
        return tab.dialogMode == 1 ? (Page) f.get(tab) : null;
    }

    private static String savedStats() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PageFetcher.saveStats(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        StringBuffer s = new StringBuffer();
        // Each entry is read as a short count followed by a name and a byte of hits, giving
        // "name=hits ". The result is empty when no hits are held.
        for (int n = in.readShort(); n > 0; n--) {
            s.append(in.readUTF()).append('=').append(in.readByte()).append(' ');
        }
        return s.toString();
    }

    // ---- The jobs ----

    @Test
    public void opensAWmlDeckDirectly() throws Exception {
        // Kind -1 opens the address as if typed.
        Page deck = open(SITE + "deck.wml", -1);
        String text = Phone.text(deck);
        // A deck shows only its first card.
        assertTrue(text, text.contains("first card of a WML deck") && !text.contains("The second card"));
        assertEquals(1, deck.pageType);
        Object[] link = PageCanvas.readLink(deck, find(deck, "To the second card"));
        assertEquals(SITE + "deck.wml#second", link[0]);
        // Links of a deck point back into the deck with the card as the fragment.
        assertEquals("a deck loaded directly gives its links kind 1", Byte.valueOf((byte) 1), link[1]);
    }

    @Test
    public void opensAnXhtmlPageDirectly() throws Exception {
        Page page = open("ext:a:" + SITE + "page.xhtml", 0);
        assertEquals("XHTML test page", AppUtils.decodeUtf8(page.title));
        assertTrue(Phone.text(page).contains("an image, a style and a form"));
        // The image arrives after the page, so its width is read only once loadedCount reaches 1.
        Phone.waitFor("the image", () -> page.loadedCount == 1);
        assertEquals(48, page.itemWidth[page.imageItems[0]]);
        assertEquals(Byte.valueOf((byte) 1), PageCanvas.readLink(page, find(page, "The site index"))[1]);
        Page index = follow(page, find(page, "The site index"));
        assertEquals(SITE, index.name);
        assertEquals("a link of a direct page loads directly", 1, index.pageType);
        assertTrue(Phone.text(index).contains("Files of the local site"));
    }

    @Test
    public void helpShowsTheBundledPage() throws Exception {
        Page help = after(() -> WebClient.browserScreen.doAction((byte) 7));
        assertEquals("ext:lp:lp_help", help.name);
        String text = Phone.text(help);
        assertTrue(text, text.contains("7 : back") && text.contains("#+0 : enter address"));
    }

    // ---- WML ----

    @Test
    public void wmlCardLinkAndTimer() throws Exception {
        PageCanvas tab = Phone.host().currentTab();
        Page deck = open(SITE + "deck.wml", -1);
        // #second shows the second card only; its timer (2 s) goes back to #first
        select(deck, find(deck, "To the second card"));
        // A card change inside the deck is not waited on through after(), so the wait is on the
        // shown text.
        Phone.waitFor("the second card", () -> tab.getCurrentItem() != deck && phoneText(tab).contains("The second card"));
        Page second = tab.getCurrentItem();
        assertFalse(phoneText(tab).contains("first card of a WML deck"));
        Phone.waitFor("the timer", () -> Phone.idle(tab) && phoneText(tab).contains("first card of a WML deck"));
        // The timer's return to #first keeps the same Page object and the deck's address.
        assertSame(second, tab.getCurrentItem());
        assertEquals(SITE + "deck.wml", second.name);
    }

    @Test
    public void wmlFormsSendTheirVariables() throws Exception {
        AppHost host = Phone.host();
        Page deck = open(SITE + "deck.wml", -1);
        // The input op follows its label op, hence the +1.
        type(deck, find(deck, "Name:") + 1, "Ann Lee");
        select(deck, find(deck, "Colour:") + 1);
        Phone.waitFor("the options", () -> host.display.getCurrent() instanceof List);
        List options = (List) host.display.getCurrent();
        // Index 2 is the option the echo reports as "blue".
        options.setSelectedIndex(2, true);
        host.commandAction(host.closeCommand, options);
        Phone.waitFor("the page", () -> host.display.getCurrent() == host);
        // the anchor's <go method="post"> with postfields $(colour), $(name) and $(via), via set by <setvar>
        int send = deck.itemCount - 2;
        assertEquals(12, deck.itemTypes[send]);
        Page echo = follow(deck, send);
        String text = Phone.text(echo);
        assertTrue(text, text.contains("POST " + SITE + "echo") && text.contains("colour = blue")
                && text.contains("name = Ann Lee") && text.contains("via = anchor"));
        assertEquals(1, echo.pageType);
        // the <do> button's <go href="echo?name=$(name)&from=do">
        Page back = after(() -> host.doAction((byte) 12));
        // Going back (action 12) shows the same Page object again rather than a reload.
        assertSame(deck, back);
        echo = follow(deck, deck.itemCount - 1);
        // The space in the substituted $(name) is sent as %20.
        assertEquals(SITE + "echo?name=Ann%20Lee&from=do", echo.name);
        assertTrue(Phone.text(echo).contains("name = Ann Lee"));
    }

    @Test
    public void wmlEmphasisEndsWithItsElement() throws Exception {
        Page deck = open(SITE + "styles.wml", -1);
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, font(deck, find(deck, "stressed")).getStyle());
        // Bold goes on after the italic element closes, and "plain" has neither.
        assertEquals(Font.STYLE_BOLD, font(deck, find(deck, "again")).getStyle());
        assertEquals(Font.STYLE_PLAIN, font(deck, find(deck, "plain")).getStyle());
    }

    // ---- XHTML ----

    @Test
    public void xhtmlStylesAndForms() throws Exception {
        Page page = open("ext:a:" + SITE + "page.xhtml", 0);
        // .note { color: #a00000; background-color: #f0f0f0 } on a div; a style attribute's
        // background; the colour ends with its div
        int note = find(page, "styled by the class");
        int own = find(page, "its own style attribute");
        assertEquals(0xa00000, color(page, note));
        // Text with its own style attribute must not keep the class colour, since that colour ends
        // with its div.
        assertTrue(Integer.toHexString(color(page, own)), color(page, own) != 0xa00000);
        java.util.List<String> backgrounds = new java.util.ArrayList<String>();
        for (int i = 0; i < page.colorOverrides.size(); i++) {
            // Each override is {op index, background rgb}.
            int[] o = (int[]) page.colorOverrides.elementAt(i);
            backgrounds.add(o[0] + ":" + Integer.toHexString(o[1]));
        }
        assertTrue(backgrounds.toString(), backgrounds.contains(note + ":f0f0f0") && backgrounds.contains(own + ":ffe0a0")
                && backgrounds.contains(page.imageItems[0] + ":e0e8ff"));
        // the POST form sends every control and the clicked button; the GET form its query
        Page echo = follow(page, find(page, "Search:") - 1);
        String text = Phone.text(echo);
        assertTrue(text, text.contains("POST " + SITE + "echo") && text.contains("text = hello")
                && text.contains("agree = yes") && text.contains("comment = A few words") && text.contains("go = Send"));
        after(() -> WebClient.browserScreen.doAction((byte) 12));
        echo = follow(page, page.itemCount - 1);
        assertEquals(SITE + "echo?q=wml", echo.name);
        assertTrue(Phone.text(echo).contains("q = wml"));
    }

    /** The first direct request of a run (tab layout 0) is sent once when it goes through. */
    @Test
    public void firstDirectRequestIsSentOnce() throws Exception {
        Field lastConnect = PageFetcher.class.getDeclaredField("lastConnectTime");
        lastConnect.setAccessible(true);
        byte layout = RecordSettings.tabLayout;
        Page page = open("ext:a:" + SITE + "page.xhtml", 0);
        // Zeroing lastConnectTime makes the next request count as the first of the run. Tab layout
        // 0 is restored in finally, so other tests keep their own layout.
        lastConnect.setLong(null, 0L);
        RecordSettings.tabLayout = 0;
        try {
            assertEquals(SITE + "echo?q=wml", follow(page, page.itemCount - 1).name);
        } finally {
            RecordSettings.tabLayout = layout;
        }
    }

    @Test
    public void boldTextKeepsTheSizeOfItsHeading() throws Exception {
        Page page = open("ext:a:" + SITE + "bold.xhtml", 0);
        Font font = font(page, find(page, "and bold"));
        // Bold inside a heading keeps the heading's large size instead of falling back to the
        // default.
        assertEquals(Font.SIZE_LARGE, font.getSize());
        assertTrue(font.isBold());
    }

    // ---- HTTP ----

    @Test
    public void cookiesGoBackToTheSite() throws Exception {
        AppHost host = Phone.host();
        open("ext:a:" + SITE + "echo", 0);
        // The cookie is stored under the site's host and the request's path.
        String cookie = host.cookies.getCookieHeader("site.example", "/echo");
        assertTrue(cookie, cookie.startsWith("echoes="));
        Page echo = open("ext:a:" + SITE + "echo?again=1", 0);
        // The echo page lists the request headers, so the stored cookie must appear there.
        assertTrue(Phone.text(echo), Phone.text(echo).contains("Cookie: " + cookie));
    }

    @Test
    public void cookieJarDomainAndPathRules() {
        CookieJar jar = new CookieJar();
        Vector cookies = new Vector();
        cookies.addElement(CookieJar.parseSetCookie("a=1; Domain=.example.com; Path=/shop", "www.example.com"));
        cookies.addElement(CookieJar.parseSetCookie("b=2; Domain=other.org", "www.example.com"));
        cookies.addElement(CookieJar.parseSetCookie("c=3", "www.example.com"));
        // The port is dropped: lookups below use the bare host.
        jar.setHost("www.example.com:8080");
        jar.storeCookies(cookies);
        // Domain=.example.com matches any subdomain, but only under /shop.
        assertEquals("a=1", jar.getCookieHeader("m.example.com", "/shop/cart?x=1"));
        assertEquals("", jar.getCookieHeader("m.example.com", "/"));
        // badexample.com only ends in the same letters, so it does not match .example.com.
        assertEquals("", jar.getCookieHeader("badexample.com", "/shop"));
        String own = jar.getCookieHeader("www.example.com", "/");
        assertTrue(own, own.contains("b=2") && own.contains("c=3") && !own.contains("a=1"));
        cookies.removeAllElements();
        cookies.addElement(CookieJar.parseSetCookie("c=3; Max-Age=0", "www.example.com"));
        jar.storeCookies(cookies);
        // Max-Age=0 removes c.
        assertEquals("b=2", jar.getCookieHeader("www.example.com", "/"));
    }

    @Test
    public void redirectsAndErrors() throws Exception {
        Page page = open("ext:a:" + SITE + "redirect?to=" + SITE + "echo%3Ffrom%3Dredirect", 0);
        // The escaped %3F and %3D in the target are decoded into the new address.
        assertEquals(SITE + "echo?from=redirect", page.name);
        assertTrue(Phone.text(page).contains("from = redirect"));
        // a redirect without Location is asked of the gateway, whose page has links of kind 0
        page = open("ext:a:" + SITE + "redirect", 0);
        // pageType 0 marks a page that came through the gateway.
        assertEquals(0, page.pageType);
        assertTrue(Phone.text(page).contains("names no new address"));
        // 404: the generated WML error card with the code, the message and its links
        page = open("ext:a:" + SITE + "missing.wml", 0);
        String text = Phone.text(page);
        assertTrue(text, text.contains("404") && text.contains("Not Found"));
        assertEquals("ext:back", PageCanvas.readLink(page, find(page, WebClient.pageTexts[6]))[0]);
    }

    @Test
    public void contentTypesChooseTheReader() throws Exception {
        // every page of the site comes gzip-compressed (Accept-Encoding: gzip): read through ChunkInputStream
        Page page = open("ext:a:" + SITE + "xml.htm", 0);
        assertEquals(1, page.pageType);
        assertTrue(Phone.text(page).contains("starts with an XML declaration"));
        assertEquals(Byte.valueOf((byte) 1), PageCanvas.readLink(page, find(page, "This page again"))[1]);
        // text/html without "<?" is left to the gateway
        PageCanvas tab = Phone.host().currentTab();
        page = open("ext:a:" + SITE + "plain.htm", 0);
        assertEquals(0, page.pageType);
        assertTrue(Phone.text(page).contains("plain.htm"));
        // the stand-in gateway offers a file it does not convert for download: no, thanks
        Phone.waitFor("the download offer", () -> tab.dialogMode == 1);
        // Key -7 (the right soft key) declines the offer and closes the dialog.
        tab.handleKey(-7);
        assertEquals(0, tab.dialogMode);
    }

    @Test
    public void downloadDescriptorShowsItsInfo() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        host.navigateTo("ext:a:" + SITE + "app.dd", null, 0);
        Phone.waitFor("the descriptor", () -> {
            try {
                // popup throws checked exceptions; returning false keeps waiting.
                return popup(tab) != null && "ext:OMA".equals(popup(tab).name);
            } catch (Exception e) {
                return false;
            }
        });
        String text = Phone.text(popup(tab));
        assertTrue(text, text.contains("text/plain") && text.contains("Descriptor test file")
                && text.contains("The local site") && text.contains(SITE + "download.txt")
                && text.contains(SITE + "echo?installed=1"));
        tab.handleKey(-7);
        assertEquals(0, tab.dialogMode);
        // The fetch is waited out so it cannot run into the next test.
        Phone.waitFor("the fetch", () -> Phone.idle(tab));
    }

    @Test
    public void statisticsAreSentAndReset() throws Exception {
        // hits the program saved a day and more ago, as it restores them at start
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a count, host, hits, a short 0 and the time, here 2 × 86,400,000 ms =
        // 172,800,000 ms ago.
        out.writeShort(1);
        out.writeUTF("old.example");
        out.writeByte(3);
        out.writeShort(0);
        out.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        PageFetcher.loadStats(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(savedStats(), savedStats().contains("old.example=3"));
        // the next direct hit sends them (stats.example answers "sync: ok") and they are cleared
        open("ext:a:" + SITE + "xml.htm", 0);
        Phone.waitFor("the sync", () -> {
            try {
                return savedStats().length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // under 20 hits within the day they are only counted
        open("ext:a:" + SITE + "xml.htm", 0);
        // A hit that is only counted ends in nothing to wait on, so a short pause gives it time to
        // be stored.
        Thread.sleep(300);
        assertTrue(savedStats(), savedStats().startsWith("site.example="));
    }
}
