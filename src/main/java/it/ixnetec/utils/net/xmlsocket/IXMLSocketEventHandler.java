package it.ixnetec.utils.net.xmlsocket;

/**
 * Interface containing callbacks for the XMLSocket Events
 *
 */
public interface IXMLSocketEventHandler {
	
	/**
	 * Called when a connection attempt ends; success gives its outcome.
	 */
	public void onConnect(boolean success);
	public void onClose();
	public void onData(String data);
	public void onError(Exception e);
}
