/*
 * Loads the bytes and MIME type of a URI on a background thread and caches the first delivered
 * result for the loader's lifetime. onStartLoading either redelivers the cache or forces
 * loadInBackground, which calls readContent. Every result, fresh or cached, passes through
 * setResult before reaching the base delivery. readContent finds the type first and reads bytes
 * only when a type is found, either through the content resolver for local schemes or over
 * HTTP(S). It yields null when a step fails.
 */
package com.norvovik.edym;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Async loader for the content and MIME type of a URI.
 */
class FileContentLoader extends AsyncTaskLoader {
    private static final String TAG = EditorActivity.TAG + "/" +
            FileContentLoader.class.getSimpleName();

    private final Uri uri;
    private LoadedContent cache;

    FileContentLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    public void deliverResult(Object content) {
        setResult((LoadedContent) content);
    }

    @Override
    public Object loadInBackground() {
        return readContent();
    }

    static class LoadedContent {
        final byte[] bytes;
        final String mimeType;

        LoadedContent(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        final int BUFFER_SIZE = 8 * 1024;
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            out.write(buffer, 0, count);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cache is set by the first setResult and cleared only by onReset, so a restart after
        // a load skips the background read.
        if (cache == null) {
            forceLoad();
        } else {
            setResult(cache);
        }
    }

    @Override
    protected void onReset() {
        cache = null;
    }

    public void setResult(LoadedContent data) {
        // Only the first delivered value is stored; later deliveries reach listeners but do not
        // replace it. A null first result leaves the cache empty, so the next start loads again.
        if (cache == null) {
            cache = data;
        }
        super.deliverResult(data);
    }

    public LoadedContent readContent() {
        final ContentResolver resolver = getContext().getContentResolver();
        String mimeType = null;
        // The provider's mime_type column is tried first. The file extension is used only when the
        // query gives no cursor, no row or a null value, e.g. a last segment of song.mp3 is looked
        // up by the extension mp3.
        Cursor cursor = resolver.query(uri,
                new String[]{"mime_type"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mimeType = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (mimeType == null) {
            final String extension = MimeTypeMap
                    .getFileExtensionFromUrl(uri.getLastPathSegment());
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
        }
        LoadedContent result = null;
        // Without a type no bytes are read at all and null is returned.
        if (mimeType != null) {
            try {
                final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                switch (uri.getScheme()) {
                    case "file":
                    case "content":
                    case "android.resource":
                        final InputStream stream = resolver.openInputStream(uri);
                        if (stream != null) {
                            try {
                                copyStream(stream, outputStream);
                            } finally {
                                stream.close();
                            }
                        } else {
                            return result;
                        }
                        break;
                    case "http":
                    case "https": {
                        final HttpURLConnection conn = (HttpURLConnection) new URL(
                                uri.toString()).openConnection();
                        try {
                            final InputStream inputStream = conn.getInputStream();
                            try {
                                copyStream(inputStream, outputStream);
                            } finally {
                                inputStream.close();
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                    break;
                    default:
                        return result;
                }
                result = new LoadedContent(outputStream.toByteArray(), mimeType);
            } catch (IOException e) {
                AnalyticsTracker.logError(e);
                // Fall through and return null.
            }
        }
        return result;
    }

}
