import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * One class stands for the whole script and for each of its functions; the integer given at
 * construction selects which body an instance runs.
 */
public class Installer extends NativeFunction implements Script
{
	/**
	 * Set to the top-level script object on every function object created in _c0.
	 */
	private Installer _dcp;
	/**
	 * Shared boxed 2, used as the index of the third config line in loadConfig.
	 */
	private static Integer _k0 = new Integer(2);

	// Top-level script body
	private static Object _c0(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		// Prepares the scope for this script. It must come before any function or variable is
		// bound, since everything below writes into this scope.
		ScriptRuntime.initScript(owner, thisObj, __cx, scope, false);

		// Declared functions 3 to 17
		Installer func;
		// Declared functions are bound before any top-level statement runs, so main can call
		// loadConfig, checkCurrentStatus and the rest whatever order they appear in.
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
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_lib"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "com", __cx), "myjavatools", __cx), "lib", __cx), __cx, scope, "_lib");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_Files"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "_lib"), "Files", __cx), __cx, scope, "_Files");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_Tools"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "_lib"), "Tools", __cx), __cx, scope, "_Tools");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_swing"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "javax", __cx), "swing", __cx), __cx, scope, "_swing");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_out"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "java"), "lang", __cx), "System", __cx), "out", __cx), __cx, scope, "_out");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_io"), ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "java"), "io", __cx), __cx, scope, "_io");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "_gui"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, scope,  "Packages"), "it", __cx), "ixnetec", __cx), "smartfoxserver", __cx), "macosx", __cx), "installer", __cx), __cx, scope, "_gui");
		// These stay null until main and loadConfig assign them, so nothing may read them before
		// main starts.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "srcFolder"), null, __cx, scope, "srcFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "trgFolder"), null, __cx, scope, "trgFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "topFolder"), null, __cx, scope, "topFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "sfsVersion"), null, __cx, scope, "sfsVersion");
		// While actionType is empty, the action button does nothing; only checkCurrentStatus sets
		// it to "install" or "uninstall".
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "actionType"), "", __cx, scope, "actionType");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "startUpFolder"), "/Library/StartupItems/SmartFoxServer", __cx, scope, "startUpFolder");
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "smartFoxType"), "SmartFoxServer PRO", __cx, scope, "smartFoxType");

// var folders = [];
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "folders"), OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, __cx, scope), __cx, scope, "folders");

// var gui = null, listenerObj = {};
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "gui"), null, __cx, scope, "gui");
		// The two handlers are attached to this object before main runs, so they exist by the time
		// ISmartInstaller receives it.
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, scope,  "listenerObj"), ScriptRuntime.newObjectLiteral(ScriptRuntime.emptyArgs, ScriptRuntime.emptyArgs, __cx, scope), __cx, scope, "listenerObj");

// listenerObj.handleActionButton = function() { ... };
		Object listener = ScriptRuntime.name(__cx, scope,  "listenerObj");
		// Ids 1 and 2 are function expressions stored as properties, not declared functions, so no
		// name is bound for them in scope.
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
		// Globals live in the scope the function was created in, so every name here is resolved
		// through parentScope rather than the call scope.
		Scriptable parentScope = owner.getParentScope();

		// Loose equality. Any value other than "install" or "uninstall", including the initial
		// empty string, makes the click a no-op.
		if (ScriptRuntime.eq(ScriptRuntime.name(__cx, parentScope,  "actionType"), "install"))
		{

// var commandList = new java.util.ArrayList();  commandList.add("/usr/bin/java");  commandList.add("-jar");  commandList.add("iTask.jar");  (new _gui.RootExecutor()).perform(commandList);
			Scriptable commandList = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "util", __cx), "ArrayList", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
			// getPropFunctionAndThis stores the receiver that lastStoredScriptable reads back, so
			// no other runtime call may come between the two.
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "/usr/bin/java", __cx, parentScope);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "-jar", __cx, parentScope);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "iTask.jar", __cx, parentScope);
			// A new executor is made on each click. The command is "/usr/bin/java -jar iTask.jar",
			// and because the jar name is relative it depends on the working directory the command
			// runs in.
			Scriptable executor = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "RootExecutor", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
			OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(executor, "perform", __cx), ScriptRuntime.lastStoredScriptable(__cx), commandList, __cx, parentScope);
		}
		else
		{

// else if (actionType == 'uninstall') {
// var commandList = new java.util.ArrayList();  commandList.add("/usr/bin/java");  commandList.add("-jar");  commandList.add("uTask.jar");  (new _gui.RootExecutor()).perform(commandList);
			if (ScriptRuntime.eq(ScriptRuntime.name(__cx, parentScope,  "actionType"), "uninstall"))
			{
				Scriptable commandList = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "util", __cx), "ArrayList", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "/usr/bin/java", __cx, parentScope);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "-jar", __cx, parentScope);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(commandList, "add", __cx), ScriptRuntime.lastStoredScriptable(__cx), "uTask.jar", __cx, parentScope);
				Scriptable executor = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "RootExecutor", __cx), __cx, parentScope, ScriptRuntime.emptyArgs);
				OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(executor, "perform", __cx), ScriptRuntime.lastStoredScriptable(__cx), commandList, __cx, parentScope);
			}
		}
		return Undefined.instance;
	}

	private final void _i1(Context __cx, Scriptable scope)
	{
		// An empty name marks this as an anonymous function.
		initScriptFunction(__cx, scope, "");
	}

