/*
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks, on the
 * test classpath only: holds the artists, albums and audio rows a test adds, and answers the
 * app's queries on them with the selections the app uses. BrowserTestSupport.media() registers it
 * with Robolectric.setupContentProvider before the launcher activity starts.
 */
package com.norvovik.edym;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in: the MediaStore's artists, albums and audio rows. */
public class MediaProvider extends ContentProvider {
    private static final Pattern SELECTION =
            Pattern.compile("(\\w+)\\s*(?:=|IN)\\s*\\(?([^)]*)\\)?");
    final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    MediaProvider artist(long id, String name, int albums, int tracks) {
        return add("artists", "_id", id, "artist", name, "number_of_albums", albums,
                "number_of_tracks", tracks);
    }

    MediaProvider album(long id, long artistId, String name, String artist, String year,
                        String art) {
        return add("albums", "_id", id, "artist_id", artistId, "album", name, "artist", artist,
                "minyear", year, "numsongs", 1, "album_art", art);
    }

    MediaProvider track(long id, long albumId, String data, int track, String title,
                        int millis, String year, String album, String artist) {
        return add("media", "_id", id, "album_id", albumId, "_data", data, "track", track,
                "title", title, "duration", millis, "year", year, "album", album,
                "artist", artist);
    }

    private MediaProvider add(String table, Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        if (!tables.containsKey(table)) {
            tables.put(table, new ArrayList<Map<String, Object>>());
        }
        tables.get(table).add(row);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        // external/audio/TABLE, or external/audio/artists/ID/albums
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Only the third path segment names a table; any longer path is read as artists/ID/albums
        // and filters albums by artist_id, unlike the real provider's full URI matching.
        String table = path.size() > 3 ? "albums" : path.get(2);
        for (Map<String, Object> row : tables.containsKey(table)
                ? tables.get(table) : new ArrayList<Map<String, Object>>()) {
            if ((path.size() <= 3 || path.get(3).equals(String.valueOf(row.get("artist_id"))))
                    && matches(row, selection, args)) {
                rows.add(row);
            }
        }
        if (sortOrder != null) {
            final String key = sortOrder;
            // The whole sort order is one column name compared as text, so 10 sorts before 9 and
            // ASC or DESC are not honoured, unlike SQL.
            rows.sort((a, b) -> String.valueOf(a.get(key)).compareTo(String.valueOf(b.get(key))));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        Matcher m = SELECTION.matcher(selection);
        if (!m.matches()) {
            // Only one column = value or column IN (...) clause is understood, each ? meaning
            // args[0]; the real provider runs any SQL selection.
            throw new AssertionError("Unexpected selection " + selection);
        }
        List<String> values = new ArrayList<>();
        for (String value : m.group(2).split(",")) {
            values.add(value.trim().equals("?") ? args[0] : value.trim());
        }
        return values.contains(String.valueOf(row.get(m.group(1))));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
