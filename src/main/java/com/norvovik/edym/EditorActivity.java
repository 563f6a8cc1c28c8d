/*
 * Hosts an editor for the files named by the launching intent: it loads them with a loader, shows
 * one page per file in a ViewPager, and can switch to a combined-editing fragment that replaces
 * the pager. A headless FileHolderFragment is retained across activity recreation and owns the
 * loaded records, the MultiEditSession and the side-list rows; the activity reads all of these
 * through getters that look the fragment up by tag. onCreate adds the holder and starts loading,
 * and onLoadFinished merges the records into a map and hands it to setFiles, which rebuilds the
 * session and refreshes the fragments and views. The activity listens to the session only between
 * onStart and onStop. Saving goes through a confirmation dialog, then a storage permission check,
 * then a SaveTagsTask run on the session, while the holder's writing flag and pending result drive
 * the progress bar and the result toast.
 */
package com.norvovik.edym;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvovik.edym.metadata.TagFile;
import com.norvovik.edym.metadata.TagKeyword;
import com.norvovik.edym.position.EditSession;
import com.norvovik.edym.position.MultiEditSession;
import com.norvovik.edym.position.TrackRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EditorActivity extends AppCompatActivity implements
		EditSession.Listener, MessageDialogFragment.DialogResultListener {

	/**
	 * Tags under which the combined-editing fragment and the retained holder fragment are added,
	 * so the same instances can be found again after recreation.
	 */
	private static final String
			editTogetherTag = EditorPicturesFragment.class.getName(),
			holderTag = FileHolderFragment.class.getName();

	static final String TAG = EditorActivity.class.getSimpleName();

	/**
	 * Headless fragment kept across activity recreation by setRetainInstance; it owns the loaded
	 * records, the edit session and the list rows, so these outlive a rotation while the activity
	 * is rebuilt.
	 */
	public static class FileHolderFragment extends Fragment {

		/**
		 * Application context, because this fragment outlives individual activity instances; it is
		 * passed to every FileRow built in setFiles.
		 */
		private Context context;

		private MultiEditSession session;

		/**
		 * True from markWriting until setPendingResult records a result; the activity shows its
		 * writing progress bar while it is set.
		 */
		private boolean writing;
		/**
		 * Pair of (files attempted, files updated) as read by showTagResultToast; it is consumed
		 * once by takePendingResult.
		 */
		private Pair<Integer, Integer> pendingResult;
		/**
		 * Insertion-ordered map keyed by URI, set by onLoadFinished; fileList and fileItems are
		 * built from its values in the same order, so index i names the same file in the pager,
		 * the side list and the rows. All three stay empty until the first load.
		 */
		private Map<Uri, TrackRecord> fileMap = Collections.emptyMap();
		private List<TrackRecord> fileList = Collections.emptyList();
		private List<FileRow> fileItems = Collections.emptyList();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);

			context = getActivity().getApplicationContext();
		}

		/**
		 * Read-only view so callers cannot change the map behind fileList and the session;
		 * onLoadFinished copies it before adding entries.
		 */
		private Map<Uri, TrackRecord> getFileMap() {
			return Collections.unmodifiableMap(fileMap);
		}

		private List<TrackRecord> getFiles() {
			return fileList;
		}

		private List<FileRow> getFileItems() {
			return fileItems;
		}

		private MultiEditSession getSession() {
			return session;
		}

		/**
		 * Detaches the activity from the old session first so it stops receiving that session's
		 * events, then rebuilds the list, the session and the rows from the map's values in
		 * iteration order. When no activity is attached, only the data are replaced and onStart
		 * registers the listener later.
		 */
		private void setFiles(Map<Uri, TrackRecord> files) {
			EditorActivity activity = (EditorActivity) getActivity();

			if (activity != null && session != null) {
				session.removeListener(activity);
			}

			fileMap = files;
			fileList = Collections.unmodifiableList(new ArrayList<>(files.values()));

			session = new MultiEditSession(files.values());
			fileItems = new ArrayList<>(fileList.size());
			for (TrackRecord trackRecord : fileList) {
				fileItems.add(new FileRow(context, trackRecord));
			}

			if (activity != null) {
				session.addListener(activity);
				activity.refreshFragments();
				activity.refreshUi();
			}
		}

		boolean isWriting() {
			return writing;
		}

		/**
		 * Notifies the activity only on the change from not writing to writing, so repeated calls
		 * leave the indicator alone.
		 */
		void markWriting() {
			if (!writing) {
				setWriting(true);
			}
		}

		/**
		 * Recorded only while writing is set; otherwise the call does nothing. The writing flag is
		 * cleared and the session and rows are rebuilt from the same map before the toast is
		 * shown.
		 */
		void setPendingResult(Pair<Integer, Integer> pendingResult) {
			if (writing) {
				this.pendingResult = pendingResult;
				// Rebuild the session and rows from the current files
				setWriting(false);
				setFiles(fileMap);
				EditorActivity activity = (EditorActivity) getActivity();
				if (activity != null) {
					activity.showTagResultToast();
				}
			}
		}

		/**
		 * Returns the stored result and clears it, so the toast appears once even though
		 * showTagResultToast runs from both onCreate and setPendingResult.
		 */
		private Pair<Integer, Integer> takePendingResult() {
			Pair<Integer, Integer> result = pendingResult;
			pendingResult = null;
			return result;
		}

		private void setWriting(boolean writing) {
			this.writing = writing;

			EditorActivity activity = (EditorActivity) getActivity();
			if (activity != null) {
				activity.updateWritingIndicator();
			}
		}

	}

	private LayoutInflater inflater;

	private TagPagerAdapter pagerAdapter;

	private FloatingActionButton addButton;
	private ContentLoadingProgressBar loadingBar;
	private ProgressBar writingBar;
	private ViewPager pager;
	private MenuItem saveAllItem;

	/**
	 * When true, the combined-editing fragment covers the pager and every side-list row is shown
	 * activated.
	 */
	private boolean editTogether;

	/**
	 * Tags of the per-file fragments registered through addFragmentTag; used to refresh them and
	 * to forward permission results.
	 */
	private final Collection<String> fragmentTags = new HashSet<>();

	private final LoaderManager.LoaderCallbacks<List<TrackRecord>> loaderCallbacks =
			new LoaderManager.LoaderCallbacks<List<TrackRecord>>() {

				// Set in onCreateLoader: true when no encoding override is given (the first load
				// from onCreate), false for reloadFiles, whose results are merged into the
				// existing map.
				boolean freshLoad;

				@Override
				public Loader<List<TrackRecord>> onCreateLoader(int id, Bundle args) {
					ArrayList<Uri> uris = args.getParcelableArrayList("FileUris");
					assert uris != null;
					String encoding = args.getString("EncodingOverride");
					freshLoad = encoding == null;
					return new UriListLoader(EditorActivity.this, uris, encoding);
				}

				@Override
				public void onLoadFinished(Loader<List<TrackRecord>> loader, List<TrackRecord> files) {
					// The URI count compared with the returned list gives the number of failures;
					// for example, 5 URIs and 3 records report 2 files not loaded, and if none
					// loaded the activity closes.
					UriListLoader uriLoader = (UriListLoader) loader;
					int fileCount = uriLoader.getUris().size();

					// The records live on in the holder fragment once taken, and onCreate restarts
					// loading only while the holder's map is empty, so the loader is not kept.
					getLoaderManager().destroyLoader(loader.getId());

					int errors = fileCount - files.size();
					if (errors > 0) {
						String message = getResources().getQuantityString(
								R.plurals.toast_files_not_loaded, errors, errors);
						Toast.makeText(EditorActivity.this, message, Toast.LENGTH_SHORT).show();

						if (files.isEmpty()) {
							finish();
							return;
						}
					}

					updateTitle(files.size());

					// The holder is added in onCreate with an asynchronous commit; if loading
					// finishes before that transaction runs, executePendingTransactions forces it
					// through.
					FileHolderFragment fragment = getHolderFragment();
					if (fragment == null) {
						getFragmentManager().executePendingTransactions();

						fragment = getHolderFragment();
						if (fragment == null) {
							throw new AssertionError("File holder fragment should be non-null by now");
						}
					}

					// A fresh load starts from an empty map; a reload copies the current map and
					// overwrites entries by URI, so reloaded files keep their position and files
					// not reloaded are kept.
					Map<Uri, TrackRecord> fileMap = freshLoad ?
							new LinkedHashMap<Uri, TrackRecord>() :
							new LinkedHashMap<>(fragment.getFileMap());
					for (TrackRecord file : files) {
						fileMap.put(file.getUri(), file);
					}

					fragment.setFiles(fileMap);

					updateSaveAllState();
					boolean editable = false;
					long totalReadTime = 0;
					List<TagFile> tagFiles = new ArrayList<>(fileMap.size());

					for (TrackRecord record : fileMap.values()) {
						// Any single modifiable file marks the whole load as writable for the
						// analytics dimension.
						editable |= record.isModifiable();
						totalReadTime += record.getReadTime();
						tagFiles.add(record.getTag());
					}

					String typeName = AnalyticsTracker.describeTagTypes(tagFiles);
					AnalyticsTracker.trackEvent(
							R.string.analytics_category_editor,
							R.string.analytics_action_loaded_files,
							typeName, files.size(), Collections.singletonMap(
									R.integer.analytics_dimension_editability, editable ?
											R.string.analytics_editability_writable :
											R.string.analytics_editability_read_only
							));
					// Reports the average read time per file; for example, 3 files read in 900 ms
					// in all give 300.
					AnalyticsTracker.sendTiming(
							R.string.analytics_category_editor,
							totalReadTime / fileMap.size(),
							R.string.analytics_timing_average_file_load,
							typeName
					);
				}

				@Override
				public void onLoaderReset(Loader<List<TrackRecord>> loader) {
					// Don't care
				}

			};

	/**
	 * Side list, attached only when more than one file is open; each row mirrors a pager page and
	 * tapping it moves the pager there.
	 */
	private final RecyclerView.Adapter<ItemViewHolder> fileListAdapter =
			new RecyclerView.Adapter<ItemViewHolder>() {

				@Override
				public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
					return createItemViewHolder(parent, viewType);
				}

				@Override
				public void onBindViewHolder(final ItemViewHolder holder, int position) {
					holder.clear();
					List<FileRow> fileItems = getFileItems();
					fileItems.get(position).fillHolder(holder);

					// Divider under every row but the last; with 3 files, rows 0 and 1 get one.
					holder.setDividerVisible(position < fileItems.size() - 1);

					// A row is highlighted when it is the current page, or every row in combined
					// mode; onPageSelected and setEditTogether call notifyDataSetChanged so this
					// is rebound.
					holder.itemView.setActivated(
							editTogether || pager.getCurrentItem() == position);

					holder.itemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The position is read at click time from the holder rather than
							// captured at bind time, so it stays right after the rows change.
							pager.setCurrentItem(holder.getAdapterPosition());
						}

					});
				}

				public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
					View view = inflater.inflate(
							R.layout.browser_item_two_line, parent, false);
					return new ItemViewHolder(view);
				}

				@Override
				public int getItemCount() {
					return getFiles().size();
				}

			};

	/**
	 * File URIs use their last path segment; content URIs query DISPLAY_NAME and give an empty
	 * string when there is no cursor or no row. Any other scheme throws AssertionError, and an
	 * empty result makes getPageTitle fall back to a numbered title.
	 */
	private static String getDisplayName(ContentResolver contentResolver, Uri uri) {
		final String displayName;

		switch (uri.getScheme()) {
			case ContentResolver.SCHEME_FILE:
				displayName = uri.getLastPathSegment();
				break;
			case ContentResolver.SCHEME_CONTENT:
				Cursor cursor = contentResolver.query(uri,
						new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
						null, null, null);
				if (cursor != null) {
					try {
						displayName =
								cursor.moveToFirst() ? cursor.getString(0) : "";
					} finally {
						cursor.close();
					}
				} else {
					displayName = "";
				}
				break;
			default:
				throw new AssertionError("Unhandled scheme: " + uri.getScheme());
		}

		return displayName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getFragmentManager();

		// The holder is only added when none exists, so a recreated activity reuses the retained
		// data instead of starting over.
		Fragment holderFragment = fragmentManager.findFragmentByTag(holderTag);
		if (holderFragment == null) {
			fragmentManager.beginTransaction()
					.add(new FileHolderFragment(), holderTag)
					.commit();
		}

		setContentView(R.layout.activity_editor);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		AnalyticsTracker.init(this);

		List<Uri> files = getFileUris();
		// With no URIs, an intent carrying the default category gets a toast and the activity
		// closes; any other intent throws.
		if (files.isEmpty()) {
			if (getIntent().getCategories().contains(Intent.CATEGORY_DEFAULT)) {
				Toast.makeText(this, R.string.toast_no_files_selected, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else {
				throw new IllegalArgumentException("There must be at least one file");
			}
		}

		int numFiles = files.size();

		if (savedInstanceState != null) {
			// Restores the operation still waiting on a permission answer, saved in
			// onSaveInstanceState.
			pendingAction = (SaveTagsTask.Operation) savedInstanceState.getSerializable("PermissionPendingAction");
		}

		Toolbar toolbar = Preconditions.requireNonNull((Toolbar) findViewById(R.id.editor_toolbar));
		toolbar.inflateMenu(R.menu.editor);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = true;

				switch (item.getItemId()) {
					case R.id.menu_save_all:
						MultiEditSession session = getSession();

						// The confirmation is only offered when there are unsaved edits; the
						// positive answer arrives in onDialogResult under the tag
						// "DialogConfirmSaving".
						if (session != null && session.hasUnsavedEdits()) {
							MessageDialogFragment fragment = MessageDialogFragment.newInstance(
									getString(R.string.dialog_confirm_saving),
									getString(R.string.dialog_confirm_saving_positive),
									getString(R.string.cancel),
									null
							);
							fragment.show(getFragmentManager(), "DialogConfirmSaving");

							AnalyticsTracker.trackEvent(R.string.analytics_category_editor,
									R.string.analytics_action_save_all,
									null, getFileMap().size());
						}

						break;
					default:
						handled = false;
						break;
				}

				return handled;
			}

		});
		saveAllItem = toolbar.getMenu().findItem(R.id.menu_save_all);

		SwitchCompat toggle =
				(SwitchCompat) toolbar.getMenu().findItem(R.id.menu_edit_together).getActionView();

		// Each state text of the switch is a single space covered by an ImageSpan over index 0 to
		// 1, so the switch shows an icon instead of words.
		Spannable spannable = new SpannableStringBuilder(" ");
		spannable.setSpan(
				new ImageSpan(this, R.drawable.ic_ab_multi_mode_on),
				0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		toggle.setTextOn(spannable);

		spannable = new SpannableStringBuilder(" ");
		spannable.setSpan(
				new ImageSpan(this, R.drawable.ic_ab_multi_mode_off),
				0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		toggle.setTextOff(spannable);

		toggle.setShowText(true);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AnalyticsTracker.trackEvent(R.string.analytics_category_editor,
						isChecked ?
								R.string.analytics_action_enter_multimode :
								R.string.analytics_action_exit_multimode);
				setEditTogether(isChecked);
			}

		});

		RecyclerView fileList = (RecyclerView) findViewById(R.id.editor_list_items);
		if (fileList != null) {
			// With several files the list sits beside the pager; with one, the list and divider
			// are removed and the content is centred at a fixed width with weight 0, the parent
			// painted in insetBackground and the content in the window background colour.
			if (numFiles > 1) {
				fileList.setLayoutManager(new LinearLayoutManager(this));
				fileList.setAdapter(fileListAdapter);
			} else {
				TypedValue value = new TypedValue();
				getTheme().resolveAttribute(R.attr.insetBackground, value, true);
				int drawerColor = value.data;
				getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
				int backgroundColor = value.data;

				LinearLayout parent = (LinearLayout) fileList.getParent();
				parent.removeView(fileList);
				parent.removeView(findViewById(R.id.editor_divider));
				parent.setGravity(Gravity.CENTER);
				parent.setWeightSum(0);
				parent.setBackgroundColor(drawerColor);

				View content = Preconditions.requireNonNull(findViewById(R.id.editor_content));
				LinearLayout.LayoutParams contentParams =
						(LinearLayout.LayoutParams) content.getLayoutParams();
				contentParams.width = getResources().getDimensionPixelSize(R.dimen.pager_single_width);
				contentParams.weight = 0;
				contentParams.gravity = Gravity.CENTER_HORIZONTAL;
				content.setLayoutParams(contentParams);
				content.setBackgroundColor(backgroundColor);
			}
		}

		// Page count comes from the holder's map, 0 until it exists, and each page is a
		// FileInfoFragment that receives its index into the holder's file list.
		pagerAdapter = new TagPagerAdapter(fragmentManager) {

			@Override
			public Fragment getItem(int position) {
				return FileInfoFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				FileHolderFragment fragment = getHolderFragment();
				return fragment == null ? 0 : fragment.getFileMap().size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				final String title;

				FileHolderFragment fragment = getHolderFragment();
				if (fragment != null) {
					title = getDisplayName(getContentResolver(), fragment.getFiles().get(position).getUri());
				} else {
					title = null;
				}

				// Falls back to a numbered title when no name was found, so position 0 is
				// formatted with the number 1.
				return TextUtils.isEmpty(title) ?
						getString(R.string.editor_title_page, position + 1) :
						title;
			}

		};

		pager = Preconditions.requireNonNull(
				(ViewPager) findViewById(R.id.editor_pager));
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Don't care
			}

			@Override
			public void onPageSelected(int position) {
				AnalyticsTracker.trackEvent(
						R.string.analytics_category_editor,
						R.string.analytics_action_go_to_file
				);

				fileListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Don't care
			}

		});

		addButton = Preconditions.requireNonNull(
				(FloatingActionButton) findViewById(R.id.editor_btn_add));
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment fragment;

				// In combined mode the add action goes to the combined fragment; otherwise to the
				// current page's fragment, found by the tag the pager adapter recorded for that
				// position.
				if (editTogether) {
					fragment = getFragmentManager().findFragmentById(R.id.editor_edit_together_fragment);
				} else {
					String tag = pagerAdapter.fragmentTags.get(pager.getCurrentItem());
					fragment = getFragmentManager().findFragmentByTag(tag);
				}

				if (fragment != null) {
					((EditorFragmentBase) fragment).onAddClicked(v);
				}
			}

		});

		// First set from the URI count; onLoadFinished sets it again from the number of files that
		// actually loaded.
		updateTitle(numFiles);

		loadingBar = Preconditions.requireNonNull((ContentLoadingProgressBar)
				findViewById(R.id.editor_loading_progress));

		// Loading starts only while the holder has no files, so recreation after a load reuses the
		// retained records rather than reading the files again.
		if (getFileMap().isEmpty()) {
			Bundle arguments = new Bundle();
			arguments.putParcelableArrayList("FileUris", getFileUris());
			getLoaderManager().restartLoader(0, arguments, loaderCallbacks);
		}

		writingBar = Preconditions.requireNonNull((ProgressBar)
				findViewById(R.id.editor_writing_progress));
		updateWritingIndicator();

		// Shows a save result that was recorded while no activity was attached to receive it.
		showTagResultToast();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registering here and removing in onStop limits session events to a visible activity;
		// refreshUi catches up on changes made while stopped.
		MultiEditSession session = getSession();
		if (session != null) {
			session.addListener(this);
		}

		refreshUi();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("PermissionPendingAction", pendingAction);
	}

	@Override
	protected void onStop() {
		super.onStop();

		MultiEditSession session = getSession();
		if (session != null) {
			session.removeListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		MultiEditSession session = getSession();

		// With unsaved edits, leaving needs confirmation; the positive answer comes back through
		// onDialogResult and finishes the activity.
		if (session != null && session.hasUnsavedEdits()) {
			MessageDialogFragment fragment = MessageDialogFragment.newInstance(
					getString(R.string.dialog_confirm_exit),
					getString(R.string.dialog_confirm_exit_positive),
					getString(R.string.dialog_confirm_exit_negative),
					null
			);

			fragment.show(getFragmentManager(), "DialogConfirmExit");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Takes the URI of every ClipData item when clip data is present, otherwise the intent's data
	 * URI; null entries are removed, so the list can end up empty.
	 */
	private ArrayList<Uri> getFileUris() {
		Intent intent = getIntent();

		ArrayList<Uri> fileUris = new ArrayList<>();
		ClipData clipData = intent.getClipData();

		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				fileUris.add(clipData.getItemAt(i).getUri());
			}
		} else {
			fileUris.add(intent.getData());
		}

		Iterator<Uri> iterator = fileUris.iterator();
		while (iterator.hasNext()) {
			if (iterator.next() == null) {
				iterator.remove();
			}
		}

		return fileUris;
	}

	private void refreshUi() {
		updateViews();
		updateAddButton();
		updateSaveAllState();
	}

	/**
	 * One file gets its own title and other counts a plural resource. The combined-editing switch
	 * is visible only for two or more files, and the tab strip is hidden for a single file or
	 * whenever the side list exists.
	 */
	private void updateTitle(int numFiles) {
		final String title;

		if (numFiles == 1) {
			title = getString(R.string.editor_title_single_file);
		} else {
			title = getResources().getQuantityString(
					R.plurals.editor_title_multiple_files, numFiles, numFiles);
		}

		Toolbar toolbar = Preconditions.requireNonNull((Toolbar) findViewById(R.id.editor_toolbar));
		toolbar.setTitle(title);
		toolbar.getMenu().findItem(R.id.menu_edit_together).setVisible(numFiles > 1);

		View pagerTabs = Preconditions.requireNonNull(findViewById(R.id.editor_pager_tab_strip));
		((ViewPager.LayoutParams) pagerTabs.getLayoutParams()).isDecor = true;
		pagerTabs.setVisibility(
				numFiles == 1 || findViewById(R.id.editor_list_items) != null ?
						View.GONE : View.VISIBLE);

		pagerAdapter.notifyDataSetChanged();
	}

	private void updateSaveAllState() {
		EditSession session = getSession();
		saveAllItem.setEnabled(
				session != null && session.hasUnsavedEdits()
		);
	}

	private void updateViews() {
		boolean empty = getFileMap().isEmpty();
		// The pager stays invisible until files are loaded and while in combined mode; the loading
		// bar shows only while the map is empty.
		pager.setVisibility(empty || editTogether ? View.INVISIBLE : View.VISIBLE);
		loadingBar.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateAddButton() {
		EditSession session = getSession();
		boolean show = session != null && session.canAddItems();

		// show or hide is called only when the wanted state differs from the current visibility.
		if (show != (addButton.getVisibility() == View.VISIBLE)) {
			if (show) {
				addButton.show();
			} else {
				addButton.hide();
			}
		}
	}

	/**
	 * The writing bar's visibility follows the holder's writing flag.
	 */
	private void updateWritingIndicator() {
		writingBar.setVisibility(isWriting() ? View.VISIBLE : View.INVISIBLE);
	}

	private void showTagResultToast() {
		FileHolderFragment fragment = getHolderFragment();
		if (fragment != null) {
			Pair<Integer, Integer> pendingResult = fragment.takePendingResult();
			if (pendingResult != null) {
				int numFiles = pendingResult.first;
				int numUpdated = pendingResult.second;

				Resources resources = getResources();
				// With 4 files attempted: 4 updated gives the success message, 2 updated the
				// partial message with 2 and 4, and 0 updated the failure message.
				String message = numUpdated > 0 ? numUpdated >= numFiles ?
						resources.getQuantityString(R.plurals.toast_tags_updated_success, numFiles, numFiles) :
						resources.getQuantityString(R.plurals.toast_tags_updated_partial_success, numFiles, numUpdated, numFiles) :
						resources.getString(R.string.toast_tags_updated_failure);

				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setEditTogether(boolean editTogether) {
		this.editTogether = editTogether;

		updateViews();
		fileListAdapter.notifyDataSetChanged();

		/* Leaving combined editing: the per-file fragments are refreshed */
		if (!editTogether) {
			refreshFragments();
		}

		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.editor_edit_together_fragment);

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// The combined fragment is added only when missing and removed only when present;
		// otherwise the transaction commits with no changes.
		if (editTogether && fragment == null) {
			transaction.add(R.id.editor_edit_together_fragment,
					new EditorPicturesFragment(), editTogetherTag);
		} else if (!editTogether && fragment != null) {
			transaction.remove(fragment);
		}

		transaction.commit();
	}

	/**
	 * Reads the given URIs again with a forced tag charset; the non-null encoding makes freshLoad
	 * false, so the results are merged into the current map.
	 */
	void reloadFiles(List<Uri> uris, String tagCharset) {
		Bundle arguments = new Bundle();
		arguments.putParcelableArrayList("FileUris", new ArrayList<>(uris));
		arguments.putString("EncodingOverride", tagCharset);
		getLoaderManager().restartLoader(0, arguments, loaderCallbacks);
	}

	/**
	 * In combined mode only the combined fragment is refreshed; otherwise the pager adapter is
	 * notified and every registered per-file fragment refreshed, and the views are updated in both
	 * cases.
	 */
	private void refreshFragments() {
		FragmentManager fragmentManager = getFragmentManager();

		if (editTogether) {
			EditorFragmentBase fragment =
					(EditorFragmentBase) fragmentManager.findFragmentByTag(editTogetherTag);
			fragment.refreshContent();
		} else {
			pager.getAdapter().notifyDataSetChanged();

			for (String tag : fragmentTags) {
				EditorFragmentBase fragment = (EditorFragmentBase)
						fragmentManager.findFragmentByTag(tag);
				if (fragment != null) {
					fragment.refreshContent();
				}
			}
		}

		refreshUi();
	}

	void addFragmentTag(String tag) {
		fragmentTags.add(tag);
	}

	void removeFragmentTag(String tag) {
		fragmentTags.remove(tag);
	}

	/**
	 * When the permission is missing, the operation is remembered and the request sent with code
	 * 1, returning false; onRequestPermissionsResult later runs the operation if it is granted.
	 */
	private boolean checkWritePermission(SaveTagsTask.Operation operation) {
		boolean granted = true;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			pendingAction = operation;

			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			granted = false;
		}

		return granted;
	}

	boolean ensureWritePermission() {
		// Passing null means a grant only reaches the fragments' permission callbacks and starts
		// no file action.
		return checkWritePermission(null);
	}

	//**************************************************************************
	//* Permission handling
	//**************************************************************************

	private void runFileAction(SaveTagsTask.Operation operation) {
		// Needs both the holder and its session; the holder itself is handed to the task.
		FileHolderFragment holderFragment = getHolderFragment();
		MultiEditSession session = getSession();
		if (holderFragment != null && session != null) {
			session.execute(new SaveTagsTask(operation, holderFragment));
		}
	}

	private SaveTagsTask.Operation pendingAction;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Granted only when there is at least one result and every result is granted, so
				// an empty result array counts as denied.
				boolean granted = grantResults.length != 0;
				for (int i : grantResults) {
					granted &= i == PackageManager.PERMISSION_GRANTED;
				}

				if (granted && pendingAction != null) {
					runFileAction(pendingAction);
				}
				// Cleared whatever the outcome, so a denied operation is not run by a later grant.
				pendingAction = null;

				FragmentManager fragmentManager = getFragmentManager();
				// Every registered per-file fragment is told the outcome, including requests made
				// through ensureWritePermission.
				for (String tag : fragmentTags) {
					EditorFragmentBase fragment = (EditorFragmentBase)
							fragmentManager.findFragmentByTag(tag);

					if (fragment != null) {
						fragment.onPermissionResult(granted);
					}
				}

				break;
			default:
				throw new AssertionError("Unknown request: " + requestCode);
		}
	}

	/**
	 * Handles results from dialogs to save or exit.
	 *
	 * @param tag the dialog tag
	 */
	@Override
	public void onDialogResult(String tag) {
		switch (tag) {
			case "DialogConfirmSaving":
				if (checkWritePermission(SaveTagsTask.Operation.WRITE)) {
					runFileAction(SaveTagsTask.Operation.WRITE);
				}

				break;
			case "DialogConfirmExit":
				finish();
				break;
			default:
				throw new AssertionError("Unhandled confirmation dialog tag: " + tag);
		}
	}

	//**************************************************************************
	//* EditSession.Listener implementation
	//**************************************************************************

	@Override
	public void onFieldChanged(EditSession session, TagKeyword detail) {
		// Field and key changes only affect whether save-all is enabled; onChanged does the full
		// refresh.
		updateSaveAllState();
	}

	@Override
	public void onKeyChanged(EditSession session, String name) {
		updateSaveAllState();
	}

	@Override
	public void onChanged(EditSession session) {
		refreshUi();
	}

	//**************************************************************************
	//* Getters
	//**************************************************************************

	private Map<Uri, TrackRecord> getFileMap() {
		// Each getter looks the holder up by tag and returns an empty collection, null or false
		// while it is not yet attached, such as before the add transaction in onCreate has run.
		FileHolderFragment fragment = (FileHolderFragment) getFragmentManager().findFragmentByTag(holderTag);
		return fragment == null ? Collections.<Uri, TrackRecord>emptyMap() : fragment.getFileMap();
	}

	List<TrackRecord> getFiles() {
		FileHolderFragment fragment = (FileHolderFragment) getFragmentManager().findFragmentByTag(holderTag);
		return fragment == null ? Collections.<TrackRecord>emptyList() : fragment.getFiles();
	}

	private List<FileRow> getFileItems() {
		FileHolderFragment fragment = (FileHolderFragment) getFragmentManager().findFragmentByTag(holderTag);
		return fragment == null ? Collections.<FileRow>emptyList() : fragment.getFileItems();
	}

	MultiEditSession getSession() {
		FileHolderFragment fragment = getHolderFragment();
		return fragment == null ? null : fragment.getSession();
	}

	private boolean isWriting() {
		FileHolderFragment fragment = getHolderFragment();
		return fragment != null && fragment.isWriting();
	}

	FileHolderFragment getHolderFragment() {
		return (FileHolderFragment) getFragmentManager().findFragmentByTag(holderTag);
	}

}
