/*
 * Runs an installer written as a script for the Rhino engine. A no-argument instance is the
 * top-level script, and each instance built with an integer stands for one script function: `call`
 * dispatches on that integer to a static body, and the metadata methods report its parameters and
 * locals. The top-level body binds every named function and global into one shared scope, attaches
 * two button handlers to a listener object, and ends by calling `main`. `main` loads
 * `installer.cfg`, opens the window, and chooses install or uninstall mode, which the action
 * handler then uses to pick a helper jar. Shared state lives in script globals such as
 * `actionType`, `srcFolder`, `trgFolder`, `topFolder` and `folders`, not in Java fields, so every
 * function expects the top-level body to have run first.
 */
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * Each instance stands for one function of a compiled script. _id picks its body in call and its
 * arity and names in the metadata methods.
 *
 * One class stands for the whole script and for each of its functions; the integer given at
 * construction selects which body an instance runs.
 */
public class Installer extends NativeFunction implements Script {

    // Selects which compiled script function this instance stands for
    private int _id;

	private Installer _dcp;

    private Object[] _re;

	/**
	 * Boxed index 2, used by `loadConfig` to read the third line of the config file as `data[2]`.
	 */
	private static Integer _k0 = new Integer(2);

    /**
     * Builds the function object for script function `id`; the matching `_iN` registers it with
     * the engine under its script name and parent scope, so `getParentScope()` inside the body
     * later returns the shared top-level scope.
     */
    public Installer(Scriptable s, Context cx, int id) {
        _id = id;
        switch (id) {
        case 2:
            _i2(cx, s); break;
        case 3:
            _i3(cx, s); break;
        case 4:
            _i4(cx, s); break;
        case 5:
            _i5(cx, s); break;
        case 6:
            _i6(cx, s); break;
        case 7:
            _i7(cx, s); break;
        case 8:
            _i8(cx, s); break;
        case 9:
            _i9(cx, s); break;
        case 10:
            _i10(cx, s); break;
        case 11:
            _i11(cx, s); break;
        case 12:
            _i12(cx, s); break;
        case 13:
            _i13(cx, s); break;
        case 14:
            _i14(cx, s); break;
        case 15:
            _i15(cx, s); break;
        case 16:
            _i16(cx, s); break;
        case 17:
            _i17(cx, s); break;
        // Id 1 and any id not listed fall through to the first button handler's initializer.
        default:
            _i1(cx, s); break;
        }
    }

    /**
     * Id 0 marks the top-level script, which `call` routes to `_c0` through its default branch.
     */
    public Installer() {
        this._id = 0;
        // Sets the object up as a script rather than a function, so no function name or parent
        // scope is attached here.
        super.initScriptObject();
    }

    /**
     * Runs the top-level script with the command-line arguments in args.
     */
    public static void main(String[] args) {
        // `OptRuntime.main` creates the context and global scope, exposes `args` to the script,
        // and executes this instance, which ends in `_c0`.
        OptRuntime.main(new Installer(), args);
    }

    /**
     * Running the script is an ordinary call with the scope doubling as `this` and with no
     * arguments.
     */
    public final java.lang.Object exec(Context cx, Scriptable s) {
        return call(cx, s, s, null);
    }

    public final java.lang.Object call(Context cx, Scriptable s, Scriptable thisObj, java.lang.Object[] arg) {
        // When no top-level call is active on this context, `doTopCall` sets one up and calls back
        // into this method, so the switch below only runs inside a top-level call.
        if(!ScriptRuntime.hasTopCall(cx))
            return ScriptRuntime.doTopCall(this, cx, s, thisObj, arg);
        // Each case passes `this` as `owner` so the static body can reach the parent scope that
        // was fixed when this function object was built.
        switch (_id) {
        case 1:
            return _c1(this, cx, s, thisObj, arg);
        case 2:
            return _c2(this, cx, s, thisObj, arg);
        case 3:
            return _c3(this, cx, s, thisObj, arg);
        case 4:
            return _c4(this, cx, s, thisObj, arg);
        case 5:
            return _c5(this, cx, s, thisObj, arg);
        case 6:
            return _c6(this, cx, s, thisObj, arg);
        case 7:
            return _c7(this, cx, s, thisObj, arg);
        case 8:
            return _c8(this, cx, s, thisObj, arg);
        case 9:
            return _c9(this, cx, s, thisObj, arg);
        case 10:
            return _c10(this, cx, s, thisObj, arg);
        case 11:
            return _c11(this, cx, s, thisObj, arg);
        case 12:
            return _c12(this, cx, s, thisObj, arg);
        case 13:
            return _c13(this, cx, s, thisObj, arg);
        case 14:
            return _c14(this, cx, s, thisObj, arg);
        case 15:
            return _c15(this, cx, s, thisObj, arg);
        case 16:
            return _c16(this, cx, s, thisObj, arg);
        case 17:
            return _c17(this, cx, s, thisObj, arg);
        // Id 0, the top-level script, runs `_c0`.
        default:
            return _c0(this, cx, s, thisObj, arg);
        }
    }

    public int getLanguageVersion() {
        return 0;
    }

