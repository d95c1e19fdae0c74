/**
 * The FileStore for AppHost.fileSystemType 2: the same JSR-75 handle as PlainFileHandle, on
 * whatever file system the phone (or MicroEmulator's JSR-75 root folder) provides.
 */
public final class MemoryFileHandle extends PlainFileHandle
{
	/**
	 * This handle opens nothing and serves only listRoots().
	 */
	public MemoryFileHandle(){}

	public MemoryFileHandle(String url, int mode)
	{
		super(url, mode);
	}
}
