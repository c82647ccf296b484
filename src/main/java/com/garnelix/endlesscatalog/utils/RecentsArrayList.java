package com.garnelix.endlesscatalog.utils;

import java.util.ArrayList;

/**
 * Most recent first: add puts the entry at the front, moving it there if it is already in the
 * list, and drops the oldest entries beyond MAX_SIZE.
 */
public class RecentsArrayList<E> extends ArrayList<E> {

	private static final int MAX_SIZE = 10;

	@Override
	public boolean add(E e) {
		remove(e);
		super.add(0, e);
		while (size() > MAX_SIZE) {
			remove(size() - 1);
		}
		return true;
	}
}
