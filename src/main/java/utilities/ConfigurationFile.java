/*
 * Keeps no values in memory: every read and write loads the whole file anew, and a write stores
 * all loaded keys plus the changed one back. Instances on the same path therefore see each other's
 * changes. I/O failures are printed rather than thrown, so a failed read gives null and a failed
 * write is lost.
 */
package utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Configuration file that holds key=value pairs, as java.util.Properties reads and writes them.
 */
public class ConfigurationFile {
	/** the file holding the values */
	private File file;

	/**
	 * Creates the configuration file object for the given path; the file is created by the first write.
	 * @param path the path of the file
	 */
	public ConfigurationFile(String path) {
		file=new File(path);
	}

	/**
	 * Reads a value from the file.
	 * @param key the key of the value
	 * @return the value, or null when the key or the file is missing
	 */
	public String readValue(String key) {
		return load().getProperty(key);
	}

	/**
	 * Stores a value in the file at once; the other keys are kept.
	 * @param key the key of the value
	 * @param value the value
	 */
	public void writeValue(String key, String value) {
		Properties properties=load();
		properties.setProperty(key, value);
		try {
			FileOutputStream fos=new FileOutputStream(file);
			try {
				properties.store(fos, null);
			}
			finally {
				fos.close();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads all values of the file.
	 * @return the values, empty when the file is missing
	 */
	private Properties load() {
		Properties properties=new Properties();
		// A missing file gives an empty set, which makes readValue return null and lets the first
		// writeValue create the file.
		if(file.exists()) {
			try {
				FileInputStream fis=new FileInputStream(file);
				try {
					properties.load(fis);
				}
				finally {
					fis.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
