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
 * Install-time helpers exposed as script functions. Every body looks up names such as trgFolder,
 * topFolder, folders, _Files, _Tools, _io, _out, _swing and __debug through the parent scope at
 * call time, so the enclosing scope must define them before any helper runs.
 */
public class Installer extends NativeFunction implements Script {

  /**
   * Registers this function object under the name createInstallDir in the given scope.
   */
  private final void _i7(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "createInstallDir");
  }

  /**
   * Copies each entry of folders from srcFolder into the target directory and updates the progress
   * bar after each one. An entry whose copy throws a script error is traced and skipped, so the
   * remaining entries are still copied.
   */
  private static Object _c8(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    // The activation holds the call's arguments. It is entered here and must be exited in the
    // finally block on every path out.
    Scriptable varScope = ScriptRuntime.createFunctionActivation(i, varScope1,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      // Collects each entry whose copy returned a falsy result. Entries that threw are not added
      // here; they are only traced.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "errors"),
          OptRuntime.newArrayLiteral(ScriptRuntime.emptyArgs, null, 0, cx,
              varScope), cx, varScope, "errors");
      // The length is read once before the loop, so entries added to folders during the copy are
      // not visited.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "n"), ScriptRuntime
          .getObjectProp(ScriptRuntime.name(cx, varScope, "folders"),
              "length", cx), cx, varScope, "n");
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "i"),
          OptRuntime.zeroObj, cx, varScope, "i");
      while (ScriptRuntime.cmp_LT(ScriptRuntime.name(cx, varScope, "i"),
          ScriptRuntime.name(cx, varScope, "n"))) {
        Scriptable scope148 = varScope;
        try {
          // Reads folders[i] fresh on each pass.
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "file"),
              ScriptRuntime.getObjectElem(ScriptRuntime.name(cx, varScope,
                  "folders"), ScriptRuntime.name(cx, varScope, "i"), cx), cx,
              varScope, "file");
          // The destination always ends in a slash. For example, trgFolder "/opt/" and topFolder
          // "SFS" give "/opt/SFS/".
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
          if (!ScriptRuntime.toBoolean(ScriptRuntime.name(cx, varScope, "ok"))) {
            OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
                .name(cx, varScope, "errors"), "push", cx), ScriptRuntime
                .lastStoredScriptable(cx), ScriptRuntime.name(cx, varScope,
                "file"), cx, varScope);
          }
          // Called with the 0-based index, so for 5 entries the last call passes 4 and 5.
          OptRuntime.callName(new Object[] {
              ScriptRuntime.name(cx, varScope, "holdOnMsg"),
              ScriptRuntime.name(cx, varScope, "i"),
              ScriptRuntime.name(cx, varScope, "n") }, "updateProgressBar", cx,
              varScope);
        } catch (JavaScriptException ex) {
          // The three catch blocks are identical. Each binds the exception as "error" in a scope
          // placed in front of the loop scope for the trace call only.
          RhinoException rhinoException149 = ex;
          Scriptable varScope150 = scope148;
          Scriptable catchScope151 = ScriptRuntime.newCatchScope(
              rhinoException149, null, "error", cx, varScope150);
          Scriptable varScope152 = ScriptRuntime.enterWith(catchScope151, cx,
              varScope150);
          // trace prints only when __debug is truthy, so without it a failed entry leaves no
          // output.
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, varScope152,
                  "error"), cx) }, "trace", cx, varScope152);
          // Leaving the catch scope restores the loop scope, so later lookups no longer see the
          // "error" binding.
          varScope152 = ScriptRuntime.leaveWith(varScope152);
          varScope = varScope152;
        } catch (EvaluatorException ex) {
          RhinoException rhinoException149 = ex;
          Scriptable varScope150 = scope148;
          Scriptable catchScope151 = ScriptRuntime.newCatchScope(
              rhinoException149, null, "error", cx, varScope150);
          Scriptable varScope152 = ScriptRuntime.enterWith(catchScope151, cx,
              varScope150);
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, varScope152,
                  "error"), cx) }, "trace", cx, varScope152);
          varScope152 = ScriptRuntime.leaveWith(varScope152);
          varScope = varScope152;
        } catch (EcmaError ex) {
          RhinoException rhinoException149 = ex;
          Scriptable varScope150 = scope148;
          Scriptable catchScope151 = ScriptRuntime.newCatchScope(
              rhinoException149, null, "error", cx, varScope150);
          Scriptable varScope152 = ScriptRuntime.enterWith(catchScope151, cx,
              varScope150);
          OptRuntime.callName(new Object[] { ScriptRuntime.add(
              "Caught error in loop > ", ScriptRuntime.name(cx, varScope152,
                  "error"), cx) }, "trace", cx, varScope152);
          varScope152 = ScriptRuntime.leaveWith(varScope152);
          varScope = varScope152;
        }
        // Advances i outside the try, so an entry that throws still moves the loop forward instead
        // of retrying forever.
        ScriptRuntime.nameIncrDecr(varScope, "i", 2);
      }
    }
    finally {
      // Runs on normal exit and on any exception that is not caught above.
      ScriptRuntime.exitActivationFunction(cx);
    }
    return Undefined.instance;
  }

  private final void _i8(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "copyFiles");
  }

  /**
   * Runs "chmod -R 755" on trgFolder + topFolder, for example "chmod -R 755 /opt/SFS". This
   * function has no activation, so it binds no locals and reads every name from the parent scope.
   */
  private static Object _c9(Installer i, Context cx,
      Scriptable scope, Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope = i.getParentScope();

    Object targetFolder = ScriptRuntime.add(
        ScriptRuntime.name(cx, varScope, "trgFolder"),
        ScriptRuntime.name(cx, varScope, "topFolder"), cx);

    Object newVar = OptRuntime.call1(
        ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, varScope,
            "_Tools"), "runCommand", cx), ScriptRuntime
            .lastStoredScriptable(cx),
        ScriptRuntime.add("chmod -R 755 ", targetFolder, cx), cx, varScope);

    // A falsy result from runCommand ends the process through appDie. The message assumes the
    // files are already in place, so this step belongs after copying.
    if (!ScriptRuntime.toBoolean(newVar)) {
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
    initScriptFunction(cx, scope, "setUpFilePermissions");
  }

  /**
   * Reads a classpath resource named by path into a java.lang.String. Returns null when the
   * resource is not found.
   */
  private static Object _c10(Installer i, Context cx,
      Scriptable scope, Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(i, varScope1,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    Object newVar;
    try {
      Object[] emptyArgs = ScriptRuntime.emptyArgs;
      // getSystemResourceAsStream gives null for a missing resource. The check below treats both
      // null and undefined as missing.
      newVar = OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(
          ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime
              .name(cx, varScope, "java"), "lang", cx), "ClassLoader", cx),
          "getSystemResourceAsStream", cx), ScriptRuntime
          .lastStoredScriptable(cx), ScriptRuntime.name(cx, varScope, "path"),
          cx, varScope);
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "is"), newVar, cx,
          varScope, "is");
      // Stays null if the byte buffer is never created.
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "fileData"), null,
          cx, varScope, "fileData");

      newVar = ScriptRuntime.name(cx, varScope, "is");
      if (newVar != null && newVar != Undefined.instance) {
        Scriptable scope488 = varScope;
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
          // Copies one byte at a time until read() returns -1 at end of stream.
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
          // A read error logs a warning and keeps whatever bytes were already collected, so a
          // partial result can be returned.
          RhinoException rhinoException489 = ex;
          Scriptable varScope490 = scope488;
          Scriptable catchScope491 = ScriptRuntime.newCatchScope(
              rhinoException489, null, "e", cx, varScope490);
          Scriptable varScope492 = ScriptRuntime.enterWith(catchScope491, cx,
              varScope490);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, varScope492, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, varScope492,
                  "fileName"), cx), cx, varScope492);
          varScope492 = ScriptRuntime.leaveWith(varScope492);
          varScope = varScope492;
        } catch (EvaluatorException ex) {
          RhinoException rhinoException489 = ex;
          Scriptable varScope490 = scope488;
          Scriptable catchScope491 = ScriptRuntime.newCatchScope(
              rhinoException489, null, "e", cx, varScope490);
          Scriptable varScope492 = ScriptRuntime.enterWith(catchScope491, cx,
              varScope490);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, varScope492, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, varScope492,
                  "fileName"), cx), cx, varScope492);
          varScope492 = ScriptRuntime.leaveWith(varScope492);
          varScope = varScope492;
        } catch (EcmaError ex) {
          RhinoException rhinoException489 = ex;
          Scriptable varScope490 = scope488;
          Scriptable catchScope491 = ScriptRuntime.newCatchScope(
              rhinoException489, null, "e", cx, varScope490);
          Scriptable varScope492 = ScriptRuntime.enterWith(catchScope491, cx,
              varScope490);
          OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
              .getObjectProp(ScriptRuntime.name(cx, varScope492, "_server"),
                  "logger", cx), "warning", cx), ScriptRuntime
              .lastStoredScriptable(cx), ScriptRuntime.add(
              "Could not read file: ", ScriptRuntime.name(cx, varScope492,
                  "fileName"), cx), cx, varScope492);
          varScope492 = ScriptRuntime.leaveWith(varScope492);
          varScope = varScope492;
        }

        // These checks skip close on a stream that was never created because the failure came
        // first.
        newVar = ScriptRuntime.name(cx, varScope, "bis");
        if (newVar != null && newVar != Undefined.instance) {
          OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "bis"), "close",
              cx, varScope);
        }
        newVar = ScriptRuntime.name(cx, varScope, "baos");
        if (newVar != null && newVar != Undefined.instance) {
          // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
          // collected bytes.
          OptRuntime
              .callProp0(ScriptRuntime.name(cx, varScope, "baos"), "close", cx,
                  varScope);
          Object tmp = OptRuntime.callProp0(
              ScriptRuntime.name(cx, varScope, "baos"), "toByteArray", cx,
              varScope);
          ScriptRuntime.setName(
              ScriptRuntime.bind(cx, varScope, "byteData"), tmp, cx,
              varScope, "byteData");
          // new String(byte[]) decodes with the platform default charset.
          tmp = ScriptRuntime.newObject(
              ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(
                  ScriptRuntime.name(cx, varScope, "java"), "lang", cx),
                  "String", cx), cx, varScope, new Object[] { ScriptRuntime
                  .name(cx, varScope, "byteData") });
          ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "fileData"),
              tmp, cx, varScope, "fileData");
        }
        newVar = ScriptRuntime.name(cx, varScope, "fileData");
      } else {
        newVar = null;
      }
    }
    finally {
      ScriptRuntime.exitActivationFunction(cx);
    }
    return newVar;
  }

  private final void _i10(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "readFileInClasspath");
  }

  /**
   * Writes fileData to fullPath. Returns true only when the write and the close both succeed; any
   * script error gives false.
   */
  private static Object _c11(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(i, varScope1,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      Object[] emptyArgs = ScriptRuntime.emptyArgs;
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "ok"),
          Boolean.FALSE, cx, varScope, "ok");
      Scriptable scope330 = varScope;
      try {
        // The single-argument FileWriter replaces an existing file rather than appending to it.
        ScriptRuntime
            .setName(ScriptRuntime.bind(cx, varScope, "fw"), ScriptRuntime
                .newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx,
                    varScope, "_io"), "FileWriter", cx), cx, varScope,
                    new Object[] { ScriptRuntime.name(cx, varScope, "fullPath") }),
                cx, varScope, "fw");
        // length is called as a method, so fileData must be a java.lang.String, such as the one
        // readFileInClasspath returns. A script string has a numeric length and would throw here,
        // which leaves ok false.
        OptRuntime.callN(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
            .name(cx, varScope, "fw"), "write", cx), ScriptRuntime
            .lastStoredScriptable(cx), new Object[] {
            ScriptRuntime.name(cx, varScope, "fileData"),
            OptRuntime.zeroObj,
            OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "fileData"),
                "length", cx, varScope) }, cx, varScope);
        OptRuntime.callProp0(ScriptRuntime.name(cx, varScope, "fw"), "close",
            cx, varScope);

        ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "ok"),
            Boolean.TRUE, cx, varScope, "ok");
      } catch (JavaScriptException ex) {
        // Errors are swallowed with nothing logged; the caller learns of failure only from the
        // returned false.
        RhinoException rhinoException331 = ex;
        Scriptable varScope332 = scope330;
        Scriptable catchScope333 = ScriptRuntime.newCatchScope(
            rhinoException331, null, "error", cx, varScope332);
        Scriptable varScope334 = ScriptRuntime.enterWith(catchScope333, cx,
            varScope332);
        varScope334 = ScriptRuntime.leaveWith(varScope334);
        varScope = varScope334;
      } catch (EvaluatorException ex) {
        RhinoException rhinoException331 = ex;
        Scriptable varScope332 = scope330;
        Scriptable catchScope333 = ScriptRuntime.newCatchScope(
            rhinoException331, null, "error", cx, varScope332);
        Scriptable varScope334 = ScriptRuntime.enterWith(catchScope333, cx,
            varScope332);
        varScope334 = ScriptRuntime.leaveWith(varScope334);
        varScope = varScope334;
      } catch (EcmaError ex) {
        RhinoException rhinoException331 = ex;
        Scriptable varScope332 = scope330;
        Scriptable catchScope333 = ScriptRuntime.newCatchScope(
            rhinoException331, null, "error", cx, varScope332);
        Scriptable varScope334 = ScriptRuntime.enterWith(catchScope333, cx,
            varScope332);
        varScope334 = ScriptRuntime.leaveWith(varScope334);
        varScope = varScope334;
      }
      // The finally block still exits the activation after this return.
      return ScriptRuntime.name(cx, varScope, "ok");
    }
    finally {
      ScriptRuntime.exitActivationFunction(cx);
    }
  }

  private final void _i11(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "writeFile");
  }

  /**
   * Prints msg, then reads lines from standard input until one is not empty, and returns it as a
   * script string.
   */
  private static Object _c12(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = ScriptRuntime.createFunctionActivation(i, varScope1,
        funArgs);
    ScriptRuntime.enterActivationFunction(cx, varScope);
    try {
      Object[] emptyArgs = ScriptRuntime.emptyArgs;
      // The readers are never closed, because closing them would also close System.in for later
      // prompts.
      Object newVar = ScriptRuntime.newObject(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, varScope, "_io"), "InputStreamReader", cx), cx, varScope, new Object[] {
          ScriptRuntime.getObjectElem(ScriptRuntime
              .getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(
                  cx, varScope, "java"), "lang", cx), "System", cx), "in", cx)
      });
      ScriptRuntime.setName(ScriptRuntime.bind(cx, varScope, "isr"), newVar, cx,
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
      // write prints without a newline, so the typed answer appears on the same line as the
      // prompt.
      OptRuntime.callName(
          new Object[] { ScriptRuntime.name(cx, varScope, "msg") }, "write", cx,
          varScope);
      // Always true, so the loop ends only through the return or a break in a catch block.
      while (ScriptRuntime.toBoolean(Boolean.TRUE)) {
        Scriptable scope372 = varScope;
        try {
          ScriptRuntime
              .setName(ScriptRuntime.bind(cx, varScope, "input"), OptRuntime
                  .callProp0(ScriptRuntime.name(cx, varScope, "br"),
                      "readLine", cx, varScope), cx, varScope, "input");
          // A blank line is read again. Any other result returns, including the null that readLine
          // gives at end of input.
          if (!ScriptRuntime.eq(
              ScriptRuntime.name(cx, varScope, "input"), "")) {
            return OptRuntime.callName(new Object[] { ScriptRuntime.name(cx,
                varScope, "input") }, "String", cx, varScope);
          }
        } catch (JavaScriptException ex) {
          RhinoException rhinoException373 = ex;
          Scriptable varScope374 = scope372;
          Scriptable catchScope375 = ScriptRuntime.newCatchScope(
              rhinoException373, null, "e", cx, varScope374);
          Scriptable varScope376 = ScriptRuntime.enterWith(catchScope375, cx,
              varScope374);
          // After a read error the loop breaks and the function returns undefined.
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, varScope376);
          varScope376 = ScriptRuntime.leaveWith(varScope376);
          varScope = varScope376;
          break;
        } catch (EvaluatorException ex) {
          RhinoException rhinoException373 = ex;
          Scriptable varScope374 = scope372;
          Scriptable catchScope375 = ScriptRuntime.newCatchScope(
              rhinoException373, null, "e", cx, varScope374);
          Scriptable varScope376 = ScriptRuntime.enterWith(catchScope375, cx,
              varScope374);
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, varScope376);
          varScope376 = ScriptRuntime.leaveWith(varScope376);
          varScope = varScope376;
          break;
        } catch (EcmaError ex) {
          RhinoException rhinoException373 = ex;
          Scriptable varScope374 = scope372;
          Scriptable catchScope375 = ScriptRuntime.newCatchScope(
              rhinoException373, null, "e", cx, varScope374);
          Scriptable varScope376 = ScriptRuntime.enterWith(catchScope375, cx,
              varScope374);
          OptRuntime.callName(new Object[] { "Ouch! Can't read input" },
              "writeln", cx, varScope376);
          varScope376 = ScriptRuntime.leaveWith(varScope376);
          varScope = varScope376;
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
    initScriptFunction(cx, scope, "getInput");
  }

  /**
   * Prints msg to _out without a newline. A missing argument is padded to undefined.
   */
  private static Object _c13(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = varScope1;

    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];

    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(
        cx, varScope, "_out"), "print", cx), ScriptRuntime
        .lastStoredScriptable(cx), msg, cx, varScope);
    return Undefined.instance;
  }

  private final void _i13(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "write");
  }

  /**
   * Same as the function above, but uses println, so a line break follows msg.
   */
  private static Object _c14(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = varScope1;
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    OptRuntime.call1(
        ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, varScope,
            "_out"), "println", cx), ScriptRuntime
            .lastStoredScriptable(cx), msg, cx, varScope);
    return Undefined.instance;
  }

  private final void _i14(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "writeln");
  }

  /**
   * Prints msg through writeln with a "[TRACE]: " prefix, but only while __debug is truthy. For
   * example, msg "x" prints "[TRACE]: x".
   */
  private static Object _c15(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = varScope1;
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    if (ScriptRuntime.toBoolean(ScriptRuntime.name(cx, varScope, "__debug"))) {
      OptRuntime.callName(
          new Object[] { ScriptRuntime.add("[TRACE]: ", msg, cx) }, "writeln", cx,
          varScope);
    }
    return Undefined.instance;
  }

  private final void _i15(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "trace");
  }

  /**
   * Shows msg in a modal error dialog with a fixed title. The null parent makes Swing use a
   * default frame, and the call blocks until the user dismisses it.
   */
  private static Object _c16(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = varScope1;
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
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
    initScriptFunction(cx, scope, "alertBox");
  }

  /**
   * Shows msg in the error dialog and then exits the JVM with status -1.
   */
  private static Object _c17(Installer i, Context cx, Scriptable scope,
      Scriptable thisObj, Object[] funArgs) {
    Scriptable varScope1 = i.getParentScope();
    Scriptable varScope = varScope1;
    funArgs = funArgs.length < 1 ? ScriptRuntime.padArguments(funArgs, 1)
        : funArgs;
    Object msg = funArgs[0];
    // The dialog blocks, so the exit waits until the user has seen the message.
    OptRuntime.callName(
        new Object[] { msg }, "alertBox",
        cx, varScope);
    // System.exit does not return, so the return below is not reached on this path. On Unix-like
    // systems, status -1 shows up as 255.
    OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime
        .getObjectProp(
            ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, varScope, "java"),
                "lang", cx), "System", cx), "exit", cx), ScriptRuntime
        .lastStoredScriptable(cx), OptRuntime.minusOneObj, cx, varScope);
    return Undefined.instance;
  }

  private final void _i17(Context cx, Scriptable scope) {
    initScriptFunction(cx, scope, "appDie");
  }

}
