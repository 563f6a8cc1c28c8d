/*
 * Background loader that turns added BinaryValue items into Thumbnails, with both kept by the
 * item's key. The added map holds every requested item and the loaded map holds thumbnails already
 * delivered. Each load builds thumbnails only for keys that are added but not yet loaded, and
 * deliverItems merges those into the loaded map and delivers the whole list. addItem, removeItem
 * and replaceItem change the maps under the loader's lock, then call onContentChanged so another
 * load runs.
 */
package com.norvovik.edym;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.position.Thumbnail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class ItemListLoader extends AsyncTaskLoader<List<Thumbnail>> {

    private final Map<String, BinaryValue> added = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so the delivered list follows the order in which keys first loaded.
     */
    private final Map<String, Thumbnail> loaded = new LinkedHashMap<>();

    ItemListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Thumbnail> loadInBackground() {
        return buildResults();
    }

    @Override
    public void deliverResult(List<Thumbnail> data) {
        // Routing through deliverItems merges each batch into the loaded map instead of replacing
        // earlier results.
        deliverItems(data);
    }

    public void deliverItems(List<Thumbnail> items) {
        final List<Thumbnail> buffer;
        synchronized (this) {
            for (Thumbnail item : items) {
                loaded.put(item.getKey(), item);
            }
            // The list is copied inside the lock, so the delivery outside it sees a fixed
            // snapshot.
            buffer = new ArrayList<>(loaded.values());
        }
        super.deliverResult(buffer);
    }

    public List<Thumbnail> buildResults() {
        final Collection<BinaryValue> buffer = new LinkedHashSet<>();
        synchronized (this) {
            // Collect added entries that have not been loaded yet
            final Collection<String> pendingKeys = new LinkedHashSet<>(added.keySet());
            // With A, B and C added and only B loaded, the pending keys are A and C, in that
            // order.
            pendingKeys.removeAll(loaded.keySet());
            for (String pendingKey : pendingKeys) {
                buffer.add(added.get(pendingKey));
            }
        }
        final List<Thumbnail> result = new ArrayList<>(buffer.size());
        // Thumbnail.create runs outside the lock, so edits from other threads are not blocked
        // while thumbnails are built.
        for (BinaryValue value : buffer) {
            result.add(Thumbnail.create(getContext(), value));
        }
        return result;
    }

    void addItem(BinaryValue item) {
        synchronized (this) {
            added.put(item.getKey(), item);
        }
        onContentChanged();
    }

    void removeItem(String key) {
        boolean remove;
        synchronized (this) {
            remove = added.remove(key) != null;
            loaded.remove(key);
        }
        // A new load is requested only if the key was in the added map.
        if (remove) {
            onContentChanged();
        }
    }

    void replaceItem(String key, BinaryValue replacementItem) {
        synchronized (this) {
            added.remove(key);
            loaded.remove(key);
            // The replacement goes in under its own key, which may differ from the removed one.
            added.put(replacementItem.getKey(), replacementItem);
        }
        onContentChanged();
    }
}
