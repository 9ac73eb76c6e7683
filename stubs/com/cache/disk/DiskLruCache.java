// Stand-in for com.cache.disk.DiskLruCache (a disk LRU cache with a file-count limit): hands on to Universal Image Loader's LruDiskCache.
package com.cache.disk;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskLruCache {

    private final LruDiskCache cache;

    private DiskLruCache(LruDiskCache cache) {
        this.cache = cache;
    }

    /** Keys are used as file names as they are; valueCount and appVersion are kept by the journal of UIL's cache. */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize, int maxFileCount)
            throws IOException {
        return new DiskLruCache(new LruDiskCache(directory, null, new FileNameGenerator() {
            @Override
            public String generate(String key) {
                return key;
            }
        }, maxSize, maxFileCount));
    }

    public Editor edit(String key) throws IOException {
        return new Editor(key);
    }

    public Snapshot get(String key) throws IOException {
        File file = cache.get(key);
        return file != null && file.exists() ? new Snapshot(file) : null;
    }

    public boolean remove(String key) throws IOException {
        return cache.remove(key);
    }

    public void delete() throws IOException {
        cache.clear();
    }

    /** Buffers the value and stores it on commit, so readers never see a partial entry. */
    public final class Editor {
        private final String key;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return buffer;
        }

        public void commit() throws IOException {
            cache.save(key, new ByteArrayInputStream(buffer.toByteArray()), null);
        }

        public void abort() throws IOException {
            buffer.reset();
        }
    }

    public final class Snapshot {
        private final File file;

        private Snapshot(File file) {
            this.file = file;
        }

        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(file);
        }
    }
}
