package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;

import java.io.IOException;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * A type 3 extension: a script in sfsExtensions/ (class path) run by Jython. The script defines
 * the functions init(), destroy(), handleRequest(cmd, params, user, fromRoom) and
 * handleInternalEvent(evt), and answers through <code>_server</code>, this extension, e.g.
 * <code>_server.sendResponse(obj, fromRoom, user, recipients)</code>. init() reads and runs the
 * script again in a new interpreter, so a reload picks up its changes.
 */
public class PythonExtension extends ScriptExtension {
	private PythonInterpreter interpreter;

	public synchronized void init() {
		try {
			// A new interpreter on each init() drops the names the previous script defined.
			PythonInterpreter pi = new PythonInterpreter();
			pi.set("_server", this);
			pi.exec(readScript());
			// Set only after the script has run; a read failure keeps the previous interpreter.
			interpreter = pi;
		} catch (IOException e) {
			SmartFoxServer.log.warning("Extension [ " + name + " ] could not read its script: " + e);
		}

		call("init", new Object[0]);
	}

	protected synchronized void call(String fn, Object[] args) {
		PyObject f = interpreter != null ? interpreter.get(fn) : null;

		// get() returns null for a name the script does not define, so a missing function is
		// skipped.
		if (f != null)
			f.__call__(Py.javas2pys(args));
	}
}
