/* Stand-in for the document engine (see README, stubs/): a folder of the template store, such as "sub/deeper". */
package com.lanrarix.template.store;

import java.io.Serializable;

public class TemplateContext implements Serializable {
    private final String path;

    public TemplateContext(String path) {
        this.path = path == null ? "" : path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateContext && path.equals(((TemplateContext) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
