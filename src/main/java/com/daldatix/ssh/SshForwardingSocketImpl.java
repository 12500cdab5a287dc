/*
 * Lets a java.net.Socket carry its traffic over a channel opened through an SshClient instead of a
 * local network socket. The socket calls create, then one of the connect overloads; they all end
 * in connect(InetAddress, int), which asks the client for a remote channel to the host address and
 * port. After that, the input and output streams, available and close all work on that channel, so
 * a successful connect must come before any stream use. Socket options and server-side methods
 * (bind, listen, accept) are not supported and throw.
 */
package com.daldatix.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshForwardingSocketImpl extends SocketImpl {

	private static final Logger logger = LoggerFactory.getLogger(SshForwardingSocketImpl.class);

	SshClient client;	
	RemoteChannel remoteChannel;
	
	public SshForwardingSocketImpl(SshClient client) {
		this.client = client;
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {
		// No option is supported, so every option ID is rejected, both on set and on get.
		throw new SocketException("Unrecognized option: " + optID);
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		throw new SocketException("Unrecognized option: " + optID);
	}

	// Only stream sockets are supported; nothing needs to be created locally.
	@Override
	protected void create(boolean stream) throws IOException {
		if (!stream) throw new IOException("Only stream sockets are supported." );
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		// Host names are resolved locally, and the channel is then opened to the numeric address.
		connect(InetAddress.getByName(host), port);
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		this.address = address;
		this.port = port;
		// Zero because no local port is bound; the traffic runs inside the SSH connection.
		this.localport = 0;
		logger.debug("Opening remote channel to: {} port {}", address.getHostAddress(), port);
		try {
			remoteChannel = client.getRemoteChannel(address.getHostAddress(), port);
		} catch (Exception ex) {
			// Any failure from the client is wrapped so callers of Socket.connect see an
			// IOException.
			throw new IOException("Connection issue when trying open remote channel.", ex);
		}
	}

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		if (address instanceof InetSocketAddress) {
			InetSocketAddress inetSocket = (InetSocketAddress)address;
			connect(inetSocket.getAddress(), inetSocket.getPort());
		} else throw new IOException("Unsupported SocketAddress type." );
	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		throw new IOException("Server-side socket is not supported yet." );
	}

	@Override
	protected void listen(int backlog) throws IOException {
		throw new IOException("Server-side socket is not supported yet." );
	}

	@Override
	protected void accept(SocketImpl s) throws IOException {
		throw new IOException("Server-side socket is not supported yet." );
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		// Each read looks up the channel's stream again, so these wrappers only work once
		// remoteChannel has been set by connect.
		return new InputStream() {

			@Override
			public int read() throws IOException {
				return remoteChannel.getInputStream().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return remoteChannel.getInputStream().read(b, off, len);
			}
			
		};
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				remoteChannel.getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// java.net.Socket's stream never calls flush, so data is sent at once, as a socket does.
				remoteChannel.getOutputStream().write(b, off, len);
				remoteChannel.getOutputStream().flush();
			}

			@Override
			public void flush() throws IOException {
				remoteChannel.getOutputStream().flush();
			}
			
		};
	}

	@Override
	protected int available() throws IOException {
		// Reports only bytes already buffered by the channel's input stream.
		return remoteChannel.getInputStream().available();
	}

	@Override
	protected void close() throws IOException {
		// The null check makes closing a socket that never connected do nothing.
		if (null != remoteChannel) remoteChannel.close();
	}

	// Urgent data is sent the same way as ordinary data.
	@Override
	protected void sendUrgentData(int data) throws IOException {
		getOutputStream().write(data);
	}
	
	/**
	 * Gives subclasses in this package the client that was passed to the constructor.
	 */
	protected SshClient getClient() {
		return client;
	}
	
}
