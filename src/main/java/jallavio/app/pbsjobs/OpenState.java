/*
 * Singleton host state for a connected session. Credentials cannot change while open, close
 * disconnects and moves the host to ClosedState, and execute runs one command over an exec
 * channel.
 */
package jallavio.app.pbsjobs;

import java.io.IOException;

public class OpenState extends HostState {
	private static final long serialVersionUID = -5477112825575165626L;
	private static HostState state = null;

	public static final HostState instance() {
		if (state == null) {
			createState();
		}
		return state;
	}
	
	private static void createState() {
		state = new OpenState();
	}

	public void setHostname(Host host, Session session, String hostname) {
		// No throws clause is declared, so HostException must be unchecked for this to compile.
		throw new HostException("Error:  Cannot change host name while host is open!");
	}
	
	public void setUsername(Host host, Session session, String username) {
		throw new HostException("Error:  Cannot change username while host is open!");
	}
	
	public void setPassword(Host host, Session session, String password) {
		throw new HostException("Error:  Cannot change password while host is open!");
	}

	public void close(Host host, Session session) throws HostException {
		// The host becomes ClosedState only if disconnect returns without throwing.
		session.disconnect();
		host.setState(ClosedState.instance());
	}
	
	public void execute(Host host, Session session, Command command) throws HostException, IOException, SessionException {
		// The host is in ExecutingState only while the command runs, and is open again even when
		// the command fails. Stdout is read fully before stderr.
		host.setState(ExecutingState.instance());
		Channel channel = session.openChannelExec();
		try {
			channel.setCommand(command.toString());
			channel.connect();
			command.readStdOut(channel);
			command.readStdErr(channel);
		} finally {
			channel.disconnect();
			host.setState(OpenState.instance());
		}
	}
	
	public boolean isLoginValid() {
		return true;
	}
	
	public boolean isOpen() {
		return true;
	}

}
