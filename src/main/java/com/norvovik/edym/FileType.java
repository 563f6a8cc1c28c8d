/*
 * Enumerates the two supported audio container kinds. Each constant bundles icon, badge, name and
 * analytics resources with its MIME types and extensions, and supplies its own stream probe, tag
 * reader and tag description. Callers pick a type by file extension with fromFileName or by
 * content with detect, which opens the URI afresh for each type and asks it to match. open then
 * turns a file or content URI into a TagFile.Source and reads it through the type's readMetadata.
 * Both lookups try MP3 before MP4, so declaration order decides which type wins.
 */
package com.norvovik.edym;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.norvovik.edym.box.Mp4Exception;
import com.norvovik.edym.box.Mp4Tags;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.metadata.ErrorListener;
import com.norvovik.edym.metadata.TagException;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.UnsupportedFeatureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum FileType {

    /**
     * "audio/mpeg" comes first in this list, so it becomes MP3's primaryMimeType.
     */
    MP3(R.drawable.ic_list_mp3, R.drawable.ic_list_mp3_badge, R.string.file_info_type_mp3,
            Arrays.asList("audio/mpeg", "audio/mp3"), Collections.singletonList(".mp3"),
            R.string.analytics_file_type_mp3) {

        @Override
        boolean matchesStream(FileInputStream inStream) throws IOException {
            return Mp3Document.isSupported(inStream);
        }

        @Override
        TagFile readMetadata(Context context, TagFile.Source source, boolean scanByPreference, String encoding) throws UnsupportedFeatureException, IOException {
            // Errors that Mp3Document passes to this listener are sent to analytics.
            final ErrorListener errorListener = new ErrorListener() {
                @Override
                public void onError(TagException ex) {
                    AnalyticsTracker.logError(ex);
                }
            };
            return new Mp3Document(source, SettingsActivity.createWriteOptions(context, scanByPreference, encoding), errorListener);
        }

        @Override
        String describeTags(Context context, TagFile tagFile) {
            // A TagFile produced by another type is rejected with IllegalArgumentException.
            if (!(tagFile instanceof Mp3Document)) {
                throw new IllegalArgumentException("The file is not an MP3 file");
            }
            final Mp3Document mp3 = (Mp3Document) tagFile;
            final StringBuilder result = new StringBuilder();

            // With both tags present the text is the tags label, the ID3v2 version label, ", " and
            // the ID3v1 version label; a version outside the listed cases appends no label.
            if (mp3.getId3v1Tag() != null || mp3.getId3v2Tag() != null) {
                result.append(context.getString(R.string.list_file_info_tags));
                if (mp3.getId3v2Tag() != null) {
                    switch (mp3.getId3v2Tag().getVersion()) {
                        case ID3V23:
                            result.append(context.getString(R.string.list_file_info_id3v23));
                            break;
                        case ID3V24:
                            result.append(context.getString(R.string.list_file_info_id3v24));
                            break;
                    }
                }
                if (mp3.getId3v1Tag() != null) {
                    if (mp3.getId3v2Tag() != null) {
                        result.append(", ");
                    }
                    switch (mp3.getId3v1Tag().getVersion()) {
                        case ID3V1:
                            result.append(context.getString(R.string.list_file_info_id3v1));
                            break;
                        case ID3V11:
                            result.append(context.getString(R.string.list_file_info_id3v11));
                            break;
                    }
                }
            } else {
                result.append(context.getString(R.string.list_file_info_no_tag));
            }
            return result.toString();
        }
    },

    /**
     * "audio/mpeg" appears in both types' MIME lists.
     */
    MP4(R.drawable.ic_list_mp4, R.drawable.ic_list_mp4_badge, R.string.file_info_type_mp4,
            Arrays.asList("audio/mp4", "audio/mpeg"), Arrays.asList(".m4a", ".mp4"),
            R.string.analytics_file_type_mp4) {

        // An Mp4Exception from the probe is treated as "not MP4", so detect moves on instead of
        // failing.
        @Override
        boolean matchesStream(FileInputStream inStream) throws IOException {
            try {
                return Mp4Tags.isSupportedFile(inStream);
            } catch (Mp4Exception ex) {
                return false;
            }
        }

        @Override
        TagFile readMetadata(Context context, TagFile.Source source, boolean scanByPreference, String encoding) throws Mp4Exception, UnsupportedFeatureException, IOException {
            // Unlike MP3, no error listener is supplied to the reader here.
            return new Mp4Tags(source, SettingsActivity.createWriteOptions(context, scanByPreference, encoding));
        }

        @Override
        String describeTags(Context context, TagFile tagFile) {
            if (!(tagFile instanceof Mp4Tags)) {
                throw new IllegalArgumentException("The file is not an MP4 file");
            }
            final Mp4Tags mp4 = (Mp4Tags) tagFile;
            final StringBuilder result = new StringBuilder();
            // An untagged file gets the editor's no-tag label; otherwise the text is the tags
            // label followed by the iTunes label.
            if (mp4.isUntagged()) {
                result.append(context.getString(R.string.editor_label_no_tag));
            } else {
                result
                        .append(context.getString(R.string.list_file_info_tags))
                        .append(context.getString(R.string.list_file_info_itunes));
            }
            return result.toString();
        }
    };

    final int iconRes;
    final int badgeRes;
    final int nameRes;
    /**
     * Unmodifiable copies built in the constructor.
     */
    final Set<String> mimeTypes;
    public final String primaryMimeType;
    final Set<String> extensions;
    final int analyticsRes;

    /**
     * Unions both types' MIME lists, so the shared "audio/mpeg" appears once: 4 listed strings
     * give 3 entries, in HashSet order.
     */
    public static String[] getAllMimeTypes() {
        final Set<String> result = new HashSet<>();
        for (FileType fileType : FileType.values()) {
            for (String mimeType : fileType.mimeTypes) {
                result.add(mimeType);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The match is a case-sensitive endsWith, so "song.MP3" returns null; the first type in
     * declaration order with a matching extension wins.
     */
    public static FileType fromFileName(String name) {
        for (FileType fileType : FileType.values()) {
            for (String extension : fileType.extensions) {
                if (name.endsWith(extension)) {
                    return fileType;
                }
            }
        }
        return null;
    }

    /**
     * A new descriptor is opened for each type so that every probe starts at the beginning of the
     * file; a null descriptor skips that type, and null is returned when no type matches.
     */
    public static FileType detect(Context context, Uri uri) throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        for (FileType fileType : FileType.values()) {
            final ParcelFileDescriptor parcel = resolver.openFileDescriptor(uri, "r");
            if (parcel != null) {
                final FileInputStream inStream = new FileInputStream(parcel.getFileDescriptor());
                boolean matches;
                try {
                    matches = fileType.matchesStream(inStream);
                } finally {
                    // Both handles are closed even when the probe throws, and the exception still
                    // propagates.
                    parcel.close();
                    inStream.close();
                }
                if (matches) {
                    return fileType;
                }
            }
        }
        return null;
    }

    FileType(int iconRes, int badgeRes, int nameRes, List<String> mimeTypes, List<String> extensions, int analyticsRes) {
        this.iconRes = iconRes;
        this.badgeRes = badgeRes;
        this.nameRes = nameRes;
        this.mimeTypes = Collections.unmodifiableSet(new HashSet<>(mimeTypes));
        // Taken from the input list, because the HashSet built above keeps no order.
        this.primaryMimeType = mimeTypes.get(0);
        this.extensions = Collections.unmodifiableSet(new HashSet<>(extensions));
        this.analyticsRes = analyticsRes;
    }

    /**
     * The source keeps only the application context. A scheme other than "file" or "content"
     * throws AssertionError, and a null scheme makes the String switch throw NullPointerException.
     */
    TagFile open(Context context, Uri uri, boolean scanByPreference, String encoding) throws Mp4Exception, UnsupportedFeatureException, IOException {
        final Context appContext = context.getApplicationContext();
        final TagFile.Source source;
        switch (uri.getScheme()) {
            case "file":
                source = TagFile.fileSource(new File(uri.getPath()));
                break;
            case "content":
                // Each call opens a fresh descriptor; writing uses "rwt", which truncates, when
                // isTrunc is set, otherwise "rw", and getPath reports the URI string.
                source = new TagFile.Source() {
                    @Override
                    public FileInputStream openInputStream() throws FileNotFoundException {
                        final ParcelFileDescriptor parcel = appContext.getContentResolver().openFileDescriptor(uri, "r");
                        return new ParcelFileDescriptor.AutoCloseInputStream(parcel);
                    }

                    @Override
                    public FileChannel openChannel(boolean isTrunc) throws FileNotFoundException {
                        final ParcelFileDescriptor parcel = appContext.getContentResolver().openFileDescriptor(uri, isTrunc ? "rwt" : "rw");
                        return new ParcelFileDescriptor.AutoCloseOutputStream(parcel).getChannel();
                    }

                    @Override
                    public String getPath() {
                        return uri.toString();
                    }
                };
                break;
            default:
                throw new AssertionError("Unhandled scheme: " + uri.getScheme());
        }
        return readMetadata(appContext, source, scanByPreference, encoding);
    }

    abstract boolean matchesStream(FileInputStream inStream) throws IOException;

    abstract TagFile readMetadata(Context context, TagFile.Source source, boolean scanByPreference, String encoding) throws Mp4Exception, UnsupportedFeatureException, IOException;

    abstract String describeTags(Context context, TagFile tagFile);
}
