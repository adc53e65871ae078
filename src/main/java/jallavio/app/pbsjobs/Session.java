/*
 * Holds host credentials and opens an SSH connection through JSch, optionally tunnelled through
 * another Session's connection. Host, username and password must be set before connect, which
 * builds a fresh JSch session on each call. openChannelExec then wraps an exec channel in a
 * Channel. JSch failures are recorded as the error message and rethrown as SessionException. JSch
 * objects are transient, so a deserialized Session must connect again.
 */
package jallavio.app.pbsjobs;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.Serializable;

public class Session implements Serializable {
	private static final long serialVersionUID = 710508150455252555L;
	private String error = "";
	private String host, username, password;
	private transient JSch jsch;
	private transient com.jcraft.jsch.Session jschSession;
	transient com.jcraft.jsch.Session proxySession;
	transient ProxySSH proxy;
	/**
	 * -1 means unset: connect applies it only when it is zero or more, otherwise JSch keeps its
	 * own default.
	 */
	private int sessionTimeout = -1;
	
	public String getErrorMessage() {
		return error;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSessionTimeout(int timeout) {
		sessionTimeout = timeout;
	}
	
	public void connect() throws SessionException {
		try {
			if (host == null) {
				throw new SessionException("Host needs to be initialized!");
			}
			if (username == null) {
				throw new SessionException("Username needs to be initialized for " + host);
			}
			if (password == null){
				throw new SessionException("Password needs to be initialized for " + host);
			}
			this.jsch = new JSch();
			this.jschSession = this.jsch.getSession(this.username, this.host);
			this.jschSession.setConfig("StrictHostKeyChecking","no");
			this.jschSession.setPassword(this.password);
			if (this.sessionTimeout >= 0) {
				this.jschSession.setTimeout(this.sessionTimeout);
			}
			if (this.proxy != null) {
				this.jschSession.setProxy(this.proxy);
			}
			this.jschSession.connect();
		} catch (JSchException e) {
			error = e.getMessage();
			throw new SessionException(e.getMessage());			
		}
	}
	
	public void disconnect() {
		if (this.jschSession != null) {
			this.jschSession.disconnect();
			this.jschSession = null;
		}
	}
	
	public Channel openChannelExec() throws SessionException {
		try {
			// Must follow a successful connect, because jschSession is null before connect and
			// after disconnect.
			return new Channel((ChannelExec) this.jschSession.openChannel( "exec" ));
		} catch (JSchException e) {
			error = e.getMessage();
			throw new SessionException(e.getMessage());						
		}
	}
	
	/**
	 * Null clears the proxy. Otherwise a ProxySSH is built over the given session's connection
	 * unless that connection is proxySession. The change only applies on the next connect.
	 */
	public void setProxy(Session sess) {
		if (sess == null) {
			this.proxy = null;
		} else if (sess.jschSession != this.proxySession) {
			this.proxy  = new ProxySSH(sess.jschSession);			
		}
	}
}
