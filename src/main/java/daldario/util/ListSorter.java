/*
 * Appends an optional collection to a list, sorts the result in natural order, and returns that
 * same list object.
 */
package daldario.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListSorter {
	/**
	 * Method addAllAndSort.
	 * @param <T>
	 * @param l List<T>
	 * @param addAll Collection<T>
	 * @return List<T>
	 */
	public static <T extends Comparable<? super T>> List<T> addAllAndSort(final List<T> l, final Collection<? extends T> addAll) {

		// A CopyOnWriteArrayList is sorted in a plain copy, then cleared and refilled from that
		// copy.
		if (l instanceof CopyOnWriteArrayList<?>) {
			ArrayList<T> copy = new ArrayList<T>(l);
			if (addAll != null) {
				copy.addAll(addAll);
			}
			Collections.sort(copy);
			l.clear();
			l.addAll(copy);
		} else {
			if (addAll != null) {
				l.addAll(addAll);
			}
			Collections.sort(l);
		}
		return l;
	}
}
