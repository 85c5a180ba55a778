package it.ixnetec.smartfoxserver.lib;

import java.io.IOException;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Runs Python classes through Jython. A class named X is defined by the script X.py, found in the
 * class path; the interpreter starts on first use.
 */
public class PyHelper {
	/**
	 * Built on the first getPyClass call. Every Python class shares this interpreter, so a
	 * script's globals stay defined for later loads.
	 */
	private PythonInterpreter interpreter;

	/**
	 * Returns a new instance of the named Python class, loading its script if the class is not
	 * defined yet. A missing script throws FileNotFoundException.
	 */
	public synchronized PythonClass getPyClass(String className) throws IOException {
		if (interpreter == null)
			interpreter = new PythonInterpreter();

		// A class already defined, by its own script or an earlier one, is reused without running
		// any script.
		PyObject pyClass = interpreter.get(className);

		if (pyClass == null) {
			// The script runs with the platform default charset. A missing file raises
			// FileNotFoundException before anything runs.
			interpreter.exec(new String(SmartFoxLib.readFileInClassPath(className + ".py")));
			pyClass = interpreter.get(className);
		}

		if (pyClass == null)
			throw new IOException("Python class " + className + " is not defined in " + className + ".py");

		// Each call builds a fresh instance by calling the class with no arguments.
		return new PythonClass(pyClass.__call__());
	}

	/**
	 * An instance of a Python class
	 */
	public static class PythonClass {
		private PyObject instance;

		PythonClass(PyObject instance) {
			this.instance = instance;
		}

		/**
		 * Calls a method of the instance with Java arguments; returns its result as a Java object
		 * (null for None).
		 */
		public Object call(String method, Object[] args) {
			PyObject result = instance.invoke(method, Py.javas2pys(args));

			// None comes back as null, so callers never handle Jython types.
			return result == Py.None ? null : result.__tojava__(Object.class);
		}
	}
}
