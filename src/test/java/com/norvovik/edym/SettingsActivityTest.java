/*
 * Robolectric tests for the settings screen and for the static SettingsActivity helpers that turn
 * stored preferences into encodings and write options. Every test reads or writes one shared
 * store, the default SharedPreferences of the Robolectric application, through prefs(). The same
 * store is what the helpers under test consult. The values a test commits there are what the next
 * helper call sees, so each test sets what it needs just before the call it checks.
 */
package com.norvovik.edym;

import static com.norvovik.edym.MediaFiles.context;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.norvovik.edym.id3.TagOptions;
import com.norvovik.edym.id3.TextEncoding;
import com.norvovik.edym.id3.WriteOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

/** The settings screen and the static helpers that read the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The same store SettingsActivity and its helpers read, so a commit here changes what they
     * return on their next call.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    @Test
    public void screenShowsPreferencesWithEntriesAndReportsChanges() {
        // Initialised before the activity is built because the change listener below is expected
        // to log an event under the tag Analytics, which the test reads back.
        AnalyticsTracker.init(context());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        // The preferences live in a PreferenceFragment placed at android.R.id.content, so its
        // screen is fetched from there.
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // Six preferences: the two lists checked below and the four check boxes in the loop.
        assertEquals(6, screen.getPreferenceCount());
        ListPreference encoding = (ListPreference) screen.findPreference("encoding");
        ListPreference version = (ListPreference) screen.findPreference("id3v2_version");
        // With nothing stored yet, both summaries show the entry for the default value.
        assertEquals("Western European (Windows-1252)", encoding.getSummary());
        assertEquals("ID3v2.3", version.getSummary());
        for (String key : new String[]{"unicode_tags", "preserve_id3_version", "scan_mp3", "tracking"}) {
            assertTrue(screen.findPreference(key) instanceof CheckBoxPreference);
        }

        // Cleared so that get(0) below is the log line caused by this change and not an earlier
        // one.
        ShadowLog.clear();
        // Calling the listener directly only reports acceptance (true); it does not store the
        // value, hence the separate setValue before the summary and stored string are checked.
        assertTrue(version.getOnPreferenceChangeListener().onPreferenceChange(version, "2.4"));
        version.setValue("2.4");
        assertEquals("ID3v2.4", version.getSummary());
        assertEquals("2.4", prefs().getString("id3v2_version", null));
        String hit = ShadowLog.getLogsForTag("Analytics").get(0).msg;
        // The logged hit carries the category, the preference key and the new value as &ec, &ea
        // and &el parameters; the hit itself is the failure message.
        assertTrue(hit, hit.contains("&ec=Settings") && hit.contains("&ea=id3v2_version") && hit.contains("&el=2.4"));
    }

    @Test
    public void tagContextReadsTheCurrentSettings() {
        // With no stored settings, unicode on and ID3v2.3 give UTF_16; the boolean true yields no
        // full scan, while false at the next check yields one.
        WriteOptions options = SettingsActivity.createWriteOptions(context(), true, "windows-1250");
        TagOptions tagOptions = options.getTagOptions();
        assertEquals(TextEncoding.UTF_16, tagOptions.getEncoding());
        assertEquals("windows-1250", tagOptions.getSingleByteCharset());
        assertFalse(options.isFullScan());
        assertTrue(SettingsActivity.createWriteOptions(context(), false, "x").isFullScan());
        assertTrue(options.getFile().isDirectory());

        // The same options object reports the new settings after the commit, so its getters read
        // preferences when called, not when the object was created; version 2.4 turns UTF_16 into
        // UTF_8.
        prefs().edit().putString("id3v2_version", "2.4").putBoolean("scan_mp3", true).commit();
        assertEquals(TextEncoding.UTF_8, options.getTagOptions().getEncoding());
        assertTrue(options.isFullScan());
        // With unicode_tags off the encoding is SINGLE_BYTE whatever the version.
        prefs().edit().putBoolean("unicode_tags", false).commit();
        assertEquals(TextEncoding.SINGLE_BYTE, options.getTagOptions().getEncoding());
    }

    @Test
    public void firstStartWritesTheLocaleEncoding() {
        // The default locale is JVM-wide, so it is saved here and restored in finally to keep the
        // Russian locale from leaking into other tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            SettingsActivity.applyDefaultEncoding(context());
            assertEquals("windows-1251", prefs().getString("encoding", null));
            assertTrue(prefs().getBoolean("unicode_tags", false));
            // A second call must keep an encoding that is already stored rather than overwrite it
            // with the locale's one.
            prefs().edit().putString("encoding", "windows-1250").commit();
            SettingsActivity.applyDefaultEncoding(context());
            assertEquals("windows-1250", prefs().getString("encoding", null));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void resolveEncodingFallsBackToSettingThenDefault() {
        // Order tried: a usable given charset, then the stored setting, then windows-1252; an
        // unknown name, given or stored, is skipped.
        assertEquals("windows-1251", SettingsActivity.resolveEncoding(context(), "windows-1251"));
        assertEquals("windows-1252", SettingsActivity.resolveEncoding(context(), null));
        prefs().edit().putString("encoding", "windows-1257").commit();
        assertEquals("windows-1257", SettingsActivity.resolveEncoding(context(), "no-such-charset"));
        prefs().edit().putString("encoding", "no-such-charset").commit();
        assertEquals("windows-1252", SettingsActivity.resolveEncoding(context(), null));
    }
}
