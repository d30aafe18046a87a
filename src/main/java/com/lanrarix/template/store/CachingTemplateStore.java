package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A TemplateStore which caches templates retrieved from a delegate store. All
 * calls are passed on to the delegate; templates fetched through
 * {@link #getTemplate(TemplateIdentifier)} are cached, and the methods which
 * delete or store templates discard the affected cached values so that the
 * cache stays consistent with the delegate
 */
public class CachingTemplateStore implements TemplateStore {
    private static final Logger LOG = LogManager.getLogger(
            CachingTemplateStore.class);

    /*
     * if true then warn (once per template) when a template is too large to be
     * cached, either because it exceeds maxTemplateSize or the whole cache size
     */
    private static final boolean WARN_IF_TOO_LARGE = DMProperties
            .getBoolean(
                    "lanrarix.store.cache.warnIfTemplateTooLargeForCache",
                    true);

    /*
     * if true then if a template is loaded into the cache then warn if we had
     * to purge entries to make room for it. Typically this suggests the cache
     * is too small to be useful
     */
    private static final boolean WARN_IF_FLUSHING = DMProperties.getBoolean(
            "lanrarix.store.cache.warnIfTemplatesAreFlushingFromCache",
            true);

    private final TemplateStoreCache cache;
    private final Map analysisCache =
            Collections.synchronizedMap(new HashMap());
    private final Map storedTimeCache =
            Collections.synchronizedMap(new HashMap());
    /**
     * Ids already warned about as too large, so each is logged once until it is deleted or stored
     * again.
     */
    private final HashSet warnedIds = new HashSet();

    private TemplateStore delegate;
    private final int maxTemplateSize;
    private final int maxCacheSize;

    /**
     * @param templateStore
     *            to delegate to and to cache templates from
     * @param maxTemplateSize
     *            specify maximum template size to cache. If a single template
     *            is larger than this then it is not cached
     * @param maxCacheSize
     *            specify maximum total size to allocate for all cached entries.
     *            If single template is larger than this then it is not cached.
     */
    public CachingTemplateStore(TemplateStore templateStore,
            final int maxTemplateSize, final int maxCacheSize) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Template store cache enabled");
        }
        this.delegate = templateStore;
        this.maxTemplateSize = maxTemplateSize;
        this.maxCacheSize = maxCacheSize;
        // The per-template limit is also what the cache passes to FileUtilities.readIntoMemory
        // when copying template content.
        this.cache = new TemplateStoreCache(maxTemplateSize);
    }

    /**
     * @return the total memory used by templates currently cached
     */
    public int getResidentSize() {
        return cache.getResidentSize();
    }

    /**
     * @return the number of entries currently cached
     */
    public int getItemCount() {
        return cache.getItemCount();
    }

    /**
     * @return all of the template ids which are currently cached
     */
    List getCachedTemplateIds() {
        return cache.getTemplateIds();
    }

    /*
     *
     * @see TemplateStore#deleteAll()
     */
    public synchronized void deleteAll() throws TemplateStoreException {
        // Local state is cleared before the delegate call, so even if the delegate throws, later
        // reads go back to it.
        cache.clear();
        analysisCache.clear();
        storedTimeCache.clear();
        warnedIds.clear();
        delegate.deleteAll();
    }

    /*
     *
     * @see TemplateStore#deleteTemplate(TemplateIdentifier)
     */
    public synchronized void deleteTemplate(final TemplateIdentifier id)
            throws TemplateStoreException {
        cache.clear(id);
        analysisCache.remove(id);
        storedTimeCache.remove(id);
        warnedIds.remove(id);
        delegate.deleteTemplate(id);
    }

    /*
     *
     * @see TemplateStore#deleteTemplates(TemplateContext, boolean)
     */
    public synchronized void deleteTemplates(final TemplateContext context,
            final boolean includeSubContexts) throws TemplateStoreException {
        // Everything is cleared whatever the context, since cached entries are not matched against
        // contexts here.
        cache.clear();
        analysisCache.clear();
        storedTimeCache.clear();
        warnedIds.clear();
        delegate.deleteTemplates(context, includeSubContexts);
    }

    /*
     *
     * @see TemplateStore#findByContext(TemplateContext, boolean)
     */
    public TemplateDetails[] findByContext(final TemplateContext context,
            final boolean includeSubContexts)
            throws IOException, TemplateStoreException {
        // caching makes no difference in this case
        return delegate.findByContext(context, includeSubContexts);
    }

    /*
     *
     * @see TemplateStore#getOriginalTemplate(TemplateIdentifier)
     */
    public InputStream getOriginalTemplate(final TemplateIdentifier id)
            throws IOException, TemplateNotFoundException {
        // Original templates are never cached; each call goes to the delegate.
        return delegate.getOriginalTemplate(id);
    }

    /*
     *
     * @see TemplateStore#getTemplateStoredTime(TemplateIdentifier)
     */
    public long getTemplateStoredTime(final TemplateIdentifier id)
            throws TemplateStoreException {
        // The lookup refreshes a cached template's recency. Its stored time is kept below like any
        // other, as the delegate reports it; getTemplate drops the entry once it caches the template.
        cache.getTemplate(id);
        Long storedTime = (Long) storedTimeCache.get(id);
        if (storedTime == null) {
            storedTime = new Long(delegate.getTemplateStoredTime(id));
            storedTimeCache.put(id, storedTime);
        }
        return storedTime.longValue();
    }

    /*
     *
     * @see TemplateStore#getTemplate(TemplateIdentifier)
     */
    public Template getTemplate(final TemplateIdentifier identifier)
            throws IOException, TemplateNotFoundException,
            TemplateStoreException {
        // The lookup, delegate fetch, purge and put must run under one lock; otherwise two threads
        // could both miss, both purge against the same resident size and overfill the cache.
        synchronized (this) { // we cant update the cache concurrently
            Template requested = cache.getTemplate(identifier);
            if (requested == null) {
                /*
                 * not in the cache so go get it from the delegate store
                 */
                final Template retrieved = delegate.getTemplate(identifier);
                if (retrieved == null) {
                    return null;
                }
                final long size = retrieved.getDetails()
                        .getSize();
                // Any negative maxTemplateSize turns this check off; a template over the limit is
                // returned uncached on every request.
                if (maxTemplateSize > -1 && size > maxTemplateSize) {
                    /*
                     * if we have a maximum template size for caching then
                     * check we haven't exceeded it. If we have then we will
                     * never be able to cache this template so we can
                     * continue
                     */
                    if (WARN_IF_TOO_LARGE
                            && !warnedIds.contains(identifier)) {
                        warnedIds.add(identifier);
                        LOG.warn(new StringBuffer("template:")
                                .append(identifier)
                                .append(
                                        " will not be cached since it ")
                                .append("is larger than the configured max:")
                                .append(maxTemplateSize).append(" bytes")
                                .toString());
                    }
                    return retrieved;
                }
                // Only -1 turns this check off. A template larger than the whole cache could never
                // fit, so it is returned rather than purging everything.
                if (maxCacheSize != -1 && size > maxCacheSize) {
                    if (WARN_IF_TOO_LARGE
                            && !warnedIds.contains(identifier)) {
                        warnedIds.add(identifier);
                        LOG.warn(new StringBuffer("template:")
                                .append(identifier).append(" (")
                                .append(size)
                                .append(" bytes) ")
                                .append(
                                        "will not be cached since it is larger than the cache itself:")
                                .append(maxCacheSize).append(" bytes")
                                .toString());
                    }
                    return retrieved;
                }
                try {
                    /*
                     * purge least recently used entries until the template
                     * fits into the cache
                     */
                    int purgeCount = 0;
                    // Each pass drops the least recently looked-up id until the declared size
                    // fits. With maxCacheSize 1000, 900 bytes resident and a 300 byte template,
                    // entries go until at most 700 bytes remain.
                    while (maxCacheSize > -1
                            && size
                                    + cache.getResidentSize() > maxCacheSize) {
                        // Nothing left to purge while the template still does not fit; release the
                        // delegate's template before failing so the loop cannot spin forever.
                        if (cache.isEmpty()) {
                            retrieved.cleanup();
                            throw new IllegalStateException(
                                    "Cache is empty but is reporting that"
                                            + "the current template can't fit in");
                        }
                        cache.purgeSingle();
                        ++purgeCount;
                    }
                    if (purgeCount > 0 && WARN_IF_FLUSHING) {
                        LOG.warn(
                                new StringBuffer("Template [").append(
                                        identifier).append("] caused ")
                                        .append(purgeCount).append(
                                                " template(s) to be purged from the cache")
                                        .toString());
                    }
                    /*
                     * now we are sure we can fit it in
                     */
                    cache.put(identifier, retrieved);

                    /*
                     * clean up immediately since we expect them to come through
                     * this method to install in the cache and will get cache
                     * hits from then on
                     */
                    retrieved.cleanup();
                    /*
                     * clear kept analysis and stored time since template has
                     * been cached
                     */
                    analysisCache.remove(identifier);
                    // Once cached, analysis comes from the cached template, and the stored time is
                    // asked of the delegate again on the next request.
                    storedTimeCache.remove(identifier);

                    // Return the in-memory copy rather than the delegate's template, which has
                    // been cleaned up by now; this lookup also keeps the id at the front of the
                    // recency list.
                    requested = cache.getTemplate(identifier);
                }
                finally {
                    // The finally releases the delegate's template on every exit, including when
                    // copying its content into the cache throws.
                    if (retrieved != null) {
                        retrieved.cleanup();
                    }
                }
            }
            return requested;
        }
    }

    /*
     *
     * @see TemplateStore#getTemplateAnalysis(TemplateIdentifier)
     */
    public TemplateAnalysis getTemplateAnalysis(final TemplateIdentifier id)
            throws IOException, TemplateNotFoundException,
            TemplateStoreException {
        TemplateAnalysis analysis = null;
        final Template template = cache.getTemplate(id);
        if (template != null) {
            analysis = template.getAnalysis();
        }
        else {
            // A null analysis is not kept, so the delegate is asked again next time.
            analysis = (TemplateAnalysis) analysisCache.get(id);
            if (analysis == null) {
                analysis = delegate.getTemplateAnalysis(id);
                if (analysis != null) {
                    // hold for next time in case we want to hit it
                    analysisCache.put(id, analysis);
                }
            }
        }
        return analysis;
    }

    /*
     *
     * @see TemplateStore#storeTemplate(TemplateIdentifier, InputStream,
     * InputStream, TemplateAnalysis, InputStream, boolean, boolean, String,
     * String, boolean)
     */
    public synchronized TemplateDetails storeTemplate(final TemplateIdentifier identifier,
            final InputStream inputStream, final InputStream thumbnail,
            final TemplateAnalysis analysis, final InputStream listing,
            final boolean append, final boolean image,
            final String title, final String comment, final boolean store)
            throws IOException, TemplateAlreadyExistsException,
            TemplateStoreException {
        /*
         * discard anything held for this template since it is being stored
         * again
         */
        cache.clear(identifier);
        // warnedIds is cleared too, so a new version that is too large to cache is warned about
        // again.
        analysisCache.remove(identifier);
        storedTimeCache.remove(identifier);
        warnedIds.remove(identifier);
        return delegate.storeTemplate(identifier, inputStream, thumbnail,
                analysis, listing, append, image, title, comment, store);
    }

    /**
     * vanilla class for storing templates in memory - lifecycle is tied to the
     * enclosing template store
     */
    static class TemplateStoreCache {
        private final Map entries =
                Collections.synchronizedMap(new HashMap());
        /**
         * Front holds the most recently looked-up id, back the least.
         */
        private final LinkedList recentOrder = new LinkedList();
        private final int bufferSize;

        /**
         * @param bufferSize
         */
        public TemplateStoreCache(final int bufferSize) {
            this.bufferSize = bufferSize;
        }

        /**
         * @return the ids of the currently cached templates
         */
        public List getTemplateIds() {
            final ArrayList out = new ArrayList();
            // Iterating a synchronizedMap view needs the map's own lock, or a concurrent put or
            // remove can break the iteration.
            synchronized (entries) {
                for (Iterator iter = entries.keySet().iterator(); iter.hasNext();) {
                    final TemplateIdentifier id = (TemplateIdentifier) iter.next();
                    out.add(id);
                }
            }
            return out;
        }

        /**
         * delete the indicated entry from the cache
         *
         * @param id
         */
        public void clear(final TemplateIdentifier id) {
            entries.remove(id);
            synchronized (recentOrder) {
                recentOrder.remove(id);
            }
        }

        /**
         * remove all entries from the cache
         */
        public void clear() {
            entries.clear();
            synchronized (recentOrder) {
                recentOrder.clear();
            }
        }

        /**
         * cache the indicated template - should check the template size
         * against the max size limit before calling
         *
         * @param identifier
         * @param retrieved
         * @throws IOException
         */
        public void put(final TemplateIdentifier identifier,
                final Template retrieved) throws IOException {
            final CachedTemplate cachedTemplate =
                    new CachedTemplate(retrieved, bufferSize);
            entries.put(identifier, cachedTemplate);
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer(
                        "Cached Template:").append(identifier.getName())
                        .append(
                                " bytes:")
                        .append(cachedTemplate.getTemplateSize())
                        .append(" Cache size now: ").append(getResidentSize())
                        .toString());
            }
        }

        /**
         * @return true if the cache is currently empty
         */
        public boolean isEmpty() {
            if (entries.size() == 0) {
                return true;
            }
            return false;
        }

        /**
         * @return the number of bytes consumed by all templates currently
         *         cached
         */
        public int getResidentSize() {
            int residentSize = 0;
            // Same lock rule as getTemplateIds; the total is recomputed from every entry on each
            // call.
            synchronized (entries) {
                for (Iterator iter = entries.entrySet().iterator(); iter.hasNext();) {
                    final Map.Entry entry = (Map.Entry) iter.next();
                    final CachedTemplate fromCache = (CachedTemplate) entry.getValue();
                    residentSize += fromCache.getTemplateSize();
                }
            }
            return residentSize;
        }

        /**
         * @return the number of templates currently cached
         */
        public int getItemCount() {
            return entries.size();
        }

        /**
         * delete the least recently used cached template
         */
        public void purgeSingle() {
            Object remove = null;
            synchronized (recentOrder) {
                if (!recentOrder.isEmpty()) {
                    // The back of the list is the least recently looked-up id, because
                    // setMostRecent adds at the front.
                    remove = recentOrder.removeLast();
                }
            }
            if (remove != null) {
                entries.remove(remove);
            }
        }

        /**
         * retrieve the template that we have cached if we have it
         *
         * @param id
         * @return the retrieved template or null
         */
        public Template getTemplate(final TemplateIdentifier id) {
            final CachedTemplate template =
                    (CachedTemplate) entries.get(id);
            // Recency is updated on hits only, so the list holds cached ids alone; put is followed
            // by a lookup that brings the new id to the front.
            if (template != null) {
                setMostRecent(id);
            }
            return template;
        }

        /**
         * set the id as the most recently used
         *
         * @param id
         */
        private void setMostRecent(final TemplateIdentifier id) {
            // Null ids are never put in the recency list.
            if (id == null) {
                return;
            }
            synchronized (recentOrder) {
                if (recentOrder.size() == 0) {
                    recentOrder.add(id);
                }
                else {
                    // Skip the linear remove when the id is already at the front.
                    if (!recentOrder.get(0)
                            .equals(id)) {
                        recentOrder.remove(id);
                        recentOrder.addFirst(id);
                    }
                }
            }
        }

        static class CachedTemplate implements Template {
            private final Template template;
            private final byte[] content;

            public CachedTemplate(final Template template, final int bufferSize)
                    throws IOException {
                this.template = template;
                // Content is read fully into memory once, so the cached copy no longer needs the
                // wrapped template's stream after that template is cleaned up.
                this.content = FileUtilities.readIntoMemory(
                        template.getInputStream(), bufferSize, 50 * 1024);
            }

            /**
             * ugly way to see how big it is at this time
             *
             * @return the size of the content in bytes
             */
            public int getTemplateSize() {
                // This counts the bytes actually held, while the purge loop compares the size
                // reported in the template details.
                return content.length;
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#cleanup()
             */
            public void cleanup() {
                template.cleanup();
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#getAnalysis()
             */
            public TemplateAnalysis getAnalysis() {
                return template.getAnalysis();
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#getDetails()
             */
            public TemplateDetails getDetails() {
                return template.getDetails();
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#getId()
             */
            public TemplateIdentifier getId() {
                return template.getId();
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#getInputStream()
             */
            public InputStream getInputStream() {
                // A new stream over the shared bytes on each call, so concurrent readers each keep
                // their own position.
                return new ByteArrayInputStream(content);
            }

            /*
             * (non-Javadoc)
             *
             * @see com.lanrarix.template.Template#getLength()
             */
            public long getLength() {
                return template.getLength();
            }

            /*
             * (non-Javadoc)
             *
             * @see
             * java.io.Externalizable#readExternal(java.io.ObjectInput)
             */
            public void readExternal(final ObjectInput input)
                    throws IOException, ClassNotFoundException {
                // Cached copies cannot be serialized; both directions throw.
                throw new IllegalArgumentException(
                        new StringBuffer("Cannot serialize ")
                                .append(getClass()
                                        .getName())
                                .toString());

            }

            /*
             * (non-Javadoc)
             *
             * @see
             * java.io.Externalizable#writeExternal(java.io.ObjectOutput)
             */
            public void writeExternal(final ObjectOutput output)
                    throws IOException {
                throw new IllegalArgumentException(
                        new StringBuffer("Cannot serialize ")
                                .append(getClass()
                                        .getName())
                                .toString());
            }
        }
    }

}
