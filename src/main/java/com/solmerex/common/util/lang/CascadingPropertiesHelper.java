/*
 * Resolves string settings from a stack of classpath properties files, with JVM system properties
 * taking priority over every file and the caller's default used last. Each file loaded becomes a
 * new top layer whose defaults are the earlier layers, so later files win. Files can be added
 * after construction, and lookups see whatever has been loaded so far; the typed getters convert
 * the resolved string.
 */
package com.solmerex.common.util.lang;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CascadingPropertiesHelper {

	private Properties properties;
	public CascadingPropertiesHelper(String...classpathPropertiesFilenames) {
		properties = new Properties();
		// A null array loads nothing, so lookups rely only on system properties and defaults.
		if (classpathPropertiesFilenames != null) {
			for (String classpathPropertiesFilename : classpathPropertiesFilenames) {
				addClasspathProperties(classpathPropertiesFilename);
			}
		}
	}
	
	public void addClasspathProperties(String classpathPropertiesFilename) {
		if (classpathPropertiesFilename == null) {
			return;
		}
		ClassLoader classLoader = CascadingPropertiesHelper.class.getClassLoader();
		if (classLoader != null) {
			try (InputStream input = classLoader.getResourceAsStream(classpathPropertiesFilename)){
				// A resource not found on the classpath is skipped without error, and an
				// IOException while reading is swallowed.
				if (input != null) {
					// Later files take precedence, earlier ones become the defaults
					properties = new Properties(properties);
					properties.load(input);
				}
			}
			catch (IOException e) {
				// Do nothing
			}
		}
	}
	
	public String getProperty(String key) {
		return getProperty(key, null);
	}
	
	public String getProperty(String key, String defaultValue) {
		String propertiesFileValue = properties.getProperty(key);
		// Read on every call, so system properties set after construction are seen.
		String systemPropertyValue = System.getProperty(key);
		// System properties override values from the properties files
		String searchedValue = systemPropertyValue != null? systemPropertyValue
				: propertiesFileValue != null? propertiesFileValue
						: defaultValue;
		return searchedValue;
	}

	public Integer getPropertyAsInteger(String key) {
		return getPropertyAsInteger(key, null);
	}
	
	public Integer getPropertyAsInteger(String key, Integer defaultValue) {
		String searchedValue = getProperty(key);
		// The default applies only when the key is absent everywhere; a present non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		return searchedValue == null? defaultValue : Integer.valueOf(searchedValue);
	}

	public Boolean getPropertyAsBoolean(String key) {
		return getPropertyAsBoolean(key, null);
	}
	
	public Boolean getPropertyAsBoolean(String key, Boolean defaultValue) {
		String searchedValue = getProperty(key);
		// Any present value other than "true", ignoring case, gives false rather than the default.
		return searchedValue == null? defaultValue : Boolean.valueOf(searchedValue);
	}

}
