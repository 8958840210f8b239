package sccp.fecore.http;

import org.json.JSONObject;

/**
 * The outcome of one HTTP task, handed to the caller's Handler as msg.obj.
 */
public class FEHttpContent {
	public String url;
	public int responseCode;
	/** The body as text; null when the request failed. */
	public String textContent;
	public JSONObject httpJsonObject;
	/** The body parsed by the content filter; null when the request failed or is no JSON. */
	public JSONObject jsonObject;
	public boolean cacheHit;
	/** 0 for GET, 1 for the other methods. */
	public int HttpMode;
	public String taskid;
	public byte[] buffer;
	public int buffer_rlen;
}
