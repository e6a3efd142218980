package com.kp.cpgame.sdk.event;

import com.pelroren.cpgame.Subscribe;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A receiver joins the static registry when constructed and leaves it in detach(); the registry
 * holds it weakly, so its owner keeps it alive.
 */
public class BaseReceiver {

	public interface Visitor<T> {
		void visit(T receiver, int eventID, Object... params);
	}

	/**
	 * Weak entries whose receiver was collected stay here until the next visit removes them.
	 */
	private static final List<WeakReference<BaseReceiver>> sReceivers = new ArrayList<WeakReference<BaseReceiver>>();

	/**
	 * Calls the visitor for each live receiver, outside the lock, so a receiver may register or
	 * detach while handling an event.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void visit(Visitor<T> visitor, int eventID, Object... params) {
		// Snapshot taken under the lock. A handler that registers or detaches changes only the
		// registry, never this list.
		List<BaseReceiver> receivers = new ArrayList<BaseReceiver>();
		synchronized (sReceivers) {
			Iterator<WeakReference<BaseReceiver>> it = sReceivers.iterator();
			while (it.hasNext()) {
				BaseReceiver receiver = it.next().get();
				if (receiver == null) {
					it.remove();
				} else {
					receivers.add(receiver);
				}
			}
		}
		for (BaseReceiver receiver : receivers) {
			visitor.visit((T) receiver, eventID, params);
		}
	}

	/**
	 * Null until scanSubscriber runs, and handle returns false until then. Volatile, so a map
	 * built on one thread is seen whole by a thread that handles events.
	 */
	private volatile Map<Integer, List<IEventDispatcher>> mDispatchers;

	public BaseReceiver() {
		synchronized (sReceivers) {
			sReceivers.add(new WeakReference<BaseReceiver>(this));
		}
	}

	/**
	 * Removes every entry for this receiver, not just the first.
	 */
	public void detach() {
		synchronized (sReceivers) {
			Iterator<WeakReference<BaseReceiver>> it = sReceivers.iterator();
			while (it.hasNext()) {
				if (it.next().get() == this) {
					it.remove();
				}
			}
		}
	}

	public boolean hasScaned() {
		return mDispatchers != null;
	}

	/**
	 * Binds each @Subscribe method of the target and its superclasses to the events it names.
	 */
	public void scanSubscriber(Object target) {
		Map<Integer, List<IEventDispatcher>> dispatchers = new HashMap<Integer, List<IEventDispatcher>>();
		// Superclass methods are bound too, so subscribers inherited from a base class receive
		// their events.
		for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				Subscribe subscribe = method.getAnnotation(Subscribe.class);
				if (subscribe == null) {
					continue;
				}
				// A method that names several events gets its own dispatcher under each one.
				for (int eventID : subscribe.event()) {
					if (!dispatchers.containsKey(eventID)) {
						dispatchers.put(eventID, new ArrayList<IEventDispatcher>());
					}
					dispatchers.get(eventID).add(new EventDispatcher(target, method));
				}
			}
		}
		// The map is assigned only once complete, so handle never sees a half-built map. A second
		// scan replaces all earlier bindings.
		mDispatchers = dispatchers;
	}

	protected boolean handle(int eventID, Object... args) {
		List<IEventDispatcher> dispatchers = mDispatchers != null ? mDispatchers.get(eventID) : null;
		boolean ret = false;
		if (dispatchers != null) {
			for (IEventDispatcher dispatcher : dispatchers) {
				// Every dispatcher runs even after one returns true. The result is true if any of
				// them did.
				ret |= dispatcher.dispatch(args);
			}
		}
		return ret;
	}
}
