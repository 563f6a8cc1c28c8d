package com.norvovik.edym;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the editor as the browser does, on files the tests make, and waits for its background
 * work.
 */
final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /** An intent as the browser builds it: the files' URIs in the ClipData. */
    static Intent intentFor(File... files) {
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ClipData clip = null;
        for (File file : files) {
            final ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData(null, new String[]{"audio/*"}, item);
            } else {
                clip.addItem(item);
            }
        }
        intent.setClipData(clip);
        return intent;
    }

    static void grantWrite() {
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the editor and waits until its files are loaded. */
    static EditorActivity start(File... files) throws Exception {
        return loaded(Robolectric.buildActivity(EditorActivity.class, intentFor(files)).setup()
                .get());
    }

    /** Waits until the started editor has loaded its files, or is finishing. */
    static EditorActivity loaded(final EditorActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() || activity.getSession() != null;
            }
        });
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for background work to post back. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    /** Idles until a toast reports the end of a save or removal. */
    static void waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
    }

    /** The page shown for the file at the position. */
    static FileInfoFragment page(EditorActivity activity, int position) {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.editor_pager);
        pager.setCurrentItem(position, false);
        idle();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof FileInfoFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("FilePosition") == position) {
                return (FileInfoFragment) fragment;
            }
        }
        throw new AssertionError("No page " + position);
    }

    /** A small real PNG image of one colour. */
    static byte[] png(int color) {
        final android.graphics.Bitmap bitmap =
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An MP3 with an ID3v2.3 tag of a few text frames and the given PNG pictures. */
    static byte[] mp3(byte[]... pictures) {
        final List<byte[]> frames = new ArrayList<>(Arrays.asList(
                MediaFiles.frame(3, "TIT2", 0, 0, "Title"),
                MediaFiles.frame(3, "TPE1", 0, 0, "Ann/Bob"),
                MediaFiles.frame(3, "TALB", 0, 0, "Album"),
                MediaFiles.frame(3, "TRCK", 0, 0, "3/12"),
                MediaFiles.frame(3, "TYER", 0, 0, "2004")));
        for (byte[] picture : pictures) {
            frames.add(MediaFiles.frame(3, "APIC", 0, 0, "image/png", 0, 3, "Front", 0, picture));
        }
        return MediaFiles.mp3(MediaFiles.id3(3, 0, 64, frames.toArray(new byte[0][])),
                new byte[0], false);
    }

    static View click(View view) {
        view.performClick();
        idle();
        return view;
    }
}
