/*
 * Applies one tag operation, write or delete, to a batch of tag files on a background thread and
 * reports how many succeeded. onPreExecute claims the editor's FileHolderFragment writing flag.
 * doInBackground runs the operation on each file and sends the average time of the successful ones
 * to analytics. onPostExecute hands the (total, succeeded) pair back to the same fragment.
 */
package com.norvovik.edym;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Pair;

import com.norvovik.edym.metadata.TagFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SaveTagsTask extends AsyncTask<TagFile, Void, Pair<Integer, Integer>> {
    private static final String LOG_TAG = EditorActivity.TAG + "/" + SaveTagsTask.class.getSimpleName();

    /**
     * Each constant binds a TagFile call to the analytics label under which its timing is
     * reported.
     */
    enum Operation {
        WRITE(R.string.analytics_timing_average_tag_writing) {
            @Override
            void apply(TagFile tags) throws IOException {
                tags.write();
            }
        }, DELETE(R.string.analytics_timing_average_tag_deletion) {
            @Override
            void apply(TagFile tags) throws IOException {
                tags.delete();
            }
        };

        final int labelResId;

        Operation(int labelResId) {
            this.labelResId = labelResId;
        }

        abstract void apply(TagFile tags) throws IOException;
    }

    private final Operation operation;

    private final EditorActivity.FileHolderFragment listener;

    SaveTagsTask(Operation operation, EditorActivity.FileHolderFragment listener) {
        this.operation = operation;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // The holder's writing flag marks a write in progress (the writing bar): the task cancels
        // itself while another one runs, otherwise it sets the flag until its result arrives.
        if (listener.isWriting()) {
            // A task cancelled here does not get onPostExecute, so it delivers no result and
            // leaves the running task's flag untouched.
            cancel(true);
        } else {
            listener.markWriting();
        }
    }

    @Override
    protected Pair<Integer, Integer> doInBackground(TagFile... tagFiles) {
        int total = tagFiles.length;
        List<TagFile> tags = new ArrayList<>(tagFiles.length);
        long averageTime = 0;
        for (TagFile t : tagFiles) {
            long start = SystemClock.uptimeMillis();
            // A failure is logged and the loop moves on, so one bad file does not stop the batch,
            // and its time is not counted.
            try {
                operation.apply(t);
                averageTime += SystemClock.uptimeMillis() - start;
                tags.add(t);
            } catch (IOException e) {
                AnalyticsTracker.logError(e);
            }
        }
        // The average covers successes only. For example, three files where two succeed in 40 and
        // 60 ms send 50 ms and return (3, 2). With no successes no timing is sent, which also
        // avoids dividing by zero.
        if (! tags.isEmpty()) {
            averageTime /= tags.size();
            String tagTypes = AnalyticsTracker.describeTagTypes(tags);
            AnalyticsTracker.sendTiming(R.string.analytics_category_editor, averageTime,
                    operation.labelResId, tagTypes);
        }
        return new Pair<>(total, tags.size());
    }

    @Override
    protected void onPostExecute(Pair<Integer, Integer> result) {
        listener.setPendingResult(result);
    }
}
