/*
 * Stand-in for com.zhy:mpermission-api's PermissionProxy (not served here): what a
 * "<activity class>$$PermissionProxy" class implements to call the activity's annotated methods.
 */
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T source, int requestCode);

    void denied(T source, int requestCode);

    void rationale(T source, int requestCode);

    boolean needShowRationale(int requestCode);
}
