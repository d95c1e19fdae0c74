/**
 * The request that loaded a page, kept with the page (Page.binding) so the page can be fetched
 * again: the full request when it is replayed, or only the page's current name as a plain request.
 */
public final class Binding {
    /** the requested URL */
    public String url = null;
    /** the page's current name, kept in step by Page.setName */
    public String name = null;
    /** the parent page's description, sent again with the request */
    public String description = null;
    public byte method = 0;
    /** form field names and values */
    public String[] formKeys = null;
    /**
     * Index i holds the value for formKeys[i], so both arrays keep the same length.
     */
    public String[] formValues = null;
    /** file field names and types */
    public String[] fileKeys = null;
    /**
     * Index i holds the type for fileKeys[i].
     */
    public String[] fileTypes = null;
    public String[] extras = null;
    public byte mode = 0;
}
