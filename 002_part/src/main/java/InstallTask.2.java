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

/**
 * One Java class backs the top-level script and every nested function; the integer passed to the
 * constructor picks which body runs, 0 for the script and 1 to 14 for the functions.
 */
public class InstallTask extends NativeFunction implements Script {
   /**
    * Back-link from each nested function to the script object that created it, set just after
    * construction.
    */
   private InstallTask _dcp;
   /**
    * Index 2 for reading the third config line; the runtime's shared constants only cover 0 and 1.
    */
   private static Integer _k0 = new Integer(2);

   // Top-level script: creates the nested functions, sets the globals and runs main().
   private static Object _c0(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // Must run before anything else so the script's top-level declarations exist in the scope.
      ScriptRuntime.initScript(funObj, thisObj, cx, scope, false);
      // All fourteen functions are created and defined in scope before any global is assigned or
      // main() runs, so every function can call any other by name regardless of order.
      InstallTask fun1 = new InstallTask(scope, cx, 1);
      fun1._dcp = funObj;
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
      Scriptable instance = Undefined.instance;
      // These globals are evaluated once at load; every function reads them by name from the
      // shared scope, so renaming one here means renaming it in every reader.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_lib"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "com", cx), "myjavatools", cx), "lib", cx), cx, scope, "_lib");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_Files"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "_lib"), "Files", cx), cx, scope, "_Files");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_Tools"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "_lib"), "Tools", cx), cx, scope, "_Tools");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_swing"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "javax", cx), "swing", cx), cx, scope, "_swing");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_out"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "lang", cx), "System", cx), "out", cx), cx, scope, "_out");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_io"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "io", cx), cx, scope, "_io");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "_gui"), ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "Packages"), "it", cx), "ixnetec", cx), "smartfoxserver", cx), "macosx", cx), "installer", cx), cx, scope, "_gui");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "srcFolder"), "../", cx, scope, "srcFolder");
      // The target ends in a slash, so later string joins build paths by plain concatenation.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "trgFolder"), "/Library/StartupItems/", cx, scope, "trgFolder");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "topFolder"), "SmartFoxServer", cx, scope, "topFolder");
      // Must stay equal to trgFolder plus "SmartFoxServer", the folder that copyFiles renames into
      // and copies startup files into.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "startUpFolder"), "/Library/StartupItems/SmartFoxServer", cx, scope, "startUpFolder");
      // Default list used if loadConfig never runs; loadConfig replaces it, and topFolder, with
      // values from the config file.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "folders"), OptRuntime.newArrayLiteral(new Object[]{"Server"}, null, 0, cx, scope), cx, scope, "folders");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, scope, "packageFiles"), OptRuntime.newArrayLiteral(new Object[]{"StartupParameters.plist", "service_start", "SmartFoxServer"}, null, 0, cx, scope), cx, scope, "packageFiles");
      // Only main is called here; the other functions run only when main or another function calls
      // them.
      return OptRuntime.callName0("main", cx, scope);
   }

