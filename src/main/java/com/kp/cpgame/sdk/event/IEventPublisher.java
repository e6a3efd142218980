package com.kp.cpgame.sdk.event;

/**
 * Delivers an event id with arguments to every registered receiver.
 */
public interface IEventPublisher 
{
	/**
	 * 
	 * @param eventID 事件ID
	 */
	void publish(int eventID, Object... params);
}
