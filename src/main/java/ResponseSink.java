/**
 * The fields of an OMA download descriptor or of a page: filled by
 * Config.handleValue while WmlDeckLoader reads the descriptor, and shown by
 * AppHost (the page info and the download dialog).
 */
public final class ResponseSink {
	/**
	 * URL the descriptor or page was loaded from.
	 */
	public String url = null;

	/**
	 * The object's type (OMA "type").
	 */
	public String type = null;

	/**
	 * The object's name (OMA "name").
	 */
	public String name = null;

	/**
	 * Size in bytes.
	 */
	public int size = 0;

	/**
	 * The vendor (OMA "vendor").
	 */
	public String vendor = null;

	/**
	 * The object URI (OMA "objectURI"), resolved against url.
	 */
	public String objectUri = null;

	/**
	 * The install-notify URI.
	 */
	public String installNotifyUri = null;

	/**
	 * Resolved address of the object to download; empty when the descriptor
	 * names none.
	 */
	public String downloadUrl = null;

	/**
	 * Resolved address of the object, handed to the download dialog.
	 */
	public String entryUrl = null;

	/**
	 * Address of the descriptor itself, the referer of the download.
	 */
	public String referer = null;
}
