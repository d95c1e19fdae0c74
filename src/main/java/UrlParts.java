/**
 * The host and path of an HTTP URL. The fragment is dropped; the path keeps the
 * query and always starts with '/'.
 */
public final class UrlParts {
	/**
	 * Host, with the port if the URL names one.
	 */
	public String host = null;

	/**
	 * Path and query.
	 */
	public String path = null;

	public UrlParts(String url) {
		this(url, false);
	}

	/**
	 * @param proxyForm true to give the host an explicit port (80 if the URL
	 *        names none), the form proxies expect
	 */
	public UrlParts(String url, boolean proxyForm) {
		int start = url.indexOf("://");
		start = (start == -1) ? 0 : start + 3;
		int end = url.indexOf('#', start);
		if (end == -1) {
			end = url.length();
		}
		int slash = start;
		while (slash < end && url.charAt(slash) != '/' && url.charAt(slash) != '?') {
			slash++;
		}
		host = url.substring(start, slash);
		path = url.substring(slash, end);
		if (!path.startsWith("/")) {
			path = new StringBuffer().append('/').append(path).toString();
		}
		// "h" becomes "h:80", while "h:8080" keeps its own port.
		if (proxyForm && host.indexOf(':') == -1) {
			host = new StringBuffer().append(host).append(":80").toString();
		}
	}

	/**
	 * @return the full http:// URL of the given parts
	 */
	public static String build(UrlParts parts) {
		return new StringBuffer().append("http://").append(parts.host)
				.append(parts.path).toString();
	}
}
