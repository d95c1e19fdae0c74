import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * The cookie store: cookies per host (or domain) and path, kept in memory
 * only. It takes the Set-Cookie headers of responses and gives the Cookie
 * header of requests.
 */
public final class CookieJar {
	/**
	 * Vector of Cookie per host or domain name.
	 */
	private Hashtable cookies = new Hashtable();

	/**
	 * Host that storeCookies files cookies without a domain under.
	 */
	private String host = null;

	/**
	 * Sets the host the next cookies are stored for.
	 */
	public final void setHost(String host) {
		this.host = hostName(host);
	}

	/**
	 * Stores the cookies, replacing those of the same name and path; expired
	 * cookies only remove the old ones.
	 */
	public final void storeCookies(Vector list) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < list.size(); i++) {
			Cookie cookie = (Cookie) list.elementAt(i);
			// Cookies with a Domain attribute are filed under that domain, the others under the
			// host set last.
			String key = (cookie.domain != null) ? cookie.domain : host;
			// The path is set even for a cookie dropped just below.
			if (cookie.path == null) {
				cookie.path = "/";
			}
			// With no domain and no host set there is no key, so the cookie is not stored.
			if (key == null) {
				continue;
			}
			Vector stored = (Vector) cookies.get(key);
			if (stored == null) {
				stored = new Vector();
				cookies.put(key, stored);
			}
			// The loop runs backwards so that removing an element does not skip the next one.
			for (int j = stored.size() - 1; j >= 0; j--) {
				Cookie old = (Cookie) stored.elementAt(j);
				// Stored paths are never null, because "/" is filled in above before any cookie is
				// added.
				if (old.name.equals(cookie.name) && old.path.equals(cookie.path)) {
					stored.removeElementAt(j);
				}
			}
			// The old cookie is removed first, so an expired cookie deletes it without replacing
			// it. A value of 0 marks a session cookie, which is kept.
			if (cookie.expires == 0L || cookie.expires > now) {
				stored.addElement(cookie);
			}
		}
	}

	/**
	 * Stores the cookies of the Set-Cookie headers of a response.
	 */
	public final void receiveCookies(String host, String path,
			HttpConnection connection) throws IOException {
		Vector list = new Vector();
		String value;
		// getHeaderField gives null past the last header, which ends the loop.
		for (int i = 0; (value = connection.getHeaderField(i)) != null; i++) {
			String key = connection.getHeaderFieldKey(i);
			// Header names are compared without regard to case.
			if (key != null && key.toLowerCase().equals("set-cookie")) {
				Cookie cookie = parseSetCookie(value, host);
				if (cookie != null) {
					if (cookie.path == null) {
						// the default path is the directory of the request path
						String dir = requestPath(path);
						// For example "/docs/page.html" gives "/docs", and "/page" gives "/".
						int end = dir.lastIndexOf('/');
						cookie.path = (end > 0) ? dir.substring(0, end) : "/";
					}
					list.addElement(cookie);
				}
			}
		}
		// The host is set only when there is something to store, and it stays set for later
		// storeCookies calls.
		if (list.size() > 0) {
			setHost(host);
			storeCookies(list);
		}
	}

	/**
	 * Sets the Cookie header of a request.
	 */
	public final void applyCookies(String host, String path,
			HttpConnection connection) throws IOException {
		String header = getCookieHeader(host, path);
		// When no cookie applies, no Cookie header is sent, rather than an empty one.
		if (header.length() > 0) {
			connection.setRequestProperty("Cookie", header);
		}
	}

	/**
	 * @return the Cookie header value for the host and path, "" if no cookie
	 *         applies
	 */
	public final String getCookieHeader(String host, String path) {
		StringBuffer header = new StringBuffer();
		// The host is normalised the same way as the keys, so the lookups compare like with like.
		String name = hostName(host);
		path = requestPath(path);
		long now = System.currentTimeMillis();
		Enumeration keys = cookies.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// A key matches the host itself or a domain it lies in, so "a.example.com" also gets
			// the cookies under "example.com".
			if (!domainMatches(name, key)) {
				continue;
			}
			Vector stored = (Vector) cookies.get(key);
			// The loop runs backwards because of the removal below, so each key's cookies are
			// listed newest first.
			for (int i = stored.size() - 1; i >= 0; i--) {
				Cookie cookie = (Cookie) stored.elementAt(i);
				// Cookies can expire after they were stored, so they are dropped here.
				if (cookie.expires != 0L && cookie.expires <= now) {
					stored.removeElementAt(i);
				} else if (path.startsWith(cookie.path)) {
					if (header.length() > 0) {
						header.append("; ");
					}
					header.append(cookie.name).append('=').append(cookie.value);
				}
			}
		}
		return header.toString();
	}

	/**
	 * Removes all cookies.
	 */
	public final void clear() {
		cookies.clear();
	}

	/**
	 * Parses a Set-Cookie header value. A Domain attribute is kept only if the
	 * host lies in that domain.
	 * @return the cookie, or null if the header names none
	 */
	public static Cookie parseSetCookie(String header, String host) {
		if (header == null) {
			return null;
		}
		Cookie cookie = null;
		int start = 0;
		int length = header.length();
		while (start < length) {
			int end = header.indexOf(';', start);
			if (end == -1) {
				end = length;
			}
			String part = header.substring(start, end);
			start = end + 1;
			int eq = part.indexOf('=');
			// A part without '=' gives the whole part as its name and "" as its value, so "Secure"
			// or "HttpOnly" reach the checks below and are ignored.
			String name = ((eq == -1) ? part : part.substring(0, eq)).trim();
			String value = (eq == -1) ? "" : part.substring(eq + 1).trim();
			if (cookie == null) {
				// A header like "=abc" has no cookie name, so the whole header gives null.
				if (name.length() == 0) {
					return null;
				}
				cookie = new Cookie();
				cookie.name = name;
				cookie.value = value;
				continue;
			}
			// Attribute names are matched without regard to case.
			name = name.toLowerCase();
			if (name.equals("domain")) {
				value = value.toLowerCase();
				// A leading dot is dropped: ".Example.com" becomes "example.com".
				if (value.startsWith(".")) {
					value = value.substring(1);
				}
				if (value.length() > 0 && domainMatches(hostName(host), value)) {
					cookie.domain = value;
				}
			} else if (name.equals("path")) {
				// A path not starting with '/' is ignored, so the default from receiveCookies
				// applies.
				if (value.startsWith("/")) {
					cookie.path = value;
				}
			} else if (name.equals("max-age")) {
				// A value Long.parseLong rejects leaves expires as it was.
				try {
					long seconds = Long.parseLong(value);
					// 1 is a time long past: the cookie is removed
					cookie.expires = (seconds <= 0) ? 1L
							: System.currentTimeMillis() + seconds * 1000L;
				} catch (Exception e) {
				}
			} else if (name.equals("expires") && cookie.expires == 0L) {
				// Expires is skipped once Max-Age has set a time, so Max-Age wins in either order.
				// A date that is not understood gives 0, a session cookie.
				cookie.expires = parseDate(value);
			}
		}
		return cookie;
	}

	/**
	 * Parses an HTTP date such as "Wed, 09-Jun-2021 10:18:14 GMT".
	 * @return the time in milliseconds, or 0 if the date is not understood
	 */
	private static long parseDate(String text) {
		String months = "janfebmaraprmayjunjulaugsepoctnovdec";
		int[] numbers = new int[5];
		int count = 0;
		int month = -1;
		int i = 0;
		int length = text.length();
		while (i < length) {
			char ch = text.charAt(i);
			// Only the first five numbers are kept; any further ones are ignored.
			if (ch >= '0' && ch <= '9') {
				int number = 0;
				while (i < length && (ch = text.charAt(i)) >= '0' && ch <= '9') {
					number = number * 10 + (ch - '0');
					i++;
				}
				if (count < numbers.length) {
					numbers[count++] = number;
				}
			} else if (Character.isUpperCase(ch) || Character.isLowerCase(ch)) {
				int s = i;
				while (i < length && (Character.isUpperCase(text.charAt(i))
						|| Character.isLowerCase(text.charAt(i)))) {
					i++;
				}
				int m;
				// m % 3 == 0 accepts only a match at the start of a month name, not one that spans
				// two names. "Wed, 09-Jun-2021 10:18:14 GMT" gives the numbers 9, 2021, 10, 18, 14
				// and month 5.
				if (i - s >= 3 && (m = months.indexOf(text.substring(s, s + 3).toLowerCase())) >= 0
						&& m % 3 == 0) {
					month = m / 3;
				}
			} else {
				i++;
			}
		}
		// day, year, hour, minute, second
		if (count < 5 || month < 0) {
			// With fewer than five numbers or no month name, the result is the same as having no
			// Expires.
			return 0L;
		}
		int year = numbers[1];
		// Two-digit years: 0-69 become 2000-2069 and 70-99 become 1970-1999, so 21 gives 2021 and
		// 95 gives 1995.
		if (year < 100) {
			year += (year < 70) ? 2000 : 1900;
		}
		// Every date is read as GMT, whatever zone word it carries.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, Calendar.JANUARY + month);
		calendar.set(Calendar.DAY_OF_MONTH, numbers[0]);
		calendar.set(Calendar.HOUR_OF_DAY, numbers[2]);
		calendar.set(Calendar.MINUTE, numbers[3]);
		calendar.set(Calendar.SECOND, numbers[4]);
		calendar.set(Calendar.MILLISECOND, 0);
		long time = calendar.getTime().getTime();
		// A time at or before the epoch is returned as 1, so 0 keeps meaning a session cookie. 1
		// is in the past, so such a cookie gets removed.
		return (time <= 0L) ? 1L : time;
	}

	/**
	 * @return the host name in lower case, without the port
	 */
	private static String hostName(String host) {
		if (host == null) {
			return null;
		}
		// For example "Example.com:8080" becomes "example.com".
		int colon = host.indexOf(':');
		if (colon != -1) {
			host = host.substring(0, colon);
		}
		return host.toLowerCase();
	}

	/**
	 * @return the path without the query
	 */
	private static String requestPath(String path) {
		if (path == null || path.length() == 0) {
			return "/";
		}
		int query = path.indexOf('?');
		return (query != -1) ? path.substring(0, query) : path;
	}

	/**
	 * @return true if the host is the domain or lies in it
	 */
	private static boolean domainMatches(String host, String domain) {
		// The '.' check keeps "badexample.com" from matching "example.com". The index is valid
		// because the host is longer than the domain here.
		return host != null && (host.equals(domain)
				|| (host.endsWith(domain) && host.charAt(host.length() - domain.length() - 1) == '.'));
	}
}
