/*
 * A single eagerly built instance holds a string-keyed map; set replaces any value under the same
 * key and get returns null for a key never set.
 */
package com.galtero.ui.toolbar;

import java.util.HashMap;

/**
 * The one state that every tool bar of the process shares: issue, page and search data by key.
 */
public class ToolBarState {
	private static ToolBarState instance = new ToolBarState();

	private HashMap<String, Object> values = new HashMap<String, Object>();

	public static ToolBarState getInstance() {
		return instance;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
