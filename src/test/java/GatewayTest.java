import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Pages and commands through the gateway: what the client sends, and how it reads the replies. */
public class GatewayTest {
    /** Waits for the tab to show another page than old, its fetch ended. */
    private static Page next(PageCanvas tab, Page old) throws Exception {
        // Phone.idle makes sure the fetch has ended, and the != old check makes sure another page
        // has come in.
        Phone.waitFor("the next page", () -> Phone.idle(tab) && tab.getCurrentItem() != null && tab.getCurrentItem() != old);
        return tab.getCurrentItem();
    }

    /** Moves the focus down with the DOWN key to op i of the page, and presses the select key. */
    private static Page fire(PageCanvas tab, Page page, int i) throws Exception {
        AppHost host = Phone.host();
        // Only DOWN is pressed, so op i must lie below the current focus. After 40 presses the
        // assertion reports where the focus stopped.
        for (int n = 0; n < 40 && page.focusIndex != i; n++) {
            press(host, host.getKeyCode(Canvas.DOWN));
        }
        // The message names the focused page, the shown screen, and whether this tab is still
        // current, so a missed focus can be traced.
        assertEquals("focus on " + tab.getFocusedItem().name + " shown " + host.display.getCurrent() + " tab " + (host.currentTab() == tab), i, page.focusIndex);
        press(host, host.getKeyCode(Canvas.FIRE));
        return next(tab, page);
    }

    /** The first op of the page of type/subtype (subtype -2: any). */
    private static int op(Page page, int type, int subtype) {
        // Returns the first match in item order, or -1 if there is none.
        for (int i = 0; i < page.itemCount; i++) {
            if (page.itemTypes[i] == type && (subtype == -2 || page.itemSubtypes[i] == subtype)) {
                return i;
            }
        }
        return -1;
    }

    /** The link op whose address is url. */
    private static int link(Page page, String url) {
        for (int i = 0; i < page.itemCount; i++) {
            // readLink gives null for items that are not links. Element 0 is the address and
            // element 1 the kind.
            Object[] target = PageCanvas.readLink(page, i);
            if (target != null && url.equals(target[0])) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the phone's key (a keyCode of MicroEmulator's default device). */
    private static void press(AppHost host, int keyCode) throws Exception {
        // keyPressed is declared on RotatableCanvas and is not public, so it is reached by
        // reflection and invoked on the host, a subclass of it.
        java.lang.reflect.Method m = RotatableCanvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(host, keyCode);
    }

    private static Object field(AppHost host, String name) throws Exception {
        // Private commands of AppHost, such as formOkCommand and backCommand2, are read by name.
        java.lang.reflect.Field f = AppHost.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(host);
    }

    @Test
    public void opensAPageThroughTheGatewayFollowsItsLinkAndSendsItsForm() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page page = Phone.open("http://site.example/page.xhtml");
        // Its tag stream is over the stand-in's 512 bytes: it came compressed (20001).
        assertEquals(20001, page.submitType);
        assertEquals("XHTML test page", new String(page.title, "UTF-8"));
        String text = Phone.text(page);
        assertTrue(text, text.startsWith("XHTML test pageThis page of the local site has text"));
        int deck = link(page, "http://site.example/deck.wml");
        int download = link(page, "http://site.example/download.txt");
        int index = link(page, "http://site.example/");
        assertTrue(deck != -1 && download != -1 && index != -1);
        // <br/> between the links: each link on a line of its own.
        assertTrue(page.itemLines[deck] < page.itemLines[download] && page.itemLines[download] < page.itemLines[index]);
        // The image came in a code 2 block after the page block.
        byte[] logo = Files.readAllBytes(new File("stubs/site/logo.png").toPath());
        assertArrayEquals(logo, tab.readBytes(page, op(page, 6, -2)));
        // text, select, checkbox, textarea, submit
        for (int subtype : new int[] { 0, 14, 2, 18, 4 }) {
            // Type 12 marks form controls, and the subtype tells them apart.
            assertTrue("field " + subtype, op(page, 12, subtype) != -1);
        }

        Page site = fire(tab, page, index);
        assertEquals("http://site.example/", site.name);
        assertTrue(Phone.text(site).contains("page.xhtml"));

        // Following the link left the page, so it is opened again before the form is sent.
        page = Phone.open("http://site.example/page.xhtml");
        Page echo = fire(tab, page, op(page, 12, 4));
        text = Phone.text(echo);
        assertTrue(text, text.contains("POST http://site.example/echo"));
        // The form is sent with its initial values.
        assertTrue(text, text.contains("text = hello") && text.contains("size = m") && text.contains("agree = yes"));
    }

