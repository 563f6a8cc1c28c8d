/*
 * A fragment that shows a browsable list of media entries, either filesystem directories (file
 * Uri) or MediaStore hierarchies (content Uri), with the hierarchy chosen by the BrowserMode
 * argument. The navigation state is path plus levelIds. navigateTo, openLevel and navigateToParent
 * change that state and then call refreshLoader, which either creates loader 0 or hands the new
 * source to the existing EntryLoader. Each result reaches showListing, which animates the
 * breadcrumb label, sets the empty and permission text, resets per-row state when the location
 * changes and notifies the adapter. Scroll events are debounced through ListUpdateHandler, which,
 * once scrolling has settled, tells the loader the visible range and rebinds rows whose recorded
 * state is stale. A long press starts an action mode for multi-select, and opening entries sends
 * their Uris as ClipData to EditorActivity.
 */
package com.norvovik.edym;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import com.norvovik.edym.metadata.TextUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserFragment extends Fragment {

	private TextView currentItemLabel;
	private RecyclerView listView;
	private LinearLayoutManager layoutManager;
	private TextView emptyView;
	private View grantPermissionButton;

	/*
	 The current path the user is on. Could be a file Uri or a content Uri for a
	 MediaStore item.
	 */
	private Uri path;
	/**
	 * The levels that apply. Level ids are numeric ids for their respective items. For example,
	 * if the user is Browsing albums, then the level would be the id of an album.
	 */
	private final List<Long> levelIds = new ArrayList<>();
	/**
	 * One slot per listing position, null until that row is first bound. Each slot holds the entry
	 * last bound there and whether album art loading was allowed at that bind. It drives the
	 * fade-in decision in onBindViewHolder and the choice of rows that refreshChangedItems
	 * rebinds.
	 */
	private List<Pair<MediaEntry, Boolean>> itemStates;

	/**
	 * Latest result from the loader, and null before the first load. refreshLoader also treats
	 * null as the signal to call initLoader instead of setSource.
	 */
	private EditState listing;

	private BrowserMode mode;
	private ThumbnailFragment thumbnailFragment;
	private LayoutAnimationController listAnimation;
	/**
	 * Adapter positions selected while the action mode is active. onDestroyActionMode empties it.
	 */
	private final Set<Integer> selectedPositions = new HashSet<>();
	private ActionMode actionMode;
	private Handler updateHandler;
	private LayoutInflater inflater;
	/**
	 * This flag and listUpdateAllowed together gate album art loading while binding.
	 * listUpdateAllowed is cleared on every scroll event and set again only when the delayed
	 * update message runs while the list is idle.
	 */
	private boolean isScrollIdle = true;
	private boolean listUpdateAllowed = true;

	/**
	 * Stores the mode under "Mode". onActivityCreated reads it back and throws if it is absent, so
	 * fragments must be built through this method.
	 */
	static BrowserFragment newInstance(BrowserMode mode) {
		Bundle args = new Bundle();
		args.putSerializable("Mode", mode);
		BrowserFragment browserFragment = new BrowserFragment();
		browserFragment.setArguments(args);
		return browserFragment;
	}

	private final LoaderManager.LoaderCallbacks<EditState> loaderCallbacks =
		new LoaderManager.LoaderCallbacks<EditState>() {

			// layoutAnimating is true while the entry animation for a new location runs.
			// needsRefresh records that a reload of the same location arrived during it, so the
			// notify is deferred to the animation end. hidingLabel stops a second hide animation
			// from starting while one is running.
			boolean layoutAnimating, needsRefresh, hidingLabel;

			// The loader type follows the path scheme. A file path gets a FileBrowserLoader for
			// that path, and a content path gets a SourceLoader built from the mode and levelIds.
			// The path must therefore be set before initLoader is called.
			public Loader<EditState> onCreateLoader(int id, final Bundle args) {
				if (path == null) {
					throw new AssertionError("The path is null when initializing the loader");
				}
				final EntryLoader loader;
				switch (path.getScheme()) {
					case "file":
						loader = new FileBrowserLoader(getActivity(), path);
						break;
					case "content":
						loader = new SourceLoader(getActivity(), mode, levelIds);
						break;
					default:
						throw new AssertionError("Invalid scheme in the path: " + path.getScheme());
				}
				return loader;
			}

			public void onLoadFinished(Loader<EditState> loader, EditState listing) {
				showListing(loader, listing);
			}

			public void onLoaderReset(Loader<EditState> loader) {
				/* We don't make use of the listing in this callback, so we don't need to
				 * do anything here.
				*/
			}

			@SuppressWarnings("unchecked")
			public void showListing(Loader<EditState> loader, final EditState listing) {

				List<String> levels = listing.getNames();
				// An empty name list means the listing is at the top level, so the breadcrumb
				// label is collapsed if it is showing.
				if (levels.isEmpty()) {
					if (BrowserFragment.this.currentItemLabel.getVisibility() != View.GONE
							&& !this.hidingLabel) {

						this.hidingLabel = true;

						// The label shrinks vertically while the list slides up by the label
						// height, so the list moves into the space the label frees.
						final ObjectAnimator labelAnimator = ObjectAnimator
								.ofFloat(BrowserFragment.this.currentItemLabel, View.SCALE_Y, 0);

						final ObjectAnimator listAnimator = ObjectAnimator
								.ofFloat(BrowserFragment.this.listView, View.TRANSLATION_Y,
									-BrowserFragment.this.currentItemLabel.getHeight());

						final AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(labelAnimator, listAnimator);
						animatorSet.addListener(new AnimatorListenerAdapter() {
							// Once the animation ends, the label becomes GONE and its scale and
							// the list translation are reset, so a later show starts from a
							// neutral state.
							public void onAnimationEnd(Animator animator) {
								hidingLabel = false;
								BrowserFragment.this.currentItemLabel.setVisibility(View.GONE);
								BrowserFragment.this.currentItemLabel.setScaleY(1);
								BrowserFragment.this.listView.setTranslationY(0);
							}
						});
						animatorSet.start();
					}
				} else {
					// The level names are joined with the separator into one breadcrumb line. For
					// example, an artist and an album become two parts of a single label.
					BrowserFragment.this.currentItemLabel.setText(TextUtil.join(levels, " \u27a0 "));
					if (BrowserFragment.this.currentItemLabel.getVisibility() != View.VISIBLE) {
						BrowserFragment.this.currentItemLabel.setVisibility(View.VISIBLE);
						// The label starts at zero height scale and grows to full.
						// setListener(null) drops any listener left on this view's property
						// animator from an earlier animation.
						BrowserFragment.this.currentItemLabel.setScaleY(0);
						BrowserFragment.this.currentItemLabel
								.animate()
								.scaleY(1)
								.setListener(null)
								.start();

						// The list height changes, this needs to be called on the next layout
						BrowserFragment.this.listView.getViewTreeObserver().addOnPreDrawListener(
								new ViewTreeObserver.OnPreDrawListener() {
									public boolean onPreDraw() {
										BrowserFragment.this.listView.getViewTreeObserver()
												.removeOnPreDrawListener(this);
										// The label height is only known after layout. The list is
										// first shifted up by that height and then animated back
										// to 0, so it moves down in step with the expanding label.
										// Returning true lets this frame draw.
										BrowserFragment.this.listView.setTranslationY(
												-BrowserFragment.this.currentItemLabel
														.getHeight());
										BrowserFragment.this.listView.animate().translationY(0)
												.start();
										return true;
									}
								});
					}
				}


				final List<MediaEntry> entries = listing.getItems();
				final String error = listing.getMissingPermission();
				// A null permission means no permission problem. The empty text then tells a missing
				// directory (null items) apart from an empty one.
				if (error == null) {
					BrowserFragment.this.emptyView.setText(entries == null
							? R.string.list_directory_unavailable
							: R.string.list_directory_empty);
					BrowserFragment.this.grantPermissionButton.setVisibility(View.GONE);
				} else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), error)) {
					BrowserFragment.this.emptyView
							.setText(mode.permissionDeniedMessage(emptyView.getContext(), true));
					BrowserFragment.this.grantPermissionButton.setVisibility(View.VISIBLE);
					BrowserFragment.this.grantPermissionButton.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									final EdymActivity activity =
											(EdymActivity) BrowserFragment.this.getActivity();
									if (activity != null) {
										activity.requestPermission(error);
									}
								}
							});
				} else {
					// Without a rationale, the text has no button and the permission is requested
					// at once. The request is made only while the fragment is resumed.
					BrowserFragment.this.emptyView
							.setText(mode.permissionDeniedMessage(emptyView.getContext(), false));
					BrowserFragment.this.grantPermissionButton.setVisibility(View.GONE);

					if (isResumed()) {
						final EdymActivity activity = (EdymActivity) getActivity();
						if (activity != null) {
							activity.requestPermission(error);
						}
					}
				}
				// The empty view shows for both a missing directory (null items) and an empty one.
				// In each case the text was set just above.
				BrowserFragment.this.emptyView.setVisibility((entries == null || entries.isEmpty())
						? View.VISIBLE : View.GONE);


				// The new listing is stored before the adapter is notified, because the adapter
				// reads this field for its count and items.
				final EditState oldListing = BrowserFragment.this.listing;
				BrowserFragment.this.listing = listing;

				// The location counts as changed on the first load, on a different Uri, or on a
				// different number of ids. The id count separates two depths that share a Uri.
				final boolean uriChanged = oldListing == null ||
						!oldListing.getUri()
								.equals(BrowserFragment.this.listing.getUri()) ||
						oldListing.getIds().size() != BrowserFragment.this.listing.getIds().size();
				if (uriChanged) {
					// On a new location, every row slot starts empty (or the list is null when
					// there are no items), the list jumps to the top and any selection mode ends.
					BrowserFragment.this.itemStates = BrowserFragment.this.listing.getItems() == null
							? null
							: new ArrayList<Pair<MediaEntry, Boolean>>(
									Collections.<Pair<MediaEntry, Boolean>>
											nCopies(listing.itemCount(), null));
					BrowserFragment.this.listView.scrollToPosition(0);
					updateSelectionMode(false);
				} else if (listing.getItems() != null && (BrowserFragment.this.itemStates == null
						|| BrowserFragment.this.itemStates.size() != listing.itemCount())) {
					// A reload of the same location can bring another item count, e.g. a track
					// added, or items where there were none. The slots start anew, sized to it.
					BrowserFragment.this.itemStates = new ArrayList<Pair<MediaEntry, Boolean>>(
							Collections.<Pair<MediaEntry, Boolean>>nCopies(listing.itemCount(), null));
				}

				// While the entry animation of the current location is still running, a reload of
				// the same location only sets needsRefresh. Notifying now would rebind the rows
				// mid-animation.
				if (!uriChanged && layoutAnimating) {
					needsRefresh = true;
				} else {
					if (uriChanged) {
						// A new location clears leftover row animations and the animating flag
						// before the adapter is told of the new data.
						for (int i = 0; i < listView.getChildCount(); i++) {
							listView.getChildAt(i).clearAnimation();
						}
						layoutAnimating = false;
					}
					BrowserFragment.this.adapter.notifyDataSetChanged();
					needsRefresh = false;
				}

				// A new non-empty location plays the layout animation once. The end listener
				// removes the animation so later data changes don't replay it, and it applies any
				// refresh deferred meanwhile.
				if (uriChanged && entries != null && !entries.isEmpty()) {
					layoutAnimating = true;
					listView.setLayoutAnimation(listAnimation);
					listView.setLayoutAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							listView.setLayoutAnimation(null);
							layoutAnimating = false;
							if (needsRefresh) {
								adapter.notifyDataSetChanged();
								needsRefresh = false;
							}
						}

						public void onAnimationRepeat(Animation animation) {
						}
					});
					listView.startLayoutAnimation();
				}
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listAnimation = AnimationUtils.loadLayoutAnimation(getActivity(),
			R.anim.browser_list);
		// The handler holds the fragment only weakly, so queued delayed messages don't keep a
		// destroyed fragment alive.
		updateHandler = new ListUpdateHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_browser, container, false);
		currentItemLabel = (TextView) rootView.findViewById(R.id.browser_current_item);
		layoutManager = new LinearLayoutManager(rootView.getContext());
		listView = (RecyclerView) rootView.findViewById(android.R.id.list);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(adapter);

		RecyclerView.RecycledViewPool recycledViewPool = listView.getRecycledViewPool();
		// The view type of every row is its layout resource id (see getItemViewType), so these
		// keys raise the recycled-view limit to 32 for each of the three row layouts.
		recycledViewPool.setMaxRecycledViews(R.layout.browser_item_two_line, 32);
		recycledViewPool.setMaxRecycledViews(R.layout.browser_item_two_line_lean, 32);
		recycledViewPool.setMaxRecycledViews(R.layout.browser_item_three_line, 32);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		grantPermissionButton = rootView.findViewById(R.id.browser_btn_grant_permission);

		final ScrollHandleView scrollHandle =
				(ScrollHandleView) rootView.findViewById(R.id.browser_scroll_handle);
		scrollHandle.setScrollableView(listView);
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The thumbnail fragment is looked up by tag and used in every bind without a null check.
		// It must therefore be attached before rows are bound.
		thumbnailFragment = (ThumbnailFragment) getFragmentManager()
				.findFragmentByTag(ThumbnailFragment.TAG);

		listView.addOnScrollListener(scrollListener);
		// Restores the navigation state that onSaveInstanceState writes. Both keys are always
		// written together, so a saved bundle without LevelIds fails requireNonNull.
		if (savedInstanceState != null) {
			path = savedInstanceState.getParcelable("Path");
			for (long levelId : Preconditions.requireNonNull(
					savedInstanceState.getLongArray("LevelIds"))) {
				levelIds.add(levelId);
			}
		}

		final Bundle args = getArguments();
		final BrowserMode mode = (BrowserMode) args.getSerializable("Mode");
		if (mode == null) {
			throw new AssertionError("Fragment mode not specified");
		}
		this.mode = mode;

		// A null path here means there was no saved state, so the fragment starts at the mode
		// root. Otherwise it reloads the restored path and levels.
		if (path == null) {
			// First time - need to go to the root
			navigateTo(mode.rootUri());
		} else {
			refreshLoader();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("Path", path);
		// The levels are unboxed into a long array because that is the list form a Bundle stores
		// directly.
		final long[] levelIdArray = new long[levelIds.size()];
		for (int i = 0; i < levelIds.size(); i++) {
			levelIdArray[i] = levelIds.get(i);
		}
		outState.putLongArray("LevelIds", levelIdArray);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.browser_fragment, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Home is disabled only at the top: no levels and the path equal to the mode root. A file
		// path in a subdirectory keeps it enabled.
		boolean atRoot = levelIds.isEmpty() && mode.rootUri().equals(path);
		menu.findItem(R.id.menu_home).setEnabled(!atRoot);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_home:
				navigateTo(mode.rootUri());
				AnalyticsTracker
						.trackEvent(R.string.analytics_category_browser, R.string.analytics_action_menu_home);
				return true;
			default:
				return false;
		}
	}

	private void finishSelectionIfEmpty() {
		if (selectedPositions.isEmpty()) {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	/**
	 * A false result, at the top or under a permission error, lets the caller handle the back
	 * action itself.
	 */
	boolean goUp() {
		// Going up is refused while the listing reports a missing permission. A null listing counts
		// as no error.
		final boolean success = (listing == null || listing.getMissingPermission() == null) && navigateToParent();
		if (success) {
			AnalyticsTracker.trackEvent(R.string.analytics_category_browser,
					R.string.analytics_action_go_up);
		}
		return success;
	}

	/**
	 * Passing false ends an active action mode. Passing true only refreshes the options menu and
	 * does not start an action mode itself.
	 */
	void updateSelectionMode(boolean isInSelectionMode) {
		if (!isInSelectionMode) {
			if (actionMode != null) {
				actionMode.finish();
			}
		}

		if (isInSelectionMode) {
			getActivity().invalidateOptionsMenu();
		}
	}

	void reloadListing() {
		if (getActivity() != null) {
			// Reports a content change to loader 0, which makes it load again. It does nothing
			// when the fragment is detached or no loader exists yet.
			Loader loader = getLoaderManager().getLoader(0);
			if (loader != null) {
				loader.onContentChanged();
			}
		}
	}

	/**
	 * A file path moves to its parent directory, for example /storage/Music/Rock to
	 * /storage/Music. This fails only at the filesystem root, where getParentFile is null, not at
	 * the mode root. A content path drops the last level id and fails when none is left. Any other
	 * scheme returns false.
	 */
	private boolean navigateToParent() {
		boolean navigationDone = false;
		if (path != null) {
			switch (path.getScheme()) {
				case "file":
					File currentFile = new File(path.getPath());
					File parent = currentFile.getParentFile();
					if (parent != null) {
						path = Uri.fromFile(parent);
						refreshLoader();
						navigationDone = true;
					}
					break;
				case "content":
					if (!levelIds.isEmpty()) {
						levelIds.remove(levelIds.size() - 1);
						path = mode.uriForLevels(levelIds);
						refreshLoader();
						navigationDone = true;
					}
					break;
			}
		}
		return navigationDone;
	}

	/**
	 * @param uri A fully-qualified URI to navigate to
	 */
	private void navigateTo(Uri uri) {
		// An absolute jump discards all level ids, so the new Uri is the whole navigation state.
		levelIds.clear();
		path = uri;
		refreshLoader();
	}

	private void openLevel(long newLevel) {
		// Appends one level and derives the Uri from the whole list. For example, in ARTISTS mode
		// a click on an artist turns [] into [artistId], and the path becomes that artist's albums
		// Uri.
		levelIds.add(newLevel);
		path = mode.uriForLevels(levelIds);
		refreshLoader();
	}

	/**
	 * Reloads the listing with the current path and levels
	 */
	private void refreshLoader() {
		// A detached fragment returns without loading. The path is kept, so onActivityCreated
		// reloads it later.
		if (path == null) {
			throw new AssertionError("Path must not be null when refreshing the loader");
		}
		if (getActivity() == null) {
			return;
		}
		final LoaderManager loaderManager = getLoaderManager();

		@SuppressWarnings("unchecked")
		final EntryLoader loader = (EntryLoader) loaderManager
				.<EditState>getLoader(0);
		// With no loader or no listing yet, initLoader registers the callbacks, and onCreateLoader
		// reads the current path when a loader has to be created. Otherwise the existing loader
		// switches source in place. The menu is refreshed so the home item reflects the new
		// position.
		if (loader == null || listing == null) {
			loaderManager.initLoader(0, null, loaderCallbacks);
		} else {
			loader.setSource(path, levelIds);
		}
		getActivity().invalidateOptionsMenu();
	}

	private void openEntries(Iterable<MediaEntry> items) {

		final Intent openIntent = new Intent(getActivity(), EditorActivity.class);

		ClipData clipData = null;
		// The first Uri creates the ClipData and the rest are added as items, giving one clip with
		// every Uri. An empty iterable starts nothing.
		for (MediaEntry item : items) {
			if (clipData == null) {
				clipData = ClipData.newRawUri(null, item.uri);
			} else {
				clipData.addItem(new ClipData.Item(item.uri));
			}
		}

		if (clipData != null) {
			openIntent.setClipData(clipData);
			startActivity(openIntent);
		}
	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			isScrollIdle = newState == RecyclerView.SCROLL_STATE_IDLE;
			scheduleListUpdate();
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			scheduleListUpdate();
		}

		// Debounce: every scroll event cancels the pending update and queues a fresh one carrying
		// the visible range, so the update runs only after events stop for the configured delay.
		// When both ends are NO_POSITION, as with an empty list, nothing is queued.
		private void scheduleListUpdate() {
			listUpdateAllowed = false;
			updateHandler.removeMessages(1);
			final int firstVisible = layoutManager.findFirstVisibleItemPosition();
			final int lastVisible = layoutManager.findLastVisibleItemPosition();
			if (firstVisible != RecyclerView.NO_POSITION || lastVisible != RecyclerView.NO_POSITION) {
				final Message message = Message.obtain(updateHandler, 1, firstVisible, lastVisible);
				updateHandler.sendMessageDelayed(message, getResources()
						.getInteger(R.integer.duration_list_update_delay));
			}
		}
	};

	private static class ListUpdateHandler extends Handler {

		private final WeakReference<BrowserFragment> fragment;

		ListUpdateHandler(BrowserFragment fragment) {
			this.fragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final BrowserFragment browserFragment = fragment.get();
			if (browserFragment == null) {
				return;
			}
			switch (msg.what) {
				case 1:

					// A message that arrives while the list is still scrolling is dropped. The
					// later change to idle schedules a new one through onScrollStateChanged.
					if (!browserFragment.isScrollIdle) {
						return;
					}
					browserFragment.listUpdateAllowed = true;
					loadRange(browserFragment, msg.arg1, msg.arg2);
					refreshChangedItems(browserFragment, msg.arg1, msg.arg2);
					break;

				default:
					throw new AssertionError("Unknown message id: " + msg.what);
			}
		}

		private static void loadRange(BrowserFragment fragment, int start, int end) {
			// Either end can be NO_POSITION, which is negative, and then no paging window is sent.
			if (start < 0 || end < 0) {
				return;
			}

			if (fragment.getActivity() == null) {
				return;
			}

			@SuppressWarnings("unchecked")
			final EntryLoader loader = (EntryLoader) fragment.getLoaderManager()
					.<EditState>getLoader(0);
			if (loader != null) {
				// Tells the loader which positions are visible, inclusive at both ends.
				loader.setPaging(start, end);
			}
		}

		/**
		 * Walks the inclusive visible range and groups consecutive stale rows into runs, sending
		 * one range notification per run. A row is skipped when it was never bound, or when it was
		 * bound with art allowed to the same entry. For example, the states for 3..7 of [unbound,
		 * stale, stale, current, stale] give notifyItemRangeChanged(4, 2) and then (7, 1).
		 */
		private static void refreshChangedItems(BrowserFragment fragment, int start, int end) {
			final EditState listing = fragment.listing;
			if (listing == null || listing.itemCount() <= 0 || listing.getItems() == null) {
				return;
			}
			if (fragment.itemStates == null) {
				return;
			}

			int changedCount = 0;
			int changeStart = -1;
			for (; start <= end; start++) {
				final Pair<MediaEntry, Boolean> state = fragment.itemStates.get(start);
				if (state == null
						|| (state.second && state.first.equals(listing.getItems().get(start)))) {
					if (changedCount > 0) {
						fragment.adapter.notifyItemRangeChanged(changeStart, changedCount);
						changedCount = 0;
						changeStart = -1;
					}
					continue;
				}
				changeStart = changedCount <= 0 ? start : changeStart;
				changedCount++;
			}

			if (changedCount > 0) {
				fragment.adapter.notifyItemRangeChanged(changeStart, changedCount);
			}
		}
	}

	private final RecyclerView.Adapter<ItemViewHolder> adapter
			= new RecyclerView.Adapter<ItemViewHolder>() {

		@Override
		public int getItemCount() {
			return listing == null ? 0 : listing.itemCount();
		}

		@Override
		public int getItemViewType(int position) {
			// The view type is a layout resource id picked by the mode and the current depth, so
			// all rows of one listing share one type.
			return mode.itemLayout(levelIds.size());
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(inflater
					.inflate(viewType, parent, false));
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, int position) {
			// The holder is cleared before the early return, so a recycled row never shows an
			// older entry.
			holder.clear();

			if (listing == null || listing.getItems() == null) {
				return;
			}

			final MediaEntry entry = listing.getItems().get(position);

			// This parses as (idle and allowed) or (loaded successfully without album art), so an
			// entry already known to have no art counts as allowed even during scrolling.
			final boolean shouldLoadAlbumArt = isScrollIdle
					&& listUpdateAllowed
					|| (!entry.hasAlbumArt() && entry.getLoadState() == MediaEntry.LoadState.LOADED_SUCCESSFULLY);

			// Thumbnail loading is paused or resumed as a whole on each bind, so the most recently
			// bound row sets the state.
			thumbnailFragment.setLoadingPaused(!shouldLoadAlbumArt);

			final boolean animate;
			if (itemStates != null) {
				final Pair<MediaEntry, Boolean> oldState = itemStates.get(holder.getAdapterPosition());
				// A row fades in only when it was last bound as NOT_LOADED and the entry has since
				// left that state, meaning its content arrived.
				animate = oldState != null &&
						oldState.first.getLoadState() == MediaEntry.LoadState.NOT_LOADED &&
						entry.getLoadState() != MediaEntry.LoadState.NOT_LOADED;

				// The record is replaced on a first bind, on a different entry, or when art has
				// become allowed. A bind with art disallowed never downgrades an allowed record
				// for the same entry, and it stays for refreshChangedItems to find.
				if (oldState == null || !oldState.first.equals(entry) ||
						(!oldState.second && shouldLoadAlbumArt)) {
					itemStates.set(holder.getAdapterPosition(), Pair.create(entry, shouldLoadAlbumArt));
				}
			} else {
				animate = false;
			}

			holder.setAnimate(animate);

			entry.bindView(holder, thumbnailFragment);
			// The last row has no divider.
			holder.setDividerVisible(position < listing.itemCount() - 1);

			holder.itemView.setActivated(selectedPositions.contains(position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Container entries navigate instead of opening or selecting. With
					// the file scheme the entry Uri becomes the new path. With content, the id at
					// the end of the entry Uri becomes a new level.
					if (entry.isContainer) {
						if (path != null) {
							switch (path.getScheme()) {
								case "file":
									navigateTo(entry.uri);
									break;
								case "content":
									long newLevel = ContentUris.parseId(entry.uri);
									openLevel(newLevel);
									break;
								default:
									throw new AssertionError("Unhandled scheme: " + path.getScheme());
							}
							AnalyticsTracker.trackEvent(
									R.string.analytics_category_browser,
									entry.getOpenActionRes());
						}
					} else if (actionMode != null) {
						// The current adapter position is read at click time, because the bound
						// position can be stale after changes. Removing the last selected row ends
						// the action mode.
						int position = holder.getAdapterPosition();
						if (selectedPositions.contains(position)) {
							selectedPositions.remove(position);
						} else {
							selectedPositions.add(position);
						}
						listView.getAdapter().notifyItemChanged(position);
						finishSelectionIfEmpty();
					} else {
						// With no action mode, a plain click opens this single entry in the editor
						// and records its file type.
						openEntries(Collections.singletonList(entry));
						FileType type = entry.getFileType();
						assert type != null;
						AnalyticsTracker.trackEvent(
								R.string.analytics_category_browser,
								entry.getOpenActionRes(),
								null,
								1L,
								Collections.singletonMap(R.integer.analytics_dimension_file_type,
										type.analyticsRes));
					}
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int position = holder.getAdapterPosition();
					// A long press starts the action mode only when none is active and the row is
					// not a container. The selection is reset to the pressed row, and the full
					// notify updates every row's activated state.
					if (actionMode == null && !listing.getItems().get(position).isContainer) {
						actionMode = getActivity()
								.findViewById(R.id.main_toolbar)
								.startActionMode(actionModeCallback);
						selectedPositions.clear();
						selectedPositions.add(position);
						listView.getAdapter().notifyDataSetChanged();
						finishSelectionIfEmpty();
						return true;
					}
					return false;
				}
			});
		}
	};

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// onCreateActionMode runs inside startActionMode, before its result is assigned to
			// actionMode. So the field is still null for the first mode and non-null if another
			// start is attempted.
			if (actionMode == null) {
				mode.getMenuInflater().inflate(R.menu.browser_selection, menu);
				return true;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final List<MediaEntry> allItems = listing == null
					? null
					: listing.getItems();
			if (allItems == null) {
				return false;
			}
			switch (item.getItemId()) {
				case R.id.menu_open:
					List<MediaEntry> selectedItems = new ArrayList<>();
					// uniformType tracks the file type shared by all selected entries. For
					// example, two entries of one type and one of another give null, which is
					// logged as mixed. Entries are collected in set iteration order.
					FileType uniformType = null;
					for (Integer i : selectedPositions) {
						final MediaEntry entry = allItems.get(i);
						if (selectedItems.isEmpty()) {
							uniformType = entry.getFileType();
						} else if (uniformType != entry.getFileType()) {
							uniformType = null;
						}
						selectedItems.add(entry);
					}
					if (!selectedItems.isEmpty()) {
						openEntries(selectedItems);

						final int typeValue = uniformType == null
								? R.string.analytics_file_type_mixed
								: uniformType.analyticsRes;
						AnalyticsTracker.trackEvent(R.string.analytics_category_browser,
								selectedItems.iterator().next().getOpenActionRes(),
								null, selectedItems.size(),
								Collections.singletonMap(R.integer.analytics_dimension_file_type,
										typeValue));

						// Finishing the mode also clears the selection through
						// onDestroyActionMode.
						mode.finish();
					}
					return true;
				case R.id.menu_select_all:
					// Only non-container rows become selected. If every row is a container, the
					// selection stays empty and the mode ends.
					for (int i = 0; i < allItems.size(); i++) {
						if (!allItems.get(i).isContainer) {
							selectedPositions.add(i);
						}
					}
					listView.getAdapter().notifyDataSetChanged();
					finishSelectionIfEmpty();
					return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing actionMode here lets the next long press start a new mode.
			selectedPositions.clear();
			listView.getAdapter().notifyDataSetChanged();
			actionMode = null;
		}
	};

	/**
	 * Each mode defines its root Uri, the Uri for a level list, item and breadcrumb queries, and
	 * the row layout. Depths in the shown code: FILES navigates by path only, ARTISTS takes up to
	 * two levels (artist, album), ALBUMS takes one and TRACKS takes none.
	 */
	enum BrowserMode {
		FILES(R.string.main_tab_filesystem, R.string.list_directory_permission_denied_files, R.string.analytics_label_elements_filesystem) {

			@Override
			Uri rootUri() {
				File rootFile = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
				// The root falls back from the public music directory to external storage and then
				// to "/".
				if (rootFile == null) {
					rootFile = Environment.getExternalStorageDirectory();
				}
				return Uri.fromFile(rootFile == null ? new File("/") : rootFile);
			}

			@Override
			Uri uriForLevels(final List<Long> levelIds) {
				return rootUri();
			}

			@Override
			List<MediaEntry> queryItems(ContentResolver resolver, List<Long> levelIds) {
				// File listings come from FileBrowserLoader, so a content query in this mode
				// throws.
				throw new UnsupportedOperationException("Can't load elements from content providers in mode " + this);
			}

			@Override
			List<String> queryLabels(ContentResolver resolver, Uri baseUri, List<Long> levelIds) {
				// The breadcrumb for files is the full path of the current directory.
				return Collections.singletonList(baseUri.getPath());
			}

			@Override
			int itemLayout(int numLevels) {
				return R.layout.browser_item_two_line;
			}
		},

		ARTISTS(R.string.main_tab_artists, R.string.list_directory_permission_denied_media_items, R.string.analytics_label_elements_artists) {
			@Override
			Uri rootUri() {
				return MediaStore.Audio.Artists.getContentUri("external");
			}

			@Override
			Uri uriForLevels(final List<Long> levelIds) {
				// [] gives all artists, [artist] gives that artist's albums, and [artist, album]
				// gives the general media Uri. queryItems narrows that last one by the album id at
				// index 1.
				switch (levelIds.size()) {
					case 0:
						return rootUri();
					case 1:
						return MediaStore.Audio.Artists.Albums
								.getContentUri("external", levelIds.get(0));
					case 2:
						return MediaStore.Audio.Media.getContentUri("external");
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
			}

			@Override
			List<MediaEntry> queryItems(ContentResolver resolver, List<Long> levelIds) {
				final List<MediaEntry> results;
				switch (levelIds.size()) {
					case 0:
						results = ArtistItem.loadArtists(resolver, "external");
						break;
					case 1:
						results = AlbumItem.loadAlbums(resolver, levelIds.get(0), "external");
						break;
					case 2:
						results = TrackEntry.queryTracks(resolver, levelIds.get(1), "external");
						break;
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
				return results;
			}

			@Override
			List<String> queryLabels(ContentResolver resolver, Uri baseUri, List<Long> levelIds) {
				final List<String> results;
				switch (levelIds.size()) {
					case 0:
						results = Collections.emptyList();
						break;
					case 1:
						results = Collections
								.singletonList(queryArtistName(resolver, levelIds.get(0)));
						break;
					case 2:
						// The breadcrumb is artist then album. Either part is null when its id has
						// no row.
						String artist = queryArtistName(resolver, levelIds.get(0));
						String album = queryAlbumName(resolver, levelIds.get(1));
						results = Arrays.asList(artist, album);
						break;
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
				return results;
			}

			@Override
			int itemLayout(int numLevels) {
				// Track rows at depth 2 use the three-line layout, and artists and albums use two
				// lines.
				return numLevels == 2
						? R.layout.browser_item_three_line
						: R.layout.browser_item_two_line;
			}
		},
		ALBUMS(R.string.main_tab_albums, R.string.list_directory_permission_denied_media_items, R.string.analytics_label_elements_albums) {
			@Override
			Uri rootUri() {
				return MediaStore.Audio.Albums.getContentUri("external");
			}

			@Override
			Uri uriForLevels(final List<Long> levelIds) {
				final Uri baseUri;
				switch (levelIds.size()) {
					case 0:
						baseUri = rootUri();
						break;
					case 1:
						baseUri = MediaStore.Audio.Media.getContentUri("external");
						break;
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
				return baseUri;
			}

			@Override
			List<MediaEntry> queryItems(ContentResolver resolver, List<Long> levelIds) {
				final List<MediaEntry> results;
				switch (levelIds.size()) {
					case 0:
						results = AlbumItem.loadAlbums(resolver, -1L, "external");
						break;
					case 1:
						results = TrackEntry.queryTracks(resolver, levelIds.get(0), "external");
						break;
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
				return results;
			}

			@Override
			List<String> queryLabels(ContentResolver resolver, Uri baseUri, List<Long> levelIds) {
				switch (levelIds.size()) {
					case 0:
						return Collections.emptyList();
					case 1:
						final String album = queryAlbumName(resolver, levelIds.get(0));
						return Collections.singletonList(album);
					default:
						throw new AssertionError("Illegal number of levels: " + levelIds.size());
				}
			}

			@Override
			int itemLayout(int numLevels) {
				// Album rows at the top use two lines, and track rows inside an album use three.
				return numLevels == 0
						? R.layout.browser_item_two_line
						: R.layout.browser_item_three_line;
			}
		},
		TRACKS(R.string.main_tab_tracks, R.string.list_directory_permission_denied_media_items, R.string.analytics_label_elements_tracks) {
			@Override
			Uri rootUri() {
				return MediaStore.Audio.Media.getContentUri("external");
			}

			@Override
			Uri uriForLevels(final List<Long> levelIds) {
				return rootUri();
			}

			@Override
			List<MediaEntry> queryItems(ContentResolver resolver, List<Long> levelIds) {
				return TrackEntry.queryTracks(resolver, -1L, "external");
			}

			@Override
			List<String> queryLabels(ContentResolver resolver, Uri baseUri, List<Long> levelIds) {
				return Collections.emptyList();
			}

			@Override
			int itemLayout(int numLevels) {
				return R.layout.browser_item_two_line_lean;
			}
		};

		final int titleRes;
		final int permissionMessageRes;
		final int analyticsLabelRes;

		BrowserMode(int titleRes, int permissionMessageRes, int analyticsLabelRes) {
			this.titleRes = titleRes;
			this.permissionMessageRes = permissionMessageRes;
			this.analyticsLabelRes = analyticsLabelRes;
		}

		/**
		 * Formats the shared denial text around the mode-specific part. allowRequest selects the
		 * variant that goes with the grant button.
		 */
		CharSequence permissionDeniedMessage(Context c, boolean allowRequest) {
			return c.getString(allowRequest
					? R.string.list_directory_permission_denied
					: R.string.list_directory_permission_denied_no_button,
				c.getString(permissionMessageRes));
		}

		/* Methods that are dependent on the current state of the navigation */

		/**
		 * Returns the URI containing the content for the highest level. For example,
		 * if the mode is for albums, then this returns the albums total URI.
		 */
		abstract Uri rootUri();

		/**
		 * Returns the URI in the MediaStore that should be listened to in the
		 * specified scenario (i.e. list of level IDs).
		 */
		abstract Uri uriForLevels(final List<Long> levelIds);

		/**
		 * Loads and returns the items in the current mode / navigation state
		 */
		abstract List<MediaEntry> queryItems(ContentResolver resolver, final List<Long> levelIds);

		/**
		 * Loads and returns the labels of the navigation levels in the current mode / navigation state
		 */
		abstract List<String> queryLabels(ContentResolver resolver, Uri uri, final List<Long> levelIds);

		/**
		 * Returns the layout to use in the current mode / navigation state
		 */
		abstract int itemLayout(int numLevels);

		/**
		 * Returns the artist name associated with {@code artistId}
		 */
		private static String queryArtistName(ContentResolver resolver, long artistId) {
			// Queries one artist row by _ID and reads column 1, the ARTIST column of the
			// projection. It returns null when the query gives no cursor or no row, and the cursor
			// is closed in every case.
			String artist = null;
			final Cursor cursor = resolver.query(
					MediaStore.Audio.Artists.getContentUri("external"),
					new String[]{MediaStore.Audio.Artists._ID,
							MediaStore.Audio.Artists.ARTIST},
					MediaStore.Audio.Artists._ID + "=?",
					new String[]{String.valueOf(artistId)}, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						artist = cursor.getString(1);
					}
				} finally {
					cursor.close();
				}
			}
			return artist;
		}


		/**
		 * Returns the album name associated with {@code albumId}
		 */
		private static String queryAlbumName(ContentResolver resolver, long albumId) {
			// Same lookup for albums: one row by _ID, column 1 is ALBUM, null when nothing
			// matches, and the cursor is closed in the finally block.
			String album = null;
			final Cursor cursor = resolver.query(
					MediaStore.Audio.Albums.getContentUri("external"), new String[]{
							MediaStore.Audio.Albums._ID,
							MediaStore.Audio.Albums.ALBUM},
					MediaStore.Audio.Albums._ID + "=?",
					new String[]{String.valueOf(albumId)}, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						album = cursor.getString(1);
					}
				} finally {
					cursor.close();
				}
			}
			return album;
		}
	}
}
