/*
 * Bundles a URI, a list of media entries that may be null, parallel id and name lists, and a
 * missing-permission string. Getters hand out read-only views of these, and replaceItem returns a
 * new state after setting one entry.
 */
package com.norvovik.edym;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class EditState {

    private final Uri uri;
    private final List<MediaEntry> items;
    private final List<Long> ids;
    private final List<String> names;

    private final String missingPermission;

    EditState(Uri uri, List<MediaEntry> items,
              List<Long> ids, List<String> names, String missingPermission) {
        this.uri = uri;
        this.items = items;
        // ids and names are copied, so later changes to the caller's lists do not show here; items
        // is kept as passed.
        this.ids = new ArrayList<>(ids);
        this.names = new ArrayList<>(names);
        this.missingPermission = missingPermission;
    }

    public Uri getUri() {
        return uri;
    }

    public List<MediaEntry> getItems() {
        // A null items list stays null here rather than becoming an empty view, and itemCount
        // reports 0 in that case.
        return items == null ? null : Collections.unmodifiableList(items);
    }

    public EditState replaceItem(int index, MediaEntry entry) {
        if (items == null) {
            throw new IllegalStateException("The elements are absent");
        }

        final EditState result = new EditState(uri, items, ids, names, missingPermission);
        assert result.items != null;
        result.items.set(index, entry);
        return result;
    }

    public int itemCount() {
        return items == null ? 0 : items.size();
    }

    public Collection<Long> getIds() {
        return Collections.unmodifiableList(ids);
    }

    public List<String> getNames() {
        return Collections.unmodifiableList(names);
    }

    public String getMissingPermission() {
        return missingPermission;
    }

}
