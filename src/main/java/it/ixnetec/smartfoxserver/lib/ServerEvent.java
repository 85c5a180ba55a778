package it.ixnetec.smartfoxserver.lib;

import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import net.n3.nanoxml.IXMLElement;

/**
 * A message travelling through the server: either an XML body received from a channel, or a
 * String to be written to a list of recipient channels.
 */
public class ServerEvent {
	/**
	 * True for outgoing String events, false for received XML ones.
	 */
	private boolean isStr;
	private String strMsg;
	private IXMLElement xmlMsg;
	private SocketChannel sender;
	private LinkedList recipients;

	/**
	 * Outgoing: xmlMsg stays null.
	 */
	public ServerEvent(String msg, SocketChannel sender, LinkedList recipients) {
		isStr = true;
		strMsg = msg;
		this.sender = sender;
		this.recipients = recipients;
	}

	/**
	 * Incoming: recipients and strMsg stay null.
	 */
	public ServerEvent(IXMLElement body, SocketChannel sender) {
		isStr = false;
		xmlMsg = body;
		this.sender = sender;
	}

	public boolean getIsStr() {
		return isStr;
	}

	public String getStrMsg() {
		return strMsg;
	}

	public IXMLElement getXmlMsg() {
		return xmlMsg;
	}

	public SocketChannel getSenderChannel() {
		return sender;
	}

	public LinkedList getRecipients() {
		return recipients;
	}
}
