/*
 * Plain holder with no synchronization: homePage starts false and updateUrl null until set, and
 * the tests treat a non-null updateUrl as a sign that the update check has finished.
 */
package com.alrivan.application;

import android.app.Application;

/**
 * 应用对象：保存当前是否在首页（返回键处理用）和版本检查得到的下载地址（推荐给好友用）
 */
public class MMPApplication extends Application {
    private boolean homePage;
    private String updateUrl;

    public boolean isHomePage() {
        return homePage;
    }

    public void setHomePage(boolean homePage) {
        this.homePage = homePage;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }
}
