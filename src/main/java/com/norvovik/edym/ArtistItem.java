/*
 * Builds one browser entry per artist in a MediaStore volume, each carrying the art paths of that
 * artist's albums so the entry can show album art as its thumbnail. loadArtists walks the artist
 * cursor and copies each row into ContentValues. It then runs a second query for that artist's
 * albums to collect their art paths, and hands both to fromValues, which reads the name and counts
 * and calls the private constructor. bindView later passes the entry's URI and art paths to the
 * thumbnail fragment and builds the second text line from the two counts.
 */
package com.norvovik.edym;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

final class ArtistItem extends MediaEntry {

    private final int albumCount;
    private final int trackCount;
    /**
     * Art paths of the artist's albums in album-cursor order, with one slot per album row; the
     * array is empty when the album query returned no cursor.
     */
    private final String[] albumArts;

    private static final String[] ARTIST_COLUMNS = {
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

    private static final String[] ALBUM_COLUMNS = {
            MediaStore.Audio.Albums.ALBUM_ART};

    private ArtistItem(Uri uri, String artistName, int albumCount, int trackCount, String ...albumArts) {
        super(uri, artistName, R.drawable.ic_list_artist, true);
        this.albumCount = albumCount;
        this.trackCount = trackCount;
        this.albumArts = albumArts;
    }

    /**
     * The counts go through parseTrack before storage; bindView shows a count only when the stored
     * value is zero or more.
     */
    private static ArtistItem fromValues(Uri uri, ContentValues values, String ...albumArts) {
        final String artistName = values.getAsString(MediaStore.Audio.Artists.ARTIST);
        final int albumCount = parseTrack(values.getAsInteger(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
        final int trackCount = parseTrack(values.getAsInteger(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
        return new ArtistItem(uri, artistName, albumCount, trackCount, albumArts);
    }

    static List<MediaEntry> loadArtists(ContentResolver resolver, String volumeName) {
        final Uri artistRoot = MediaStore.Audio.Artists.getContentUri(volumeName);
        // Rows are sorted by artist name, so the returned list follows that order; a null cursor
        // yields an empty list.
        final Cursor cursor = resolver.query(artistRoot, ARTIST_COLUMNS, null, null, MediaStore.Audio.Artists.ARTIST);

        final List<MediaEntry> result = new ArrayList<>();
        if (cursor != null) {
            try {
                // One ContentValues is reused for every row; with a fixed projection each row
                // overwrites the same keys, and fromValues reads them out before the next row.
                final ContentValues artist = new ContentValues();
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, artist);
                    final Long artistId = artist.getAsLong(MediaStore.Audio.Artists._ID);
                    // A row without an id is skipped, since both the item URI and the album URI
                    // are built from it.
                    if (artistId != null) {
                        final Uri uri = ContentUris.withAppendedId(artistRoot, artistId);
                        final Uri albumRoot = MediaStore.Audio.Artists.Albums.getContentUri(volumeName, artistId);
                        final Cursor subCursor = resolver.query(albumRoot, ALBUM_COLUMNS, null, null, null);
                        // The array is sized from the album count before reading, so the loop
                        // fills exactly that many slots; 3 album rows give 3 slots.
                        final String[] albumArts = new String[subCursor == null ? 0 : subCursor.getCount()];
                        if (subCursor != null) {
                            try {
                                subCursor.moveToFirst();
                                int i = 0;
                                while (!subCursor.isAfterLast()) {
                                    albumArts[i] = subCursor.getString(0);
                                    i++;
                                    subCursor.moveToNext();
                                }
                            } finally {
                                subCursor.close();
                            }
                        }
                        result.add(fromValues(uri, artist, albumArts));
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void bindView(ItemViewHolder holder, ThumbnailFragment thumbnailFragment) {
        super.bindView(holder, thumbnailFragment);
        thumbnailFragment.loadThumbnail(uri, holder, albumArts);
        final Resources res = holder.itemView.getContext().getResources();
        final StringBuilder line2 = new StringBuilder();
        // With both counts valid the line is the album text, then ", ", then the track text; with
        // only the track count valid no leading comma is added.
        if (albumCount >= 0) {
            line2.append(res.getQuantityString(R.plurals.list_item_album_count, albumCount, albumCount));
        }
        if (trackCount >= 0) {
            if (line2.length() > 0) {
                line2.append(", ");
            }
            line2.append(res.getQuantityString(R.plurals.list_item_track_count, trackCount, trackCount));
        }
        holder.setLine2(line2.toString());
    }

    @Override
    boolean hasAlbumArt() {
        // An album without art leaves a null entry, so only a non-null path counts.
        for (String albumArt : albumArts) {
            if (albumArt != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    int getOpenActionRes() {
        return R.string.analytics_action_open_artist;
    }
}
