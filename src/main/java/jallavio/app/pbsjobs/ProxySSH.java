/*
 * Lets JSch run a session to a host over the gateway session. connect opens a direct-tcpip channel
 * on the gateway session to the given host and port and keeps that channel's streams. JSch then
 * reads and writes through those streams, so getSocket has no socket to return.
 */
package jallavio.app.pbsjobs;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Reaches a host through a connected gateway session: JSch's stream to the host runs over a
 * direct-tcpip channel of that session.
 */
public class ProxySSH implements Proxy {
	private com.jcraft.jsch.Session gateway;
	private ChannelDirectTCPIP channel;
	private InputStream in;
	private OutputStream out;

	public ProxySSH(com.jcraft.jsch.Session gateway) {
		this.gateway = gateway;
	}

	public void connect(SocketFactory socketFactory, String host, int port, int timeout) throws Exception {
		channel = (ChannelDirectTCPIP) gateway.openChannel("direct-tcpip");
		channel.setHost(host);
		channel.setPort(port);
		in = channel.getInputStream();
		out = channel.getOutputStream();
		channel.connect(timeout);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public Socket getSocket() {
		return null;
	}

	public void close() {
		if (channel != null) {
			channel.disconnect();
		}
	}
}
