/*
 * Forwards xsocket events to the owning XMLSocket: connect stores the live connection on the
 * socket and reports success, disconnect reports a close, and each data event reads one
 * NUL-terminated message and hands it on.
 */
package it.ixnetec.utils.net.xmlsocket;

import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.xsocket.stream.IConnectHandler;
import org.xsocket.stream.IDataHandler;
import org.xsocket.stream.IDisconnectHandler;
import org.xsocket.stream.INonBlockingConnection;

public class XMLSocketClientHandler implements IConnectHandler, IDataHandler, IDisconnectHandler {

	XMLSocket socket;
	
	public XMLSocketClientHandler(XMLSocket socket) {
		this.socket = socket;
	}
	
	@Override
	public boolean onConnect(INonBlockingConnection connection) throws IOException {
		socket.connection = connection;
		socket.fireConnectEvent(true);
		return true;
	}

	@Override
	public boolean onDisconnect(INonBlockingConnection connection) throws IOException {
		socket.fireDisconnectEvent();
		return true;
	}

	@Override
	public boolean onData(INonBlockingConnection nbc) throws IOException, BufferUnderflowException {
		// Integer.MAX_VALUE puts no practical cap on how long one message may be.
		socket.fireDataEvent(nbc.readStringByDelimiter(XMLSocket.EOM, Integer.MAX_VALUE));
		return true;
	}

}
