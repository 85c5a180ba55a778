package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.events.InternalEventObject;
import it.ixnetec.smartfoxserver.lib.ActionscriptObject;
import it.ixnetec.smartfoxserver.lib.SmartFoxLib;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A type 2 extension: a script in sfsExtensions/ (class path) run by Rhino. The script defines
 * the functions init(), destroy(), handleRequest(cmd, params, user, fromRoom) and
 * handleInternalEvent(evt), and answers through <code>_server</code>, this extension, e.g.
 * <code>_server.sendResponse(obj, fromRoom, user, recipients)</code>. init() reads and runs the
 * script again, so a reload picks up its changes.
 */
public class JavascriptExtension extends AbstractExtension {
	private Scriptable scope;

	public synchronized void init() {
		Context cx = Context.enter();

		try {
			cx.setOptimizationLevel(ConfigData.RHINO_OPTIMIZATION_LEVEL);
			Scriptable s = cx.initStandardObjects();
			ScriptableObject.putProperty(s, "_server", Context.javaToJS(this, s));
			cx.evaluateString(s, SmartFoxLib.fixLineFeeds(SmartFoxLib.readFileInClassPath("sfsExtensions/" + script)), script, 1, null);
			scope = s;
		} catch (IOException e) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] could not read its script: " + e);
		} finally {
			Context.exit();
		}

		call("init", new Object[0]);
	}

	public void destroy() {
		call("destroy", new Object[0]);
	}

	public void handleRequest(String cmd, ActionscriptObject ao, User u, int fromRoom) {
		call("handleRequest", new Object[] { cmd, ao, u, new Integer(fromRoom) });
	}

	public void handleRequest(String cmd, String[] params, User u, int fromRoom) {
		call("handleRequest", new Object[] { cmd, params, u, new Integer(fromRoom) });
	}

	public void handleInternalEvent(InternalEventObject ieo) {
		call("handleInternalEvent", new Object[] { ieo });
	}

	/**
	 * Calls a function of the script, if the script defines it
	 */
	private synchronized void call(String fn, Object[] args) {
		Object f = scope != null ? ScriptableObject.getProperty(scope, fn) : null;

		if (f instanceof Function) {
			Context cx = Context.enter();

			try {
				for (int i = 0; i < args.length; i++)
					args[i] = Context.javaToJS(args[i], scope);

				((Function) f).call(cx, scope, scope, args);
			} finally {
				Context.exit();
			}
		}
	}
}
