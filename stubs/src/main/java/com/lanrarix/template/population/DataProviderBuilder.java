/* Stand-in for the document engine (see README, stubs/): the data a template is populated with. */
package com.lanrarix.template.population;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderBuilder {
    private final Map<String, String> values = new HashMap<String, String>();

    /** Adds the values of a JSON object; null or blank adds nothing. */
    public void addJSONString(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JSONObject object = new JSONObject(json);
        for (String key : object.keySet()) {
            Object value = object.get(key);
            values.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
        }
    }

    public Map<String, String> getValues() {
        return values;
    }
}
