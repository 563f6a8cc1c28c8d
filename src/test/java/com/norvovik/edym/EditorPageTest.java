/*
 * Robolectric tests that edit one editor page the way a user would, then save it and reopen the
 * file to check what was written. Before each test, write access is granted and an MP3 holding a
 * red PNG picture is written to a temporary folder, with the red bytes kept for comparison. The
 * tests type into field views and tap chips, and they work the year picker, the picture list and
 * its details dialog, the shared page for several files, and the encoding spinner. Saving goes
 * through the page's save button and waits for the toast. Thumbnail counts and encoding changes
 * are awaited with waitFor.
 */
package com.norvovik.edym;

import static com.norvovik.edym.EditorActivityTest.field;
import static com.norvovik.edym.EditorTestSupport.click;
import static com.norvovik.edym.EditorTestSupport.idle;
import static com.norvovik.edym.EditorTestSupport.page;
import static com.norvovik.edym.EditorTestSupport.start;
import static com.norvovik.edym.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvovik.edym.id3.AttachedPictureFrame;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Editing on the editor page by typing and clicking, then saving and reopening the file. */
@RunWith(RobolectricTestRunner.class)
public class EditorPageTest {

    /**
     * Each test gets a fresh folder, so saved files do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so the bytes of the picture stored in the saved file can be compared with it.
     */
    private final byte[] red = EditorTestSupport.png(Color.RED);
    private File mp3;

    @Before
    public void makeFiles() throws Exception {
        // Granted before every test, so a page's save writes without asking for permission.
        EditorTestSupport.grantWrite();
        // The MP3 carries the red picture as its one picture.
        mp3 = MediaFiles.write(folder.getRoot(), "song.mp3", EditorTestSupport.mp3(red));
    }

    private static void save(EditorActivity activity, EditorFragmentBase page)
            throws Exception {
        // Clears earlier toasts so the wait below ends only on this save's toast.
        ShadowToast.reset();
        click(page.getView().findViewById(R.id.editor_btn_save));
        EditorTestSupport.waitForToast();
    }

    private static int thumbnails(EditorFragmentBase page) {
        // Counts the thumbnail views in the page's picture list.
        return ((ViewGroup) page.getView().findViewById(R.id.editor_picture_list)).getChildCount();
    }

