/*
 * Runs a subclass's buildData on a background thread for the current source (a URI plus level IDs)
 * and visible range, and caches the last delivered result. setSource and setPaging change those
 * inputs under the object's lock and mark the content changed, which makes a started loader
 * reload. loadData copies the inputs under the same lock, so one build sees a consistent set. The
 * previous result is passed to buildData.
 */
package com.norvovik.edym;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the entries for a URI and a list of level IDs, optionally one page at a time.
 */
abstract class EntryLoader extends AsyncTaskLoader<EditState> {
    private Uri uri;
    private List<Long> levelIds = Collections.emptyList();

    private int firstVisible;
    private int lastVisible;

    private final boolean notifyChanges;

    /**
     * Last delivered result; it is redelivered on restart and passed to buildData as previousData.
     */
    private volatile EditState data;

    EntryLoader(Context context, Uri uri, boolean notifyChanges) {
        super(context);
        this.notifyChanges = notifyChanges;
        // this.uri is still null here, so the comparison in setSource fails and the source is
        // always stored.
        setSource(uri, Collections.<Long>emptyList());
    }

    EntryLoader(Context context, Uri uri, List<Long> levelIds, boolean notifyChanges) {
        super(context);
        this.notifyChanges = notifyChanges;
        setSource(uri, levelIds);
    }

    @Override
    public void deliverResult(EditState data) {
        deliverData(data);
    }

    @Override
    public EditState loadInBackground() {
        return loadData();
    }

    public void deliverData(EditState data) {
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered unless the content changed since; takeContentChanged also
        // clears that flag.
        if (data != null && !takeContentChanged()) {
            deliverData(data);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next start load afresh.
        data = null;
    }

    public final EditState loadData() {

        final Uri uri;
        final List<Long> levelIds;
        final int lastVisible;
        final int firstVisible;

        synchronized (this) {
            uri = this.uri;
            levelIds = this.levelIds;
            lastVisible = this.lastVisible;
            firstVisible = this.firstVisible;
        }

        return buildData(uri, levelIds, data, firstVisible, lastVisible);
    }

    abstract EditState buildData(Uri uri, List<Long> levelIds, EditState previousData,
                                 int firstVisible, int lastVisible);

    /**
     * Sets the page to load. Triggers a reload if changes are notified.
     */
    public final void setPaging(int firstVisible, int lastVisible) {
        synchronized (this) {
            // An unchanged range returns early. A new range triggers a reload only when
            // notifyChanges is set; otherwise it is simply used by the next load.
            if (this.firstVisible != firstVisible || this.lastVisible != lastVisible) {
                this.firstVisible = firstVisible;
                this.lastVisible = lastVisible;
            } else {
                return;
            }
        }

        if (notifyChanges) {
            onContentChanged();
        }
    }

    /**
     * uri must not be null, since uri.equals is called on it.
     */
    public final synchronized void setSource(Uri uri, List<Long> levelIds) {
        synchronized (this) {
            List<Long> levels = Collections.unmodifiableList(new ArrayList<Long>(levelIds));
            // An equal URI and an equal level list cause no reload. The list is copied, so later
            // changes by the caller have no effect.
            if (!uri.equals(this.uri) || !this.levelIds.equals(levels)) {
                this.uri = uri;
                this.levelIds = Collections.unmodifiableList(new ArrayList<Long>(levelIds));
                // paging is reset for the new source
                this.firstVisible = -1;
                this.lastVisible = -1;
            } else {
                return;
            }
        }

        onContentChanged();
    }
}
