// A stand-in for the Live SDK's request result (com.microsoft.live), written from the app's calls.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    private final JSONObject result;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    /** The answer: the item, {"data":[items]} for a folder's files, or {"error":{code, message}}. */
    public JSONObject getResult() {
        return result;
    }
}
