/**
 * Sends the hit statistics to the statistics server in the background, and
 * clears them once the server has taken them.
 */
public final class HitSaveThread extends Thread {
	public final void run() {
		// The statistics are cleared only after a successful sync, so a failed send keeps them.
		if (PageFetcher.syncStats()) {
			PageFetcher.resetStats();
		}
	}
}
