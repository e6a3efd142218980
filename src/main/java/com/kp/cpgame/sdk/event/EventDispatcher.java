/*
 * Wraps one reflected method and its target so an event can later be delivered by calling that
 * method. The constructor records whether the method is static and whether it takes arguments, and
 * dispatch picks the invoke form from those flags.
 */
package com.kp.cpgame.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.kp.cpgame.sdk.log.Logger;

public class EventDispatcher implements IEventDispatcher {
	
	/**
	 * Weak so a registered target can still be garbage collected; once it is, dispatch for an
	 * instance method returns false.
	 */
	private WeakReference<Object> ref;
	private boolean isStatic;
	private boolean noArgs;
	private Method mMethod;
	
	EventDispatcher(Object target, Method method) {
		ref = new WeakReference<Object>(target);
		mMethod = method;
		mMethod.setAccessible(true);
		isStatic = Modifier.isStatic(mMethod.getModifiers());
		Class<?>[] parameterTypes = mMethod.getParameterTypes();
		noArgs = parameterTypes == null || parameterTypes.length == 0;
	}
	
	@Override
	public boolean dispatch(Object... params) {
		boolean ret = false;
		try {
			if (isStatic) {
				if (noArgs) {
					mMethod.invoke(null);
				} else {
					mMethod.invoke(null, params);
				}
				ret = true;
			} else if (ref.get() != null) {
				if (noArgs) {
					mMethod.invoke(ref.get());
				} else {
					// The varargs array is spread into separate arguments, so its length must
					// match the method's parameters or the IllegalArgumentException is logged and
					// false returned.
					mMethod.invoke(ref.get(), params);
				}
				ret = true;
			}
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			Logger.error("EventDispatcher", e);
		}
		return ret;
	}

}
