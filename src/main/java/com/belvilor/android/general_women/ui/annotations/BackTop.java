/*
 * Type-level annotation kept at runtime so it can be read by reflection; it carries a required
 * method name string.
 */
package com.belvilor.android.general_women.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  实现视图的回顶部
 *  修饰Activity
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackTop {
	public String method();
}
