package sccp.fecore.notify;

/**
 * The work of one FETaskThread; FETaskHelper builds each by reflection.
 */
public interface FETask {
	
	void initTask(Object ctx);
	
	void setTaskArg(Object arg);
	
	int startTaskCallBack(Object arg);
	
	int endTaskCallBack();
	
	String getTaskName();
}
