import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and page loading through the stand-in. */
public class StartTest {
    @Test
    public void startsWithTheStartPageAfterAssignment() throws Exception {
        AppHost host = Phone.host();
        assertEquals(StubServer.GATEWAY, AppHost.redirectUrl);
    }

    @Test
    public void opensAWmlDeckDirectly() throws Exception {
        Page page = Phone.open("http://site.example/deck.wml");
        String text = Phone.text(page);
        assertTrue(text, text.contains("first card"));
    }
}
