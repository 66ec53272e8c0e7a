package utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * FilenameFilter used to get only filenames that end with a certain extension.
 */
public class FileFilter implements FilenameFilter { 
	/** Pattern of file extensions. */
	String pattern;

	/**
	 * Creates a filter with the specified file pattern
	 */
	public FileFilter(String fileExtensionPattern) { 
		pattern = fileExtensionPattern;
	}
   
	/**
	 * Tests if the name of the file ends with one of the extensions of the pattern.
	 * @param dir the directory
	 * @param filename the fileName
	 * @return if the name of the file ends with one of the extensions
	 */
	public boolean accept(File dir, String filename) { 
		// Directories are rejected even when their name ends with a listed extension.
		if (new File(dir, filename).isDirectory()) {
			return false;
		}

		// Extensions are separated by whitespace and matched case-sensitively, e.g. "xml TN"
		// accepts "a.xml" and "b.TN".
		StringTokenizer tokenizer=new StringTokenizer(pattern);
		int size=tokenizer.countTokens();
		for(int i=0;i<size;i++) {
			String ending="."+tokenizer.nextToken();
			if(filename.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}
}
