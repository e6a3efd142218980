/*
 * Empty ISdk implementation whose methods do nothing and whose getSid returns an empty string;
 * SdkLoader passes one to the delegate and uses its interfaces to shape the proxy.
 */
package com.kp.cpgame.sdk;

import android.app.Activity;

import com.pelroren.cpgame.SDKParams;

public class SdkImpl implements ISdk 
{
    String TAG = "SdkImpl";


    // ==========================================================
    //
    // 缺省值： 空实现
    //
    // ==========================================================
    @Override
    public void init(Activity activity, SDKParams params)
    {
    }


    @Override
    public void execute(Activity activity, SDKParams params) 
    {
    }


    @Override
    public String getSid()
    {
        return "";
    }


}
