/*
 * Singleton host state for a host whose login has not yet been checked. Credential setters pass
 * straight to the session, and verifyLogin makes a connect and disconnect round trip, then moves
 * the host to LoginVerified.
 */
package jallavio.app.pbsjobs;

public class LoginNotVerified extends HostState {
	private static final long serialVersionUID = -719067741313801455L;
	private static HostState state = null;

	public static final HostState instance() {
		if (state == null) {
			createState();
		}
		return state;
	}
	
	private static void createState() {
		state = new LoginNotVerified();
	}
	
	public void verifyLogin(Host host, Session session) throws HostException, SessionException {
		try {
			session.connect();
			session.disconnect();
			// Reached only when connect and disconnect both succeed.
			host.setState(LoginVerified.instance());
		} catch (SessionException e) {
			// The message is kept on the host and the exception is thrown again, so callers also
			// see it.
			host.setErrorMessage(e.getMessage());
			throw e;
		}
	}
	
	public void setHostname(Host host, Session session, String hostname) {
		session.setHost(hostname);
	}
	
	public void setUsername(Host host, Session session, String username) {
		session.setUsername(username);
	}
	
	public void setPassword(Host host, Session session, String password) {
		session.setPassword(password);
	}
}
