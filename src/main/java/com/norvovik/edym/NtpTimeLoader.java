/*
 * Fetches the current time from public NTP pool servers in the background. The last successful
 * value is kept in a static field shared by every instance, so later loaders deliver it without
 * another network query.
 */
package com.norvovik.edym;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Async loader for NTP time.
 */
class NtpTimeLoader extends AsyncTaskLoader {
    private static final List<String> NTP_SERVERS = Arrays.asList(
            "0.pool.ntp.org",
            "1.pool.ntp.org",
            "2.pool.ntp.org",
            "3.pool.ntp.org");
    private static final String TAG = "FileBrowser/" +
            NtpTimeLoader.class.getSimpleName();

    private static long cachedTime;

    NtpTimeLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object time) {
        setResult((Long) time);
    }

    @Override
    public Object loadInBackground() {
        return fetchNetworkTime();
    }

    @Override
    protected void onStartLoading() {
        // Zero marks that no time has been fetched yet, so the network is queried.
        if (cachedTime != 0) {
            setResult(cachedTime);
        } else {
            forceLoad();
        }
    }

    public void setResult(Long time) {
        // A failed query delivers null without touching the cached time, so the next start tries
        // the network again.
        if (time == null) {
            super.deliverResult(null);
        } else {
            cachedTime = time;
            super.deliverResult(time);
        }
    }

    public Long fetchNetworkTime() {
        try {
            final NtpClient client = new NtpClient(NTP_SERVERS);
            return client.queryTime();
        } catch (NtpClient.AllServersFailedException e) {
            AnalyticsTracker.logError(e);
        }
        return null;
    }
}
