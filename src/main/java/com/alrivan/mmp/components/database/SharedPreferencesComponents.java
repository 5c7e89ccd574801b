/*
 * Exposes named Android SharedPreferences string storage as a component driven through exec with a
 * JSON array of arguments. exec parses the array and calls initSharedPreferences to open or reuse
 * the file named by element 0. It then calls putString or getString, which go to a process-wide
 * ExternalSharedPreferences when one has been set through the static setter, and otherwise to the
 * opened preferences. When no external store is set, initSharedPreferences must run before
 * putString or getString, because both fields stay null until then.
 */
package com.alrivan.mmp.components.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrivan.mmp.core.componentsManager.BaseComponents;
import com.alrivan.mmp.core.componentsManager.ComponentsResult;
import com.alrivan.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesComponents extends BaseComponents{
	
	/**
	 * Pluggable string store; once registered, it replaces SharedPreferences for both reads and
	 * writes in every instance.
	 */
	public static interface ExternalSharedPreferences{
		void putString(String key, String value);
		String getString(String key, String defaultValue);
	}

	public SharedPreferences sharedPreferences;
	public SharedPreferences.Editor editor;
	private String sharedPreferencesName;
	
	/**
	 * Reopens only when nothing is open yet or the name differs from the last one. Two calls with
	 * "settings" open the file once, and a later "cache" switches both fields. The mode only
	 * matters on a reopen, so the same name with a different mode reuses the open file.
	 */
	public void initSharedPreferences(String name, int mode){
		if(sharedPreferences == null || editor == null || !name.equals(sharedPreferencesName)){
			sharedPreferences = context.getSharedPreferences(name, mode);
			editor = sharedPreferences.edit();
			sharedPreferencesName = name;
		}
	}
	
	public void putString(String key, String value){
		if(externalSharedPreferences != null)
			externalSharedPreferences.putString(key, value);
		else{
			// commit writes to storage synchronously before returning.
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	public String getString(String key, String defaultValue){
		return externalSharedPreferences != null ? 
				externalSharedPreferences.getString(key, defaultValue) : sharedPreferences.getString(key, defaultValue);
	}

	@Override
	public ComponentsResult exec(String action, String args) {
		ComponentsResult cr = null;
		if(action.equals("putString")){
			String sharedName;
			try {
				sharedName = new JSONArray(args).getString(0);
				initSharedPreferences(sharedName, Context.MODE_PRIVATE);
				String key = new JSONArray(args).getString(1);
				String value = new JSONArray(args).getString(2);
				putString(key, value);
				cr = new ComponentsResult();
			} catch (JSONException e) {
				LogUtil.e("Exception Info : " ,e.getMessage(), e);
				cr = new ComponentsResult(JSON_EXCEPTION, "");
			}
		}
		else if(action.equals("getString")){
			String sharedName;
			try {
				sharedName = new JSONArray(args).getString(0);
				initSharedPreferences(sharedName, Context.MODE_PRIVATE);
				String key = new JSONArray(args).getString(1);
				// With an empty default, a missing key and a stored empty value look the same to
				// the caller.
				String value = getString(key, "");
				cr = new ComponentsResult(OK, value);
			} catch (JSONException e) {
				LogUtil.e("Exception Info : " ,e.getMessage(), e);
				cr = new ComponentsResult(JSON_EXCEPTION, "");
			}
		}
		else{
			// Reached by any action name other than the two handled above.
			cr = new ComponentsResult(INVALID_ACTION, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}
		return cr;
	}
	
	/**
	 * Static, so one store is shared by all instances until it is replaced; setting null brings
	 * back the SharedPreferences path.
	 */
	private static ExternalSharedPreferences externalSharedPreferences;
	
	public static void setExternalSharedPreferences(
			ExternalSharedPreferences externalSharedPreferences) {
		SharedPreferencesComponents.externalSharedPreferences = externalSharedPreferences;
	}
	
}
