/*
 * Checked exception carrying the message for failures in session setup and channel opening.
 */
package jallavio.app.pbsjobs;

public class SessionException extends Exception {

	private static final long serialVersionUID = 5351783429915624925L;
	
	public SessionException() {
		super();
	}
	
	public SessionException(String msg) {
		super(msg);
	}
}
