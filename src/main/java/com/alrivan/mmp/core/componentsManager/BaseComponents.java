/*
 * Base class for components. init keeps the context and wraps the manager object in a
 * ComponentsCallBack, which subclasses use to reach the web view; onDestroy only logs the class
 * name.
 */
package com.alrivan.mmp.core.componentsManager;

import android.content.Context;

import com.alrivan.util.LogUtil;

public abstract class BaseComponents implements Components {
	protected Context context;
	protected ComponentsCallBack componentsCallback;
	
	public void init(Context ctx, Object componentsManagerObj){
		this.context = ctx;
		componentsCallback = new ComponentsCallBack(componentsManagerObj);
	}
	
	public void onDestroy(){
		LogUtil.i(this.getClass().getSimpleName(), "onDestroy");
	}
}
