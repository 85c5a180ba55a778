/*
 * Runs a compiled Rhino script that uninstalls a server by deleting its startup folder, then
 * reports the outcome in Swing dialogs and exits the JVM. One class stands for both the top-level
 * script and eight script functions, and the _id field picks which body call runs. runScript runs
 * first: it creates one instance per function, binds the instances and several package and path
 * globals into the scope, then calls "main". Every function body looks up globals by name in its
 * parent scope at call time, so those globals must be bound before main runs. main calls
 * deleteFiles, and a failed removal leaves through appDie with exit code -1 before the success
 * dialog can appear.
 */
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

public class UnInstallTask
        extends NativeFunction
        implements Script {
    /**
     * Picks the body that call runs: 0 is the top-level script, 1 to 8 are main, deleteFiles,
     * write, writeln, trace, alertBox, messageBox and appDie, and any other value also runs the
     * top-level script.
     */
    private int _id;
    /**
     * Set by runScript on each function instance it creates, pointing back at the script instance
     * that built it.
     */
    private UnInstallTask declaringTask;
    private Object reserved[];

    /**
     * Entry used by main(String[]) and script hosts; id 0 makes this instance the top-level
     * script, so it is set up as a script object rather than a named function.
     */
    public UnInstallTask() {
        _id = 0;
        initScriptObject();
    }

    /**
     * Builds one script function bound to the given scope, naming it from the id so that callName
     * lookups such as "deleteFiles" or "appDie" find it.
     */
    public UnInstallTask(Scriptable scriptable, Context context, int id) {
        {
            _id = id;

            // Only ids 2 to 8 have their own case; id 1 and any unknown id fall to the default and
            // are registered under the name "main".
            switch (_id) {

                case 2: // '\002'
                    initDeleteFiles(context, scriptable);
                    return;

                case 3: // '\003'
                    initWrite(context, scriptable);
                    return;

                case 4: // '\004'
                    initWriteln(context, scriptable);
                    return;

                case 5: // '\005'
                    initTrace(context, scriptable);
                    return;

                case 6: // '\006'
                    initAlertBox(context, scriptable);
                    return;

                case 7: // '\007'
                    initMessageBox(context, scriptable);
                    return;

                case 8: // '\b'
                    initAlertAndExit(context, scriptable);
                    return;

                default:
                    initMain(context, scriptable);
                    return;
            }
        }
    }

    /**
     * Rhino's shell runner supplies a global scope and command-line arguments, then runs this
     * script through exec.
     */
    public static void main(String args[]) {
        OptRuntime.main(new UnInstallTask(), args);
    }

    /**
     * Runs the top-level body with the same scope as both scope and this, and no arguments.
     */
    public final Object exec(Context context, Scriptable scriptable) {
        return call(context, scriptable, scriptable, null);
    }

    /**
     * Single entry for every instance: the top-level script and each function are told apart only
     * by _id.
     */
    public final Object call(Context context, Scriptable scriptable, Scriptable scriptable1, Object args[]) {
        // Outside a running top call, Rhino first sets up the top-call state and then re-enters
        // this method, so the switch below runs inside a top call.
        if (!ScriptRuntime.hasTopCall(context)) {
            return ScriptRuntime.doTopCall(this, context, scriptable, scriptable1, args);
        }
        // Id 0, and any id above 8, runs the top-level script in the default branch.
        switch (_id) {
            default:
                return runScript(this, context, scriptable, scriptable1, args);

            case 1: // '\001'
                return main(this, context, scriptable, scriptable1, args);

            case 2: // '\002'
                return deleteFiles(this, context, scriptable, scriptable1, args);

            case 3: // '\003'
                return write(this, context, scriptable, scriptable1, args);

            case 4: // '\004'
                return writeln(this, context, scriptable, scriptable1, args);

            case 5: // '\005'
                return trace(this, context, scriptable, scriptable1, args);

            case 6: // '\006'
                return alertBox(this, context, scriptable, scriptable1, args);

            case 7: // '\007'
                return messageBox(this, context, scriptable, scriptable1, args);

            // Id 8 leaves the switch and runs the appDie body through the return below.
            case 8: // '\b'
                break;
        }
        return alertAndExit(this, context, scriptable, scriptable1, args);
    }

    /**
     * 0 is Rhino's default language version.
     */
    public int getLanguageVersion() {
        return 0;
    }

    /**
     * Declared parameter counts: the functions taking one message argument report 1, while main,
     * deleteFiles and the top-level script report 0.
     */
    public int getParamCount() {
        switch (_id) {
            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 0;

            case 3: // '\003'
                return 1;

            case 4: // '\004'
                return 1;

            case 5: // '\005'
                return 1;

            case 6: // '\006'
                return 1;

            case 7: // '\007'
                return 1;

            case 8: // '\b'
                return 1;
        }
        return 0;
    }

    /**
     * Differs from getParamCount only for id 2, whose two entries are locals rather than
     * parameters, so 0 params but 2 slots.
     */
    public int getParamAndVarCount() {
        switch (_id) {
            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 2;

            case 3: // '\003'
                return 1;

            case 4: // '\004'
                return 1;

            case 5: // '\005'
                return 1;

            case 6: // '\006'
                return 1;

            case 7: // '\007'
                return 1;

            case 8: // '\b'
                return 1;
        }
        return 0;
    }

    /**
     * Slot names match getParamAndVarCount; for id 2, index 1 is "ok" and every other index
     * returns "installPath".
     */
    public String getParamOrVarName(int i) {
        switch (_id) {
            case 1: // '\001'
                return null;

            case 2: // '\002'
                switch (i) {
                    case 1:
                        return "ok";
                }
                return "installPath";

            case 3: // '\003'
                return "msg";

            case 4: // '\004'
                return "msg";

            case 5: // '\005'
                return "msg";

            case 6: // '\006'
                return "message";

            case 7: // '\007'
                return "message";

            case 8: // '\b'
                return "message";

        }
        return null;
    }

    public String getEncodedSource() {
        switch (_id) {
            // main function
            case 1: // '\001'
                return "".substring(386, 563);
            // deleteFiles function
            case 2: // '\002'
                return "".substring(575, 766);
            // write(msg) function
            case 3: // '\003'
                return "".substring(768, 810);
            // writeln(msg) function
            case 4: // '\004'
                return "".substring(812, 858);
            // trace(msg) function
            case 5: // '\005'
                return "".substring(860, 925);
            // alertBox(message) function
            case 6: // '\006'
                return "".substring(927, 1076);
            // messageBox(message) function
            case 7: // '\007'
                return "".substring(1078, 1235);
            // alert-and-exit(message) function
            case 8: // '\b'
                return "".substring(1237, 1321);
        }
        // Global script code
        return "".substring(0, 1323);
    }

    /**
     * Order matters: the function objects and the globals must exist in scope before "main" is
     * called on the last line, because every body resolves them by name.
     */
    private static Object runScript(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        // Declares the script's functions and top-level variables in the scope before any values
        // are assigned.
        ScriptRuntime.initScript(unInstallTask, _this, context, scriptable, false);
        // Each function gets its own instance with a fixed id; the id decides both the registered
        // name and which body call runs.
        UnInstallTask main = new UnInstallTask(scriptable, context, 1);
        main.declaringTask = unInstallTask;
        // Type 1 registers the function as a function statement, so it is bound into the scope
        // under its name.
        OptRuntime.initFunction(main, 1, scriptable, context);

        UnInstallTask deleteFiles = new UnInstallTask(scriptable, context, 2);
        deleteFiles.declaringTask = unInstallTask;
        OptRuntime.initFunction(deleteFiles, 1, scriptable, context);


        UnInstallTask write = new UnInstallTask(scriptable, context, 3);
        write.declaringTask = unInstallTask;
        OptRuntime.initFunction(write, 1, scriptable, context);

        UnInstallTask writeln = new UnInstallTask(scriptable, context, 4);
        writeln.declaringTask = unInstallTask;
        OptRuntime.initFunction(writeln, 1, scriptable, context);

        UnInstallTask trace = new UnInstallTask(scriptable, context, 5);
        trace.declaringTask = unInstallTask;
        OptRuntime.initFunction(trace, 1, scriptable, context);

        UnInstallTask alertBox = new UnInstallTask(scriptable, context, 6);
        alertBox.declaringTask = unInstallTask;
        OptRuntime.initFunction(alertBox, 1, scriptable, context);

        UnInstallTask messageBox = new UnInstallTask(scriptable, context, 7);
        messageBox.declaringTask = unInstallTask;
        OptRuntime.initFunction(messageBox, 1, scriptable, context);

        UnInstallTask alertAndExit = new UnInstallTask(scriptable, context, 8);
        alertAndExit.declaringTask = unInstallTask;
        OptRuntime.initFunction(alertAndExit, 1, scriptable, context);

        // bind finds the scope object that holds "_lib" and setName stores into it; the same
        // bind-then-setName pair repeats for each global below.
        Scriptable libRef = ScriptRuntime.bind(context, scriptable, "_lib");
        Object libValue;

        // Walks Packages one segment at a time, so _lib ends up as the package object the later
        // _Files and _Tools lookups read from.
        libValue = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "Packages"), "com", context), "myjavatools", context), "lib", context);

        ScriptRuntime.setName(libRef, libValue, context, scriptable, "_lib");
        Scriptable filesRef = ScriptRuntime.bind(context, scriptable, "_Files");
        Object filesValue = ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "_lib"), "Files", context);
        ScriptRuntime.setName(filesRef, filesValue, context, scriptable, "_Files");

        Scriptable toolsRef = ScriptRuntime.bind(context, scriptable, "_Tools");
        Object toolsValue = ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "_lib"), "Tools", context);
        ScriptRuntime.setName(toolsRef, toolsValue, context, scriptable, "_Tools");

        Scriptable swingRef = ScriptRuntime.bind(context, scriptable, "_swing");
        // _swing points at the javax.swing package; alertBox and messageBox reach JOptionPane
        // through it.
        Object swingValue = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "Packages"), "javax", context), "swing", context);
        ScriptRuntime.setName(swingRef, swingValue, context, scriptable, "_swing");

        Scriptable outRef = ScriptRuntime.bind(context, scriptable, "_out");
        // _out is java.lang.System.out, the stream write and writeln print to.
        Object outValue = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "java"), "lang", context), "System", context), "out", context);

        ScriptRuntime.setName(outRef, outValue, context, scriptable, "_out");
        Scriptable ioRef = ScriptRuntime.bind(context, scriptable, "_io");
        Object ioValue = ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "java"), "io", context);

        ScriptRuntime.setName(ioRef, ioValue, context, scriptable, "_io");
        Scriptable guiRef = ScriptRuntime.bind(context, scriptable, "_gui");
        Object guiValue = ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, scriptable, "Packages"), "it", context), "ixnetec", context), "smartfoxserver", context), "macosx", context), "installer", context);

        ScriptRuntime.setName(guiRef, guiValue, context, scriptable, "_gui");
        Scriptable srcFolderRef = ScriptRuntime.bind(context, scriptable, "srcFolder");
        // The folder strings end in a slash, so plain concatenation in deleteFiles yields a path
        // without a doubled or missing separator.
        Object srcFolderValue = "../";

        ScriptRuntime.setName(srcFolderRef, srcFolderValue, context, scriptable, "srcFolder");
        Scriptable trgFolderRef = ScriptRuntime.bind(context, scriptable, "trgFolder");
        // trgFolder is the parent folder; deleteFiles removes trgFolder joined with serverFolder,
        // not trgFolder itself.
        Object trgFolderValue = "/Library/StartupItems/";

        ScriptRuntime.setName(trgFolderRef, trgFolderValue, context, scriptable, "trgFolder");
        Scriptable topFolderRef = ScriptRuntime.bind(context, scriptable, "topFolder");
        Object topFolderValue = "SmartFoxServer";

        ScriptRuntime.setName(topFolderRef, topFolderValue, context, scriptable, "topFolder");
        Scriptable serverFolderRef = ScriptRuntime.bind(context, scriptable, "serverFolder");
        Object serverFolderValue = "SmartFoxServer/";

        ScriptRuntime.setName(serverFolderRef, serverFolderValue, context, scriptable, "serverFolder");

        // Hands control to the script's main function; its return value becomes the return of the
        // top-level call.
        return OptRuntime.callName0("main", context, scriptable);
    }

    /**
     * Steps run in order: remove files, show the success dialog, print a status line, then exit. A
     * failure inside deleteFiles ends the process first, so the later steps run only after a
     * successful removal.
     */
    private static Object main(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        // Called by name so that the registered "deleteFiles" instance in the scope runs rather
        // than the static method directly.
        OptRuntime.callName0("deleteFiles", context, parentScope);

        // Information dialog; it blocks until the user closes it, so the status line and the exit
        // wait for that.
        OptRuntime.callName(new Object[]{"SmartFoxServer successfully uninstalled!"}, "messageBox", context, parentScope);

        // Writes a fixed status line to standard output through println; because the string
        // already ends in a newline, an empty line follows it.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "java"), "lang", context), "System", context), "out", context), "println", context), ScriptRuntime.lastStoredScriptable(context), "stop:0:1\n", context, parentScope);
        // Exits with code 0; this is the success path, and nothing after it in the process runs.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "java"), "lang", context), "System", context), "exit", context), ScriptRuntime.lastStoredScriptable(context), OptRuntime.zeroObj, context, parentScope);
        return Undefined.instance;
    }

    private final void initMain(Context _cx, Scriptable _scope) {
        initScriptFunction(_cx, _scope, "main");
    }

    /**
     * Removes the server folder with an external "rm -rf" run through _Tools.runCommand. With
     * trgFolder "/Library/StartupItems/" and serverFolder "SmartFoxServer/", the path passed is
     * "/Library/StartupItems/SmartFoxServer/".
     */
    private static Object deleteFiles(UnInstallTask unInstallTask,
                                      Context context, Scriptable scriptable, Scriptable _this,
                                      Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        Object trgFolder = ScriptRuntime.name(context, parentScope, "trgFolder");
        Object topFolder = ScriptRuntime.name(context, parentScope, "topFolder");
        // result is not used
        ScriptRuntime.add(trgFolder, topFolder, context);
        // delete
        Object serverFolder = ScriptRuntime.name(context, parentScope, "serverFolder");
        // A Java String array is passed so the path travels as one argument, with no shell
        // splitting of spaces inside it.
        Object rmCommand = new String[]{"rm", "-rf", ScriptRuntime.toString(ScriptRuntime.add(trgFolder, serverFolder, context))};
        Object tools = ScriptRuntime.name(context, parentScope, "_Tools");

        // getPropFunctionAndThis resolves runCommand on _Tools and stores _Tools as the receiver
        // that lastStoredScriptable then passes as this.
        Object runCmdResult = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(tools, "runCommand", context)
                , ScriptRuntime.lastStoredScriptable(context), rmCommand, context, parentScope);
        // JavaScript truthiness decides success: false, 0, null, undefined or an empty string all
        // count as failure and end the process through appDie.
        if (ScriptRuntime.toBoolean(runCmdResult) != true) {
            Object msg = "Problems removing autostart folder! ";
            OptRuntime.callName(new Object[]{msg}, "appDie", context,
                    parentScope);
        }
        return Undefined.instance;
    }

    private final void initDeleteFiles(Context _cx, Scriptable _scope) {
        initScriptFunction(_cx, _scope, "deleteFiles");
    }

    /**
     * Prints the message with no trailing newline through _out, so runScript must have bound _out
     * first.
     */
    private static Object write(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        // A call with no arguments is padded so that args[0] exists, and the message then prints
        // as undefined.
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(context, parentScope, "_out"), "print", context), ScriptRuntime.lastStoredScriptable(context), msg, context, parentScope);
        return Undefined.instance;
    }

    private final void initWrite(Context context, Scriptable scriptable) {
        initScriptFunction(context, scriptable, "write");
    }

    /**
     * Same as write, but ends the output with a newline through println.
     */
    private static Object writeln(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(context, parentScope, "_out"), "println", context), ScriptRuntime.lastStoredScriptable(context), msg, context, parentScope);
        return Undefined.instance;
    }

    private final void initWriteln(Context context, Scriptable scriptable) {
        initScriptFunction(context, scriptable, "writeln");
    }

    /**
     * Writes "[TRACE]: " plus the message through the script's writeln, and only when the global
     * __debug is truthy.
     */
    private static Object trace(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];
        // __debug is read at call time, so changing it in the scope turns tracing on or off
        // without restarting.
        if (ScriptRuntime.toBoolean(ScriptRuntime.name(context, parentScope, "__debug"))) {
            Object debugMsg = ScriptRuntime.add("[TRACE]: ", msg, context);
            OptRuntime.callName(new Object[]{debugMsg}, "writeln", context, parentScope);
        }
        return Undefined.instance;
    }

    private final void initTrace(Context context, Scriptable scriptable) {
        initScriptFunction(context, scriptable, "trace");
    }

    /**
     * Shows a modal Swing error dialog with a fixed title; a null parent centres it on the screen
     * and the call returns only once the user dismisses it.
     */
    private static Object alertBox(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];
        // The argument array matches showMessageDialog(parent, message, title, messageType), with
        // the type read from JOptionPane.ERROR_MESSAGE.
        OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "_swing"),
                "JOptionPane", context), "showMessageDialog", context),
                ScriptRuntime.lastStoredScriptable(context), new Object[]{null, msg, "SmartFoxServer Installer",
                ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "_swing"),
                "JOptionPane", context), "ERROR_MESSAGE", context)}, context, parentScope);
        return Undefined.instance;
    }

    private final void initAlertBox(Context context, Scriptable scriptable) {
        initScriptFunction(context, scriptable, "alertBox");
    }

    /**
     * Same dialog as alertBox, but with JOptionPane.INFORMATION_MESSAGE, for success notices such
     * as the one main shows.
     */
    private static Object messageBox(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];

        OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "_swing"),
                "JOptionPane", context), "showMessageDialog", context),
                ScriptRuntime.lastStoredScriptable(context), new Object[]{null, msg, "SmartFoxServer Installer",
                ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "_swing"),
                "JOptionPane", context), "INFORMATION_MESSAGE", context)}, context, parentScope);
        return Undefined.instance;
    }

    private final void initMessageBox(Context context, Scriptable scriptable) {
        initScriptFunction(context, scriptable, "messageBox");
    }

    /**
     * Registered as "appDie": shows the message in an error dialog, then exits with status -1.
     */
    private static Object alertAndExit(UnInstallTask unInstallTask, Context context, Scriptable scriptable, Scriptable _this, Object args[]) {
        Scriptable parentScope = unInstallTask.getParentScope();
        if (args.length < 1)
            args = ScriptRuntime.padArguments(args, 1);
        Object msg = args[0];
        // The dialog blocks, so the exit below waits until the user closes it.
        OptRuntime.callName(new Object[]{msg}, "alertBox", context, parentScope);
        // minusOneObj is the boxed value -1, which separates this failure exit from main's exit
        // code 0.
        OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(context, parentScope, "java"), "lang", context), "System", context), "exit", context), ScriptRuntime.lastStoredScriptable(context), OptRuntime.minusOneObj, context, parentScope);
        return Undefined.instance;
    }

    /**
     * The name registered here, "appDie", is the one deleteFiles calls on failure, so renaming it
     * would break that lookup.
     */
    private final void initAlertAndExit(Context _cx, Scriptable _scope) {
        initScriptFunction(_cx, _scope, "appDie");
    }
}
