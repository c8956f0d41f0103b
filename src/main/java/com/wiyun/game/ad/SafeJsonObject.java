/*
 * A JSONObject whose getters never throw: a missing key or an unconvertible value gives null,
 * false or 0 instead of a JSONException. Constructors pass straight through to JSONObject. Callers
 * can therefore read optional ad fields without try blocks, but cannot tell an absent key from a
 * stored zero, false or null.
 */
package com.wiyun.game.ad;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class SafeJsonObject extends JSONObject {
  public SafeJsonObject() {
  }

  public SafeJsonObject(String json) throws JSONException {
    super(json);
  }

  public SafeJsonObject(Map<? extends Object, ? extends Object> copyFrom) {
    super(copyFrom);
  }

  public SafeJsonObject(JSONObject jo, String[] names) throws JSONException {
    super(jo, names);
  }
  public SafeJsonObject(JSONTokener x) throws JSONException {
        super(x);
  }

  @Override
  public Object get(String name) {
    // Unlike the typed getters, this one has no has() check. The missing-key exception is caught
    // and null is returned.
    Object obj = null;
    try {
      obj = super.get(name);
    }
    catch (JSONException e) {
      // Do nothing
    }
    
    return obj;
  }

  @Override
  public boolean getBoolean(String name) {
    boolean b = false;
    // has() skips the lookup for absent keys. The catch still covers present values that cannot be
    // converted, such as a string that is not "true" or "false".
    try {
      if (super.has(name)) {
        b = super.getBoolean(name);
      }
    }
    catch (JSONException e) {
      // Do nothing
    }
    return b;
  }

  @Override
  public double getDouble(String name) {
    double d = 0;
    try {
      if (super.has(name)) {
        d = super.getDouble(name);
      }
    }
    catch (JSONException e) {
      // Do nothing
    }
    return d;
  }

  @Override
  public int getInt(String name) {
    int i = 0;
    try {
      if (super.has(name)) {
        i = super.getInt(name);
      }
    }
    catch (JSONException e) {
      // Do nothing
    }
    return i;
  }

  @Override
  public JSONArray getJSONArray(String name) {
    JSONArray ja = null;
    try {
      if (super.has(name)) {
        ja = super.getJSONArray(name);
      }     
    }
    catch (JSONException e) {
      // Do nothing
    }
    return ja;
  }

  @Override
  public JSONObject getJSONObject(String name) {
    JSONObject jo = null;
    try {
      if (super.has(name)) {
        jo = super.getJSONObject(name);
      }  
    }
    catch (JSONException e) {
      // Do nothing
    }
    return jo;
  }

  @Override
  public long getLong(String name) {
    long l = 0;
    try {
      if (super.has(name)) {
        l = super.getLong(name);
      }  
    }
    catch (JSONException e) {
      // Do nothing
    }
    return l;
  }

  @Override
  public String getString(String name) {
    // Returns null, not an empty string, when the key is absent. Callers must null-check.
    String s = null;
    try {
      if (super.has(name)) {
        s = super.getString(name);
      }  
    }
    catch (JSONException e) {
      // Do nothing
    }
    return s;
  }
}
