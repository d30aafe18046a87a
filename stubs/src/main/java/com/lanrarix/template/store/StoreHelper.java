/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template.store;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StoreHelper {

    /** Analyses the template file through the office program and stores it, replacing an older version. */
    public static void storeTemplate(TemplateIdentifier id, File template, TemplateStore store)
            throws IOException, ConversionException, NoConvertersRunningException, TemplateStoreException {
        TemplateAnalysis analysis = new TemplateAnalysis(DocumentProcessor.findFields(template));
        try (InputStream content = new FileInputStream(template)) {
            store.storeTemplate(id, content, null, analysis, null, true, false, null, null, true);
        }
    }
}
