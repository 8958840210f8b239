package sccp.fecore.http;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import android.os.Handler;
import android.os.Message;

import sccp.fecore.base.Doc;
import sccp.fecore.notify.FEMessageQueue;
import sccp.fecore.notify.FENotifyCallBack;
import sccp.fecore.notify.FENotifyHandlThread;
import sccp.fecore.notify.FETaskHelper;

/**
 * Runs requests on its worker pools and hands each reply, as an FEHttpContent, to the caller's
 * Handler through the named message queue. Params alternate key/value. The task name is the
 * task id: it names the reply and keys the cached copy.
 */
public class FEHttpRequest {
	
	public static final int RequestHandlerMessageId = 1 << 9;
	public static final int UploadHandlerMessageId = RequestHandlerMessageId + 1;
	
	public static int HttpRequestTimeOutSec = 30;
	public static int FEHttpUploadTimeOutSec = 60;
	public static Doc GlobalHttpRequestHeaders = new Doc();
	
	static FETaskHelper requestHelper = null;
	static FETaskHelper uploadHelper = null;
	
	/**
	 * The Handler and what of the latest call per task id of each queue. A queue thread keeps the
	 * first callback of an id, so the callback looks its target up here on each reply; the entry
	 * goes when the queue thread does.
	 */
	static final Map<FENotifyHandlThread,HashMap<String,Message>> targets = new WeakHashMap<FENotifyHandlThread,HashMap<String,Message>>();
	
	/**
	 * An unexpired cached reply of the same task name is delivered instead of asking the network.
	 */
	public static void GetJson(String queueName,String taskName,Handler handler,String cacheExpireSec,String url,String... params){
		request(queueName,taskName,handler,"GET",cacheExpireSec,url,FEStdHttpJsonFilter.class,params);
	}
	
	public static void PostJson(String queueName,String taskName,Handler handler,String cacheExpireSec,String url,String... params){
		request(queueName,taskName,handler,"POST",cacheExpireSec,url,FEStdHttpJsonFilter.class,params);
	}
	
	/**
	 * Always asks the network.
	 */
	public static void PostJsonRefresh(String queueName,String taskName,Handler handler,String cacheExpireSec,String url,String... params){
		request(queueName,taskName,handler,"POST",cacheExpireSec,url,FEStdHttpJsonFilterNoCache.class,params);
	}
	
	public static void Upload(String queueName,String taskName,Handler handler,String url,FEHttpfileParam[] fileParams,String... params){
		Doc doc = new Doc();
		doc.set("taskid",taskName);
		doc.set("url",url);
		doc.set("params",params);
		doc.set("fileParams",fileParams);
		listen(queueName,taskName,handler,UploadHandlerMessageId);
		synchronized(FEHttpRequest.class){
			if(uploadHelper == null){
				uploadHelper = new FETaskHelper();
				uploadHelper.init(FEHttpUploadTask.class.getName(),2,null);
			}
		}
		uploadHelper.addTask(doc);
	}
	
	static void request(String queueName,String taskName,Handler handler,String method,String cacheExpireSec,String url,Class<?> filter,String... params){
		Doc doc = new Doc();
		doc.set("taskid",taskName);
		doc.set("method",method);
		doc.set("url",url);
		doc.set("params",params);
		doc.set("cache_expire_sec",cacheExpireSec);
		doc.set("HttpContentFilterClassName",filter.getName());
		listen(queueName,taskName,handler,RequestHandlerMessageId);
		synchronized(FEHttpRequest.class){
			if(requestHelper == null){
				requestHelper = new FETaskHelper();
				requestHelper.init(FEHttpRequestTask.class.getName(),4,null);
			}
		}
		requestHelper.addTask(doc);
	}
	
	/**
	 * A queue that is not started hears nothing.
	 */
	static void listen(String queueName,final String taskid,Handler handler,int what){
		final FENotifyHandlThread handlThread = FEMessageQueue.getNotifyHandlThread(queueName);
		if(handlThread == null){
			return;
		}
		synchronized(targets){
			HashMap<String,Message> queueTargets = targets.get(handlThread);
			if(queueTargets == null){
				queueTargets = new HashMap<String,Message>();
				targets.put(handlThread,queueTargets);
			}
			queueTargets.put(taskid,Message.obtain(handler,what));
		}
		handlThread.addtNotifyHandler(new FENotifyCallBack() {
			public int finishCallBack(Object content) {
				Message target;
				synchronized(targets){
					target = targets.get(handlThread).get(taskid);
				}
				if(target.getTarget() == null){
					return -1;
				}
				Message message = Message.obtain(target);
				message.obj = content;
				message.sendToTarget();
				return 0;
			}
		},taskid);
	}
}
