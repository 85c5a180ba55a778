/*
 * Runs a desktop installer written as a Rhino script, where one Java class stands for the
 * top-level script and for each of its fourteen nested script functions, told apart by the _id
 * field. The static main hands a top-level instance to OptRuntime.main, which reaches call with
 * _id 0, so _c0 defines every function and global in the top-level scope and then invokes the
 * script function main (_c1). That function copies the configured folders and package files under
 * the startup-items folder, runs chmod on the result, shows a confirmation dialog, prints a status
 * line and exits with 0. Failures route through appDie (_c14), which shows an error dialog and
 * exits with -1. All functions share state only through globals on the top-level scope, which _c0
 * must set before main runs.
 */
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * Acts both as a callable Rhino function and as a runnable script; every instance runs the same
 * dispatch code, and only _id decides which body and which parameter metadata it exposes.
 */
public class InstallTask extends NativeFunction implements Script {
  /**
   * Selects the body run by call and the answers of the metadata getters: 0 (or any value outside
   * 1 to 14) means the top-level script, 1 to 14 mean the nested functions created in _c0.
   */
  private int _id;
  private Object[] _re;

  /**
   * OptRuntime.main sets up a context and standard global scope, exposes the command-line
   * arguments and executes this fresh top-level instance (_id 0).
   */
  public static void main(String[] args) {
    OptRuntime.main(new InstallTask(), args);
  }

  /**
   * Running as a script reuses the function path, with the scope also serving as this and no
   * arguments, which _c0 does not read.
   */
  public final Object exec(Context cx, Scriptable scope) {
    return call(cx, scope, scope, null);
  }

