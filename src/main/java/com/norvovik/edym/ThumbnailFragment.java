package com.norvovik.edym;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads thumbnail images for {@link ItemViewHolder}s. When possible covers are loaded
 * and resized or composited into stacks in background threads.
 */
public class ThumbnailFragment extends Fragment {
    static final String TAG = "FileBrowser/" + ThumbnailFragment.class.getSimpleName();

    private volatile int iconSize;

    private static final int MAX_STACK = 6;
    private static final int BASE_STACK_DEGREES = 12;
    private static final int BASE_STACK_ALPHA = 26;

    /** Size of the layers of a stacked thumbnail. */
    private volatile int stackIconSize;

    /** While set, thumbnails that are not cached are not loaded. */
    private volatile boolean loadingPaused;

    /** Loaded thumbnails by key. */
    private final LruCache<Uri, Bitmap> bitmapCache = new LruCache<Uri, Bitmap>(100);

    /** Tasks that are pending or being executed, by holder. */
    private final Map<ItemViewHolder, Future<Void>> pendingLoads =
            new HashMap<ItemViewHolder, Future<Void>>();

    /**
     * The handler holds the cache only through a weak reference, so queued messages do not keep
     * the cache reachable after the fragment is gone.
     */
    private final Handler resultHandler = new ThumbnailHandler(new WeakReference<LruCache<Uri, Bitmap>>(bitmapCache));

    private ExecutorService executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the cache, the executor and
        // the pending loads survive activity recreation.
        setRetainInstance(true);

        iconSize = getActivity().getResources().getDimensionPixelSize(R.dimen.icon_size);
        // Each stack layer is the icon size divided by the square root of 2, so a layer rotated by
        // 45 degrees still fits inside the icon; for example, an icon size of 96 gives
        // round(67.88) = 68.
        stackIconSize = (int) Math.round(iconSize / Math.sqrt(2));
        initExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs under the same lock as initExecutor's background replacement, so an executor
        // created after shutdown cannot be missed.
        synchronized (this) {
            cancelPendingLoads();
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /** Load a thumbnail image for a single file. */
    public void loadThumbnail(Uri key, ItemViewHolder holder, String path) {
        submitLoad(key, holder, true, null, path);
    }

    /** Load a thumbnail image for a single file. */
    public void loadThumbnail(Uri key, ItemViewHolder holder, String path, FileType fileType) {
        submitLoad(key, holder, true, fileType, path);
    }

    /** Load a thumbnail image for potentially multiple files. */
    public void loadThumbnail(Uri key, ItemViewHolder holder, String... paths) {
        submitLoad(key, holder, false, null, paths);
    }

    private void submitLoad(final Uri key, final ItemViewHolder holder,
                            final boolean single, final FileType fileType, String... paths) {
        // The main-thread check keeps cache lookups, holder updates and the pause flag consistent
        // with the UI thread that binds views.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("This method must be called on the main thread");
        }

        synchronized (this) {
            if (executor == null) {
                throw new IllegalStateException("Executor hasn't been initialized");
            } else if (executor.isShutdown()) {
                // After onDestroy the executor is shut down, and requests are dropped silently
                // instead of being rejected.
                return;
            }
        }

        // Null paths are removed from a copy, so a caller's array is never modified; if only nulls
        // were given, nothing is loaded and the holder keeps its current icon.
        final List<String> sources = new ArrayList<String>(Arrays.asList(paths));

        for (Iterator<String> it = sources.iterator(); it.hasNext(); ) {
            if (it.next() == null) {
                it.remove();
            }
        }

        if (!sources.isEmpty()) {
            Bitmap bitmap = bitmapCache.get(key);
            final int badgeRes = (fileType == null) ? 0 : fileType.badgeRes;
            // A cached bitmap is shown at once, even while loading is paused; the final false
            // argument is the same flag that the handler passes as true.
            if (bitmap != null) {
                synchronized (this) {
                    // a load still pending for the holder's earlier item would overwrite it
                    Future<Void> loadTask = pendingLoads.remove(holder);
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                }
                holder.setIcon(bitmap, badgeRes, false);

            } else if (!loadingPaused) {
                synchronized (this) {
                    // cancel an earlier load for the same holder
                    Future<Void> loadTask = pendingLoads.get(holder);
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = executor.submit(new Callable<Void>() {
                        @Override
                        public Void call() {

                            try {
                                Bitmap bitmap = single ?
                                        decodeSampled(sources.get(0), iconSize) :
                                        composeStack(sources);
                                // An interrupted task was cancelled or replaced, so its result is
                                // neither cached nor delivered. Neither is a null result from a
                                // failed decode, which the cache rejects; the holder keeps its
                                // type icon.
                                if (bitmap != null && !Thread.currentThread().isInterrupted()) {
                                    bitmapCache.put(key, bitmap);
                                    // The result is delivered on the main thread through the
                                    // handler, which reads the bitmap back from the cache by its
                                    // key.
                                    Message msg = Message.obtain(resultHandler, 0, holder);
                                    msg.arg1 = badgeRes;
                                    msg.getData().putParcelable("Uri", key);
                                    msg.sendToTarget();
                                }
                            } finally {
                                // The entry is removed under the lock whether the task finished
                                // or failed. An interrupted task was cancelled, and if it was
                                // replaced the entry is the new task's, so it stays.
                                synchronized (ThumbnailFragment.this) {
                                    if (!Thread.currentThread().isInterrupted()) {
                                        pendingLoads.remove(holder);
                                    }
                                }

                            }

                            return null;
                        }
                    });

                    pendingLoads.put(holder, loadTask);
                }
            }
        }
    }

