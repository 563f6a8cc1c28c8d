/*
 * Pairs a picture with a small square bitmap decoded from it, and passes key and data through to
 * the picture so it can stand in for it.
 */
package com.norvovik.edym.position;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.norvovik.edym.R;
import com.norvovik.edym.metadata.BinaryValue;

/**
 * A bundle of a thumbnail {@link Bitmap} and the {@link BinaryValue} used to generate it.
 *
 */
public final class Thumbnail implements BinaryValue {

    /**
     * Decodes twice: first only the bounds, then the pixels, sampled down by the longer side over
     * the thumbnail size. For example, 1200×800 with size 300 gives 4 and a 300×200 bitmap, which
     * extractThumbnail center-crops to 300×300 and then recycles.
     */
    public static Thumbnail create(Context context, BinaryValue value) {
        byte[] data = value.getData();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        Resources res = context.getResources();
        int thumbSize = res.getDimensionPixelSize(R.dimen.picture_thumbnail_size);
        int longerSide = Math.max(decodeOptions.outWidth, decodeOptions.outHeight);
        decodeOptions = new BitmapFactory.Options();
        // Integer division; a picture smaller than the thumbnail gives 0, which the decoder treats
        // as 1.
        decodeOptions.inSampleSize = longerSide / thumbSize;
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(image, thumbSize, thumbSize,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return new Thumbnail(value, thumbnail);
    }

    private final BinaryValue artwork;

    private final Bitmap thumbnail;

    private Thumbnail(BinaryValue artwork, Bitmap thumbnail) {
        this.artwork = artwork;
        this.thumbnail = thumbnail;
    }

    public BinaryValue getArtwork() {
        return artwork;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    @Override
    public byte[] getData() {
        return artwork.getData();
    }

    @Override
    public String getKey() {
        return artwork.getKey();
    }

}
