/**
 * One download of the download manager (Config): where it comes from, where it goes and how far
 * it got. PageFetcher's downloadRange fills the progress fields while the file is fetched, and
 * the list of these records is stored as "ext:dws" (Config.storeHistory).
 */
public final class DownloadInfo {
    /** Address of the file */
    public String url = null;
    /** Cookie header sent with each range request; empty or null when none */
    public String cookie = null;
    /** Folder the file is written to, ending in '/' */
    public String dir = null;
    /** File name inside dir */
    public String name = null;
    /** Name the file had before a Content-Disposition name was applied */
    public String previousName = null;
    /** 0 running, 1 stopped, 2 finished, 3 failed */
    public byte status = 1;
    /** Bit 1: the server resumed a range (206); bit 2: take the name from Content-Disposition */
    public byte flags = 0;
    /** Bytes already in the file, and where the next range starts */
    public int startOffset = 0;
    /** Size of the whole file; 0 or less while unknown */
    public int totalSize = 0;
    /** Time (ms) the current run started writing, 0 while not writing */
    public long runStartTime = 0L;
    /** Bytes written in the current run, for the speed shown */
    public int bytesThisRun = 0;
    /** The open file while a run is going */
    public FileStore store = null;
    /** The fetcher of the current run */
    public PageFetcher fetcher = null;
}