    private static void waitForThumbnails(final EditorFragmentBase page, final int count)
            throws Exception {
        // Thumbnails are awaited until the list holds exactly count of them, not read just once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnails(page) == count;
            }
        });
    }

    @Test
    public void typedValuesAreSavedAndAnEmptiedFieldIsCleared() throws Exception {
        final EditorActivity activity = start(mp3);
        final FileInfoFragment page = page(activity, 0);
        final View save = page.getView().findViewById(R.id.editor_btn_save);
        // The field shows the file's track number as number/total.
        assertEquals("3/12", field(page, R.string.field_track_number).getText().toString());

        field(page, R.string.field_title).setText("New title");
        field(page, R.string.field_track_number).setText("4/10");
        // Emptying a field is an edit that clears the value.
        field(page, R.string.field_album).setText("");
        idle();
        assertTrue(save.isEnabled());
        save(activity, page);

        final TagFile saved = MediaFiles.open(mp3);
        assertEquals(Collections.singletonList("New title"), saved.getValues(TagKeyword.TITLE));
        assertEquals(Collections.singletonList("4/10"), saved.getValues(TagKeyword.TRACK_NUMBER));
        // The cleared album is saved as no value at all, not as an empty string.
        assertEquals(Collections.<String>emptyList(), saved.getValues(TagKeyword.ALBUM));
        // The page is fetched again after saving and still shows the typed title.
        assertEquals("New title", field(page(activity, 0), R.string.field_title).getText()
                .toString());
    }

    @Test
    public void severalValuesAreChipsThatCanBeRemovedOrTyped() throws Exception {
        final EditorActivity activity = start(mp3);
        final FileInfoFragment page = page(activity, 0);
        final ChipEditText artists = (ChipEditText) field(page, R.string.field_artist);
        // Each value of a multi-valued field is drawn as one ImageSpan chip.
        assertEquals(2, artists.getText().getSpans(0, artists.length(), ImageSpan.class).length);
        assertEquals(Arrays.asList("Ann", "Bob"), artists.getChips());
        // A single-valued field has no chips.
        assertEquals(Collections.<String>emptyList(),
                ((ChipEditText) field(page, R.string.field_album)).getChips());

        // Tap the remove mark at the end of the first chip.
        final Editable text = artists.getText();
        // The touch point is built from the first chip's layout position.
        final ImageSpan chip = text.getSpans(0, text.length(), ImageSpan.class)[0];
        final Layout layout = artists.getLayout();
        final int start = text.getSpanStart(chip);
        final int line = layout.getLineForOffset(start);
        // The x point is the chip's start plus its width, less 20 dp, so the tap lands 20 dp
        // inside the chip's right end. Text padding is added and scroll is subtracted to turn
        // layout coordinates into view coordinates. For example, start 0, width 100 px, density 1
        // and padding 8 give x = 88.
        final float x = layout.getPrimaryHorizontal(start) + chip.getDrawable().getBounds().width()
                - 20 * artists.getResources().getDisplayMetrics().density
                + artists.getTotalPaddingLeft() - artists.getScrollX();
        // The y point is half the chip's height above the line's bottom, so it is mid-chip,
        // shifted the same way.
        final float y = layout.getLineBottom(line) - chip.getDrawable().getBounds().height() / 2f
                + artists.getTotalPaddingTop() - artists.getScrollY();
        final long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at that point is enough to remove the chip's value from the
        // session.
        artists.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        assertEquals(Collections.singletonList("Bob"),
                activity.getSession().getEdits().get(TagKeyword.ARTIST).getValues());

        // Typing a separator ends a value.
        artists.append("Cy,");
        idle();
        assertEquals(Arrays.asList("Bob", "Cy"),
                activity.getSession().getEdits().get(TagKeyword.ARTIST).getValues());
        save(activity, page);
        assertEquals(Arrays.asList("Bob", "Cy"), MediaFiles.open(mp3).getValues(TagKeyword.ARTIST));
    }

    @Test
    public void theYearIsPicked() throws Exception {
        final EditorActivity activity = start(mp3);
        final FileInfoFragment page = page(activity, 0);
        // Clicking the year opens a picker dialog instead of the keyboard.
        click(field(page, R.string.field_year));
        final DialogFragment dialog =
                (DialogFragment) activity.getFragmentManager().findFragmentByTag("YearPicker");
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The NumberPicker is found by searching the dialog's view tree, since the test has no id
        // for it.
        final NumberPicker picker = findPicker((ViewGroup) alert.getWindow().getDecorView());
        // The picker starts at the file's year.
        assertEquals(2004, picker.getValue());
        picker.setValue(1987);
        // Only the OK button copies the picked year into the field.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1987", field(page, R.string.field_year).getText().toString());
        save(activity, page);
        assertEquals(Collections.singletonList("1987"), MediaFiles.open(mp3).getValues(TagKeyword.YEAR));
    }

    private static NumberPicker findPicker(ViewGroup group) {
        // Depth-first search that returns the first NumberPicker found, or null if there is none
        // below group.
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof NumberPicker) {
                return (NumberPicker) child;
            } else if (child instanceof ViewGroup) {
                final NumberPicker picker = findPicker((ViewGroup) child);
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    /** Picks the image file through the page's add button. */
    private static void addPicture(EditorActivity activity, EditorFragmentBase page, File image) {
        // The add button must ask for any image through ACTION_GET_CONTENT.
        click(page.getView().findViewById(R.id.editor_btn_artwork));
        final Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // No app answers the request here, so the test calls onActivityResult itself with request
        // code 1 and the image's file URI.
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void picturesAreShownAddedRetypedAndRemoved() throws Exception {
        final File png = MediaFiles.write(folder.getRoot(), "cover.png",
                EditorTestSupport.png(Color.BLUE));
        final EditorActivity activity = start(mp3);
        final FileInfoFragment page = page(activity, 0);
        // The file's single red picture shows as one thumbnail.
        waitForThumbnails(page, 1);

        addPicture(activity, page, png);
        waitForThumbnails(page, 2);
        // The added picture is the second thumbnail; removing it brings the list back to one.
        click(((ViewGroup) page.getView().findViewById(R.id.editor_picture_list)).getChildAt(1)
                .findViewById(R.id.editor_picture_remove));
        waitForThumbnails(page, 1);

        // The MP3 picture's type is changed in its details dialog.
        click(((ViewGroup) page.getView().findViewById(R.id.editor_picture_list)).getChildAt(0)
                .findViewById(R.id.editor_picture_image));
        final DialogFragment details = (DialogFragment)
                activity.getFragmentManager().findFragmentByTag("ArtworkDetails");
        final AlertDialog alert = (AlertDialog) details.getDialog();
        final Spinner types = (Spinner) alert.findViewById(R.id.dialog_artwork_details_type);
        assertEquals("Front cover", types.getSelectedItem().toString());
        // The saved file shows list position 4 as COVER_BACK.
        types.setSelection(4);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The list is awaited again after the type change, before saving.
        waitForThumbnails(page, 1);
        save(activity, page);

        final Mp3Document saved = (Mp3Document) MediaFiles.open(mp3);
        final List<AttachedPictureFrame> pictures =
                new ArrayList<>(saved.getId3v2Tag().getPictures().values());
        assertEquals(1, pictures.size());
        assertEquals(AttachedPictureFrame.PictureType.COVER_BACK, pictures.get(0).getPictureType());
        // Changing the type keeps the picture's bytes.
        assertTrue(Arrays.equals(red, pictures.get(0).getData()));
    }

    @Test
    public void picturesOfSeveralFilesAreEditedTogether() throws Exception {
        final File png = MediaFiles.write(folder.getRoot(), "cover.png",
                EditorTestSupport.png(Color.BLUE));
        // The second file holds the red picture plus a green one, so red is shared and green is
        // not.
        final File other = MediaFiles.write(folder.getRoot(), "other.mp3",
                EditorTestSupport.mp3(red, EditorTestSupport.png(Color.GREEN)));
        final EditorActivity activity = start(mp3, other);
        ((SwitchCompat) ((Toolbar) activity.findViewById(R.id.editor_toolbar)).getMenu()
                .findItem(R.id.menu_edit_together).getActionView()).setChecked(true);
        idle();
        final EditorPicturesFragment together = (EditorPicturesFragment)
                activity.getFragmentManager().findFragmentById(R.id.editor_edit_together_fragment);
        // Both files hold the red picture; only the second holds the green one.
        final TextView additional =
                (TextView) together.getView().findViewById(R.id.editor_text_additional_pictures);
        // The shared page shows only pictures found in every file; the others are counted in the
        // note below.
        waitForThumbnails(together, 1);
        assertEquals(View.VISIBLE, additional.getVisibility());
        assertEquals("1 more picture is in some of the files", additional.getText().toString());

        // A picture added on the shared page goes into every file's in-memory tag.
        addPicture(activity, together, png);
        waitForThumbnails(together, 2);
        // 1 + 1 = 2 for the first file and 2 + 1 = 3 for the second.
        assertEquals(2, activity.getFiles().get(0).getTag().getPictureKeys().size());
        assertEquals(3, activity.getFiles().get(1).getTag().getPictureKeys().size());

        // Removing a shared thumbnail takes one picture out of each file.
        click(((ViewGroup) together.getView().findViewById(R.id.editor_picture_list)).getChildAt(0)
                .findViewById(R.id.editor_picture_remove));
        waitForThumbnails(together, 1);
        assertEquals(1, activity.getFiles().get(0).getTag().getPictureKeys().size());
        assertEquals(2, activity.getFiles().get(1).getTag().getPictureKeys().size());

        // Tagged files that share a cover have their tags removed together.
        final View remove = together.getView().findViewById(R.id.editor_btn_remove_tags);
        assertTrue(remove.isEnabled());
        ShadowToast.reset();
        click(remove);
        // One click removes the tags of both files, and the toast marks the end of the work.
        EditorTestSupport.waitForToast();
        assertTrue(MediaFiles.open(mp3).isUntagged() && MediaFiles.open(other).isUntagged());
        // The shared fragment is found again by id before its button is checked.
        assertFalse(((EditorFragmentBase) activity.getFragmentManager().findFragmentById(
                R.id.editor_edit_together_fragment)).getView()
                .findViewById(R.id.editor_btn_remove_tags).isEnabled());
    }

    @Test
    public void anotherEncodingRereadsTheFiles() throws Exception {
        // The title frame's text is encoded in windows-1251.
        final File cyrillic = MediaFiles.write(folder.getRoot(), "ru.mp3", MediaFiles.mp3(
                MediaFiles.id3(3, 0, 0, MediaFiles.frame(3, "TIT2", 0, 0,
                        MediaFiles.text("\u041f\u0440\u0438\u0432\u0435\u0442", "windows-1251"))),
                new byte[0], false));
        final EditorActivity activity = start(cyrillic);
        final FileInfoFragment page = page(activity, 0);
        final String before = field(page, R.string.field_title).getText().toString();
        // Read with the default encoding, the title does not match the expected text.
        assertNotEquals("\u041f\u0440\u0438\u0432\u0435\u0442", before);

        final Spinner encoding = (Spinner) page.getView().findViewById(R.id.editor_encoding);
        // The spinner starts on windows-1252.
        assertEquals("windows-1252", ((EncodingOption) encoding.getSelectedItem()).value);
        // The option is chosen by its value, not by its position, so reordering the list does not
        // break the test.
        for (int i = 0; i < encoding.getCount(); i++) {
            if (((EncodingOption) encoding.getItemAtPosition(i)).value.equals("windows-1251")) {
                encoding.setSelection(i);
            }
        }
        idle();
        // The new encoding reaches the session only after a delay, so the test waits until the
        // session reports windows-1251.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "windows-1251".equals(activity.getSession().getEncoding());
            }
        });
        // Once reread with the new encoding, the page shows the expected title.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442",
                field(page(activity, 0), R.string.field_title).getText().toString());
    }
}
