/*
 * Serializable remote command with its arguments, captured output and a cancel flag. A caller
 * reads a channel's stdout and stderr into it through readStdOut and readStdErr. Each read polls
 * until the channel closes or the command is cancelled, and the text is then available from the
 * getters.
 */
package jallavio.app.pbsjobs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class Command implements Serializable {

	private static final long serialVersionUID = 6354705554858928218L;
	
	private String[] args;
	private String command;
	private String stdout;
	private String stderr;
	private boolean cancel;
	
	public Command(String command) {
		this.command = command;
		this.stdout = "";
		this.stderr = "";
		this.cancel = false;
		this.args = new String[0];
	}
	
	public Command(String command,String[] args) {
		this(command);
		this.args = args;
	}
	
	public void setArgs(String[] args) {
		this.args = args;
	}

	public void clear() {
		// Only the output is reset; the cancel flag and arguments stay as they are.
		stdout = "";
		stderr = "";
	}
	
	public String toString() {
		// Command and arguments are joined with single spaces: "qstat" with ["-u","ann"] gives
		// "qstat -u ann".
		StringBuffer buffer = new StringBuffer(command);
		for(String arg : args) {
			buffer.append(" ").append(arg);
		}
		return buffer.toString();
	}
	
	public String getStdOut() {
		return stdout;
	}

	public String getStdErr() {
		return stderr;
	}
	
	public boolean isCancelled() {
		return cancel;
	}

	public void readStdOut(Channel channel) throws IOException {
		stdout = readStream(channel,channel.getInputStream());
	}

	public void readStdErr(Channel channel) throws IOException {
		stderr = readStream(channel,channel.getErrStream());
	}
	
	/**
	 * The bytes are decoded once at the end, so a character split between two reads stays whole.
	 * A failed read is passed on to the caller.
	 */
	private String readStream(Channel channel,InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		while(true){
			// Only bytes already available are read, 1024 at a time, so this inner loop never
			// blocks waiting for more output.
			while(in.available() > 0) {
				int i = in.read(tmp, 0, 1024);
				if (i < 0)break;
				bytes.write(tmp, 0, i);
			}
		
			// The stream is drained before this check on each pass, and the method returns only
			// once the channel has closed or cancel is set.
			if(channel.isClosed() || isCancelled()) {
				return bytes.toString();
			}			
		
			// Pauses 100 ms between polls, and an interrupt during the sleep is ignored.
			try{Thread.sleep(100);}catch(Exception ee){}		
		}
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}	
}
