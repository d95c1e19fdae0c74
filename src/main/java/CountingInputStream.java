import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over another stream that counts the bytes read and skipped,
 * for the loading progress and for skipping to the end of a block; they are
 * added to the program's traffic figure too (AppHost.bookmarkCount).
 */
public final class CountingInputStream extends InputStream {
	/**
	 * The wrapped stream.
	 */
	public InputStream source = null;

	/**
	 * Number of bytes read or skipped so far.
	 */
	public int bytesRead = 0;

	public CountingInputStream(InputStream source) {
		this.source = source;
	}

	public final int read() throws IOException {
		int b = source.read();
		// -1 at end of stream is not counted.
		if (b >= 0) {
			bytesRead++;
			AppHost.bookmarkCount++;
		}
		return b;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		int n = source.read(b, off, len);
		// Neither -1 at end of stream nor a zero-length read changes the counts.
		if (n > 0) {
			bytesRead += n;
			AppHost.bookmarkCount += n;
		}
		return n;
	}

	public final long skip(long n) throws IOException {
		long skipped = source.skip(n);
		if (skipped > 0) {
			// The counters are ints, so the long skipped count is narrowed.
			bytesRead += (int) skipped;
			AppHost.bookmarkCount += (int) skipped;
		}
		return skipped;
	}

	public final int available() throws IOException {
		return source.available();
	}

	public final void close() throws IOException {
		source.close();
	}
}
