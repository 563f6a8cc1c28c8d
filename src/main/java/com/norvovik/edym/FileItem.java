/*
 * Represents one audio file in the file browser, with tag fields read from the file when
 * requested. fromFile picks the FileType from the file name. Without tags it builds an entry in
 * the NOT_LOADED state; with tags it reads title, album, artist, year, duration and track number,
 * and on a read error it builds an entry in the LOADING_FAILURE state instead. bindView chooses
 * the text lines from the title or file name and from the load state.
 */
package com.norvovik.edym;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.norvovik.edym.metadata.TagException;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.metadata.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class FileItem extends MediaEntry {

    private static final String LOG_TAG = "FileBrowser/" + FileItem.class.getSimpleName();

    private final FileType fileType;
    private final File file;
    private final int trackNumber;
    private final String album;
    private final String artist;
    private final String duration;
    private final String year;
    private final String fileName;

    private FileItem(FileType fileType, File file, int trackNumber, String title, String album,
                     String artist, String duration, String year, String fileName,
                     LoadState loadState) {
        // The base title falls back to the file name, so a missing tag title still gives the entry
        // a title.
        super(Uri.fromFile(file), title != null ? title : fileName, fileType.iconRes, false, false, loadState);
        this.fileType = fileType;
        this.file = file;
        this.trackNumber = trackNumber;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.year = year;
        this.fileName = fileName;
    }

    private FileItem(FileType fileType, File file, String fileName, LoadState loadState) {
        // Leaves every tag field null and the track number at -1.
        this(fileType, file, -1, null, null, null, null, null, fileName, loadState);
    }

    @Override
    public void bindView(ItemViewHolder holder, ThumbnailFragment thumbnailFragment) {
        super.bindView(holder, thumbnailFragment);
        // An empty tag title ("") shows the file name without a number; a null tag title has
        // already become the file name, which is shown with the track number.
        holder.setLine1(TextUtils.isEmpty(title) ? FormatUtils.withNumberPrefix(fileName, -1) : FormatUtils.withNumberPrefix(title, trackNumber));
        switch (loadState) {
            case LOADED_SUCCESSFULLY:
                holder.setLine1Side(duration);
                holder.setLine2(FormatUtils.joinTwo(album, year));
                holder.setLine3(artist);
                break;
            case LOADING_FAILURE:
                holder.setLine2(holder.itemView.getContext().getText(R.string.list_item_loading_error));
                break;
        }
        holder.setAnimate(false);
    }

    /**
     * Returns null when the name matches no FileType extension, whether or not tags were
     * requested.
     */
    public static FileItem fromFile(Context context, File file, boolean withTags) {
        FileItem item = null;
        final FileType fileType = FileType.fromFileName(file.getName());
        if (fileType != null) {
            final String fileName = file.getName();
            if (!withTags) {
                item = new FileItem(fileType, file, fileName, LoadState.NOT_LOADED);
            } else {
                // No override is passed, so the encoding comes only from the settings lookup.
                final String defaultEncoding = SettingsActivity.resolveEncoding(context, null);
                try {
                    final TagFile tagFile = fileType.readMetadata(context, TagFile.fileSource(file), true, defaultEncoding);
                    int trackNumber = -1;
                    try {
                        // Track values are limited to 1 and above, and the first kept value is
                        // used; a tag holding only 0 gives an empty list and so -1, as does a
                        // NumberFormatException.
                        final List<Integer> trackValues = TextUtil.numbersInRange(tagFile.getValues(TagKeyword.TRACK_NUMBER), 1, Integer.MAX_VALUE);
                        trackNumber = trackValues.isEmpty() ? -1 : trackValues.get(0);
                    } catch (NumberFormatException ignored) {
                    }
                    final String title = tagFile.getValueString(TagKeyword.TITLE);
                    final String album = tagFile.getValueString(TagKeyword.ALBUM);
                    final String artist = tagFile.getValueString(TagKeyword.ARTIST);
                    final String year = tagFile.getValueString(TagKeyword.YEAR);
                    final String duration = FormatUtils.formatDuration(tagFile.getDurationMillis());
                    item = new FileItem(fileType, file, trackNumber, title, album, artist, duration, year, fileName, LoadState.LOADED_SUCCESSFULLY);
                } catch (IOException | TagException ex) {
                    AnalyticsTracker.logError(ex);
                    item = new FileItem(fileType, file, fileName, LoadState.LOADING_FAILURE);
                }
            }
        }
        return item;
    }

    @Override
    int getOpenActionRes() {
        return R.string.analytics_action_open_files;
    }

    @Override
    FileType getFileType() {
        return fileType;
    }

    File getFile() {
        return file;
    }

    boolean isLoaded() {
        // True for both the successful and the failed tag read.
        return loadState != LoadState.NOT_LOADED;
    }
}
