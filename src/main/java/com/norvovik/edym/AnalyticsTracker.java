/*
 * Sends analytics event and timing hits through one shared tracker and forwards throwables to
 * crash reporting. init must run before events or timings are sent, because they go through the
 * tracker it creates and resolve resource IDs through the resources it stores. The trackEvent
 * overloads each fill a default for what they omit (no label, a zero value or no custom
 * dimensions) and end in sendEvent. Opt-out follows a boolean preference and is applied again
 * whenever that preference changes. describeTagTypes sums up the tag formats of a set of files as
 * one label text.
 */
package com.norvovik.edym;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;
import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.id3.Mp3Document;
import com.norvovik.edym.box.Mp4Tags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Static helpers for analytics events, timings and crash reports. */
final class AnalyticsTracker {
    /**
     * Null until init runs; once it is set, later init calls do nothing.
     */
    private static volatile Tracker tracker;
    private static volatile Resources resources;
    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly;
     * without it, opt-out changes could stop being applied.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    static void init(Context context) {

        if (tracker == null) {

            final GoogleAnalytics ga = GoogleAnalytics.getInstance(context);

            ga.setDryRun(false);

            // Stored from the application context, so the static field does not hold on to the
            // passed context.
            resources = context.getApplicationContext().getResources();
            tracker = ga.newTracker(R.xml.analytics_tracker);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Applies the current setting before listening, so opt-out is correct from the start.
            updateOptOut(ga, prefs);

            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (key.equals(resources.getString(R.string.pref_tracking_key))) {
                        updateOptOut(ga, prefs);
                    }
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(prefListener);
        }
    }

    private static void updateOptOut(GoogleAnalytics ga, SharedPreferences prefs) {
        final boolean tracking = SettingsActivity.readBooleanPref(resources, prefs,
                R.string.pref_tracking_key,
                R.string.pref_tracking_default);
        // Tracking turned off in settings becomes an app-wide opt-out.
        ga.setAppOptOut(!tracking);

    }

    public static void trackEvent(int category, int action) {
        trackEvent(category, action, 0);
    }

    /**
     * A label resource ID of 0 or less means no label.
     */
    public static void trackEvent(int category, int action, int label) {
        trackEvent(category, action, label > 0 ? resources.getString(label) : null);
    }

    public static void trackEvent(int category, int action, String label) {
        trackEvent(category, action, label, 0);
    }

    public static void trackEvent(int category, int action, String label, long value) {
        trackEvent(category, action, label, value, Collections.<Integer, Integer>emptyMap());
    }

    public static void trackEvent(int category, int action, String label, long value,
                                  Map<Integer, Integer> dimensionValues) {
        final String categoryText = resources.getString(category);
        final String actionText = resources.getString(action);

        sendEvent(categoryText, actionText, label, value, dimensionValues);
    }

    public static void sendEvent(String category, String action, String label, long value,
                                  Map<Integer, Integer> dimensionValues) {
        HitBuilders.EventBuilder eventBuilder =
                new HitBuilders.EventBuilder(category, action);
        // A null label and a value of zero or less are left unset.
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        if (value > 0) {
            eventBuilder.setValue(value);
        }

        // Each key is an integer resource holding the custom dimension index, and each value is a
        // string resource with the dimension's text.
        for (Map.Entry<Integer, Integer> e : dimensionValues.entrySet()) {
            eventBuilder.setCustomDimension(resources.getInteger(e.getKey()),
                    resources.getString(e.getValue()));
        }

        tracker.send(eventBuilder.build());
    }

    /**
     * category and name are string resource IDs; a label ID of 0 or less sends no label.
     */
    public static void trackTiming(int category, long millis, int name, int label) {
        sendTiming(category, millis, name, label > 0 ? resources.getString(label) : null);
    }

    public static void sendTiming(int category, long millis, int name, String label) {

        HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder(
                resources.getString(category),
                resources.getString(name),
                millis);

        if (label != null) {
            timingBuilder.setLabel(label);
        }

        tracker.send(timingBuilder.build());
    }

    public static void logError(Throwable t) {
        FirebaseCrash.report(t);
    }

    /**
     * Returns the common description when all files share it, the mixed text as soon as two
     * differ, and null for an empty iterable. For example, two MP3s tagged only with ID3v2.4 give
     * the v2.4 text, while one of them plus a tagged MP4 gives the mixed text.
     */
    public static String describeTagTypes(Iterable<TagFile> metadata) {
        String describedType = null;
        for (TagFile entry : metadata) {
            String type = describeTagType(entry);
            if (describedType != null) {
                if (!describedType.equals(type)) {
                    return resources.getString(R.string.analytics_tag_type_mixed);
                }
            } else {
                describedType = type;
            }
        }

        return describedType;
    }

    /**
     * Collects a text for each tag present, ID3v1 before ID3v2, and joins them with a comma and
     * space, so an MP3 carrying ID3v1.1 and ID3v2.3 gives both texts in that order. Versions not
     * listed add nothing, and a file with no counted tag gets the none text.
     */
    private static String describeTagType(TagFile metadata) {

        List<Integer> typeDescriptions = new ArrayList<Integer>();
        if (metadata instanceof Mp3Document) {
            Mp3Document mp3 = (Mp3Document) metadata;
            if (mp3.getId3v1Tag() != null) {
                switch (mp3.getId3v1Tag().getVersion()) {
                    case ID3V1:
                        typeDescriptions.add(R.string.analytics_tag_type_id3v1);
                        break;

                    case ID3V11:
                        typeDescriptions.add(R.string.analytics_tag_type_id3v11);
                        break;

                    default:
                        break;
                }
            }

            if (mp3.getId3v2Tag() != null) {
                switch (mp3.getId3v2Tag().getVersion()) {
                    case ID3V23:
                        typeDescriptions.add(R.string.analytics_tag_type_id3v23);
                        break;

                    case ID3V24:
                        typeDescriptions.add(R.string.analytics_tag_type_id3v24);
                        break;

                    default:
                        break;
                }
            }

        } else if (metadata instanceof Mp4Tags) {
            // MP4 tags count as the iTunes type only when the tag is not empty.
            if (!metadata.isUntagged()) {
                typeDescriptions.add(R.string.analytics_tag_type_itunes);
            }
        }

        final String description;
        if (typeDescriptions.isEmpty()) {
            description = resources.getString(R.string.analytics_tag_type_none);

        } else {
            List<String> descriptionList = new ArrayList<String>(typeDescriptions.size());
            for (int resId : typeDescriptions) {
                descriptionList.add(resources.getString(resId));
            }

            description = TextUtils.join(", ", descriptionList);
        }

        return description;
    }
}
