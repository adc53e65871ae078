/*
 * Unchecked exception, with or without a message, for failures in child operations.
 */
package jallavio.app.pbsjobs;

public class ChildOperationException extends RuntimeException {
	private static final long serialVersionUID = 3189351964012519877L;

	public ChildOperationException() {
		super();
	}
	
	public ChildOperationException(String msg) {
		super(msg);
	}
}
