package com.kk.xx.media;

/**
 * The document-mode store: the same MediaStore helpers as MediaStoreHelper (listMedia, isAccessible,
 * toUri), where a shareable Uri's text is called a document path.
 */
public class DocumentStore extends MediaStoreHelper {

    public static String toDocumentPath(String path) {
        return encodePath(path);
    }
}
