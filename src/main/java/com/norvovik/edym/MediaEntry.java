/*
 * Holds what a browser row needs for one item (URI, title, icon and load state) and binds it to a
 * view holder. The base methods give defaults that subclasses override: no file type, no album
 * art, and the open-directory action.
 */
package com.norvovik.edym;

import android.net.Uri;

/** Base information for a file or file container in the browser. */
class MediaEntry {
    /**
     * A missing or zero track number becomes -1; for example, 7 stays 7 and 0 becomes -1.
     */
    static int parseTrack(Integer track) {
        return (track == null || track == 0) ? -1 : track;
    }

    final Uri uri;
    final String title;

    /** Drawable resource ID for icon. */
    final int iconRes;

    final boolean isContainer;
    private final boolean hideEmptyLines;
    final LoadState loadState;

    MediaEntry(Uri uri, String title, int iconRes, boolean isContainer) {
        this(uri, title, iconRes, isContainer, false);
    }

    MediaEntry(Uri uri, String title, int iconRes, boolean isContainer, boolean hideEmptyLines) {
        this(uri, title, iconRes, isContainer, hideEmptyLines, LoadState.LOADED_SUCCESSFULLY);
    }

    MediaEntry(Uri uri, String title, int iconRes, boolean isContainer, boolean hideEmptyLines,
               LoadState state) {
        this.uri = uri;
        this.title = title;
        this.iconRes = iconRes;
        this.isContainer = isContainer;
        this.hideEmptyLines = hideEmptyLines;
        this.loadState = state;
    }

    public void bindView(ItemViewHolder holder, ThumbnailFragment thumbnails) {
        holder.setHideEmpty(hideEmptyLines);

        holder.clear();
        holder.setLine1(title);
        holder.setIconResource(iconRes);
    }

    FileType getFileType() {
        return null;
    }

    boolean hasAlbumArt() {
        return false;
    }

    public LoadState getLoadState() {
        return loadState;
    }

    int getOpenActionRes() {
        return R.string.analytics_action_open_dir;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof MediaEntry)) {
            return false;
        } else {
            MediaEntry e = (MediaEntry) o;
            // Only the URI and load state count, so the same URI in a different state is a
            // different entry, and title and icon are ignored; hashCode combines the same two
            // fields to match.
            return uri.equals(e.uri) && (loadState == e.loadState);
        }
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + loadState.hashCode();
    }

    enum LoadState {
        NOT_LOADED,
        LOADED_SUCCESSFULLY,
        LOADING_FAILURE,
    }
}
