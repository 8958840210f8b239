/*
 * Uploads files and form fields to a URL as a multipart/form-data POST, then delivers the outcome
 * as a queued message. setTaskArg must run first: it reads taskid, url, params and fileParams from
 * a Doc, clears earlier results and makes a new boundary. startTaskCallBack then opens the
 * connection, adds the global headers, and writes the fields through sendHttpParam and the files
 * through sendHttpFile. It closes the body with the final boundary and reads the response,
 * gunzipping it if needed, into content. Each return path of startTaskCallBack calls
 * handleHttpFinish, which wraps the url, status and text and pushes them to FEMessageQueue under
 * taskid; the return value is 0 on success and 603 on any failure.
 */
package sccp.fecore.http;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import sccp.fecore.base.Doc;
import sccp.fecore.base.FEFile;
import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.notify.FEMessage;
import sccp.fecore.notify.FEMessageQueue;
import sccp.fecore.notify.FETask;

public class FEHttpUploadTask implements FETask {

	/**
	 * Written before the boundary at the start of each part, and on both sides of it for the
	 * closing delimiter.
	 */
	final static String BOUNDARY_LINE = "--";
	final static String CRLF = "\r\n";
	
	Object ctx = null;
	Doc argDoc = null;
	/**
	 * Status from the server; it stays 0 if the request fails before a response code is read.
	 */
	int responseCode = 0;
	String taskid = null;
	String urlString =  null;
	String requestUrlString =  null;
	String[] httpParams = null;
	FEHttpfileParam[]  fileParams = null;
	/**
	 * Response body text; it stays null unless a 200 response is read to the end.
	 */
	String content  = null;
	String boundary = null;

	
	/**
	 * params is a flat array of alternating name and value, and each pair becomes one part with
	 * both strings URL-encoded. The method returns 602 for a null or empty array and 0 otherwise.
	 * For example {"a","1","b"} writes a part for a=1 and drops "b" because no value follows it.
	 */
	int sendHttpParam(OutputStream out,String[] params)throws Exception{
		
		if(null == params  || params.length == 0)
			return 602;
		
		for(int i=0;i<params.length;){
			
			String key = null;
			String data = null;
			
			try{
				// If encoding throws, the raw string is used instead.
				key = java.net.URLEncoder.encode(params[i],"UTF8");
			}catch (java.lang.Exception ex){
				key=params[i];
				ex.printStackTrace();
			}
			
			// Moves to the value; if the name was the last element, the loop ends without writing
			// it.
			i++;
			if(i>=params.length)
				break;
			
			try{
				data = java.net.URLEncoder.encode(params[i],"UTF8");
			}catch (java.lang.Exception ex){
				data=params[i];
				ex.printStackTrace();
			}
			
    		// Part layout: "--" + boundary + CRLF, disposition header, blank line, value, CRLF.
    		out.write(BOUNDARY_LINE.getBytes());
    		out.write(boundary.getBytes());
    		out.write(CRLF.getBytes());
    		String content_disposition = String.format("Content-Disposition: form-data; name=\"%s\"",key);
    		out.write(content_disposition.getBytes());
    		out.write(CRLF.getBytes());
    		out.write(CRLF.getBytes());
    		// URL-encoded text is pure ASCII, so the default-charset getBytes gives the same bytes
    		// on any platform.
    		out.write(data.getBytes());
    		out.write(CRLF.getBytes());
			
			i++;
		}
		
		return 0;
	}
	
