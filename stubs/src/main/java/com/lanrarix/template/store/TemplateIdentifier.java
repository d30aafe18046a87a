/* Stand-in for the document engine (see README, stubs/): a template's name within its context. */
package com.lanrarix.template.store;

import java.io.Serializable;

public class TemplateIdentifier implements Serializable {
    private final String name;
    private final TemplateContext context;

    public TemplateIdentifier(String name, String context) {
        this.name = name;
        this.context = new TemplateContext(context);
    }

    /** "/sub/x.doc" is x.doc in the context sub; "/x.doc" is x.doc in the root context "". */
    public static TemplateIdentifier fromPath(String path) {
        String trimmed = path.replace('\\', '/');
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        int slash = trimmed.lastIndexOf('/');
        return new TemplateIdentifier(trimmed.substring(slash + 1), slash < 0 ? "" : trimmed.substring(0, slash));
    }

    public String getName() {
        return name;
    }

    public TemplateContext getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TemplateIdentifier)) {
            return false;
        }
        TemplateIdentifier other = (TemplateIdentifier) o;
        return name.equals(other.name) && context.equals(other.context);
    }

    @Override
    public int hashCode() {
        return 31 * context.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return context.getPath().isEmpty() ? "/" + name : "/" + context.getPath() + "/" + name;
    }
}
