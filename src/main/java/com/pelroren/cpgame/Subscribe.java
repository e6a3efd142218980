/*
 * Marks a receiver method to handle the listed SDKEventKey IDs. Runtime retention keeps it
 * readable through reflection.
 */
package com.pelroren.cpgame;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解，标注方法对SDK事件进行回调处理 {@link SDKEventKey}
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
	int[] event();
}
