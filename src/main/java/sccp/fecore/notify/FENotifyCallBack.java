package sccp.fecore.notify;

/**
 * A callback for one notify id of a FENotifyHandlThread; only finishCallBack is called.
 */
public abstract class FENotifyCallBack implements FENotifyHandlThread.FENotifyHandler {
	
	Object context;
	
	public int prepareCallBack(Object content) {
		return 0;
	}
	
	public int processCallBack(Object content) {
		return 0;
	}
	
	public int setContext(Object client) {
		context = client;
		return 0;
	}
	
	public Object getContext() {
		return context;
	}
}
