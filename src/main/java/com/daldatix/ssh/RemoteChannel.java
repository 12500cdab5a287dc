/*
 * Pairs an input stream and an output stream with a close operation.
 */
package com.daldatix.ssh;

import java.io.InputStream;
import java.io.OutputStream;

public interface RemoteChannel {

	public InputStream getInputStream();

	public OutputStream getOutputStream();

	public void close();

}
