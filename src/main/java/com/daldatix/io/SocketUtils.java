package com.daldatix.io;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;

import sun.misc.Unsafe;

/**
 * An utility class to help with socket related activities.
 * 
 *
 */
public abstract class SocketUtils {
	/**
	 * This replaces a given socket's SocketImpl with one supplied. <b>This can only be done while the socket is not
	 * connected.</b>
	 * 
	 * @param socket
	 *            The socket in question.
	 * @param newSocketImpl
	 *            The new SocketImpl to replace the socket's current one.
	 * @throws IOException
	 *             If the given socket is still connected, or if the given SocketImpl was not accepted.
	 */
	public static void replaceSocketImpl(Socket socket, SocketImpl newSocketImpl) throws IOException {
		// The SocketImpl cannot be replaced once the socket is connected.
		if (socket.isConnected()) {
			throw new IOException("Cannot replace the SocketImpl of a connected socket.");
		}

		try {
			// This uses reflection on the private field impl of java.net.Socket. Newer JDKs with
			// strong encapsulation make setAccessible fail here, so the field is then written
			// through sun.misc.Unsafe (module jdk.unsupported), which needs no --add-opens.
			Field implField = Socket.class.getDeclaredField("impl");
			if (implField.trySetAccessible()) {
				implField.set(socket, newSocketImpl);
			} else {
				Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
				unsafeField.setAccessible(true);
				Unsafe unsafe = (Unsafe) unsafeField.get(null);
				unsafe.putObjectVolatile(socket, unsafe.objectFieldOffset(implField), newSocketImpl);
			}
		} catch (Exception e) {
			// The reflective cause is dropped and only this message reaches the caller.
			throw new IOException("Cannot set SocketImpl, unknown cause.");
		}

	}
}
