/* Stand-in for the document engine (see README, stubs/): where the engine keeps its templates. */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.IOException;
import java.io.InputStream;

public interface TemplateStore {

    void deleteAll() throws TemplateStoreException;

    void deleteTemplate(TemplateIdentifier id) throws TemplateStoreException;

    void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException;

    TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
            throws IOException, TemplateStoreException;

    InputStream getOriginalTemplate(TemplateIdentifier id) throws IOException, TemplateNotFoundException;

    /** When the template was stored, or -1 for an id never stored. */
    long getTemplateStoredTime(TemplateIdentifier id) throws TemplateStoreException;

    Template getTemplate(TemplateIdentifier id) throws IOException, TemplateNotFoundException, TemplateStoreException;

    TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id)
            throws IOException, TemplateNotFoundException, TemplateStoreException;

    /**
     * Stores the content and analysis of a template. With append false an id that is already stored
     * is refused; with append true its content is replaced.
     */
    TemplateDetails storeTemplate(TemplateIdentifier id, InputStream inputStream, InputStream thumbnail,
            TemplateAnalysis analysis, InputStream listing, boolean append, boolean image, String title,
            String comment, boolean store) throws IOException, TemplateAlreadyExistsException, TemplateStoreException;
}
