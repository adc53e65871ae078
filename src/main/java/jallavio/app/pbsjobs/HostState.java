/*
 * Base for host states: open, close, execute and verifyLogin throw HostException unless a subclass
 * allows them, and both queries answer false. Each setter first moves the host to LoginNotVerified
 * and then updates the session, so any change of host name, user name or password means the login
 * must be checked again.
 */
package jallavio.app.pbsjobs;

import java.io.IOException;
import java.io.Serializable;

/**
 * Defines interface for host states.
 */
public abstract class HostState implements Serializable
{
    private static final long serialVersionUID = -6351053144295054963L;

    protected HostState() { }

    public void open(Host host, Session session) throws HostException, SessionException
    {
        throw new HostException();
    }
    
    public void close(Host host, Session session) throws HostException
    {
        throw new HostException();
    }
    
    public void execute(Host host, Session session, Command command) throws HostException, IOException, SessionException
    {
        throw new HostException();
    }
    
    public void verifyLogin(Host host, Session session) throws HostException, SessionException
    {
        throw new HostException();
    }
    
    public boolean isLoginValid()
    {
        return false;
    }

    public boolean isOpen()
    {
        return false;
    }

    public void setHostname(Host host, Session session, String hostname)
    {
        // The switch is made on the host passed in, before its session changes, not on this shared
        // state object.
        host.setState(LoginNotVerified.instance());
        session.setHost(hostname);
    }

    public void setUsername(Host host, Session session, String username)
    {
        host.setState(LoginNotVerified.instance());
        session.setUsername(username);
    }

    public void setPassword(Host host, Session session, String password)
    {
        host.setState(LoginNotVerified.instance());
        session.setPassword(password);
    }
}
