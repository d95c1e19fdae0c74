/*
 * Every method forwards to the one FileConnection opened by the constructor, and checked
 * exceptions are rethrown through sneakyThrow; enumerations from the platform become String arrays
 * through toArray. StreamedFileHandle and MemoryFileHandle reuse it unchanged.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The FileStore over a JSR-75 FileConnection. The handle made without a path opens nothing and
 * serves only listRoots(); isClosed() is true for it. IO errors reach the callers unchecked.
 */
public class PlainFileHandle extends FileStore
{
	/**
	 * Stays null for the no-path handle, so every method but isClosed and listRoots needs the
	 * constructor that takes a URL.
	 */
	private FileConnection connection = null;

	public PlainFileHandle(){}

	public PlainFileHandle(String url, int mode)
	{
		try{
			// mode is a Connector access mode; the connection opens even when the file does not
			// exist yet, so create() can follow.
			connection = (FileConnection) Connector.open(url, mode);
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	boolean isClosed()
	{
		// Also true once close() has run.
		return connection == null || !connection.isOpen();
	}

	String[] listFiles()
	{
		try{
			// Under JSR-75, folder names in this list end with '/'.
			return toArray(connection.list());
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	boolean fileExists()
	{
		return connection.exists();
	}

	long fileSize()
	{
		try{
			return connection.fileSize();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	InputStream openInputStream()
	{
		try{
			return connection.openInputStream();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	OutputStream openOutputStream()
	{
		try{
			return connection.openOutputStream();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	OutputStream openOutputStream(long append)
	{
		try{
			// append is the byte offset where writing starts, as for resuming a download.
			return connection.openOutputStream(append);
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	void close()
	{
		try{
			connection.close();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	void delete()
	{
		try{
			connection.delete();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	void create()
	{
		try{
			connection.create();
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	boolean isFolder()
	{
		return connection.isDirectory();
	}

	boolean canRead()
	{
		return connection.canRead();
	}

	boolean canWrite()
	{
		return connection.canWrite();
	}

	boolean isHidden()
	{
		return connection.isHidden();
	}

	long lastModified()
	{
		return connection.lastModified();
	}

	void rename(String newName)
	{
		try{
			// JSR-75 takes a bare name here, not a path.
			connection.rename(newName);
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	String[] listRoots()
	{
		// Reads the static registry and needs no open connection.
		return toArray(FileSystemRegistry.listRoots());
	}

	long directorySize()
	{
		try{
			// true counts hidden files too.
			return connection.directorySize(true);
		}catch(Exception ex){
			throw sneakyThrow(ex);
		}
	}

	long availableSize()
	{
		return connection.availableSize();
	}
}
