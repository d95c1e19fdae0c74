/**
 * One HTTP cookie, as parsed from a Set-Cookie header by CookieJar.
 */
public final class Cookie {
	/**
	 * Taken from the first name=value pair of the header; never empty after parsing.
	 */
	public String name = null;

	/**
	 * Trimmed text after the first '='; empty when that pair has none.
	 */
	public String value = null;

	/**
	 * Domain the cookie was set for (lower case, without a leading dot), or
	 * null for the host that sent it.
	 */
	public String domain = null;

	/**
	 * Path prefix the cookie is sent for, or null for the default.
	 */
	public String path = null;

	/**
	 * Expiry time in milliseconds, or 0 for a cookie kept until the
	 * application exits.
	 */
	public long expires = 0L;
}
