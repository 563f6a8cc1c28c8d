/*
 * Presents several tag files as one editable set: each field's value is the merge of every file's
 * value, with placeholders where files differ, and a picture is listed only when every file holds
 * its key, the rest being counted as mixed. Edits, pictures and discards are applied to every tag
 * in turn. Per-file sessions from openFile are tracked weakly; changes made here reach them with
 * notify set to false, and changes made in a file come back the same way, so no notification
 * bounces between the two.
 */
package com.norvovik.edym.position;

import android.net.Uri;
import android.os.AsyncTask;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.id3.AttachedPictureFrame;
import com.norvovik.edym.id3.Mp3Document;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models the metadata of several files as one session, allowing edits to be applied to all of
 * them, or opened for one file at a time via {@link #openFile(int)}.
 *
 */
public class MultiEditSession extends EditSession {

    /**
     * Callback run by notifyFiles for each open file session that is still referenced.
     */
    private interface FileListener {

        void onFileChanged(SingleEditSession file);

    }

    /**
     * The tags of the records in the same order, so an index names the same file in both lists.
     */
    private final List<TagFile> tags;

    private final List<TrackRecord> records;

    /**
     * Merged value of each field across all files, rebuilt by refresh and per field by
     * notifyFieldChanged; INVALID merges are left out.
     */
    private final Map<TagKeyword, TagData> fieldEdits =
            new EnumMap<TagKeyword, TagData>(TagKeyword.class);

    /**
     * Pictures whose key every file holds, taken from the first tag, in insertion order.
     */
    private final Map<String, BinaryValue> artworkByKey = new LinkedHashMap<String, BinaryValue>();

    /**
     * Keys held by some files but not all; a key is never in both this set and artworkByKey.
     */
    private final Set<String> pendingKeys = new HashSet<String>();

    /**
     * Weak references to sessions from openFile, pruned by notifyFiles once collected.
     */
    private final Set<WeakReference<SingleEditSession>> openFiles =
            new HashSet<WeakReference<SingleEditSession>>();

    /**
     * Rejects an empty collection, since refresh relies on there being a first tag.
     */
    public MultiEditSession(Collection<TrackRecord> records) {
        if (records.isEmpty()) {
            throw new IllegalArgumentException("This list is empty");
        }
        this.records = new ArrayList<TrackRecord>(records);
        tags = new ArrayList<TagFile>();
        for (TrackRecord record : records) {
            tags.add(record.tag);
        }
        refresh();
    }

    /**
     * Rebuilds merged fields and picture sets from the tags. Picture key sets are intersected and
     * united: with keys {a, b} in one file and {b, c} in another, b becomes shared artwork while a
     * and c are pending.
     */
    private void refresh() {
        fieldEdits.clear();
        for (TagKeyword field : TagKeyword.values()) {
            TagData edit = computeEdit(field);
            if (edit.getValidity() != TagData.Validity.INVALID) {
                fieldEdits.put(field, edit);
            }
        }
        Set<String> allKeys = null;
        Set<String> commonKeys = null;
        for (TagFile tag : tags) {
            Collection<String> keys = tag.getPictureKeys();
            if (commonKeys == null) {
                commonKeys = new HashSet<String>(keys);
                allKeys = new HashSet<String>(keys);
            } else  {
                commonKeys.retainAll(keys);
                allKeys.addAll(keys);
            }
        }
        if (commonKeys == null) {
            throw new AssertionError("The keys are null");
        }
        artworkByKey.clear();
        for (String key : commonKeys) {
            // Every common key is in the first tag, so a null here means the tag listed a key it
            // can't return.
            BinaryValue value = tags.get(0).getPicture(key);
            if (value == null) {
                throw new AssertionError("Artwork with the key " + key + " must be present");
            }
            artworkByKey.put(key, value);
        }
        pendingKeys.clear();
        pendingKeys.addAll(allKeys);
        pendingKeys.removeAll(commonKeys);
    }

    /**
     * Merges the field's data from each file in order. With titles A, A and B the running value is
     * A, then A, then a placeholder; an empty value merged with a different one also gives a
     * placeholder. Once every item is a placeholder the loop stops, as for FixedTagData a
     * placeholder merged with anything stays one.
     */
    private TagData computeEdit(TagKeyword field) {
        TagData edit = null;
        for (TagFile tag : tags) {
            TagData data = valueFor(field, tag.getValues(field));
            if (edit == null) {
                edit = data;
                continue;
            }
            edit = edit.merge(data);
            boolean allPlaceholders = true;
            for (int i = 0; i < edit.size() && allPlaceholders; i++) {
                allPlaceholders &= (edit.getStatus(i) == TagData.ItemStatus.PLACEHOLDER);
            }
            if (allPlaceholders) {
                break;
            }
        }
        assert edit != null;
        return edit;
    }

    /**
     * Each call makes a new session for the file at the index, even if one is already open; an
     * out-of-range index makes records.get throw.
     */
    public SingleEditSession openFile(int index) {
        SingleEditSession editor = new SingleEditSession(this, index);
        openFiles.add(new WeakReference<SingleEditSession>(editor));
        return editor;
    }

    TrackRecord getRecord(int index) {
        return records.get(index);
    }

    @Override
    public Map<TagKeyword, TagData> getEdits() {
        return Collections.unmodifiableMap(fieldEdits);
    }

    @Override
    public Map<String, BinaryValue> getArtwork() {
        return Collections.unmodifiableMap(artworkByKey);
    }

    /**
     * The number of pictures held by only some of the files.
     */
    public int getMixedPictureCount() {
        return pendingKeys.size();
    }

    /**
     * The pictures every file holds.
     */
    public Map<String, BinaryValue> getSharedPictures() {
        // Same map as getArtwork: only pictures held by every file.
        return getArtwork();
    }

    /**
     * Whether removing the tags is pointless: some file can't be written or no file has a tag.
     */
    public boolean isPinned() {
        return isReadOnly() || isUntagged();
    }

    /**
     * Whether some pictures are held by only some of the files.
     */
    public boolean hasMixedPictures() {
        return !pendingKeys.isEmpty();
    }

    public boolean canEditPictures() {
        return canAddItems();
    }

    /**
     * The space kept free for the add button is not needed while the button is hidden.
     */
    public boolean isSpaceHidden() {
        return !canAddItems();
    }

    @Override
    public Set<TagKeyword> getFields() {
        Set<TagKeyword> fields = EnumSet.noneOf(TagKeyword.class);
        for (TagFile tag : tags) {
            fields.addAll(tag.getKeywords());
        }
        return fields;
    }

    @Override
    public List<Uri> getUris() {
        List<Uri> uris = new ArrayList<Uri>();
        for (TrackRecord record : records) {
            uris.add(record.uri);
        }
        return uris;
    }

    /**
     * True only when every tag is untagged; the loop stops at the first tagged file.
     */
    @Override
    public boolean isUntagged() {
        boolean noTags = true;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext() && noTags; ) {
            TagFile tag = itr.next();
            noTags &= tag.isUntagged();
        }
        return noTags;
    }

    @Override
    public boolean hasUnsavedEdits() {
        boolean hasUnsavedEdits = false;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext() && !hasUnsavedEdits; ) {
            hasUnsavedEdits = itr.next().hasUnsavedEdits();
        }
        return hasUnsavedEdits;
    }

    /**
     * True as soon as one record is not modifiable.
     */
    @Override
    public boolean isReadOnly() {
        boolean readOnly = false;
        for (Iterator<TrackRecord> itr = records.iterator(); itr.hasNext() && !readOnly; ) {
            readOnly = !itr.next().modifiable;
        }
        return readOnly;
    }

    /**
     * Whether every tag keeps all its text (see Mp3Document.isComplete); unsaved edits are
     * reported by hasUnsavedEdits.
     */
    @Override
    public boolean isComplete() {
        boolean isComplete = true;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext() && isComplete; ) {
            isComplete = itr.next().isComplete();
        }
        return isComplete;
    }

    /**
     * Returns the shared encoding only when every record has the same encoding; otherwise null.
     */
    @Override
    public String getEncoding() {
        boolean same = true;
        String encoding = null;
        for (Iterator<TrackRecord> itr = records.iterator(); itr.hasNext() && same;) {
            TrackRecord record = itr.next();
            if (encoding == null) {
                encoding = record.encoding;
            } else {
                // With encodings UTF-8, UTF-8 and ISO-8859-1, the third comparison fails, the loop
                // ends and null is returned.
                same = encoding.equals(record.encoding);
            }
        }
        return same ? encoding : null;
    }

    /**
     * Applies the edit to every tag even after one reports ERROR, so other files may already be
     * written; ERROR outranks UPDATED, which outranks NOT_UPDATED.
     */
    @Override
    ApplyResult applyEditTo(TagKeyword field, TagData edit) {
        boolean updated = false;
        boolean error = false;
        for (TagFile tag : tags) {
            ApplyResult applyResult = applyEdit(tag, field, edit);
            switch (applyResult) {
            case ERROR:
                error = true;
                break;
            case UPDATED:
                updated = true;
                break;
            case NOT_UPDATED:
                // no operation
                break;
            }
        }
        ApplyResult result;
        if (error) {
            result = ApplyResult.ERROR;
        } else {
            result = updated ? ApplyResult.UPDATED : ApplyResult.NOT_UPDATED;
        }
        return result;
    }

    /**
     * True if at least one tag takes the MIME type, even if others don't.
     */
    @Override
    public boolean canStore(String mimeType) {
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            TagFile tag = itr.next();
            if (tag.getImageMimeTypes().contains(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports into every tag that can store the MIME type; the first imported frame found is the
     * one returned.
     */
    @Override
    public BinaryValue importArtwork(byte[] data, String mimeType) {
        BinaryValue value = null;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            TagFile tag = itr.next();
            if (tag.getImageMimeTypes().contains(mimeType)) {
                String decodedKey = tag.addPicture(data, mimeType);
                // Tags that can't store the type are skipped, so the new key is held by only some
                // files and becomes pending when setArtwork's notifyKeyChanged runs.
                value = value == null ? tag.getPicture(decodedKey) : value;
            }
        }
        return value;
    }

    @Override
    public void removeKey(String key) {
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            itr.next().removePicture(key);
        }
    }

    /**
     * Only Mp3Document tags holding the key are changed; each gets its own rebuilt frame, and the
     * frame from the last such tag is returned, or null if none had it.
     */
    @Override
    public BinaryValue applyArtworkDetails(String key, AttachedPictureFrame.PictureType type,
            String description) {
        AttachedPictureFrame value = null;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            TagFile tag = itr.next();
            if (tag instanceof Mp3Document) {
                AttachedPictureFrame existing = (AttachedPictureFrame) tag.getPicture(key);
                if (existing != null) {
                    tag.removePicture(key);
                    value = existing.withPicture(type, description);
                    ((Mp3Document) tag).getBuilder().addFrame(value);
                }
            }
        }
        return value;
    }

    /**
     * Returns true if any tag had unsaved edits.
     */
    @Override
    boolean discardEdits() {
        boolean changed = false;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            TagFile tag = itr.next();
            if (tag.hasUnsavedEdits()) {
                tag.discardEdits();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Refreshes the field's merged value before listeners hear of it. A held invalid edit takes
     * the place of the tags' values; otherwise the merge is recomputed. Open files are told only
     * when the recomputed merge is VALID and notify is set, and their call back here passes false.
     */
    @Override
    void notifyFieldChanged(final TagKeyword field, boolean notify) {
        TagData edit = getEdit(field);
        if (edit != null) {
            fieldEdits.put(field, edit);
        } else {
            edit = computeEdit(field);
            if (edit.getValidity() == TagData.Validity.INVALID) {
                fieldEdits.remove(field);
            } else {
                fieldEdits.put(field, edit);
            }
            if (edit.getValidity() == TagData.Validity.VALID && notify) {
                notifyFiles(new FileListener() {

                    @Override
                    public void onFileChanged(SingleEditSession file) {
                        file.notifyFieldChanged(field, false);
                    }

                });
            }
        }
        // Listeners of this session are notified last, after the cache and open files are updated.
        super.notifyFieldChanged(field, notify);
    }

    @Override
    void notifyKeyChanged(final String key, boolean notify) {
        // update the artwork entry for this key
        boolean allHaveKey = true;
        // Recomputes the key's place: if no tag holds it, it leaves both maps; if every tag does,
        // it becomes shared artwork with the picture from the last tag scanned; otherwise it
        // becomes pending.
        BinaryValue value = null;
        for (Iterator<TagFile> itr = tags.iterator(); itr.hasNext();) {
            TagFile tag = itr.next();
            if (tag.getPictureKeys().contains(key)) {
                value = tag.getPicture(key);
            } else {
                allHaveKey = false;
            }
        }
        if (value == null) {
            artworkByKey.remove(key);
            pendingKeys.remove(key);
        } else {
            if (allHaveKey) {
                artworkByKey.put(key, value);
                pendingKeys.remove(key);
            } else {
                artworkByKey.remove(key);
                pendingKeys.add(key);
            }
        }
        // Open files get false, so they update without calling back into this session.
        if (notify) {
            notifyFiles(new FileListener() {

                @Override
                public void onFileChanged(SingleEditSession file) {
                    file.notifyKeyChanged(key, false);
                }

            });
        }
        super.notifyKeyChanged(key, notify);
    }

    /**
     * A whole-session change rebuilds everything through refresh before files and listeners are
     * told.
     */
    @Override
    void notifyChanged(boolean notify) {
        refresh();
        if (notify) {
            notifyFiles(new FileListener() {

                @Override
                public void onFileChanged(SingleEditSession file) {
                    file.notifyChanged(false);
                }

            });
        }
        super.notifyChanged(notify);
    }

    /**
     * Iterating a copy of openFiles lets a callback open another file without disturbing the loop;
     * references cleared by then are removed afterwards.
     */
    private void notifyFiles(FileListener listener) {
        for (WeakReference<SingleEditSession> ref : new HashSet<WeakReference<SingleEditSession>>(
                openFiles)) {
            SingleEditSession file = ref.get();
            if (file != null) {
                listener.onFileChanged(file);
            }
        }
        for (Iterator<WeakReference<SingleEditSession>> itr = openFiles.iterator(); itr.hasNext();) {
            WeakReference<SingleEditSession> ref = itr.next();
            if (ref.get() == null) {
                itr.remove();
            }
        }
    }

    /**
     * The task receives every tag as its parameters, in record order.
     */
    @Override
    public void execute(AsyncTask<TagFile, ?, ?> task) {
        task.execute(tags.toArray(new TagFile[tags.size()]));
    }

}
