/*
 * Fixed-size worker pool. init creates threadnum task objects by class name, capped at MaxThread,
 * wraps each in an FETaskThread and starts them all. addTask appends work to a Vector and wakes a
 * waiter, and getTask hands out the items in FIFO order, blocking through waitQueue while the
 * queue is empty.
 */
package sccp.fecore.notify;

import java.util.Vector;

import sccp.fecore.base.Doc;

public class FETaskHelper {
	
	public final int MaxThread = 200;
    Vector queue = null;  
    int actThreadNum = 0;
    FETaskThread[] fetaskthreads;
    
    public FETaskHelper(){
    	queue = null;
    	actThreadNum = 0;
    	fetaskthreads = new FETaskThread[MaxThread];
    }
	
    /**
     * Waits only when the queue is empty and returns after one wakeup; getTask's loop checks the
     * queue again.
     */
    public synchronized void waitQueue(){
        try {
            if (queue.isEmpty())
                wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }  
    }
    
    public synchronized void notifyQueue(){
        notify();
    }

    public synchronized void handleIdle(){
    }  
    
	public int init(String classname,int threadnum,Object ctx){
		
		queue = new Vector();
		int i=0;
		
		if(threadnum > MaxThread){
			threadnum = MaxThread;
		}
		
		for(i=0;i<threadnum;i++){
			FETask task = null;
			
			try{
				// Needs a public no-arg constructor; any failure returns -1, and the threads built
				// so far are never started.
				task = (FETask)Class.forName(classname).newInstance();
				task.initTask(ctx);
			}catch(Exception ex){
				ex.printStackTrace();
				return -1;
			}
			
			fetaskthreads[i] = new FETaskThread(this,task);
			fetaskthreads[i].setName(String.format("thread_%s_%d",classname,i));
			
		}
		
		// Threads are started only after every task has been created.
		for(i=0;i<threadnum;i++){
			fetaskthreads[i].startTask();
		}
		
		return  0;
	}

	@SuppressWarnings("unchecked")
	public int addTask(Object data){
		synchronized (queue) {
			queue.add(data);
		}
		// Wakes one waiting thread for each added item.
		this.notifyQueue();
		return 0;
	}
	
	/**
	 * Queued items are cast to Doc, so addTask callers must pass Doc objects.
	 */
	Doc getTask(){
		
		Doc arg = null;
		
		while(true){
			synchronized (queue) {
				if(false == queue.isEmpty()){
					arg = (Doc)queue.firstElement();
					queue.remove(0);
					return arg;
				}
			}
			
			waitQueue();
		}
	}

}
