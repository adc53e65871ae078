/*
 * A Host that keeps child hosts in a list and supports the child operations that the base Host
 * rejects.
 */
package jallavio.app.pbsjobs;

import java.util.ArrayList;
import java.util.Iterator;

public class Gateway extends Host
{
	private static final long serialVersionUID = 1029785807755172800L;
	private ArrayList<Host> clusters;

    public Gateway()
    {
        super();
        clusters = new ArrayList<Host>();
    }

    public Gateway(Host parent)
    {
        super(parent);
        clusters = new ArrayList<Host>();
    }

    public void clear()
    {
        clusters.clear();
    }

    /**
     * The child takes this gateway's current user name and password and is then forced to
     * LoginVerified; setState comes last because the setters may reset the child's state.
     */
    public void insertChild(Host connection)
    {
        clusters.add(connection);
        connection.setParent(this);
        connection.setUsername(getUsername());
        connection.setPassword(getPassword());
        connection.setState(LoginVerified.instance());
    }

    public void removeChild(Host connection)
    {
        clusters.remove(connection);
        connection.setParent(null);
    }

    public Host getChild(int i)
    {
        return clusters.get(i);
    }

    public Iterator<Host> iterator()
    {
        return clusters.iterator();
    }

    /**
     * Returns the live list, so changes made through it affect this gateway.
     */
    public ArrayList<Host> children()
    {
        return clusters;
    }
}