    /**
     * Declared parameter count per function: ids 10 and 12 to 17 take one argument, and id 11
     * (`writeFile(fullPath, fileData)`) takes two.
     */
    public int getParamCount() {
        switch (_id) {
        case 1:
            return 0;
        case 2:
            return 0;
        case 3:
            return 0;
        case 4:
            return 0;
        case 5:
            return 0;
        case 6:
            return 0;
        case 7:
            return 0;
        case 8:
            return 0;
        case 9:
            return 0;
        case 10:
            return 1;
        case 11:
            return 2;
        case 12:
            return 1;
        case 13:
            return 1;
        case 14:
            return 1;
        case 15:
            return 1;
        case 16:
            return 1;
        case 17:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Parameters plus locals for each function; for example, id 10 has 1 parameter (`path`) and 6
     * locals, giving 7, which match indices 0 to 6 in `getParamOrVarName`.
     */
    public int getParamAndVarCount() {
        switch (_id) {
        case 1:
            return 2;
        case 2:
            return 0;
        case 3:
            return 0;
        case 4:
            return 1;
        case 5:
            return 5;
        case 6:
            return 2;
        case 7:
            return 2;
        case 8:
            return 5;
        case 9:
            return 2;
        case 10:
            return 7;
        case 11:
            return 3;
        case 12:
            return 4;
        case 13:
            return 1;
        case 14:
            return 1;
        case 15:
            return 1;
        case 16:
            return 1;
        case 17:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Maps a slot index to its name, with parameters first; index 0 is served by each `default`
     * branch, so id 11 yields 0 `fullPath`, 1 `fileData`, 2 `ok`.
     */
    public String getParamOrVarName(int i) {
        switch (_id) {
        case 1:
            {
                switch (i) {
                case 1:
                    return "rootExecutor";
                // Index 0 and any index beyond the list both fall here.
                default:
                    return "cmdList";
                }
            }
        case 2:
            {
                // Ids 2 and 3 have no parameters or locals, so there is no name for any index.
                return null;
            }
        case 3:
            {
                return null;
            }
        case 4:
            {
                return "file";
            }
        case 5:
            {
                switch (i) {
                case 1:
                    return "cfgData";
                case 2:
                    return "cfg_version";
                case 3:
                    return "cfg_folder";
                case 4:
                    return "cfg_files";
                default:
                    return "cfg";
                }
            }
        case 6:
            {
                switch (i) {
                case 1:
                    return "temp";
                default:
                    return "file";
                }
            }
        case 7:
            {
                switch (i) {
                case 1:
                    return "b";
                default:
                    return "f";
                }
            }
        case 8:
            {
                switch (i) {
                case 1:
                    return "ok";
                case 2:
                    return "file";
                case 3:
                    return "n";
                case 4:
                    return "i";
                default:
                    return "errors";
                }
            }
        case 9:
            {
                switch (i) {
                case 1:
                    return "ok";
                default:
                    return "installPath";
                }
            }
        case 10:
            {
                switch (i) {
                case 1:
                    return "is";
                case 2:
                    return "fileData";
                case 3:
                    return "bis";
                case 4:
                    return "baos";
                case 5:
                    return "read";
                case 6:
                    return "byteData";
                default:
                    return "path";
                }
            }
        case 11:
            {
                switch (i) {
                case 1:
                    return "fileData";
                case 2:
                    return "ok";
                default:
                    return "fullPath";
                }
            }
        case 12:
            {
                switch (i) {
                case 1:
                    return "isr";
                case 2:
                    return "br";
                case 3:
                    return "input";
                default:
                    return "msg";
                }
            }
        case 13:
            {
                return "msg";
            }
        case 14:
            {
                return "msg";
            }
        case 15:
            {
                return "msg";
            }
        case 16:
            {
                return "message";
            }
        case 17:
            {
                return "message";
            }
        default:
            return null;
        }
    }

    // Returns the slice of the encoded source literal that belongs to the current id.
    @java.lang.Override
    public java.lang.String getEncodedSource()
    {
    switch (_id) {
        case  1: return "".substring(525, 982);
        case  2: return "".substring(1018, 1061);
        case  3: return "".substring(1064, 1370);
        case  4: return "".substring(1382, 1592);
        case  5: return "".substring(1594, 2203);
        case  6: return "".substring(2205, 2331);
        case  7: return "".substring(2333, 2599);
        case  8: return "".substring(2601, 2937);
        case  9: return "".substring(2939, 3237);
        case 10: return "".substring(3239, 3771);
        case 11: return "".substring(3773, 3961);
        case 12: return "".substring(3963, 4251);
        case 13: return "".substring(4253, 4295);
        case 14: return "".substring(4297, 4343);
        case 15: return "".substring(4345, 4410);
        case 16: return "".substring(4412, 4561);
        case 17: return "".substring(4563, 4647);
        default: return "".substring(0, 4649);
    }
    }


	// Top-level script body
	private static Object _c0(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		// Binds the script's declared names in `scope` before any statement runs, so later lookups
		// of names such as `main` resolve there.
		ScriptRuntime.initScript(owner, thisObj, __cx, scope, false);

		// Declared functions 3 to 17
		Installer func;
		// Each named function (ids 3 to 17) is built and registered in `scope` before the
		// statements below run, so `main` and its helpers can be looked up by name even though
		// they are called only at the end.
		func = new Installer(scope, __cx, 3);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 4);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 5);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 6);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 7);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 8);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 9);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 10);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 11);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 12);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 13);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 14);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 15);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 16);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);
		func = new Installer(scope, __cx, 17);
		func._dcp = owner;
		OptRuntime.initFunction(func, 1, scope, __cx);

