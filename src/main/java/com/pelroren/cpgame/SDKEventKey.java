/*
 * Integer event IDs published through EventPublisher and delivered to SDKEventReceiver handlers,
 * plus result keys for pay results. The IDs are not contiguous, and CpGameSDK itself publishes
 * only the init, login, pay, logout, exit, submit-role and execute failures and the repeated-init
 * success.
 */
package com.pelroren.cpgame;

/**
 * SDK事件定义，@SEE SDKEventReceiver
 */
public class SDKEventKey {
	public final static int ON_INIT_SUCC = 1;
	public final static int ON_INIT_FAILED = 2;
	public final static int ON_LOGIN_SUCC = 4;
	public final static int ON_LOGIN_FAILED = 5;
	public final static int ON_PAY_FAILED = 9;
	/**
	 * 本事件在支付成功或失败都会带回来
	 */
	public final static int ON_PAY_OVER = 10;
	public final static int ON_LOGOUT_SUCC = 13;
	public final static int ON_LOGOUT_FAILED = 14;
	public final static int ON_SDKEXIT_SUCC = 15;
	public final static int ON_SDKEXIT_FAILED = 16;
	public final static int ON_SUBMIT_ROLE_FAILED = 17;
	public final static int ON_SUBMIT_ROLE_SUCC = 18;
	public final static int ON_EXECUTE_FAILED = 19;
	public final static int ON_EXECUTE_SUCC = 20;

	public final static String RESULT_KEY_PAY_CP_ORDER_ID = "cpOrderId";
	public final static String RESULT_KEY_PAY_TRADE_NUM = "tradenum";
	public final static String RESULT_KEY_PAY_STATUS = "payState";
}
