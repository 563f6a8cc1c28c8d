package com.norvovik.edym;

import android.content.Context;

import com.norvovik.edym.position.TrackRecord;

/**
 * Holder for static audio file details.
 */
class FileRow {

    /**
     * Values are taken once at construction, so later changes to the track are not reflected until
     * a new row is built.
     */
    private final String name;
    private final String subtitle;
    private final int iconRes;

    public FileRow(Context context, TrackRecord file) {
        final FileType fileType = file.getFileType();
        this.name = file.getFileName();
        this.subtitle = fileType.describeTags(context, file.getTag());
        iconRes = fileType.iconRes;
    }

    /**
     * Apply this audio file's properties to the given view.
     *
     * @param holder the view to populate
     */
    void fillHolder(ItemViewHolder holder) {
        holder.setIconResource(iconRes);
        holder.setLine1(name);
        holder.setLine2(subtitle);
    }

}