// var __debug = true;
// var _lib = Packages.com.myjavatools.lib;
// var _Files = _lib.Files;
// var _Tools = _lib.Tools;
// var _swing = Packages.javax.swing;
// var _out = java.lang.System.out;  var _io = java.io;  var _gui = Packages.it.ixnetec.smartfoxserver.macosx.installer;
// var srcFolder = null, trgFolder = null, topFolder = null, sfsVersion = null, actionType = '';
// var startUpFolder = '/Library/StartupItems/SmartFoxServer';
// var smartFoxType = "SmartFoxServer PRO";
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "__debug"), Boolean.TRUE, __cx, scope, "__debug");
		// Globals that hold script package and class references, so functions later resolve Java
		// classes through short names such as `_io`, `_swing` and `_gui`.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_lib"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "com", __cx), "myjavatools", __cx), "lib", __cx), __cx, scope, "_lib");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_Files"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "_lib"), "Files", __cx), __cx, scope, "_Files");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_Tools"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "_lib"), "Tools", __cx), __cx, scope, "_Tools");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_swing"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "javax", __cx), "swing", __cx), __cx, scope, "_swing");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_out"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "java"), "lang", __cx), "System", __cx), "out", __cx), __cx, scope, "_out");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_io"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "java"), "io", __cx), __cx, scope, "_io");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_gui"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "it", __cx), "ixnetec", __cx), "smartfoxserver", __cx), "macosx", __cx), "installer", __cx), __cx, scope, "_gui");
		// The folder and version globals start as null; `trgFolder` is not given a value anywhere
		// in the code shown, while `topFolder`, `sfsVersion` and `srcFolder` are set by
		// `loadConfig` and `main`.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "srcFolder"), null, __cx, scope, "srcFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "trgFolder"), null, __cx, scope, "trgFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "topFolder"), null, __cx, scope, "topFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "sfsVersion"), null, __cx, scope, "sfsVersion");
		// An empty `actionType` leaves the action handler doing nothing until `checkCurrentStatus`
		// sets it to `install` or `uninstall`.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "actionType"), "", __cx, scope, "actionType");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "startUpFolder"), "/Library/StartupItems/SmartFoxServer", __cx, scope, "startUpFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "smartFoxType"), "SmartFoxServer PRO", __cx, scope, "smartFoxType");

// var folders = [];
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "folders"), OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, __cx, scope), __cx, scope, "folders");

// var gui = null, listenerObj = {};
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "gui"), null, __cx, scope, "gui");
		// The same listener object is later passed to the installer panel, so the handlers
		// attached below must be in place before `main` builds the window.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "listenerObj"), ScriptRuntime.newObjectLiteral(ScriptRuntime.emptyArgs, ScriptRuntime.emptyArgs, __cx, scope), __cx, scope, "listenerObj");

// listenerObj.handleActionButton = function() { ... };
		Object listener = ScriptRuntime.name(__cx, scope,  "listenerObj");
		// The two handlers are anonymous functions (ids 1 and 2), stored only as properties of the
		// listener object and never bound as names in the scope. After they are attached, the body
		// calls `main` and returns its result.
		func = new Installer(scope, __cx, 1);
		func._dcp = owner;
		ScriptRuntime.setObjectProp(listener, "handleActionButton", func, __cx);
// listenerObj.handleExitButton = function() { ... };
		listener = ScriptRuntime.name(__cx, scope,  "listenerObj");
		func = new Installer(scope, __cx, 2);
		func._dcp = owner;
		ScriptRuntime.setObjectProp(listener, "handleExitButton", func, __cx);
// main();
		return OptRuntime.callName0("main", __cx, scope);
	}

// Action button handler: runs iTask.jar or uTask.jar through RootExecutor, depending on actionType
	private static Object _c1(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		// Script globals such as `actionType` and `java` are looked up in the top-level scope the
		// handler was created in, not in the scope passed by the caller.
		Scriptable parentScope = owner.getParentScope();

		// Loose script equality; any value other than `install` or `uninstall` makes the handler a
		// no-op.
		if (ScriptRuntime.eq(ScriptRuntime.name(__cx, parentScope,  "actionType"), "install"))
		{

// var commandList = new java.util.ArrayList();  commandList.add("/usr/bin/java");  commandList.add("-jar");  commandList.add("iTask.jar");  (new _gui.RootExecutor()).perform(commandList);
			Scriptable commandList = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "util", __cx), "ArrayList", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
			// Builds the command `/usr/bin/java -jar iTask.jar` one element at a time in a Java
			// `ArrayList`; the jar path is relative, so it is resolved against the process's
			// working directory.
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "/usr/bin/java", __cx, parentScope);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "-jar", __cx, parentScope);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "iTask.jar", __cx, parentScope);
			// A new `RootExecutor` from the `_gui` package is created for each click and handed
			// the command list.
			Scriptable executor = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "RootExecutor", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(executor, "perform", __cx), ScriptRuntime.lastStoredScriptable(__cx), commandList, __cx, parentScope);
		}
		else
		{

// else if (actionType == 'uninstall') {
// var commandList = new java.util.ArrayList();  commandList.add("/usr/bin/java");  commandList.add("-jar");  commandList.add("uTask.jar");  (new _gui.RootExecutor()).perform(commandList);
			if (ScriptRuntime.eq(ScriptRuntime.name(__cx, parentScope,  "actionType"), "uninstall"))
			{
				// Same command as the install branch except that the jar is `uTask.jar`.
				Scriptable commandList = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "util", __cx), "ArrayList", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "/usr/bin/java", __cx, parentScope);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "-jar", __cx, parentScope);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "uTask.jar", __cx, parentScope);
				Scriptable executor = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "RootExecutor", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(executor, "perform", __cx), ScriptRuntime.lastStoredScriptable(__cx), commandList, __cx, parentScope);
			}
		}
		// Handlers return the script's `undefined`, matching a script function with no `return`
		// statement.
		return Undefined.instance;
	}

	private final void _i1(Context __cx, Scriptable scope)
	{
		// Empty name because both button handlers are anonymous function expressions.
		initScriptFunction(__cx, scope, "");
	}

// Exit button handler: java.lang.System.exit(0);
	private static Object _c2(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

		retval = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "lang", __cx), "System", __cx);
		// Exit status 0 ends the whole JVM immediately from inside the button handler.
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(retval, "exit", __cx), ScriptRuntime.lastStoredScriptable(__cx), OptRuntime.zeroObj, __cx, parentScope);
		return Undefined.instance;
	}

	private final void _i2(Context __cx, Scriptable scope)
	{
		initScriptFunction(__cx, scope, "");
	}

