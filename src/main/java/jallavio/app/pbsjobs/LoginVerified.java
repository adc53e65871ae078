/*
 * Singleton host state after a successful login check: it reports the login as valid, and open()
 * connects the session and only then switches the host to OpenState.
 */
package jallavio.app.pbsjobs;

public class LoginVerified extends HostState {
	private static final long serialVersionUID = -1085951407210086013L;
	private static HostState state = null;

	public static final HostState instance() {
		if (state == null) {
			createState();
		}
		return state;
	}
	
	private static void createState() {
		state = new LoginVerified();
	}

	public boolean isLoginValid() {
		return true;
	}
	
	public void open(Host host, Session session) throws HostException, SessionException {
		session.connect();
		host.setState(OpenState.instance());
	}
	
}
