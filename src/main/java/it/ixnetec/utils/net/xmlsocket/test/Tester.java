/*
 * Starts the manual connection test, whose constructor never returns.
 */
package it.ixnetec.utils.net.xmlsocket.test;

/**
 * Entry point
 *
 */
public class Tester {

	public static void main(String[] args) {
		
		SimpleConnectTest test = new SimpleConnectTest();
		
	}
}
