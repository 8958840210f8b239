/*
 * Fetches one HTTP resource as raw bytes and hands the result to the message queue. setTaskArg
 * loads the request from a Doc and resets per-request state. startTaskCallBack builds the URL,
 * sends the request and reads body bytes into a fixed-size buffer; each of its return paths calls
 * handleHttpFinish. handleHttpFinish copies the bytes that were read into a new FEHttpContent and
 * pushes it as an FEMessage whose notify key is the task id, so listeners get a message on success
 * and on failure. setTaskArg must run before startTaskCallBack, because method and URL are set
 * only there.
 */
package sccp.fecore.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import sccp.fecore.base.Doc;
import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.notify.FEMessage;
import sccp.fecore.notify.FEMessageQueue;
import sccp.fecore.notify.FETask;

public class FEHttpImageTask implements FETask {
    /**
     * Capacity of the body buffer, 256 * 1024 = 262144 bytes. Both the read loop and the copy in
     * handleHttpFinish are sized by it, so a longer body is cut off at this length.
     */
    final static int HttpContentBufferLen = 256 * 1024;
    final static String StdDataId = "FEHTTP";

    Object ctx = null;
    Doc argDoc = null;
    int responseCode = 0;
    String taskid = null;
    String method = null;
    String urlString = null;
    String requestUrlString = null;
    String[] httpParams = null;

    FEHttpContentFilter feHttpContentFilter = null;

    int bufferLen = HttpContentBufferLen;
    byte[] buffer = null;
    int rlen = 0;

    /**
     * Joins params, taken as alternating name/value entries, into one query string. Names are
     * appended as given and only values are URL-encoded as UTF-8, so {"q","a b","n","1"} gives
     * "q=a+b&n=1". With an odd count the last name gets "=" and no value: {"q","x","k"} gives
     * "q=x&k=". An empty array returns null.
     */
    String getHttpParam(String[] httpParams) {
        if (httpParams.length == 0)
            return null;
        String utf8 = null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (true) {
            sb.append(httpParams[i]);
            sb.append("=");
            if (++i < httpParams.length) {
                try {
                    utf8 = URLEncoder.encode(httpParams[i], "UTF8");
                } catch (Exception e) {
                    // If encoding fails, the raw value is used so the pair is still sent.
                    utf8 = httpParams[i];
                    e.printStackTrace();
                }
                sb.append(utf8);
                // The separator is written only when another name follows, so the result never
                // ends with "&".
                if (i != httpParams.length - 1) {
                    sb.append("&");
                }
                if (++i == httpParams.length)
                    break;
            } else
                break;
        }
        return sb.toString();
    }

    @Override
    public void initTask(Object ctx) {
        this.ctx = ctx;
    }

