/*
 * Presents one file of a multi-file session as its own editable session, sharing the parent's
 * TrackRecord and tag, so writes made here show in the parent. Its caches hold only that file's
 * VALID field values and all its pictures. After updating its cache and its own listeners, it
 * calls the parent with notify false, which updates the parent without the parent sending the
 * change back to open files.
 */
package com.norvovik.edym.position;

import android.net.Uri;
import android.os.AsyncTask;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.id3.AttachedPictureFrame;
import com.norvovik.edym.id3.Mp3Document;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models the metadata of one file of a {@link MultiEditSession}. A {@link SingleEditSession} is
 * obtained from a master {@link MultiEditSession} via {@link MultiEditSession#openFile(int)}.
 *
 */
public class SingleEditSession extends EditSession {

    /**
     * Session that opened this one; told of each change made here.
     */
    private final MultiEditSession parent;

    private final TagFile tag;

    private final TrackRecord record;

    /**
     * Field values of this file, keeping only VALID data; after notifyFieldChanged a held invalid
     * edit takes a field's place.
     */
    private final Map<TagKeyword, TagData> fieldEdits =
            new EnumMap<TagKeyword, TagData>(TagKeyword.class);

    private final Map<String, BinaryValue> artworkByKey = new LinkedHashMap<String, BinaryValue>();

    /**
     * Built only by MultiEditSession.openFile, from the record at the index.
     */
    SingleEditSession(MultiEditSession parent, int index) {
        this.parent = parent;
        this.record = parent.getRecord(index);
        tag = record.tag;
        refresh();
    }

    /**
     * Rebuilds both caches from the tag; a field whose values are all empty is INVALID and left
     * out.
     */
    private void refresh() {
        fieldEdits.clear();
        for (TagKeyword field : TagKeyword.values()) {
            TagData data = valueFor(field, tag.getValues(field));
            if (data.getValidity() == TagData.Validity.VALID) {
                fieldEdits.put(field, data);
            }
        }
        artworkByKey.clear();
        for (String key : tag.getPictureKeys()) {
            BinaryValue value = tag.getPicture(key);
            // A null picture means the tag listed a key it can't return.
            if (value == null) {
                throw new AssertionError("Artwork with the key " + key + " must be present");
            }
            artworkByKey.put(key, value);
        }
    }

    @Override
    public Map<TagKeyword, TagData> getEdits() {
        return Collections.unmodifiableMap(fieldEdits);
    }

    @Override
    public Map<String, BinaryValue> getArtwork() {
        return Collections.unmodifiableMap(artworkByKey);
    }

    @Override
    public Set<TagKeyword> getFields() {
        return tag.getKeywords();
    }

    @Override
    public List<Uri> getUris() {
        return Collections.singletonList(record.uri);
    }

    @Override
    public boolean isUntagged() {
        return tag.isUntagged();
    }

    @Override
    public boolean hasUnsavedEdits() {
        return tag.hasUnsavedEdits();
    }

    @Override
    public boolean isReadOnly() {
        return !record.modifiable;
    }

    @Override
    public boolean isComplete() {
        return tag.isComplete();
    }

    /**
     * Whether the file can be written.
     */
    public boolean isChangeable() {
        return canAddItems();
    }

    /**
     * Whether removing the tags is pointless: the file can't be written or has no tag.
     */
    public boolean isPinned() {
        return isReadOnly() || isUntagged();
    }

    @Override
    public String getEncoding() {
        return record.encoding;
    }

    /**
     * Writes through the same applyEdit as the parent, on this file's tag only.
     */
    @Override
    ApplyResult applyEditTo(TagKeyword field, TagData edit) {
        return applyEdit(tag, field, edit);
    }

    @Override
    public boolean canStore(String mimeType) {
        return tag.getImageMimeTypes().contains(mimeType);
    }

    @Override
    public BinaryValue importArtwork(byte[] data, String mimeType) {
        String decodedKey = tag.addPicture(data, mimeType);
        return tag.getPicture(decodedKey);
    }

    @Override
    public void removeKey(String key) {
        tag.removePicture(key);
    }

    /**
     * Only an Mp3Document holding the key is changed: its frame is removed and a copy with the new
     * type and description is added; other tags give null.
     */
    @Override
    public BinaryValue applyArtworkDetails(String key, AttachedPictureFrame.PictureType type,
            String description) {
        AttachedPictureFrame value;
        if (tag instanceof Mp3Document) {
            AttachedPictureFrame existing = (AttachedPictureFrame) tag.getPicture(key);
            if (existing != null) {
                tag.removePicture(key);
                value = existing.withPicture(type, description);
                ((Mp3Document) tag).getBuilder().addFrame(value);
            } else {
                value = null;
            }
        } else {
            value = null;
        }
        return value;
    }

    @Override
    boolean discardEdits() {
        boolean changed;
        if (tag.hasUnsavedEdits()) {
            tag.discardEdits();
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    /**
     * Shows a held invalid edit if there is one, otherwise the tag's value if it is VALID, and
     * otherwise drops the field.
     */
    @Override
    void notifyFieldChanged(TagKeyword field, boolean notify) {
        TagData edit = getEdit(field);
        if (edit != null) {
            fieldEdits.put(field, edit);
        } else {
            TagData data = valueFor(field, tag.getValues(field));
            if (data.getValidity() == TagData.Validity.VALID) {
                fieldEdits.put(field, data);
            } else {
                fieldEdits.remove(field);
            }
        }
        super.notifyFieldChanged(field, notify);
        // The parent merges the field again; the false it gets stops it forwarding back to open
        // files, so other sessions on the same file are not told.
        if (notify) {
            parent.notifyFieldChanged(field, false);
        }
    }

    /**
     * Keeps the picture cache in line with the tag for this key only.
     */
    @Override
    void notifyKeyChanged(String key, boolean notify) {
        if (tag.getPictureKeys().contains(key)) {
            artworkByKey.put(key, tag.getPicture(key));
        } else {
            artworkByKey.remove(key);
        }
        super.notifyKeyChanged(key, notify);
        if (notify) {
            parent.notifyKeyChanged(key, false);
        }
    }

    /**
     * Rebuilds the caches, tells own listeners, then lets the parent refresh.
     */
    @Override
    void notifyChanged(boolean notify) {
        refresh();
        super.notifyChanged(notify);
        if (notify) {
            parent.notifyChanged(false);
        }
    }

    /**
     * The task receives only this file's tag.
     */
    @Override
    public void execute(AsyncTask<TagFile, ?, ?> task) {
        task.execute(tag);
    }

}
