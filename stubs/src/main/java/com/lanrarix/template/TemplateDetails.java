/* Stand-in for the document engine (see README, stubs/). */
package com.lanrarix.template;

import com.lanrarix.template.store.TemplateIdentifier;

import java.io.Serializable;

public class TemplateDetails implements Serializable {
    private final TemplateIdentifier id;
    private final long size;
    private final long originalLastModified;

    public TemplateDetails(TemplateIdentifier id, long size, long originalLastModified) {
        this.id = id;
        this.size = size;
        this.originalLastModified = originalLastModified;
    }

    public TemplateIdentifier getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    /** When the template was stored, in milliseconds. */
    public long getOriginalLastModified() {
        return originalLastModified;
    }
}
