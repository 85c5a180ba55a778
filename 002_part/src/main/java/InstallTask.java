import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * One class serves a compiled Rhino script and its nested functions; _id selects which body call()
 * runs and which parameter metadata the getters report.
 */
public class InstallTask extends NativeFunction implements Script {
  private int _id;
  private InstallTask _dcp;
  private Object[] _re;
  private static Integer _k0 = new Integer(2);

  public static void main(String[] args) {
    OptRuntime.main(new InstallTask(), args);
  }

  public final Object exec(Context cx, Scriptable scope) {
    return call(cx, scope, scope, null);
  }

  public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // Rhino needs an active top-level call on the context; without one, the call is re-entered
    // through doTopCall before any body runs.
    if (!ScriptRuntime.hasTopCall(cx))
      return ScriptRuntime.doTopCall(this, cx, scope, thisObj, args);
    // Ids 1 to 14 pick a function body; 0 and any unlisted id fall through to _c0, the script
    // body.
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
    return _c0(this, cx, scope, thisObj, args);
  }

  public int getLanguageVersion() {
    return 0;
  }

  /**
   * Each case here must stay in step with getParamAndVarCount and getParamOrVarName for the same
   * id, since parameters come first in the slot list.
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
   * Counts parameters plus local variables; for example id 7 has one parameter and six locals,
   * giving 7.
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
   * Slot 0 is the value after each inner switch, and any index past the listed ones also gets it;
   * for example id 7 with i = 0 returns "path".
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
   * Builds the function object for one id; ids outside 2 to 14 run _i1.
   */
  public InstallTask(Scriptable scope, Context cx, int id) {
    _id = id;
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
   * No-argument form used by main; id 0 makes this instance the top-level script.
   */
  public InstallTask() {
    _id = 0;
    initScriptObject();
  }

}