    /**
     * Clears per-request state so a reused task does not report the previous request's URL,
     * response code or body. A filter class needs a public no-arg constructor; if it cannot be
     * created the task runs without one.
     */
    @Override
    public void setTaskArg(Object arg) {
        argDoc = (Doc) arg;
        taskid = argDoc.get("taskid");
        method = argDoc.get("method");
        urlString = argDoc.get("url");
        httpParams = (String[]) argDoc.geto("params");
        responseCode = 0;
        rlen = 0;
        requestUrlString = null;
        feHttpContentFilter = null;
        String HttpContentFilterClassName = argDoc.get("HttpContentFilterClassName");
        if (FEString.isFine(HttpContentFilterClassName)) {
            try {
                feHttpContentFilter = (FEHttpContentFilter) Class.forName(HttpContentFilterClassName).newInstance();
            } catch (Exception e) {
                feHttpContentFilter = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public int startTaskCallBack(Object arg) {
        String httpParamString = null;
        // A null or empty params array leaves httpParamString null, so GET uses the bare URL and
        // POST sends no body.
        if (httpParams != null && httpParams.length > 0) {
            httpParamString = getHttpParam(httpParams);
        }

        // A missing URL is still reported through handleHttpFinish, with a null request URL and
        // zero body length, before 603 is returned.
        if (!FEString.isFine(urlString)) {
            handleHttpFinish();
            return 603;
        }
        FELog.Info("FEHttpImageTask startTaskCallBack");
        // Only GET puts the parameters in the query string. Any other method uses the URL as
        // given, and POST sends the parameters as the body further down.
        if (method.equals("GET")) {
            if (httpParamString != null) {
                requestUrlString = String.format("%s?%s", urlString, httpParamString);
            } else {
                requestUrlString = urlString;
            }
            FELog.Info("#Get url[%s]", requestUrlString);
        } else {
            requestUrlString = urlString;
            FELog.Info("#FEHttpImageTask Post url[%s] httpParamString[%s]", requestUrlString, httpParamString);
        }
        URL url;
        try {
            url = new URL(requestUrlString);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            handleHttpFinish();
            return 603;
        }

        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod(method);
            // Connecting may take up to 10 seconds. The read timeout is
            // FEHttpRequest.HttpRequestTimeOutSec converted from seconds to milliseconds.
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(FEHttpRequest.HttpRequestTimeOutSec * 1000);
            httpURLConnection.addRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestProperty("User-Agent", "FEHttp/1.0");
            // Shared headers from FEHttpRequest.GlobalHttpRequestHeaders are added to each
            // request; a key or value that FEString.isFine rejects is skipped.
            String[] customHeaders = FEHttpRequest.GlobalHttpRequestHeaders.getKeys();
            if (customHeaders != null && customHeaders.length > 0) {
                FELog.Info("#FEHttpImageTask.startTaskCallBack have Custom Http headers");
                for (int headerIndex = 0; headerIndex < customHeaders.length; headerIndex++) {
                    String headerKey = customHeaders[headerIndex];
                    if (FEString.isFine(headerKey)) {
                        String headerValue = FEHttpRequest.GlobalHttpRequestHeaders.get(headerKey);
                        if (FEString.isFine(headerValue)) {
                            FELog.Info("#FEHttpImageTask.startTaskCallBack set Custom Http headers [%s]",
                                    headerKey);
                            httpURLConnection.addRequestProperty(headerKey, headerValue);
                        }
                    }
                }
            }
            httpURLConnection.setUseCaches(false);
            // The form body must be fully written and closed before getResponseCode below. It is
            // sent as UTF-8 bytes with no explicit Content-Type header.
            if (method.equals("POST") && httpParamString != null) {
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(httpParamString.getBytes("UTF8"));
                os.flush();
                os.close();
            }
            // Reading the status opens the connection. Decoding is needed because gzip was
            // requested above, and lower-casing makes the match case-insensitive.
            responseCode = httpURLConnection.getResponseCode();
            String contentEncoding = httpURLConnection.getContentEncoding();
            if (FEString.isFine(contentEncoding)) {
                contentEncoding = contentEncoding.toLowerCase();
            }
            try {
                if (FEString.isFine(contentEncoding) && contentEncoding.equals("gzip")) {
                    is = new GZIPInputStream(httpURLConnection.getInputStream());
                } else {
                    is = httpURLConnection.getInputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleHttpFinish();
                return 603;
            }

            if (is == null) {
                handleHttpFinish();
                return 603;
            }
            int code = responseCode;
            // Any status other than 200 is reported as a failure carrying the received code and a
            // body length of 0, because rlen is still 0 at this point.
            if (HttpURLConnection.HTTP_OK != code) {
                FELog.Info("FEHttpImageTask code[%d]", code);
                handleHttpFinish();
                return 603;
            }
            FELog.Info("FEHttpImageTask code[%d]", code);
            // rlen is both the write offset into buffer and the count that is later copied. Each
            // read asks only for the space that is left, so the loop stops at end of stream or
            // once 262144 bytes are held. For example, reads of 100000, 100000 and 62144 bytes
            // fill the buffer and end the loop.
            rlen = 0;
            buffer = new byte[bufferLen];
            while (true) {
                int len = is.read(buffer, rlen, bufferLen - rlen);
                if (len < 0)
                    break;
                rlen += len;
                if (rlen >= bufferLen) {
                    FELog.Info("FEHttpImageTask Buffer is full");
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            handleHttpFinish();
            return 603;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        handleHttpFinish();
        return 0;
    }

    /**
     * Builds the result from the current fields, so it must run after responseCode,
     * requestUrlString and rlen hold their final values. The payload buffer is a new 262144-byte
     * array holding the first rlen bytes, so reusing this task's buffer later cannot change a
     * result that is already queued. HttpMode is 0 for GET and 1 for any other method. cacheHit is
     * false because this task reads no cache.
     */
    void handleHttpFinish() {
        FEHttpContent feHttpContent = new FEHttpContent();
        feHttpContent.url = requestUrlString;
        feHttpContent.responseCode = responseCode;

        feHttpContent.buffer = new byte[HttpContentBufferLen];
        // buffer is still unallocated when the request fails before any data was read
        if (buffer != null) {
            System.arraycopy(buffer, 0, feHttpContent.buffer, 0, rlen);
        }
        feHttpContent.buffer_rlen = rlen;

        feHttpContent.cacheHit = false;
        if (method.equals("GET"))
            feHttpContent.HttpMode = 0;
        else
            feHttpContent.HttpMode = 1;
        feHttpContent.taskid = taskid;

        FELog.Info("#FEHttpImageTask handleHttpFinish [%s] send notify to UI", urlString);
        FEMessage feMessage = new FEMessage();
        feMessage.notify = taskid;
        feMessage.payLoad = feHttpContent;
        FEMessageQueue.pushMessage(feMessage);
    }

    @Override
    public int endTaskCallBack() {
        return 0;
    }

    @Override
    public String getTaskName() {
        return "FEHttpImageTask";
    }

}
