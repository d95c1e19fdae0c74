import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

abstract class FileStore
{
	/** Values of AppHost.fileSystemType selecting the file implementation */
	private static final int PROFILE_PLAIN = 0;
	private static final int PROFILE_STREAMED = 1;
	private static final int PROFILE_MEMORY = 2;

	public FileStore(){}

	abstract boolean isClosed();

	abstract String[] listFiles();

	abstract boolean fileExists();

	abstract long fileSize();

	abstract InputStream openInputStream();

	abstract OutputStream openOutputStream();

	abstract OutputStream openOutputStream(long append);

	abstract void close();

	abstract void delete();

	abstract void create();

	abstract boolean isFolder();

	abstract boolean canRead();

	abstract boolean canWrite();

	abstract boolean isHidden();

	abstract long lastModified();

	abstract void rename(String newName);

	abstract String[] listRoots();

	abstract long directorySize();

	abstract long availableSize();

	/**
	 * Same as <code>resolveFileName(fileStorage, fileToCreate, true, false)</code>:
	 * fails with an "exist" exception if the file already exists.
	 * 
	 * @param fileStorage	the file parent directory
	 * @param fileToCreate	the test file name
	 * @return				a Resolved file name
	 */
	public static String resolveFileName(String fileStorage, String fileToCreate)
	{
		// Passing create=true and rename=false means an existing entry makes this throw rather
		// than return a new name.
		return resolveFileName(fileStorage, fileToCreate, true, false);
	}

	
	/**
	 * Resolve the conflict names of an existing file, if the fileToCreate already
	 * exist then a number isappended to the file name, ie. if the file "move.png" exist
	 * the a "move[1].png" will appear, if "move[1].png" exist too, the a "move[2].png"
	 * will appear.
	 * 
	 * @param fileStorage	the file parent directory
	 * @param fileToCreate	the test file name
	 * @param create		flag that say if must create the file under the new name that was found
	 * @param rename		flag that say if will rename the fileToCreate name if a conflicted exist;
	 * 						if not set, an "exist" exception is thrown for an existing file
	 * @return				a Resolved file name
	 */
	public static String resolveFileName(String fileStorage, String fileToCreate, boolean create, boolean rename)
	{
		// The loop ends once exist or fixed is set; failed probes keep it running with a generated
		// name, for at most four attempts.
		boolean exist = false;
		boolean fixed = false;
		int errorCount = 0;

		String result = fileToCreate;
		String nameProvider = fileToCreate;
		String parent = fileStorage;

		FileStore f = null;

		do{
			try{
				// check if the file already exist
				String nameToTest = parent + nameProvider;
				// An existing entry is detected through fileExists(), and the same test ends the
				// search for a free suffix below.
				f = openFile(nameToTest, Connector.READ_WRITE);

				if(f != null && f.fileExists())
				{
					if(rename)
					{
						// File exists, we create a new file name
						int count = 1;

						// Tries "[1]", "[2]" and so on, in order, until a probe reports no entry;
						// there is no upper bound on count.
						while(true)
						{
							f = null;
							result = insertSuffix(nameProvider, "[" + (count++) + "]");
							nameToTest = parent + result;
							f = openFile(nameToTest, Connector.READ_WRITE);
							if(!f.fileExists())
							{
								break;
							}
							f.close();
						}
						
						
						// Only the free name that was found is created, never the original
						// fileToCreate.
						if(create)
						{
							f.create();
						}
					}
					else
					{
						exist = true;
					}

				}
				fixed = true;
			}
			catch(Exception ex){
				// the name could not be tested, retry with a generated name
				errorCount++;
				fixed = false;

				// On the fourth failure fixed is set, so the loop exits with the name produced in
				// this pass.
				if(errorCount > 3){
					fixed = true;
				}

				// The first two failures replace the name with "name_unknow_file_[n]" plus the old
				// extension; the third and later ones use the branches below.
				if(errorCount < 3){
					nameProvider = createNameFromPath(nameProvider);
					result = nameProvider;
				}
				else{
					String unknownName = createUnknownFileName();

					String ext = extensionOf(nameProvider,'.');
					if(ext == null || ext.length() < 1)
					{
						nameProvider = unknownName;
					}
					else
					{
						String suffix  = "";
						// For ".jad" and ".jar" names the extension becomes an underscore suffix,
						// so "app.jar" becomes "app_jar"; any other name is replaced by a fresh
						// unknown name.
						if(ext.toLowerCase().equals(".jad") || ext.toLowerCase().equals(".jar"))
						{
							suffix = "_" + ext.substring(1,ext.length());
							int extIndex = nameProvider.indexOf(ext);
							nameProvider = nameProvider.substring(0,extIndex) + suffix;
						}
						else
						{
							nameProvider = unknownName;
						}
					}
					result = nameProvider;
				}

			}

			try{
				// Only handles that report no existing entry are closed here; a failed close drops
				// the reference.
				if(f != null && !f.isClosed()){
					f.close();
				}
			}catch(Exception exx){
				f = null;
			}
		}while(exist == false && fixed == false);

		if(exist)
		{
			throw sneakyThrow(new Exception("exist"));
		}

		return result;
	}

