/*
 * A process-wide name/value store held in a static list of GlobalDataObject entries. Every method
 * is static, so the singleton from getInstance carries no state of its own. Names are matched
 * case-insensitively by a linear scan. putObject updates the first match or appends a new entry,
 * so each name normally appears once. Typed setters box primitives and typed getters cast back, so
 * reading a name stored as another type throws ClassCastException, and a missing name makes the
 * primitive getters throw NullPointerException.
 */
package com.belmevik.swingftpuploader.memory;

import java.util.ArrayList;

public class GlobalDataKeeper {
	private static GlobalDataKeeper globalDataKeeper;
	private static ArrayList<GlobalDataObject> globalList;

	private GlobalDataKeeper() {
		;
	}

	static {
		// Runs at class load, so the list already exists before any static method can be called.
		globalDataKeeper = new GlobalDataKeeper();
		globalList = new ArrayList<GlobalDataObject>();
	}

	public static GlobalDataKeeper getInstance() {
		return globalDataKeeper;
	}

	/**
	 * Lowercases both sides and returns the first entry that matches, or null when there is none.
	 * An entry whose name is null would throw here.
	 */
	private static GlobalDataObject find(String name) throws NullPointerException {

		GlobalDataObject gdo = null;
		String target = null;

		if (name == null) {
			throw new NullPointerException("Name is NULL (find)");
		}

		if (globalList == null) {
			throw new NullPointerException("Internal error.  globalList is NULL (find)");
		}

		int n = globalList.size();
		if (n < 1) {
			return gdo;
		}

		int i = 0;
		target = name.toLowerCase();
		for (i = 0; i < n; i++) {
			gdo = globalList.get(i);
			if (gdo.getName().toLowerCase().equals(target)) {
				return gdo;
			}
		}

		return null;
	}

	public static int size() {
		return globalList.size();
	}

	/**
	 * Identical checks to getGlobalData, but typed as Object. The bounds are tested first so the
	 * exception message carries the bad index.
	 */
	public static Object get(int index) throws IndexOutOfBoundsException, NullPointerException {

		GlobalDataObject gdo = null;
		String indexStr = null;

		if (globalList == null) {
			throw new NullPointerException("Internal error.  globalList is NULL (get)");
		}

		if (index < 0) {
			indexStr = new Integer(index).toString();
			throw new IndexOutOfBoundsException("The index is negative in call to get - " + indexStr);
		}

		if (index >= globalList.size()) {
			indexStr = new Integer(index).toString();
			throw new IndexOutOfBoundsException("The index is too large in call to get - " + indexStr);
		}

		gdo = globalList.get(index);

		return gdo;
	}

	public static GlobalDataObject getGlobalData(int index) throws IndexOutOfBoundsException, NullPointerException {

		GlobalDataObject gdo = null;
		String indexStr = null;

		if (globalList == null) {
			throw new NullPointerException("Internal error.  globalList is NULL (get)");
		}

		if (index < 0) {
			indexStr = new Integer(index).toString();
			throw new IndexOutOfBoundsException("The index is negative in call to get - " + indexStr);
		}

		if (index >= globalList.size()) {
			indexStr = new Integer(index).toString();
			throw new IndexOutOfBoundsException("The index is too large in call to get - " + indexStr);
		}

		gdo = globalList.get(index);

		return gdo;
	}

	public static void putObject(String name, Object value) throws NullPointerException {

		GlobalDataObject gdo = null;

		if (name == null) {
			throw new NullPointerException("Name is NULL (put)");
		}

		// An existing entry keeps its original spelling, e.g. putting "Host" after "host" only
		// replaces the value.
		gdo = find(name);
		if (gdo == null) {
			gdo = new GlobalDataObject(name, value);
			globalList.add(gdo);
		} else {
			gdo.setValue(value);
		}

	}

	public static Object getObject(String name) throws NullPointerException {

		GlobalDataObject gdo = null;

		if (name == null) {
			throw new NullPointerException("Name is NULL (get)");
		}

		gdo = find(name);
		if (gdo == null) {
			return null;
		}

		return gdo.getValue();
	}

	/**
	 * Returns -1 for an empty list but 0 when the list has entries and none match. Otherwise it
	 * returns the number removed.
	 */
	public static int remove(String name) throws NullPointerException {

		GlobalDataObject gdo = null;
		String target = null;

		if (name == null) {
			throw new NullPointerException("Name is NULL (get)");
		}

		if (globalList == null) {
			throw new NullPointerException("Internal error.  globalList is NULL (remove)");
		}

		int n = globalList.size();
		if (n < 1) {
			return -1; // The list is empty, nothing to remove.
		}

		int i = 0;
		target = name.toLowerCase();

		int nDeleted = 0;
		// Walks backward so removing index i does not shift entries that are still to be visited.
		for (i = n - 1; i >= 0; i--) {
			gdo = globalList.get(i);
			if (gdo.getName().toLowerCase().equals(target)) {
				globalList.remove(i);
				nDeleted++;
			}
		}

		return nDeleted;
	}

	public static void clear() {
		if (globalList == null) {
			throw new NullPointerException("Internal error.  globalList is NULL (clear)");
		}

		globalList.clear();
	}

	public static void setString(String name, String value) throws NullPointerException {

		putObject(name, value);
	}

	public static String getString(String name) throws NullPointerException {

		// Returns null for a missing name, and throws ClassCastException if the stored value is
		// not a String.
		return (String) getObject(name);
	}

	public static void setInt(String name, int iValue) throws NullPointerException {

		Integer value = new Integer(iValue);
		putObject(name, value);
	}

	public static int getInt(String name) throws NullPointerException {

		Integer value = (Integer) getObject(name);
		// A missing name makes value null, so unboxing throws NullPointerException. The same
		// applies to getLong, getShort and getDouble.
		return value.intValue();
	}

	public static void setLong(String name, long lValue) throws NullPointerException {

		Long value = new Long(lValue);
		putObject(name, value);

	}

	public static long getLong(String name) throws NullPointerException {

		Long value = (Long) getObject(name);
		return value.longValue();
	}

	public static void setShort(String name, short sValue) throws NullPointerException {

		Short value = new Short(sValue);
		putObject(name, value);

	}

	public static short getShort(String name) throws NullPointerException {

		Short value = (Short) getObject(name);
		return value.shortValue();
	}

	public static void setDouble(String name, double dValue) throws NullPointerException {

		Double value = new Double(dValue);
		putObject(name, value);
	}

	public static double getDouble(String name) throws NullPointerException {

		Double value = (Double) getObject(name);
		return value.doubleValue();
	}

}
