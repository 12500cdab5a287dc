/*
 * Socket subclass whose host-string constructor and both connect overloads route the remote
 * address through SocketHooker before the usual Socket behaviour runs.
 */
package com.daldatix.io;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Extension of the normal Socket that allows hooking remote connections.
 */
public class HookableSocket extends Socket {
	public HookableSocket() throws IOException {
		super();
	}
	
	public HookableSocket(String hostAddress, int hostPort) throws IOException {
		// The host string is translated before the superclass resolves it and connects.
		super(SocketHooker.translateAddress(hostAddress), hostPort);
	}
	
	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		super.connect(SocketHooker.translateInetSocketAddress(endpoint), timeout);
	}
	
	@Override
	public void connect(SocketAddress endpoint) throws IOException 
	{
		super.connect(SocketHooker.translateInetSocketAddress(endpoint));
	}
}
