/*
 * Receives the outcome of a bridged call as a code, a message and JSON data.
 */
package com.sylara.bshop.hybrid.js;

import org.json.JSONObject;

public interface JsCallback {
    void onResult(int code, String message, JSONObject data);
}
