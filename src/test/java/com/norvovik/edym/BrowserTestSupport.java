package com.norvovik.edym;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Music folders, a MediaStore stand-in and the launcher start for the main-screen tests. */
final class BrowserTestSupport {

    /** The activity started last, the process it runs in, and the network time before it. */
    private static Activity activity;
    private static Context process;
    /**
     * The NtpTimeLoader cache value seen at the first launch of a test, so that done() can put it
     * back.
     */
    private static long ntpTime;

    private BrowserTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static File music() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * mkdirs() result is ignored, so an existing folder is reused as it is.
     */
    static File dir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * An MP3 file: an ID3v2.3 tag (TIT2, TPE1, TALB, TYER, TRCK), then three MPEG-1 Layer III
     * frames, 128 kbps at 44.1 kHz, the first with a Xing header counting the frames of the given
     * length.
     */
    static File mp3(File dir, String name, String title, String artist, String album,
                    String year, String track, int seconds) throws IOException {
        // Each ID3 frame is the 4-letter id, a 4-byte size, 2 flag bytes, then an encoding byte of
        // 0 (ISO-8859-1) and the text. The size counts the encoding byte, hence text.length + 1.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        String[][] frames = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year},
                {"TRCK", track}};
        for (String[] frame : frames) {
            // Characters outside ISO-8859-1 are replaced by '?', so tests must give Latin-1 text.
            byte[] text = frame[1].getBytes(StandardCharsets.ISO_8859_1);
            tag.write(frame[0].getBytes(StandardCharsets.ISO_8859_1));
            // Only the low size byte is set, so each text must stay under 255 bytes or the size
            // wraps.
            tag.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            tag.write(text);
        }
        int size = tag.size();
        // Frames of 1152 samples at 44.1 kHz: 10 s gives 441000 / 1152 = 382, plus one = 383. Even
        // 0 s gives one frame.
        int count = (int) (seconds * 44100L / 1152) + 1;
        // Flags 0,0,0,1 mean only the frame count field follows, big-endian.
        byte[] xing = {'X', 'i', 'n', 'g', 0, 0, 0, 1, (byte) (count >> 24), (byte) (count >> 16),
                (byte) (count >> 8), (byte) count};
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ID3v2.3.0 with no flags. The size is synchsafe, 7 bits per byte, and only the two
            // low bytes are written, so the tag must stay under 16384 bytes. For example, 300
            // becomes 2, 44.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)});
            tag.writeTo(out);
            for (int i = 0; i < 3; i++) {
                // 144 * 128000 / 44100 = 417.96 gives 417 bytes per unpadded frame.
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                // The Xing header follows the 32 bytes of side information.
                System.arraycopy(xing, 0, frame, 36, i == 0 ? xing.length : 0);
                out.write(frame);
            }
        }
        return file;
    }

    /** Registers the MediaStore stand-in and returns it, empty. */
    static MediaProvider media() {
        // Registered under the "media" authority, so MediaStore queries through the content
        // resolver reach this provider.
        return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Starts the launcher activity that the manifest names, as Android starts it. */
    static Activity launch(boolean firstRun) throws Exception {
        // Skips the first-run flow. commit() writes at once, before the activity reads the
        // preference.
        if (!firstRun) {
            app().getSharedPreferences("BrowserParameters", Context.MODE_PRIVATE).edit()
                    .putBoolean("FirstRunHappened", true).commit();
        }
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Whatever action, data and extras the intent has are kept; only its component is set to the
     * manifest's launcher activity.
     */
    static Activity launch(Intent intent) throws Exception {
        // Each test is a new process: the analytics tracker is set up again for its preferences.
        // The network time counts as already fetched, so no test sends a packet.
        if (process != app()) {
            process = app();
            // Saved once per test, before the value of 1 below replaces it.
            ntpTime = ReflectionHelpers.getStaticField(NtpTimeLoader.class, "cachedTime");
            ReflectionHelpers.setStaticField(AnalyticsTracker.class, "tracker", null);
            AnalyticsTracker.init(app());
        }
        // Set before every launch, so even a later launch in the same test finds the time already
        // fetched.
        ReflectionHelpers.setStaticField(NtpTimeLoader.class, "cachedTime", 1L);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Fails with a NullPointerException if the manifest declares no launcher activity.
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() runs the full create, start and resume sequence before the looper is settled.
        activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** After a test: the network time as it was, tracking on again, for the next tests. */
    static void done() {
        // Only acts if this test launched something; otherwise the saved time belongs to an
        // earlier test.
        if (process == app()) {
            ReflectionHelpers.setStaticField(NtpTimeLoader.class, "cachedTime", ntpTime);
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .remove(app().getString(R.string.pref_tracking_key)).commit();
        }
    }

    /** Lets background loads finish and runs the main looper, the clock moving on by 100 ms. */
    static void settle() {
        // Five steps: 100 ms of real sleep and 500 ms on the main looper clock.
        for (int i = 0; i < 5; i++) {
            step();
        }
    }

    static void step() {
        try {
            // Real time for background threads to move on; the looper clock alone does not run
            // them.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The screen draws a frame, which runs the layout animations.
        View decor = activity.getWindow().getDecorView();
        // Width is 0 until layout has run, and a bitmap cannot be 0 wide.
        if (decor.getWidth() > 0) {
            // Views read their drawing time from the attach info, so it is set to the advanced
            // clock for animations to make progress.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"),
                    "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888)));
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Real time, not looper time, because the condition may depend on background threads.
        long end = System.nanoTime() + 10_000_000_000L;
        // A condition that already holds skips the steps, but settle() still runs. Exceptions from
        // the condition reach the test.
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting");
            }
            step();
        }
        settle();
    }

    /** The activities started since the last call, oldest first (permission requests too). */
    static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Inserting at the front reverses the order in which the intents are taken, giving oldest
        // first.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        return intents;
    }

    static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.main_pager);
    }

    /** The page view of a tab. */
    static View page(Activity activity, int tab) {
        // The tag FragmentPagerAdapter gives its pages. It is null, and this throws, for a tab
        // whose page was never created.
        String tag = "android:switcher:" + R.id.main_pager + ":" + tab;
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    static RecyclerView list(Activity activity, int tab) {
        return (RecyclerView) page(activity, tab).findViewById(android.R.id.list);
    }

    static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Null for a view that is missing, INVISIBLE or GONE, so callers see hidden text as
        // absent.
        return text == null || text.getVisibility() != View.VISIBLE ? null : text.getText().toString();
    }

    /** The texts of each shown row: its lines joined by " | ". */
    static List<String> rows(Activity activity, int tab) {
        RecyclerView list = list(activity, tab);
        List<String> rows = new ArrayList<>();
        // Only rows laid out now, not every adapter item; rows scrolled off are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> lines = new ArrayList<>();
            for (int id : new int[]{R.id.item_line_1, R.id.item_line_1_side, R.id.item_line_2, R.id.item_line_3}) {
                String line = text(row, id);
                // Empty and hidden lines are dropped, so a row reads e.g. "Title | Artist" without
                // empty separators.
                if (!TextUtils.isEmpty(line)) {
                    lines.add(line);
                }
            }
            rows.add(TextUtils.join(" | ", lines));
        }
        return rows;
    }

    /** The resource each shown row's icon was made from. */
    static List<Integer> icons(Activity activity, int tab) {
        RecyclerView list = list(activity, tab);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.item_icon);
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    /** A finger down at fromY, moving to toY in steps of 20 px, 50 ms apart, then up there. */
    static void drag(View view, float x, float fromY, float toY, boolean lift) {
        long time = SystemClock.uptimeMillis();
        // Every event keeps the down time; only the event time grows.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        float step = Math.signum(toY - fromY) * 20;
        float y = fromY;
        long t = time;
        // The last move is cut to toY. For example, 100 to 145 moves to 120, 140 and 145 at +50,
        // +100 and +150 ms. Equal ends give no moves.
        while (y != toY) {
            y = Math.abs(toY - y) < 20 ? toY : y + step;
            t += 50;
            view.dispatchTouchEvent(MotionEvent.obtain(time, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // With lift false the finger stays down, leaving the view mid-gesture.
        if (lift) {
            // The finger lifts 1 s after the last move, at the last position.
            view.dispatchTouchEvent(MotionEvent.obtain(time, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** The action mode bar on the toolbar, while a selection is on. */
    static boolean selecting(Activity activity) {
        View bar = activity.findViewById(R.id.action_mode_bar);
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }

    /** Taps an item of the action mode bar. */
    static void actionItem(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        // Breadth-first through the bar, the list growing as it is read. A missing bar is a null
        // entry, which ends in the assertion below.
        views.add(activity.findViewById(R.id.action_mode_bar));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ActionMenuItemView
                    && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
                view.performClick();
                settle();
                return;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        throw new AssertionError("No action item " + id);
    }

    static String breadcrumb(Activity activity, int tab) {
        return text(page(activity, tab), R.id.browser_current_item);
    }

    static String empty(Activity activity, int tab) {
        return text(page(activity, tab), android.R.id.empty);
    }

    /** Taps the shown row whose first line is the given text. */
    static View row(Activity activity, int tab, String line1) {
        RecyclerView list = list(activity, tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out now are searched; the error lists them to show what was there.
            if (line1.equals(text(list.getChildAt(i), R.id.item_line_1))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + line1 + " in " + rows(activity, tab));
    }
}
