/*
 * Robolectric tests that start the main screen through its launcher intent and check its rules: a
 * second back press quits only within the window after the first, selection mode ends when its
 * last file is deselected, a folder is entered or the tab changes, folders show an empty or
 * missing-location message, and a denied storage permission gives a tab message with or without a
 * grant button. Each test grants the read permission before launch when it needs files listed,
 * since granting afterwards would leave the screen in its denied state.
 */
package com.norvovik.edym;

import static com.norvovik.edym.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules of the main screen: the back-press timer, selection, and what an empty list says. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Restores the cached network time and removes the tracking preference, so the next test
     * starts from the same state.
     */
    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() {
        media();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
    }

    /**
     * The toasts are reset first, so the latest toast can only come from this press: quitting
     * expects a finishing activity and no toast, staying expects the hint.
     */
    private static void assertBack(Activity a, boolean quits) {
        ShadowToast.reset();
        a.onBackPressed();
        assertEquals(quits, a.isFinishing());
        assertEquals(quits ? null : "Press back again to quit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTimer() throws Exception {
        grant();
        Activity a = launch(false);
        // Moves off the first tab and settles first, so the first press is not confused with the
        // tab change below.
        pager(a).setCurrentItem(1);
        settle();
        assertBack(a, false);
        // More than 3 s later the first press counts again.
        Thread.sleep(3100);
        assertBack(a, false);
        // Changing tabs starts the count anew.
        pager(a).setCurrentItem(2);
        settle();
        assertBack(a, false);
        // A second press inside the window quits.
        assertBack(a, true);
    }

    @Test
    public void selectionRules() throws Exception {
        grant();
        File band = dir(music(), "Band");
        mp3(band, "b.mp3", "Beta", "Art", "Alb", "2001", "1", 60);
        mp3(band, "c.mp3", "Gamma", "Art", "Alb", "2001", "2", 60);
        mp3(band, "d.mp3", "Delta", "Art", "Alb", "2001", "3", 60);
        mp3(music(), "a.mp3", "Alpha", "Art", "Alb", "2001", "1", 60);
        Activity a = launch(false);
        // Waits for the background load: the folder row, then the file row, shown by track number
        // as "1. Alpha".
        waitFor(() -> rows(a, 0).size() == 2 && rows(a, 0).get(1).startsWith("1. Alpha"));
        // A folder cannot be selected.
        assertFalse(row(a, 0, "Band").performLongClick());
        assertFalse(selecting(a));
        // Deselecting the last file ends the selection.
        row(a, 0, "1. Alpha").performLongClick();
        settle();
        assertTrue(selecting(a));
        row(a, 0, "1. Alpha").performClick();
        settle();
        assertFalse(selecting(a));
        // A click while selecting toggles the row, so no activity is started.
        assertEquals(0, started(a).size());
        // Going into a folder ends it, and no row of that folder stays chosen.
        row(a, 0, "1. Alpha").performLongClick();
        settle();
        row(a, 0, "Band").performClick();
        waitFor(() -> rows(a, 0).size() == 3 && rows(a, 0).get(1).startsWith("2. Gamma"));
        assertFalse(selecting(a));
        // Row 1 held Alpha before; the folder's row at the same position must not inherit the
        // chosen state.
        assertFalse(list(a, 0).getChildAt(1).isActivated());
        // Another tab ends it too.
        row(a, 0, "1. Beta").performLongClick();
        settle();
        assertTrue(selecting(a));
        pager(a).setCurrentItem(1);
        settle();
        assertFalse(selecting(a));
        assertFalse(list(a, 0).getChildAt(0).isActivated());
    }

    @Test
    public void emptyAndMissingFolder() throws Exception {
        grant();
        dir(music(), "Band");
        File gone = dir(music(), "Gone");
        Activity a = launch(false);
        // Band and Gone both listed; the empty text is hidden while rows exist.
        waitFor(() -> rows(a, 0).size() == 2);
        assertEquals(null, empty(a, 0));
        row(a, 0, "Band").performClick();
        waitFor(() -> empty(a, 0) != null);
        assertEquals("Nothing here", empty(a, 0));
        a.onBackPressed();
        waitFor(() -> rows(a, 0).size() == 2);
        // Deleted after listing, so its row is still shown but opening it finds no folder.
        gone.delete();
        row(a, 0, "Gone").performClick();
        waitFor(() -> "This location is not available".equals(empty(a, 0)));
        // The grant button stays hidden because the permission is already granted.
        assertEquals(View.GONE, page(a, 0).findViewById(R.id.browser_btn_grant_permission).getVisibility());
    }

    @Test
    public void deniedWithoutRationale() throws Exception {
        Activity a = launch(false);
        waitFor(() -> empty(a, 0) != null);
        assertEquals("Edym needs permission to read your storage to show your files. You can "
                + "allow it in the system settings.", empty(a, 0));
        assertEquals(View.GONE, page(a, 0).findViewById(R.id.browser_btn_grant_permission).getVisibility());
        // Without a button to tap, the permission is asked for at once.
        assertTrue(started(a).size() > 0);
    }

    @Test
    public void deniedWithRationale() throws Exception {
        // With a rationale to show, the music tab offers a button instead of asking at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(READ, true);
        Activity a = launch(false);
        waitFor(() -> empty(a, 1) != null);
        assertEquals("Edym needs permission to read your storage to show your music. Tap Grant "
                + "permission to allow it.", empty(a, 1));
        // Nothing is requested until the button is tapped.
        assertEquals(0, started(a).size());
        View button = page(a, 1).findViewById(R.id.browser_btn_grant_permission);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent request = started(a).get(0);
        // Robolectric records the permission request as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
    }
}
