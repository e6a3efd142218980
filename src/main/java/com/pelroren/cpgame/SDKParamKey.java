/*
 * String keys for SDKParams. initSdk reads appKey (required) and enableLog (a Boolean that turns
 * on debug logging), and the pay keys name fields the caller supplies to pay.
 */
package com.pelroren.cpgame;

/**
 * SDK参数定义
 */
public class SDKParamKey {

	/** 游戏相关，第一次必须有 **/
	public final static String CONF_APP_KEY = "appKey";
	public final static String CONF_DEBUG_MODE = "enableLog";
	/** 游戏相关，第一次必须有 **/
	
	// 支付参数
    public static final String PAY_APPKEY = "cpid";
    public static final String PAY_CP_ORDER_ID = "orderID";
    public static final String PAY_AMOUNT = "money";
    public static final String PAY_PRODUCT_CODE = "productcode";
    public static final String PAY_PRODUCT_NAME = "productname";
    public static final String PAY_TIME = "time";
    public static final String PAY_SIGN = "sign";
}
