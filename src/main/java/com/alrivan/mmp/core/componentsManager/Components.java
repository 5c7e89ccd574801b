/*
 * Contract for static components: exec runs a named action on JSON argument text and returns a
 * ComponentsResult, and init and onDestroy bracket the component's life. The string constants are
 * the result codes that ComponentsResult quotes into its JSON text, such as INVALID_ACTION for an
 * unknown action.
 */
package com.alrivan.mmp.core.componentsManager;

import android.content.Context;

public abstract interface Components {
    public static final String OK = "OK";
    public static final String ERROR = "Error";
    public static final String INVALID_ACTION = "Invalid action";
    public static final String JSON_EXCEPTION = "JSON error";
    public static final String MALFORMED_URL_EXCEPTION = "Malformed url";
    public static final String IO_EXCEPTION = "IO error";
    public static final String NO_RESULT = "No result";
    public static final String CLASS_NOT_FOUND_EXCEPTION = "Class not found";
    public static final String ILLEGAL_ACCESS_EXCEPTION = "Illegal access";
    public static final String INSTANTIATION_EXCEPTION = "Instantiation error";
    
    public abstract ComponentsResult exec(String action, String args);
    
    public void init(Context ctx, Object componentsManagerObj);
    
    public void onDestroy();
}
