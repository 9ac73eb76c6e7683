package com.kk.xx.media;

import android.net.Uri;

import com.kk.xx.player.KKApplication;

import java.io.File;

/**
 * One row of the library: a file or folder on disk, or (in document mode) a video or a bucket read
 * from MediaStore. Two items are equal when they stand for the same file.
 */
public class MediaItem {

    private final File file;
    private final boolean document;
    private boolean folder;
    private long duration;
    private int width;
    private int height;
    private String bucketName;
    private String bucketId;
    private long dateModified;
    private String displayName;
    private String mimeType;
    private long id;
    private long size;
    /** Videos counted in this bucket by incrementFileCount. */
    private int fileCount = 0;
    private Uri thumb;

    public MediaItem(File file) {
        this.file = file;
        this.document = false;
        this.displayName = file != null ? file.getName() : null;
    }

    /**
     * A MediaStore row. A folder item stands for the bucket of the video at path, so its file is
     * that video's parent folder.
     */
    public MediaItem(long duration, int width, int height, String bucketName, String bucketId, long dateModified,
                     String displayName, String mimeType, long id, String path, long size, boolean isFolder) {
        this.document = true;
        this.folder = isFolder;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.bucketName = bucketName;
        this.bucketId = bucketId;
        this.dateModified = dateModified;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.id = id;
        this.size = size;
        File video = new File(path);
        this.file = isFolder && video.getParentFile() != null ? video.getParentFile() : video;
    }

    public File getFile() {
        return file;
    }

    /** True for items read from MediaStore (document mode). */
    public boolean isDocument() {
        return document;
    }

    /** A bucket's name names its folder item; video items are named by their display name. */
    public boolean hasBucketName() {
        return folder && bucketName != null && bucketName.length() > 0;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getFolderKey() {
        return bucketId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        if (hasBucketName()) {
            return bucketName;
        }
        return document ? displayName : file.getName();
    }

    public long getSize() {
        return document ? size : file.length();
    }

    public long getDateModified() {
        return document ? dateModified : file.lastModified();
    }

    public void setThumb(Uri thumb) {
        this.thumb = thumb;
    }

    /** Counts one more video of this bucket. */
    public void incrementFileCount() {
        fileCount++;
    }

    public int getFileCount() {
        return document ? fileCount : MediaStoreHelper.getFileCount(KKApplication.getInstance(), file);
    }

    /** Items come from local files or MediaStore only; none is served by a remote host. */
    public boolean isRemote() {
        return false;
    }

    public String getHost() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getName() {
        return displayName;
    }

    public long getDate() {
        return getDateModified();
    }

    public String getType() {
        return mimeType;
    }

    public String getUrl() {
        return null;
    }

    public Uri getUri() {
        return thumb;
    }

    public Long getId() {
        return document ? Long.valueOf(id) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        File other = ((MediaItem) o).file;
        return file == null ? other == null : file.equals(other);
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }
}