    @Test
    public void showsTheCardOfAWmlDeckThatTheAddressNames() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page deck = Phone.open("http://site.example/deck.wml");
        // A WML page, over the stand-in's 512 bytes so compressed (20004): its links may go direct (kind 1).
        assertEquals(20004, deck.submitType);
        String text = Phone.text(deck);
        assertTrue(text, text.startsWith("Deck: first cardThis is the first card") && text.contains("The second card"));
        assertEquals((byte) 1, PageCanvas.readLink(deck, link(deck, "#second"))[1]);
        // The card posts: its controls make a form, its anchor the button.
        text = Phone.text(fire(tab, deck, op(deck, 12, 4)));
        assertTrue(text, text.contains("POST http://site.example/echo") && text.contains("colour = red"));

        // The fragment makes the tab show only that card of the deck.
        host.navigateTo("http://site.example/deck.wml#second", null, 0);
        timerStarted(tab, "http://site.example/deck.wml#second");
        Page second = tab.getCurrentItem();
        text = tab.getVisibleText(second);
        assertTrue(text, text.contains("The second card") && !text.contains("first card of a WML deck"));
        // Its timer, a sleep_and_jump meta command: seconds|address.
        String timer = (String) second.group.elementAt(0);
        assertTrue(timer, timer.endsWith("|http://site.example/deck.wml#first"));
        // When the timer fires, it loads the first card.
        Page first = Phone.loaded(tab, "http://site.example/deck.wml#first");

