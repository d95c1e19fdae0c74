import java.util.Hashtable;

/**
 * A WML event or timer of the card being read (onevent, ontimer, onenterforward,
 * onenterbackward): WmlDeckLoader collects them into Page.entries, and PageLoader.applyRefresh
 * runs them once the deck is laid out.
 */
public final class Event {
    /** The event type, e.g. "ontimer" or "onenterforward". */
    public String name = null;

    /** Index of the action entry (a Choice in Page.controls) the event runs, -1 for none. */
    public int targetIndex = -1;

    /** 1 when the event holds a refresh task, so its setvars apply. */
    public int refresh = 0;

    /** The setvar name/value pairs of a refresh task. */
    public Hashtable variables = null;

    /**
     * targetIndex stays -1 and refresh stays 0 until the loader sets them.
     */
    public Event(String name) {
        this.name = name;
    }
}
