/*
 * Keeps an editing page in step with an EditSession that a subclass derives from the activity's
 * MultiEditSession. refreshContent swaps that session and re-registers this page as its listener,
 * and refresh then rebuilds the rows. Typing and dialog picks write values back with setEdit, and
 * the session's callbacks redraw only what changed. The refreshing flag mutes the text watchers
 * and the spinner listener while the code itself sets values, and editingField keeps the row being
 * typed in from being rewritten. Pictures pass through two loaders, and save or remove-tags wait
 * in pendingOperation until write permission is reported.
 */
package com.norvovik.edym;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvovik.edym.id3.AttachedPictureFrame;
import com.norvovik.edym.id3.AttachedPictureFrame.PictureType;
import com.norvovik.edym.metadata.BinaryValue;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.position.EditSession;
import com.norvovik.edym.position.MultiEditSession;
import com.norvovik.edym.position.TagData;
import com.norvovik.edym.position.Thumbnail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Editor page: a row per field of the page's session, its pictures, its text encoding and its
 * buttons. FileInfoFragment shows one file, EditorPicturesFragment all files together.
 */
public abstract class EditorFragmentBase extends Fragment implements EditSession.Listener,
        YearPickerDialogFragment.YearSelectionListener,
        ArtworkDetailsDialogFragment.ArtworkDetailsListener {

    /**
     * Filled by ordinal in the static block, so the label array must follow PictureType's
     * declaration order; an enum constant past the array's end makes class initialisation throw.
     */
    static final Map<PictureType, Integer> pictureTypeLabels = new EnumMap<>(PictureType.class);
    /**
     * Filled by TagKeyword ordinal from the labels array in the static block, under the same
     * ordering rule as pictureTypeLabels.
     */
    private static final Map<TagKeyword, Integer> fieldLabels = new EnumMap<>(TagKeyword.class);
    static {
        final int[] typeLabels = {R.string.picture_type_other, R.string.picture_type_icon,
                R.string.picture_type_icon_other, R.string.picture_type_cover_front,
                R.string.picture_type_cover_back, R.string.picture_type_leaflet,
                R.string.picture_type_media, R.string.picture_type_artist_lead,
                R.string.picture_type_artist, R.string.picture_type_conductor,
                R.string.picture_type_band, R.string.picture_type_composer,
                R.string.picture_type_text_writer, R.string.picture_type_recording_location,
                R.string.picture_type_recording, R.string.picture_type_performance,
                R.string.picture_type_screen_capture, R.string.picture_type_bright_fish,
                R.string.picture_type_illustration, R.string.picture_type_logo_band,
                R.string.picture_type_logo_publisher};
        // Each type takes the label at its own ordinal, for example the first constant takes the
        // first entry.
        for (PictureType type : PictureType.values()) {
            pictureTypeLabels.put(type, typeLabels[type.ordinal()]);
        }
        final int[] labels = {R.string.field_track_number, R.string.field_title,
                R.string.field_artist, R.string.field_album, R.string.field_year,
                R.string.field_comment, R.string.field_genre, R.string.field_composer,
                R.string.field_grouping, R.string.field_lyricist, R.string.field_album_artist,
                R.string.field_conductor, R.string.field_remixer, R.string.field_disc_number,
                R.string.field_tempo, R.string.field_mood, R.string.field_copyright,
                R.string.field_encoder, R.string.field_lyrics, R.string.field_rating};
        for (TagKeyword field : TagKeyword.values()) {
            fieldLabels.put(field, labels[field.ordinal()]);
        }
    }

    /**
     * The two loader ids and the activity request code live in separate namespaces, so
     * PICTURE_LOADER and PICK_PICTURE sharing the value 1 does not clash.
     */
    private static final int THUMBNAIL_LOADER = 0;
    private static final int PICTURE_LOADER = 1;
    private static final int PICK_PICTURE = 1;

    /** Reset, artwork and remove-tags buttons. */
    View resetButton;
    View artworkButton;
    View removeTagsButton;
    private View saveButton;
    private LinearLayout fieldList;
    private Spinner encodingSpinner;
    private View picturesView;
    private LinearLayout pictureList;

    /**
     * Null until refreshContent finds a session on the activity; it is replaced on every
     * refreshContent.
     */
    private EditSession session;
    /**
     * Set by runOperation and cleared as soon as onPermissionResult reads it, so one permission
     * result runs it at most once.
     */
    private SaveTagsTask.Operation pendingOperation;
    /**
     * Holds one entry per row built by refresh; showValue does nothing for a field missing from
     * it.
     */
    private final Map<TagKeyword, ChipEditText> fieldViews = new EnumMap<>(TagKeyword.class);
    /**
     * Keys already handed to the thumbnail loader, so that only differences are added or removed
     * and stale thumbnails can be filtered out.
     */
    private final Set<String> pictureKeys = new HashSet<>();
    /** The field being typed in, or null; its own row is not rewritten while it changes. */
    private TagKeyword editingField;
    /**
     * True while this code sets text or a spinner selection itself, so the listeners do not treat
     * that as a user edit.
     */
    private boolean refreshing;

    /**
     * Called on every refreshContent with the activity's current session; the result becomes the
     * session this page shows and listens to.
     */
    abstract EditSession createSession(MultiEditSession session);

    /**
     * Called by updateState, only while a session is set, after the save button has been updated.
     */
    abstract void updateEnabledState(EditSession session);

    abstract void updateAdditional(EditSession session);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_editor, container, false);
        fieldList = (LinearLayout) view.findViewById(R.id.editor_fields);
        picturesView = view.findViewById(R.id.editor_pictures);
        pictureList = (LinearLayout) view.findViewById(R.id.editor_picture_list);

        encodingSpinner = (Spinner) view.findViewById(R.id.editor_encoding);
        encodingSpinner.setAdapter(EncodingOption.createAdapter(getActivity()));
        encodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each spinner item is an EncodingOption whose value is a charset name.
                final String charset = ((EncodingOption) parent.getItemAtPosition(position)).value;
                // Only a charset other than the one the files were read with reloads them.
                if (!refreshing && session != null && !charset.equals(session.getEncoding())) {
                    // The activity reads the session's files again in the chosen charset.
                    getEditorActivity().reloadFiles(session.getUris(), charset);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });

        resetButton = view.findViewById(R.id.editor_btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is redrawn here; the rows change only through the session listener
                // callbacks at the end of this class.
                session.clearEdits();
            }
        });
        artworkButton = view.findViewById(R.id.editor_btn_artwork);
        artworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked(v);
            }
        });
        removeTagsButton = view.findViewById(R.id.editor_btn_remove_tags);
        removeTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through runOperation, so deleting waits for write permission just as saving
                // does.
                runOperation(SaveTagsTask.Operation.DELETE);
            }
        });
        saveButton = view.findViewById(R.id.editor_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOperation(SaveTagsTask.Operation.WRITE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity refreshes pages and hands on permission results only through their tags.
        getEditorActivity().addFragmentTag(getTag());
        // Must run before refreshContent, because refreshPictures fetches this loader and calls
        // addItem on it.
        getLoaderManager().initLoader(THUMBNAIL_LOADER, null, thumbnailCallbacks);
        refreshContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is dropped so that a session outliving the view does not call into removed
        // rows.
        getEditorActivity().removeFragmentTag(getTag());
        if (session != null) {
            session.removeListener(this);
        }
    }

    /**
     * Takes the page's session from the activity's current one and shows it.
     */
    void refreshContent() {
        final EditorActivity activity = getEditorActivity();
        // The activity is null while the fragment is detached, and the page then shows no session.
        final MultiEditSession tracks = activity == null ? null : activity.getSession();
        // The old session is unregistered before it is replaced, so it stops sending callbacks to
        // this page.
        if (session != null) {
            session.removeListener(this);
        }
        session = tracks == null ? null : createSession(tracks);
        if (session != null) {
            session.addListener(this);
        }
        refresh();
    }

    /**
     * Rebuilds the field rows and pictures from the session and updates the buttons.
     */
    void refresh() {
        // Rows are cleared even with no session, leaving an empty list while the pictures and
        // buttons keep their last state.
        fieldList.removeAllViews();
        fieldViews.clear();
        if (session == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The session's fields are those that hold several values in the files' formats.
        final Set<TagKeyword> multiValued = session.getFields();
        // Every TagKeyword gets a row, in enum order, whether or not the session holds a value for
        // it.
        for (TagKeyword field : TagKeyword.values()) {
            addFieldRow(inflater, field, multiValued.contains(field));
        }

        // The flag guards the spinner listener, so a programmatic selection is not taken as a user
        // change of charset.
        refreshing = true;
        final String charset = session.getEncoding();
        // If several options match, the last one wins; if none matches, the spinner keeps its
        // earlier selection.
        for (int i = 0; i < encodingSpinner.getCount(); i++) {
            if (((EncodingOption) encodingSpinner.getItemAtPosition(i)).value.equals(charset)) {
                encodingSpinner.setSelection(i, false);
            }
        }
        refreshing = false;

        refreshPictures();
        updateState();
    }

    private void addFieldRow(LayoutInflater inflater, final TagKeyword field,
                             final boolean multiValued) {
        // The row is inflated without being attached and is added at the end, once its listener is
        // in place.
        final View row = inflater.inflate(R.layout.editor_field, fieldList, false);
        ((TextView) row.findViewById(R.id.editor_field_label)).setText(fieldLabels.get(field));
        final ChipEditText value = (ChipEditText) row.findViewById(R.id.editor_field_value);
        if (multiValued) {
            // Comma tokenizing lets a multi-valued field hold several entries, which splitValues
            // later splits on commas.
            value.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }
        if (field == TagKeyword.YEAR) {
            // The year is picked in a dialog rather than typed.
            value.setFocusable(false);
            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickYear(field);
                }
            });
        }
        // This entry is needed before showValue, which looks the view up in fieldViews and
        // otherwise fills nothing.
        fieldViews.put(field, value);
        // The first fill happens before the watcher is attached and under refreshing, so it never
        // calls setEdit.
        showValue(field);
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by showValue or refresh is skipped here; only user typing becomes an
                // edit.
                if (!refreshing) {
                    // While setEdit runs, any onFieldChanged for this field skips showValue, so
                    // the text being typed is not reset; the finally clears the mark even if
                    // setEdit throws.
                    editingField = field;
                    try {
                        session.setEdit(field, EditSession.valueFor(field,
                                splitValues(multiValued, value.getValueText())));
                    } finally {
                        editingField = null;
                    }
                }
            }
        });
        fieldList.addView(row);
    }

    /**
     * A chip field holds the comma-separated entries of its text, any other field its whole text.
     */
    private static List<String> splitValues(boolean multiValued, CharSequence text) {
        // For a multi-valued field, " Rock, ,Pop " gives [Rock, Pop]; for a single-valued field,
        // blank text gives an empty list.
        final List<String> values = new ArrayList<>();
        for (String value : multiValued ?
                text.toString().split(",") : new String[]{text.toString()}) {
            // Entries that are blank after trimming are dropped, and the rest are stored trimmed.
            if (!TextUtils.isEmpty(value.trim())) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * Shows the field's current value, or the placeholder where the files differ.
     */
    private void showValue(TagKeyword field) {
        final ChipEditText view = fieldViews.get(field);
        if (view == null || field == editingField) {
            return;
        }
        // A field with no edit entry shows no chips and no placeholder.
        final TagData data = session.getEdits().get(field);
        // The flag stops the text watcher from writing these chips back into the session as an
        // edit.
        refreshing = true;
        // Where the files hold differing values, the row shows empty chips with the placeholder
        // text instead.
        if (data != null && data.getValidity() == TagData.Validity.HAS_PLACEHOLDERS) {
            view.setChips(Collections.<String>emptyList());
            view.setPlaceholderText(getString(R.string.editor_placeholder_multiple_values));
        } else {
            view.setPlaceholderText(null);
            final List<String> values = data == null ? null : data.getValues();
            view.setChips(values == null ? Collections.<String>emptyList() : values);
        }
        refreshing = false;
    }

    private void pickYear(TagKeyword field) {
        // UTC is used both when setting the year and when reading the millis back, so the picked
        // instant stays in the intended year.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final TagData data = session.getEdits().get(field);
        final List<String> values = data == null ? null : data.getValues();
        if (values != null && !values.isEmpty()) {
            try {
                // The first four characters of the first value are parsed, so "1999-05-01" gives
                // 1999; a value such as "99" or "abcd" throws and leaves the current year.
                calendar.set(Calendar.YEAR, Integer.parseInt(values.get(0).substring(0, 4)));
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                // the current year is shown instead
            }
        }
        YearPickerDialogFragment.newInstance(field, getString(fieldLabels.get(field)),
                calendar.getTimeInMillis(), this).show(getFragmentManager(), "YearPicker");
    }

    @Override
    public void onYearSelected(TagKeyword keyword, int year) {
        // The picked year replaces the field's values with one entry, its decimal string.
        session.setEdit(keyword, EditSession.valueFor(keyword,
                Collections.singletonList(String.valueOf(year))));
    }

    private void refreshPictures() {
        // This cast relies on onViewCreated having created the loader with ItemListLoader.
        final ItemListLoader loader = (ItemListLoader) getLoaderManager()
                .<List<Thumbnail>>getLoader(THUMBNAIL_LOADER);
        final Map<String, BinaryValue> artwork = session.getArtwork();
        // The loop runs over a copy because keys are removed from pictureKeys while it iterates.
        for (String key : new ArrayList<>(pictureKeys)) {
            if (!artwork.containsKey(key)) {
                pictureKeys.remove(key);
                loader.removeItem(key);
            }
        }
        // add returns false for keys already known, so each artwork item reaches the loader once.
        for (BinaryValue value : artwork.values()) {
            if (pictureKeys.add(value.getKey())) {
                loader.addItem(value);
            }
        }
    }

    private final LoaderManager.LoaderCallbacks<List<Thumbnail>> thumbnailCallbacks =
            new LoaderManager.LoaderCallbacks<List<Thumbnail>>() {
                @Override
                public Loader<List<Thumbnail>> onCreateLoader(int id, Bundle args) {
                    return new ItemListLoader(getActivity());
                }

                @Override
                public void onLoadFinished(Loader<List<Thumbnail>> loader, List<Thumbnail> data) {
                    showThumbnails(data);
                }

                @Override
                public void onLoaderReset(Loader<List<Thumbnail>> loader) {
                    // Clearing the keys lets the next refreshPictures hand every item to a fresh
                    // loader.
                    pictureKeys.clear();
                }
            };

    private void showThumbnails(List<Thumbnail> thumbnails) {
        // Every delivery rebuilds the whole picture list from scratch.
        pictureList.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Thumbnail thumbnail : thumbnails) {
            // A thumbnail whose key has already left pictureKeys can still be in the loader's last
            // result, so it is skipped.
            if (!pictureKeys.contains(thumbnail.getKey())) {
                continue;
            }
            final View item = inflater.inflate(R.layout.editor_picture, pictureList, false);
            final ImageView image = (ImageView) item.findViewById(R.id.editor_picture_image);
            image.setImageBitmap(thumbnail.getThumbnail());
            // Only ID3v2 pictures carry a type and a description.
            if (thumbnail.getArtwork() instanceof AttachedPictureFrame) {
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AttachedPictureFrame frame =
                                (AttachedPictureFrame) thumbnail.getArtwork();
                        ArtworkDetailsDialogFragment.newInstance(frame.getKey(),
                                frame.getPictureType(), frame.getDescription(),
                                EditorFragmentBase.this)
                                .show(getFragmentManager(), "ArtworkDetails");
                    }
                });
            }
            item.findViewById(R.id.editor_picture_remove).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row stays on screen until the thumbnail loader delivers a new
                            // list, since only onLoadFinished rebuilds it.
                            session.removeArtwork(thumbnail.getKey());
                        }
                    });
            pictureList.addView(item);
        }
    }

    @Override
    public void onArtworkDetailsSaved(String key, PictureType type, String description) {
        session.setArtworkDetails(key, type, description);
    }

    /**
     * Picks an image to add as a picture.
     */
    void onAddClicked(View view) {
        // ACTION_GET_CONTENT with an image type and the openable category asks for a Uri whose
        // content can be read as a stream.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, failed pick or empty result falls through to the superclass.
        if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            final Bundle args = new Bundle();
            args.putParcelable("Uri", data.getData());
            // restartLoader drops any earlier picture load and starts one for this Uri, passed
            // under the "Uri" key read in onCreateLoader.
            getLoaderManager().restartLoader(PICTURE_LOADER, args, pictureCallbacks);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final LoaderManager.LoaderCallbacks<Object> pictureCallbacks =
            new LoaderManager.LoaderCallbacks<Object>() {
                @SuppressWarnings("unchecked")
                @Override
                public Loader<Object> onCreateLoader(int id, Bundle args) {
                    return new FileContentLoader(getActivity(),
                            args.<android.net.Uri>getParcelable("Uri"));
                }

                @Override
                public void onLoadFinished(Loader<Object> loader, Object data) {
                    // The loader keeps its result, so it is destroyed once the picture is taken.
                    getLoaderManager().destroyLoader(PICTURE_LOADER);
                    final FileContentLoader.LoadedContent content =
                            (FileContentLoader.LoadedContent) data;
                    // The picture is dropped without notice if nothing was read, the page has no
                    // session, or the session cannot store its MIME type.
                    if (content != null && session != null && session.canStore(content.mimeType)) {
                        session.setArtwork(content.bytes, content.mimeType);
                    }
                    // updateState runs after destroyLoader, so isPictureLoading already reports
                    // false when the buttons are updated.
                    updateState();
                }

                @Override
                public void onLoaderReset(Loader<Object> loader) {
                    // nothing is held
                }
            };

    private void runOperation(SaveTagsTask.Operation operation) {
        pendingOperation = operation;
        // With permission already held the operation runs now; otherwise it waits in
        // pendingOperation for onPermissionResult.
        if (getEditorActivity().ensureWritePermission()) {
            onPermissionResult(true);
        }
    }

    /**
     * Runs this page's pending operation once the write permission is granted.
     */
    void onPermissionResult(boolean granted) {
        // The pending operation is taken and cleared first, so a denial or a missing holder
        // discards it instead of leaving it for a later result.
        final SaveTagsTask.Operation operation = pendingOperation;
        pendingOperation = null;
        final EditorActivity.FileHolderFragment holder = getEditorActivity().getHolderFragment();
        // Nothing runs if permission was denied, no operation was pending, the page has no
        // session, or the activity has no holder fragment.
        if (granted && operation != null && session != null && holder != null) {
            session.execute(new SaveTagsTask(operation, holder));
        }
    }

    /**
     * Whether a save is running.
     */
    boolean isBusy() {
        final EditorActivity.FileHolderFragment holder = getEditorActivity().getHolderFragment();
        // Without a holder fragment the page counts as not busy.
        return holder != null && holder.isWriting();
    }

    boolean isMultiEdit() {
        // True only when the page's session is itself a MultiEditSession or a subclass of it.
        return session instanceof MultiEditSession;
    }

    boolean hasPendingChanges() {
        return session != null && session.hasUnsavedEdits();
    }

    void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    /**
     * Whether a picture is being read to be added.
     */
    boolean isPictureLoading() {
        // The picture loader exists only between restartLoader in onActivityResult and
        // destroyLoader in onLoadFinished.
        return getLoaderManager().getLoader(PICTURE_LOADER) != null;
    }

    void setPicturesVisible(boolean visible) {
        picturesView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    EditorActivity getEditorActivity() {
        return (EditorActivity) getActivity();
    }

    private void updateState() {
        if (session != null) {
            // Save is enabled only while no save is running and the session has unsaved edits.
            setSaveEnabled(!isBusy() && hasPendingChanges());
            updateEnabledState(session);
            updateAdditional(session);
        }
    }

    @Override
    public void onFieldChanged(EditSession session, TagKeyword field) {
        // Only this field's row is redrawn, which respects editingField, followed by the button
        // state.
        showValue(field);
        updateState();
    }

    @Override
    public void onKeyChanged(EditSession session, String key) {
        // A changed artwork key updates only the pictures and buttons, not the field rows.
        refreshPictures();
        updateState();
    }

    @Override
    public void onChanged(EditSession session) {
        // A whole change rebuilds every row, the encoding selection and the pictures.
        refresh();
    }
}
