/*
 * Growable list wrapper whose add returns the list itself for chaining and whose get returns null
 * for any index outside the stored range, or before anything has been added.
 */
package com.fennolor.apps.sbxconsole;

import java.util.ArrayList;

public class ObjectList {

	int startIndex = -1;
	int endIndex = -1;
	ArrayList<Object> items = null;

	public ObjectList add(Object item) {
		if (items == null) {
			items = new ArrayList<Object>();
		}
		if (items != null) {
			items.add(item);
		}
		return this;
	}

	public Object get(final int index) {
		if (items != null && index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}

}
