/*
 * Pairs a name fixed at construction with a value of any type that setValue may replace, null
 * included.
 */
package com.belmevik.swingftpuploader.memory;

/**
 * One named value held by GlobalDataKeeper.
 */
public class GlobalDataObject {
	private final String name;
	private Object value;

	public GlobalDataObject(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
