/*
 * Process-wide singleton that publishes events by handing a shared visitor to BaseReceiver.visit.
 * For each receiver the visitor is given, it runs scanSubscriber first when hasScaned reports
 * false, then calls handle with the event id and parameters and logs them.
 */
package com.kp.cpgame.sdk.event;

import com.kp.cpgame.sdk.log.Logger;

import java.util.Arrays;

public class EventPublisher implements IEventPublisher 
{
	private BaseReceiver.Visitor<BaseReceiver> mVisitor = new BaseReceiver.Visitor<BaseReceiver>() {

		@Override
		public void visit(BaseReceiver receiver, int eventID, Object... params) {
			if (!receiver.hasScaned()) {
				receiver.scanSubscriber(receiver);
			}
			receiver.handle(eventID, params);
			Logger.info("EventPublisher", "eventID:" + eventID + ", params:" + Arrays.toString(params));
		}
	};
	
	private EventPublisher() {
		
	}
	
	@Override
	public void publish(int eventID, Object... params) {
		BaseReceiver.visit(mVisitor, eventID, params);
	}

	/**
	 * Volatile for the double-checked locking in instance().
	 */
	private static volatile EventPublisher instance = null;
	
	public static final EventPublisher instance() {
		if (instance == null) {
			synchronized (EventPublisher.class) {
				if (instance == null) {
					instance = new EventPublisher();
				}
			}
		}
		return instance;
	}
}
