/*
 * Package-private contract; dispatch reports whether the target method was actually invoked.
 */
package com.kp.cpgame.sdk.event;

interface IEventDispatcher 
{
	boolean dispatch(Object... params);
}
