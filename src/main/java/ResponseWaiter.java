/**
 * Sends the request a PageFetcher has written, in a thread of its own so that
 * the fetcher can stop waiting after a timeout. The result is set only while
 * the fetcher still waits for this request (requestSeq unchanged): 1 when the
 * request went out, -4 when it failed.
 */
public final class ResponseWaiter extends Thread {
	private PageFetcher fetcher = null;

	/**
	 * The fetcher's requestSeq when this request was handed over.
	 */
	private short seq = (short) 0;

	public ResponseWaiter(PageFetcher fetcher) {
		this.fetcher = fetcher;
		this.seq = fetcher.requestSeq;
	}

	public final void run() {
		byte result;
		try {
			// closing the output stream sends the request and blocks until it is sent
			fetcher.outputStream.close();
			result = 1;
		} catch (Exception e) {
			// Any failure while sending, including a runtime exception, counts as -4.
			result = -4;
		}
		// A newer request changes requestSeq, so the late result of an abandoned request cannot
		// overwrite the result of the current one.
		if (seq == fetcher.requestSeq) {
			fetcher.requestResult = result;
		}
	}
}
