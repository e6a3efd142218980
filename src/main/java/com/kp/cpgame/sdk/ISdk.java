/*
 * Contract that SdkLoader hands out as a dynamic proxy, so each call on it goes to the delegate
 * loaded from the library package. The FUNC_ constants are string names for operations such as
 * login, pay and logout.
 */
package com.kp.cpgame.sdk;

import android.app.Activity;

import com.pelroren.cpgame.SDKParams;

public interface ISdk 
{
    public static final String FUNC_LOGIN = "login";
    public static final String FUNC_PAY = "pay";
    public static final String FUNC_LOGOUT = "logout";
    public static final String FUNC_EXIT_SDK = "exit_sdk";
    public static final String FUNC_SUBMIT_EXTEND_DATA = "submit_extend_data";
    public static final String FUNC_EXEC_NATIVE_SERVICE = "exec_native_service";



    /**
     * 初始化SDK
     */
    void init(Activity activity, SDKParams params);

    /**
     * 执行SDK功能
     */
    void execute(Activity activity, SDKParams params);

    /**
     * 获取用户在SDK中的Id
     */
    String getSid();


}
