/*
 * Tests a caching template store layered over a file-backed store in a temporary directory.
 * Templates fetched through the cache stay cached and keep answering after the backing file is
 * removed. Writes and deletes made through the cache keep it in step with the file store. A
 * template over the per-item limit passes through uncached, and the least recently read template
 * is evicted when the resident total would go over its limit. Each test gets fresh stores from
 * stores().
 */
package com.lanrarix.template.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.analysis.TemplateAnalysis;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachingTemplateStoreTest {
    private static final TemplateIdentifier A = TemplateIdentifier.fromPath("/a.doc");
    private static final TemplateIdentifier B = TemplateIdentifier.fromPath("/sub/b.doc");
    private static final TemplateIdentifier C = TemplateIdentifier.fromPath("/c.doc");

    @TempDir
    Path dir;
    FileTemplateStore files;
    CachingTemplateStore cache;

    @BeforeEach
    void stores() {
        files = new FileTemplateStore(dir.toFile());
        // As the tests use them, 100 is the largest template size the cache keeps (101 bytes stays
        // uncached) and 250 the resident total, so two 100-byte templates fit but a third forces
        // an eviction.
        cache = new CachingTemplateStore(files, 100, 250);
    }

    /**
     * Writes size bytes, all equal to fill, with an analysis naming the fields "name" and "date".
     * The same helper serves both the file store and the cache, so a test can choose whether the
     * cache sees the write.
     */
    private void store(TemplateStore store, TemplateIdentifier id, int size, byte fill) throws Exception {
        byte[] content = new byte[size];
        Arrays.fill(content, fill);
        store.storeTemplate(id, new ByteArrayInputStream(content), null,
                new TemplateAnalysis(Arrays.asList("name", "date")), null, true, false, null, null, true);
    }

    private static byte[] read(com.lanrarix.template.Template t) throws Exception {
        return t.getInputStream().readAllBytes();
    }

    @Test
    void cachesWhatItFetches() throws Exception {
        store(files, A, 50, (byte) 1);
        assertEquals(50, read(cache.getTemplate(A)).length);
        assertEquals(1, cache.getItemCount());
        assertEquals(50, cache.getResidentSize());

        files.deleteTemplate(A); // behind the cache's back: the cached copy still answers
        assertEquals(50, read(cache.getTemplate(A)).length);
        assertEquals(Arrays.asList("name", "date"), cache.getTemplateAnalysis(A).getFieldNames());
    }

    @Test
    void staysConsistentWithTheStoreOnStoreAndDelete() throws Exception {
        // A template never stored reports -1 as its stored time, and reports it again after
        // deletion.
        assertEquals(-1, cache.getTemplateStoredTime(A));
        store(cache, A, 40, (byte) 1);
        // Loads the 40-byte copy into the cache so the next store has a cached entry to replace.
        cache.getTemplate(A);
        store(cache, A, 60, (byte) 2);
        byte[] expected = new byte[60];
        Arrays.fill(expected, (byte) 2);
        // Storing through the cache replaces the cached copy: the read returns the 60 bytes of 2,
        // not the 40 bytes of 1 fetched just before.
        assertArrayEquals(expected, read(cache.getTemplate(A)));
        assertEquals(files.getTemplateStoredTime(A), cache.getTemplateStoredTime(A));

        cache.deleteTemplate(A);
        // Deleting through the cache also drops its entry, and the file store no longer has the
        // template either, so the read throws.
        assertEquals(0, cache.getItemCount());
        assertEquals(-1, cache.getTemplateStoredTime(A));
        assertThrows(TemplateNotFoundException.class, () -> cache.getTemplate(A));
    }

    @Test
    void leavesTooLargeTemplatesUncached() throws Exception {
        store(files, A, 101, (byte) 1);
        assertEquals(101, read(cache.getTemplate(A)).length);
        assertEquals(0, cache.getItemCount());
    }

    @Test
    void purgesTheLeastRecentlyUsedToMakeRoom() throws Exception {
        store(files, A, 100, (byte) 1);
        store(files, B, 100, (byte) 2);
        store(files, C, 100, (byte) 3);
        cache.getTemplate(A);
        cache.getTemplate(B);
        cache.getTemplate(A);
        cache.getTemplate(C);
        // Trace: A and B fill 200 of 250. Reading A again makes B the least recently used. Adding
        // C would need 300, so B is purged, leaving A and C at 200.
        assertEquals(new HashSet<>(Arrays.asList(A, C)), new HashSet<>(cache.getCachedTemplateIds()));
        assertEquals(200, cache.getResidentSize());
    }
}
