package jallavio.app.pbsjobs;

/**
 * This exception is thrown when an illegal operation is 
 * attempted on a Host object.  That  is,  when the 
 * calling method is not allowed to be called from the 
 * Host's state.
 */
public class HostException extends RuntimeException
{
	private static final long serialVersionUID = 5351783429915624925L;

	/**
	 * Unchecked, so callers are not forced to catch it. CommandService catches it explicitly.
	 */
	public HostException() { super(); }
    public HostException(String s) { super(s); }
}