// function main() {
// loadConfig();
	private static Object _c3(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

		// The config has to be loaded before the window is built, because `sfsVersion` from the
		// config becomes the window title a few steps below.
		OptRuntime.callName0("loadConfig", __cx, parentScope);
// gui = new _gui.DaFrame( new _gui.ISmartInstaller(listenerObj) );  gui.setVisible(true);  gui.setTitle(sfsVersion);
		retval = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "DaFrame", __cx);
		Object installerClass = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "ISmartInstaller", __cx);
		Object listener = ScriptRuntime.name(__cx, parentScope,  "listenerObj");
		// The installer panel receives the listener object, whose two handlers drive the install
		// and exit actions; the panel is then wrapped in the frame class.
		Object installerPanel = ScriptRuntime.newObject(installerClass, __cx, parentScope, new Object[] { listener });
		retval = ScriptRuntime.newObject(retval, __cx, parentScope, new Object[] { installerPanel });
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "gui"), retval, __cx, parentScope, "gui");
		// `gui` must be assigned before `checkCurrentStatus` runs at the end of `main`, since that
		// function calls `setInstallable` or `setUninstallable` on it.
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(__cx, parentScope,  "gui"), "setVisible", __cx), ScriptRuntime.lastStoredScriptable(__cx), Boolean.TRUE, __cx, parentScope);
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(__cx, parentScope,  "gui"), "setTitle", __cx), ScriptRuntime.lastStoredScriptable(__cx), ScriptRuntime.name(__cx, parentScope,  "sfsVersion"), __cx, parentScope);
// srcFolder = getCurrentPath() + "/";
		retval = OptRuntime.callName0("getCurrentPath", __cx, parentScope);
		// Appends a trailing slash, so a working directory of `/home/u/inst` gives `srcFolder` =
		// `/home/u/inst/`.
		retval = ScriptRuntime.add(retval, "/", __cx);
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "srcFolder"), retval, __cx, parentScope, "srcFolder");
// if (srcFolder == null) {
		retval = ScriptRuntime.name(__cx, parentScope,  "srcFolder");
		if (retval == null || retval == Undefined.instance)
		{

// appDie("Can't determine installer source folder. Installation aborted");
			retval = "Can't determine installer source folder. Installation aborted";
			OptRuntime.callName( new Object[] { retval }, "appDie", __cx, parentScope);
		}
// checkCurrentStatus();
		OptRuntime.callName0("checkCurrentStatus", __cx, parentScope);
		return Undefined.instance;
	}

	/**
	 * Registers id 3 under the name `main`, which the top-level body calls last.
	 */
	private final void _i3(Context __cx, Scriptable scope)
	{
		initScriptFunction(__cx, scope, "main");
	}

// function checkCurrentStatus() {
// if (!(new java.io.File(startUpFolder)).isDirectory()) { gui.setInstallable(); actionType = 'install'; }
// else { gui.setUninstallable(); actionType = 'uninstall'; }
	private static Object _c4(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

		// The mode depends only on whether the startup folder path held in `startUpFolder` exists
		// as a directory.
		Object fileClass = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "io", __cx), "File", __cx);
		Object startUpDir = ScriptRuntime.newObject(fileClass, __cx, parentScope, new Object[] { ScriptRuntime.name(__cx, parentScope,  "startUpFolder") });
		Object installed = OptRuntime.callProp0(startUpDir, "isDirectory", __cx, parentScope);

		// Not a directory, because it is missing or a plain file, means install mode; otherwise
		// the window is switched to uninstall mode and `actionType` is set so the action handler
		// runs `uTask.jar`.
		if ( ! ScriptRuntime.toBoolean(installed ) )
		{
			OptRuntime.callProp0(ScriptRuntime.name(__cx, parentScope,  "gui"), "setInstallable", __cx, parentScope);

			retval = "install";
			ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "actionType"), retval, __cx, parentScope, "actionType");
		}
		else
		{
			OptRuntime.callProp0(ScriptRuntime.name(__cx, parentScope,  "gui"), "setUninstallable", __cx, parentScope);

			retval = "uninstall";
			ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "actionType"), retval, __cx, parentScope, "actionType");
		}
		return Undefined.instance;
	}

	private final void _i4(Context __cx, Scriptable scope)
	{
		initScriptFunction(__cx, scope, "checkCurrentStatus");
	}

// function loadConfig() {
	private static Object _c5(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

		// Reads the config through the system class loader as one string; a null or undefined
		// result means the resource was not found.
		retval = OptRuntime.callName( new Object[] { "installer.cfg" }, "readFileInClasspath", __cx, parentScope);

		// `appDie` shows a dialog and then calls `System.exit(-1)`, so the parsing below does not
		// run after a failed load.
		if (retval == null || retval == Undefined.instance)
		{

// appDie("Can't load installer config file. Installation aborted!");
			OptRuntime.callName( new Object[] { "Can't load installer config file. Installation aborted!" }, "appDie", __cx, parentScope);
		}
// data = String(content).split("\n");
		Object data = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.callName( new Object[] { retval }, "String", __cx, parentScope), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "\n", __cx, parentScope);
// chunk0 = data[0].split("="), chunk1 = data[1].split("="), chunk2 = data[2].split("=");
		Object chunk0 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, OptRuntime.zeroObj, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
		// The content is first wrapped with `String()` so that `split` is the script string method
		// and returns a script array of lines. Each of the first three lines is then split on `=`.
		// Only these three lines are read: with fewer than three lines, `data[2]` is undefined and
		// calling `split` on it throws. A line like `A=b=c` yields key `A` and value `b`.
		Object chunk1 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, OptRuntime.oneObj, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
		// With Windows line endings, the `\r` before each `\n` stays at the end of each value.
		Object chunk2 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, _k0, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
