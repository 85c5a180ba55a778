/*
 * Loads the init.boot script from the classpath, compiles it with Rhino at optimization level 9,
 * and runs it once. It runs in a fresh standard-object scope that the scope field keeps. All work
 * happens in the constructor.
 */
package it.ixnetec.smartfoxserver.httpbox.util;

import java.io.StringReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class BootStrap {

    // Bootstrap script file
    private static String BOOT_FILE = "init.boot";
    Scriptable scope;

    public BootStrap() throws Exception {
        Context cx;

        // Get a Context
        cx = Context.enter();

        // The file is read before the scope is created, so a missing resource throws
        // FileNotFoundException out of the constructor.
        byte[] bootBytes = LibUtil.readFileInClassPath(BOOT_FILE);

        // Set Standard Objects
        scope = cx.initStandardObjects(null);
        cx.setOptimizationLevel(9);

        // Compile script...
        StringReader reader = new StringReader(new String(bootBytes));
        Script bootScript = cx.compileReader(reader, BOOT_FILE, 1, null);

        // ...and execute it
        bootScript.exec(cx, scope);
    }

}
