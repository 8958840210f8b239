package sccp.fecore.http;

/**
 * Parses the text into jsonObject and caches each reply that parsed; an unexpired cached reply
 * is delivered in place of a request.
 */
public class FEStdHttpJsonFilter extends FEStdHttpJsonFilterNoCache {
	
	public boolean canCache(FEHttpContent content) {
		return content.jsonObject != null;
	}
	
	public boolean needToRequest() {
		return false;
	}
}
