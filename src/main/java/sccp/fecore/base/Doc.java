package sccp.fecore.base;

import java.util.HashMap;

/**
 * A key/value document: the argument a task receives, and the global request headers.
 */
public class Doc {
	
	HashMap<String,Object> values = new HashMap<String,Object>();
	
	public void set(String key,Object value){
		values.put(key,value);
	}
	
	public Object geto(String key){
		return values.get(key);
	}
	
	public String get(String key){
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
	
	/**
	 * A value that is no number, or is absent, reads as 0.
	 */
	public long getl(String key){
		try{
			return Long.parseLong(get(key));
		}catch(NumberFormatException e){
			return 0;
		}
	}
	
	public String[] getKeys(){
		return values.keySet().toArray(new String[0]);
	}
}
