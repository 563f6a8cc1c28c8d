/*
 * Holds the editing logic shared by sessions over one or more tag files. Subclasses reach the tags
 * through the abstract hooks, while this class decides how an edit is written, holds edits that
 * can't be written, and notifies listeners. setEdit, setArtwork, removeArtwork, setArtworkDetails
 * and clearEdits each call a hook first and then a notify method, which subclasses override to
 * refresh their cached view before dispatch reaches the weakly held listeners.
 */
package com.norvovik.edym.position;

import android.net.Uri;
import android.os.AsyncTask;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.id3.AttachedPictureFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models an edit session for either a {@link SingleEditSession} or a {@link MultiEditSession}.
 *
 */
public abstract class EditSession {

    /**
     * Outcome of writing a field: UPDATED when values were written or the field cleared,
     * NOT_UPDATED when the tag already held the result, ERROR when the tag refused the values.
     */
    public enum ApplyResult {
        UPDATED,
        NOT_UPDATED,
        ERROR
    }

    private interface Notifier {

        void notifyListener(Listener listener);

    }

    /**
     * Fields parsed as numbered positions rather than as plain value lists.
     */
    private static final Set<TagKeyword> numberedFields = EnumSet.of(
            TagKeyword.TRACK_NUMBER, TagKeyword.DISC_NUMBER);

    /**
     * Puts stored values and edits in the same form for comparison: track and disc numbers go
     * through IntPosition.parse, every other field through FixedTagData.of, which drops null and
     * empty strings.
     */
    public static TagData valueFor(TagKeyword field, List<String> values) {
        return numberedFields.contains(field)
                ? IntPosition.parse(values) : FixedTagData.of(values);
    }

    /**
     * Writes one edit to one tag. A null edit clears the field and always counts as UPDATED.
     * Otherwise the edit is unmerged against what the tag stores; for a FixedTagData placeholder
     * that yields the stored value, so a placeholder against stored [Rock] gives [Rock], equal to
     * stored, and NOT_UPDATED with nothing written.
     */
    static ApplyResult applyEdit(TagFile tag, TagKeyword field, TagData edit) {
        if (edit == null) {
            tag.clearKeyword(field);
        } else {
            TagData stored = valueFor(field, tag.getValues(field));
            TagData clean = edit.unmerge(stored);
            // A null result means unmerge found no valid values to write; like an unchanged
            // result, it leaves the tag alone.
            if (clean == null || clean.equals(stored)) {
                return ApplyResult.NOT_UPDATED;
            }
            List<String> values = clean.getValues();
            assert values != null;
            // Values are written only after acceptsValues accepts them; a rejection is reported as
            // ERROR and leaves the tag untouched.
            if (tag.acceptsValues(field, values)) {
                tag.setValues(field, values);
            } else {
                return ApplyResult.ERROR;
            }
        }
        return ApplyResult.UPDATED;
    }

    /**
     * Edits whose validity is INVALID, held here instead of being written so getEdit can hand them
     * back; valid and null edits never stay in this map.
     */
    private final Map<TagKeyword, TagData> edits =
            new EnumMap<TagKeyword, TagData>(TagKeyword.class);

    /**
     * Listeners are held weakly, so registering does not keep them alive; dispatch drops
     * references whose listener has been collected.
     */
    private final Collection<WeakReference<Listener>> listeners =
            new ArrayList<WeakReference<Listener>>();

    public interface Listener {

        void onFieldChanged(EditSession session, TagKeyword field);

        void onKeyChanged(EditSession session, String key);

        void onChanged(EditSession session);

    }

    public abstract List<Uri> getUris();

    public abstract boolean isUntagged();

    public abstract boolean hasUnsavedEdits();

    public abstract boolean isReadOnly();

    public abstract boolean isComplete();

    public abstract String getEncoding();

    public abstract Set<TagKeyword> getFields();

    public abstract Map<TagKeyword, TagData> getEdits();

    public abstract Map<String, BinaryValue> getArtwork();

    abstract ApplyResult applyEditTo(TagKeyword field, TagData edit);

    public abstract boolean canStore(String mimeType);

    abstract BinaryValue importArtwork(byte[] data, String mimeType);

    /**
     * Replaces the picture frame stored under the key with one of the given type.
     *
     * @return the new picture frame, or null if no frame was replaced
     */
    abstract BinaryValue applyArtworkDetails(String key, AttachedPictureFrame.PictureType type,
            String description);

