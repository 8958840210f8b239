package sccp.fecore.notify;

/**
 * A message for every queue that listens to its notify id.
 */
public class FEMessage {
	public String notify;
	public Object payLoad;
}
