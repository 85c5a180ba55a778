import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.optimizer.OptRuntime;

/**
 * Each instance stands for one function of a compiled script. _id picks its body in call and its
 * arity and names in the metadata methods.
 */
public class Installer extends NativeFunction implements Script {

    // Selects which compiled script function this instance stands for
    private int _id;

    private Installer _dcp;

    private Object[] _re;

    private static Integer _k0 = new Integer(2);

    /**
     * Builds the instance for function id within scope s. Ids 2 to 17 run their own initializer,
     * and any other id, including 1, falls to _i1.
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
        default:
            _i1(cx, s); break;
        }
    }

    /**
     * Id 0 is the top-level script, so it is set up with initScriptObject instead of going through
     * the id switch.
     */
    public Installer() {
        this._id = 0;
        super.initScriptObject();
    }

    /**
     * Runs the top-level script with the command-line arguments in x.
     */
    public static void main(String[] x) {
        OptRuntime.main(new Installer(), x);
    }

    /**
     * Runs the script with s as both scope and this, and with no arguments.
     */
    public final java.lang.Object exec(Context cx, Scriptable s) {
        return call(cx, s, s, null);
    }

    public final java.lang.Object call(Context cx, Scriptable s, Scriptable thisObj, java.lang.Object[] arg) {
        // Without an active top call, doTopCall sets one up and calls back in, so the switch below
        // always runs under a top call.
        if(!ScriptRuntime.hasTopCall(cx))
            return ScriptRuntime.doTopCall(this, cx, s, thisObj, arg);
        // Id 0 and any id outside 1 to 17 run the top-level body _c0.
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
        default:
            return _c0(this, cx, s, thisObj, arg);
        }
    }

    public int getLanguageVersion() {
        // 0 is Rhino's default language version.
        return 0;
    }

    /**
     * Number of declared parameters. Id 11 takes two, ids 10 and 12 to 17 take one, and all others
     * take none.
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
     * Parameters plus local variables. Id 10 has 1 parameter and 6 locals, 7 in all, so valid
     * indexes for getParamOrVarName run from 0 to 6.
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
     * Index i counts parameters first, then locals, so for id 11 index 0 is "fullPath", 1 is
     * "fileData" and 2 is "ok". Each inner default answers index 0 and also any out-of-range index
     * with the first name. Ids 2 and 3, and the top-level id 0, have no names and give null.
     */
    public String getParamOrVarName(int i) {
        switch (_id) {
        case 1:
            {
                switch (i) {
                case 1:
                    return "rootExecutor";
                default:
                    return "cmdList";
                }
            }
        case 2:
            {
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
}
