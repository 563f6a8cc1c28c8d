/*
 * Shows the details of one track, picked from the editor's file list by the FilePosition argument,
 * and sets the editor buttons for that single file. createSession opens that position from the
 * multi-file session. The two update hooks cast the session back to SingleEditSession, so they
 * depend on receiving what createSession returned. refresh fills the URI, name, type, length,
 * bitrate and tag text from the activity's file list. The play button hands the file to another
 * app through an ACTION_VIEW intent.
 */
package com.norvovik.edym;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.box.Mp4Tags;
import com.norvovik.edym.editor.FileProvider;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.position.EditSession;
import com.norvovik.edym.position.MultiEditSession;
import com.norvovik.edym.position.SingleEditSession;
import com.norvovik.edym.position.TrackRecord;

import java.util.ArrayList;
import java.util.List;

public class FileInfoFragment extends EditorFragmentBase {

    private View fileInfoSpace;
    private TextView uriValue;
    private TextView nameValue;
    private TextView typeValue;
    private TextView lengthValue;
    private TextView bitrateValue;
    private TextView tagsValue;
    private View playButton;

    @Override
    EditSession createSession(MultiEditSession tracks) {
        return loadFileAt(tracks);
    }

    @Override
    void updateEnabledState(EditSession item) {
        // The cast holds for sessions made by createSession above, which returns a
        // SingleEditSession.
        updateButtons((SingleEditSession) item);
    }

