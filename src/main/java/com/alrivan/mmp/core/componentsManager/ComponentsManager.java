/*
 * Routes page calls to components by service name and forwards page actions to the WebView. exec
 * first looks in the static map, then in the dynamic map. When neither holds the name, it
 * instantiates the name as a class; if that fails, it loads the class from an apk and drives it by
 * reflection through init, exec and onDestroy. Created components are cached, so later calls reuse
 * them. removeComponents drops both entries, and onDestroy notifies every cached component. The
 * web view methods use BrowserCore's versions when the view is one.
 */
package com.alrivan.mmp.core.componentsManager;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alrivan.mmp.core.webcore.BrowserCore;
import com.alrivan.util.LogUtil;
import com.alrivan.util.MyClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentsManager {
	private static final String tag = ComponentsManager.class.getSimpleName();
	private Context context;
	private WebView webview;
	/**
	 * The key is the service name, which is also the fully qualified class name tried on demand;
	 * addComponents can register a component under any name.
	 */
	private ConcurrentHashMap<String, Components> staticComponentsMap = new ConcurrentHashMap<String, Components>();
	/**
	 * Holds instances of classes loaded from the apk; they need not implement Components and are
	 * reached only by reflection.
	 */
	private ConcurrentHashMap<String, Object> dynamicComponentsMap = new ConcurrentHashMap<String, Object>();

	public ComponentsManager(Context context, WebView webview){
		this.context = context;
		this.webview = webview;
	}
	
	/**
	 * 核心用法，用于调用插件
	 * @param serviceName
	 * @param action
	 * @param jsonArgs
	 * @return
	 */
	public String exec(String serviceName, String action, String jsonArgs){
		Log.i(tag, "exec begin, serviceName and aciton is " + serviceName + " , " + action + " , args is " + jsonArgs);
		String result = null;
		
		Components components = staticComponentsMap.get(serviceName);	//先从已实例化好的插件map中获取插件对象、
		Object dynamicComponentsObj = null;
		if(components == null)											//内存中没有该插件对象，再从从已实例化好的动态插件map中获取插件对象
			dynamicComponentsObj = dynamicComponentsMap.get(serviceName);
		
		if(components == null && dynamicComponentsObj == null){			//插件不存在，实例化插件对象
			try {
				// newInstance needs a public no-argument constructor. If the class does not
				// implement Components, the cast throws, and that also falls through to the apk
				// path.
				components = (Components) Class.forName(serviceName).newInstance();
				// init runs before put, so a component whose init throws is not cached and is
				// retried from the apk.
				components.init(context, this);
				staticComponentsMap.put(serviceName, components);
				
			} catch (Exception e) {										//从apk中重载加载插件
				Log.w(tag, "load inner class faile, so load it from outer", e);
				try {
					
					/*
					 * 动态加载一个apk中的类
					 * 动态插件需有init、exec、onDestroy三个方法
					 */
					Class<?> clazz = MyClassLoader.load(context, "/sdcard/iflytekmmp/test.apk", serviceName);
					// A null class returns CLASS_NOT_FOUND at once with nothing cached, so the
					// next call tries the lookup again.
					if(clazz == null){
						Log.e(tag, "not found " + serviceName);
		    			return new ComponentsResult(Components.CLASS_NOT_FOUND_EXCEPTION, Components.CLASS_NOT_FOUND_EXCEPTION).getJSONString();
					}
					dynamicComponentsObj = clazz.newInstance();
					
					// The loaded class must have a public init(Context, Object). Any failure in
					// this block returns ERROR without caching.
					Method init = clazz.getMethod("init", new Class[] { Context.class, Object.class });
		        	Object[] initArgs = new Object[] { context, this };
		        	Log.i(tag, "initArgs[0] is " + initArgs[0]);
		        	init.invoke(dynamicComponentsObj, initArgs);
		        	
		        	dynamicComponentsMap.put(serviceName, dynamicComponentsObj);
				} catch (Exception e1) {
					Log.e(tag, "init dynamic components error", e1);
					result = new ComponentsResult(Components.ERROR, Components.ERROR).getJSONString();
					return result;
				}
			}
		}
		
		if(components != null){
			ComponentsResult cr = components.exec(action, jsonArgs);
			// A component that returns null is reported as success.
			if(cr != null)
				result = cr.getJSONString();
			else
				result = "{ code: 'OK', message: 'OK' }";
		}
		else{
			try {
				Method exec = dynamicComponentsObj.getClass().getMethod("exec", new Class[] { String.class, String.class });
	        	Object[] execArgs = new Object[] { action, jsonArgs };
	        	Object returnObject = exec.invoke(dynamicComponentsObj, execArgs);
	        	
	        	// Reads fields named code and message declared on the returned object's own class,
	        	// which is the layout ComponentsResult has, and pastes their values into the text
	        	// as they are. For example, fields "\"OK\"" and "5" give {code:"OK",message:5}.
	        	Field codeField = returnObject.getClass().getDeclaredField("code");
	        	codeField.setAccessible(true);
	        	String code = (String) codeField.get(returnObject);
	        	Field messageField = returnObject.getClass().getDeclaredField("message");
	        	messageField.setAccessible(true);
	        	String message = (String) messageField.get(returnObject);
	        	result = "{code:" + code + ",message:" + message + "}";
	        	
			} catch (Exception e) {
				Log.e(tag, "dynamic components exec error", e);
				result = new ComponentsResult(Components.ERROR, Components.ERROR).getJSONString();
				return result;
			}
		}
		Log.i(tag, "exec end, result is " + result);
		return result;
	}
	
	/**
	 * 加载javascript脚本到Native
	 * @param javascriptCode
	 */
	public void loadJavaScript(String javascriptCode){
		// A plain WebView runs the script as a javascript: URL, so "alert(1)" becomes
		// "javascript:alert(1)".
		if(webview instanceof BrowserCore){
			BrowserCore bc = (BrowserCore)webview;
			bc.loadJavaScript(javascriptCode);
		}
		else
			webview.loadUrl("javascript:" + javascriptCode);
	}
	
	/**
	 * 加载url
	 * @param url
	 */
	public void loadUrl(String url){
		if(webview instanceof BrowserCore){
			BrowserCore bc = (BrowserCore)webview;
			bc.loadUrl(url);
		}
		else
			webview.loadUrl(url);
	}
	
	/**
	 * 添加静态插件
	 * @param serviceName
	 * @param components
	 */
	public void addComponents(String serviceName, Components components){
		// Replaces any component already held under the name without calling its onDestroy, and
		// exec then never tries class loading for that name.
		staticComponentsMap.put(serviceName, components);
	}
	
	/**
	 * 删除插件
	 * @param serviceName
	 */
	public void removeComponents(String serviceName){
		// Neither removed component gets onDestroy, and the next exec for the name creates a fresh
		// instance.
		staticComponentsMap.remove(serviceName);
		dynamicComponentsMap.remove(serviceName);
	}

	/**
	 * 添加javascript和Java交互。同一个页面调用这个函数和调用addJavascriptInterface本质一样
	 * @param object
	 * @param name
	 */
	public void addJavascriptInterface(Object object, String name){
		if(webview instanceof BrowserCore){
			BrowserCore bc = (BrowserCore)webview;
			bc.addJavascriptInterface(object, name);
		}
		else
			webview.addJavascriptInterface(object, name);
	}
	
	/**
	 * 添加一个webview listener，在Native使用
	 * @param listener
	 */
	public void addBrowsercoreListener(Object listener){
		// A plain WebView has no listener support, so the call is only logged.
		if(webview instanceof BrowserCore){
			BrowserCore bc = (BrowserCore)webview;
			bc.addListener(listener);
		}
		else
			LogUtil.w(tag, "normal WebView not surppot this method, should be BrowserCore");
	}
	
	/**
	 * 回退或前进
	 * @param steps
	 */
	public void goBackOrForward(int steps){
		if(webview instanceof BrowserCore){
			BrowserCore bc = (BrowserCore)webview;
			bc.goBackOrForward(steps);
		}
		else
			webview.goBackOrForward(steps);
	}
	
	
	
	/**
	 * 生命周期，所有插件释放资源
	 */
	public void onDestroy(){
		
		Iterator it = staticComponentsMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();  
			Components components = (Components) entry.getValue(); 
			components.onDestroy();
		}
		
		it = dynamicComponentsMap.entrySet().iterator();
		// The try is inside the loop, so one dynamic component failing in onDestroy does not stop
		// the others. Neither map is cleared afterwards.
		while(it.hasNext()){
			try {
				Map.Entry entry = (Map.Entry) it.next();  
				Object components = entry.getValue(); 
				Method onDestroy = components.getClass().getMethod("onDestroy", new Class[] {});
	        	Object[] args = new Object[] { };
	        	Log.i(tag, "reflect onDestroy ");
	        	onDestroy.invoke(components, args);
	        	
			} catch (Exception e) {
				Log.e(tag, "reflect onDestroy error", e);
			}
		}
	}
}
