/*
 * Stand-in for com.zhy:mpermission-api's @PermissionDenied (not served here): marks the method that
 * runs when the permissions asked for with this request code are denied.
 */
package com.zhy.m.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionDenied {
    int value();
}
