/*
 * Value holder for an encoded file's path; two instances are equal when their paths are equal,
 * which the duplicate check in EncodeFileManager.addFile relies on.
 */
package com.kk.xx.encode;

public class EncodedFile {

    private String path;

    public String getPath() {
        return path;
    }

    public EncodedFile(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EncodedFile) {
            EncodedFile i = (EncodedFile) o;
            return path.equals(i.path);
        }
        return super.equals(o);
    }
}
