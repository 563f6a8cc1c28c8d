/*
 * Loads the contents of a local directory for the file browser. On a first load, a new URI, or
 * after a missing permission, it lists the directory through a filter that keeps subdirectories
 * and files with a known media extension. It then builds the entries, sorts them and records the
 * load time. Otherwise it reuses the previous state and only fills in file items in the visible
 * range that are not yet loaded. Without the storage read permission, a fresh load returns a state
 * naming that permission, and a refresh returns the previous state unchanged.
 */
package com.norvovik.edym;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

class FileBrowserLoader extends EntryLoader {

    private static final String LOG_TAG = "FileBrowser/" +
            FileBrowserLoader.class.getSimpleName();

    /**
     * Accepts every directory so folders can be browsed, and a regular file only if its extension
     * is in the union of all FileType extension sets; anything else, such as a path that no longer
     * exists, is rejected.
     */
    private static final FileFilter documentFilter = new FileFilter() {
        final Collection<String> extensions = new HashSet<>();

        {
            for (FileType type : FileType.values()) {
                extensions.addAll(type.extensions);
            }
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                return true;
            } else if (pathname.isFile()) {
                String path = pathname.getName();
                // The match is on the text from the last dot onward and is case-sensitive:
                // song.mp3 gives .mp3, a.tar.gz gives .gz, and a name without a dot is rejected.
                int index = path.lastIndexOf('.');
                return index >= 0 && extensions.contains(path.substring(index));
            } else {
                return false;
            }
        }
    };

    FileBrowserLoader(Context context, Uri uri) {
        super(context, uri, true);
    }

    @Override
    EditState buildData(Uri uri, List<Long> path, EditState previous,
                        int firstVisible, int lastVisible) {
        boolean permitted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        EditState state;
        // A full reload is needed when there is nothing to reuse, when the earlier attempt lacked
        // permission, or when the directory changed.
        if (previous == null || previous.getMissingPermission() != null ||
                !previous.getUri().equals(uri)) {
            long startTime = SystemClock.uptimeMillis();
            List<String> label =
                    BrowserFragment.BrowserMode.FILES.queryLabels(null,
                            uri, path);
            if (!permitted) {
                state = new EditState(uri, null, path, label,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                File directory = new File(uri.getPath());
                // listFiles returns null if the path is not a directory or cannot be read; that
                // case falls through to a state with no items and no missing permission.
                File[] files = directory.listFiles(documentFilter);
                if (files != null) {
                    List<MediaEntry> items = new ArrayList<>(files.length);
                    // An interrupt ends the loop early, leaving a partial list that is still
                    // sorted and returned.
                    for (int i = 0; i < files.length &&
                            !Thread.currentThread().isInterrupted();
                         i++) {
                        File file = files[i];
                        MediaEntry entry;
                        if (file.isDirectory()) {
                            entry = new MediaEntry(Uri.fromFile(file),
                                    file.getName(), R.drawable.ic_list_folder,
                                    true, true);
                        } else {
                            // The visible flag is true only for indexes in
                            // firstVisible..lastVisible, for example 10..20; the refresh branch
                            // later calls fromFile with true for visible items that report they
                            // are not loaded.
                            boolean visible = i >= firstVisible && i <= lastVisible;
                            entry = FileItem.fromFile(getContext(), file,
                                    visible);
                        }
                        // fromFile may return null, and such files are left out of the list.
                        if (entry != null) {
                            items.add(entry);
                        }
                    }
                    // Containers (directories) come first, then all are ordered by lowercase
                    // name.
                    Collections.sort(items, new Comparator<MediaEntry>() {
                        @Override
                        public int compare(MediaEntry o1, MediaEntry o2) {
                            return compareEntries(o1, o2);
                        }

                        // Two containers or two plain entries fall through to a comparison of
                        // their last path segments, lowercased in the default locale.
                        public int compareEntries(MediaEntry o1, MediaEntry o2) {
                            if (o1.isContainer && !o2.isContainer) {
                                return -1;
                            } else if (!o1.isContainer && o2.isContainer) {
                                return 1;
                            }
                            String lastSegment1 = o1.uri.getLastPathSegment().
                                    toLowerCase(Locale.getDefault());
                            String lastSegment2 = o2.uri.getLastPathSegment().
                                    toLowerCase(Locale.getDefault());
                            return lastSegment1.compareTo(lastSegment2);
                        }
                    });
                    long endTime = SystemClock.uptimeMillis();
                    AnalyticsTracker.trackTiming(R.string.analytics_category_browser,
                            endTime - startTime, R.string.analytics_timing_view_elements_load,
                            BrowserFragment.BrowserMode.FILES.analyticsLabelRes);
                    state = new EditState(uri, items, path, label, null);
                } else {
                    state = new EditState(uri, null, path, label, null);
                }
            }
        } else {
            if (!permitted) {
                state = previous;
            } else {
                List<MediaEntry> items = previous.getItems();
                state = previous;
                // Walks only the visible positions of the previous items and stops at the first
                // index outside the list or on interrupt. Each FileItem that is not loaded is
                // replaced with a fully loaded copy. The result of replaceItem becomes the state
                // for the next step, so the replacements accumulate.
                for (int i = firstVisible; i <= lastVisible && items != null;
                     i++) {
                    if (i < 0 || i >= items.size() ||
                            Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    MediaEntry item = items.get(i);
                    if (item instanceof FileItem) {
                        FileItem fileItem = (FileItem)item;
                        File file = fileItem.getFile();
                        FileItem replacement = fileItem.isLoaded() ?
                                null : FileItem.fromFile(getContext(), file, true);
                        if (replacement != null) {
                            state = state.replaceItem(i, replacement);
                        }
                    }
                }
            }
        }
        return state;
    }
}
