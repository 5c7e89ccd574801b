/*
 * Lets a component act on the host that created it without compiling against the host's class.
 * When built with a ComponentsManager, each method calls it directly. For any other host object,
 * each method looks up a public method with the same name and parameter types by reflection and
 * invokes it, logging and swallowing any failure. The mode is fixed in the constructor and never
 * changes.
 */
package com.alrivan.mmp.core.componentsManager;

import com.alrivan.mmp.core.webcore.BrowserCoreListener;
import com.alrivan.util.LogUtil;

import java.lang.reflect.Method;

public class ComponentsCallBack {
	private static final String tag = ComponentsCallBack.class.getSimpleName();
	private ComponentsManager componentsManager;
	private Object componentsManagerObj;
	
	/**
	 * The instanceof check decides the mode once. For any other host, componentsManager stays
	 * null, which sends every later call down the reflection branch.
	 */
	public ComponentsCallBack(Object componentsManagerObj){
		this.componentsManagerObj = componentsManagerObj;
		if(this.componentsManagerObj instanceof ComponentsManager){
			this.componentsManager = (ComponentsManager)this.componentsManagerObj;
			LogUtil.i(tag, "this components is a static components");
		}
		else
			LogUtil.i(tag, "this components is a dynamic components");
	}
	
	public void addJavascriptInterface(Object javaInterfaceObject, String javaInterfaceName){
		if(componentsManager != null)
			componentsManager.addJavascriptInterface(javaInterfaceObject, javaInterfaceName);
		else{
			try {
				// getMethod finds only a public method declared with exactly (Object, String)
				// parameters. Any other signature throws NoSuchMethodException, which is caught
				// and logged below.
				Method addJavascriptInterface = componentsManagerObj.getClass().getMethod("addJavascriptInterface", new Class[] { Object.class, String.class });
	        	Object[] args = new Object[] { javaInterfaceObject, javaInterfaceName };
	        	LogUtil.i(tag, "reflect addJavascriptInterface, args[0] is " + args[0]);
	        	addJavascriptInterface.invoke(componentsManagerObj, args);
	        	
			} catch (Exception e) {
				LogUtil.e(tag, "reflect addJavascriptInterface", e);
			}
		}
	}
	
	public void addBrowserCoreListener(Object browserCoreListener){
		if(componentsManager != null){
			// In direct mode the argument must implement BrowserCoreListener, or this cast throws
			// ClassCastException, which is not caught in this method.
			BrowserCoreListener bcl = (BrowserCoreListener)browserCoreListener;
			componentsManager.addBrowsercoreListener(bcl);
		}
		else{
			try {
				// The lookup uses an Object parameter, which matches the shape of
				// ComponentsManager.addBrowsercoreListener(Object).
				Method addBrowsercoreListener = componentsManagerObj.getClass().getMethod("addBrowsercoreListener", new Class[] { Object.class });
	        	Object[] args = new Object[] { browserCoreListener };
	        	LogUtil.i(tag, "reflect addBrowsercoreListener, args[0] is " + args[0]);
	        	addBrowsercoreListener.invoke(componentsManagerObj, args);
	        	
			} catch (Exception e) {
				LogUtil.e(tag, "reflect addBrowsercoreListener", e);
			}
		}
	}
	
	public void loadJavaScript(String javascriptCode){
		if(componentsManager != null)
			componentsManager.loadJavaScript(javascriptCode);
		else{
			try {
				Method loadJavaScript = componentsManagerObj.getClass().getMethod("loadJavaScript", new Class[] { String.class });
	        	Object[] args = new Object[] { javascriptCode };
	        	LogUtil.i(tag, "reflect loadJavaScript, args[0] is " + args[0]);
	        	loadJavaScript.invoke(componentsManagerObj, args);
			} catch (Exception e) {
				LogUtil.e(tag, "reflect loadJavaScript error", e);
			}
		}
	}

	public void loadUrl(String url){
		if(componentsManager != null)
			componentsManager.loadUrl(url);
		else{
			try {
				Method loadUrl = componentsManagerObj.getClass().getMethod("loadUrl", new Class[] { String.class });
	        	Object[] args = new Object[] { url };
	        	LogUtil.i(tag, "reflect loadUrl, args[0] is " + args[0]);
	        	loadUrl.invoke(componentsManagerObj, args);
			} catch (Exception e) {
				LogUtil.e(tag, "reflect loadUrl error", e);
			}
		}
	}
	
	public void goBackOrForward(int steps){
		if(componentsManager != null)
			componentsManager.goBackOrForward(steps);
		else{
			try {
				// The lookup uses primitive int.class, so the host must declare int rather than
				// Integer; invoke unboxes the Integer held in args.
				Method goBackOrForward = componentsManagerObj.getClass().getMethod("goBackOrForward", new Class[] { int.class });
	        	Object[] args = new Object[] { steps };
	        	LogUtil.i(tag, "reflect goBackOrForward, args[0] is " + args[0]);
	        	goBackOrForward.invoke(componentsManagerObj, args);
			} catch (Exception e) {
				LogUtil.e(tag, "reflect goBackOrForward error", e);
			}
		}
	}
}
