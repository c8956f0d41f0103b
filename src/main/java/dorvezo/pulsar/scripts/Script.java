/*
 * Wraps an FScript interpreter. load reads a .fs resource under a fixed classpath base and runs it
 * once, so the script's variables hold values before any getter is called. loadScript returns null
 * if the resource is missing or loading fails, while the path constructor ignores that result.
 * Each getter returns null when the variable is null or the lookup throws FSException; a value of
 * another type throws ClassCastException to the caller.
 */
package dorvezo.pulsar.scripts;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;

import murlen.util.fscript.FSException;
import murlen.util.fscript.FScript;

public class Script {
    private static final String SCRIPT_BASE = "/dorvezo/pulsar/scripts/";
    private FScript script = new FScript();

    public Script() {

    }

    public Script(String path) {
        this();
        load(path);
    }

    public static Script loadScript(String path) {
        Script script = new Script();

        return script.load(path) ? script : null;
    }

    private boolean load(String path) {
        // A path such as "levels/one" becomes "/dorvezo/pulsar/scripts/levels/one.fs"; the leading
        // slash makes the lookup start at the classpath root.
        InputStream is = Script.class.getResourceAsStream(SCRIPT_BASE.concat(path)
                .concat(".fs"));
        if (is == null) {
            return false;
        }
        try {
            script.load(new InputStreamReader(is));
            // Running the script right after loading is what assigns the variables the getters
            // read.
            script.run();
        } catch (Exception e) {
            Log.e("SCRIPTERR", "ERROR WHILE LOADING " + path);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getString(String name) {
        String result = null;
        try {
            Object object = script.getScriptVar(name);
            result = object != null ? (String) object : null;
        } catch (FSException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Integer getInteger(String name) {
        Integer result = null;
        try {
            Object object = script.getScriptVar(name);
            result = object != null ? (Integer) object : null;
        } catch (FSException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Float getFloat(String name) {
        Float result = null;
        try {
            Object object = script.getScriptVar(name);
            // The numeric value is read as a Double and narrowed, so a Float is only as precise as
            // float allows.
            result = object != null ? ((Double) object).floatValue() : null;
        } catch (FSException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Double getDouble(String name) {
        Double result = null;
        try {
            Object object = script.getScriptVar(name);
            result = object != null ? (Double) object : null;
        } catch (FSException e) {
            e.printStackTrace();
        }
        return result;
    }
}
