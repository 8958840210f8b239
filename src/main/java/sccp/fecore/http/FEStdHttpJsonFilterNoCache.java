/*
 * A reply is accepted only when its whole text parses as a JSON object. FEStdHttpJsonFilter
 * overrides just canCache and needToRequest.
 */
package sccp.fecore.http;

import org.json.JSONObject;

/**
 * Parses the text into jsonObject, caches nothing and always asks the network.
 */
public class FEStdHttpJsonFilterNoCache implements FEHttpContentFilter {
	
	public int contentFilter(FEHttpContent content) {
		// This is cleared first so that a rejected reply never carries an older object. Code 602
		// covers both a failed request and text that is not JSON.
		content.jsonObject = null;
		if(content.textContent == null){
			return 602;
		}
		try{
			content.jsonObject = new JSONObject(content.textContent);
		}catch(Exception e){
			return 602;
		}
		return 0;
	}
	
	public boolean canCache(FEHttpContent content) {
		return false;
	}
	
	public boolean needToRequest() {
		return true;
	}
	
	public void setNetWorkRefresh(boolean refresh) {
	}
	
	public boolean needToNetWorkRefresh(FEHttpContent content) {
		return true;
	}
}