    abstract void removeKey(String key);

    abstract boolean discardEdits();

    public abstract void execute(AsyncTask<TagFile, ?, ?> task);

    /**
     * Pictures can be added while every file can be written.
     */
    public boolean canAddItems() {
        return !isReadOnly();
    }

    /**
     * An INVALID edit, such as FixedTagData built only from empty strings, is held in edits while
     * the field is cleared in the tags, and NOT_UPDATED is returned. Any other edit, null
     * included, drops a held edit and is written through applyEditTo. Listeners hear of the field
     * when the held edit changed or the tags were updated.
     */
    public ApplyResult setEdit(TagKeyword field, TagData edit) {
        boolean invalidEdit = edit != null && edit.getValidity() == TagData.Validity.INVALID;
        boolean changed;
        if (invalidEdit) {
            TagData previous = edits.put(field, edit);
            changed = !edit.equals(previous);
        } else {
            TagData previous = edits.remove(field);
            changed = previous != null;
        }
        ApplyResult result;
        if (invalidEdit) {
            applyEditTo(field, null);
            result = ApplyResult.NOT_UPDATED;
        } else {
            result = applyEditTo(field, edit);
            // Dropping a previously held edit already counts as a change, even when the write
            // itself does nothing.
            changed |= (result == ApplyResult.UPDATED);
        }
        if (changed) {
            notifyFieldChanged(field, true);
        }
        return result;
    }

    TagData getEdit(TagKeyword field) {
        return edits.get(field);
    }

    /**
     * Listeners are told about the key of the returned value, which the tag makes for the picture.
     */
    public BinaryValue setArtwork(byte[] data, String mimeType) {
        BinaryValue value = importArtwork(data, mimeType);
        if (value != null) {
            notifyKeyChanged(value.getKey(), true);
        }
        return value;
    }

    public void removeArtwork(String key) {
        removeKey(key);
        notifyKeyChanged(key, true);
    }

    public BinaryValue setArtworkDetails(String key, AttachedPictureFrame.PictureType type,
            String description) {
        BinaryValue value = applyArtworkDetails(key, type, description);
        if (value != null) {
            // The picture leaves its old key, which the new type or description changes.
            notifyKeyChanged(key, true);
            notifyKeyChanged(value.getKey(), true);
        }
        return value;
    }

    /**
     * Discards the tags' unsaved edits first, then the held invalid edits; listeners get one
     * onChanged only if either existed.
     */
    public void clearEdits() {
        boolean changed = discardEdits();
        changed |= !edits.isEmpty();
        edits.clear();
        if (changed) {
            notifyChanged(true);
        }
    }

    /**
     * The same listener may be added more than once and then receives each notification once per
     * registration.
     */
    public void addListener(Listener listener) {
        listeners.add(new WeakReference<Listener>(listener));
    }

    /**
     * Matches by identity and removes only the first registration of the listener; a listener not
     * found is ignored.
     */
    public void removeListener(Listener listener) {
        WeakReference<Listener> ref = null;
        Iterator<WeakReference<Listener>> iterator = listeners.iterator();
        while (iterator.hasNext() && ref == null) {
            ref = iterator.next();
            if (ref.get() != listener) {
                ref = null;
            }
        }
        if (ref != null) {
            listeners.remove(ref);
        }
    }

    void notifyFieldChanged(final TagKeyword field, boolean notify) {
        dispatch(new Notifier() {

            @Override
            public void notifyListener(Listener listener) {
                listener.onFieldChanged(EditSession.this, field);
            }

        });
    }

    void notifyKeyChanged(final String key, boolean notify) {
        dispatch(new Notifier() {

            @Override
            public void notifyListener(Listener listener) {
                listener.onKeyChanged(EditSession.this, key);
            }

        });
    }

    void notifyChanged(boolean notify) {
        dispatch(new Notifier() {

            @Override
            public void notifyListener(Listener listener) {
                listener.onChanged(EditSession.this);
            }

        });
    }

    /**
     * Cleared references are removed through the iterator in the same pass that calls the live
     * listeners.
     */
    private void dispatch(Notifier notifier) {
        Iterator<WeakReference<Listener>> itr = listeners.iterator();
        while (itr.hasNext()) {
            WeakReference<Listener> ref = itr.next();
            Listener listener = ref.get();
            if (listener == null) {
                itr.remove();
            } else {
                notifier.notifyListener(listener);
            }
        }
    }

}
