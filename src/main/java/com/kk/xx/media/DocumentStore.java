package com.kk.xx.media;

/**
 * The document-mode store: the same MediaStore helpers as FileSizeHelper (listMedia, isAccessible,
 * toUri), where a shareable Uri's text is called a document path.
 */
public class DocumentStore extends FileSizeHelper {

    public static String toDocumentPath(String path) {
        return encodePath(path);
    }
}
