/*
 * Wraps one properties file: the constructor loads it if present, getters and setters act only on
 * the in-memory copy, and save writes the whole copy back. Changes are lost unless save is called,
 * and two instances on the same file overwrite each other's saves.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import quararix.QuararixException;

/** A properties file, read when it exists; save() writes it, creating it when missing. */
public class PropertiesUtil {
	private final File file;

	private final Properties props = new Properties();

	public PropertiesUtil(String fileName) {
		this.file = new File(fileName);
		// A missing file leaves the set empty; I/O errors are wrapped as QuararixException with
		// UNKOWN_ERROR.
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
	}

	public Set<String> getKeys() {
		return props.stringPropertyNames();
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}

	public String getValue(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public void setValue(String key, String value) {
		props.setProperty(key, value);
	}

	public void deleteValue(String key) {
		props.remove(key);
	}

	public void save() {
		try {
			// Truncates and rewrites the file, so comments and the entry order of the original are
			// not kept.
			OutputStream out = new FileOutputStream(file);
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