	/**
	 * Writes one part per FEHttpfileParam. The field name is formid, the filename is the
	 * URL-encoded basename of filePath, and the bytes are streamed raw in 64 KiB chunks. It
	 * returns 602 when there are no file params; a file that cannot be opened throws to the
	 * caller's catch.
	 */
	int sendHttpFile(OutputStream out)throws Exception{
		
		if(null == fileParams  || fileParams.length == 0)
			return 602;
		
		for(int i=0;i< fileParams.length;i++){
			
			String key = null;
			String filePath = fileParams[i].filePath;
			
			try{
				key = java.net.URLEncoder.encode(FEFile.basename(filePath),"UTF8");
			}catch (java.lang.Exception ex){
				key=FEFile.basename(filePath);
				ex.printStackTrace();
			}
			
    		out.write(BOUNDARY_LINE.getBytes());
    		out.write(boundary.getBytes());
    		out.write(CRLF.getBytes());
    		
    		String content_disposition = String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"",fileParams[i].formid,key);
    		out.write(content_disposition.getBytes());
    		
    		out.write(CRLF.getBytes());

    		String Content_Type="Content-Type: application/octet-stream";
    		out.write(Content_Type.getBytes());
    		out.write(CRLF.getBytes());
    		out.write(CRLF.getBytes());

    		
    		{
				InputStream in = new FileInputStream(filePath);
				if (in == null) 
					return 604;
				
				byte[] buffer = new byte[65536];
				int bytesRead = -1;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0,bytesRead);
				}
    		
