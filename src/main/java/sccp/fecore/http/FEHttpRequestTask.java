/*
 * Performs a text HTTP request backed by a cache kept in FEStdData under the "FEHTTP" store, keyed
 * by the task id. setTaskArg loads the request and clears per-request state. startTaskCallBack
 * first looks up cached text. If there is any, handleCacheHit publishes it at once, and the
 * network fetch then runs unless the optional FEHttpContentFilter accepts the cached copy and
 * reports that no request is needed. handleHttpFinish publishes the network result, and the filter
 * decides whether that result is written back to the cache with the requested expiry and whether
 * listeners are notified at all.
 */
package sccp.fecore.http;

import java.io.ByteArrayOutputStream;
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
import sccp.fecore.storage.FEStdData;

public class FEHttpRequestTask implements FETask {
    public final static String StdDataId = "FEHTTP";

    Object ctx = null;
    Doc argDoc = null;
    int responseCode = 0;
    String taskid = null;
    String method = null;
    String urlString = null;
    String requestUrlString = null;
    String[] httpParams = null;
    String jsonString = null;
    String content = null;
    /**
     * Cache lifetime in seconds, passed to FEStdData.setString. setTaskArg replaces the one-day
     * default (86400) with the value read from the Doc.
     */
    long cache_expire_sec = 24 * 60 * 60;

    FEHttpContentFilter feHttpContentFilter = null;

