// Stand-in for the unserved xSocket 1.x API (org.xsocket.stream), handing on to xSocket 2.8.15 (org.xsocket.connection).
package org.xsocket.stream;

import java.io.IOException;
import java.nio.BufferUnderflowException;

public class NonBlockingConnection implements INonBlockingConnection {

	private final Object handler;

	private volatile org.xsocket.connection.INonBlockingConnection delegate;

	// handler implements any of IConnectHandler, IDataHandler, IDisconnectHandler; connects at once, throwing IOException if refused
	public NonBlockingConnection(String host, int port, Object handler) throws IOException {
		this.handler = handler;
		delegate = new org.xsocket.connection.NonBlockingConnection(host, port, new Adapter());
	}

	public void setAutoflush(boolean autoflush) {
		delegate.setAutoflush(autoflush);
	}

	public int write(String message, String encoding) throws IOException {
		return delegate.write(message, encoding);
	}

	public String readStringByDelimiter(String delimiter, int maxLength) throws IOException, BufferUnderflowException {
		return delegate.readStringByDelimiter(delimiter, maxLength);
	}

	public void close() throws IOException {
		delegate.close();
	}

	// xSocket 2 may call back before the constructor has stored its connection
	private NonBlockingConnection on(org.xsocket.connection.INonBlockingConnection connection) {
		delegate = connection;
		return this;
	}

	// forwards the xSocket 2 callbacks to the 1.x-style handler
	private class Adapter implements org.xsocket.connection.IConnectHandler, org.xsocket.connection.IDataHandler, org.xsocket.connection.IDisconnectHandler {

		public boolean onConnect(org.xsocket.connection.INonBlockingConnection connection) throws IOException {
			return !(handler instanceof IConnectHandler) || ((IConnectHandler) handler).onConnect(on(connection));
		}

		// xSocket 2 calls onData again while unread data remains and the last call read some, so every complete
		// message is handed on; an incomplete one throws BufferUnderflowException, and xSocket waits for more data
		public boolean onData(org.xsocket.connection.INonBlockingConnection connection) throws IOException, BufferUnderflowException {
			return !(handler instanceof IDataHandler) || ((IDataHandler) handler).onData(on(connection));
		}

		public boolean onDisconnect(org.xsocket.connection.INonBlockingConnection connection) throws IOException {
			return !(handler instanceof IDisconnectHandler) || ((IDisconnectHandler) handler).onDisconnect(on(connection));
		}
	}
}
