/*
 * Hosts the preference screen and provides static helpers that read tag-writing settings. On first
 * run, applyDefaultEncoding seeds the single-byte encoding preference from the device language.
 * resolveEncoding picks a usable charset by falling back through stored and default values, and
 * createWriteOptions wraps the preferences in a WriteOptions view. SettingsFragment loads the
 * screen, keeps list summaries showing the chosen entry and reports each preference change to
 * analytics.
 */
package com.norvovik.edym;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.norvovik.edym.id3.Id3Version;
import com.norvovik.edym.id3.TagOptions;
import com.norvovik.edym.id3.TextEncoding;
import com.norvovik.edym.id3.WriteOptions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Maps a language code from Locale.getLanguage to the Windows single-byte code page used as
     * the default encoding. Languages not listed keep the default set from the settings resource.
     */
    private static final Map<String, String> LANGUAGE_ENCODINGS;
    static {
        Map<String, String> encodings = new HashMap<>();
        encodings.put("hr", "windows-1250"); // Croatian
        encodings.put("cs", "windows-1250"); // Czech
        encodings.put("de", "windows-1250"); // German
        encodings.put("hu", "windows-1250"); // Hungarian
        encodings.put("pl", "windows-1250"); // Polish
        encodings.put("ro", "windows-1250"); // Romanian
        encodings.put("sk", "windows-1250"); // Slovak
        encodings.put("sl", "windows-1250"); // Slovenian
        encodings.put("sq", "windows-1250"); // Albanian
        encodings.put("ru", "windows-1251"); // Russian
        encodings.put("be", "windows-1251"); // Belarusian
        encodings.put("bg", "windows-1251"); // Bulgarian
        encodings.put("sr", "windows-1251"); // Serbian
        encodings.put("mk", "windows-1251"); // Macedonian
        encodings.put("el", "windows-1253"); // Greek
        encodings.put("tr", "windows-1254"); // Turkish
        encodings.put("iw", "windows-1255"); // Hebrew
        encodings.put("ar", "windows-1256"); // Arabic
        encodings.put("et", "windows-1257"); // Estonian
        encodings.put("lv", "windows-1257"); // Latvian
        encodings.put("lt", "windows-1257"); // Lithuanian
        encodings.put("vi", "windows-1258"); // Vietnamese
        LANGUAGE_ENCODINGS = encodings;
    }

    static void applyDefaultEncoding(Context context) {
        // Read the first-run flag before setDefaultValues sets it
        SharedPreferences internal = context.getSharedPreferences(
                "_has_set_default_values", MODE_PRIVATE);
        boolean hasSetDefaults = internal.getBoolean("_has_set_default_values", false);
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        // Only the first run writes here, so later runs leave a chosen encoding untouched. For
        // example, with a Russian locale, language ru stores windows-1251 as the encoding
        // preference.
        if (!hasSetDefaults) {
            String language = Locale.getDefault().getLanguage();
            String defaultEncoding = LANGUAGE_ENCODINGS.get(language);
            if (!TextUtils.isEmpty(defaultEncoding)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(context.getString(R.string.pref_encoding_key), defaultEncoding)
                        .apply();
            }
        }
    }

    static String resolveEncoding(Context context, String encoding) {
        String defaultEncodingName = context.getString(R.string.pref_encoding_default);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodingName = prefs.getString(
                context.getString(R.string.pref_encoding_key), defaultEncodingName);
        Set<String> charsets = Charset.availableCharsets().keySet();
        // The fallback order is the given name, the stored preference, the resource default, then
        // the platform default charset. A name counts only if it is a key of availableCharsets.
        // For example, a null encoding with windows-1251 stored and available returns
        // windows-1251.
        if (encoding == null || !charsets.contains(encoding)) {
            if (charsets.contains(encodingName)) {
                encoding = encodingName;
            } else if (charsets.contains(defaultEncodingName)) {
                encoding = defaultEncodingName;
            } else {
                encoding = Charset.defaultCharset().name();
            }
        }
        return encoding;
    }

    static WriteOptions createWriteOptions(final Context context, final boolean scanByPreference,
            final String encodingName) {
        // Each getter reads the preferences when it is called, not when the object is built, so a
        // setting changed later applies to the next call. Only scanByPreference and encodingName
        // are fixed at creation.
        return new WriteOptions() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);

            @Override
            public TagOptions getTagOptions() {
                boolean useUnicode = readBooleanPref(context, preferences, R.string.pref_unicode_tags_key,
                        R.string.pref_unicode_tags_default);
                Id3Version version = getId3Version();
                TextEncoding encoding;
                // With Unicode off, text is single-byte. With Unicode on, ID3v2.4 gets UTF-8 and
                // ID3v2.3 gets UTF-16, using the version from getId3Version.
                if (!useUnicode) {
                    encoding = TextEncoding.SINGLE_BYTE;
                } else if (version == Id3Version.ID3V24) {
                    encoding = TextEncoding.UTF_8;
                } else {
                    encoding = TextEncoding.UTF_16;
                }
                boolean preserveVersion = readBooleanPref(context, preferences,
                        R.string.pref_preserve_id3_version_key, R.string.pref_preserve_id3_version_default);
                return new TagOptions.Builder(version, preserveVersion, encoding, getSingleByteCharset()).build();
            }

            @Override
            public boolean isFullScan() {
                // Every frame is scanned when scanByPreference is false. When it is true, the scan
                // depends on the scan preference.
                return !scanByPreference || readBooleanPref(context, preferences, R.string.pref_scan_mp3_key, R.string.pref_scan_mp3_default);
            }

            @Override
            public String getSingleByteCharset() {
                // Returns the name passed to createWriteOptions as is; resolveEncoding is not
                // applied here.
                return encodingName;
            }

            @Override
            public File getFile() {
                // The external cache is used only when external storage is mounted and
                // getExternalCacheDir returns a directory; otherwise the internal cache directory
                // is returned.
                File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null;
                return cacheDir != null ? cacheDir : context.getCacheDir();
            }

            private Id3Version getId3Version() {
                String versionStr = preferences.getString(context.getString(R.string.pref_id3v2_version_key), context.getString(R.string.pref_id3v2_version_default));
                Id3Version version;
                // Only the strings 2.3 and 2.4 are accepted; any other stored value throws
                // AssertionError.
                switch (versionStr) {
                    case "2.4":
                        version = Id3Version.ID3V24;
                        break;
                    case "2.3":
                        version = Id3Version.ID3V23;
                        break;
                    default:
                        throw new AssertionError("Unrecognized version: " + versionStr);
                }
                return version;
            }
        };
    }

    static boolean readBooleanPref(Context context, SharedPreferences preferences, int keyRes,
                                           int defaultRes) {
        return readBooleanPref(context.getResources(), preferences, keyRes, defaultRes);
    }

    static boolean readBooleanPref(Resources resources, SharedPreferences preferences,
                                           int keyRes, int defaultRes) {
        // The default comes from a string resource. Boolean.parseBoolean gives true only for the
        // text true, ignoring case, so any other text means false.
        boolean defaultValue = Boolean.parseBoolean(resources.getString(defaultRes));
        return preferences.getBoolean(resources.getString(keyRes), defaultValue);
    }

    private static void setupSummaries(PreferenceGroup group) {
        // Recurses into nested groups, so list preferences inside categories also get summaries.
        for (int i=0; i<group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                setupSummaries((PreferenceGroup) pref);
            } else if (pref instanceof ListPreference) {
                final ListPreference listPref = (ListPreference) pref;
                // The summary starts as the entry for the stored value, and the listener below
                // refreshes it on each change.
                listPref.setSummary(listPref.getEntry());
                listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference listPref = (ListPreference) preference;
                        CharSequence[] entries = listPref.getEntries();
                        // newValue must be one of the list's entry values: otherwise
                        // findIndexOfValue returns -1 and the array access throws. Returning true
                        // lets the change be stored.
                        int i = listPref.findIndexOfValue(newValue.toString());
                        listPref.setSummary(entries[i]);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // display the fragment as the main content
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Kept in a field because SharedPreferences holds change listeners only weakly, and an
         * anonymous listener passed inline could be collected and stop firing. Each change sends
         * the key and its new value, or <null> when the key was removed, as a settings analytics
         * event.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Object value = sharedPreferences.getAll().get(key);
                String valueStr = value == null ? "<null>" : value.toString();
                AnalyticsTracker.sendEvent(getString(R.string.analytics_category_settings),
                        key, valueStr, 0L, Collections.<Integer, Integer>emptyMap());
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.settings);
            setupSummaries(getPreferenceScreen());
            // This registration pairs with the unregistration in onDestroy, so events are sent
            // only while the fragment exists.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        }
    }
}
