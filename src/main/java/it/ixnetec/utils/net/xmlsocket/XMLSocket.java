package it.ixnetec.utils.net.xmlsocket;

import java.io.IOException;

import org.xsocket.stream.INonBlockingConnection;
import org.xsocket.stream.NonBlockingConnection;

/**
 * <code>XMLSocket</code>
 * 
 *         Mimic Flash's XMLSocket class
 */

public class XMLSocket {

	//
	// Static
	//
	public static final String versionId = "JXML Socket 1.1.2";

	INonBlockingConnection connection;
	
	XMLSocketClientHandler socketHandler;
	
	IXMLSocketEventHandler eventHandler;

	// Messages are terminated by a NUL character
	static final String EOM = "\u0000";
		
	public XMLSocket() {
		socketHandler = new XMLSocketClientHandler(this);				
	}
	
	public XMLSocket(IXMLSocketEventHandler evtHandler) {
		setEventHandler(evtHandler);
		socketHandler = new XMLSocketClientHandler(this);	
	}

	/**
	 * @return the eventHandler
	 */
	public IXMLSocketEventHandler getEventHandler() {
		return eventHandler;
	}

	/**
	 * @param handler
	 *            the eventHandler to set
	 */
	public void setEventHandler(IXMLSocketEventHandler handler) {
		this.eventHandler = handler;
	}
	
	public void connect(String host, int port){
		try {      
            connection = new NonBlockingConnection(host, port, socketHandler); 
            connection.setAutoflush(true);
        } 
        catch (Exception e) {
            fireErrorEvent(e);
        }
	}
	
	public void close() {
		try {
			// Before a connect, or after one that failed, there is nothing to close
			if (connection != null) connection.close();
		} catch (IOException e) {
			fireErrorEvent(e);
		}		
	}
	
	public void send(String message) {
		try {
			if (connection == null) {
				System.err.println("Invalid connection = " + connection);
			}
			
			connection.write(message + EOM, "UTF-8");
		} catch (Exception e) {
			fireErrorEvent(e);
		}		
	}
	
	public void fireConnectEvent(boolean status) {
		eventHandler.onConnect(status);
	}
	
	public void fireDisconnectEvent() {
		eventHandler.onClose();
	}
	
	public void fireDataEvent(String data) {
		eventHandler.onData(data);
	}
	
	public void fireErrorEvent(Exception e) {
		eventHandler.onError(e);
		e.printStackTrace();
	}
	
}
