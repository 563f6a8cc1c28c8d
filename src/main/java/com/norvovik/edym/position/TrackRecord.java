/*
 * Immutable bundle of a file's type, name, URI, parsed tag, encoding, writability and read time;
 * sessions read the package-private fields directly.
 */
package com.norvovik.edym.position;

import android.net.Uri;

import com.norvovik.edym.FileType;
import com.norvovik.edym.metadata.TagFile;

/**
 * A container for a tag and the file it was retrieved from.
 *
 */
public final class TrackRecord {

    final FileType fileType;

    final String fileName;

    final Uri uri;

    /**
     * Shared by every session opened over this record, so edits made through one show in the
     * others.
     */
    final TagFile tag;

    final String encoding;

    /**
     * False makes any session containing this record read-only.
     */
    final boolean modifiable;

    final long readTime;

    public TrackRecord(FileType fileType, String fileName, Uri uri, TagFile tag, String encoding,
            boolean modifiable, long readTime) {
        this.fileType = fileType;
        this.uri = uri;
        this.tag = tag;
        this.readTime = readTime;
        this.fileName = fileName;
        this.encoding = encoding;
        this.modifiable = modifiable;
    }

    public String getFileName() {
        return fileName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public Uri getUri() {
        return uri;
    }

    public TagFile getTag() {
        return tag;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public long getReadTime() {
        return readTime;
    }
}
