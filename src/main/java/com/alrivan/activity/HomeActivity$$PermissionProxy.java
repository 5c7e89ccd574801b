/*
 * Routes permission results for HomeActivity: request code 7 calls requestSdcardSuccess on grant
 * and requestSdcardFailed on denial, and it ignores other codes and never asks for a rationale.
 */
package com.alrivan.activity;

import com.zhy.m.permission.PermissionProxy;

public class HomeActivity$$PermissionProxy implements PermissionProxy<HomeActivity> {
    @Override
    public void grant(HomeActivity source, int requestCode) {
        if (requestCode == 7) {
            source.requestSdcardSuccess();
        }
    }

    @Override
    public void denied(HomeActivity source, int requestCode) {
        if (requestCode == 7) {
            source.requestSdcardFailed();
        }
    }

    @Override
    public void rationale(HomeActivity source, int requestCode) {

    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }
}
