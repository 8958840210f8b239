package sccp.fecore.http;

/**
 * Decides how a task treats its content: FEHttpRequestTask builds one per request from the
 * HttpContentFilterClassName of its argument.
 */
public interface FEHttpContentFilter {
	
	/**
	 * Returns 0 when the content is accepted; may rewrite it.
	 */
	int contentFilter(FEHttpContent content);
	
	boolean canCache(FEHttpContent content);
	
	/**
	 * False when an accepted cached copy is enough and the network is not asked.
	 */
	boolean needToRequest();
	
	void setNetWorkRefresh(boolean refresh);
	
	/**
	 * False keeps a network result from the UI.
	 */
	boolean needToNetWorkRefresh(FEHttpContent content);
}
