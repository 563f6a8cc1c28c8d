/*
 * Background loader that reads tags for a fixed list of URIs and returns a TrackRecord for each
 * URI whose file type is detected. For each URI it checks write access with canAccess and detects
 * the type from content. It then resolves the encoding, opens the TagFile, looks up a display
 * name, and times the whole step. URIs with no detected type are skipped; IOException or
 * TagException is logged and that URI is skipped, so the result can be shorter than the input
 * while keeping its order.
 */
package com.norvovik.edym;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.norvovik.edym.metadata.FileUtil;
import com.norvovik.edym.metadata.TagException;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.position.TrackRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class UriListLoader extends AsyncTaskLoader<List<TrackRecord>> {

    /**
     * Content authorities that canAccess accepts as writable.
     */
    private static final List<String> MEDIA_AUTHORITIES = Arrays.asList(
            "com.android.providers.media.documents",
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI.getAuthority(),
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getAuthority());
    private static final String LOG_TAG = EditorActivity.TAG + "/" + UriListLoader.class.getSimpleName();

    private final List<Uri> uris;
    private final String encodingOverride;

    /**
     * Before KitKat every URI is reported as not writable. Content URIs pass only for the listed
     * authorities, and file URIs pass only if a test file can be created in the same directory.
     */
    private static boolean canAccess(Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        switch (uri.getScheme()) {
            case "content":
                return MEDIA_AUTHORITIES.contains(uri.getAuthority());
            case "file":
                // Probe whether a new file can be created next to the given one
                final File parent = new File(uri.getPath()).getParentFile();
                final File testFile = FileUtil.randomFile(parent);
                boolean result = false;
                try {
                    if (testFile.createNewFile()) {
                        result = true;
                    }
                } catch (IOException ex) {
                    // no-op
                } finally {
                    // The probe file is deleted in every case; deleting one that was never created
                    // just returns false.
                    testFile.delete();
                }
                return result;
            default:
                // This error is not caught by loadFileInfos, which catches only IOException and
                // TagException.
                throw new AssertionError("Unhandled scheme: " + uri.getScheme());
        }
    }

    UriListLoader(Context context, List<Uri> uris, String encodingOverride) {
        super(context);
        // The copy keeps later changes to the caller's list from affecting the load.
        this.uris = new ArrayList<>(uris);
        this.encodingOverride = encodingOverride;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<TrackRecord> loadInBackground() {
        return loadFileInfos();
    }

    public List<TrackRecord> loadFileInfos() {
        final List<TrackRecord> result = new ArrayList<>();
        final Context context = getContext();
        final ContentResolver resolver = context.getContentResolver();
        for (Uri uri : uris) {
            // Timing starts before the access check, so readTime also covers detection, the tag
            // read and the name query.
            final long start = SystemClock.uptimeMillis();
            try {
                final boolean canAccess = canAccess(uri);
                final FileType fileType = FileType.detect(context, uri);
                if (fileType != null) {
                    // The encoding is resolved again for each URI from the same override.
                    final String encoding = SettingsActivity.resolveEncoding(context, encodingOverride);
                    final TagFile tagFile = fileType.open(context, uri, false, encoding);
                    String filename = null;
                    if ("content".equals(uri.getScheme())) {
                        final Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    filename = cursor.getString(0);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                    if (filename == null) {
                        filename = uri.getLastPathSegment();
                    }
                    final long readTime = SystemClock.uptimeMillis() - start;
                    result.add(new TrackRecord(fileType, filename, uri, tagFile, encoding, canAccess, readTime));
                }
            } catch (IOException | TagException ex) {
                AnalyticsTracker.logError(ex);
            }
        }
        return result;
    }

    public List<Uri> getUris() {
        // Read-only view of the copied list.
        return Collections.unmodifiableList(uris);
    }
}
