/*
 * Receiver base that apps extend and register with CpGameSDK. handle is final, so dispatch always
 * goes through BaseReceiver.
 */
package com.pelroren.cpgame;

import com.kp.cpgame.sdk.event.BaseReceiver;

/**
 * SDK事件回调，提供给上层调用的接口
 */
public class SDKEventReceiver extends BaseReceiver {
	public SDKEventReceiver() {
		super();
	}

	@Override
	protected final boolean handle(int eventID, Object... args) {
		// 交给基类分发处理
		return super.handle(eventID, args);
	}
}