// config = [];  config[chunk0[0]] = chunk0[1]; config[chunk1[0]] = chunk1[1]; config[chunk2[0]] = chunk2[1];
		Object config = OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, __cx, parentScope);
		// The array literal is used as a key-to-value map, so `TOP_FOLDER=app` stores
		// `config["TOP_FOLDER"] = "app"`. A line without `=` stores `undefined` as its value.
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk0, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk0, OptRuntime.oneObj, __cx), __cx);
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk1, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk1, OptRuntime.oneObj, __cx), __cx);
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk2, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk2, OptRuntime.oneObj, __cx), __cx);
// topFolder = config["TOP_FOLDER"];
		retval = ScriptRuntime.getObjectElem(config, "TOP_FOLDER", __cx);
		// `topFolder` is appended directly to `trgFolder` when building paths, so the two must
		// together form a valid path, for example `/opt/` plus `app`.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "topFolder"), retval, __cx, parentScope, "topFolder");
// sfsVersion = config["SFS_VERSION"];
		retval = ScriptRuntime.getObjectElem(config, "SFS_VERSION", __cx);
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "sfsVersion"), retval, __cx, parentScope, "sfsVersion");
// folders = config["FILES"].split(",");
		retval = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(config, "FILES", __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), ",", __cx, parentScope);
		// `FILES=bin,lib` yields `folders = ["bin", "lib"]`, the list that `copyFiles` iterates. A
		// missing `FILES` key makes the `split` call throw.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "folders"), retval, __cx, parentScope, "folders");
		return Undefined.instance;
	}

	private final void _i5(Context __cx, Scriptable scope)
	{
		initScriptFunction(__cx, scope, "loadConfig");
	}

// function getCurrentPath() {
// return (new _io.File( (new _io.File("./")).getAbsolutePath() )).getParent();
	private static Object _c6(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();

		// `new File("./").getAbsolutePath()` keeps the trailing dot: in `/home/u/inst` it gives
		// `/home/u/inst/.`, so the parent of that path is the working directory itself.
		Scriptable currentDir = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_io"), "File", __cx), __cx, parentScope, new Object[] { "./" });
		Object fileClass = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_io"), "File", __cx);
		Scriptable absoluteDir = ScriptRuntime.newObject(fileClass, __cx, parentScope, new Object[] { OptRuntime.callProp0(currentDir, "getAbsolutePath", __cx, parentScope) });
		// Returns a Java string, or null when the absolute path has no parent.
		return OptRuntime.callProp0(absoluteDir, "getParent", __cx, parentScope);
	}

	private final void _i6(Context __cx, Scriptable scope)
	{
		initScriptFunction(__cx, scope, "getCurrentPath");
	}