    public void setLoadingPaused(boolean paused) {
        loadingPaused = paused;
    }

    private synchronized void cancelPendingLoads() {
        for (Future<Void> task : pendingLoads.values()) {
            task.cancel(true);
        }
    }

    /** Draws up to {@link #MAX_STACK} images as a rotated stack of fading layers. */
    private Bitmap composeStack(List<String> sources) {

        final Bitmap bitmap;
        // A single source is decoded at full icon size with no rotation or fading.
        if (sources.size() == 1) {
            // only one file
            bitmap = decodeSampled(sources.get(0), iconSize);

        } else {
            bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final Rect source = new Rect();

            final float inset = (iconSize - stackIconSize) / 2f;
            final RectF target = new RectF(inset, inset, iconSize - inset, iconSize - inset);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);

            final int max = Math.min(sources.size(), MAX_STACK);

            // The canvas is first rotated back by the total of all turns, so after each drawn
            // layer turns it forward, the top layer ends up unrotated. With 6 layers it starts at
            // -60 degrees.
            canvas.rotate(-BASE_STACK_DEGREES * (max - 1), iconSize / 2, iconSize / 2);

            // lower layers are more transparent, each higher layer less so
            int alpha = 255 - BASE_STACK_ALPHA * (max - 1);

            // loop backwards so top layer is drawn last
            for (int i = max - 1; i >= 0; i--) {
                Bitmap layer = decodeSampled(sources.get(i), stackIconSize);
                // Layers that fail to decode are skipped without advancing rotation or alpha, so
                // the top layer then stays rotated and partly transparent.
                if (layer != null) {
                    source.set(0, 0, layer.getWidth(), layer.getHeight());
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(layer, source, target, paint);
                    layer.recycle();
                    alpha += BASE_STACK_ALPHA;
                    canvas.rotate(BASE_STACK_DEGREES, iconSize / 2, iconSize / 2);
                }
            }

        }

        return bitmap;
    }

    /** Decodes an image file, subsampled to about the given size. */
    private static Bitmap decodeSampled(String path, int size) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the size can be checked without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int max = Math.max(options.outWidth, options.outHeight);
        if (max > size) {
            // inSampleSize is rounded down to nearest power of 2
            options.inSampleSize = max / size;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private synchronized void initExecutor() {
        if (executor == null) {
            // Older releases do not give a reliable core count, so a single thread is used until a
            // background scan of CPU entries sizes the pool.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // one thread per available processor
                int cores = Runtime.getRuntime().availableProcessors();
                executor = Executors.newFixedThreadPool(cores);
            } else {
                // start with single executor
                executor = Executors.newSingleThreadExecutor();
                // start a thread in background to read /sys/devices/system/cpu/ directory and
                // replace executor
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int cores = 1;
                        File[] files = new File("/sys/devices/system/cpu/").listFiles();
                        if (files != null) {
                            Collection<File> cpus = new ArrayList<File>(Arrays.asList(files));
                            for (Iterator<File> it = cpus.iterator(); it.hasNext();) {
                                if (!it.next().getName().matches("cpu\\d+")) {
                                    it.remove();
                                }
                            }

                            if (!cpus.isEmpty()) {
                                // Two of the counted cores are left free, with at least one
                                // thread; for example, 4 cpuN entries give 2 threads.
                                cores = Math.max(1, cpus.size() - 2);
                            }
                        }

                        synchronized (ThumbnailFragment.this) {
                            if (executor != null) {
                                // The old executor is shut down gracefully, so loads already
                                // submitted still finish.
                                executor.shutdown();
                            }
                            executor = Executors.newFixedThreadPool(cores);
                        }
                    }
                }).start();

            }
        }
    }

    private static class ThumbnailHandler extends Handler {
        final WeakReference<LruCache<Uri, Bitmap>> cacheRef;

        ThumbnailHandler(WeakReference<LruCache<Uri, Bitmap>> cacheRef) {
            this.cacheRef = cacheRef;
        }

        @Override
        public void handleMessage(Message message) {

            LruCache<Uri, Bitmap> cache = cacheRef.get();
            if (cache != null) {
                Uri key = message.getData().getParcelable("Uri");
                ItemViewHolder holder = (ItemViewHolder) message.obj;
                // The bitmap is read from the cache again and may have been evicted, so setIcon can
                // receive null.
                holder.setIcon(cache.get(key), message.arg1, true);
            }
        }

    }
}
