/*
 * Shared settings: a default charset, and getenv, which returns the environment value when
 * FEString.isFine accepts it and def otherwise.
 */
package sccp.fecore.base;

public class FEConf {
	public static boolean GCInEvent = true;
	public static String Encoding = "UTF-8";
	public static String getenv(String name,String def) {
		String result = def;
		String env = System.getenv().get(name);
		if(FEString.isFine(env)){
			result = env;
		}
		return result;
	}
}
