package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.SmartFoxLib;

import java.io.IOException;

/**
 * An extension run from a script in sfsExtensions/ (class path): the requests and events go to
 * the script's functions of the same names.
 */
public abstract class ScriptExtension extends AbstractExtension {

	/**
	 * Calls a function of the script, if the script defines it
	 */
	protected abstract void call(String fn, Object[] args);

	protected String readScript() throws IOException {
		// script is a path relative to sfsExtensions/ in the class path.
		return SmartFoxLib.fixLineFeeds(SmartFoxLib.readFileInClassPath("sfsExtensions/" + script));
	}

	public void destroy() {
		// Does nothing when the script defines no destroy().
		call("destroy", new Object[0]);
	}

	public void handleRequest(String cmd, ActionscriptObject ao, User u, int fromRoom) {
		// Both forms call the same script function: XML requests pass an object, raw ones an array
		// of strings.
		call("handleRequest", new Object[] { cmd, ao, u, new Integer(fromRoom) });
	}

	public void handleRequest(String cmd, String[] params, User u, int fromRoom) {
		call("handleRequest", new Object[] { cmd, params, u, new Integer(fromRoom) });
	}

	public void handleInternalEvent(InternalEventObject ieo) {
		call("handleInternalEvent", new Object[] { ieo });
	}
}
