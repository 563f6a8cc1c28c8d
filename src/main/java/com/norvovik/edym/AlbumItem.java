/*
 * Queries the platform media store for albums, either every album on a volume or only one artist's
 * albums, and turns each row into a list entry. Each entry shows title, year and artist, and loads
 * cover art when the row names an art path. loadAlbums is the only way in: it builds each item
 * through fromValues and the private constructor, and bindView later fills a row from the stored
 * fields.
 */
package com.norvovik.edym;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

final class AlbumItem extends MediaEntry {
    private static final String[] ALBUM_COLUMNS = new String[] {
            "_id", "minyear", "album", "artist", "numsongs", "album_art" };

    static List<MediaEntry> loadAlbums(ContentResolver cr, long artistId, String volume) {
        Uri contentUri;
        // A negative artistId selects every album on the volume, sorted by album name. Zero or
        // more lists that artist's albums, sorted by earliest year.
        if (artistId < 0) {
            contentUri = MediaStore.Audio.Albums.getContentUri(volume);
        } else {
            contentUri = MediaStore.Audio.Artists.Albums.getContentUri(volume, artistId);
        }
        String initialSort = artistId < 0 ? "album" : "minyear";
        Cursor cursor = cr.query(contentUri, ALBUM_COLUMNS, null, null, initialSort);
        List<MediaEntry> items = new ArrayList<>();
        // A null cursor from the query yields an empty list rather than an error.
        if (cursor != null) {
            try {
                ContentValues values = new ContentValues();
                for (cursor.moveToFirst(); ! cursor.isAfterLast(); cursor.moveToNext()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    Long id = values.getAsLong("_id");
                    // Rows without an _id are skipped. Each kept item's URI is the queried content
                    // URI with the id appended as a final path segment, so id 42 ends the URI in
                    // 42.
                    if (id != null) {
                        items.add(fromValues(ContentUris.withAppendedId(contentUri, id), values));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    private static AlbumItem fromValues(Uri uri, ContentValues values) {
        String year = values.getAsString("minyear");
        String album = values.getAsString("album");
        String artist = values.getAsString("artist");
        String albumArt = values.getAsString("album_art");
        return new AlbumItem(uri, year, album, artist, albumArt);
    }

    private final String year;

    private final String artist;

    private final String albumArt;

    private AlbumItem(Uri uri, String year, String album, String artist, String albumArt) {
        super(uri, album, R.drawable.ic_list_album, true);
        this.year = year;
        this.artist = artist;
        this.albumArt = albumArt;
    }

    @Override
    public void bindView(ItemViewHolder holder, ThumbnailFragment thumbnails) {
        super.bindView(holder, thumbnails);
        // Cover art is requested only when the row carried an album_art value; without one the row
        // keeps whatever the base bindView set up.
        if (albumArt != null) {
            thumbnails.loadThumbnail(uri, holder, albumArt);
        }
        holder.setLine1(FormatUtils.joinTwo(title, year));
        holder.setLine2(artist);
    }

    @Override
    boolean hasAlbumArt() {
        return albumArt != null;
    }

    @Override
    int getOpenActionRes() {
        return R.string.analytics_action_open_album;
    }
}