// Exit button handler: java.lang.System.exit(0);
	private static Object _c2(Installer owner, Context __cx, Scriptable scope, Scriptable thisObj,
					Object[] args)
	{
		Scriptable parentScope = owner.getParentScope();
		Object retval;

		retval = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "lang", __cx), "System", __cx);
		// Exit status 0 ends the whole JVM at once, closing every window.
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

		// The config must load first, because setTitle below uses sfsVersion, which loadConfig
		// assigns.
		OptRuntime.callName0("loadConfig", __cx, parentScope);
// gui = new _gui.DaFrame( new _gui.ISmartInstaller(listenerObj) );  gui.setVisible(true);  gui.setTitle(sfsVersion);
		retval = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "DaFrame", __cx);
		Object installerClass = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_gui"), "ISmartInstaller", __cx);
		Object listener = ScriptRuntime.name(__cx, parentScope,  "listenerObj");
		// The panel gets listenerObj so its buttons reach handleActionButton and handleExitButton.
		Object installerPanel = ScriptRuntime.newObject(installerClass, __cx, parentScope, new Object[] { listener });
		retval = ScriptRuntime.newObject(retval, __cx, parentScope, new Object[] { installerPanel });
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "gui"), retval, __cx, parentScope, "gui");
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(__cx, parentScope,  "gui"), "setVisible", __cx), ScriptRuntime.lastStoredScriptable(__cx), Boolean.TRUE, __cx, parentScope);
		OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(__cx, parentScope,  "gui"), "setTitle", __cx), ScriptRuntime.lastStoredScriptable(__cx), ScriptRuntime.name(__cx, parentScope,  "sfsVersion"), __cx, parentScope);
// srcFolder = getCurrentPath() + "/";
		retval = OptRuntime.callName0("getCurrentPath", __cx, parentScope);
		// Example: with the working directory /Apps/inst, getCurrentPath returns "/Apps/inst", and
		// srcFolder becomes "/Apps/inst/".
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

		Object fileClass = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "java"), "io", __cx), "File", __cx);
		Object startUpDir = ScriptRuntime.newObject(fileClass, __cx, parentScope, new Object[] { ScriptRuntime.name(__cx, parentScope,  "startUpFolder") });
		// Install state depends only on whether startUpFolder is a directory. A plain file at that
		// path counts as not installed.
		Object installed = OptRuntime.callProp0(startUpDir, "isDirectory", __cx, parentScope);

		if ( ! ScriptRuntime.toBoolean(installed ) )
		{
			// gui must already be set, or this call fails.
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

		// The config is looked up on the classpath, not relative to srcFolder.
		retval = OptRuntime.callName( new Object[] { "installer.cfg" }, "readFileInClasspath", __cx, parentScope);

		if (retval == null || retval == Undefined.instance)
		{

// appDie("Can't load installer config file. Installation aborted!");
			OptRuntime.callName( new Object[] { "Can't load installer config file. Installation aborted!" }, "appDie", __cx, parentScope);
		}
// data = String(content).split("\n");
		Object data = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.callName( new Object[] { retval }, "String", __cx, parentScope), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "\n", __cx, parentScope);
