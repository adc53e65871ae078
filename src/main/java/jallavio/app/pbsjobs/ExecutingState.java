/*
 * Host state for a host in the middle of execution: it reports the login as valid and the host as
 * open, and refuses any change of host name, user name or password with a HostException. open,
 * close, execute and verifyLogin keep HostState's default of throwing HostException. One lazily
 * created instance is shared by all hosts.
 */
package jallavio.app.pbsjobs;

public class ExecutingState extends HostState
{
	private static final long serialVersionUID = -8114621101114229238L;
	private static HostState state;

    public static final HostState instance()
    {
        if ( state == null ) createState();
        return state;
    }

    private static void createState()
    {
        state = new ExecutingState();
    }

    public boolean isLoginValid()
    {
        return true;
    }

    public boolean isOpen()
    {
        return true;
    }

    public void setHostname(Host host, Session session, String hostname)
    {
        throw new HostException("Error:  Cannot change host name while executing.");
    }
    
    public void setUsername(Host host, Session session, String username)
    {
        throw new HostException("Error:  Cannot change user name while executing.");
    }
    
    public void setPassword(Host host, Session session, String password)
    {
        throw new HostException("Error:  Cannot change password while executing.");
    }
}
