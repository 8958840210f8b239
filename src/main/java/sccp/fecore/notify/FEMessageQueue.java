package sccp.fecore.notify;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Named message queues, each drained by its own FENotifyHandlThread. A message goes to every
 * queue that listens to its notify id.
 */
public class FEMessageQueue {
	
	static final HashMap<String,LinkedBlockingQueue<FEMessage>> queues = new HashMap<String,LinkedBlockingQueue<FEMessage>>();
	static final HashMap<String,FENotifyHandlThread> handlThreads = new HashMap<String,FENotifyHandlThread>();
	//<notifyID,queue names>
	static final HashMap<String,HashSet<String>> listeners = new HashMap<String,HashSet<String>>();
	
	public static synchronized void startMessageQueue(String queueName){
		if(queues.containsKey(queueName)){
			return;
		}
		queues.put(queueName,new LinkedBlockingQueue<FEMessage>());
		FENotifyHandlThread handlThread = new FENotifyHandlThread(queueName);
		handlThreads.put(queueName,handlThread);
		Thread thread = new Thread(handlThread,queueName);
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Messages still queued are dropped; the thread ends after its current pop.
	 */
	public static synchronized void stopMessageQueue(String queueName){
		FENotifyHandlThread handlThread = handlThreads.remove(queueName);
		if(handlThread != null){
			handlThread.setCancleFlag();
		}
		queues.remove(queueName);
		for(HashSet<String> names : listeners.values()){
			names.remove(queueName);
		}
	}
	
	public static synchronized FENotifyHandlThread getNotifyHandlThread(String queueName){
		return handlThreads.get(queueName);
	}
	
	public static synchronized void addNotify(String queueName,String notifyID){
		HashSet<String> names = listeners.get(notifyID);
		if(names == null){
			names = new HashSet<String>();
			listeners.put(notifyID,names);
		}
		names.add(queueName);
	}
	
	public static synchronized void pushMessage(FEMessage message){
		HashSet<String> names = listeners.get(message.notify);
		if(names == null){
			return;
		}
		for(String name : names){
			LinkedBlockingQueue<FEMessage> queue = queues.get(name);
			if(queue != null){
				queue.offer(message);
			}
		}
	}
	
	/**
	 * Waits up to half a second; null when nothing came or the queue is stopped.
	 */
	public static FEMessage popMessage(String queueName){
		LinkedBlockingQueue<FEMessage> queue;
		synchronized(FEMessageQueue.class){
			queue = queues.get(queueName);
		}
		if(queue == null){
			return null;
		}
		try{
			return queue.poll(500,TimeUnit.MILLISECONDS);
		}catch(InterruptedException e){
			return null;
		}
	}
}
