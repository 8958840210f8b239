package sccp.fecore.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value by its path of keys through nested objects, falling back to def when a step is
 * missing or of another type.
 */
public class FEJson {
	
	static Object get(JSONObject o,String... path){
		Object value = o;
		for(String key : path){
			if(!(value instanceof JSONObject)){
				return null;
			}
			value = ((JSONObject)value).opt(key);
		}
		return value == JSONObject.NULL ? null : value;
	}
	
	/**
	 * Numbers and other non-string leaves come back as their text.
	 */
	public static String GetStringDefault(JSONObject o,String def,String... path){
		Object value = get(o,path);
		return value == null ? def : value.toString();
	}
	
	public static JSONArray GetJSONArrayDefault(JSONObject o,JSONArray def,String... path){
		Object value = get(o,path);
		return value instanceof JSONArray ? (JSONArray)value : def;
	}
	
	public static JSONObject GetJSONObjectDefault(JSONObject o,JSONObject def,String... path){
		Object value = get(o,path);
		return value instanceof JSONObject ? (JSONObject)value : def;
	}
	
	public static int GetInt(JSONObject o,int def,String... path){
		Object value = get(o,path);
		if(value instanceof Number){
			return ((Number)value).intValue();
		}
		try{
			return Integer.parseInt(String.valueOf(value));
		}catch(NumberFormatException e){
			return def;
		}
	}
}
