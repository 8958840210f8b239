package sccp.fecore.base;

import java.security.MessageDigest;

public class FEString {
	
	/**
	 * A usable string is neither null nor empty.
	 */
	public static boolean isFine(String s){
		return s != null && s.length() > 0;
	}
	
	/**
	 * The MD5 digest of the UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String stringMD5(String s){
		try{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest){
				sb.append(String.format("%02x",b & 0xff));
			}
			return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
