package sccp.fecore.notify;

import java.util.ArrayList;

/** For the tests: screens left by an earlier test stop hearing replies. */
public final class Queues {
	public static void stopAll() {
		for (String name : new ArrayList<String>(FEMessageQueue.handlThreads.keySet())) {
			FEMessageQueue.stopMessageQueue(name);
		}
	}
}
