import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

public class InstallTask extends NativeFunction implements Script
{
	/**
	 * Registers the script function under the name "copyFiles". Each _iN method pairs a name with
	 * its _cN body.
	 */
	private final void _i5(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "copyFiles");
	}


	/**
	 * Runs chmod -R 755 on the installed folder; aborts the installer if that fails.
	 */
	private static Object _c6(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		// The target path is trgFolder and topFolder joined directly, with no separator added.
		// trgFolder must already end with one.
		Object targetPath = ScriptRuntime.add((ScriptRuntime.name(cx, parentScope, "trgFolder")), (ScriptRuntime.name(cx, parentScope, "topFolder")), cx);
		Object tools = ScriptRuntime.name(cx, parentScope, "_Tools");
		Callable runCommand = ScriptRuntime.getPropFunctionAndThis(tools, "runCommand", cx);
		Scriptable toolsThis = ScriptRuntime.lastStoredScriptable(cx);
		// The path is concatenated into the command text without quoting, so a path with spaces is
		// split by the shell into separate arguments.
		Object command = ScriptRuntime.add("chmod -R 755 ", targetPath, cx);
		// runCommand's result is treated as truthy or falsy. Any falsy result ends the installer
		// through appDie, which exits the process.
		Object commandOk = OptRuntime.call1(runCommand, toolsThis, command, cx, parentScope);
		if (!ScriptRuntime.toBoolean(commandOk)) {
			Object[] dieArgs = new Object[1];
			dieArgs[0] = ScriptRuntime.add("Could not set file permissions in target folder: ", targetPath, cx);
			OptRuntime.callName(dieArgs, "appDie", cx, parentScope);
		}
		return Undefined.instance;
	}
	private final void _i6(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "setUpFilePermissions");
	}


	/**
	 * Reads a resource from the system classpath as a string, or returns null if it is not found.
	 */
	private static Object _c7(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable activation = ScriptRuntime.createFunctionActivation(task, task.getParentScope(), args);
		Object result = Undefined.instance;
		ScriptRuntime.enterActivationFunction(cx, activation);

		try {
			Object[] emptyArgs = ScriptRuntime.emptyArgs;
			Object javaLang = ScriptRuntime.getObjectProp((ScriptRuntime.name(cx, activation, "java")), "lang", cx);
			Object classLoader = ScriptRuntime.getObjectProp(javaLang, "ClassLoader", cx);
			Callable getResource = ScriptRuntime.getPropFunctionAndThis(classLoader, "getSystemResourceAsStream", cx);
			Scriptable loaderThis = ScriptRuntime.lastStoredScriptable(cx);
			Object path = ScriptRuntime.name(cx, activation, "path");
			Object stream = OptRuntime.call1(getResource, loaderThis, path, cx, activation);
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "is"), stream, cx, activation, "is");

			// fileData starts as null, so a read that throws before baos exists still returns null
			// rather than undefined.
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fileData"), null, cx, activation, "fileData");
			Object inputStream = ScriptRuntime.name(cx, activation, "is");
			// A resource that is not on the classpath gives null or undefined from
			// getSystemResourceAsStream, and then the function returns null without opening any
			// streams.
			if ((inputStream != null) && (inputStream != Undefined.instance)) {
				// The catch handlers build their catch scope on this saved scope, not on
				// "activation", because "activation" is reassigned when each handler leaves its
				// with-scope.
				Scriptable savedScope = activation;

				try {
					Object io = ScriptRuntime.name(cx, activation, "_io");
					Object bufferedClass = ScriptRuntime.getObjectProp(io, "BufferedInputStream", cx);
					Object[] bufferedArgs = new Object[1];
					bufferedArgs[0] = ScriptRuntime.name(cx, activation, "is");
					Object bufferedStream = ScriptRuntime.newObject(bufferedClass, cx, activation, bufferedArgs);
					ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "bis"), bufferedStream, cx, activation, "bis");

					Object ioPackage = ScriptRuntime.name(cx, activation, "_io");
					Object byteStreamClass = ScriptRuntime.getObjectProp(ioPackage, "ByteArrayOutputStream", cx);
					Object byteStream = ScriptRuntime.newObject(byteStreamClass, cx, activation, emptyArgs);
					ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "baos"), byteStream, cx, activation, "baos");

					while (true) {
						Object bis = ScriptRuntime.name(cx, activation, "bis");
						Object readValue = OptRuntime.callProp0(bis, "read", cx, activation);
						// The byte is kept in the script variable "read" because the value stored
						// there is both tested for end-of-stream and passed to write().
						Object stored = ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "read"), readValue, cx, activation, "read");
						// Stops on -1, the end-of-stream value from read(); any byte value 0 to
						// 255 is copied, so a zero byte does not end the loop.
						if (ScriptRuntime.eq(stored, OptRuntime.minusOneObj)) {
							break;
						}

						Object baos = ScriptRuntime.name(cx, activation, "baos");
						Callable writeFunction = ScriptRuntime.getPropFunctionAndThis(baos, "write", cx);
						Scriptable baosThis = ScriptRuntime.lastStoredScriptable(cx);
						Object readByte = ScriptRuntime.name(cx, activation, "read");
						OptRuntime.call1(writeFunction, baosThis, readByte, cx, activation);
					}
				} catch (JavaScriptException e) {
					RhinoException error = e;
					Scriptable outerScope = savedScope;
					// Binds the caught error as "e" in a new catch scope. The with-scope entered
					// next must be left before the shared close and convert steps run, or those
					// name lookups would resolve through it.
					Object catchScope = ScriptRuntime.newCatchScope(error, null, "e", cx, outerScope);
					Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

					Object server = ScriptRuntime.name(cx, withScope, "_server");
					Object logger = ScriptRuntime.getObjectProp(server, "logger", cx);
					Callable warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

					Scriptable loggerThis = ScriptRuntime.lastStoredScriptable(cx);

					Object fileName = ScriptRuntime.name(cx, withScope, "fileName");
					Object message = ScriptRuntime.add("Could not read file: ", fileName, cx);

					OptRuntime.call1(warning, loggerThis, message, cx, withScope);
					// Restores the scope chain so that the close and convert steps below see the
					// function's own variables again.
					activation = ScriptRuntime.leaveWith(withScope);
				} catch (EvaluatorException e) {
					RhinoException error = e;
					Scriptable outerScope = savedScope;
					Object catchScope = ScriptRuntime.newCatchScope(error, null, "e", cx, outerScope);
					Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

					Object server = ScriptRuntime.name(cx, withScope, "_server");
					Object logger = ScriptRuntime.getObjectProp(server, "logger", cx);
					Callable warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

					Scriptable loggerThis = ScriptRuntime.lastStoredScriptable(cx);

					Object fileName = ScriptRuntime.name(cx, withScope, "fileName");
					Object message = ScriptRuntime.add("Could not read file: ", fileName, cx);

					OptRuntime.call1(warning, loggerThis, message, cx, withScope);
					activation = ScriptRuntime.leaveWith(withScope);
				} catch (EcmaError e) {
					RhinoException error = e;
					Scriptable outerScope = savedScope;
					Object catchScope = ScriptRuntime.newCatchScope(error, null, "e", cx, outerScope);
					Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

					Object server = ScriptRuntime.name(cx, withScope, "_server");
					Object logger = ScriptRuntime.getObjectProp(server, "logger", cx);
					Callable warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

					Scriptable loggerThis = ScriptRuntime.lastStoredScriptable(cx);

					Object fileName = ScriptRuntime.name(cx, withScope, "fileName");
					Object message = ScriptRuntime.add("Could not read file: ", fileName, cx);

					OptRuntime.call1(warning, loggerThis, message, cx, withScope);
					activation = ScriptRuntime.leaveWith(withScope);
				}

				// These steps run after a successful read and after a caught failure alike. Each
				// stream is closed only if it was created, because a failure can happen before
				// "bis" or "baos" is assigned.
				Object bisCheck = ScriptRuntime.name(cx, activation, "bis");
				if ((bisCheck != null) && (bisCheck != Undefined.instance)) {
					Object bis = ScriptRuntime.name(cx, activation, "bis");
					OptRuntime.callProp0(bis, "close", cx, activation);
				}

				Object baosCheck = ScriptRuntime.name(cx, activation, "baos");
				if ((baosCheck != null) && (baosCheck != Undefined.instance)) {
					Object baos = ScriptRuntime.name(cx, activation, "baos");
					// The byte buffer is closed before toByteArray(). Closing a
					// ByteArrayOutputStream has no effect on its contents, so the full data is
					// still returned.
					OptRuntime.callProp0(baos, "close", cx, activation);

					Object baosForBytes = ScriptRuntime.name(cx, activation, "baos");
					Object bytes = OptRuntime.callProp0(baosForBytes, "toByteArray", cx, activation);
					ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "byteData"), bytes, cx, activation, "byteData");

					Object java = ScriptRuntime.name(cx, activation, "java");
					Object lang = ScriptRuntime.getObjectProp(java, "lang", cx);
					Object stringClass = ScriptRuntime.getObjectProp(lang, "String", cx);

					Object byteData = ScriptRuntime.name(cx, activation, "byteData");
					Object[] stringArgs = new Object[1];
					stringArgs[0] = byteData;
					// new String(byte[]) decodes with the platform default charset, so non-ASCII
					// text can read differently on different machines.
					Object text = ScriptRuntime.newObject(stringClass, cx, activation, stringArgs);
					ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fileData"), text, cx, activation, "fileData");
				}

				result = ScriptRuntime.name(cx, activation, "fileData");
			} else {
				result = null;
			}
		} finally {
			// Always leaves the activation entered above, even when an error that is not caught
			// here propagates, so the context's activation stack stays balanced.
			ScriptRuntime.exitActivationFunction(cx);
		}
		return result;
	}
	private final void _i7(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "readFileInClasspath");
	}


	/**
	 * Writes the text in fileData to the file at fullPath; returns whether it succeeded.
	 */
	private static Object _c8(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable activation = ScriptRuntime.createFunctionActivation(task, task.getParentScope(), args);
		Object result = Undefined.instance;
		ScriptRuntime.enterActivationFunction(cx, activation);

		try {
			Object[] emptyArgs = ScriptRuntime.emptyArgs;
			// ok starts false and is set true only after write and close have both returned, so
			// any caught error leaves the result false.
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "ok"), Boolean.FALSE, cx, activation, "ok");

			Scriptable savedScope = activation;

			try {
				Object io = ScriptRuntime.name(cx, activation, "_io");
				Object writerClass = ScriptRuntime.getObjectProp(io, "FileWriter", cx);

				Object fullPath = ScriptRuntime.name(cx, activation, "fullPath");
				Object[] writerArgs = new Object[1];
				writerArgs[0] = fullPath;
				Object writer = ScriptRuntime.newObject(writerClass, cx, activation, writerArgs);
				ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fw"), writer, cx, activation, "fw");

				Object fw = ScriptRuntime.name(cx, activation, "fw");
				Callable writeFunction = ScriptRuntime.getPropFunctionAndThis(fw, "write", cx);
				Scriptable writerThis = ScriptRuntime.lastStoredScriptable(cx);

				Object fileData = ScriptRuntime.name(cx, activation, "fileData");

				Object fileDataForLength = ScriptRuntime.name(cx, activation, "fileData");
				// Calls the Java String length() method, so fileData must be a Java string or a
				// value that has a length() method. The whole text is written, from offset 0 for
				// length characters.
				Object length = OptRuntime.callProp0(fileDataForLength, "length", cx, activation);
				Object[] writeArgs = new Object[3];
				writeArgs[0] = fileData;
				writeArgs[1] = OptRuntime.zeroObj;
				writeArgs[2] = length;
				OptRuntime.callN(writeFunction, writerThis, writeArgs, cx, activation);

				Object fwToClose = ScriptRuntime.name(cx, activation, "fw");
				// close() flushes buffered characters. Until it returns, the file on disk may be
				// incomplete.
				OptRuntime.callProp0(fwToClose, "close", cx, activation);

				ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "ok"), Boolean.TRUE, cx, activation, "ok");
			} catch (JavaScriptException e) {
				RhinoException error = e;
				Scriptable outerScope = savedScope;
				// The caught error is bound as "error" and printed with an "ERR: " prefix through
				// writeln, instead of being thrown back to the caller.
				Object catchScope = ScriptRuntime.newCatchScope(error, null, "error", cx, outerScope);
				Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

				Object errorValue = ScriptRuntime.name(cx, withScope, "error");
				Object message = ScriptRuntime.add("ERR: ", errorValue, cx);
				Object[] writelnArgs = new Object[1];
				writelnArgs[0] = message;
				OptRuntime.callName(writelnArgs, "writeln", cx, withScope);
				activation = ScriptRuntime.leaveWith(withScope);
			} catch (EvaluatorException e) {
				RhinoException error = e;
				Scriptable outerScope = savedScope;
				Object catchScope = ScriptRuntime.newCatchScope(error, null, "error", cx, outerScope);
				Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

				Object errorValue = ScriptRuntime.name(cx, withScope, "error");
				Object message = ScriptRuntime.add("ERR: ", errorValue, cx);
				Object[] writelnArgs = new Object[1];
				writelnArgs[0] = message;
				OptRuntime.callName(writelnArgs, "writeln", cx, withScope);
				activation = ScriptRuntime.leaveWith(withScope);
			} catch (EcmaError e) {
				RhinoException error = e;
				Scriptable outerScope = savedScope;
				Object catchScope = ScriptRuntime.newCatchScope(error, null, "error", cx, outerScope);
				Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

				Object errorValue = ScriptRuntime.name(cx, withScope, "error");
				Object message = ScriptRuntime.add("ERR: ", errorValue, cx);
				Object[] writelnArgs = new Object[1];
				writelnArgs[0] = message;
				OptRuntime.callName(writelnArgs, "writeln", cx, withScope);
				activation = ScriptRuntime.leaveWith(withScope);
			}

			// Reads ok after any catch has restored "activation", so the result is true or false
			// and never undefined.
			result = ScriptRuntime.name(cx, activation, "ok");
		} finally {
			// Pairs with enterActivationFunction above in every exit path.
			ScriptRuntime.exitActivationFunction(cx);
		}
		return result;
	}
	private final void _i8(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "writeFile");
	}


	/**
	 * Prints the argument through _out.print with no line break.
	 */
	private static Object _c9(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		// A call with no argument is padded to one, so undefined is printed instead of failing on
		// the array index.
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object text = args[0];
		Object out = ScriptRuntime.name(cx, parentScope, "_out");
		Callable print = ScriptRuntime.getPropFunctionAndThis(out, "print", cx);
		Scriptable outThis = ScriptRuntime.lastStoredScriptable(cx);
		OptRuntime.call1(print, outThis, text, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i9(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "write");
	}


	/**
	 * Prints the argument followed by a line break through _out.println.
	 */
	private static Object _c10(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object text = args[0];
		Object out = ScriptRuntime.name(cx, parentScope, "_out");
		Callable println = ScriptRuntime.getPropFunctionAndThis(out, "println", cx);
		Scriptable outThis = ScriptRuntime.lastStoredScriptable(cx);
		OptRuntime.call1(println, outThis, text, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i10(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "writeln");
	}


	/**
	 * Prints the message with a trace prefix, only when __debug is set.
	 */
	private static Object _c11(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object message = args[0];
		// Any truthy __debug value enables tracing. When __debug is unset or falsy, nothing is
		// printed.
		Object debugFlag = ScriptRuntime.name(cx, parentScope, "__debug");
		boolean debug = ScriptRuntime.toBoolean(debugFlag);
		if (debug) {
			Object[] writelnArgs = new Object[1];
			Object traceLine = ScriptRuntime.add("[TRACE]: ", message, cx);
			writelnArgs[0] = traceLine;
			OptRuntime.callName(writelnArgs, "writeln", cx, parentScope);
		}
		return Undefined.instance;
	}
	private final void _i11(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "trace");
	}


	/**
	 * Shows the message in an error dialog.
	 */
	private static Object _c12(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object message = args[0];
		Object[] dialogArgs = new Object[4];
		// A null parent component centres the dialog on the screen rather than over a window.
		dialogArgs[0] = null;
		dialogArgs[1] = message;
		dialogArgs[2] = "SmartFoxServer Installer";

		Object swing = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPane = ScriptRuntime.getObjectProp(swing, "JOptionPane", cx);
		Object messageType = ScriptRuntime.getObjectProp(optionPane, "ERROR_MESSAGE", cx);
		dialogArgs[3] = messageType;
		Object swingPackage = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPaneClass = ScriptRuntime.getObjectProp(swingPackage, "JOptionPane", cx);
		Callable showMessageDialog = ScriptRuntime.getPropFunctionAndThis(optionPaneClass, "showMessageDialog", cx);
		Scriptable optionPaneThis = ScriptRuntime.lastStoredScriptable(cx);
		// showMessageDialog blocks until the user closes the dialog.
		OptRuntime.callN(showMessageDialog, optionPaneThis, dialogArgs, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i12(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "alertBox");
	}


	/**
	 * Shows the message in an information dialog.
	 */
	private static Object _c13(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object message = args[0];
		Object[] dialogArgs = new Object[4];
		dialogArgs[0] = null;
		dialogArgs[1] = message;
		dialogArgs[2] = "SmartFoxServer Installer";

		Object swing = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPane = ScriptRuntime.getObjectProp(swing, "JOptionPane", cx);
		Object messageType = ScriptRuntime.getObjectProp(optionPane, "INFORMATION_MESSAGE", cx);
		dialogArgs[3] = messageType;
		Object swingPackage = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPaneClass = ScriptRuntime.getObjectProp(swingPackage, "JOptionPane", cx);
		Callable showMessageDialog = ScriptRuntime.getPropFunctionAndThis(optionPaneClass, "showMessageDialog", cx);
		Scriptable optionPaneThis = ScriptRuntime.lastStoredScriptable(cx);
		OptRuntime.callN(showMessageDialog, optionPaneThis, dialogArgs, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i13(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "messageBox");
	}


	/**
	 * Shows the message in an error dialog and exits with status -1.
	 */
	private static Object _c14(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object message = args[0];
		Object[] alertArgs = new Object[1];
		alertArgs[0] = message;
		// The dialog is shown first and blocks, so the process exits only after the user dismisses
		// it.
		OptRuntime.callName(alertArgs, "alertBox", cx, parentScope);

		Object java = ScriptRuntime.name(cx, parentScope, "java");
		Object lang = ScriptRuntime.getObjectProp(java, "lang", cx);
		Object system = ScriptRuntime.getObjectProp(lang, "System", cx);
		Callable exit = ScriptRuntime.getPropFunctionAndThis(system, "exit", cx);
		Scriptable systemThis = ScriptRuntime.lastStoredScriptable(cx);
		// System.exit(-1) ends the JVM immediately. The return statement below is never reached,
		// and the process exit status seen by the shell is 255 on most systems.
		OptRuntime.call1(exit, systemThis, OptRuntime.minusOneObj, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i14(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "appDie");
	}

}