  /**
   * Entry point for both the script and every nested function; the body is picked by _id, and ids
   * outside 1 to 14 fall through to the top-level body _c0.
   */
  public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // Without an active top-level call, Rhino first establishes one (context bookkeeping and
    // exception wrapping) and then calls back into this method, which then takes the switch below.
    if (!ScriptRuntime.hasTopCall(cx))
      return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args);
    switch (_id) {
      case 1: return _c1(this, cx, scope, thisObj, args);
      case 2: return _c2(this, cx, scope, thisObj, args);
      case 3: return _c3(this, cx, scope, thisObj, args);
      case 4: return _c4(this, cx, scope, thisObj, args);
      case 5: return _c5(this, cx, scope, thisObj, args);
      case 6: return _c6(this, cx, scope, thisObj, args);
      case 7: return _c7(this, cx, scope, thisObj, args);
      case 8: return _c8(this, cx, scope, thisObj, args);
      case 9: return _c9(this, cx, scope, thisObj, args);
      case 10: return _c10(this, cx, scope, thisObj, args);
      case 11: return _c11(this, cx, scope, thisObj, args);
      case 12: return _c12(this, cx, scope, thisObj, args);
      case 13: return _c13(this, cx, scope, thisObj, args);
      case 14: return _c14(this, cx, scope, thisObj, args);
    }
    // Reached for _id 0, which the no-argument constructor sets.
    return _c0(this, cx, scope, thisObj, args);
  }

  /**
   * 0 is Rhino's default language version.
   */
  public int getLanguageVersion() {
    return 0;
  }

  /**
   * Declared parameter counts: readFileInClasspath (7) takes path, writeFile (8) takes fullPath
   * and fileData, and the one-argument helpers 9 to 14 take their message; the rest take none.
   */
  public int getParamCount() {
    switch (_id) {
      case 1:  return 0;
      case 2:  return 0;
      case 3:  return 0;
      case 4:  return 0;
      case 5:  return 0;
      case 6:  return 0;
      case 7:  return 1;
      case 8:  return 2;
      case 9:  return 1;
      case 10:  return 1;
      case 11:  return 1;
      case 12:  return 1;
      case 13:  return 1;
      case 14:  return 1;
    }
    return 0;
  }

  /**
   * Parameters plus declared locals, which must match the names getParamOrVarName hands out for
   * indexes 0 to count-1; for example id 2 reports 5 names, cfg through cfg_files.
   */
  public int getParamAndVarCount() {
    switch (_id) {
      case 1:  return 0;
      case 2:  return 5;
      case 3:  return 2;
      case 4:  return 2;
      case 5:  return 4;
      case 6:  return 2;
      case 7:  return 7;
      case 8:  return 3;
      case 9:  return 1;
      case 10:  return 1;
      case 11:  return 1;
      case 12:  return 1;
      case 13:  return 1;
      case 14:  return 1;
    }
    return 0;
  }

  /**
   * Index 0 is the first parameter or local, so it is returned after the inner switch misses; for
   * id 7, index 0 gives "path" and index 6 gives "byteData". Ids 9 to 14 return their single
   * parameter name for any index.
   */
  public String getParamOrVarName(int i) {
    switch (_id) {
      case 1:  return null;
      case 2:  switch (i) {
          case 1:  return "cfgData";
          case 2:  return "cfg_version";
          case 3:  return "cfg_folder";
          case 4:  return "cfg_files";
        } return "cfg";
      case 3:  switch (i) {
          case 1:  return "temp";
        } return "file";
      case 4:  switch (i) {
          case 1:  return "b";
        } return "f";
      case 5:  switch (i) {
          case 1:  return "file";
          case 2:  return "n";
          case 3:  return "i";
        } return "ok";
      case 6:  switch (i) {
          case 1:  return "ok";
        } return "installPath";
      case 7:  switch (i) {
          case 1:  return "is";
          case 2:  return "fileData";
          case 3:  return "bis";
          case 4:  return "baos";
          case 5:  return "read";
          case 6:  return "byteData";
        } return "path";
      case 8:  switch (i) {
          case 1:  return "fileData";
          case 2:  return "ok";
        } return "fullPath";
      case 9:  return "msg";
      case 10:  return "msg";
      case 11:  return "msg";
      case 12:  return "message";
      case 13:  return "message";
      case 14:  return "message";
    }
    return null;
  }


  /**
   * Builds one nested function with the given id and runs its initializer, which registers the
   * script-visible function name in the given scope.
   */
  public InstallTask(Scriptable scope, Context cx, int id) {
    _id = id;
    // Ids 2 to 14 get their own initializer; id 1 and any other value fall to _i1, registering the
    // name "main".
    switch (id) {
        case 2: _i2(cx, scope); return;
        case 3: _i3(cx, scope); return;
        case 4: _i4(cx, scope); return;
        case 5: _i5(cx, scope); return;
        case 6: _i6(cx, scope); return;
        case 7: _i7(cx, scope); return;
        case 8: _i8(cx, scope); return;
        case 9: _i9(cx, scope); return;
        case 10: _i10(cx, scope); return;
        case 11: _i11(cx, scope); return;
        case 12: _i12(cx, scope); return;
        case 13: _i13(cx, scope); return;
        case 14: _i14(cx, scope); return;
    }
    _i1(cx, scope);
  }


  /**
   * Builds the top-level script object itself (_id 0); initScriptObject sets it up as a script
   * rather than a named function.
   */
  public InstallTask() {
    _id = 0;
    initScriptObject();
  }

   /**
    * Set in _c0 on each nested function to the top-level script object that created it.
    */
   private InstallTask _dcp;
   /**
    * Boxed index 2, used by _c2 to pick the third line of the config text.
    */
   private static Integer _k0 = new Integer(2);

   // Top-level script: creates the nested functions, sets the globals and runs main().
   private static Object _c0(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // Sets up the top-level scope for this run before any function or global is defined in it.
      ScriptRuntime.initScript(funObj, thisObj, cx, scope, false);
      // Each function is created with the top-level scope as its parent, which is why the bodies
      // resolve globals through getParentScope.
      InstallTask fun1 = new InstallTask(scope, cx, 1);
      fun1._dcp = funObj;
      // Type 1 declares the function by name in scope, so all fourteen names exist before main is
      // called at the end and functions can call each other by name in any order.
      OptRuntime.initFunction(fun1, 1, scope, cx);
      InstallTask fun2 = new InstallTask(scope, cx, 2);
      fun2._dcp = funObj;
      OptRuntime.initFunction(fun2, 1, scope, cx);
      InstallTask fun3 = new InstallTask(scope, cx, 3);
      fun3._dcp = funObj;
      OptRuntime.initFunction(fun3, 1, scope, cx);
      InstallTask fun4 = new InstallTask(scope, cx, 4);
      fun4._dcp = funObj;
      OptRuntime.initFunction(fun4, 1, scope, cx);
      InstallTask fun5 = new InstallTask(scope, cx, 5);
      fun5._dcp = funObj;
      OptRuntime.initFunction(fun5, 1, scope, cx);
      InstallTask fun6 = new InstallTask(scope, cx, 6);
      fun6._dcp = funObj;
      OptRuntime.initFunction(fun6, 1, scope, cx);
      InstallTask fun7 = new InstallTask(scope, cx, 7);
      fun7._dcp = funObj;
      OptRuntime.initFunction(fun7, 1, scope, cx);
      InstallTask fun8 = new InstallTask(scope, cx, 8);
      fun8._dcp = funObj;
      OptRuntime.initFunction(fun8, 1, scope, cx);
      InstallTask fun9 = new InstallTask(scope, cx, 9);
      fun9._dcp = funObj;
      OptRuntime.initFunction(fun9, 1, scope, cx);
      InstallTask fun10 = new InstallTask(scope, cx, 10);
      fun10._dcp = funObj;
      OptRuntime.initFunction(fun10, 1, scope, cx);
      InstallTask fun11 = new InstallTask(scope, cx, 11);
      fun11._dcp = funObj;
      OptRuntime.initFunction(fun11, 1, scope, cx);
      InstallTask fun12 = new InstallTask(scope, cx, 12);
      fun12._dcp = funObj;
      OptRuntime.initFunction(fun12, 1, scope, cx);
      InstallTask fun13 = new InstallTask(scope, cx, 13);
      fun13._dcp = funObj;
      OptRuntime.initFunction(fun13, 1, scope, cx);
      InstallTask fun14 = new InstallTask(scope, cx, 14);
      fun14._dcp = funObj;
      OptRuntime.initFunction(fun14, 1, scope, cx);
      // Each global is bound with bind then setName: bind finds the scope already holding the
      // name, and when none does the name is created on the top-level scope.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_lib"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "com", cx), "myjavatools", cx), "lib", cx), cx, scope, "_lib");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_Files"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "_lib"), "Files", cx), cx, scope, "_Files");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_Tools"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "_lib"), "Tools", cx), cx, scope, "_Tools");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_swing"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "javax", cx), "swing", cx), cx, scope, "_swing");
      // _out is System.out, used by write, writeln and trace.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_out"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "lang", cx), "System", cx), "out", cx), cx, scope, "_out");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_io"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "io", cx), cx, scope, "_io");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_gui"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "it", cx), "ixnetec", cx), "smartfoxserver", cx), "macosx", cx), "installer", cx), cx, scope, "_gui");
      // Source folder relative to the working directory; copyFiles copies each entry of folders
      // from here.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "srcFolder"), "../", cx, scope, "srcFolder");
      // The trailing slash matters, because copyFiles and setUpFilePermissions append folder names
      // directly to this value.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "trgFolder"), "/Library/StartupItems/", cx, scope, "trgFolder");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "topFolder"), "SmartFoxServer", cx, scope, "topFolder");
      // Full target folder that createInstallDir creates with mkdirs.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "startUpFolder"), "/Library/StartupItems/SmartFoxServer", cx, scope, "startUpFolder");
      // Default list of folders to copy; loadConfig replaces it with the FILES entry of the config
      // when it runs.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "folders"), OptRuntime.newArrayLiteral(new Object[]{"Server"}, null, 0, cx, scope), cx, scope, "folders");
      // Files copied from ./sysFiles into the renamed target folder by the second loop of
      // copyFiles.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "packageFiles"), OptRuntime.newArrayLiteral(new Object[]{"StartupParameters.plist", "service_start", "SmartFoxServer"}, null, 0, cx, scope), cx, scope, "packageFiles");
      // Runs the script function main only after every global above is set, because the bodies
      // look these globals up by name.
      return OptRuntime.callName0("main", cx, scope);
   }

   private static Object _c1(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // The parent scope is the top-level scope, so names such as copyFiles resolve to the
      // functions defined in _c0.
      Scriptable enclosing = funObj.getParentScope();
      // copyFiles and setUpFilePermissions each end in appDie, which exits with -1, on the
      // failures they detect, so the success dialog and exit code 0 below follow only when both
      // pass.
      OptRuntime.callName0("copyFiles", cx, enclosing);
      OptRuntime.callName0("setUpFilePermissions", cx, enclosing);
      // messageBox shows an information dialog, which blocks until the user closes it before the
      // status line is printed.
      OptRuntime.callName(new Object[]{"SmartFoxServer successfully Installed.\nIt will be launched as daemon from the next restart."}, "messageBox", cx, enclosing);
      // Writes a fixed status line to standard output; println adds its own line break after the
      // embedded "\n".
      OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "java"), "lang", cx), "System", cx), "out", cx), "println", cx), ScriptRuntime.lastStoredScriptable(cx), "stop:0:1\n", cx, enclosing);
      // Ends the Java process with status 0, so nothing after main in _c0 runs.
      OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "java"), "lang", cx), "System", cx), "exit", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj, cx, enclosing);
      return Undefined.instance;
   }

   private final void _i1(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "main");
   }

   /**
    * Reads installer.cfg from the classpath and replaces the topFolder, sfsVersion and folders
    * globals with its values.
    */
   private static Object _c2(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      Object cfgText = OptRuntime.callName(new Object[]{"installer.cfg"}, "readFileInClasspath", cx, enclosing);
      // appDie exits the process, so the parsing below runs only when the file was found.
      if (cfgText == null || cfgText == Undefined.instance) {
         OptRuntime.callName(new Object[]{"Can't load installer config file. Installation aborted!"}, "appDie", cx, enclosing);
      }

      // String() turns the Java string into a script string, so split below is the script's
      // literal-separator split, not Java's regex split.
      Object lines = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.callName(new Object[]{cfgText}, "String", cx, enclosing), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "\n", cx, enclosing);
      // Only the first three lines are read, each split on "="; a line such as "TOP_FOLDER=Data"
      // gives ["TOP_FOLDER", "Data"], and with fewer than three lines the missing element has no
      // split, which raises a script error.
      Object entry0 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, OptRuntime.zeroObj, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      Object entry1 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, OptRuntime.oneObj, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      Object entry2 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, _k0, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      // Used as a key-value map: each key becomes a property of this array object.
      Scriptable config = OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, cx, enclosing);
      // Only element 1 is kept as the value, so in "A=b=c" the value is "b"; with "\r\n" line ends
      // the "\r" stays at the end of each value.
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry0, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry0, OptRuntime.oneObj, cx), cx);
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry1, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry1, OptRuntime.oneObj, cx), cx);
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry2, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry2, OptRuntime.oneObj, cx), cx);
      // Overwrites the topFolder default set in _c0, which setUpFilePermissions appends to
      // trgFolder.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "topFolder"), ScriptRuntime.getObjectElem((Object) config, "TOP_FOLDER", cx), cx, enclosing, "topFolder");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "sfsVersion"), ScriptRuntime.getObjectElem((Object) config, "SFS_VERSION", cx), cx, enclosing, "sfsVersion");
      // A FILES value of "Server,Docs" yields the folders array ["Server", "Docs"].
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "folders"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem((Object) config, "FILES", cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), ",", cx, enclosing), cx, enclosing, "folders");
      return Undefined.instance;
   }

   private final void _i2(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "loadConfig");
   }

   /**
    * Returns the working directory as a path string.
    */
   private static Object _c3(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      Scriptable currentDir = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{"./"});
      // new File("./") becomes "." and its absolute path ends in "/."; taking the parent drops
      // that last part, so a working directory of /opt/app gives "/opt/app".
      return OptRuntime.callProp0(ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{OptRuntime.callProp0(currentDir, "getAbsolutePath", cx, enclosing)}), "getParent", cx, enclosing);
   }

   private final void _i3(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "getCurrentPath");
   }

   /**
    * Creates the startUpFolder directory tree, stopping the installer when that fails.
    */
   private static Object _c4(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      // mkdirs returns false both on failure and when the directory already exists, and either
      // case leads to appDie.
      if (!ScriptRuntime.toBoolean(OptRuntime.callProp0(ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{ScriptRuntime.name(cx, enclosing, "startUpFolder")}), "mkdirs", cx, enclosing))) {
         OptRuntime.callName(new Object[]{ScriptRuntime.add("Could not create installation directory in path: ", ScriptRuntime.name(cx, enclosing, "trgFolder"), cx)}, "appDie", cx, enclosing);
      }

      return Undefined.instance;
   }

   private final void _i4(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "createInstallDir");
   }

   private static Object _c5(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // The activation object holds this function's locals (file, n, i, ok), so the name lookups
      // below find them before any global.
      Scriptable locals = ScriptRuntime.createFunctionActivation(funObj, funObj.getParentScope(), args);
      ScriptRuntime.enterActivationFunction(cx, locals);

      try {
         // n is read once, so the first loop covers the folders present at entry.
         ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "n"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "folders"), "length", cx), cx, locals, "n");
         // Kept so the catch block builds its scope on the activation object, not on a scope
         // entered inside the try.
         Scriptable outerScope = locals;
         try {
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "i"), OptRuntime.zeroObj, cx, locals, "i");

            while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, locals, "i"), ScriptRuntime.name(cx, locals, "n"))) {
               // Takes the i-th folder name for this pass.
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, locals, "folders"), ScriptRuntime.name(cx, locals, "i"), cx), cx, locals, "file");
               // _Files.copy gets three arguments: the source folder, trgFolder with "/" appended,
               // and the entry name; its result is treated as success only when truthy.
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "ok"), OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, locals, "_Files"), "copy", cx), ScriptRuntime.lastStoredScriptable(cx), new Object[]{ScriptRuntime.name(cx, locals, "srcFolder"), ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "/", cx), ScriptRuntime.name(cx, locals, "file")}, cx, locals), cx, locals, "ok");
               if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, locals, "ok"))) {
                  // The thrown value is a java.lang.Exception, so the catch below reports text
                  // such as "java.lang.Exception: could not copy file called Server".
                  Scriptable error = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "java"), "lang", cx), "Exception", cx), cx, locals, new Object[]{ScriptRuntime.add("could not copy file called ", ScriptRuntime.name(cx, locals, "file"), cx)});
                  throw new JavaScriptException(error, "installTask.js", 140);
               }

               // Steps i up by one before the next comparison with n.
               ScriptRuntime.nameIncrDecr(locals, "i", 2);
            }

            // The rename depends on "Server" being one of the copied folders; a failed rename stops
            // the install like a failed copy.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "_io"), "File", cx), cx, locals, new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "Server", cx)}), cx, locals, "file");
            // renameTo returns false rather than throwing when the rename fails, which is why the
            // result is checked explicitly.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "ok"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, locals, "file"), "renameTo", cx), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "_io"), "File", cx), cx, locals, new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "SmartFoxServer", cx)}), cx, locals), cx, locals, "ok");
            if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, locals, "ok"))) {
               throw new JavaScriptException(ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "java"), "lang", cx), "Exception", cx), cx, locals, new Object[]{"could not rename Server to SmartFoxServer"}), "installTask.js", 146);
            }
            // Restarts the counter for the package files loop.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "i"), OptRuntime.zeroObj, cx, locals, "i");

            // The length is read again on each pass, unlike n in the first loop.
            while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, locals, "i"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "packageFiles"), "length", cx))) {
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, locals, "packageFiles"), ScriptRuntime.name(cx, locals, "i"), cx), cx, locals, "file");
               // Package files are copied from ./sysFiles, relative to the working directory, into
               // the renamed folder.
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "ok"), OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, locals, "_Files"), "copy", cx), ScriptRuntime.lastStoredScriptable(cx), new Object[]{"./sysFiles", ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "SmartFoxServer/", cx), ScriptRuntime.name(cx, locals, "file")}, cx, locals), cx, locals, "ok");
               if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, locals, "ok"))) {
                  Scriptable error = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "java"), "lang", cx), "Exception", cx), cx, locals, new Object[]{ScriptRuntime.add("could not copy file called ", ScriptRuntime.name(cx, locals, "file"), cx)});
                  throw new JavaScriptException(error, "installTask.js", 155);
               }

               ScriptRuntime.nameIncrDecr(locals, "i", 2);
            }
         } catch (JavaScriptException | EvaluatorException | EcmaError e) {
            RhinoException rhinoError = e;
            Scriptable catchParent = outerScope;
            // Binds the caught value as "error" in a new scope entered on top of the activation
            // object, so the lookups below find it.
            Scriptable catchScope = ScriptRuntime.enterWith(ScriptRuntime.newCatchScope(rhinoError, null, "error", cx, catchParent), cx, catchParent);
            OptRuntime.callName(new Object[]{ScriptRuntime.add("Error while installing: ", ScriptRuntime.name(cx, catchScope, "error"), cx)}, "alertBox", cx, catchScope);
            // appDie exits the process, so leaveWith and the return after it run only if exit does
            // not end the program.
            OptRuntime.callName(new Object[]{"Could not complete the installation!"}, "appDie", cx, catchScope);
            ScriptRuntime.leaveWith(catchScope);
         }

         return Undefined.instance;
      } finally {
         // Pairs with enterActivationFunction, restoring the context on both normal return and
         // exceptions.
         ScriptRuntime.exitActivationFunction(cx);
      }
   }
	private final void _i5(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "copyFiles");
	}


	/**
	 * Runs chmod -R 755 on the installed folder; aborts the installer if that fails.
	 */
	private static Object _c6(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		// trgFolder already ends in "/", so no separator is added; trgFolder
		// "/Library/StartupItems/" with topFolder "X" gives "/Library/StartupItems/X".
		Object targetPath = ScriptRuntime.add(ScriptRuntime.name(cx, parentScope, "trgFolder"), ScriptRuntime.name(cx, parentScope, "topFolder"), cx);
		Object tools = ScriptRuntime.name(cx, parentScope, "_Tools");
		Function runCommand = ScriptRuntime.getPropFunctionAndThis(tools, "runCommand", cx);
		// Must be read right after getPropFunctionAndThis, because it holds the this-object that
		// call stored in the context and the next lookup replaces it.
		Scriptable toolsThis = ScriptRuntime.lastStoredScriptable(cx);
		// The path is passed as one argument, so a path with spaces stays whole.
		Object command = new String[]{"chmod", "-R", "755", ScriptRuntime.toString(targetPath)};
		// The Java String array is passed as one argument to runCommand; its result counts as
		// success only when truthy.
		Object commandOk = OptRuntime.call1(runCommand, toolsThis, command, cx, parentScope);
		if (!ScriptRuntime.toBoolean(commandOk)) {
			Object[] dieArgs = new Object[1];
			// Includes the computed path, so the dialog names the exact folder that failed.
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
		// Locals of this call live on the activation object, with the parameter path bound from
		// args.
		Scriptable activation = ScriptRuntime.createFunctionActivation(task, task.getParentScope(), args);
		Object result = Undefined.instance;
		ScriptRuntime.enterActivationFunction(cx, activation);

		try {
			Object[] emptyArgs = ScriptRuntime.emptyArgs;
			Object javaLang = ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, activation, "java"), "lang", cx);
			Object classLoader = ScriptRuntime.getObjectProp(javaLang, "ClassLoader", cx);
			Function getResource = ScriptRuntime.getPropFunctionAndThis(classLoader, "getSystemResourceAsStream", cx);
			Scriptable loaderThis = ScriptRuntime.lastStoredScriptable(cx);
			Object path = ScriptRuntime.name(cx, activation, "path");
			// Looks the resource up through the system class loader, not the loader of this class.
			Object stream = OptRuntime.call1(getResource, loaderThis, path, cx, activation);
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "is"), stream, cx, activation, "is");

			// Starts as null so a read that fails before the buffer exists still returns null.
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fileData"), null, cx, activation, "fileData");
			Object inputStream = ScriptRuntime.name(cx, activation, "is");
			// A missing resource yields no stream, and the function then returns null without
			// reading.
			if ((inputStream != null) && (inputStream != Undefined.instance)) {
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

					// Copies the resource one byte at a time through the buffer into an in-memory
					// byte stream.
					while (true) {
						Object bis = ScriptRuntime.name(cx, activation, "bis");
						Object readValue = OptRuntime.callProp0(bis, "read", cx, activation);
						Object stored = ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "read"), readValue, cx, activation, "read");
						// read returns -1 at the end of the stream, which ends the copy.
						if (ScriptRuntime.eq(stored, OptRuntime.minusOneObj)) {
							break;
						}

						Object baos = ScriptRuntime.name(cx, activation, "baos");
						Function writeFunction = ScriptRuntime.getPropFunctionAndThis(baos, "write", cx);
						Scriptable baosThis = ScriptRuntime.lastStoredScriptable(cx);
						Object readByte = ScriptRuntime.name(cx, activation, "read");
						OptRuntime.call1(writeFunction, baosThis, readByte, cx, activation);
					}
				} catch (JavaScriptException e) {
					RhinoException error = e;
					Scriptable outerScope = savedScope;
					Object catchScope = ScriptRuntime.newCatchScope(error, null, "e", cx, outerScope);
					Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

					// The warning goes through the logger of the _server global and names the
					// fileName global, both looked up at this point.
					Object server = ScriptRuntime.name(cx, withScope, "_server");
					Object logger = ScriptRuntime.getObjectProp(server, "logger", cx);
					Function warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

					Scriptable loggerThis = ScriptRuntime.lastStoredScriptable(cx);

					Object fileName = ScriptRuntime.name(cx, withScope, "fileName");
					Object message = ScriptRuntime.add("Could not read file: ", fileName, cx);

					OptRuntime.call1(warning, loggerThis, message, cx, withScope);
					// Restores the scope the try block ran in, so the code below resolves names on
					// the activation object again.
					activation = ScriptRuntime.leaveWith(withScope);
				} catch (EvaluatorException e) {
					RhinoException error = e;
					Scriptable outerScope = savedScope;
					Object catchScope = ScriptRuntime.newCatchScope(error, null, "e", cx, outerScope);
					Scriptable withScope = ScriptRuntime.enterWith(catchScope, cx, outerScope);

					Object server = ScriptRuntime.name(cx, withScope, "_server");
					Object logger = ScriptRuntime.getObjectProp(server, "logger", cx);
					Function warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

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
					Function warning = ScriptRuntime.getPropFunctionAndThis(logger, "warning", cx);

					Scriptable loggerThis = ScriptRuntime.lastStoredScriptable(cx);

					Object fileName = ScriptRuntime.name(cx, withScope, "fileName");
					Object message = ScriptRuntime.add("Could not read file: ", fileName, cx);

					OptRuntime.call1(warning, loggerThis, message, cx, withScope);
					activation = ScriptRuntime.leaveWith(withScope);
				}

				// bis stays undefined when the failure came before it was created; closing it also
				// closes the underlying stream.
				Object bisCheck = ScriptRuntime.name(cx, activation, "bis");
				if ((bisCheck != null) && (bisCheck != Undefined.instance)) {
					Object bis = ScriptRuntime.name(cx, activation, "bis");
					OptRuntime.callProp0(bis, "close", cx, activation);
				}

				// When the byte stream exists, its bytes become the result even if reading stopped
				// early.
				Object baosCheck = ScriptRuntime.name(cx, activation, "baos");
				if ((baosCheck != null) && (baosCheck != Undefined.instance)) {
					Object baos = ScriptRuntime.name(cx, activation, "baos");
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
					// new String(byte[]) decodes with the platform default charset, so the result
					// is a Java string, not a script string.
					Object text = ScriptRuntime.newObject(stringClass, cx, activation, stringArgs);
					ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fileData"), text, cx, activation, "fileData");
				}

				// Returns the decoded text, or null when the byte stream was never created.
				result = ScriptRuntime.name(cx, activation, "fileData");
			} else {
				result = null;
			}
		} finally {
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
		// Binds fullPath and fileData from args onto the activation object.
		Scriptable activation = ScriptRuntime.createFunctionActivation(task, task.getParentScope(), args);
		Object result = Undefined.instance;
		ScriptRuntime.enterActivationFunction(cx, activation);

		try {
			// Starts false so every failure below leaves the result false.
			ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "ok"), Boolean.FALSE, cx, activation, "ok");

			Scriptable savedScope = activation;

			try {
				Object io = ScriptRuntime.name(cx, activation, "_io");
				Object writerClass = ScriptRuntime.getObjectProp(io, "FileWriter", cx);

				Object fullPath = ScriptRuntime.name(cx, activation, "fullPath");
				Object[] writerArgs = new Object[1];
				writerArgs[0] = fullPath;
				// FileWriter creates the file or truncates an existing one before anything is
				// written.
				Object writer = ScriptRuntime.newObject(writerClass, cx, activation, writerArgs);
				ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "fw"), writer, cx, activation, "fw");

				Object fw = ScriptRuntime.name(cx, activation, "fw");
				Function writeFunction = ScriptRuntime.getPropFunctionAndThis(fw, "write", cx);
				Scriptable writerThis = ScriptRuntime.lastStoredScriptable(cx);

				Object fileData = ScriptRuntime.name(cx, activation, "fileData");

				Object fileDataForLength = ScriptRuntime.name(cx, activation, "fileData");
				// length is called as a method, so fileData must be a Java string; a script string
				// has length as a property only, and calling it raises an error that the handlers
				// below catch.
				Object length = OptRuntime.callProp0(fileDataForLength, "length", cx, activation);
				Object[] writeArgs = new Object[3];
				writeArgs[0] = fileData;
				writeArgs[1] = OptRuntime.zeroObj;
				writeArgs[2] = length;
				// Writes the whole text from offset 0 through its length.
				OptRuntime.callN(writeFunction, writerThis, writeArgs, cx, activation);

				Object fwToClose = ScriptRuntime.name(cx, activation, "fw");
				OptRuntime.callProp0(fwToClose, "close", cx, activation);

				// Set only after write and close both return, so true means the data reached the
				// writer and it was closed.
				ScriptRuntime.setName(ScriptRuntime.bind(cx, activation, "ok"), Boolean.TRUE, cx, activation, "ok");
			} catch (JavaScriptException e) {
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

			// Returns the Boolean from ok.
			result = ScriptRuntime.name(cx, activation, "ok");
		} finally {
			ScriptRuntime.exitActivationFunction(cx);
		}
		return result;
	}
	private final void _i8(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "writeFile");
	}


	private static Object _c9(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		// Missing arguments are padded with undefined, so args[0] is always safe to read.
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object text = args[0];
		Object out = ScriptRuntime.name(cx, parentScope, "_out");
		Function print = ScriptRuntime.getPropFunctionAndThis(out, "print", cx);
		Scriptable outThis = ScriptRuntime.lastStoredScriptable(cx);
		// print adds no line break, unlike writeln.
		OptRuntime.call1(print, outThis, text, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i9(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "write");
	}


	private static Object _c10(InstallTask task, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parentScope = task.getParentScope();
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object text = args[0];
		Object out = ScriptRuntime.name(cx, parentScope, "_out");
		Function println = ScriptRuntime.getPropFunctionAndThis(out, "println", cx);
		Scriptable outThis = ScriptRuntime.lastStoredScriptable(cx);
		// println ends the text with a line break.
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
		// __debug is resolved through the scope chain, and only a truthy value turns tracing on.
		Object debugFlag = ScriptRuntime.name(cx, parentScope, "__debug");
		boolean debug = ScriptRuntime.toBoolean(debugFlag);
		if (debug) {
			Object[] writelnArgs = new Object[1];
			// A message "x" prints as "[TRACE]: x".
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
		// A null parent component lets Swing choose a default frame for the dialog.
		dialogArgs[0] = null;
		dialogArgs[1] = message;
		dialogArgs[2] = "SmartFoxServer Installer";

		Object swing = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPane = ScriptRuntime.getObjectProp(swing, "JOptionPane", cx);
		// The message type sets the error icon; messageBox differs only in using
		// INFORMATION_MESSAGE.
		Object messageType = ScriptRuntime.getObjectProp(optionPane, "ERROR_MESSAGE", cx);
		dialogArgs[3] = messageType;
		Object swingPackage = ScriptRuntime.name(cx, parentScope, "_swing");
		Object optionPaneClass = ScriptRuntime.getObjectProp(swingPackage, "JOptionPane", cx);
		Function showMessageDialog = ScriptRuntime.getPropFunctionAndThis(optionPaneClass, "showMessageDialog", cx);
		Scriptable optionPaneThis = ScriptRuntime.lastStoredScriptable(cx);
		// showMessageDialog is modal and blocks until the user closes the dialog.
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
		Function showMessageDialog = ScriptRuntime.getPropFunctionAndThis(optionPaneClass, "showMessageDialog", cx);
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
		// The dialog blocks, so the exit below happens only after the user dismisses it.
		OptRuntime.callName(alertArgs, "alertBox", cx, parentScope);

		Object java = ScriptRuntime.name(cx, parentScope, "java");
		Object lang = ScriptRuntime.getObjectProp(java, "lang", cx);
		Object system = ScriptRuntime.getObjectProp(lang, "System", cx);
		Function exit = ScriptRuntime.getPropFunctionAndThis(system, "exit", cx);
		Scriptable systemThis = ScriptRuntime.lastStoredScriptable(cx);
		// Status -1 ends the process, so callers never get control back and the return below is
		// not reached.
		OptRuntime.call1(exit, systemThis, OptRuntime.minusOneObj, cx, parentScope);
		return Undefined.instance;
	}
	private final void _i14(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope, "appDie");
	}

}
