package com.norvovik.edym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

/**
 * The ad decision of EdymActivity, timed by the stand-in NtpTestServer. NtpTimeLoader keeps a
 * fetched time for the process, so the tests whose fetch must fail run first (names in order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EdymActivityAdsTest {
    private static final long WEEK = 7 * 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private NtpTestServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void a1_noNtpAnswer_noAdAndErrorReported() throws Exception {
        assertFetchFails(launch(true));
    }

    @Test
    public void a2_kissOfDeathFromEveryServer_noAdAndErrorReported() throws Exception {
        server = NtpTestServer.start();
        server.reply(NtpTestServer.Reply.KISS_OF_DEATH);
        assertFetchFails(launch(true));
    }

    @Test
    public void b_firstRun_fetchesNoTimeAndRequestsNoAd() throws Exception {
        server = NtpTestServer.start();
        EdymActivity activity = launch(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getLoaderManager().getLoader(1));
        assertNoAd(activity);
    }

    @Test
    public void c_adShownUntilClicked_thenPausedForAWeek() throws Exception {
        server = NtpTestServer.start();
        long start = System.currentTimeMillis();
        EdymActivity activity = launch(true);
        final AdView adView = adView(activity);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adView.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(1, adView.getChildCount());

        adView.performClick();
        assertEquals(View.GONE, adView.getVisibility());
        // Network time: the fake elapsedRealtime of Robolectric plus the time from the stand-in,
        // which is this machine's clock at the fetch; the fake clock runs ahead while idling.
        long clicked = adPrefs(activity).getLong("LastTimeAdClicked", 0);
        assertTrue(clicked > start - 1000 && clicked < System.currentTimeMillis() + 60000);

        ShadowLog.clear();
        EdymActivity withinWeek = launch(true);
        awaitDecision(R.string.analytics_label_decision_hide_little_time_passed);
        assertNoAd(withinWeek);

        adPrefs(activity).edit().putLong("LastTimeAdClicked", System.currentTimeMillis() - WEEK - 60000).commit();
        ShadowLog.clear();
        EdymActivity weekLater = launch(true);
        awaitDecision(R.string.analytics_label_decision_show);
        assertEquals(View.VISIBLE, adView(weekLater).getVisibility());
    }

    /** Starts EdymActivity from the launcher intent, after an earlier run or as the first run. */
    private EdymActivity launch(boolean firstRunHappened) {
        context.getSharedPreferences("BrowserParameters", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstRunHappened", firstRunHappened).commit();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(EdymActivity.class, intent).setup().get();
    }

    private static AdView adView(EdymActivity activity) {
        return (AdView) activity.findViewById(R.id.main_adview);
    }

    private static void assertNoAd(EdymActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView(activity).getVisibility());
        assertEquals(0, adView(activity).getChildCount());
    }

    private static void assertFetchFails(EdymActivity activity) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowLog.getLogsForTag("FirebaseCrash").isEmpty();
            }
        });
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("FirebaseCrash").get(0);
        assertEquals(Log.ERROR, report.type);
        assertTrue(report.throwable instanceof NtpClient.AllServersFailedException);
        // Three tries for the last server left, after back-offs of 15 s and 30 s.
        assertTrue(SystemClock.elapsedRealtime() >= 45000);
        assertNoAd(activity);
    }

    private static SharedPreferences adPrefs(EdymActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** Waits for the analytics hit of the ad decision with the given label. */
    private void awaitDecision(int label) throws Exception {
        final String decision = context.getString(R.string.analytics_action_ad_decision_made);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
                    if (item.msg.contains(decision)) {
                        return true;
                    }
                }
                return false;
            }
        });
        String hit = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hit = item.msg.contains(decision) ? item.msg : hit;
        }
        assertTrue(hit, hit.contains(context.getString(label)));
    }

    /** Runs the main looper until the background work of the loader has brought the condition. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }
}
