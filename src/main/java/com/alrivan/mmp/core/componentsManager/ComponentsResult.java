package com.alrivan.mmp.core.componentsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentsResult {
	private String code;
	private String message;//可以为字符串，也可以为string化的数字，为String也可为JSONArray
	
	/**
	 * 返回插件处理结果
	 * @return
	 */
	public String getJSONString(){
		return "{code:" + code + ",message:" + message + "}";
	}
	
	/**
	 * 默认code为OK，message为OK
	 */
	public ComponentsResult(){
		code = JSONObject.quote(Components.OK);
		message = JSONObject.quote(Components.OK);
	}
	
	/**
	 * 自定义code，message为String
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, String message){
		this.code = JSONObject.quote(code);
		this.message = JSONObject.quote(message);
	}
	
	/**
	 * 自定义code，message为int
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, int message){
		this.code = JSONObject.quote(code);
		this.message = message + "";
	}

	/**
	 * 自定义code，message为float
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, float message){
		this.code = JSONObject.quote(code);
		this.message = message + "";
	}

	/**
	 * 自定义code，message为boolean
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, boolean message){
		this.code = JSONObject.quote(code);
		this.message = message + "";
	}
	
	
	/**
	 * 自定义code，message为JSONArray
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, JSONArray message){
		this.code = JSONObject.quote(code);
		this.message = message.toString();
	}
	
	/**
	 * 自定义code，message为JSONObject
	 * @param code
	 * @param message
	 */
	public ComponentsResult(String code, JSONObject message){
		this.code = JSONObject.quote(code);
		this.message = message.toString();
	}
}