	/** Throws a checked exception without declaring it */
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	public final static String createUnknownFileName()
	{
		// The cast keeps only the low byte of the clock, -128..127, and the modulo maps it into
		// 0..254. For example -1 gives 254, 0 gives 0, and both 127 and -128 give 127, so names
		// repeat easily.
		byte now = (byte)System.currentTimeMillis();
		int stamp = (255 + (int)now) % 255;
		
		return "unknow_file_[" + stamp + ']'; 
	}

	public final static String createNameFromPath(String path)
	{
		// A path without a dot keeps its whole text as the extension, and a null path adds
		// "unknowed".
		return "name_" + createUnknownFileName() + extensionOf(path,'.');
	}

	/**
	 * Inserts the suffix before the last dot, so "move.png" with "[1]" gives "move[1].png"; a name
	 * without a dot just gets it appended.
	 */
	private static final String insertSuffix(String name, String suffix)
	{
		if(name.indexOf('.') == -1)
		{
			return name + suffix;
		}

		for(int i = name.length()-1; i >=0; i--)
		{
			if(name.charAt(i) == '.')
			{
				return name.substring(0, i) + suffix +  name.substring(i, name.length());		
			}
		}

		return name + suffix;
	}

	/**
	 * Creates the file implementation selected by AppHost.fileSystemType for the given path
	 *
	 * @param path the file path, or <code>null</code>
	 * @param mode the access mode passed to the implementation
	 * @return the file, or <code>null</code> for an unknown file system type
	 */
	public static FileStore openFile(String path, int mode)
	{
		final String FILE_CONN_PREFIX = "file://";

		String urlPath = path;
		if(urlPath != null)
		{
			if(AppHost.fileSystemType != PROFILE_STREAMED)
			{
				// 	prepend prefix
				urlPath = FILE_CONN_PREFIX + urlPath;
			}
			else
			{
				// double check that the leading '/' is there, if not use "file:///" not just "file://"
				if(!urlPath.startsWith("/"))
				{
					urlPath = "file:///" + urlPath;
				}
				else
				{
					urlPath = FILE_CONN_PREFIX + urlPath;
				}
			}
		}//end if(urlPath != null)

		FileStore ret = null;

		// A fileSystemType outside the three profiles leaves ret null, so callers must check the
		// result.
		switch(AppHost.fileSystemType)
		{
		case PROFILE_PLAIN:
			if(urlPath != null)
			{
				ret = new PlainFileHandle(urlPath,mode);
			}
			else
			{
				ret = new PlainFileHandle();
			}
			break;

		case PROFILE_STREAMED:
			if(urlPath != null)
			{
				ret = new StreamedFileHandle(urlPath, mode);
			}
			else
			{
				ret = new StreamedFileHandle();
			}
			break;

		case PROFILE_MEMORY:

			if(urlPath != null)
			{
				ret = new MemoryFileHandle(urlPath, mode);
			}
			else
			{
				ret = new MemoryFileHandle();
			}
			break;
		}//end switch(AppHost.fileSystemType)

		return ret;
	}//end public static FileStore openFile(String path, int mode)

	/**
	 * Copies the elements of an Enumeration into a String array.
	 * 
	 * @param e the enumeration, its elements must be Strings
	 * @return a String array with the elements of the Enumeration
	 */
	public static String[] toArray(Enumeration e)
	{
		Vector dst = new Vector();
		String[] array;
		while(e.hasMoreElements())
		{
			dst.addElement(e.nextElement());
		}
		array = new String[dst.size()];
		// copyInto fails with ArrayStoreException if any element is not a String.
		dst.copyInto(array);
		return array;
	}

	/**
	 * Get the extension of a file. The extension is a text flow arranged after the
	 * last occurrence of '.'.
	 *  
	 * @param validName a <code>String</code> that contains the name of the file
	 * @param delimiter not used, the last '.' is always taken
	 * @return	Return the extension of a file, or "unknowed" if a <code>null</code>
	 * 			<code>String</code> is passed.
	 */
	private static String extensionOf(String validName,char delimiter)
	{
		if(validName == null)
		{
			return "unknowed";
		}
		String ext = validName;
		int pos = 0;
		int extensionIndex = 0;
		// The dot must be past index 0, so a name like ".profile" is kept whole instead of being
		// split.
		if((extensionIndex = validName.lastIndexOf('.')) > 0 && extensionIndex < validName.length())
		{
			try{
				ext = validName.substring(extensionIndex, validName.length());
			}catch(Exception ex)
			{}
		}

		// pos ends up at the last character that is not an ASCII letter or digit; the leading dot
		// at index 0 never triggers the cut. For example ".png" stays ".png" and ".tar~1" becomes
		// ".tar".
		for(int i = 0; i < ext.length(); i++)
		{
			if((ext.charAt(i) >= '0' && ext.charAt(i) <= '9') ||
					(ext.charAt(i) >= 'A' && ext.charAt(i) <= 'Z') ||
					(ext.charAt(i) >= 'a' && ext.charAt(i) <= 'z'))
			{
			}
			else
			{
				pos = i;
			}
		}

		if(pos > 0)
		{
			ext = ext.substring(0, pos);
		}

		return ext;
	}
}
//-----------------------------------------------------------------------------