    /**
     * Pairs alternating name/value entries. Values are URL-encoded as UTF-8 and names are used as
     * given, so {"id","7","t","a&b"} gives "id=7&t=a%26b". A trailing name with no value becomes
     * "name=", and an empty array returns null.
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
                    utf8 = httpParams[i];
                    e.printStackTrace();
                }
                sb.append(utf8);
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

    @Override
    public void setTaskArg(Object arg) {
        // Resets response code, request URL, content and filter so that a reused task does not
        // carry over the previous request's result. jsonString and cache_expire_sec are read from
        // the Doc on each call. If the filter class cannot be loaded or instantiated, the task
        // runs without a filter.
        argDoc = (Doc) arg;
        taskid = argDoc.get("taskid");
        method = argDoc.get("method");
        urlString = argDoc.get("url");
        httpParams = (String[]) argDoc.geto("params");
        jsonString = argDoc.get("jsonString");
        cache_expire_sec = argDoc.getl("cache_expire_sec");

        responseCode = 0;
        requestUrlString = null;
        content = null;
        feHttpContentFilter = null;
        String HttpContentFilterClassName = argDoc.get("HttpContentFilterClassName");
        if (FEString.isFine(HttpContentFilterClassName)) {
            try {
                feHttpContentFilter = (FEHttpContentFilter) Class.forName(HttpContentFilterClassName).newInstance();
            } catch (Exception e) {
                feHttpContentFilter = null;
                e.printStackTrace();
            }
            FELog.Info("#FEHttpRequestTask.setTaskArg HttpContentFilterClassName[%s]", HttpContentFilterClassName);
        }
    }

    @Override
    public int startTaskCallBack(Object arg) {
        String httpParamString = null;
        if (httpParams != null && httpParams.length > 0) {
            httpParamString = getHttpParam(httpParams);
        }

        // Failures before the cache lookup report content as null, because setTaskArg cleared it.
        if (!FEString.isFine(urlString)) {
            handleHttpFinish();
            return 603;
        }
        FELog.Info("FEHttpRequestTask startTaskCallBack");
        if (method.equals("GET")) {
            if (httpParamString != null) {
                requestUrlString = String.format("%s?%s", urlString, httpParamString);
            } else {
                requestUrlString = urlString;
            }
            FELog.Info("#Get url[%s]", requestUrlString);
        } else {
            requestUrlString = urlString;
            FELog.Info("#Post url[%s] httpParamString[%s]", requestUrlString, httpParamString);
        }
        URL url;
        try {
            url = new URL(requestUrlString);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            handleHttpFinish();
            return 603;
        }

        // cacheHit starts non-zero, so when nothing is cached the code below treats the lookup as
        // a miss.
        content = FEStdData.getString(StdDataId, taskid);
        int cacheHit = 602;
        // On a hit the cached text is pushed to listeners at once. The network request is skipped
        // only when the filter accepted that text (contentFilter returned 0) and needToRequest is
        // false. Without a filter, a hit is still followed by a fresh request.
        if (FEString.isFine(content)) {
            cacheHit = handleCacheHit();
            if (cacheHit == 0 && feHttpContentFilter != null && !feHttpContentFilter.needToRequest()) {
                FELog.Info("#FEHttpRequestTask.startTaskCallBack feHttpContentFilter.needToRequest() is false");
                return 0;
            }
        }
        // When the cache missed or the filter rejected the cached text, the filter receives
        // setNetWorkRefresh(true) before the fetch.
        if (cacheHit != 0) {
            FELog.Info("#FEHttpRequestTask.startTaskCallBack force handleHttpFinish to Refresh UI");
            if (feHttpContentFilter != null) {
                feHttpContentFilter.setNetWorkRefresh(true);
            }
        }
        // This 64 KiB buffer is only a read chunk; the whole body accumulates in the
        // ByteArrayOutputStream.
        int bufferLen = 64 * 1024;
        byte[] buffer = new byte[bufferLen];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        HttpURLConnection httpURLConnection = null;
        InputStream is = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod(method);
            // The connect timeout is 10 seconds. The read timeout is
            // FEHttpRequest.HttpRequestTimeOutSec scaled to milliseconds.
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(FEHttpRequest.HttpRequestTimeOutSec * 1000);
            httpURLConnection.addRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestProperty("User-Agent", "FEHttp/1.0");
            // Each shared header accepted by FEString.isFine is added with addRequestProperty,
            // which appends a value rather than replacing one. A shared header with the same name
            // as one set above is therefore sent in addition to it.
            String[] customHeaders = FEHttpRequest.GlobalHttpRequestHeaders.getKeys();
            if (customHeaders != null && customHeaders.length > 0) {
                FELog.Info("#FEHttpRequestTask.startTaskCallBack have Custom Http headers");
                for (int headerIndex = 0; headerIndex < customHeaders.length; headerIndex++) {
                    String headerKey = customHeaders[headerIndex];
                    if (FEString.isFine(headerKey)) {
                        String headerValue = FEHttpRequest.GlobalHttpRequestHeaders.get(headerKey);
                        if (FEString.isFine(headerValue)) {
                            FELog.Info(
                                    "#FEHttpRequestTask.startTaskCallBack set Custom Http headers [%s]",
                                    headerKey);
                            httpURLConnection.addRequestProperty(headerKey, headerValue);
                        }
                    }
                }
            }
            httpURLConnection.setUseCaches(false);
            // Form parameters take precedence: jsonString is sent as application/json only for a
            // POST that has no params. GET never sends a body, so jsonString is ignored there.
            if (method.equals("POST") && httpParamString != null) {
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(httpParamString.getBytes("UTF8"));
                os.flush();
                os.close();
            } else if (method.equals("POST") && jsonString != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream os = httpURLConnection.getOutputStream();
                os.write(jsonString.getBytes("UTF8"));
                os.flush();
                os.close();
            }
            try {
                // Reading the status opens the connection. Gzip bodies are decoded because gzip
                // was requested above, and lower-casing makes the match case-insensitive.
                responseCode = httpURLConnection.getResponseCode();
                String contentEncoding = httpURLConnection.getContentEncoding();
                if (FEString.isFine(contentEncoding)) {
                    contentEncoding = contentEncoding.toLowerCase();
                }
                if (FEString.isFine(contentEncoding) && contentEncoding.equals("gzip")) {
                    FELog.Info("FEHttpRequestTask httpURLConnection.getContentEncoding() [%s]",
                            httpURLConnection.getContentEncoding().toLowerCase());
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
            // Any status other than 200 is a failure. After a cache hit, content still holds the
            // cached text here, so the failure message carries that text with cacheHit false.
            if (HttpURLConnection.HTTP_OK != code) {
                FELog.Info("FEHttpRequestTask code[%d]", code);
                handleHttpFinish();
                return 603;
            }

            FELog.Info("FEHttpRequestTask code[%d]", code);
            // The body is read to the end with no size limit, then turned into text with the
            // platform default charset.
            while (true) {
                int len = is.read(buffer, 0, bufferLen);
                if (len < 0)
                    break;
                sb.write(buffer, 0, len);
            }
            // Replacing content here is what makes handleHttpFinish see the fresh body instead of
            // the cached one.
            content = sb.toString();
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
            // On the successful path the stream and connection close before handleHttpFinish runs.
            // On the early returns they close after it.
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        handleHttpFinish();
        return 0;
    }

    /**
     * Publishes the cached text as a cacheHit=true message before any network work, so
     * responseCode is still 0 here. The filter runs first and may change the object before it is
     * queued. Its return value, or 0 when there is no filter, becomes the caller's cacheHit. The
     * message is pushed whatever the filter returns.
     */
    int handleCacheHit() {
        FEHttpContent feHttpContent = new FEHttpContent();
        feHttpContent.url = requestUrlString;
        feHttpContent.responseCode = responseCode;
        feHttpContent.textContent = content;
        feHttpContent.httpJsonObject = null;
        feHttpContent.jsonObject = null;
        feHttpContent.cacheHit = true;
        if (method.equals("GET"))
            feHttpContent.HttpMode = 0;
        else
            feHttpContent.HttpMode = 1;
        feHttpContent.taskid = taskid;

        int ret = 0;
        if (feHttpContentFilter != null) {
            ret = feHttpContentFilter.contentFilter(feHttpContent);
        }
        FELog.Info("#handleCacheHit [%s] send notify to UI", urlString);
        FEMessage feMessage = new FEMessage();
        feMessage.notify = taskid;
        feMessage.payLoad = feHttpContent;
        FEMessageQueue.pushMessage(feMessage);

        return ret;
    }

