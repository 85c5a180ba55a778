package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.lib.ASObjectSerializer;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.ServerEvent;

import java.util.LinkedList;

/**
 * Base of the zone and room extensions. The ExtensionManager that holds an extension gives it its
 * name, script (or class name), type and status.
 */
public abstract class AbstractExtension {
	/**
	 * Package-private so ExtensionManager, in the same package, can set them.
	 */
	String name;
	String script;
	int type;
	/**
	 * A new extension starts active.
	 */
	boolean active = true;

	public abstract void init();

	public abstract void destroy();

	/**
	 * A request in the XML protocol
	 */
	public abstract void handleRequest(String cmd, ActionscriptObject ao, User u, int fromRoom);

	/**
	 * A request in the raw string protocol
	 */
	public abstract void handleRequest(String cmd, String[] params, User u, int fromRoom);

	public abstract void handleInternalEvent(InternalEventObject ieo);

	/**
	 * Sends an object to the recipients' channels as an xt response:
	 * <code>&lt;msg t='xt'&gt;&lt;body action='xtRes' r='fromRoom'&gt;&lt;![CDATA[&lt;dataObj&gt;...&lt;/dataObj&gt;]]&gt;&lt;/body&gt;&lt;/msg&gt;</code>
	 * 
	 * @param sender	the user the response answers, or null
	 */
	public void sendResponse(ActionscriptObject ao, int fromRoom, User sender, LinkedList recipients) {
		// fromRoom is written as given; AdminExtension uses -1 for replies tied to no room.
		StringBuffer response = new StringBuffer("<msg t='xt'><body action='xtRes' r='");
		response.append(fromRoom).append("'><![CDATA[");
		response.append(ASObjectSerializer.serialize(ao));
		response.append("]]></body></msg>");

		// With a null sender the event carries no source channel.
		SmartFoxServer.getInstance().getEW().handleEvent(new ServerEvent(response.toString(), sender != null ? sender.getChannel() : null, recipients));
	}

	/**
	 * Sends a raw string response (the answer to a raw <code>%xt%</code> request) to the recipients'
	 * channels: <code>%xt%params[0]%fromRoom%params[1]%...%</code>, params[0] being the command and
	 * ConfigData.STR_DELIMITER the separator.
	 * 
	 * @param sender	the user the response answers, or null
	 */
	public void sendResponse(String[] params, int fromRoom, User sender, LinkedList recipients) {
		String d = ConfigData.STR_DELIMITER;
		// params needs at least the command. Example with delimiter %: {"cmd","a","b"} and
		// fromRoom 3 give "%xt%cmd%3%a%b%".
		StringBuffer response = new StringBuffer(d).append("xt").append(d).append(params[0]).append(d).append(fromRoom).append(d);

		for (int i = 1; i < params.length; i++)
			response.append(params[i]).append(d);

		SmartFoxServer.getInstance().getEW().handleEvent(new ServerEvent(response.toString(), sender != null ? sender.getChannel() : null, recipients));
	}
}
