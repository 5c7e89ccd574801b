/*
 * An ordered list of name/value string pairs. add stores a null value as "" but keeps null names.
 * getPairs returns the backing list itself, so changes through it affect this object.
 */
package unnamed;

import java.util.ArrayList;

public class NameValueList {
	private ArrayList<NameValuePair> pairs;
	
	public NameValueList() {
		pairs = new ArrayList<NameValuePair>();
	}
	
	public void add(String sName, String sValue) {
		if(sValue == null) sValue = "";
		pairs.add(new NameValuePair(sName, sValue));
	}
	
	public ArrayList<NameValuePair> getPairs() {
		return pairs;
	}
	

	public class NameValuePair {		
		public String name;
		public String value;
		
		public NameValuePair(String sName, String sValue) {
			name = sName;
			value = sValue;
		}
	}
}
