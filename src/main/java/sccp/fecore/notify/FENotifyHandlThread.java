/*
 * Runs a loop that pops messages from one named FEMessageQueue and passes each payload to the
 * FENotifyCallBack registered under the message's notify id. addtNotifyHandler registers a
 * callback and subscribes the queue to that id. run keeps polling until setCancleFlag is called,
 * and all map access is locked on the map.
 */
package sccp.fecore.notify;

import java.util.HashMap;

import sccp.fecore.base.FELog;

public class FENotifyHandlThread implements Runnable {
	
	public interface FENotifyHandler {
		
		int finishCallBack(Object
				content);
		
		int prepareCallBack(Object content);
		
		int processCallBack(Object content);
		
		int setContext(Object client);
		
		Object getContext();
	}
	
	//<notifyID,handle>
	HashMap<String,FENotifyCallBack> fehandlerMap = new HashMap<String,FENotifyCallBack>();
	
	String messageQueueName;
	/**
	 * Volatile so that a cancel set from another thread is seen by the loop.
	 */
	volatile boolean cancleFlag = false;
	
	public FENotifyHandlThread(String messageQueueName){
		this.messageQueueName = messageQueueName;
	}
	
	@Override
	public void run() {

		while(true != cancleFlag){
			FEMessage msg= FEMessageQueue.popMessage(messageQueueName);

			
			if(msg != null){
				
				FENotifyCallBack handler;
				
				synchronized(fehandlerMap){					
					handler = fehandlerMap.get(msg.notify);	
					// Messages whose id has no handler are dropped.
					if(handler == null){
						continue;
					}
				}
				
				// Called outside the lock, so a slow handler does not block registration.
				handler.finishCallBack(msg.payLoad);

			}
		}
		FELog.Debug("FENotifyHandlThread cancle...");
	}
	
	/**
	 * The first registration for an id wins; later calls with the same id are ignored.
	 */
	public void addtNotifyHandler(FENotifyCallBack handlerCallback,String notifyID){
		
		synchronized(fehandlerMap){
			FENotifyCallBack tmpHandle  = fehandlerMap.get(notifyID);
			
			if(tmpHandle == null){
				fehandlerMap.put(notifyID,handlerCallback);
				FEMessageQueue.addNotify(messageQueueName,notifyID);
			}
		}
	}
	
	public void setCancleFlag(){
		FELog.Debug("############################## FENotifyHandlThread ##############################");
		cancleFlag=true;
	}
}
