package com.norvovik.edym;

import static com.norvovik.edym.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The jobs of the main screen, each from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MediaProvider media;

    @After
    public void tearDown() {
        done();
    }

    @Before
    public void setUp() {
        media = media();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void library() {
        media.artist(1, "Artist A", 2, 3).artist(2, "Solo", 1, 1)
                .album(10, 1, "Album X", "Artist A", "2001", null)
                .album(11, 1, "Album Y", "Artist A", "2003", null)
                .album(12, 2, "Zeta", "Solo", "1999", null)
                .track(100, 10, "/m/x2.mp3", 2, "Second", 200000, "2001", "Album X", "Artist A")
                .track(101, 10, "/m/x1.mp3", 1, "First", 180000, "2001", "Album X", "Artist A")
                .track(102, 11, "/m/y1.m4a", 1, "Other", 60000, "2003", "Album Y", "Artist A")
                .track(103, 12, "/m/z1.mp3", 1, "Zed", 61000, "1999", "Zeta", "Solo");
    }

    @Test
    public void start() throws Exception {
        Activity a = launch(false);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.main_toolbar);
        assertNotNull(((AppCompatActivity) a).getSupportActionBar());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.main_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Files", "Artists", "Albums", "Tracks"), titles);
        tabs.getTabAt(2).select();
        settle();
        assertEquals(2, pager(a).getCurrentItem());
        pager(a).setCurrentItem(3);
        settle();
        assertEquals(3, tabs.getSelectedTabPosition());
        // The page transformer shrinks and fades the page next to the current one.
        assertEquals(0.8f, page(a, 2).getScaleX(), 0.01f);
        assertEquals(0.7f, page(a, 2).getAlpha(), 0.01f);
        assertEquals(1f, page(a, 3).getScaleX(), 0.01f);
        Menu menu = toolbar.getMenu();
        for (int id : new int[]{R.id.menu_open_picker, R.id.menu_settings, R.id.menu_welcome,
                R.id.menu_about, R.id.menu_home}) {
            assertTrue(menu.findItem(id).isVisible());
        }
    }

    @Test
    public void firstRun() throws Exception {
        Activity a = launch(true);
        DialogFragment welcome =
                (DialogFragment) a.getFragmentManager().findFragmentByTag("DialogWelcome");
        assertTrue(welcome.getDialog().isShowing());
        TextView message = (TextView) welcome.getDialog().findViewById(android.R.id.message);
        Spanned html = (Spanned) message.getText();
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        // The pages asked for the permission while it was denied; the runs that the links start
        // find it granted and ask for nothing.
        grant();
        List<String> targets = new ArrayList<>();
        for (ClickableSpan link : html.getSpans(0, html.length(), ClickableSpan.class)) {
            if (link instanceof URLSpan) {
                assertTrue(((URLSpan) link).getURL(), ((URLSpan) link).getURL()
                        .matches("market://details\\?id=com.norvovik.edym|mailto:edym@example.com"));
                continue;
            }
            started(a);
            link.onClick(message);
            Intent intent = started(a).get(0);
            assertEquals(EdymActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(a.getPackageName(), intent.getComponent().getPackageName());
            targets.add(intent.getStringExtra("com.norvovik.edym.extra.OPEN_TARGET"));
            Activity opened = launch(intent);
            switch (targets.get(targets.size() - 1)) {
                case "FileBrowser":
                    assertEquals(0, pager(opened).getCurrentItem());
                    break;
                case "Picker":
                    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started(opened).get(0).getAction());
                    break;
                default:
                    assertNotNull(opened.getFragmentManager().findFragmentByTag("DialogAbout"));
            }
        }
        assertEquals(Arrays.asList("FileBrowser", "Picker", "About"), targets);
        // Permission requests wait for the dialog, then go out, once each.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(Collections.emptyList(), started(a));
        welcome.dismiss();
        settle();
        assertEquals(1, started(a).size());
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // A later run asks at once and shows no welcome; the menu item shows it again.
        Activity later = launch(false);
        assertNull(later.getFragmentManager().findFragmentByTag("DialogWelcome"));
        assertNotNull(shadowOf(later).getLastRequestedPermission());
        shadowOf(later).clickMenuItem(R.id.menu_welcome);
        settle();
        assertNotNull(later.getFragmentManager().findFragmentByTag("DialogWelcome"));
    }

    @Test
    public void browseFiles() throws Exception {
        grant();
        File band = dir(music(), "Band");
        mp3(band, "b.mp3", "Beta", "Art", "Alb", "2001", "1", 75);
        mp3(music(), "a.mp3", "Alpha", "Art", "Alb", "2001", "3", 180);
        new File(music(), "c.m4a").createNewFile();
        new File(music(), "notes.txt").createNewFile();
        Activity a = launch(false);
        waitFor(() -> rows(a, 0).size() == 3 && rows(a, 0).get(1).contains("|"));
        assertEquals(Arrays.asList("Band", "3. Alpha | 03:00 | Alb - 2001 | Art",
                "c.m4a | Could not read this file"), rows(a, 0));
        assertEquals(Arrays.asList(R.drawable.ic_list_folder, R.drawable.ic_list_mp3,
                R.drawable.ic_list_mp4), icons(a, 0));
        assertEquals(music().getPath(), breadcrumb(a, 0));
        Menu menu = ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_home).isEnabled());
        row(a, 0, "Band").performClick();
        waitFor(() -> rows(a, 0).equals(Collections.singletonList("1. Beta | 01:15 | Alb - 2001 | Art")));
        assertEquals(band.getPath(), breadcrumb(a, 0));
        settle();
        assertTrue(menu.findItem(R.id.menu_home).isEnabled());
        a.onBackPressed();
        waitFor(() -> rows(a, 0).size() == 3);
        assertEquals(music().getPath(), breadcrumb(a, 0));
        row(a, 0, "Band").performClick();
        waitFor(() -> rows(a, 0).size() == 1);
        shadowOf(a).clickMenuItem(R.id.menu_home);
        waitFor(() -> rows(a, 0).size() == 3);
        assertEquals(music().getPath(), breadcrumb(a, 0));
        assertFalse(menu.findItem(R.id.menu_home).isEnabled());
    }

    @Test
    public void mediaLibrary() throws Exception {
        grant();
        library();
        Activity a = launch(false);
        waitFor(() -> rows(a, 1).size() == 2);
        assertEquals(Arrays.asList("Artist A | 2 albums, 3 tracks", "Solo | 1 album, 1 track"),
                rows(a, 1));
        assertNull(breadcrumb(a, 1));
        pager(a).setCurrentItem(1);
        row(a, 1, "Artist A").performClick();
        waitFor(() -> rows(a, 1).equals(Arrays.asList("Album X - 2001 | Artist A",
                "Album Y - 2003 | Artist A")));
        assertEquals("Artist A", breadcrumb(a, 1));
        row(a, 1, "Album X - 2001").performClick();
        waitFor(() -> rows(a, 1).equals(Arrays.asList(
                "1. First | 03:00 | Album X - 2001 | Artist A",
                "2. Second | 03:20 | Album X - 2001 | Artist A")));
        assertEquals("Artist A \u27a0 Album X", breadcrumb(a, 1));
        pager(a).setCurrentItem(2);
        waitFor(() -> rows(a, 2).size() == 3);
        assertEquals(Arrays.asList("Album X - 2001 | Artist A", "Album Y - 2003 | Artist A",
                "Zeta - 1999 | Solo"), rows(a, 2));
        row(a, 2, "Zeta - 1999").performClick();
        waitFor(() -> rows(a, 2).equals(Arrays.asList("1. Zed | 01:01 | Zeta - 1999 | Solo")));
        assertEquals("Zeta", breadcrumb(a, 2));
        pager(a).setCurrentItem(3);
        waitFor(() -> rows(a, 3).size() == 4);
        assertEquals(Arrays.asList("First | 03:00 | Artist A - Album X (2001)",
                "Other | 01:00 | Artist A - Album Y (2003)",
                "Second | 03:20 | Artist A - Album X (2001)",
                "Zed | 01:01 | Solo - Zeta (1999)"), rows(a, 3));
    }

    @Test
    public void thumbnails() throws Exception {
        grant();
        File art = new File(music(), "cover.png");
        music().mkdirs();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", art);
        for (int i = 10; i < 40; i++) {
            media.album(i, 1, "Album " + i, "Artist", "2001", art.getPath());
        }
        media.track(100, 10, "/m/t.mp3", 1, "T", 1000, "2001", "Album 10", "Artist");
        media.artist(1, "Artist", 30, 30);
        Activity a = launch(false);
        // The artist's row shows a stack of its albums' art.
        waitFor(() -> arts(list(a, 1)) == 1);
        pager(a).setCurrentItem(2);
        RecyclerView list = list(a, 2);
        waitFor(() -> list.getChildCount() > 0 && arts(list) == list.getChildCount());
        TransitionDrawable icon = (TransitionDrawable) icon(list.getChildAt(0)).getDrawable();
        assertTrue(((RoundedBitmapDrawable) icon.getDrawable(1)).isCircular());
        // Rows bound while the finger scrolls the list get no art until the list is idle.
        drag(list, 100, 280, 40, false);
        settle();
        assertTrue(list.getChildCount() + " " + arts(list), arts(list) < list.getChildCount());
        drag(list, 100, 40, 40, true);
        waitFor(() -> arts(list) == list.getChildCount());
        // A track row gets the art with the file type's badge.
        list.scrollToPosition(0);
        settle();
        row(a, 2, "Album 10 - 2001").performClick();
        waitFor(() -> rows(a, 2).size() == 1 && arts(list) == 1);
        LayerDrawable badged = (LayerDrawable)
                ((TransitionDrawable) icon(list.getChildAt(0)).getDrawable()).getDrawable(1);
        assertTrue(((RoundedBitmapDrawable) badged.getDrawable(0)).isCircular());
        assertEquals(R.drawable.ic_list_mp3_badge,
                shadowOf(badged.getDrawable(1)).getCreatedFromResId());
    }

    private static ImageView icon(View row) {
        return (ImageView) row.findViewById(R.id.item_icon);
    }

    /** The file that a row's art was decoded from. */
    private static String artPath(View row) {
        Drawable drawable = icon(row).getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return shadowOf(((RoundedBitmapDrawable) drawable).getBitmap()).getCreatedFromPath();
    }

    /** Lets the art loads blocked on a FIFO read, and later ones, find the image there. */
    private static void release(File fifo, File image) throws Exception {
        try (RandomAccessFile writer = new RandomAccessFile(fifo, "rw")) {
            File copy = new File(image.getPath() + ".copy");
            Files.copy(image.toPath(), copy.toPath());
            Files.move(copy.toPath(), fifo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        settle();
    }

    private static void reload(Activity a) {
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void albumsReload() throws Exception {
        grant();
        music().mkdirs();
        File art = new File(music(), "b.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", art);
        // Art that loads until the test lets it: reads of a FIFO wait for a writer.
        File[] slow = {new File(music(), "a1.png"), new File(music(), "a2.png")};
        for (File fifo : slow) {
            assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        }
        Activity a = launch(false);
        pager(a).setCurrentItem(2);
        waitFor(() -> empty(a, 2) != null);
        RecyclerView list = list(a, 2);
        // Reloads of the same list show the albums added since.
        media.album(1, 1, "B", "X", "2001", art.getPath());
        reload(a);
        waitFor(() -> arts(list) == 1);
        media.album(2, 1, "A1", "X", "2001", slow[0].getPath());
        reload(a);
        waitFor(() -> rows(a, 2).size() == 2);
        assertEquals(Arrays.asList("A1 - 2001 | X", "B - 2001 | X"), rows(a, 2));
        // The first row gets another album while its art loads, then the one already loaded.
        List<Map<String, Object>> albums = media.tables.get("albums");
        albums.remove(1);
        media.album(3, 1, "A2", "X", "2001", slow[1].getPath());
        reload(a);
        waitFor(() -> rows(a, 2).get(0).startsWith("A2"));
        release(slow[0], art);
        albums.remove(1);
        reload(a);
        waitFor(() -> rows(a, 2).size() == 1);
        release(slow[1], art);
        settle();
        // The loads begun for the other albums do not reach the row.
        assertEquals(art.getPath(), artPath(list.getChildAt(0)));
    }

    /** How many shown rows have their album art, cross-faded in. */
    private static int arts(RecyclerView list) {
        int arts = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            arts += icon(list.getChildAt(i)).getDrawable() instanceof TransitionDrawable ? 1 : 0;
        }
        return arts;
    }

    private static List<Boolean> activated(Activity a) {
        List<Boolean> states = new ArrayList<>();
        RecyclerView list = list(a, 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            states.add(list.getChildAt(i).isActivated());
        }
        return states;
    }

    private static List<Uri> uris(Intent intent) {
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
            uris.add(intent.getClipData().getItemAt(i).getUri());
        }
        return uris;
    }

    @Test
    public void selectAndOpen() throws Exception {
        grant();
        dir(music(), "Band");
        File[] files = {mp3(music(), "a.mp3", "Alpha", "Art", "Alb", "2001", "1", 60),
                mp3(music(), "b.mp3", "Beta", "Art", "Alb", "2001", "2", 60)};
        Activity a = launch(false);
        waitFor(() -> rows(a, 0).size() == 3 && rows(a, 0).get(2).startsWith("2. Beta"));
        started(a);
        row(a, 0, "1. Alpha").performClick();
        assertEquals(Collections.singletonList(Uri.fromFile(files[0])), uris(started(a).get(0)));
        row(a, 0, "2. Beta").performLongClick();
        settle();
        assertTrue(selecting(a));
        assertEquals(Arrays.asList(false, false, true), activated(a));
        row(a, 0, "1. Alpha").performClick();
        row(a, 0, "2. Beta").performClick();
        settle();
        assertEquals(Arrays.asList(false, true, false), activated(a));
        actionItem(a, R.id.menu_select_all);
        assertEquals(Arrays.asList(false, true, true), activated(a));
        actionItem(a, R.id.menu_open);
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(files[0]), Uri.fromFile(files[1]))),
                new HashSet<>(uris(started(a).get(0))));
        assertFalse(selecting(a));
        assertEquals(Arrays.asList(false, false, false), activated(a));
    }

    @Test
    public void picker() throws Exception {
        grant();
        Activity a = launch(false);
        shadowOf(a).clickMenuItem(R.id.menu_open_picker);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        Intent intent = pick.intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertEquals("audio/*", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(new HashSet<>(Arrays.asList("audio/mpeg", "audio/mp3", "audio/mp4")),
                new HashSet<>(Arrays.asList(intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
        started(a);
        Uri one = Uri.parse("content://docs/1");
        Uri two = Uri.parse("content://docs/2");
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(one));
        assertEquals(Collections.singletonList(one), uris(started(a).get(0)));
        ClipData clip = ClipData.newRawUri(null, one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(Arrays.asList(one, two), uris(started(a).get(0)));
        shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), started(a));
    }

    @Test
    public void settingsAndAbout() throws Exception {
        grant();
        Activity a = launch(false);
        started(a);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                started(a).get(0).getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_about);
        settle();
        DialogFragment about =
                (DialogFragment) a.getFragmentManager().findFragmentByTag("DialogAbout");
        assertTrue(about.getDialog().isShowing());
        assertEquals("Edym 1.0.3", text(about.getDialog().getWindow().getDecorView(), R.id.about_title));
        assertEquals("market://details?id=" + a.getPackageName(), link(about, R.id.about_link_market));
        assertEquals("mailto:edym@example.com", link(about, R.id.about_link_email));
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", link(about, R.id.about_license));
    }

    private static String link(DialogFragment dialog, int id) {
        TextView view = (TextView) dialog.getDialog().findViewById(id);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void back() throws Exception {
        grant();
        Activity a = launch(false);
        pager(a).setCurrentItem(1);
        settle();
        a.onBackPressed();
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Activity b = launch(false);
        b.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void fastScroll() throws Exception {
        grant();
        for (int i = 10; i < 90; i++) {
            media.track(i, 1, "/m/" + i + ".mp3", 1, "T" + i, 1000, "2001", "Album", "Artist");
        }
        Activity a = launch(false);
        pager(a).setCurrentItem(3);
        waitFor(() -> rows(a, 3).size() > 0);
        RecyclerView list = list(a, 3);
        View handle = page(a, 3).findViewById(R.id.browser_scroll_handle);
        assertEquals(handle.getWidth(), handle.getTranslationX(), 0);
        drag(list, 100, 250, 50, true);
        settle();
        assertEquals(0, handle.getTranslationX(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals(handle.getWidth(), handle.getTranslationX(), 0);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        drag(handle, 10, 0, handle.getHeight() / 2, false);
        settle();
        assertTrue(layout.findFirstVisibleItemPosition() <= 40 && layout.findLastVisibleItemPosition() >= 40);
        drag(handle, 10, handle.getHeight() / 2, handle.getHeight(), true);
        settle();
        assertEquals(79, layout.findLastVisibleItemPosition());
        assertEquals("T89", rows(a, 3).get(rows(a, 3).size() - 1).split(" ")[0]);
    }

    @Test
    public void permissionResult() throws Exception {
        library();
        mp3(music(), "a.mp3", "Alpha", "Art", "Alb", "2001", "1", 60);
        Activity a = launch(false);
        waitFor(() -> empty(a, 0) != null && empty(a, 1) != null);
        assertTrue(empty(a, 0), empty(a, 0).contains("files"));
        assertTrue(empty(a, 1), empty(a, 1).contains("music"));
        grant();
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> rows(a, 0).size() == 1 && rows(a, 1).size() == 2);
        assertNull(empty(a, 0));
        assertNull(empty(a, 1));
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    private static void assertHit(String hit) {
        assertTrue(hit + " not in " + hits(), hits().contains(hit));
    }

    @Test
    public void analytics() throws Exception {
        grant();
        library();
        dir(music(), "Band");
        mp3(music(), "a.mp3", "Alpha", "Art", "Alb", "2001", "1", 60);
        Activity a = launch(false);
        waitFor(() -> rows(a, 0).size() == 2 && rows(a, 0).get(1).startsWith("1."));
        assertTrue(hits().toString(), hits().toString().matches(
                ".*\\{&t=timing, &utc=Browser, &utv=View elements load, &utt=\\d+, &utl=Filesystem}.*"));
        assertTrue(hits().toString().contains("&utl=Artists}"));
        pager(a).setCurrentItem(2);
        settle();
        assertHit("{&t=event, &ec=Browser, &ea=Go to tab, &el=Albums}");
        pager(a).setCurrentItem(0);
        waitFor(() -> rows(a, 0).size() == 2);
        shadowOf(a).clickMenuItem(R.id.menu_about);
        assertHit("{&t=event, &ec=Browser, &ea=Menu about}");
        row(a, 0, "1. Alpha").performClick();
        assertHit("{&t=event, &ec=Browser, &ea=Open files, &ev=1, &cd1=MP3}");
        row(a, 0, "Band").performClick();
        assertHit("{&t=event, &ec=Browser, &ea=Open folder}");
        waitFor(() -> rows(a, 0).isEmpty());
        a.onBackPressed();
        assertHit("{&t=event, &ec=Browser, &ea=Go up}");
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.pref_tracking_key), false).commit();
        ShadowLog.clear();
        waitFor(() -> rows(a, 0).size() == 2);
        pager(a).setCurrentItem(1);
        settle();
        shadowOf(a).clickMenuItem(R.id.menu_about);
        row(a, 1, "Solo").performClick();
        settle();
        assertEquals(Collections.emptyList(), hits());
    }
}
