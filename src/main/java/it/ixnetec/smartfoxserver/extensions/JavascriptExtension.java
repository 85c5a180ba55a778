package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.config.ConfigData;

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
public class JavascriptExtension extends ScriptExtension {
	private Scriptable scope;

	public synchronized void init() {
		// Context.enter() binds a context to this thread; the finally below must always exit it.
		Context cx = Context.enter();

		try {
			cx.setOptimizationLevel(ConfigData.RHINO_OPTIMIZATION_LEVEL);
			Scriptable s = cx.initStandardObjects();
			// _server is bound before evaluation so the script's top-level code can already use
			// it.
			ScriptableObject.putProperty(s, "_server", Context.javaToJS(this, s));
			cx.evaluateString(s, readScript(), script, 1, null);
			// scope is replaced only after the script has run; a script that cannot be read keeps
			// the previous scope (none on first init).
			scope = s;
		} catch (IOException e) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] could not read its script: " + e);
		} finally {
			Context.exit();
		}

		// Called after exit(); call() enters its own context.
		call("init", new Object[0]);
	}

	protected synchronized void call(String fn, Object[] args) {
		Object f = scope != null ? ScriptableObject.getProperty(scope, fn) : null;

		if (f instanceof Function) {
			Context cx = Context.enter();

			try {
				// Arguments are converted in place, so the caller's array is changed.
				for (int i = 0; i < args.length; i++)
					args[i] = Context.javaToJS(args[i], scope);

				((Function) f).call(cx, scope, scope, args);
			} finally {
				Context.exit();
			}
		}
	}
}
