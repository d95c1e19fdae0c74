/**
 * The FileStore for AppHost.fileSystemType 1, where FileStore.openFile writes the URL as
 * "file:///" + path: the same JSR-75 handle as PlainFileHandle.
 */
public final class StreamedFileHandle extends PlainFileHandle
{
	public StreamedFileHandle(){}

	/**
	 * Opens the FileConnection for url in the given Connector mode.
	 */
	public StreamedFileHandle(String url, int mode)
	{
		super(url, mode);
	}
}
