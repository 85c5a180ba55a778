/*
 * Manual test client that connects to port 9339 on the local host, sends a login message once the
 * connection is reported, prints each event, and then keeps the constructing thread alive in an
 * endless sleep loop.
 */
package it.ixnetec.utils.net.xmlsocket.test;

import it.ixnetec.utils.net.xmlsocket.IXMLSocketEventHandler;
import it.ixnetec.utils.net.xmlsocket.XMLSocket;

public class SimpleConnectTest {
	
	//
	// Constructor
	//
	public SimpleConnectTest() {
		String loginMsg = "<msg t='sys'><body action='login' r='0'><login z='simpleChat'><nick>Pippo</nick><pword>aa</pword></login></body></msg>";      
		// Final so that the anonymous handler below can call send on it.
		final XMLSocket socket = new XMLSocket();
		
		IXMLSocketEventHandler handle = new IXMLSocketEventHandler() {
			int msgCount = 0;
			public void onClose() {
				System.out.println("Connection Lost");
			}
			public void onData(String data) {
				System.out.println("Got message: " + data);
				msgCount ++;
			}
			@Override
			public void onConnect(boolean success) {
				System.out.println("Connection: " + success);
				// Sending only here waits for onConnect to store the connection that send writes
				// to.
				socket.send("<msg t='sys'><body action='login' r='0'><login z='simpleChat'><nick>Pippo</nick><pword>aa</pword></login></body></msg>");
			}
			@Override
			public void onError(Exception e) {
				System.out.println("Error: " + e);
			}
		};
		
		socket.setEventHandler(handle);
		socket.connect("localhost", 9339);
				
		System.out.println(" >>> Starting connection...");
		
		// Never ends, so the constructor never returns.
		while(true) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	private void dumpThreads() {
		Thread[] tList = new Thread[Thread.activeCount()];
		Thread.enumerate(tList);
		
		for (Thread t : tList) {
			System.out.println(t.getId() + " -- " + t.getName() + " (" + t.getPriority() + ") .. Daemon: " + t.isDaemon());
		}
	}

}
