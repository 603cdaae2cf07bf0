/*
 * Parses a JSON string into width, height and useCustomClose. All three keys are required;
 * malformed JSON or a missing or mistyped key returns null instead of throwing.
 */
package com.ixvonix.lib;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExpandProperties {
	private int width=0;
	private int height=0;
	private boolean useCustomClose=false;
	
	static public ExpandProperties parse(String properties){
		try{
			JSONObject object=new JSONObject(properties);
			ExpandProperties e=new ExpandProperties();
			e.width=object.getInt("width");
			e.height=object.getInt("height");
			e.useCustomClose=object.getBoolean("useCustomClose");
			return e;
		}catch (JSONException error){
		}
		return null;
	}
}
