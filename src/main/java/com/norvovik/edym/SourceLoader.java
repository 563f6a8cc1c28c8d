/*
 * Loads browser entries for one media source at a given level path. Each call queries the labels,
 * then the items only if the storage read permission is granted, and records the elapsed time.
 * Without permission, the state has no items and names the missing permission.
 */
package com.norvovik.edym;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import java.util.List;

class SourceLoader extends EntryLoader {

    private final BrowserFragment.BrowserMode source;

    SourceLoader(Context context, BrowserFragment.BrowserMode source,
                 List<Long> path) {
        // The URI is derived from the source and the path, so together they fix what this loader
        // shows.
        super(context, source.uriForLevels(path), path, false);
        this.source = source;
    }

    @Override
    EditState buildData(Uri uri, List<Long> path, EditState previous,
                        int start, int end) {
        long startTime = SystemClock.uptimeMillis();
        ContentResolver resolver = getContext().getContentResolver();
        List<String> label = source.queryLabels(resolver, uri, path);
        boolean permitted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        // Without permission, the item query is skipped and entries stay null.
        List<MediaEntry> entries = permitted ?
                source.queryItems(resolver, path) : null;
        long endTime = SystemClock.uptimeMillis();
        AnalyticsTracker.trackTiming(R.string.analytics_category_browser,
                endTime - startTime, R.string.analytics_timing_view_elements_load,
                source.analyticsLabelRes);
        return new EditState(uri, entries, path, label,
                permitted ? null : Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