	    		in.close();
    		}
    		
    		// Ends the file body so the next boundary starts on its own line.
    		out.write(CRLF.getBytes());
		}
		
		return 0;
	}	
	
	
	
	public void initTask(Object ctx) {
		this.ctx = ctx;
	}
	
	@SuppressWarnings("unchecked")
	public void setTaskArg(Object arg) {
		argDoc = (Doc)arg;
		taskid = argDoc.get("taskid");
		urlString = argDoc.get("url");
		httpParams = (String[])argDoc.geto("params");
		fileParams = (FEHttpfileParam[])argDoc.geto("fileParams");
		responseCode = 0;
		requestUrlString = null;
		content  = null;
		// A UUID without dashes, new for each task, so the boundary is unlikely to occur inside
		// uploaded bytes.
		boundary = String.format("----FEHttpForm%s",UUID.randomUUID().toString().replaceAll("-", ""));
	}
	
	public int startTaskCallBack(Object arg) {
		if(false == FEString.isFine(urlString)){
			handleHttpFinish();
			return 603;
		}
		
		FELog.Info("FEHttpUploadTask startTaskCallBack");
		
		requestUrlString = urlString;
		URL rurl = null;
		
		try {
			rurl = new URL(requestUrlString);
		} catch (MalformedURLException e){
			e.printStackTrace();
			handleHttpFinish();
			return 603;
		}
		
		int temp = 0;
		final int buffersize = 65536;
		byte[] buffer = new byte[buffersize];
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream sb = null;
		sb = new ByteArrayOutputStream();		
		OutputStream output = null;

		try {
			con = (HttpURLConnection)rurl.openConnection();
		    con.setDoInput(true);
		    con.setRequestMethod("POST");
		    con.setConnectTimeout(10000);
		    // The upload read timeout is configured in seconds and converted to milliseconds here.
		    con.setReadTimeout(FEHttpRequest.FEHttpUploadTimeOutSec * 1000);
		    // Asks for gzip; the response is unwrapped below only when Content-Encoding says gzip.
		    con.addRequestProperty("Accept-Encoding","gzip");
		    con.setRequestProperty("User-Agent", "FEHttp/1.0");
		    con.setRequestProperty("Content-Type",
		    		String.format("multipart/form-data; boundary=%s",boundary));
		    con.setUseCaches(false);
		    con.setDoOutput(true);
		    // add the globally configured custom HTTP headers
		    String[] keys = FEHttpRequest.GlobalHttpRequestHeaders.getKeys();
		    if(null != keys && keys.length > 0){
		    	FELog.Info("#FEHttpUploadTask.startTaskCallBack have Custom Http headers");
		    	for(int i=0;i<keys.length;i++){
			    	String key = keys[i];
			    	if(false == FEString.isFine(key)){
			    		continue;
			    	}
			    	String value = FEHttpRequest.GlobalHttpRequestHeaders.get(key);
			    	if(false == FEString.isFine(value)){
			    		continue;
			    	}
			    	
					FELog.Info("#FEHttpUploadTask.startTaskCallBack set Custom Http headers [%s]=>[%s]",key,value);
		    		
		    		// addRequestProperty appends, so a header already set above gets a second
		    		// value rather than being replaced.
		    		con.addRequestProperty(key,value);
		    	}
			}
		    
			// Every header must be set before this point, because HttpURLConnection rejects header
			// changes once it has connected.
			output = con.getOutputStream();	
			
			// form fields; a missing parameter list is not an error
			sendHttpParam(output,httpParams);
			
			// A nonzero result means there were no file params, so the request is abandoned with
			// 603 even though the fields were already written.
			temp = sendHttpFile(output);
			if(temp != 0){
				output.close();
				handleHttpFinish();
				return 603;
			}
			
    		// Closing delimiter "--boundary--" followed by CRLF.
    		output.write(BOUNDARY_LINE.getBytes());
	        output.write(boundary.getBytes());
	        output.write(BOUNDARY_LINE.getBytes());
    		output.write(CRLF.getBytes());
			output.flush();
			output.close();
						
			// Reading the status code sends the finished body and waits for the server.
			responseCode = con.getResponseCode();
			String ContentEncoding = con.getContentEncoding();
			if(FEString.isFine(ContentEncoding)){
				ContentEncoding = ContentEncoding.toLowerCase();
			}
				
			try{
				// The value was lowercased above, so "GZIP" also matches.
				if(FEString.isFine(ContentEncoding) && ContentEncoding.equals("gzip")){
					FELog.Info("FEHttpUploadTask httpURLConnection.getContentEncoding() [%s]",
							con.getContentEncoding().toLowerCase());
					in = new GZIPInputStream(con.getInputStream());
				}
				else{
					in = con.getInputStream();
				}
			} catch(Exception e){
				// HttpURLConnection.getInputStream throws for 4xx/5xx statuses, so those responses
				// usually fail here rather than at the status check.
				e.printStackTrace();
				handleHttpFinish();
				return 603;
			}
			
			if(in == null){
				handleHttpFinish();
				return 603;
			}
			
			// Only 200 counts as success; other 2xx codes such as 201 also return 603 with content
			// left null.
			if (HttpURLConnection.HTTP_OK != responseCode) { 
				FELog.Info("FEHttpUploadTask code[%d]",responseCode);
				handleHttpFinish();
				return 603;
			}
			else{
				FELog.Info("FEHttpUploadTask code[%d]",responseCode);
			}
			
			while ((temp = in.read(buffer,0,buffersize)) >= 0) {
				sb.write(buffer,0,temp);
			}
			
			// Decodes the collected bytes with the platform default charset.
			content = sb.toString();
			
		} catch(Exception e){
			e.printStackTrace();
			handleHttpFinish();
			return 603;
		} finally {
			// Runs on every path, after handleHttpFinish has already sent the result on the
			// failure paths.
			try{
				if(in != null)
					in.close();
			}catch(Exception e){
			}
			if(con != null)
				con.disconnect();
		}
	
		handleHttpFinish();
		
		return 0;
	}
	
	/**
	 * Called once per startTaskCallBack. On failure textContent is null and responseCode holds
	 * whatever was set before the failure.
	 */
	void handleHttpFinish(){
		FEHttpContent content = new FEHttpContent();
		content.url = requestUrlString;
		content.responseCode = responseCode;
		content.textContent = this.content;
		content.httpJsonObject = null;
		content.jsonObject = null;
		content.cacheHit = false;
		content.HttpMode = 1;
		content.taskid = taskid;

		FEStdHttpJsonFilterNoCache stdfilterNoCache  = new FEStdHttpJsonFilterNoCache();
	
		// The filter runs before the push, so the receiver gets the filtered object.
		stdfilterNoCache.contentFilter(content);
		
		FELog.Info("#handleHttpFinish [%s] send notify to UI",this.urlString);
		FEMessage message = new FEMessage();
		// FENotifyHandlThread dispatches on msg.notify, so the handler registered under this
		// taskid receives the FEHttpContent.
		message.notify = taskid;
		message.payLoad = content;
		FEMessageQueue.pushMessage(message);
	}

	public int endTaskCallBack() {
		return 0;
	}

	public String getTaskName() {
		return "FEHttpUploadTask";
	}
	
}