        // The deck came whole, each card under its anchor: the card link scrolls to the second card.
        first.focusIndex = (short) link(first, "#second");
        press(host, host.getKeyCode(Canvas.FIRE));
        // Same page, scrolled: drawOffset becomes the offset stored for the anchor "second".
        Phone.waitFor("the second card", () -> Integer.valueOf(first.drawOffset).equals(first.anchors.get("second")));
        assertTrue(tab.getVisibleText(first).contains("Deck: second card"));
        assertSame(first, tab.getCurrentItem());
    }

    @Test
    public void runsTheTimerOfAPageOnceItIsShown() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        host.navigateTo("http://site.example/timer.wml", null, 0);
        // Once shown, the card's timer (a sleep_and_jump meta command) goes on to the XHTML page.
        timerStarted(tab, "http://site.example/timer.wml");
        Phone.loaded(tab, "http://site.example/page.xhtml");
    }

    /** Waits until the tab shows the page named url, loaded, with its timer waiting in a fetch of its own. */
    private static void timerStarted(PageCanvas tab, String url) throws InterruptedException {
        // The timer waits as a fetch whose url starts with "t:slp:", so this checks that the timer
        // has been armed, not just that the page is shown.
        Phone.waitFor(url + " and its timer", () -> url.equals(tab.getCurrentItem().name)
                && tab.fetcher != null && tab.fetcher.url != null && tab.fetcher.url.startsWith("t:slp:"));
    }

    @Test
    public void searchesFromTheStartPage() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        host.doAction((byte) 1);
        Phone.waitFor("the start page", () -> "ext:startpage".equals(tab.getCurrentItem().name));
        Page start = tab.getCurrentItem();
        Page navigation = tab.getResolvedItem();
        // The keyword box (show_model search_box) opens the search form.
        for (int i = 0; i < navigation.itemCount; i++) {
            // No break, so if there are several, the last keyword box wins.
            if (navigation.itemTypes[i] == 12 && navigation.itemSubtypes[i] == -120) {
                navigation.focusIndex = (short) i;
            }
        }
        press(host, host.getKeyCode(Canvas.FIRE));
        Phone.waitFor("the search form", () -> host.display.getCurrent() instanceof Form);
        Form form = (Form) host.display.getCurrent();
        // The engines came with the data sync (sl_start_search), each with its icon.
        ChoiceGroup engines = (ChoiceGroup) form.get(1);
        assertEquals(2, engines.size());
        assertEquals("Local site", engines.getString(0));
        assertNotNull(engines.getImage(0));
        ((TextField) form.get(0)).setString("deck");
        engines.setSelectedIndex(0, true);
        // The OK command is private, so it is fetched by name and handed to commandAction as if it
        // had been pressed.
        host.commandAction((Command) field(host, "formOkCommand"), form);
        Page found = next(tab, start);
        // The search goes out as a command url that carries the keyword.
        assertEquals("http://command/command=startpage_search?keyword=deck", found.name);
        String text = Phone.text(found);
        // Only entries that match "deck" come back.
        assertTrue(text, text.contains("deck.wml") && !text.contains("logo.png"));
    }

    @Test
    public void checksForAnUpdate() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page old = tab.getCurrentItem();
        host.doAction((byte) 54);
        Page page = next(tab, old);
        assertEquals("http://command/command=client_update", page.name);
        // update_msg and update_desc, each after its label.
        String text = Phone.text(page);
        assertTrue(text, text.contains(WebClient.updateLabels[1] + "6.2.0.24 is the newest version the stand-in knows."));
        assertTrue(text, text.contains(WebClient.updateLabels[2]));
    }

    @Test
    public void checksTheNetwork() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page old = tab.getCurrentItem();
        host.doAction((byte) 39);
        Phone.waitFor("the network test screen", () -> host.display.getCurrent() instanceof SplashCanvas);
        // Assignment only, then the start page through the gateway, shown in the side bar (show_site_bar).
        Page start = next(tab, old);
        Phone.waitFor("the start page", () -> Phone.idle(tab) && tab.getResolvedItem() != null
                && "http://command/command=startpage".equals(tab.getResolvedItem().name));
        assertEquals("ext:startpage", tab.getCurrentItem().name);
        // The network test leaves the client assigned to the default gateway.
        assertEquals(StubServer.GATEWAY, AppHost.redirectUrl);
        assertTrue(Phone.text(tab.getResolvedItem()).contains("page.xhtml"));
        Phone.waitFor("the browser", () -> host.display.getCurrent() == host);
        // The result: a message (miscTexts[6]: assigned; [7] would tell of a failure), closed by the right soft key.
        java.lang.reflect.Field dialog = PageCanvas.class.getDeclaredField("activeItem");
        dialog.setAccessible(true);
        Phone.waitFor("the result", () -> Phone.idle(tab));
        String text = Phone.text((Page) dialog.get(tab));
        assertTrue(text, text.contains(WebClient.miscLabels[6]));
        // dialogMode is 1 while the message shows. Key -7 (the right soft key) closes it and sets
        // it back to 0.
        assertEquals(1, tab.dialogMode);
        press(host, -7);
        assertEquals(0, tab.dialogMode);
    }

    @Test
    public void zoomsAnImageThatComesInASecondRound() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page page = Phone.open("http://site.example/page.xhtml");
        page.focusIndex = (short) op(page, 6, -2);
        host.doAction((byte) 36);
        Phone.waitFor("the zoom list", () -> host.display.getCurrent() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List zoom = (javax.microedition.lcdui.List) host.display.getCurrent();
        // Index 2 of the zoom list is picked and confirmed through backCommand2. The result
        // checked below is 240×160.
        zoom.setSelectedIndex(2, true);
        host.commandAction((Command) field(host, "backCommand2"), zoom);
        Page zoomed = next(tab, page);
        // The reply is over the stand-in's 1 KB: the image came in the next round (remain 1, reqid).
        assertEquals(-9, zoomed.submitType);
        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(tab.readBytes(zoomed, op(zoomed, 6, -2))));
        assertEquals(240, image.getWidth());
        assertEquals(160, image.getHeight());
    }

    @Test
    public void savesALinkToTheNetDisk() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        Page page = Phone.open("http://site.example/page.xhtml");
        page.focusIndex = (short) link(page, "http://site.example/download.txt");
        // Action 48 saves the focused link. The reply names the link and the page it came from.
        host.doAction((byte) 48);
        String text = Phone.text(next(tab, page));
        assertTrue(text, text.contains("http://site.example/download.txt (from http://site.example/page.xhtml)"));
    }

    @Test
    public void followsRedirectReassignmentAndCookiesOfTheGateway() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        try {
            // The gateway's host on an old port answers "redirect": the request goes again to the new one.
            AppHost.redirectUrl = "gateway.example:8080";
            String first = Phone.text(Phone.open("http://site.example/echo?n=1"));
            assertEquals(StubServer.GATEWAY, AppHost.redirectUrl);
            // A retired gateway answers, with "reassing: true": the next request is assigned anew.
            AppHost.redirectUrl = "gateway-old.example:8085";
            String second = Phone.text(Phone.open("http://site.example/echo?n=2"));
            assertTrue(second, second.contains("n = 2"));
            assertEquals("gateway-old.example:8085", AppHost.redirectUrl);
            Phone.open("http://site.example/echo?n=3");
            assertEquals(StubServer.GATEWAY, AppHost.redirectUrl);
            // The site's cookie came as the "cookie" header and went back with the next request (field 70).
            List<Integer> counts = new ArrayList<Integer>();
            for (String text : new String[] { first, second }) {
                int at = text.indexOf("Cookie: ");
                // Takes the number after "echoes=", or 0 for "none". For example, "Cookie:
                // echoes=3" gives 3.
                counts.add(text.startsWith("none", at + 8) ? 0 : Integer.parseInt(text.substring(at + 8).replaceAll("^echoes=(\\d+).*$", "$1")));
            }
            // The second request carried one more than the first, so the cookie went back with it.
            assertEquals(counts.get(0) + 1, (int) counts.get(1));
        } finally {
            // Restore the gateway even on failure, so that later tests reach the default one.
            AppHost.redirectUrl = StubServer.GATEWAY;
        }
    }

    @Test
    public void laysOutAPageAgainForASmallerReply() throws Exception {
        Phone.host();
        Page page = new Page();
        TypesetEngine engine = TypesetEngine.create(page);
        engine.initPage(4096, 0);
        engine.newLine();
        // Starting the page again at 512 drops the line begun under 4096, so the text alone makes
        // the one item.
        engine.initPage(512, 0);
        engine.appendText(AppUtils.toUtf8Bytes("text"));
        assertEquals(1, page.itemCount);
    }
}
