package backend;

/**
 * Part of the stand-in backend: an error reply. An action throws it and the client gets
 * {"code": code, "msg": msg}.
 */
public final class Fail extends Exception {
	public final int code;

	public Fail(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
