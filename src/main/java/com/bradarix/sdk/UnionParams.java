/*
 * Read-only view of a configuration Bundle. Every typed lookup prefixes the key with "hhgu.", and
 * string values are stored Base64-encoded and decoded as UTF-8. The JSON getters build on
 * getString and return null when the key is absent or the text does not parse. getRaw is the only
 * lookup that uses the key unprefixed and undecoded.
 */
package com.bradarix.sdk;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnionParams {

    private Bundle bundle;

    public UnionParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        key = "hhgu." + key;
        // For example, getString("h365.merchantId") reads the bundle key "hhgu.h365.merchantId".
        String val = bundle.getString(key);
        if (val == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64, and this
        // method does not catch it.
        byte[] data = Base64.decode(val, Base64.DEFAULT);
        val = new String(data, StandardCharsets.UTF_8);
        return val;
    }

    public JSONObject getJsonObj(String key) {
        String val = getString(key);
        if (val == null) {
            return null;
        }
        try {
            return new JSONObject(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getJsonArray(String key) {
        String val = getString(key);
        if (val == null) {
            return null;
        }
        try {
            return new JSONArray(val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getInt(String key) {
        key = "hhgu." + key;
        // Returns 0 when the key is absent or holds another type. getBoolean returns false in the
        // same cases.
        return bundle.getInt(key);
    }


    public boolean getBoolean(String key) {
        key = "hhgu." + key;
        return bundle.getBoolean(key);
    }

    public String getRaw(String key) {
        return bundle.getString(key);
    }

    public boolean contains(String key) {
        key = "hhgu." + key;
        return bundle.containsKey(key);
    }
}