// chunk0 = data[0].split("="), chunk1 = data[1].split("="), chunk2 = data[2].split("=");
		Object chunk0 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, OptRuntime.zeroObj, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
		Object chunk1 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, OptRuntime.oneObj, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
		Object chunk2 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(data, _k0, __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), "=", __cx, parentScope);
// config = [];  config[chunk0[0]] = chunk0[1]; config[chunk1[0]] = chunk1[1]; config[chunk2[0]] = chunk2[1];
		Object config = OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, __cx, parentScope);
		// config is an array used as a map. The key is the text before the first "=" and the value
		// is only the piece after it, so "TOP_FOLDER=a=b" gives "a". Key order across the three
		// lines doesn't matter, and if a key repeats, the later line wins.
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk0, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk0, OptRuntime.oneObj, __cx), __cx);
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk1, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk1, OptRuntime.oneObj, __cx), __cx);
		ScriptRuntime.setObjectElem(config, ScriptRuntime.getObjectElem(chunk2, OptRuntime.zeroObj, __cx), ScriptRuntime.getObjectElem(chunk2, OptRuntime.oneObj, __cx), __cx);
// topFolder = config["TOP_FOLDER"];
		retval = ScriptRuntime.getObjectElem(config, "TOP_FOLDER", __cx);
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "topFolder"), retval, __cx, parentScope, "topFolder");
// sfsVersion = config["SFS_VERSION"];
		retval = ScriptRuntime.getObjectElem(config, "SFS_VERSION", __cx);
		ScriptRuntime.setName(ScriptRuntime.bind(__cx, parentScope,  "sfsVersion"), retval, __cx, parentScope, "sfsVersion");
// folders = config["FILES"].split(",");
		retval = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(config, "FILES", __cx), "split", __cx), ScriptRuntime.lastStoredScriptable(__cx), ",", __cx, parentScope);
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

		// Example: with the working directory /Apps/inst, the absolute path is "/Apps/inst/.",
		// whose parent is "/Apps/inst", so this returns the working directory itself.
		Scriptable currentDir = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_io"), "File", __cx), __cx, parentScope, new Object[] { "./" });
		Object fileClass = ScriptRuntime.getObjectProp(ScriptRuntime.name(__cx, parentScope,  "_io"), "File", __cx);
		Scriptable absoluteDir = ScriptRuntime.newObject(fileClass, __cx, parentScope, new Object[] { OptRuntime.callProp0(currentDir, "getAbsolutePath", __cx, parentScope) });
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
		// Plain string concatenation with no separator added, so trgFolder must end with "/".
		// Example: "/Apps/" + "sfs" gives "/Apps/sfs".
		Object targetPath = ScriptRuntime.add(ScriptRuntime.name(__cx, parentScope,  "trgFolder"), ScriptRuntime.name(__cx, parentScope,  "topFolder"), __cx);
		retval = ScriptRuntime.newObject(retval, __cx, parentScope, new Object[] { targetPath });
		// mkdirs returns false when the directory already exists, so an existing target aborts
		// just like a permission failure.
		retval = OptRuntime.callProp0(retval, "mkdirs", __cx, parentScope);
		if ( ! ScriptRuntime.toBoolean(retval ) )
		{

// appDie("Could not create installation directory in path: " + trgFolder + "\nMaybe folder already exists, or you don't have enough rights to write to that folder.");
			retval = ScriptRuntime.add("Could not create installation directory in path: ", ScriptRuntime.name(__cx, parentScope,  "trgFolder"), __cx);
			retval = ScriptRuntime.add(retval, "\nMaybe folder already exists, or you don't have enough rights to write to that folder.", __cx);
			OptRuntime.callName( new Object[] { retval }, "appDie", __cx, parentScope);
		}
		return Undefined.instance;
	}
}