    @Override
    void updateAdditional(EditSession item) {
        updateSaveButton((SingleEditSession) item);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FileInfoFragment() {
    }

    /**
     * The position goes into the fragment's arguments rather than a field, so it survives
     * re-creation. loadFileAt and getCurrentFile read it back under the same FilePosition key.
     */
    public static FileInfoFragment newInstance(int filePosition) {
        final Bundle args = new Bundle();
        args.putInt("FilePosition", filePosition);

        final FileInfoFragment f = new FileInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        fileInfoSpace = rootView.findViewById(R.id.editor_file_info_space);
        rootView.findViewById(R.id.editor_subheader_file_info)
                .setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.editor_file_info)
                .setVisibility(View.VISIBLE);

        uriValue = ((TextView) rootView.findViewById(R.id.editor_file_info_uri_value));
        nameValue = ((TextView) rootView.findViewById(R.id.editor_file_info_name_value));
        typeValue = ((TextView) rootView.findViewById(R.id.editor_file_info_type_value));
        lengthValue = ((TextView) rootView.findViewById(R.id.editor_file_info_length_value));
        bitrateValue = ((TextView) rootView.findViewById(R.id.editor_file_info_bitrate_value));
        tagsValue = ((TextView) rootView.findViewById(R.id.editor_file_info_tags_value));

        playButton = rootView.findViewById(R.id.editor_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The track is looked up on each click, so a null from getCurrentFile (no
                // activity, or a position out of range) makes the tap do nothing.
                final TrackRecord track = getCurrentFile();
                if (track != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = track.getUri();
                    // Another app can't open this app's files directly, so a file is handed on
                    // through this app's provider.
                    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                        uri = FileProvider.buildContentUri(uri);
                    }
                    intent.setDataAndType(uri, track.getFileType().primaryMimeType);
                    // Read permission is granted so the receiving app can open the content URI
                    // built above.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    void refresh() {
        super.refresh();

        // The file info block is hidden when several files are edited together. The text fields
        // are filled only when a file exists at this position; otherwise they keep their previous
        // text.
        fileInfoSpace.setVisibility(
                isMultiEdit() ? View.GONE : View.VISIBLE);
        final TrackRecord file = getCurrentFile();
        if (file != null) {
            uriValue.setText(file.getUri().toString());
            nameValue.setText(file.getFileName());
            typeValue.setText(file.getFileType().nameRes);
            // getDurationMillis reports the playing time in milliseconds and getBitrate the bitrate
            // in kbps.
            lengthValue.setText(FormatUtils.formatDuration(file.getTag().getDurationMillis()));
            bitrateValue.setText(getString(R.string.file_info_bitrate_value,
                    file.getTag().getBitrate()));
            tagsValue.setText(formatTags(file.getTag()));
        }
    }

    SingleEditSession loadFileAt(MultiEditSession tracks) {
        // Requires the arguments set by newInstance; opens the file at that position from the
        // multi-file session.
        final int position = getArguments().getInt("FilePosition");
        return tracks.openFile(position);
    }

    void updateButtons(SingleEditSession file) {
        boolean busy = isBusy();
        // Reset needs an idle editor and a file that is changeable or not read-only. Artwork needs
        // a changeable file, tag removal an unpinned file, and play only an idle editor. For
        // example, a read-only, unchangeable file leaves reset and artwork off but play on.
        resetButton.setEnabled(
                !busy && (file.isChangeable() || !file.isReadOnly()));
        artworkButton.setEnabled(!busy && file.isChangeable());
        removeTagsButton.setEnabled(!busy && !file.isPinned());
        playButton.setEnabled(!busy);
    }

    /**
     * Enable or disable the save button based on whether the file has changed
     * or not.
     */
    void updateSaveButton(SingleEditSession file) {
        // Saving is possible when getArtwork() is not empty or hasPendingChanges reports changes.
        setSaveEnabled(
                !file.getArtwork().isEmpty() || hasPendingChanges());
    }

    /**
     * Lookup the file that this fragment is associated with.
     *
     * @return the file or null if missing
     */
    private TrackRecord getCurrentFile() {
        TrackRecord result = null;
        final EditorActivity activity = getEditorActivity();
        if (activity != null) {
            final List<TrackRecord> files = activity.getFiles();
            final int filePosition = getArguments().getInt("FilePosition");
            // A position at or past the list size yields null, e.g. position 3 in a list of 3
            // files.
            if (filePosition < files.size()) {
                result = files.get(filePosition);
            }
        }
        return result;
    }

    /**
     * Generate a description of the tags in this file.
     *
     * @param tag the tag to describe
     *
     * @return the description of the tag
     */
    private String formatTags(TagFile tag) {
        String result;
        // isUntagged reports a file without any tag, shown as "none"; the other branch lists tag
        // kinds.
        if (tag.isUntagged()) {
            result = getString(R.string.file_info_tag_type_none);
        } else {
            final List<String> parts = new ArrayList<>();
            // Only Mp3Document and Mp4Tags add parts. Any other tagged type gives an empty list
            // and so an empty string.
            if (tag instanceof Mp3Document) {
                final Mp3Document mp3 = (Mp3Document) tag;
                if (mp3.getId3v1Tag() != null) {
                    // ID3v1 versions other than the two listed add nothing.
                    switch (mp3.getId3v1Tag().getVersion()) {
                        case ID3V1:
                            parts.add(getString(R.string.file_info_tag_type_id3v1));
                            break;
                        case ID3V11:
                            parts.add(getString(R.string.file_info_tag_type_id3v11));
                            break;
                    }
                }
                if (mp3.getId3v2Tag() != null) {

                    final String part;
                    // An ID3v2 version other than ID3V23 or ID3V24 throws AssertionError.
                    switch (mp3.getId3v2Tag().getVersion()) {
                        case ID3V23:
                            part = getString(R.string.file_info_tag_type_id3v23);
                            break;
                        case ID3V24:
                            part = getString(R.string.file_info_tag_type_id3v24);
                            break;
                        default:
                            throw new AssertionError(
                                    "Unsupported ID3v2 version: "
                                            + mp3.getId3v2Tag().getVersion());
                    }
                    // isComplete picks which of the two suffix strings follows the version text.
                    parts.add(part +
                            (mp3.getId3v2Tag().isComplete()
                                    ? getString(R.string.file_info_tag_unicode)
                                    : getString(R.string.file_info_tag_non_unicode)));

                }
            } else if (tag instanceof Mp4Tags) {
                parts.add(getString(R.string.analytics_tag_type_itunes));
            }
            // An MP3 with both an ID3V11 and an ID3V24 tag gives the v1.1 text, then " + ", then
            // the v2.4 text with its suffix.
            result = TextUtils.join(" + ", parts);
        }
        return result;
    }

}
