package com.norsavo.phoenixshop.sdk.api.config;

import java.util.List;
import java.util.Set;

/**
 * Represents a section of the configuration
 */
public interface ConfigurationSection
{
	/**
	 * @return The section at the given path
	 */
	ConfigurationSection getSection(String path);

	/**
	 * @param path The key
	 * @return <code>true</code> if the given child is a section of this
	 */
	boolean isSection(String path);

	/**
	 * Sets the value at the given attribute
	 */
	void set(String path, Object value);

	/**
	 * @return Gets the object at the given path
	 */
	Object get(String path);

	/**
	 * @return <code>true</code> if the value at the given path is null or
	 * there is no value at the given path.
	 */
	boolean isNull(String path);

	/**
	 * @return String value for that node
	 */
	String getString(String path);

	/**
	 * @return Boolean value for that node
	 */
	Boolean getBoolean(String path);

	/**
	 * @return Integer value for that node
	 */
	int getInt(String path);

	/**
	 * @return Double value for that node
	 */
	double getDouble(String path);

	/**
	 * @return String list for that node
	 */
	List<String> getStringList(String path);

	/**
	 * @return <code>true</code> if this configuration has a child at that path
	 */
	boolean contains(String path);

	/**
	 * @param deep Whether to iterate over sub-children
	 * @return The keys of this configuration (such as its childs names)
	 */
	Set<String> getKeys(boolean deep);
}
