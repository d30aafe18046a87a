/*
 * Stand-in for the document engine (see README, stubs/): a template store in a folder. Each template
 * has a folder <context>/<name>/ holding its content and a file "analysis": the time it was stored,
 * then one field name a line.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileTemplateStore implements TemplateStore {
    private static final String CONTENT = "content";
    private static final String ANALYSIS = "analysis";

    private final File root;

    public FileTemplateStore(File root) {
        this.root = root;
        root.mkdirs();
    }

    private File folderOf(TemplateContext context) {
        return context.getPath().isEmpty() ? root : new File(root, context.getPath());
    }

    private File folderOf(TemplateIdentifier id) {
        return new File(folderOf(id.getContext()), id.getName());
    }

    private File existing(TemplateIdentifier id) throws TemplateNotFoundException {
        File folder = folderOf(id);
        if (!new File(folder, ANALYSIS).isFile()) {
            throw new TemplateNotFoundException("Template not stored: " + id);
        }
        return folder;
    }

    private List<String> analysisLines(TemplateIdentifier id) throws IOException, TemplateNotFoundException {
        return Files.readAllLines(new File(existing(id), ANALYSIS).toPath(), StandardCharsets.UTF_8);
    }

    private TemplateDetails details(TemplateIdentifier id) throws IOException, TemplateNotFoundException {
        long stored = Long.parseLong(analysisLines(id).get(0));
        return new TemplateDetails(id, new File(existing(id), CONTENT).length(), stored);
    }

    @Override
    public synchronized void deleteAll() {
        FileUtilities.deleteTree(root);
        root.mkdirs();
    }

    @Override
    public synchronized void deleteTemplate(TemplateIdentifier id) {
        FileUtilities.deleteTree(folderOf(id));
    }

    @Override
    public synchronized void deleteTemplates(TemplateContext context, boolean includeSubContexts)
            throws TemplateStoreException {
        try {
            for (TemplateDetails details : findByContext(context, includeSubContexts)) {
                deleteTemplate(details.getId());
            }
        } catch (IOException e) {
            throw new TemplateStoreException("Unable to delete templates of " + context, e);
        }
    }

    @Override
    public synchronized TemplateDetails[] findByContext(TemplateContext context, boolean includeSubContexts)
            throws IOException, TemplateStoreException {
        List<TemplateDetails> found = new ArrayList<TemplateDetails>();
        collect(folderOf(context), context.getPath(), includeSubContexts, found);
        return found.toArray(new TemplateDetails[found.size()]);
    }

    private void collect(File folder, String contextPath, boolean includeSubContexts, List<TemplateDetails> found)
            throws IOException, TemplateStoreException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (new File(child, ANALYSIS).isFile()) {
                found.add(details(new TemplateIdentifier(child.getName(), contextPath)));
            } else if (includeSubContexts && child.isDirectory()) {
                collect(child, contextPath.isEmpty() ? child.getName() : contextPath + "/" + child.getName(),
                        true, found);
            }
        }
    }

    @Override
    public synchronized InputStream getOriginalTemplate(TemplateIdentifier id)
            throws IOException, TemplateNotFoundException {
        return new FileInputStream(new File(existing(id), CONTENT));
    }

    @Override
    public synchronized long getTemplateStoredTime(TemplateIdentifier id) throws TemplateStoreException {
        try {
            return details(id).getOriginalLastModified();
        } catch (TemplateNotFoundException e) {
            return -1;
        } catch (IOException e) {
            throw new TemplateStoreException("Unable to read " + id, e);
        }
    }

    @Override
    public synchronized Template getTemplate(TemplateIdentifier id)
            throws IOException, TemplateNotFoundException, TemplateStoreException {
        byte[] content = Files.readAllBytes(new File(existing(id), CONTENT).toPath());
        return new StoredTemplate(id, details(id), getTemplateAnalysis(id), content);
    }

    @Override
    public synchronized TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id)
            throws IOException, TemplateNotFoundException {
        List<String> lines = analysisLines(id);
        return new TemplateAnalysis(lines.subList(1, lines.size()));
    }

    @Override
    public synchronized TemplateDetails storeTemplate(TemplateIdentifier id, InputStream inputStream,
            InputStream thumbnail, TemplateAnalysis analysis, InputStream listing, boolean append, boolean image,
            String title, String comment, boolean store)
            throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
        File folder = folderOf(id);
        if (!append && new File(folder, ANALYSIS).isFile()) {
            throw new TemplateAlreadyExistsException("Template already stored: " + id);
        }
        folder.mkdirs();
        FileUtilities.streamOut(inputStream, new File(folder, CONTENT));
        List<String> lines = new ArrayList<String>();
        lines.add(Long.toString(System.currentTimeMillis()));
        if (analysis != null) {
            lines.addAll(analysis.getFieldNames());
        }
        Files.write(new File(folder, ANALYSIS).toPath(), lines, StandardCharsets.UTF_8);
        return details(id);
    }

    /** A template read from the store, held in memory. */
    public static class StoredTemplate implements Template {
        private TemplateIdentifier id;
        private TemplateDetails details;
        private TemplateAnalysis analysis;
        private byte[] content;

        /** For deserialisation. */
        public StoredTemplate() {
        }

        StoredTemplate(TemplateIdentifier id, TemplateDetails details, TemplateAnalysis analysis, byte[] content) {
            this.id = id;
            this.details = details;
            this.analysis = analysis;
            this.content = content;
        }

        public TemplateIdentifier getId() {
            return id;
        }

        public TemplateDetails getDetails() {
            return details;
        }

        public TemplateAnalysis getAnalysis() {
            return analysis;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }

        public long getLength() {
            return content.length;
        }

        public void cleanup() {
            // nothing is held open
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(id);
            out.writeObject(details);
            out.writeObject(analysis);
            out.writeInt(content.length);
            out.write(content);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            id = (TemplateIdentifier) in.readObject();
            details = (TemplateDetails) in.readObject();
            analysis = (TemplateAnalysis) in.readObject();
            content = new byte[in.readInt()];
            in.readFully(content);
        }
    }
}
