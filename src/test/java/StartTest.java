import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Start-up and page loading through the stand-in. */
public class StartTest {
    /**
     * Every test shares the one emulator that Phone starts per JVM, so each test must leave the
     * screens and caches as it found them.
     */
    @Test
    public void startsWithTheStartPageAfterAssignment() throws Exception {
        AppHost host = Phone.host();
        // Assignment is complete once the redirect URL is the gateway the assign server named.
        assertEquals(StubServer.GATEWAY, AppHost.redirectUrl);
        // The start-up data sync (cd_query, then cd_update) kept the gateway's entries in the record
        // writeCache writes: long time, short count, then name, version, int length and data each.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordSettings.loadCdDownloads()));
        // The cache time is skipped; each entry's version is skipped below.
        in.readLong();
        Set<String> names = new HashSet<String>();
        for (int n = in.readShort(); n > 0; n--) {
            names.add(in.readUTF());
            in.readUTF();
            in.skipBytes(in.readInt());
        }
        assertEquals(new HashSet<String>(Arrays.asList("sl_side_bar", "lp_navi", "lp_favor", "sl_start_search")), names);

        // The start page (the home key shows it again): its side bar's first entry, the navigation
        // page from the gateway, links the site's pages.
        PageCanvas tab = host.currentTab();
        host.doAction((byte) 1);
        Phone.waitFor("the start page", () -> "ext:startpage".equals(tab.getCurrentItem().name));
        assertEquals(0, tab.getCurrentItem().groupIndex);
        String text = Phone.text(tab.getResolvedItem());
        for (File f : new File("stubs/site").listFiles()) {
            // Dot files are not listed by the site; every other file must have a direct link.
            assertTrue(f.getName() + " in " + text, f.getName().startsWith(".") || text.contains(f.getName() + " (direct)"));
        }
        // Its second entry, the favourites page, shows the client's own bookmarks (show_model favor_admin).
        host.doAction((byte) 4);
        Phone.waitFor("the favourites", () -> tab.getCurrentItem().groupIndex == 1);
        assertTrue(tab.getResolvedItem().listener instanceof BookmarkMenu);
    }

    @Test
    public void keepsTheNavigationEntryWhenTheGatewayDropsItsPage() throws Exception {
        AppHost host = Phone.host();
        // The finally block restores the pages and navigation, since later tests use the same
        // running emulator.
        try {
            host.refreshPages(false);
            // A zero version from the gateway removes the entry, as the data sync does.
            host.setCacheValue("lp_navi", "0");
            host.buildNavigation(false);
            assertEquals("ext:lp:lp_navi", ((Object[]) host.createStartPage().groups.elementAt(0))[0]);
        } finally {
            host.refreshPages(false);
            host.buildNavigation(false);
        }
    }

    @Test
    public void opensATypedUrlThroughTheGatewayOrDirectly() throws Exception {
        AppHost host = Phone.host();
        PageCanvas tab = host.currentTab();
        // A typed address (mode -1): a WML address goes direct, any other through the gateway.
        host.navigateTo("http://site.example/page.xhtml", null, -1);
        Page page = Phone.loaded(tab, "http://site.example/page.xhtml");
        assertTrue(page.submitType != 0);
        assertTrue(Phone.text(page).contains("This page of the local site"));
        host.navigateTo("http://site.example/deck.wml", null, -1);
        Page deck = Phone.loaded(tab, "http://site.example/deck.wml");
        // The typed WML deck went direct and has submitType 0; the XHTML page came through the
        // gateway and has a non-zero value.
        assertEquals(0, deck.submitType);
        assertTrue(Phone.text(deck).contains("first card"));
    }
}
