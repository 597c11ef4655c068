package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for Fabric API's event: an invoker that calls every listener. */
public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final T invoker;

	public Event(Function<List<T>, T> invokerOverListeners) {
		invoker = invokerOverListeners.apply(listeners);
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}

	/** Events are static: a new stand-in game clears them to see only the mod it loaded. */
	public void clear() {
		listeners.clear();
	}
}
