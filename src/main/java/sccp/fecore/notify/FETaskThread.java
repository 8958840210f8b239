package sccp.fecore.notify;

import sccp.fecore.base.Doc;

/**
 * Runs its task on each argument of the helper's queue, one after another, for good.
 */
public class FETaskThread extends Thread {
	
	FETaskHelper helper;
	FETask task;
	
	public FETaskThread(FETaskHelper helper,FETask task){
		this.helper = helper;
		this.task = task;
		setDaemon(true);
	}
	
	public void startTask(){
		start();
	}
	
	@Override
	public void run() {
		while(true){
			Doc arg = helper.getTask();
			task.setTaskArg(arg);
			task.startTaskCallBack(arg);
			task.endTaskCallBack();
		}
	}
}
