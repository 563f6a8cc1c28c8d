/*
 * Queries the media store for audio tracks, either one album's or the whole volume's, and turns
 * each row into an entry that shows title, duration, album, year and artist and loads album art as
 * a thumbnail. queryTracks runs the track query, then a second query on the albums table that maps
 * album IDs to art paths, and builds one entry per row through fromCursor. Rows whose file name
 * has no known file type are left out.
 */
package com.norvovik.edym;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Represents a media file. */
final class TrackEntry extends MediaEntry {
    /**
     * Columns read from each track row; values are later read by column name through
     * ContentValues, not by position.
     */
    private static final String[] PROJECTION = new String[] {
            AudioColumns._ID,
            MediaStore.MediaColumns.DATA,
            AudioColumns.TRACK,
            AudioColumns.TITLE,
            AudioColumns.DURATION,
            AudioColumns.YEAR,
            AudioColumns.ALBUM,
            AudioColumns.ARTIST,
            AudioColumns.ALBUM_ID
    };

    static List<MediaEntry> queryTracks(ContentResolver contentResolver, long albumId, String volumeName) {
        Uri tracksUri = MediaStore.Audio.Media.getContentUri(volumeName);
        // A negative albumId selects every track of the volume, ordered by title; otherwise only
        // that album's tracks are selected, ordered by track number.
        String selection = (albumId < 0) ? null : AudioColumns.ALBUM_ID + "=?";
        String[] selectionArgs = null;
        if (albumId >= 0) {
            selectionArgs = new String[] { String.valueOf(albumId) };
        }

        String orderBy = (albumId < 0) ? AudioColumns.TITLE : AudioColumns.TRACK;

        Cursor cursor = contentResolver.query(tracksUri, PROJECTION, selection, selectionArgs, orderBy);
        try {
            // A null cursor gives an empty list; the finally block checks for null before closing.
            if (cursor == null) {
                return Collections.emptyList();
            }

            Cursor artCursor = null;
            // For one album, the art query names that single ID directly.
            if (albumId >= 0) {
                artCursor = contentResolver.query(
                        MediaStore.Audio.Albums.getContentUri(volumeName),
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + "=" + albumId,
                        null,
                        null);

            } else {
                // Otherwise, the distinct album IDs of all tracks are collected: rows with albums
                // 3, 3 and 7 give an IN list of 3 and 7, in no fixed order. This pass leaves the
                // cursor after its last row, and the loop below moves back to the first row.
                int colIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
                Collection<String> albumIds = new HashSet<String>();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    albumIds.add(String.valueOf(cursor.getLong(colIndex)));
                }

                String idList = TextUtils.join(",", albumIds);
                artCursor = contentResolver.query(
                        MediaStore.Audio.Albums.getContentUri(volumeName),
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + " IN (" + idList + ")",
                        null,
                        null);
            }

            android.support.v4.util.LongSparseArray<String> albumArt = new android.support.v4.util.LongSparseArray<String>();
            if (artCursor != null) {
                try {
                    for (artCursor.moveToFirst(); !artCursor.isAfterLast(); artCursor.moveToNext()) {
                        // Columns 0 and 1 follow the two-column projection: the album ID, then its
                        // art path, which may be null.
                        albumArt.put(artCursor.getLong(0), artCursor.getString(1));
                    }

                } finally {
                    artCursor.close();
                }
            }

            List<MediaEntry> tracks = new ArrayList<MediaEntry>();
            ContentValues values = new ContentValues();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Every projected column is written on each row, so the single ContentValues is
                // reused without stale values.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                Long id = values.getAsLong(BaseColumns._ID);
                // Rows without an ID are skipped.
                if (id != null) {
                    Uri uri = ContentUris.withAppendedId(tracksUri, id);
                    // Track numbers are shown only inside an album view. The art path, possibly
                    // null, is passed on and stored in artFile.
                    TrackEntry track = fromCursor(uri, values, albumId >= 0, albumArt.get(values.getAsLong(AudioColumns.ALBUM_ID)));
                    // fromCursor returns null for unrecognised file types, and those rows are
                    // dropped.
                    if (track != null) {
                        tracks.add(track);
                    }
                }
            }

            return tracks;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private static TrackEntry fromCursor(Uri uri, ContentValues values, boolean showTrackNumbers,
            String artFile) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        String fileName = new File(path).getName();
        // The type comes from the file name taken from the DATA path; an unknown type yields null.
        FileType fileType = FileType.fromFileName(fileName);
        if (fileType == null) {
            return null;
        }

        // Outside an album view the number is always -1; inside one, a missing or zero TRACK value
        // also becomes -1.
        int trackNumber = showTrackNumbers ? parseTrack(values.getAsInteger(AudioColumns.TRACK)) : -1;
        String duration = FormatUtils.formatMillisText(values.getAsString(AudioColumns.DURATION));
        String year = values.getAsString(AudioColumns.YEAR);
        String title = values.getAsString(AudioColumns.TITLE);
        String album = values.getAsString(AudioColumns.ALBUM);
        String artist = values.getAsString(AudioColumns.ARTIST);

        return new TrackEntry(uri, title, fileType, trackNumber, duration, year, album, artist, artFile);
    }

    private final FileType fileType;
    private final int trackNumber;
    private final String year;
    private final String album;
    private final String artist;
    private final String duration;
    private final String artFile;

    private TrackEntry(Uri uri, String title, FileType fileType,
                       int trackNumber, String duration, String year, String album,
                       String artist, String artFile) {
        // The icon comes from the file type, and a track is never a container.
        super(uri, title, fileType.iconRes, false);
        this.fileType = fileType;
        this.trackNumber = trackNumber;
        this.year = year;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.artFile = artFile;
    }

    @Override
    public void bindView(ItemViewHolder holder, ThumbnailFragment thumbnails) {
        super.bindView(holder, thumbnails);
        // Art is requested only when a path exists and the holder has an icon view; it is keyed by
        // the track's URI and badged with its file type.
        if (artFile != null && holder.hasIcon()) {
            thumbnails.loadThumbnail(uri, holder, artFile, fileType);
        }
        holder.setLine1(FormatUtils.withNumberPrefix(title, trackNumber));
        holder.setLine1Side(duration);
        if (holder.hasLine3()) {
            holder.setLine2(FormatUtils.joinTwo(album, year));
            holder.setLine3(artist);
        } else {
            holder.setLine2(FormatUtils.joinWithDetail(artist, album, year));
        }
    }

    @Override
    boolean hasAlbumArt() {
        return artFile != null;
    }

    @Override
    int getOpenActionRes() {
        return R.string.analytics_action_open_tracks;
    }

    @Override
    public FileType getFileType() {
        return fileType;
    }
}
