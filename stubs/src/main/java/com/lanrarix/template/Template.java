/* Stand-in for the document engine (see README, stubs/): a stored template. */
package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;

public interface Template extends Externalizable {

    TemplateIdentifier getId();

    TemplateDetails getDetails();

    TemplateAnalysis getAnalysis();

    /** The template's content, a new stream on each call. */
    InputStream getInputStream() throws IOException;

    long getLength();

    /** Releases what the template holds open. */
    void cleanup();
}
