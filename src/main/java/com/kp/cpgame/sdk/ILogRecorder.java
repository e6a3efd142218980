/*
 * Contract only: the logging-style methods take a prefix, a message and an acid string, the
 * warning and error forms add the exception, and statEv takes a name and a user id.
 */
package com.kp.cpgame.sdk;

import java.util.Map;

/**
 * 日志及统计接口
 */
public interface ILogRecorder 
{
    void d(String prefix, String logStr, String acid);

    void i(String prefix, String logStr, String acid);

    void w(String prefix, String logStr, String acid, Exception e);

    void e(String prefix, String logStr, String acid, Exception e, int errCode);

    void a(int userId);

    void a(int userId, long acid);

    void a(int userId, Map<String,String> param);

    void statEv(String prefix, String name, long userId);


}
