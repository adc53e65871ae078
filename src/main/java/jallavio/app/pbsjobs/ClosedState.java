/*
 * Closed state of a host, shared as one lazily created instance. Opening connects the session
 * first and switches the host to the open state only if that succeeds.
 */
package jallavio.app.pbsjobs;

public class ClosedState extends HostState {
	private static final long serialVersionUID = -1112112516840963085L;
	private static HostState state;
	
    protected ClosedState() {
    	
    }

	public static final HostState instance() {
		if(state == null) {
			createState();
		}
		return state;
	}

	private static void createState() {
		state = new ClosedState();
	}

	public void open(Host host, Session session) throws SessionException {
		session.connect();
		// If session.connect throws, this line is skipped and the host stays closed.
		host.setState(OpenState.instance());
	}

	public boolean isLoginValid() {
		return true;
	}
}
