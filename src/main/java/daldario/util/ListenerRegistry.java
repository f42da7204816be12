package daldario.util;

import daldario.log.Logger;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry<E extends Listener> {

	private final CopyOnWriteArrayList<E> listeners = new CopyOnWriteArrayList<E>();

	/**
	 * Add a new listener.
	 * @param listener
	 *            listener to add.
	 */
	public void addListener(final E listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		// Adding a listener that is already registered does nothing, so each listener is notified
		// once.
		this.listeners.addIfAbsent(listener);
	}

	/**
	 * Remove a listener.
	 * @param listener
	 *            listener to remove.
	 */
	public void removeListener(final E listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		this.listeners.remove(listener);
	}

	/**
	 * Get copy of current listeners. We will dispatch to this copied list so we don't risk to have it modified while processing the
	 * list.
	 */
	public Iterator<E> iterator() {
		// This iterator walks a snapshot. Listeners added or removed during a dispatch don't
		// affect it.
		return this.listeners.iterator();
	}

	/**
	 * A flexible method to notify listeners. this functionality is very dangerous because the strings are not checked and cannot be verified when the classes are
	 * compiled. It is strongly recommended this method not be used.
	 * @param listenerClazz
	 *            class
	 * @param strMethod
	 *            method name
	 * @param methodArgs
	 *            method arguments
	 */
	public void notifyListeners(final Class<E> listenerClazz, final String strMethod, final Object[] methodArgs) {
		ArgumentChecks.checkNotNull(listenerClazz, "listenerClazz");
		ArgumentChecks.checkNotEmpty(strMethod, "strMethod");

		Method[] methods = listenerClazz.getMethods();

		Method method = null;
		// Only the first public method with this name is used, whatever its parameter types.
		for (Method m : methods) {

			if (m.getName().equals(strMethod)) {
				method = m;
				break;
			}
		}

		if (method == null) {
			throw new IllegalArgumentException(StringUtil.format("{0} is not a method of {1}", new Object[] {strMethod, listenerClazz.getName(),}));
		}

		for (Iterator<E> itr = iterator(); itr.hasNext();) {

			// A failing listener is logged and skipped, so the rest are still notified.
			try {
				method.invoke(itr.next(), methodArgs);
			} catch (Throwable t) {
				Logger.defaultLogger.logThrown(t);
			}
		}
	}

}
