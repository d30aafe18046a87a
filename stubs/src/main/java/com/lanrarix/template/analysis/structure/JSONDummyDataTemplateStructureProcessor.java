/* Stand-in for the document engine (see README, stubs/): sample JSON data for a template's fields. */
package com.lanrarix.template.analysis.structure;

import org.json.JSONObject;

public class JSONDummyDataTemplateStructureProcessor {
    private final JSONObject data = new JSONObject();

    void field(String name) {
        data.put(name, "sample " + name);
    }

    /** A JSON object with a sample value for each field. */
    @Override
    public String toString() {
        return data.toString(2);
    }
}