    /**
     * Called on every return path of startTaskCallBack except the early exit after an accepted
     * cache hit, with content holding the fetched body, the cached text or null. With a filter, a
     * return of 0 from contentFilter followed by a true canCache writes feHttpContent.textContent,
     * which the filter may have changed, to the cache for cache_expire_sec. Without a filter the
     * result is always queued and never cached.
     */
    void handleHttpFinish() {
        FEHttpContent feHttpContent = new FEHttpContent();
        feHttpContent.url = requestUrlString;
        feHttpContent.responseCode = responseCode;
        feHttpContent.textContent = content;
        feHttpContent.httpJsonObject = null;
        feHttpContent.jsonObject = null;
        feHttpContent.cacheHit = false;
        if (method.equals("GET"))
            feHttpContent.HttpMode = 0;
        else
            feHttpContent.HttpMode = 1;
        feHttpContent.taskid = taskid;

        if (feHttpContentFilter != null) {
            int ret = feHttpContentFilter.contentFilter(feHttpContent);
            if (ret == 0) {
                boolean save = feHttpContentFilter.canCache(feHttpContent);
                if (save) {
                    FEStdData.setString(StdDataId, taskid, feHttpContent.textContent, cache_expire_sec);
                }

            }
            // This check runs whether or not the content was cached, so a filter can store a
            // result and still keep it from listeners.
            if (!feHttpContentFilter.needToNetWorkRefresh(feHttpContent)) {
                FELog.Info("#handleHttpFinish [%s] do not send notify to UI", urlString);
                return;
            }
        }

        FELog.Info("#handleHttpFinish [%s] send notify to UI", urlString);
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
        return "FEHttpRequestTask";
    }

}
