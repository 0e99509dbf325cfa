package com.ixlevia.photostudio.data;

import java.io.Serializable;

/**
 * Where a photo comes from: a file path, a content URI string, or both.
 */
public final class PhotoPath implements Serializable {
    private final String path;
    private final String uri;

    public PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "PhotoPath[path=" + path + ", uri=" + uri + "]";
    }
}
