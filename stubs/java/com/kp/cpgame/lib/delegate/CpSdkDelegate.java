/*
 * Stand-in for the vendor's SDK plug-in (sign-in and billing), which can't be had here.
 * It signs in nobody for real and never charges: every pay answers unpaid.
 */
package com.kp.cpgame.lib.delegate;

import android.app.Application;

import com.kp.cpgame.sdk.ISdk;
import com.kp.cpgame.sdk.event.EventPublisher;
import com.pelroren.cpgame.SDKEventKey;
import com.pelroren.cpgame.SDKParamKey;
import com.pelroren.cpgame.SDKParams;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CpSdkDelegate implements InvocationHandler {
    public static final String PAY_STATE_UNPAID = "unpaid";

    private final Object mTarget;
    private String mSid = "";

    public CpSdkDelegate(Object target, Application application, String apkPath, Boolean enableLog, String confJson) {
        mTarget = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "init":
                EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCC);
                return null;
            case "execute":
                execute((SDKParams) args[1]);
                return null;
            case "getSid":
                return mSid;
            default:
                return method.invoke(mTarget, args);
        }
    }

    private void execute(SDKParams params) {
        EventPublisher publisher = EventPublisher.instance();
        switch (params.getSdkFunction()) {
            case ISdk.FUNC_LOGIN:
                mSid = UUID.randomUUID().toString();
                publisher.publish(SDKEventKey.ON_LOGIN_SUCC, mSid);
                break;
            case ISdk.FUNC_PAY:
                Map<String, Object> result = new HashMap<>();
                result.put(SDKEventKey.RESULT_KEY_PAY_CP_ORDER_ID, params.get(SDKParamKey.PAY_CP_ORDER_ID, null));
                result.put(SDKEventKey.RESULT_KEY_PAY_STATUS, PAY_STATE_UNPAID);
                publisher.publish(SDKEventKey.ON_PAY_OVER, result);
                break;
            case ISdk.FUNC_LOGOUT:
                mSid = "";
                publisher.publish(SDKEventKey.ON_LOGOUT_SUCC, params);
                break;
            case ISdk.FUNC_EXIT_SDK:
                publisher.publish(SDKEventKey.ON_SDKEXIT_SUCC, params);
                break;
            case ISdk.FUNC_SUBMIT_EXTEND_DATA:
                publisher.publish(SDKEventKey.ON_SUBMIT_ROLE_SUCC, params);
                break;
            case ISdk.FUNC_EXEC_NATIVE_SERVICE:
                publisher.publish(SDKEventKey.ON_EXECUTE_SUCC, params);
                break;
            default:
                break;
        }
    }
}
