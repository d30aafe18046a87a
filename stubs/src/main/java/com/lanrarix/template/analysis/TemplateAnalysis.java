/* Stand-in for the document engine (see README, stubs/): the field names found in a template. */
package com.lanrarix.template.analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplateAnalysis implements Serializable {
    private final List<String> fieldNames;

    public TemplateAnalysis(List<String> fieldNames) {
        this.fieldNames = new ArrayList<String>(fieldNames);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
