/*
 * Represents one remote login as a session plus a current HostState, and forwards each operation
 * to that state together with itself and the session, so what open, close, execute, verifyLogin
 * and the setters do depends on the state. Child operations throw ChildOperationException here;
 * Gateway overrides them to hold children, and a child's parent link and setProxy tie it to the
 * gateway.
 */
package jallavio.app.pbsjobs;

import java.io.IOException;
import java.io.Serializable;

/**
 * Encapsulates all states and operations a
 * connection may have.
 */
public class Host implements Serializable
{
	private static final long serialVersionUID = 7547058927182697024L;
	/**
	 * Empty until setErrorMessage stores a message.
	 */
	private String error = "";
	private Host parent = null;
	private Session session;
	private HostState state;
	
	public Host()
	{
		session = new Session();
        // A fresh LoginNotVerified object, not the shared instance that the HostState setters
        // switch to.
        state = new LoginNotVerified();
	}
	
	public Host(int timeout)
    {
        this();
        session.setSessionTimeout(timeout);
    }

    public Host(Host parent)
	{
        this();
        this.parent = parent;
	}

    public Host(String username, String hostname)
    {
    	this();
        session.setUsername(username);
		session.setHost(hostname);
    }

	public Host(Host parent, String hostname)
	{
		this(parent);
		session.setHost(hostname);
	}

	public void insertChild(Host connection)
	{
		throw new ChildOperationException();
	}

	public void removeChild(Host connection)
	{
		throw new ChildOperationException();
	}

	public Host getChild(int i)
	{
		throw new ChildOperationException();
	}
	
	public Host getParent()
	{
		return parent;
	}
	
	public void setParent(Host parent)
	{
		this.parent = parent;
	}

	public void verifyLogin() throws HostException, SessionException
    {
        state.verifyLogin(this, session);
    }

    public void open() throws HostException, SessionException
    {
        state.open(this, session);
    }

    public void close() throws HostException
    {
        state.close(this, session);
    }

    public void execute(Command command) throws HostException, IOException, SessionException
    {
        state.execute(this, session, command);
    }

    public boolean isLoginValid()
    {
        return state.isLoginValid();
    }

    public boolean isOpen()
    {
        return state.isOpen();
    }

    public void setState(HostState state)
    {
        this.state = state;
    }
    
    public void setErrorMessage(String msg)
    {
    	error = msg;
    }
    
    public String getErrorMessage()
    {
    	return error;
    }

    /**
     * The change goes through the state, which decides whether it is allowed and whether the login
     * must be verified again.
     */
    public void setHostname(String hostname)
    {
        state.setHostname(this, session, hostname);
    }

    public void setUsername(String username)
    {
        state.setUsername(this, session, username);
    }

    public void setPassword(String password)
    {
        state.setPassword(this, session, password);
    }

    public String getUsername()
    {
        return session.getUsername();
    }

    public String getPassword()
    {
        return session.getPassword();
    }

    public String getHostname()
    {
        return session.getHost();
    }

    public void setProxy(Host gateway)
    {
        // Passes the gateway's own session object to this host's session as its proxy.
        session.setProxy(gateway.session);
    }

    protected Session getSession()
    {
        return session;
    }
}
