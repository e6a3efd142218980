package com.kp.cpgame.sdk.permission;

import android.app.Activity;
import android.content.Context;

/**
 * 权限处理接口，支持不同的权限处理方式
 */
public interface PermissionHandler {

    /**
     * 权限请求回调
     */
    interface PermissionCallback {
        /**
         * 权限请求结果回调
         * @param permissions 请求的权限数组
         * @param grantResults 授权结果数组
         */
        void onPermissionResult(String[] permissions, int[] grantResults);
    }

    /**
     * 请求权限
     * @param activity Activity上下文
     * @param permissions 需要请求的权限数组
     * @param callback 权限请求结果回调
     */
    void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback);

    /**
     * 检查是否拥有指定权限
     * @param context 上下文
     * @param permission 要检查的权限
     * @return 是否拥有该权限
     */
    boolean hasPermission(Context context, String permission);

    /**
     * 显示自定义权限说明对话框
     * @param activity Activity上下文
     * @param permissions 需要请求的权限数组
     * @param message 说明文字
     */
    void showPermissionDialog(Activity activity, String[] permissions, String message);
}
