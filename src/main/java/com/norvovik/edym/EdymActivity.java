/*
 * Runs the main screen: a four-tab pager of browser fragments, a toolbar menu, a banner ad and a
 * first-run welcome flow. onCreate builds the pager and tab bindings and acts on an optional
 * launch target from the intent. It then reads shared preferences to decide whether this is the
 * first run. On a first run it shows the welcome dialog and holds permission requests made through
 * requestPermission until that dialog is dismissed; on later runs it starts a loader whose network
 * time decides whether to request an ad. Permission results and the pager settling are passed on
 * to every fragment recorded in the adapter's tag map, and back presses go to the current fragment
 * before a double-press quit.
 */
package com.norvovik.edym;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the dismiss callback so that closing the welcome dialog can release the held
 * permission requests.
 */
public class EdymActivity extends AppCompatActivity
        implements InfoDialogFragment.InfoDismissListener {

    /**
     * The order of this list fixes the tab positions; adapter items, page titles, analytics labels
     * and the FILES launch target all index into it.
     */
    private static final List<BrowserFragment.BrowserMode> tabs = Arrays.asList(
            BrowserFragment.BrowserMode.FILES,
            BrowserFragment.BrowserMode.ARTISTS,
            BrowserFragment.BrowserMode.ALBUMS,
            BrowserFragment.BrowserMode.TRACKS);
    
    /**
     * Pages shrink and fade as they move away from the centre, and are pulled back toward it so
     * neighbours stay close.
     */
    private static final ViewPager.PageTransformer pageTransformer =
            new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {

                    // Pages more than one page-width from the centre are made fully transparent.
                    if (position < -1 || position > 1) {

                        page.setAlpha(0);

                    } else {

                        final float minScale = 0.8f;
                        // Scale falls linearly with distance but never below 0.8: position 0 gives
                        // 1.0, position 0.1 gives 0.9, and position 0.2 or beyond gives 0.8.
                        final float scale = Math.max(minScale, 1 - Math.abs(position));

                        page.setScaleX(scale);
                        page.setScaleY(scale);

                        final int pageWidth = page.getWidth();
                        // Scaling shrinks around the page centre and leaves a gap, so the page
                        // shifts by half the lost width toward the current page. A 1000 px page at
                        // scale 0.8 loses 200 px and moves 100 px, leftward for pages on the right
                        // (position >= 0) and rightward for pages on the left.
                        final float scaleOffset = pageWidth * (1 - scale) / 2;
                        final int direction = position >= 0 ? -1 : 1;
                        page.setTranslationX(direction * scaleOffset);

                        final float minAlpha = 0.7f;
                        // Maps scale 0.8..1 linearly onto alpha 0.7..1; scale 0.9 gives 0.7 + 0.1
                        // * 0.3 / 0.2 = 0.85.
                        final float alpha =
                                minAlpha + (scale - minScale) * (1 - minAlpha) / (1 - minScale);
                        page.setAlpha(alpha);
                    }
                }
            };

    private TagPagerAdapter pagerAdapter;
    private ViewPager pager;
    private AdView adView;

    /**
     * True only in the activity that first finds the FirstRunHappened flag unset, and carried
     * across recreation through the saved state.
     */
    private boolean firstRun;
    /**
     * While false, requestPermission stores permissions in pendingPermissions instead of asking
     * for them.
     */
    private boolean permissionRequestsAccepted;
    /**
     * An insertion-ordered set, so a permission requested twice is held once, and held permissions
     * are asked for in request order.
     */
    private final Set<String> pendingPermissions = new LinkedHashSet<>();
    /**
     * Wall-clock time of the back press that last showed the quit toast; 0 means no press is
     * waiting for confirmation.
     */
    private long lastBackPressTime;

    /**
     * Callbacks for loader 1: an NtpTimeLoader supplies a network time, and onTimeLoaded uses it
     * to decide whether to request a banner ad.
     */
    private final LoaderManager.LoaderCallbacks<Long> adLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Long>() {

                @Override
                public Loader<Long> onCreateLoader(int id, Bundle args) {
                    return new NtpTimeLoader(EdymActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<Long> loader, Long data) {
                    onTimeLoaded(loader, data);
                }

                @Override
                public void onLoaderReset(Loader<Long> loader) {
                }

                public void onTimeLoaded(Loader<Long> loader, final Long networkTime) {

                    // With no network time, no ad is requested and the ad view is left as it is.
                    if (networkTime != null) {

                        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        final long lastTimeAdClicked =
                                prefs.getLong("LastTimeAdClicked", 0);
                        // The current time is taken as elapsedRealtime plus the loaded value.
                        // onAdOpened stores the click time computed the same way, so both values
                        // are compared on one scale.
                        final long dateNow = SystemClock.elapsedRealtime() + networkTime;
                        // Ads stay hidden while fewer than 604,800,000 ms (seven days) have passed
                        // since the stored click time.
                        final boolean hide =
                                dateNow - lastTimeAdClicked < 604800000L;

                        AnalyticsTracker.trackEvent(
                                R.string.analytics_category_ads,
                                R.string.analytics_action_ad_decision_made,
                                hide ?
                                        R.string.analytics_label_decision_hide_little_time_passed :
                                            R.string.analytics_label_decision_show);

                        if (!hide) {

                            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                            adView.loadAd(adRequestBuilder.build());
                            // The banner becomes visible only once an ad has actually loaded.
                            adView.setAdListener(new AdListener() {

                                @Override
                                public void onAdLoaded() {

                                    adView.setVisibility(View.VISIBLE);

                                    AnalyticsTracker.trackEvent(
                                            R.string.analytics_category_ads,
                                            R.string.analytics_action_ad_shown);
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {

                                    AnalyticsTracker.trackEvent(
                                            R.string.analytics_category_ads,
                                            R.string.analytics_action_ad_failed_to_load,
                                            String.valueOf(errorCode));
                                }

                                @Override
                                public void onAdOpened() {

                                    // Opening the ad hides the banner at once and stores the click
                                    // time, which starts the seven-day hide window for the next
                                    // decisions.
                                    adView.setVisibility(View.GONE);

                                    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                                    prefs.edit()
                                            .putLong(
                                                    "LastTimeAdClicked",
                                                    SystemClock.elapsedRealtime() + networkTime)
                                            .apply();

                                    AnalyticsTracker.trackEvent(
                                            R.string.analytics_category_ads,
                                            R.string.analytics_action_ad_clicked);
                                }
                            });
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        SettingsActivity.applyDefaultEncoding(this);

        AnalyticsTracker.init(this);

        MobileAds.initialize(getApplicationContext(), getString(R.string.application_ad_id));

        ForegroundHelper.applyWindowForeground(
                this,
                Preconditions.requireNonNull((FrameLayout) findViewById(R.id.shadow_overlay)));

        final FragmentManager fragmentManager = getFragmentManager();
        // The fragment manager restores added fragments when the activity is recreated, so the
        // headless ThumbnailFragment is added only when none exists under its tag; otherwise a
        // duplicate would be added.
        if (fragmentManager.findFragmentByTag(ThumbnailFragment.TAG) == null) {

            final ThumbnailFragment fragment = new ThumbnailFragment();
            fragmentManager
                    .beginTransaction()
                    .add(fragment, ThumbnailFragment.TAG)
                    .commit();
        }

        // Supplies one BrowserFragment per tab. The adapter's fragmentTags map (position to
        // fragment tag) is what the later code uses to find live fragments.
        pagerAdapter = new TagPagerAdapter(getFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return BrowserFragment.newInstance(tabs.get(position));
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(tabs.get(position).titleRes);
            }
        };

        pager = Preconditions.requireNonNull((ViewPager) findViewById(R.id.main_pager));
        pager.setAdapter(pagerAdapter);
        // false keeps the pages' normal drawing order.
        pager.setPageTransformer(false, pageTransformer);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        final TabLayout tabLayout = Preconditions.requireNonNull(
                (TabLayout) findViewById(R.id.main_tabs));
        tabLayout.setupWithViewPager(pager);
        // Keeps tab selection and the current page in step in both directions.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    int position,
                    float positionOffset,
                    int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    
                    // once the pager settles, tell each attached fragment whether it is the
                    // current page
                    
                    final FragmentManager fragmentManager = getFragmentManager();

                    // Only positions the adapter has recorded are visited, and a recorded tag
                    // whose fragment is gone is skipped by the null check.
                    for (int i = 0; i < pagerAdapter.fragmentTags.size(); i++) {
                        
                        final int position = pagerAdapter.fragmentTags.keyAt(i);
                        final String fragmentTag = pagerAdapter.fragmentTags.get(position);
                        final BrowserFragment fragment =
                                (BrowserFragment) fragmentManager.findFragmentByTag(fragmentTag);
                        
                        if (fragment != null) {
                            
                            fragment.updateSelectionMode(position == pager.getCurrentItem());
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                
                // Switching tabs resets the double-back timer, so a back press on the new tab
                // starts a fresh confirmation.
                lastBackPressTime = 0;

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_go_to_tab_with_elements,
                        tabs.get(position).analyticsLabelRes);
            }
        });


        adView = Preconditions.requireNonNull((AdView) findViewById(R.id.main_adview));

        final Intent intent = getIntent();
        // The launch target is applied only on a fresh start, so recreating the activity does not
        // open the picker or dialog again.
        final String target = intent.getStringExtra("com.norvovik.edym.extra.OPEN_TARGET");

        if (savedInstanceState == null && target != null) {

            switch (target) {
                case "FileBrowser":
                    pager.setCurrentItem(tabs.indexOf(BrowserFragment.BrowserMode.FILES));
                    break;
                case "Picker":
                    openFilePicker();
                    break;
                case "About":
                    showAboutDialog();
                    break;
                default:
                    // An unrecognised target string throws an AssertionError.
                    throw new AssertionError("Unknown target: " + target);
            }
        }

        // The stored flag is written as soon as it is found unset, so only the very first launch
        // sees firstRun true. After recreation the value comes back from the saved state instead.
        if (savedInstanceState == null) {

            final SharedPreferences prefs =
                    getSharedPreferences("BrowserParameters", MODE_PRIVATE);
            final boolean firstRunHappened =
                    prefs.getBoolean("FirstRunHappened", false);

            if (!firstRunHappened) {

                prefs.edit().putBoolean("FirstRunHappened", true).apply();
                firstRun = true;
            }

        } else {

            firstRun = savedInstanceState.getBoolean("FirstRun");
        }

        // On a fresh start, permission requests go through at once unless this is the first run.
        // After recreation the saved value is restored, so held requests keep waiting for the
        // welcome dialog.
        permissionRequestsAccepted = savedInstanceState == null ?
                !firstRun :
                    savedInstanceState.getBoolean("PermissionRequestsAccepted");

        // A first-run activity shows the welcome dialog only on its fresh start and never starts
        // the ad loader, even after recreation. Later runs start loader 1 for the ad decision.
        if (firstRun) {

            if (savedInstanceState == null) {

                showWelcomeDialog();
            }

        } else {

            getLoaderManager().initLoader(1, null, adLoaderCallbacks);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ad view is resumed, paused and destroyed together with the activity.
        adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        adView.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("FirstRun", firstRun);
        outState.putBoolean(
                "PermissionRequestsAccepted",
                permissionRequestsAccepted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adView.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Results other than RESULT_OK are ignored. Request code 1 is the document picker started
        // by openFilePicker.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 1:
                    handlePickedUris(data);
                    break;
                default:
                    throw new AssertionError("Unhandled request code: " + requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // The adapter's tag for the current page locates its fragment. goUp returning true means
        // the fragment handled the press itself; a false result or a missing fragment falls
        // through to the quit logic.
        final String fragmentTag = pagerAdapter.fragmentTags.get(pager.getCurrentItem());
        final FragmentManager fragmentManager = getFragmentManager();
        final BrowserFragment fragment =
                (BrowserFragment) fragmentManager.findFragmentByTag(fragmentTag);

        if (fragment == null || !fragment.goUp()) {

            final long currentTime = System.currentTimeMillis();
            
            // A press more than 3000 ms after the last toast shows the toast again; a second press
            // inside that window runs the default back behaviour. Presses 2.5 s apart quit, while
            // presses 3.5 s apart show the toast twice.
            if (currentTime - lastBackPressTime > 3000L) {
                
                lastBackPressTime = currentTime;
                
                Toast.makeText(this, R.string.toast_quit_confirmation, Toast.LENGTH_SHORT).show();
                
            } else {

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_quit_by_double_back);

                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        final boolean consumed;

        // A long back press skips the fragment's goUp and the confirmation toast and runs the
        // default back behaviour directly.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_quit_by_long_back);
                super.onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onKeyLongPress(keyCode, event);
                break;
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.browser, menu);

        // The picker relies on ACTION_OPEN_DOCUMENT, which exists only from KitKat, so the menu
        // entry is hidden on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            menu.findItem(R.id.menu_open_picker).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean consumed;

        switch (item.getItemId()) {
            case R.id.menu_open_picker:

                openFilePicker();

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_menu_system_picker);

                consumed = true;
                break;
            case R.id.menu_settings:

                startActivity(new Intent(this, SettingsActivity.class));
                consumed = true;

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_menu_settings);
                break;
            case R.id.menu_welcome:
                showWelcomeDialog();

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_menu_welcome);
                consumed = true;
                break;
            case R.id.menu_about:
                showAboutDialog();
                consumed = true;

                AnalyticsTracker.trackEvent(
                        R.string.analytics_category_browser,
                        R.string.analytics_action_menu_about);
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public void onInfoDismissed(String tag) {

        // Only the welcome dialog's tag unlocks permission requests. Each held permission is then
        // requested in insertion order, and the set is emptied.
        if (tag.equals("DialogWelcome")) {

            permissionRequestsAccepted = true;
            for (String permission : pendingPermissions) {

                requestPermission(permission);
            }
            pendingPermissions.clear();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openFilePicker() {

        // The launch target "Picker" also reaches this method, so the version check is repeated
        // here and does nothing below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Asks the system document picker for openable local audio of the supported MIME
            // types, with multiple selection allowed. The result comes back to onActivityResult
            // with code 1.
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, FileType.getAllMimeTypes());
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handlePickedUris(Intent intent) {

        // Multiple picks arrive as ClipData, while a single pick may arrive only through getData
        // and is wrapped into a one-item ClipData. EditorActivity therefore always receives
        // ClipData, and nothing is started when neither is present.
        final ClipData clipData;
        if (intent.getClipData() != null) {

            clipData = intent.getClipData();

        } else if (intent.getData() != null) {

            clipData = ClipData.newRawUri(null, intent.getData());

        } else {

            clipData = null;
        }

        if (clipData != null) {

            final Intent editorIntent = new Intent(this, EditorActivity.class);
            editorIntent.setClipData(clipData);
            startActivity(editorIntent);
        }
    }
    
    private void showWelcomeDialog() {
        
        // The "DialogWelcome" tag is what onInfoDismissed matches to release held permission
        // requests.
        InfoDialogFragment.newInstance(
                getString(
                        R.string.app_name_with_version,
                        getString(R.string.app_name),
                        "1.0.3"),
                        
                getString(
                        R.string.welcome,
                        getPackageName(),
                        getString(R.string.app_email)))
                .show(getFragmentManager(), "DialogWelcome");
    }

    private void showAboutDialog() {

        new AboutDialogFragment().show(getFragmentManager(), "DialogAbout");
    }

    /**
     * Package-visible. Before a first run's welcome dialog is dismissed the permission is held,
     * with duplicates collapsing in the set. Otherwise it is requested at once with code 2, which
     * is answered in onRequestPermissionsResult.
     */
    void requestPermission(String permission) {

        if (permissionRequestsAccepted) {

            ActivityCompat.requestPermissions(this, new String[] {permission}, 2);

        } else {

            pendingPermissions.add(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Any result for code 2, granted or denied, makes every tracked browser fragment reload
        // its listing. Other codes throw.
        switch (requestCode) {
            case 2:

                final FragmentManager fragmentManager = getFragmentManager();

                for (int i = 0; i < pagerAdapter.fragmentTags.size(); i++) {

                    final int position = pagerAdapter.fragmentTags.keyAt(i);
                    final String fragmentTag = pagerAdapter.fragmentTags.get(position);
                    final BrowserFragment fragment = (BrowserFragment) fragmentManager
                            .findFragmentByTag(fragmentTag);

                    if (fragment != null) {

                        fragment.reloadListing();
                    }
                }
                break;
            default:
                throw new AssertionError("Unknown request: " + requestCode);
        }
    }
}