// Creates the target folder
	private static Object _c7(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

// if (! (new _io.File(trgFolder + topFolder)).mkdirs()) {
		retval = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_io"), "File", __cx);
		// Plain string concatenation with no separator added, so `trgFolder` `/opt/` and
		// `topFolder` `app` give `/opt/app`.
		Object targetPath = ScriptRuntime.add(ScriptRuntime.name(__cx, parentScope,  "trgFolder"), ScriptRuntime.name(__cx, parentScope,  "topFolder"), __cx);
		retval = ScriptRuntime.newObject(retval, __cx, parentScope, new Object[] { targetPath });
		// `mkdirs` returns false when the directory already exists as well as when it cannot be
		// created, so both cases end in `appDie`.
		retval = OptRuntime.callProp0(retval, "mkdirs", __cx, parentScope);
		if ( ! ScriptRuntime.toBoolean(retval ) )
		{

// appDie("Could not create installation directory in path: " + trgFolder + "\nMaybe folder already exists, or you don't have enough rights to write to that folder.");
			retval = ScriptRuntime.add("Could not create installation directory in path: ", ScriptRuntime.name(__cx, parentScope,  "trgFolder"), __cx);
			// The message names `trgFolder` only, not the combined path that was attempted.
			retval = ScriptRuntime.add(retval, "\nMaybe folder already exists, or you don't have enough rights to write to that folder.", __cx);
			OptRuntime.callName( new Object[] { retval }, "appDie", __cx, parentScope);
		}
		return Undefined.instance;
	}


  private final void _i7(Context cx, Scriptable scope) {
    // Registers id 7 under the name `createInstallDir`.
    initScriptFunction(cx, scope, "createInstallDir");
  }

  private static Object _c8(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable parentScope = owner.getParentScope();
    // This function has locals (`errors`, `n`, `i`, `file`, `ok`), so it gets an activation scope
    // that holds them over the top-level scope. The `finally` below must pop it, or the context
    // would keep a stale activation.
    Scriptable varScope = ScriptRuntime.createFunctionActivation(owner, parentScope,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      // Collects the names of entries whose copy returned a falsy result; the array stays local to
      // this call.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "errors"),
          OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, cx,
              varScope), cx, varScope, "errors");
      // `n` is read once before the loop, so the number of passes is fixed by `folders` at entry;
      // an empty list runs no passes.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "n"), ScriptRuntime
          .getObjectProp(ScriptRuntime.name(cx, varScope, "folders"),
              "length", cx), cx, varScope, "n");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "i"),
          OptRuntime.zeroObj, cx, varScope, "i");
      // Script `<` comparison of `i` and `n`, both held as script values in the activation scope.
      while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, varScope, "i"),
          ScriptRuntime.name(cx, varScope, "n"))) {
        Scriptable tryScope = varScope;
        try {
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "file"),
              ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, varScope,
                  "folders"), ScriptRuntime.name(cx, varScope, "i"), cx), cx,
              varScope, "file");
          // Calls `_Files.copy(srcFolder, trgFolder + topFolder + "/", file)`; for `srcFolder`
          // `/src/`, `trgFolder` `/opt/`, `topFolder` `app` and `file` `bin`, the arguments are
          // `/src/`, `/opt/app/`, `bin`.
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "ok"),
              OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(
                  ScriptRuntime.name(cx, varScope, "_Files"), "copy", cx), ScriptRuntime
                  .lastStoredScriptable(cx), new Object[] {
                  ScriptRuntime.name(cx, varScope, "srcFolder"),
                  ScriptRuntime.add(
                      ScriptRuntime.add(ScriptRuntime.name(cx, varScope,
                          "trgFolder"), ScriptRuntime.name(cx, varScope,
                          "topFolder"), cx), "/", cx),
                  ScriptRuntime.name(cx, varScope, "file") }, cx, varScope),
              cx, varScope, "ok");
          // A falsy result from `copy` records the entry but does not stop the loop.
          if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, varScope, "ok"))) {
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
                .name(cx, varScope, "errors"), "push", cx), ScriptRuntime
                .lastStoredScriptable(cx), ScriptRuntime.name(cx, varScope,
                "file"), cx, varScope);
          }
          // Progress is reported once per entry, after the copy attempt, with the index `i` and
          // total `n`.
          OptRuntime.callName(new Object[] {
              ScriptRuntime.name(cx, varScope, "holdOnMsg"),
              ScriptRuntime.name(cx, varScope, "i"),
              ScriptRuntime.name(cx, varScope, "n") }, "updateProgressBar", cx,
              varScope);
        } catch (JavaScriptException ex) {
          // Any of the three script-level exception types is bound as `error` in a catch scope,
          // written through `trace` (which prints only while `__debug` is truthy), and swallowed,
          // so one failing entry does not end the loop.
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "error", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, withScope,
                  "error"), cx) }, "trace", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          // `leaveWith` returns the scope below the catch scope, so `varScope` is back to the
          // activation scope before the counter is advanced.
          varScope = withScope;
        } catch (EvaluatorException ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "error", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, withScope,
                  "error"), cx) }, "trace", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
        } catch (EcmaError ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "error", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, withScope,
                  "error"), cx) }, "trace", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
        }
        // Advances the counter `i` after the try and catch blocks, so an entry that threw still
        // moves the loop forward.
        ScriptRuntime.nameIncrDecr(varScope, "i", 2);
      }
    }
    finally {
      // Runs on every exit, including an uncaught exception, keeping the context's activation
      // stack balanced with `enterActivationFunction`.
      ScriptRuntime.exitActivationFunction(cx);
    }
    return Undefined.instance;
  }

  private final void _i8(Context cx, Scriptable scope) {
    // Registers id 8 under the name `copyFiles`.
    initScriptFunction(cx, scope, "copyFiles");
  }

  private static Object _c9(Installer owner, Context cx,
      Scriptable scope, Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();

    // The same concatenated path as `createInstallDir`, for example `/opt/` plus `app` gives
    // `/opt/app`.
    Object targetFolder = ScriptRuntime.add(
        ScriptRuntime.name(cx, varScope, "trgFolder"),
        ScriptRuntime.name(cx, varScope, "topFolder"), cx);

    // Passes a Java `String[]` of `chmod -R 755 <folder>` to `_Tools.runCommand`; the folder is
    // converted to a string first because the array is typed `String`.
    Object permissionsSet = OptRuntime.call1(
        ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, varScope,
            "_Tools"), "runCommand", cx), ScriptRuntime
            .lastStoredScriptable(cx),
        new String[] {"chmod", "-R", "755", ScriptRuntime.toString(targetFolder)}, cx, varScope);

    // A falsy result ends the process through `appDie` with status -1, even though the files are
    // already in place, as the message itself states.
    if (!ScriptRuntime.toBoolean(permissionsSet)) {
      OptRuntime
          .callName(
              new Object[] {
                  ScriptRuntime
                      .add(
                          ScriptRuntime
                              .add(
                                  "Could not set file permissions in target folder: ",
                                  targetFolder,
                                  cx),
                          "\nApplication was installed but you may need to set file permissions manually.",
                          cx) },
              "appDie",
              cx,
              varScope);
    }
    return Undefined.instance;
  }

  private final void _i9(Context cx, Scriptable scope) {
    // Registers id 9 under the name `setUpFilePermissions`.
    initScriptFunction(cx, scope, "setUpFilePermissions");
  }

  private static Object _c10(Installer owner, Context cx,
      Scriptable scope, Scriptable thisObj, Object[] funArgs) {
    Scriptable parentScope = owner.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(owner, parentScope,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    Object value;
    try {
      Object[] emptyArgs = ScriptRuntime.emptyArgs;
      // `ClassLoader.getSystemResourceAsStream` returns null when `path` is not found on the
      // classpath, which leads to the null return below.
      value = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(
          ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime
              .name(cx, varScope, "java"), "lang", cx), "ClassLoader", cx),
          "getSystemResourceAsStream", cx), ScriptRuntime
          .lastStoredScriptable(cx), ScriptRuntime.name(cx, varScope, "path"),
          cx, varScope);
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "is"), value, cx,
          varScope, "is");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "fileData"), null,
          cx, varScope, "fileData");

      value = ScriptRuntime.name(cx, varScope, "is");
      // Null and undefined both count as a missing resource.
      if (value != null && value != Undefined.instance) {
        Scriptable tryScope = varScope;
        try {
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "bis"),
              ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime
                  .name(cx, varScope, "_io"), "BufferedInputStream", cx), cx,
                  varScope, new Object[] { ScriptRuntime.name(cx, varScope,
                      "is") }), cx, varScope, "bis");
          ScriptRuntime
              .setName(ScriptRuntime.bind(cx, varScope, "baos"),
                  ScriptRuntime.newObject(ScriptRuntime.getObjectProp(
                      ScriptRuntime.name(cx, varScope, "_io"),
                      "ByteArrayOutputStream", cx), cx, varScope, emptyArgs),
                  cx, varScope, "baos");
          // Reads one byte at a time: the assignment to `read` yields the value just read, and the
          // loop ends when it equals -1, the end-of-stream value from `InputStream.read`. Each
          // other value (0 to 255) is written to the byte buffer.
          while (!ScriptRuntime.eq(ScriptRuntime.setName(ScriptRuntime.bind(
              cx,
              varScope,
              "read"),
              OptRuntime.callProp0(
                  ScriptRuntime.name(cx, varScope, "bis"),
                  "read", cx, varScope), cx, varScope, "read"),
              OptRuntime.minusOneObj))
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
                .name(cx, varScope, "baos"), "write", cx), ScriptRuntime
                .lastStoredScriptable(cx), ScriptRuntime.name(cx, varScope,
                "read"), cx, varScope);
        } catch (JavaScriptException ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, withScope, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, withScope,
                  "fileName"), cx), cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
        } catch (EvaluatorException ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, withScope, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, withScope,
                  "fileName"), cx), cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
        } catch (EcmaError ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, withScope, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, withScope,
                  "fileName"), cx), cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
        }

        // Cleanup runs whether or not the read loop threw, because the catch blocks above swallow
        // the error.
        value = ScriptRuntime.name(cx, varScope, "bis");
        if (value != null && value != Undefined.instance) {
          OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "bis"), "close",
              cx, varScope);
        }
        value = ScriptRuntime.name(cx, varScope, "baos");
        if (value != null && value != Undefined.instance) {
          OptRuntime
              .callProp0(ScriptRuntime.name(cx, varScope, "baos"), "close", cx,
                  varScope);
          // If the read failed partway, the bytes gathered so far are still turned into
          // `fileData`.
          Object tmp = OptRuntime.callProp0(
              ScriptRuntime.name(cx, varScope, "baos"), "toByteArray", cx,
              varScope);
          ScriptRuntime.setName(
              ScriptRuntime.bind(cx, varScope, "byteData"), tmp, cx,
              varScope, "byteData");
          // `new java.lang.String(byte[])` decodes with the platform default charset, so the
          // caller gets a Java string, not a script string.
          tmp = ScriptRuntime.newObject(
              ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(
                  ScriptRuntime.name(cx, varScope, "java"), "lang", cx),
                  "String", cx), cx, varScope, new Object[] { ScriptRuntime
                  .name(cx, varScope, "byteData") });
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "fileData"),
              tmp, cx, varScope, "fileData");
        }
        value = ScriptRuntime.name(cx, varScope, "fileData");
      } else {
        // A missing resource returns null, which `loadConfig` checks before parsing.
        value = null;
      }
    }
    finally {
      ScriptRuntime.exitActivationFunction(cx);
    }
    return value;
  }

  private final void _i10(Context cx, Scriptable scope) {
    // Registers id 10 under the name `readFileInClasspath`.
    initScriptFunction(cx, scope, "readFileInClasspath");
  }

  private static Object _c11(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable parentScope = owner.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(owner, parentScope,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      // `ok` starts false and becomes true only once the write and close have both completed.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "ok"),
          Boolean.FALSE, cx, varScope, "ok");
      Scriptable tryScope = varScope;
      try {
        // `FileWriter` creates or truncates the file at `fullPath`.
        ScriptRuntime
            .setName(ScriptRuntime.bind(cx, varScope, "fw"), ScriptRuntime
                .newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    varScope, "_io"), "FileWriter", cx), cx, varScope,
                    new Object[] { ScriptRuntime.name(cx, varScope, "fullPath") }),
                cx, varScope, "fw");
        // Calls `write(fileData, 0, fileData.length())`, which expects a `java.lang.String`-like
        // argument with a `length()` method. A plain script string has `length` as a number, so
        // calling it throws and the call returns false.
        OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
            .name(cx, varScope, "fw"), "write", cx), ScriptRuntime
            .lastStoredScriptable(cx), new Object[] {
            ScriptRuntime.name(cx, varScope, "fileData"),
            OptRuntime.zeroObj,
            OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "fileData"),
                "length", cx, varScope) }, cx, varScope);
        OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "fw"), "close",
            cx, varScope);

        // Reached only if the constructor, write and close did not throw.
        ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "ok"),
            Boolean.TRUE, cx, varScope, "ok");
      } catch (JavaScriptException ex) {
        Scriptable catchScope = ScriptRuntime.newCatchScope(
            ex, null, "error", cx, tryScope);
        Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
            tryScope);
        withScope = ScriptRuntime.leaveWith(withScope);
        // Errors are swallowed without a message; Java exceptions thrown by wrapped calls reach
        // here as Rhino's `WrappedException`, a subclass of `EvaluatorException`, so the caller
        // only sees `ok` as false.
        varScope = withScope;
      } catch (EvaluatorException ex) {
        Scriptable catchScope = ScriptRuntime.newCatchScope(
            ex, null, "error", cx, tryScope);
        Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
            tryScope);
        withScope = ScriptRuntime.leaveWith(withScope);
        varScope = withScope;
      } catch (EcmaError ex) {
        Scriptable catchScope = ScriptRuntime.newCatchScope(
            ex, null, "error", cx, tryScope);
        Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
            tryScope);
        withScope = ScriptRuntime.leaveWith(withScope);
        varScope = withScope;
      }
      // Returns `true` on success and `false` on any caught failure.
      return ScriptRuntime.name(cx, varScope, "ok");
    }
    finally {
      ScriptRuntime.exitActivationFunction(cx);
    }
  }

  private final void _i11(Context cx, Scriptable scope) {
    // Registers id 11 under the name `writeFile`.
    initScriptFunction(cx, scope, "writeFile");
  }

  private static Object _c12(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable parentScope = owner.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(owner, parentScope,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      // Wraps the JVM's standard input in a buffered line reader; a new reader is built on each
      // call.
      Object inputReader = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, varScope, "_io"), "InputStreamReader", cx), cx, varScope, new Object[] {
          ScriptRuntime.getObjectElem(ScriptRuntime
              .getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(
                  cx, varScope, "java"), "lang", cx), "System", cx), "in", cx)
      });
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "isr"), inputReader, cx,
          varScope, "isr");
      ScriptRuntime
          .setName(
              ScriptRuntime.bind(cx, varScope, "br"),
              ScriptRuntime.newObject(
                  ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, varScope,
                      "_io"), "BufferedReader", cx), cx, varScope,
                  new Object[] { ScriptRuntime.name(cx, varScope, "isr") }),
              cx, varScope, "br");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "input"), "", cx,
          varScope, "input");
      // The prompt is printed with `write`, without a newline, so the answer is typed on the same
      // line.
      OptRuntime.callName(
          new Object[] { ScriptRuntime.name(cx, varScope, "msg") }, "write", cx,
          varScope);
      // Loops until a non-blank line arrives; for example, inputs `""`, `""`, `"yes"` return
      // `"yes"` after three reads.
      while (ScriptRuntime.toBoolean(Boolean.TRUE)) {
        Scriptable tryScope = varScope;
        try {
          ScriptRuntime
              .setName(ScriptRuntime.bind(cx, varScope, "input"), OptRuntime
                  .callProp0(ScriptRuntime.name(cx, varScope, "br"),
                      "readLine", cx, varScope), cx, varScope, "input");
          // A blank line is read again. The null that readLine gives at end of input is returned as
          // it is, and any other line as a string.
          if (ScriptRuntime.name(cx, varScope, "input") == null) return null;
          if (!ScriptRuntime.eq(
              ScriptRuntime.name(cx, varScope, "input"), "")) {
            // Converts the Java line to a script string before returning it.
            return OptRuntime.callName(new Object[] { ScriptRuntime.name(cx,
                varScope, "input") }, "String", cx, varScope);
          }
        } catch (JavaScriptException ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
          // After a read error, the message is printed and the loop exits, so the function returns
          // `undefined`.
          break;
        } catch (EvaluatorException ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
          break;
        } catch (EcmaError ex) {
          Scriptable catchScope = ScriptRuntime.newCatchScope(
              ex, null, "e", cx, tryScope);
          Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx,
              tryScope);
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, withScope);
          withScope = ScriptRuntime.leaveWith(withScope);
          varScope = withScope;
          break;
        }
      }
    }
    finally {
      ScriptRuntime.exitActivationFunction(cx);
    }
    return Undefined.instance;
  }

  private final void _i12(Context cx, Scriptable scope) {
    // Registers id 12 under the name `getInput`.
    initScriptFunction(cx, scope, "getInput");
  }

  private static Object _c13(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();

    // Pads a call with no arguments to one slot, so `msg` is `undefined` rather than an index
    // error.
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];

    // `print` writes without a line break to the stream held in `_out`, which the top-level body
    // set to `System.out`.
    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(
        cx, varScope, "_out"), "print", cx), ScriptRuntime
        .lastStoredScriptable(cx), msg, cx, varScope);
    return Undefined.instance;
  }

  private final void _i13(Context cx, Scriptable scope) {
    // Registers id 13 under the name `write`.
    initScriptFunction(cx, scope, "write");
  }

  private static Object _c14(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    // Same as `write` but through `println`, which ends the line.
    OptRuntime.call1(
        ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, varScope,
            "_out"), "println", cx), ScriptRuntime
            .lastStoredScriptable(cx), msg, cx, varScope);
    return Undefined.instance;
  }

  private final void _i14(Context cx, Scriptable scope) {
    // Registers id 14 under the name `writeln`.
    initScriptFunction(cx, scope, "writeln");
  }

  private static Object _c15(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    // Prints only while the global `__debug` is truthy. The top-level body sets it to true, so
    // `trace("x")` prints `[TRACE]: x`.
    if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, varScope, "__debug"))) {
      OptRuntime.callName(
          new Object[] { ScriptRuntime.add("[TRACE]: ", msg, cx) }, "writeln", cx,
          varScope);
    }
    return Undefined.instance;
  }

  private final void _i15(Context cx, Scriptable scope) {
    // Registers id 15 under the name `trace`.
    initScriptFunction(cx, scope, "trace");
  }

  private static Object _c16(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    // Shows a modal error dialog with a null parent, so it centres on the screen and blocks until
    // dismissed. The title is fixed and the message is `msg`.
    OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
        .getObjectProp(
            ScriptRuntime.name(cx, varScope, "_swing"),
            "JOptionPane", cx), "showMessageDialog", cx), ScriptRuntime
        .lastStoredScriptable(cx), new Object[] {
        null,
        msg,
        "SmartFoxServer Installer",
        ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime
            .name(cx, varScope, "_swing"), "JOptionPane", cx),
            "ERROR_MESSAGE", cx) }, cx, varScope);

    return Undefined.instance;
  }

  private final void _i16(Context cx, Scriptable scope) {
    // Registers id 16 under the name `alertBox`.
    initScriptFunction(cx, scope, "alertBox");
  }

  private static Object _c17(Installer owner, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = owner.getParentScope();
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    // Shows the error dialog first, so the user sees the message before the process ends.
    OptRuntime.callName(
        new Object[] { msg }, "alertBox",
        cx, varScope);
    // Exit status -1 ends the JVM, so code after any `appDie` call does not run.
    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
        .getObjectProp(
            ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, varScope, "java"),
                "lang", cx), "System", cx), "exit", cx), ScriptRuntime
        .lastStoredScriptable(cx), OptRuntime.minusOneObj, cx, varScope);
    return Undefined.instance;
  }

  private final void _i17(Context cx, Scriptable scope) {
    // Registers id 17 under the name `appDie`, the fatal-error path used by `main`, `loadConfig`,
    // `createInstallDir` and `setUpFilePermissions`.
    initScriptFunction(cx, scope, "appDie");
  }

}
