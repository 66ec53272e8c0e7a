package utilities;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter used to get only directories from a list of files.
 */
public class DirectoryFilter implements FilenameFilter { 
	/**
	 * Tests if a file is a directory.
	 * @param dir the directory
	 * @param file the name of the file
	 * @return if the file is a directory
	 */
	public boolean accept(File dir, String file) { 
		// The name is resolved against dir; only entries that are directories there are accepted.
		if (new File(dir, file).isDirectory()) { 
			return true;
		} 
		else { 
			return false;
		}
	}
}
