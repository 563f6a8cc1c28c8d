package com.norvovik.edym.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.norvovik.edym.ActionBarHelper;
import com.norvovik.edym.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>An editable text view that automatically formats tokens of text into pill-shaped
 * "chips"</p>
 *
 * <p>To configure the rules deciding what text should be replaced by chips, the
 * {@link #setTokenizer(android.widget.MultiAutoCompleteTextView.Tokenizer)} method should be
 * called with an appropriate {@link android.widget.MultiAutoCompleteTextView.Tokenizer}
 * instance.</p>
 */
public class ChipEditText extends TextInputEditText {

	private final int chipBackgroundColor;
	private final int chipHeight;
	private final int chipPaddingStart;
	private final int chipPaddingEnd;
	private final int chipVerticalPadding;
	private final int chipTextColor;
	private final int chipTextSize;

	private boolean chipUpdatePending;
	private MultiAutoCompleteTextView.Tokenizer tokenizer;
	private TextWatcher tokenWatcher;
	private CharSequence placeholderText;
	private List<TextWatcher> userTextWatchers;
	private InputFilter[] savedFilters;

	public ChipEditText(Context context) {
		this(context, null);
	}

	public ChipEditText(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.chipMultiAutoCompleteTextView);
	}

	public ChipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(
			attrs, R.styleable.ChipEditText, defStyleAttr, R.style.Widget_ChipMultiAutoCompleteTextView);
		// Indices are positions within R.styleable.ChipEditText. Reordering that styleable changes
		// which value each field reads.
		this.chipBackgroundColor = typedArray.getColor(0, Color.WHITE);
		this.chipHeight = typedArray.getDimensionPixelSize(3, 0);
		this.chipPaddingStart = typedArray.getDimensionPixelSize(1, 0);
		this.chipPaddingEnd = typedArray.getDimensionPixelSize(2, 0);
		this.chipVerticalPadding = typedArray.getDimensionPixelSize(6, 0);
		this.chipTextColor = typedArray.getColor(4, 0);
		this.chipTextSize = typedArray.getDimensionPixelSize(5, 0);
		typedArray.recycle();

		// Runs only on API levels above 21.
		if (Build.VERSION.SDK_INT > 21) {
			this.setShowSoftInputOnFocus(true);
		}
	}

	/**
	 *<p>Sets the tokenizer that will be used to determine the rules for splitting text into chips.</p>
	 *
	 *<p>If the contents of the field are modified, a new scan for tokens will be
	 * performed to substitute in any chips.</p>
	 *
	 * @param newTokenizer the tokenizer subsequently used to find and substitute chips.
	 */
	public void setTokenizer(final MultiAutoCompleteTextView.Tokenizer newTokenizer) {
		this.tokenizer = newTokenizer;

		if (tokenWatcher != null) {
			removeTextChangedListener(tokenWatcher);
			tokenWatcher = null;
		}
		if (newTokenizer == null) {
			return;
		}

		this.tokenWatcher = new TextWatcher() {

			/**
			 * <code>true</code> to ignore changes, set before adding or removing spans of
			 * interest
			 */
			boolean applyingChange;
			/**
			 * Whether the first token span starts at the beginning of a token, in which case the
			 * whole token span is deleted once the change completes
			 */
			boolean spanStartsToken;
			/**
			 * Position in the editable of any change caused by the user manipulating the editable
			 * directly
			 */
			int changeStart, changeEnd;
			/**
			 * Chips in the replaced range, removed once the change completes
			 */
			List<ChipSpan> chipSpans = Collections.emptyList();

			@Override
			@SuppressWarnings("ConstantConditions")
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				// Edits made by this watcher re-enter these callbacks synchronously. This flag
				// makes those calls no-ops, so they neither overwrite the recorded change range
				// nor recurse.
				if (applyingChange) {
					return;
				}
				// An insertion (count 0) captures no chips, so text typed beside a chip leaves it
				// in place.
				if (count > 0 && text instanceof Spanned) {
					chipSpans = Arrays.asList(
						((Spanned) text).getSpans(start, start + count, ChipSpan.class));
				} else {
					chipSpans = Collections.emptyList();
				}
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if (applyingChange) {
					return;
				}

				changeStart = start;
				// A pure deletion gives changeStart == changeEnd, which later skips chip creation.
				changeEnd = start + count;

				// Determines whether the first token span starts at the beginning of a token
				TokenSpan[] tokenSpans;
				tokenSpans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), TokenSpan.class) : null;
				if (tokenSpans != null && tokenSpans.length > 0) {
					int spanStart = ((Spanned) text).getSpanStart(tokenSpans[0]);
					spanStartsToken = newTokenizer.findTokenStart(text, spanStart) == spanStart;
				} else {
					spanStartsToken = false;
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (applyingChange) {
					return;
				}

				// Ensure editable is in a consistent state (to the rules of this tokenizer)

				// Determine if the field is modified in a position within any token spans, and if
				// so remove the span and adjust the region to be updated to be the start of the token
				TokenSpan tokenSpan = null;
				{
					TokenSpan[] tokenSpans;
					tokenSpans = editable.getSpans(0, editable.length(), TokenSpan.class);

					if (tokenSpans != null && tokenSpans.length > 0) {
						tokenSpan = tokenSpans[0];
					}
				}
				if (tokenSpan != null) {
					int spanStart = editable.getSpanStart(tokenSpan);
					int spanEnd = editable.getSpanEnd(tokenSpan);

					// The first TokenSpan now begins at a token start, so the remaining terminator
					// no longer follows any token. It is dropped together with its text.
					if (spanStartsToken) {
						// The token span starts at the beginning of a token, so remove the
						// span together with its text
						editable.removeSpan(tokenSpan);
						try {
							applyingChange = true;
							editable.delete(spanStart, spanEnd);
						} finally {
							applyingChange = false;
						}
					} else if (spanEnd < editable.length() || tokenSpan.appendedLength != spanEnd - spanStart) {
						// The token span is no longer at the end of the text, or its text was
						// shortened or lengthened
						editable.removeSpan(tokenSpan);
						// Widens the change back to the start of the token holding the old span,
						// so that token is chipped again.
						changeStart = Math.min(changeStart,
							newTokenizer.findTokenStart(editable, spanStart));
						ensureTrailingToken(editable);
					}
				} else {
					ensureTrailingToken(editable);
				}

				// Remove chips that have been modified by the user
				for (ChipSpan chipSpan : chipSpans) {
					editable.removeSpan(chipSpan);
				}
				// Nothing was inserted, so there is no text to chip.
				if (changeStart >= changeEnd) {
					return;
				}

				// createChips measures against the view width for ellipsizing, and width is 0
				// before layout. onLayout later reformats the whole text instead.
				if (ChipEditText.this.getWidth() <= 0) {
					// Layout not yet performed - defer span update until onLayout
					ChipEditText.this.chipUpdatePending = true;
					return;
				}

				// Regenerate all modified chips
				createChips(editable, changeStart, changeEnd);
			}

			void ensureTrailingToken(Editable editable) {
				// Check that the last character is the end of a token (=== length()), and if not
				// append a terminating character (or string) and add a TokenSpan to the right of
				// the added content, so that any future modification of the content from this
				// position residing in the span will again be intercepted
				if (newTokenizer.findTokenStart(editable, editable.length()) < editable.length()) {
					// Appending moves the selection. Restoring it keeps the cursor ahead of the
					// appended terminator.
					int selectionStart = getSelectionStart();
					int selectionEnd = getSelectionEnd();

					int countBefore = editable.length();
					// Only characters past the old length are appended. So the tokenizer's result
					// must begin with the current text unchanged, with the terminator added at the
					// end.
					CharSequence terminateToken = terminateTokens(editable);
					try {
						applyingChange = true;
						editable.append(terminateToken, countBefore, terminateToken.length());
					} finally {
						applyingChange = false;
					}

					setSelection(selectionStart, selectionEnd);
					editable.setSpan(new TokenSpan(ChipEditText.this, editable.length() - countBefore), countBefore, editable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		};
		addTextChangedListener(tokenWatcher);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (getWidth() > 0 && chipUpdatePending) {
			// Posted rather than run inline, so setText does not happen inside the layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					reformatChips();
				}
			});
			chipUpdatePending = false;
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Leaving the field turns any remaining token text into chips.
		if (!focused) {
			reformatChips();
		}

		if (placeholderText != null) {
			if (focused) {
				if (isShowingPlaceholder()) {
					setTextNoNotifications(null);
					restoreFilters();
				}
			} else {
				if (TextUtils.isEmpty(getText())) {
					disableFilters();
					setTextNoNotifications(placeholderText);
				}
			}
		}
	}

	/**
	 * Sets the editable text without broadcasting changes
	 * @see #setText(CharSequence)

	 * @param text the new content for the text view
	 */
	private void setTextNoNotifications(CharSequence text) {
		// tokenWatcher is in userTextWatchers too, so placeholder changes bypass chip processing
		// as well as user watchers.
		if (userTextWatchers == null) {
			setText(text);
		} else {
			for (TextWatcher watcher : userTextWatchers) {
				super.removeTextChangedListener(watcher);
			}
			setText(text);
			for (TextWatcher watcher : userTextWatchers) {
				super.addTextChangedListener(watcher);
			}
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		// The flag is tested before super fills editorInfo. The clearing below runs only when a
		// tokenizer is set and the flag was absent on entry, which removes it if super added it.
		if (tokenizer == null || (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			return super.onCreateInputConnection(editorInfo);
		}

		InputConnection inputConnection = super.onCreateInputConnection(editorInfo);
		editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return inputConnection;
	}

	@Override
	protected void onSelectionChanged(int selectionStart, int selectionEnd) {
		super.onSelectionChanged(selectionStart, selectionEnd);

		if (tokenizer == null) {
			return;
		}

		Editable editable = getText();
		int length = editable.length();

		// A TokenSpan starting before the cursor means the cursor sits in or after the terminator,
		// so pending token text is turned into chips.
		TokenSpan[] tokenSpans = editable.getSpans(0, length, TokenSpan.class);

		boolean containsLeftOfCursorTokenSpan = false;
		for (TokenSpan tokenSpan : tokenSpans) {
			int spanStart = editable.getSpanStart(tokenSpan);
			if (spanStart < selectionStart) {
				containsLeftOfCursorTokenSpan = true;
				break;
			}
		}

		if (containsLeftOfCursorTokenSpan) {
			reformatChips();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Determine if the user has touched the remove icon of a chip
			float eventX = event.getX() - getTotalPaddingLeft() + getScrollX();
			float eventY = event.getY() - getTotalPaddingTop() + getScrollY();
			Layout layout = getLayout();
			int eventLine = layout.getLineForVertical(Math.round(eventY));
			int eventOffset = layout.getOffsetForHorizontal(eventLine, eventX);

			Editable text = getText();
			ChipSpan[] chipSpans = text.getSpans(eventOffset, eventOffset, ChipSpan.class);

			if (chipSpans.length != 0) {
				ChipSpan chipSpan = chipSpans[0];

				// Find the last occurrence of the chip text at or before the touched offset
				String chipText = text.subSequence(text.getSpanStart(chipSpan), text.getSpanEnd(chipSpan)).toString();
				// Locates the chip's starting offset from its text, which fixes its left edge in
				// the layout. The vertical test assumes ImageSpan's default bottom alignment on
				// the line.
				int textStart = -1;
				String fullText = text.toString();
				while (true) {
					int index = fullText.indexOf(chipText, textStart + 1);
					if (index < 0 || index > eventOffset) {
						break;
					}
					textStart = index;
				}

				// The coordinates passed in are relative to the chip bitmap's top-left corner,
				// matching removeBounds.
				if (chipSpan.isRemoveIconTouched(
					eventX - layout.getPrimaryHorizontal(textStart),
					eventY - (layout.getLineBottom(eventLine) - chipSpan.height))) {

					// Remove all text covered by the chip
					text.delete(text.getSpanStart(chipSpan), text.getSpanEnd(chipSpan));
				}
			}
		}

		// The event still reaches super, so cursor placement happens as usual.
		return super.onTouchEvent(event);
	}

	/**
	 * Determines whether the placeholder text is currently being displayed
	 * @return <tt>true</tt> if the placeholder text is being displayed
	 */
	private boolean isShowingPlaceholder() {
		// Matching is by plain string, so typed text identical to the placeholder counts as the
		// placeholder.
		return placeholderText != null && getText().toString().equals(placeholderText.toString());
	}

	/**
	 * Determines whether the chip edit has a placeholder
	 * @return <tt>true</tt> if a placeholder has been set
	 * @see #setPlaceholderText(CharSequence)
	 */
	public boolean hasPlaceholder() {
		return placeholderText != null;
	}

	/**
	 * Sets the placeholder text, styled with the hint text color, to be displayed
	 * if not focused and no text has yet been entered
	 * @param text the text to display as the placeholder text - where <tt>null</tt> is
	 *             provided no placeholder text will be used
	 */
	public void setPlaceholderText(CharSequence text) {
		Spannable styled = null;
		if (text != null) {
			if (text instanceof Spannable) {
				styled = (Spannable) text;
			} else {
				styled = new SpannableString(text);
			}
			// A Spannable argument is styled in place rather than copied.
			styled.setSpan(
				new ForegroundColorSpan(getHintTextColors().getDefaultColor()),
				0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Read before placeholderText is replaced, because the comparison uses the old
		// placeholder.
		boolean showingPlaceholder = isShowingPlaceholder();
		placeholderText = styled;
		if (!isFocused()) {
			if (text == null) {
				if (showingPlaceholder) {
					setTextNoNotifications(null);
				}
				restoreFilters();
			} else if (showingPlaceholder || TextUtils.isEmpty(getText())) {
				disableFilters();
				setTextNoNotifications(styled);
			}
		}
	}

	/**
	 * Performs a scan of the edit content searching for and adding chips based on the active
	 * tokenizer.
	 */
	public void reformatChips() {
		if (tokenizer != null && !isShowingPlaceholder()) {

			Editable editable = getText();
			// Empty or whitespace-only text has nothing to chip.
			if (!TextUtils.isGraphic(editable)) {
				return;
			}

			Spannable spannable = (Spannable) terminateTokens(editable);

			// Remove just the TokenSpans, preserving any other spans
			for (TokenSpan tokenSpan : spannable.getSpans(0, spannable.length(), TokenSpan.class)) {
				spannable.removeSpan(tokenSpan);
			}

			// Replace all content to ensure that modified content is updated
			int selectionStart = getSelectionStart();
			int selectionEnd = getSelectionEnd();
			// setText goes through tokenWatcher, whose afterTextChanged rebuilds chips over the
			// whole replaced range. Removing TokenSpans first keeps the onSelectionChanged this
			// triggers from reformatting again.
			setText(spannable);
			setSelection(selectionStart, selectionEnd);
		}
	}

	private CharSequence terminateTokens(Spannable spannable) {
		if (tokenizer == null) {
			return spannable;
		}

		CharSequence terminatedText = tokenizer.terminateToken(spannable);
		if (!(terminatedText instanceof Spanned)) {
			Spannable replacement = new SpannableString(terminatedText);
			// Spans are copied at the same offsets onto the plain result, so chips survive only if
			// the tokenizer appended its terminator after the existing text.
			TextUtils.copySpansFrom(spannable, 0, spannable.length(), null, replacement, 0);
			terminatedText = replacement;
		}
		return terminatedText;
	}

	/**
	 * Scans the input string for chips and replaces them with {@link ChipEditText.ChipSpan}
	 * instances appropriately.
	 * @param spannable the content in which chips are formed
	 * @param start the lower bound of the chip modification
	 * @param end the upper bound of the chip modification
	 */
	private void createChips(Spannable spannable, int start, int end) {
		if (tokenizer == null) {
			throw new IllegalStateException("In order to add spans, the tokenizer must not be null");
		}

		while (start < end) {
			// Find the end of the token at this position; tokens reaching the upper bound are
			// left as they are
			int tokenEnd = tokenizer.findTokenEnd(spannable, start);
			// A token reaching the upper bound is still being typed and stays unchipped.
			if (tokenEnd >= end) {
				break;
			}

			int tokenStart = tokenizer.findTokenStart(spannable, tokenEnd);
			// An empty token is skipped by one character.
			if (!(tokenStart < tokenEnd)) {
				start = 1 + tokenEnd;
				continue;
			}

			// Remove any prior chips within this token
			for (ChipSpan chipSpan : spannable.getSpans(tokenStart, tokenEnd, ChipSpan.class)) {
				spannable.removeSpan(chipSpan);
			}

			ChipSpan span = ChipSpan.createChip(this, spannable.subSequence(tokenStart, tokenEnd));
			// The chip covers one character past tokenEnd, which takes in the separator. For
			// example, a token at 0..2 gets a chip over 0..3, and scanning resumes at 3.
			spannable.setSpan(span, tokenStart, tokenEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = 1 + tokenEnd;
		}
	}

	/**
	 * Determines whether the ChipEditText has a tokenizer
	 * @return <tt>true</tt> if a tokenizer is set, <tt>false</tt> otherwise
	 * @see #setTokenizer(android.widget.MultiAutoCompleteTextView.Tokenizer)
	 */
	public boolean hasTokenizer() {
		return tokenizer != null;
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);

		if (userTextWatchers == null) {
			userTextWatchers = new ArrayList<>();
		}
		userTextWatchers.add(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
		if (userTextWatchers != null) {
			userTextWatchers.remove(watcher);
		}
	}

	public void clearUserTextWatchers() {
		if (userTextWatchers == null) {
			return;
		}
		for (TextWatcher watcher : userTextWatchers) {
			if (watcher != tokenWatcher) {
				super.removeTextChangedListener(watcher);
			}
		}
		// Keeps only tokenWatcher entries, matching the one watcher left registered.
		userTextWatchers.retainAll(Collections.singletonList(tokenWatcher));
	}

	@Override
	public void setFilters(InputFilter[] filters) {
		// While the placeholder shows, filters are only stored, and restoreFilters applies them
		// later.
		if (isShowingPlaceholder()) {
			this.savedFilters = filters;
		} else {
			super.setFilters(filters);
		}
	}

	private void disableFilters() {
		// A non-null savedFilters means filters are already disabled. Returning keeps the empty
		// array from overwriting the saved set.
		if (savedFilters != null) {
			return;
		}
		savedFilters = getFilters();
		super.setFilters(new InputFilter[0]);
	}

	private void restoreFilters() {
		if (savedFilters == null) {
			return;
		}
		super.setFilters(savedFilters);
		savedFilters = null;
	}

	/**
	 * Gets the text held in the editable area, excluding the placeholder text
	 * @return the content of the editable text view - which is empty if the placeholder
	 * text is being displayed
	 */
	public CharSequence getValueText() {
		if (isShowingPlaceholder()) {
			return new SpannableStringBuilder();
		} else {
			return getText();
		}
	}

	/**
	 * Gets the text of all chips
	 * @return the list of chip strings
	 */
	public List<String> getChips() {
		List<String> chips = new ArrayList<>();
		for (ChipSpan chipSpan : getText().getSpans(0, length(), ChipSpan.class)) {
			// Stores the full chip text even when the bitmap shows it truncated.
			chips.add(chipSpan.text);
		}
		return chips;
	}

	/**
	 * Replaces the content with the provided chips
	 * @param chips a list of plain-text strings, one for each chip to be added
	 */
	public void setChips(List<String> chips) {
		if (tokenizer == null) {
			// Without a tokenizer, only the first string is shown.
			setText(chips.isEmpty() ? null : chips.get(0));
		} else {
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
			for (String chip : chips) {
				spannableStringBuilder.append(tokenizer.terminateToken(chip));
			}
			createChips(spannableStringBuilder, 0, spannableStringBuilder.length());
			// Chips are already built, so the watcher is detached to keep setText from rebuilding
			// them. Ellipsizing used the current view width.
			removeTextChangedListener(tokenWatcher);
			setText(spannableStringBuilder);
			addTextChangedListener(tokenWatcher);
		}
	}

	/**
	 * A span, drawn in the hint text color, marking the terminator text appended after the last
	 * token
	 */
	private static final class TokenSpan extends ForegroundColorSpan {
		/**
		 * The length of the appended text
		 */
		final int appendedLength;

		TokenSpan(TextView textView, int appendedLength) {
			super(textView.getHintTextColors().getDefaultColor());
			this.appendedLength = appendedLength;
		}

		@SuppressWarnings("unchecked")
		public static final Parcelable.Creator<TokenSpan> CREATOR = new Parcelable.Creator() {
			@Override
			public Object createFromParcel(Parcel in) {
				return new TokenSpan(in);
			}

			@Override
			public Object[] newArray(int size) {
				return new TokenSpan[size];
			}
		};

		public TokenSpan(Parcel source) {
			super(source);
			this.appendedLength = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(appendedLength);
		}
	}

	/**
	 * An image span containing a pill-shaped bitmap with associated text
	 */
	private static final class ChipSpan extends ImageSpan {

		/**
		 * Shared by all chips and reset at the start of each createChip call, so calls must not
		 * overlap.
		 */
		private static final Paint backgroundPaint;
		private static final TextPaint textPaint;
		private static final RectF tempRect;

		static {
			backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new TextPaint();
			tempRect = new RectF();
		}

		static ChipSpan createChip(ChipEditText chipEditText, CharSequence chip) {
			CharSequence displayedChip = chip;

			backgroundPaint.setColor(chipEditText.chipBackgroundColor);
			textPaint.set(chipEditText.getPaint());
			textPaint.setColor(chipEditText.chipTextColor);
			textPaint.setTextSize(chipEditText.chipTextSize);
			textPaint.setTextAlign(Paint.Align.LEFT);

			// Half a space either side of the chip separates adjacent chips
			float barrierWidth = textPaint.measureText(" ") / 2;

			Drawable removeIcon = ActionBarHelper.wrapDrawable(
				ResourcesCompat.getDrawable(chipEditText.getResources(), R.drawable.ic_chip_remove, null));

			// paddingEnd is counted twice, once between the text and the icon and once after the
			// icon. For example, a 6px space, start 8, end 4 and a 16px icon give 3+3+8+8+16 = 38,
			// so 50px of text makes an 88px chip.
			float chipSpaceWidth = 2 * barrierWidth
				+ chipEditText.chipPaddingStart
				+ 2 * chipEditText.chipPaddingEnd
				+ removeIcon.getIntrinsicWidth();

			// Chip width is the measured text width plus the space around it
			int chipWidth = ((int) Math.ceil(
				textPaint.measureText(chip, 0, chip.length())
					+ chipSpaceWidth));

			// Truncate the chip text if the chip is wider than the available width
			int availableWidth = chipEditText.getWidth() - chipEditText.getTotalPaddingLeft() - chipEditText.getTotalPaddingRight();
			// Before layout availableWidth is 0 or less, so no truncation happens.
			if (availableWidth > 0 && chipWidth > availableWidth) {
				displayedChip = TextUtils.ellipsize(chip, textPaint, availableWidth - chipSpaceWidth, TextUtils.TruncateAt.MIDDLE);
				chipWidth = ((int) Math.ceil(
					textPaint.measureText(displayedChip, 0, displayedChip.length())
						+ chipSpaceWidth));
			}

			// Determine the size of a chip based on the size of the measured fonts:
			// * textHeight = height without spacing
			// * verticalPadding = vertical padding on each side of the text
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			float verticalPadding;
			float textHeight = -fontMetrics.top + fontMetrics.bottom;
			// Text is centred in chipHeight only when the configured padding would fall short. For
			// example, chipHeight 32, text 20 and padding 4 give 28 < 32, so the padding becomes
			// 6.
			if (2 * chipEditText.chipVerticalPadding + textHeight < chipEditText.chipHeight) {
				verticalPadding = (chipEditText.chipHeight - textHeight) / 2;
			} else {
				verticalPadding = chipEditText.chipVerticalPadding;
			}

			float spaceHeightTop = fontMetrics.ascent - fontMetrics.top;
			float spaceHeightBottom = fontMetrics.bottom - fontMetrics.descent;
			// The bitmap also holds the font's extra space above ascent and below descent. The
			// pill is drawn only between those bands.
			int chipHeight = (int) Math.ceil(
				textHeight + verticalPadding * 2 + spaceHeightTop + spaceHeightBottom);
			Bitmap bitmap = Bitmap.createBitmap(chipWidth, chipHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			tempRect.left = barrierWidth;
			tempRect.top = spaceHeightTop;
			tempRect.right = bitmap.getWidth() - barrierWidth;
			tempRect.bottom = bitmap.getHeight() - spaceHeightBottom;
			// A radius of half the bitmap height gives the pill round ends.
			canvas.drawRoundRect(tempRect,
				bitmap.getHeight() / 2.0F, bitmap.getHeight() / 2.0F, backgroundPaint);

			canvas.drawText(displayedChip, 0, displayedChip.length(),
				tempRect.left + chipEditText.chipPaddingStart,
				bitmap.getHeight() - spaceHeightBottom - verticalPadding - fontMetrics.bottom,
				textPaint);

			float innerHeight = chipHeight - spaceHeightTop - spaceHeightBottom;
			// The icon is centred vertically within the pill, with paddingEnd to its right.
			removeIcon.setBounds(
				(int) tempRect.right - chipEditText.chipPaddingEnd - removeIcon.getIntrinsicWidth(),
				(int) Math.floor((innerHeight - removeIcon.getIntrinsicHeight()) / 2 + spaceHeightTop),
				(int) tempRect.right - chipEditText.chipPaddingEnd,
				(int) Math.floor(spaceHeightTop + (innerHeight + removeIcon.getIntrinsicHeight()) / 2));
			removeIcon.draw(canvas);

			String chipString = chip.toString();
			return new ChipSpan(chipEditText.getContext(), bitmap, chipString, removeIcon.getBounds());
		}

		final String text;
		/**
		 * The height of the chip bitmap
		 */
		final int height;
		/**
		 * The bounds of the remove icon, used for hit detection
		 */
		final Rect removeBounds;

		private ChipSpan(Context context, Bitmap b, String text, Rect removeBounds) {
			super(context, b);
			this.text = text;
			this.height = b.getHeight();
			this.removeBounds = new Rect(removeBounds);
		}

		boolean isRemoveIconTouched(float eventX, float eventY) {
			return removeBounds.contains(Math.round(eventX), Math.round(eventY));
		}
	}
}
