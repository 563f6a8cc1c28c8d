package com.norvovik.edym.metadata;

import java.io.File;

/**
 * Something backed by a File on disk.
 */
public interface FileSource {
    /**
     * Returns the underlying file.
     *
     * @return the underlying file
     */
    File getFile();
}
