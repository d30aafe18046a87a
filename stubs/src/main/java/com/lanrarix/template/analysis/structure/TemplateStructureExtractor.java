/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.IOException;

public class TemplateStructureExtractor {

    /** Hands the stored analysis of the template to the processor, field by field. */
    public static void process(JSONDummyDataTemplateStructureProcessor processor, TemplateIdentifier id)
            throws TemplateNotFoundException, TemplateStoreException {
        TemplateAnalysis analysis;
        try {
            analysis = TemplateStoreFactory.getStore().getTemplateAnalysis(id);
        } catch (IOException e) {
            throw new TemplateStoreException("Unable to read the analysis of " + id, e);
        }
        if (analysis == null) {
            throw new TemplateNotFoundException("No analysis stored for " + id);
        }
        for (String name : analysis.getFieldNames()) {
            processor.field(name);
        }
    }
}
