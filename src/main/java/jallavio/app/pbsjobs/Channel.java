/*
 * Wraps a JSch exec channel so that one remote command can be set, run and read. The caller sets
 * the command and then calls connect, which gives the remote command no stdin, keeps its stdout
 * and stderr streams and opens the channel. Until connect has run, both stream getters return
 * null.
 */
package jallavio.app.pbsjobs;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

public class Channel {
	private ChannelExec jschChannel;
	private InputStream in;
	private InputStream err;	
	
	public Channel(ChannelExec channel) {
		this.jschChannel = channel;
	}

	public void setCommand(String command) {
		jschChannel.setCommand(command);
	}
	
	public boolean isClosed() {
		return jschChannel.isClosed();
	}
	
	public void connect() throws IOException,SessionException {
	try {		
			jschChannel.setInputStream(null);
		    in = jschChannel.getInputStream();
		    err = jschChannel.getErrStream();
		    jschChannel.connect();
	    } catch (JSchException e) {
	    	// JSch failures leave as SessionException, and only the message text is kept.
	    	throw new SessionException(e.getMessage());
	    }	    
	}
	
	public void disconnect() {
		jschChannel.disconnect();
	}

	public InputStream getInputStream() {
		return in;
	}

	public InputStream getErrStream() {
		return err;
	}	
}
