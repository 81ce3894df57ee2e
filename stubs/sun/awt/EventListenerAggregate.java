/*
 * Stand-in for the JDK-internal class sun.awt.EventListenerAggregate, which the docking library
 * (mydoggy-plaf 1.4.2, CleanablePropertyChangeSupport) uses and which Java 9 and later no longer
 * ship. It holds the listeners of one type in an array. The build compiles it into bin/patch and
 * the editor's JVM takes it with --patch-module java.desktop=patch.
 */
package sun.awt;

import java.lang.reflect.Array;
import java.util.EventListener;

public class EventListenerAggregate {

	private EventListener[] listeners;

	public EventListenerAggregate(Class<? extends EventListener> listenerClass) {
		listeners = (EventListener[]) Array.newInstance(listenerClass, 0);
	}

	public synchronized void add(EventListener listener) {
		EventListener[] added = (EventListener[]) Array.newInstance(listeners.getClass().getComponentType(), listeners.length + 1);
		System.arraycopy(listeners, 0, added, 0, listeners.length);
		added[listeners.length] = listener;
		listeners = added;
	}

	public synchronized boolean remove(EventListener listener) {
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i].equals(listener)) {
				EventListener[] left = (EventListener[]) Array.newInstance(listeners.getClass().getComponentType(), listeners.length - 1);
				System.arraycopy(listeners, 0, left, 0, i);
				System.arraycopy(listeners, i + 1, left, i, listeners.length - i - 1);
				listeners = left;
				return true;
			}
		}
		return false;
	}

	public synchronized EventListener[] getListenersInternal() {
		return listeners;
	}

	public synchronized boolean isEmpty() {
		return listeners.length == 0;
	}
}