   /**
    * main: copies files, sets permissions, tells the user, then ends the whole JVM with status 0.
    */
   private static Object _c1(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      // Copying must finish before permissions are set, since the permissions step works on the
      // copied files.
      OptRuntime.callName0("copyFiles", cx, enclosing);
      OptRuntime.callName0("setUpFilePermissions", cx, enclosing);
      OptRuntime.callName(new Object[]{"SmartFoxServer successfully Installed.\nIt will be launched as daemon from the next restart."}, "messageBox", cx, enclosing);
      // This exact line is written to standard output just before exit.
      OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "java"), "lang", cx), "System", cx), "out", cx), "println", cx), ScriptRuntime.lastStoredScriptable(cx), "stop:0:1\n", cx, enclosing);
      // System.exit never returns, so the return below runs only if exit is blocked.
      OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "java"), "lang", cx), "System", cx), "exit", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj, cx, enclosing);
      return Undefined.instance;
   }

   private final void _i1(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "main");
   }

   /**
    * loadConfig: reads installer.cfg from the classpath and turns its first three KEY=VALUE lines
    * into globals.
    */
   private static Object _c2(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      Scriptable instance = Undefined.instance;
      Object cfgText = OptRuntime.callName(new Object[]{"installer.cfg"}, "readFileInClasspath", cx, enclosing);
      // appDie is expected to stop the run; if it returns, the code below goes on with the missing
      // text.
      if (cfgText == null || cfgText == Undefined.instance) {
         OptRuntime.callName(new Object[]{"Can't load installer config file. Installation aborted!"}, "appDie", cx, enclosing);
      }

      // Splits on "\n" alone, so a file with CRLF endings leaves a trailing "\r" on every value.
      Object lines = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(OptRuntime.callName(new Object[]{cfgText}, "String", cx, enclosing), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "\n", cx, enclosing);
      // Only lines 0 to 2 are read, in any key order; a line with no "=" yields an undefined
      // value, and a fourth line is ignored.
      Object entry0 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, OptRuntime.zeroObj, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      Object entry1 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, OptRuntime.oneObj, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      Object entry2 = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem(lines, _k0, cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), "=", cx, enclosing);
      // Used as a map from key to value, not as a list.
      Scriptable config = OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, cx, enclosing);
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry0, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry0, OptRuntime.oneObj, cx), cx);
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry1, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry1, OptRuntime.oneObj, cx), cx);
      ScriptRuntime.setObjectElem((Object) config, ScriptRuntime.getObjectElem(entry2, OptRuntime.zeroObj, cx), ScriptRuntime.getObjectElem(entry2, OptRuntime.oneObj, cx), cx);
      // Needs keys TOP_FOLDER, SFS_VERSION and FILES; a missing key leaves its global undefined.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "topFolder"), ScriptRuntime.getObjectElem((Object) config, "TOP_FOLDER", cx), cx, enclosing, "topFolder");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "sfsVersion"), ScriptRuntime.getObjectElem((Object) config, "SFS_VERSION", cx), cx, enclosing, "sfsVersion");
      // FILES is a comma list, so "Server,lib" gives ["Server","lib"].
      ScriptRuntime.setName(ScriptRuntime.bind(cx, enclosing, "folders"), OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectElem((Object) config, "FILES", cx), "split", cx), ScriptRuntime.lastStoredScriptable(cx), ",", cx, enclosing), cx, enclosing, "folders");
      return Undefined.instance;
   }

   private final void _i2(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "loadConfig");
   }

   /**
    * getCurrentPath: the parent of the working directory, e.g. "/Apps/SFS/Installer" gives
    * "/Apps/SFS".
    */
   private static Object _c3(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      Scriptable instance = Undefined.instance;
      Scriptable currentDir = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{"./"});
      return OptRuntime.callProp0(ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{OptRuntime.callProp0(currentDir, "getAbsolutePath", cx, enclosing)}), "getParent", cx, enclosing);
   }

   private final void _i3(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "getCurrentPath");
   }

   /**
    * createInstallDir: builds the whole startUpFolder path.
    */
   private static Object _c4(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      Scriptable enclosing = funObj.getParentScope();
      Scriptable instance = Undefined.instance;
      // mkdirs returns false when the folder already exists too, so running this again on an
      // installed machine takes the failure path.
      if (!ScriptRuntime.toBoolean(OptRuntime.callProp0(ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, enclosing, "_io"), "File", cx), cx, enclosing, new Object[]{ScriptRuntime.name(cx, enclosing, "startUpFolder")}), "mkdirs", cx, enclosing))) {
         OptRuntime.callName(new Object[]{ScriptRuntime.add("Could not create installation directory in path: ", ScriptRuntime.name(cx, enclosing, "trgFolder"), cx)}, "appDie", cx, enclosing);
      }

      return Undefined.instance;
   }

   private final void _i4(Context cx, Scriptable scope) {
      initScriptFunction(cx, scope, "createInstallDir");
   }

   /**
    * copyFiles: copies each listed folder into trgFolder, renames trgFolder+"Server" to
    * trgFolder+"SmartFoxServer", then copies the startup files into it.
    */
   private static Object _c5(InstallTask funObj, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      // Gives the function its own scope for n, i, file and ok; exitActivationFunction in the
      // finally block must pair with enterActivationFunction below.
      Scriptable locals = ScriptRuntime.createFunctionActivation(funObj, funObj.getParentScope(), args);
      ScriptRuntime.enterActivationFunction(cx, locals);

      try {
         ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "n"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "folders"), "length", cx), cx, locals, "n");
         Scriptable outerScope = locals;
         try {
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "i"), OptRuntime.zeroObj, cx, locals, "i");

            // n is read once before the loop, so changing folders during the loop does not change
            // the count.
            while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, locals, "i"), ScriptRuntime.name(cx, locals, "n"))) {
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, locals, "folders"), ScriptRuntime.name(cx, locals, "i"), cx), cx, locals, "file");
               // trgFolder already ends in "/", so the added one gives a double slash.
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "ok"), OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, locals, "_Files"), "copy", cx), ScriptRuntime.lastStoredScriptable(cx), new Object[]{ScriptRuntime.name(cx, locals, "srcFolder"), ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "/", cx), ScriptRuntime.name(cx, locals, "file")}, cx, locals), cx, locals, "ok");
               if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, locals, "ok"))) {
                  Scriptable error = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "java"), "lang", cx), "Exception", cx), cx, locals, new Object[]{ScriptRuntime.add("could not copy file called ", ScriptRuntime.name(cx, locals, "file"), cx)});
                  // A failed copy is thrown to the catch below, which stops the install; later
                  // entries are not tried.
                  throw new JavaScriptException(error, "installTask.js", 140);
               }

               ScriptRuntime.nameIncrDecr(locals, "i", 2);
            }

            // The rename depends on "Server" being one of the copied folders; its result is not
            // checked.
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "_io"), "File", cx), cx, locals, new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "Server", cx)}), cx, locals, "file");
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, locals, "file"), "renameTo", cx), ScriptRuntime.lastStoredScriptable(cx), ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "_io"), "File", cx), cx, locals, new Object[]{ScriptRuntime.add(ScriptRuntime.name(cx, locals, "trgFolder"), "SmartFoxServer", cx)}), cx, locals);
            ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "i"), OptRuntime.zeroObj, cx, locals, "i");

            while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, locals, "i"), ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, locals, "packageFiles"), "length", cx))) {
               ScriptRuntime.setName(ScriptRuntime.bind(cx, locals, "file"), ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, locals, "packageFiles"), ScriptRuntime.name(cx, locals, "i"), cx), cx, locals, "file");
               // Startup files come from ./sysFiles relative to the working directory, not from
               // srcFolder.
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
            // The catch scope sits on the function scope and exposes the error as "error" for the
            // message.
            Scriptable catchScope = ScriptRuntime.enterWith(ScriptRuntime.newCatchScope(rhinoError, null, "error", cx, catchParent), cx, catchParent);
            OptRuntime.callName(new Object[]{ScriptRuntime.add("Error while installing: ", ScriptRuntime.name(cx, catchScope, "error"), cx)}, "alertBox", cx, catchScope);
            // A dialog is shown first, then appDie ends the install.
            OptRuntime.callName(new Object[]{"Could not complete the installation!"}, "appDie", cx, catchScope);
            ScriptRuntime.leaveWith(catchScope);
         }

         return Undefined.instance;
      } finally {
         ScriptRuntime.exitActivationFunction(cx);
      }
   }
}
