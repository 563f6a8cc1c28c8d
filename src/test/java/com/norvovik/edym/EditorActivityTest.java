/*
 * Robolectric tests that drive the editor screen and check what it shows and writes. Each test
 * starts EditorActivity on files written into a fresh temporary folder, then acts through menus,
 * dialogs, page buttons or direct session edits. It checks toolbar state, toasts, started intents
 * and the files reopened from disk. The EditorTestSupport helpers start, page, click, idle and
 * waitForToast carry every step, and each UI action is followed by idle() or a wait before it is
 * checked. The static field helper is package-private so the page tests can reuse it.
 */
package com.norvovik.edym;

import static com.norvovik.edym.EditorTestSupport.click;
import static com.norvovik.edym.EditorTestSupport.idle;
import static com.norvovik.edym.EditorTestSupport.page;
import static com.norvovik.edym.EditorTestSupport.start;
import static com.norvovik.edym.EditorTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norvovik.edym.editor.FileProvider;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.position.EditSession;
import com.norvovik.edym.position.MultiEditSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The editor screen, started by an intent with the URIs of files the tests make. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * JUnit gives each test its own empty directory and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both files are rebuilt before every test, so tests that save may overwrite them freely.
     */
    private File mp3;
    private File m4a;

    @Before
    public void makeFiles() throws Exception {
        // The MP3 gets an ID3v2.3 tag plus an ID3v1 tag, so the info page reports both; the tests
        // expect its title to read "Café".
        mp3 = MediaFiles.write(folder.getRoot(), "song.mp3", MediaFiles.mp3(
                MediaFiles.id3v23(64), MediaFiles.id3v1("Old", "Someone", 3, 17), false));
        // The M4A is expected to share the MP3's artists and track number but not its title, which
        // sessionRulesForSeveralFiles relies on.
        m4a = MediaFiles.write(folder.getRoot(), "tune.m4a", MediaFiles.m4a(0, false));
    }

    /**
     * Sets a field's edit on the session directly, bypassing the views, and turns the strings into
     * the field's value through EditSession.valueFor.
     */
    private static void edit(final EditorActivity activity, TagKeyword field, String... values) {
        // Several strings give a multi-valued edit, as with artists.
        activity.getSession().setEdit(field,
                EditSession.valueFor(field, Arrays.asList(values)));
        idle();
    }

    /** The value view of the field's row on the page. */
    static TextView field(EditorFragmentBase page, int labelRes) {
        // Finds a row by its visible label rather than by position, so changing the field order
        // does not break the tests.
        final android.view.ViewGroup rows =
                (android.view.ViewGroup) page.getView().findViewById(R.id.editor_fields);
        final String label = page.getString(labelRes);
        // Rows are scanned in order and the first row whose label text matches wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.editor_field_label)).getText()
                    .toString())) {
                return (TextView) row.findViewById(R.id.editor_field_value);
            }
        }
        // A missing row fails with the label in the message, instead of a later
        // NullPointerException.
        throw new AssertionError("No row for " + label);
    }

    private static MenuItem saveAll(EditorActivity activity) {
        // Looked up again on each call, because the tests check the item's enabled state after
        // every change.
        return ((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu()
                .findItem(R.id.menu_save_all);
    }

    private static void confirm(EditorActivity activity, String tag) {
        // Finds the dialog by the tag the activity shows it under.
        final DialogFragment dialog =
                (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a dialog that never appeared is named in the report.
        assertNotNull(tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void opensFilesAndTitlesThem() throws Exception {
        // The toolbar title counts the files when there are several, and uses the plain "Edit
        // tags" text for one.
        final EditorActivity activity = start(mp3, m4a);
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.editor_toolbar);
        assertEquals("2 files", toolbar.getTitle().toString());
        assertEquals(2, activity.getFiles().size());
        // A read-write folder gives files that can be saved.
        assertFalse(activity.getSession().isReadOnly());

        final EditorActivity single = start(mp3);
        assertEquals("Edit tags", ((Toolbar) single.findViewById(R.id.editor_toolbar))
                .getTitle().toString());
    }

    @Test
    public void reportsFilesThatCannotBeReadAndClosesWithNone() throws Exception {
        // One hundred zero bytes are not a media file, so opening this file fails.
        final File text = MediaFiles.write(folder.getRoot(), "notes.txt", new byte[100]);
        final EditorActivity activity = start(mp3, text);
        // The toast counts the files that failed; the activity stays open because one file did
        // open.
        assertEquals("1 file could not be opened", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // If no file can be opened, the activity finishes.
        assertTrue(start(text).isFinishing());

        // An edit intent with no file URIs at all also finishes the activity, after a toast.
        final Intent empty = new Intent(Intent.ACTION_EDIT).addCategory(Intent.CATEGORY_DEFAULT);
        // Only create() runs, since the activity is expected to finish before it is shown.
        assertTrue(Robolectric.buildActivity(EditorActivity.class, empty).create().get()
                .isFinishing());
        assertEquals("No files selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsOnePagePerFileWithItsInfo() throws Exception {
        final EditorActivity activity = start(mp3, m4a);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.editor_pager);
        // There is one pager page per file, titled with the file name.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("tune.m4a", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.editor_pager_tab_strip).getVisibility());

        final View mp3Page = page(activity, 0).getView();
        assertEquals(View.VISIBLE, mp3Page.findViewById(R.id.editor_file_info).getVisibility());
        assertEquals("song.mp3", text(mp3Page, R.id.editor_file_info_name_value));
        assertEquals("MP3 audio", text(mp3Page, R.id.editor_file_info_type_value));
        // The tags line lists both tag versions and notes that the ID3v2 text is not Unicode.
        assertEquals("ID3v1.1 + ID3v2.3 (not Unicode)", text(mp3Page, R.id.editor_file_info_tags_value));
        assertEquals("128 kbps", text(mp3Page, R.id.editor_file_info_bitrate_value));

        final View m4aPage = page(activity, 1).getView();
        assertEquals("MP4 audio", text(m4aPage, R.id.editor_file_info_type_value));
        assertEquals("iTunes", text(m4aPage, R.id.editor_file_info_tags_value));
        assertEquals("00:01", text(m4aPage, R.id.editor_file_info_length_value));
    }

    @Test
    public void turningPagesAndRecreatingKeepTheValues() throws Exception {
        // The third file is a byte copy of the MP3, giving a third page to turn to.
        final File third = MediaFiles.write(folder.getRoot(), "third.mp3",
                java.nio.file.Files.readAllBytes(mp3.toPath()));
        // A controller is kept, rather than using start(), so the same activity can be recreated
        // later.
        final ActivityController<EditorActivity> controller = Robolectric.buildActivity(
                EditorActivity.class, EditorTestSupport.intentFor(mp3, m4a, third)).setup();
        // The first pass checks the original activity; the second checks the one made by
        // recreate(), which controller.get() returns after it.
        for (int step = 0; step < 2; step++) {
            final EditorActivity activity = EditorTestSupport.loaded(controller.get());
            // Turning to the last page first shows that page 0 keeps its value after being left.
            page(activity, 2);
            assertEquals("Caf\u00e9", field(page(activity, 0), R.string.field_title).getText()
                    .toString());
            // Paging and recreating count as no edit, so Save all stays disabled.
            assertFalse(((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu()
                    .findItem(R.id.menu_save_all).isEnabled());
            controller.recreate();
        }
        // Nothing was saved, so the file on disk keeps its title.
        assertEquals(Collections.singletonList("Caf\u00e9"),
                MediaFiles.open(mp3).getValues(TagKeyword.TITLE));
    }

    /**
     * Reads a text view's current text on a page by view id.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void playHandsTheFileOnThroughTheProvider() throws Exception {
        final EditorActivity activity = start(mp3);
        // Play hands the file to another app by starting an intent, which Robolectric records.
        click(page(activity, 0).getView().findViewById(R.id.editor_play));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mpeg", intent.getType());
        // The receiving app only gets read access through this grant flag on the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri uri = intent.getData();
        // The URI points at the app's own provider, not at the file path.
        assertEquals("com.norvovik.edym.fileprovider", uri.getAuthority());

        // The provider is set up under the same authority, so the resolver query below reaches it.
        final FileProvider provider = Robolectric.setupContentProvider(FileProvider.class,
                "com.norvovik.edym.fileprovider");
        assertEquals("audio/mpeg", provider.getType(uri));
        final ContentResolver resolver = activity.getContentResolver();
        // The query gives the file name and size, the columns a receiving app reads.
        final Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("song.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(mp3.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
        // Opening the URI gives a descriptor whose size matches the real file.
        assertEquals(mp3.length(), provider.openFile(uri, "r").getStatSize());
    }

    @Test
    public void savesAllFilesAfterConfirmationAndPermission() throws Exception {
        final EditorActivity activity = start(mp3, m4a);
        // Save all is off until something is edited.
        assertFalse(saveAll(activity).isEnabled());
        edit(activity, TagKeyword.ALBUM, "New Album");
        assertTrue(saveAll(activity).isEnabled());

        ((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_save_all, 0);
        idle();
        // Saving first asks for confirmation.
        confirm(activity, "DialogConfirmSaving");
        // Without the write permission it is asked for and nothing is written yet.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowToast.getLatestToast());

        // The grant is recorded first, then the result is delivered with the same request code 1
        // the activity used.
        EditorTestSupport.grantWrite();
        activity.onRequestPermissionsResult(1,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The progress view shows while the files are written.
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.editor_writing_progress).getVisibility());
        waitForToast();
        // The toast counts the files written, and Save all turns off again because nothing is left
        // unsaved.
        assertEquals("Tags saved in 2 files", ShadowToast.getTextOfLatestToast());
        assertFalse(saveAll(activity).isEnabled());

        // One album edit in the session reaches both files.
        for (File file : Arrays.asList(mp3, m4a)) {
            assertEquals(Collections.singletonList("New Album"),
                    MediaFiles.open(file).getValues(TagKeyword.ALBUM));
        }
    }

    @Test
    public void deniedPermissionRunsNothing() throws Exception {
        final EditorActivity activity = start(mp3);
        edit(activity, TagKeyword.ALBUM, "New Album");
        // Calling onDialogResult skips showing the confirmation dialog.
        activity.onDialogResult("DialogConfirmSaving");
        activity.onRequestPermissionsResult(1,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        // A denied permission writes nothing, so there is no toast and the file keeps its album.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(Collections.singletonList("Album"),
                MediaFiles.open(mp3).getValues(TagKeyword.ALBUM));
    }

    @Test
    public void backAsksBeforeDroppingEdits() throws Exception {
        final EditorActivity activity = start(mp3);
        // An unsaved edit makes Back show a confirmation instead of closing.
        edit(activity, TagKeyword.TITLE, "Other");
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        confirm(activity, "DialogConfirmExit");
        assertTrue(activity.isFinishing());

        // With no edits, Back closes at once.
        final EditorActivity unchanged = start(mp3);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
    }

    @Test
    public void editTogetherShowsOnePageForAllFiles() throws Exception {
        final EditorActivity activity = start(mp3, m4a);
        final MenuItem item = ((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu()
                .findItem(R.id.menu_edit_together);
        // The switch is offered only when several files are open; the last check shows it hidden
        // for one.
        assertTrue(item.isVisible());
        ((SwitchCompat) item.getActionView()).setChecked(true);
        idle();
        final EditorPicturesFragment together = (EditorPicturesFragment)
                activity.getFragmentManager().findFragmentById(R.id.editor_edit_together_fragment);
        assertNotNull(together);
        // The pager is made INVISIBLE rather than GONE, while the shared page hides its per-file
        // info entirely.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editor_pager).getVisibility());
        assertEquals(View.GONE,
                together.getView().findViewById(R.id.editor_file_info).getVisibility());

        ((SwitchCompat) item.getActionView()).setChecked(false);
        idle();
        // Unchecking removes the shared fragment and shows the pager again.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.editor_edit_together_fragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_pager).getVisibility());

        assertFalse(((Toolbar) start(mp3).findViewById(R.id.editor_toolbar)).getMenu()
                .findItem(R.id.menu_edit_together).isVisible());
    }

    @Test
    public void pageButtonsResetRemoveAndSaveTheirFile() throws Exception {
        // Write permission is granted before starting, so the page's save goes straight to
        // writing.
        EditorTestSupport.grantWrite();
        final EditorActivity activity = start(mp3, m4a);
        final FileInfoFragment mp3Page = page(activity, 0);
        final View save = mp3Page.getView().findViewById(R.id.editor_btn_save);
        final View reset = mp3Page.getView().findViewById(R.id.editor_btn_reset);

        final TextView title = field(mp3Page, R.string.field_title);
        // Typing into the title view alone creates an unsaved edit.
        title.setText("Changed");
        idle();
        assertTrue(activity.getSession().hasUnsavedEdits());
        // Reset drops the edit and puts back the value read from the file.
        click(reset);
        assertFalse(activity.getSession().hasUnsavedEdits());
        assertEquals("Caf\u00e9", field(mp3Page, R.string.field_title).getText().toString());

        field(mp3Page, R.string.field_title).setText("Changed");
        idle();
        // Saving a page writes only that page's file, so the M4A keeps its own title.
        click(save);
        waitForToast();
        assertEquals("Tags saved in 1 file", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Changed"),
                MediaFiles.open(mp3).getValues(TagKeyword.TITLE));
        // Only the page's own file is written.
        assertEquals(Collections.singletonList("Title"),
                MediaFiles.open(m4a).getValues(TagKeyword.TITLE));

        // Old toasts are cleared so waitForToast waits for the remove-tags toast.
        ShadowToast.reset();
        final FileInfoFragment m4aPage = page(activity, 1);
        final View remove = m4aPage.getView().findViewById(R.id.editor_btn_remove_tags);
        // Remove tags is enabled only while the file has tags.
        assertTrue(remove.isEnabled());
        click(remove);
        waitForToast();
        final TagFile removed = MediaFiles.open(m4a);
        // After removing, the file reopens with no tags, and the page shows "None" with the button
        // off.
        assertTrue(removed.isUntagged());
        // The page is fetched again because its views are rebuilt after the removal.
        assertEquals("None", text(page(activity, 1).getView(), R.id.editor_file_info_tags_value));
        assertFalse(page(activity, 1).getView().findViewById(R.id.editor_btn_remove_tags)
                .isEnabled());
    }

    @Test
    public void sessionRulesForSeveralFiles() throws Exception {
        final EditorActivity activity = start(mp3, m4a);
        final MultiEditSession session = activity.getSession();
        // Both files have "Ann/Bob" artists, but different titles.
        assertEquals(Arrays.asList("Ann", "Bob"), session.getEdits().get(TagKeyword.ARTIST).getValues());
        // Titles that differ give null values, meaning no common value to show.
        assertNull(session.getEdits().get(TagKeyword.TITLE).getValues());
        assertTrue(session.canAddItems());
        // The track numbers 3/12 agree, so a total alone keeps each file's number.
        edit(activity, TagKeyword.TRACK_NUMBER, "0/20");
        assertEquals(Collections.singletonList("3/20"),
                activity.getFiles().get(1).getTag().getValues(TagKeyword.TRACK_NUMBER));
    }
}
