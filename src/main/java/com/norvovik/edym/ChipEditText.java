package com.norvovik.edym;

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
import android.widget.MultiAutoCompleteTextView.Tokenizer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Extended text view that shows the entries separated by a {@link Tokenizer} as "chips". Chips
 * show a background representing the entry, and a "remove" button that removes the entry when
 * tapped.
 * <p/>
 * Besides the normal text view methods, such as {@link #setText} and {@link #getText}, entries
 * can be handled as a list of strings via {@link #hasTokenizer}, {@link #getChips} and
 * {@link #setChips}.
 * <p/>
 * This view also provides a placeholder mechanism. While the view is empty and not focused, the
 * placeholder text is shown in the hint color, without notifying the registered text watchers.
 */
public class ChipEditText extends TextInputEditText {
    /** The tokenizer that we're using to drive tokenizing. */
    private Tokenizer tokenizer;
    /** The watcher that drives tokenization. */
    private TextWatcher tokenWatcher;
    /** List of watchers registered with {@code ChipEditText}. */
    private List<TextWatcher> textWatchers;
    /** List of saved filters. */
    private InputFilter[] savedFilters;
    /** Placeholder text, shown while the view is empty and not focused. */
    private CharSequence placeholderText;
    /** If spans should be refreshed on next layout. */
    private boolean needsSpanRefresh;
    /** Chip background color. */
    private final int chipBackgroundColor;
    /** Chip height. Set to 0 if no override is requested. */
    private final int chipHeight;
    /** Chip start horizontal padding. This is applied inside the background drawable. */
    private final int chipPaddingStart;
    /** Chip end horizontal padding. This is applied inside the background drawable. */
    private final int chipPaddingEnd;
    /** Chip vertical padding. This is applied inside the background drawable. */
    private final int chipPaddingVertical;
    /** Chip text color. */
    private final int chipTextColor;
    /** Chip text size. */
    private final int chipTextSize;

    @SuppressWarnings("unused")
    public ChipEditText(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public ChipEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.chipMultiAutoCompleteTextView);
    }

    @SuppressWarnings("WeakerAccess")
    public ChipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChipEditText, defStyleAttr, R.style.Widget_ChipMultiAutoCompleteTextView);
        chipBackgroundColor = typedArray.getColor(
                R.styleable.ChipEditText_chipBackgroundColor, Color.WHITE);
        chipHeight = typedArray.getDimensionPixelSize(
                R.styleable.ChipEditText_chipHeight, 0);
        chipPaddingStart = typedArray.getDimensionPixelSize(
                R.styleable.ChipEditText_chipPaddingStart, 0);
        chipPaddingEnd = typedArray.getDimensionPixelSize(
                R.styleable.ChipEditText_chipPaddingEnd, 0);
        chipPaddingVertical = typedArray.getDimensionPixelSize(
                R.styleable.ChipEditText_chipPaddingVertical, 0);
        chipTextColor = typedArray.getColor(
                R.styleable.ChipEditText_chipTextColor, Color.TRANSPARENT);
        chipTextSize = typedArray.getDimensionPixelSize(
                R.styleable.ChipEditText_chipTextSize, 0);
        typedArray.recycle();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(true);
        }
    }

    /**
     * If not null, parses chips from the text view as the user enters data or
     * appends data to the end of the text view.
     *
     * @param tokenizer
     *         the tokenizer to use
     */
    public void setTokenizer(Tokenizer tokenizer) {
        this.tokenizer = tokenizer;

        if (tokenWatcher != null) {
            removeTextChangedListener(tokenWatcher);
            tokenWatcher = null;
        }

        if (tokenizer != null) {
            tokenWatcher = new TextWatcher() {
                /** List of token spans that might need removal due to the ongoing change. */
                List<ChipSpan> previousSpans = Collections.emptyList();
                /** Flag that indicates if the trailing token needs to be deleted afterwards. */
                boolean deleteToken;

                int changeStart;

                int changeEnd;

                boolean applying;

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    if (!applying) {
                        if (count > 0 && text instanceof Spanned) {
                            previousSpans = Arrays.asList(((Spanned) text).getSpans(start, start +
                                    count, ChipSpan.class));
                        } else {
                            previousSpans = Collections.emptyList();
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    if (!applying) {
                        changeStart = start;
                        changeEnd = start + count;
                        PositionSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans
                                (0, text.length(), PositionSpan.class) : null;
                        // Deletes the trailing token only when a position span marks an
                        // auto-terminated token and the tokenizer places a token start exactly at
                        // that span's start. That happens when the user erases back into the
                        // terminator that was appended for them, so the whole leftover token goes.
                        deleteToken = spans != null && spans.length > 0 &&
                                tokenizer.findTokenStart(text, ((Spanned) text)
                                        .getSpanStart(spans[0])) == ((Spanned) text)
                                        .getSpanStart(spans[0]);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!applying) {
                        PositionSpan[] lastSpans =
                                editable.getSpans(0, editable.length(), PositionSpan.class);
                        PositionSpan lastSpan = lastSpans != null && lastSpans.length > 0 ?
                                lastSpans[0] : null;
                        if (lastSpan != null) {
                            int lastSpanStart = editable.getSpanStart(lastSpan);
                            int lastSpanEnd = editable.getSpanEnd(lastSpan);
                            if (deleteToken) {
                                editable.removeSpan(lastSpan);
                                applying = true;
                                try {
                                    // The applying flag stays set across the delete so that this
                                    // watcher ignores its own edit. Without it, the delete would
                                    // re-enter these callbacks and overwrite changeStart,
                                    // changeEnd and previousSpans.
                                    editable.delete(lastSpanStart, lastSpanEnd);
                                } finally {
                                    applying = false;
                                }
                            } else if (lastSpanEnd < editable.length() || lastSpan.terminatorLength < lastSpanEnd - lastSpanStart) {
                                editable.removeSpan(lastSpan);
                                // Widens the range to be chipified back to the start of the token
                                // the old terminator belonged to. Then that token gets a chip once
                                // it is terminated again.
                                changeStart = Math.min(changeStart, tokenizer.findTokenStart
                                        (editable, lastSpanStart));
                                terminateTrailingToken(editable);
                            }
                        } else {
                            terminateTrailingToken(editable);
                        }
                        // Chip spans that overlapped the replaced range are removed after the
                        // edit. This happens even when they survived it, because their bitmap no
                        // longer matches the text.
                        for (ChipSpan span : previousSpans) {
                            editable.removeSpan(span);
                        }
                        if (changeStart < changeEnd) {
                            // Chip bitmaps are sized from the view width. With no width yet,
                            // chipification waits until onLayout triggers a full refresh.
                            if (getWidth() <= 0) {
                                needsSpanRefresh = true;
                            } else {
                                addChipSpans(editable, changeStart, changeEnd);
                            }
                        }
                    }
                }

                private void terminateTrailingToken(Editable editable) {
                    // Only text that ends in an unfinished token gets a terminator. If the token
                    // start equals the length, the text already ends terminated and nothing is
                    // appended.
                    if (tokenizer.findTokenStart(editable, editable.length()) < editable.length()) {
                        int selectionStart = getSelectionStart();
                        int selectionEnd = getSelectionEnd();
                        int length = editable.length();
                        CharSequence terminatedText = getTerminatedText(editable);
                        applying = true;
                        try {
                            // Appends only the suffix that terminateToken added past the current
                            // length. This assumes the terminated text starts with the original
                            // text unchanged.
                            editable.append(terminatedText, length, terminatedText.length());
                        } finally {
                            applying = false;
                        }
                        // The append may move the cursor past the terminator. Restoring the saved
                        // selection keeps the cursor where the user was typing.
                        setSelection(selectionStart, selectionEnd);
                        // The span covers exactly the appended terminator and records its length. For
                        // example, text "ab" terminated to "ab, " gives a span over [2,4) with
                        // terminatorLength 2.
                        editable.setSpan(new PositionSpan(ChipEditText.this, editable.length() -
                                length), length, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            };
            addTextChangedListener(tokenWatcher);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && needsSpanRefresh) {
            // Posted rather than run inline because removeTokenSpans calls setText, which would
            // trigger another layout from within this one.
            post(new Runnable() {
                @Override
                public void run() {
                    removeTokenSpans();
                }
            });
            // Cleared right away so that later layouts before the posted run do not queue
            // duplicate refreshes.
            needsSpanRefresh = false;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // Losing focus commits any trailing token, turning it into a chip, and drops the
            // position markers.
            removeTokenSpans();
        }
        if (placeholderText != null) {
            if (focused) {
                // Replace placeholder text with empty text and restore filters.
                if (isShowingPlaceholder()) {
                    // Runs before restoreFilters so that clearing the placeholder is not blocked
                    // by the filters the user configured.
                    setTextNoNotifications(null);
                    restoreFilters();
                }
            } else if (TextUtils.isEmpty(getText())) {
                // Replace empty text with placeholder and remove filters.
                suspendFilters();
                // Filters are suspended first so that they cannot reject or alter the placeholder
                // text.
                setTextNoNotifications(placeholderText);
            }
        }
    }

    /**
     * Allows a text change while suppressing notifications. This is used
     * during transitions between placeholder and non-placeholder text.
     *
     * @param text the text to set
     */
    private void setTextNoNotifications(CharSequence text) {
        if (textWatchers == null) {
            setText(text);
        } else {
            // Watchers are detached through super so that this class's own list is left intact.
            // Otherwise they would be lost and could not be reattached afterwards.
            for (TextWatcher watcher : textWatchers) {
                super.removeTextChangedListener(watcher);
            }
            setText(text);
            for (TextWatcher watcher : textWatchers) {
                super.addTextChangedListener(watcher);
            }
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic;
        if (tokenizer == null || (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            ic = super.onCreateInputConnection(editorInfo);
        } else {
            ic = super.onCreateInputConnection(editorInfo);
            // With a tokenizer, the IME is allowed to show an enter action even if the base class
            // requested no enter action.
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return ic;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (tokenizer != null) {
            Editable text = getText();
            PositionSpan[] spans = text.getSpans(0, text.length(), PositionSpan.class);
            for (PositionSpan span : spans) {
                // Placing the cursor after the start of the auto-added terminator means the user
                // moved past it. At that point the trailing token is committed as a chip.
                if (text.getSpanStart(span) < selStart) {
                    removeTokenSpans();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Converts the touch into layout coordinates by removing padding and adding the
                // scroll offset.
                float x = event.getX() - getTotalPaddingLeft() + getScrollX();
                float y = event.getY() - getTotalPaddingTop() + getScrollY();
                Layout layout = getLayout();
                int line = layout.getLineForVertical(Math.round(y));
                int offset = layout.getOffsetForHorizontal(line, x);
                Editable text = getText();
                ChipSpan[] spans = text.getSpans(offset, offset, ChipSpan.class);
                if (spans.length != 0) {
                    ChipSpan span = spans[0];
                    String spanText = text.subSequence(text.getSpanStart(span),
                            text.getSpanEnd(span)).toString();
                    int position = -1;
                    String textStr = text.toString();
                    // Finds the last occurrence of the chip text that starts at or before the
                    // touched offset. Its horizontal position is used as the chip's left edge.
                    while (true) {
                        int newPosition = textStr.indexOf(spanText, position + 1);
                        // If the text is not found, position stays -1. getPrimaryHorizontal would
                        // then receive -1.
                        if (newPosition < 0 || newPosition > offset) {
                            break;
                        }
                        position = newPosition;
                    }
                    x -= layout.getPrimaryHorizontal(position);
                    // Makes y relative to the chip bitmap's top, which is assumed to sit on the
                    // bottom of its line.
                    y -= layout.getLineBottom(line) - span.height;
                    if (span.containsPoint(x, y)) {
                        // Deleting the chip range also removes its trailing separator, because the
                        // span ends one past the token.
                        text.delete(text.getSpanStart(span), text.getSpanEnd(span));
                    }
                }
            }
        }
        // The event is always passed to super so that normal cursor and selection handling still
        // happens after a chip removal.
        return super.onTouchEvent(event);
    }

    /**
     * Returns whether or not the edit text is showing its placeholder text.
     *
     * @return {@code true} if the edit text is showing its placeholder text
     */
    private boolean isShowingPlaceholder() {
        // Compared as plain strings, so user text identical to the placeholder is also treated as
        // the placeholder.
        return placeholderText != null && getText().toString().equals(placeholderText.toString());
    }

    /**
     * Returns whether or not a placeholder text is set for this text view via
     * {@link #setPlaceholderText(CharSequence)}.
     *
     * @return {@code true} if a placeholder text is set
     */
    @SuppressWarnings("unused")
    public boolean hasPlaceholderText() {
        return placeholderText != null;
    }

    /**
     * Sets the placeholder text.
     *
     * @param text
     *         the placeholder text to set
     */
    public void setPlaceholderText(CharSequence text) {
        if (text != null) {
            Spannable spannableText = text instanceof Spannable ? (Spannable) text : new
                    SpannableString(text);
            // The placeholder is tinted with the hint color. If a Spannable is passed in, the span
            // is added to the caller's own object.
            spannableText.setSpan(new ForegroundColorSpan(getHintTextColors().getDefaultColor()), 0,
                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = spannableText;
        }
        placeholderText = text;
        if (!isFocused()) {
            if (text == null) {
                // Clearing the placeholder while unfocused only restores filters. The shown text
                // is left unchanged.
                restoreFilters();
            } else {
                suspendFilters();
                setTextNoNotifications(text);
            }
        }
    }

    public void removeTokenSpans() {
        if (tokenizer != null && !isShowingPlaceholder()) {
            Editable text = getText();
            // Only text with at least one non-whitespace character is terminated and rebuilt, so
            // blank text never gets a terminator appended.
            if (TextUtils.isGraphic(text)) {
                Spannable spannable = (Spannable) getTerminatedText(text);
                // Remove all position spans that might be present.
                for (PositionSpan span : spannable.getSpans(0, spannable.length(), PositionSpan.class)) {
                    spannable.removeSpan(span);
                }
                // Keep the selection across the text change.
                int selectionStart = getSelectionStart();
                int selectionEnd = getSelectionEnd();
                // setText goes through the normal path, so the token watcher runs and turns the
                // now-terminated tokens into chips.
                setText(spannable);
                setSelection(selectionStart, selectionEnd);
            }
        }
    }

    /**
     * Returns a terminated representation of the original {@code text}.
     *
     * @param text
     *         the text, which should not be modified
     * @return the terminated spannable
     */
    private CharSequence getTerminatedText(Spannable text) {
        CharSequence terminated = text;
        if (tokenizer != null) {
            // The tokenizer may return text without spans. In that case the original spans are
            // meant to be carried over into a spannable copy.
            terminated = tokenizer.terminateToken(text);
            if (!(terminated instanceof Spanned)) {
                SpannableString spannable = new SpannableString(terminated);
                TextUtils.copySpansFrom(text, 0, text.length(), null, spannable, 0);
                terminated = spannable;
            }
        }
        return terminated;
    }

    /**
     * Adds chip spans for the contents of {@code text}, between the start and
     * end indexes specified {@code start} and {@code end}, respectively.
     * @param text the text to chipify
     * @param start the start index
     * @param end the end index
     */
    private void addChipSpans(Spannable text, int start, int end) {
        if (tokenizer == null) {
            throw new IllegalStateException("In order to add spans, the tokenizer must not be " +
                    "null");
        }
        while (start < end) {
            int tokenEnd = tokenizer.findTokenEnd(text, start);
            // A token that reaches the end of the range has no terminator inside it yet, so it
            // stays plain text.
            if (tokenEnd >= end) {
                break; // last token can be ignored because it is not yet terminated
            }
            int tokenStart = tokenizer.findTokenStart(text, tokenEnd);
            if (tokenStart < tokenEnd) {
                for (ChipSpan span : text.getSpans(tokenStart, tokenEnd, ChipSpan.class)) {
                    // Remove any existing chip spans over the token range.
                    text.removeSpan(span);
                }
                // The span extends one character past the token so that the separator is drawn
                // inside the chip image. The chip's text is only the token itself.
                text.setSpan(ChipSpan.create(this, text.subSequence(tokenStart, tokenEnd)),
                        tokenStart, tokenEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Skips the single separator character. A terminator longer than one character leaves
            // its remainder to be scanned as the next token start.
            start = tokenEnd + 1;
        }
    }

    /** @return whether chip-based tokenization is enabled */
    @SuppressWarnings("unused")
    public boolean hasTokenizer() {
        return tokenizer != null;
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        if (textWatchers == null) {
            textWatchers = new ArrayList<>();
        }
        // The local list mirrors the registered watchers so that they can be detached and
        // reattached around placeholder swaps.
        textWatchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        //noinspection SuspiciousMethodCalls
        if (textWatchers != null) {
            // Removal uses equals, so only the first matching instance is removed.
            textWatchers.remove(watcher);
        }
    }

    /**
     * Removes all text watchers and forgets about them. Once called, none of the
     * previously added watchers will receive notifications.
     */
    @SuppressWarnings("unused")
    public void clearTextWatchers() {
        if (textWatchers != null) {
            for (TextWatcher watcher : textWatchers) {
                super.removeTextChangedListener(watcher);
            }
            // The list itself is kept and only emptied, so later additions are tracked again.
            textWatchers.clear();
        }
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        // While the placeholder shows, the real filters are suspended. New filters are stored and
        // applied in restoreFilters.
        if (isShowingPlaceholder()) {
            // Save the new filters; they are applied once the placeholder is gone.
            savedFilters = filters;
        } else {
            super.setFilters(filters);
        }
    }

    /** Suspend all filters. */
    private void suspendFilters() {
        // Only the first suspension saves the filters. A repeated call must not overwrite them
        // with the empty array already installed.
        if (savedFilters == null) {
            savedFilters = getFilters();
            super.setFilters(new InputFilter[0]);
        }
    }

    /** Restore last-set filters. */
    private void restoreFilters() {
        if (savedFilters != null) {
            super.setFilters(savedFilters);
            savedFilters = null;
        }
    }

    /**
     * Retrieves the value of the chip edit text. If it is showing its
     * placeholder text, an empty {@link Editable} is returned. Otherwise,
     * this is the same as the result of {@link #getText()}.
     *
     * @return the value of the edit text
     */
    public CharSequence getValueText() {
        return isShowingPlaceholder() ? new SpannableStringBuilder() : getText();
    }

    /**
     * Returns a List of all chips specified by this edittext, not including any
     * unterminated token text.
     *
     * @return a list containing the contents of all chips currently associated
     *          with this view
     */
    public List<String> getChips() {
        List<String> chips = new ArrayList<>();
        // Spans come back in Editable order. Trailing unterminated text has no ChipSpan, so it is
        // excluded.
        for (ChipSpan span : getText().getSpans(0, length(), ChipSpan.class)) {
            chips.add(span.text);
        }
        return chips;
    }

    /**
     * Removes all chips from the edit text, and then appends all of the given
     * objects. Call setChips(Collections.emptyList()) to clear chips.
     * <p/>
     * If a tokenizer is not set, this method will assume that the list of
     * chips has a single item, and simply call setText() on the text view with
     * the given chips.
     *
     * @param chips
     *         the entries to set chips for
     */
    public void setChips(List<String> chips) {
        if (tokenizer == null) {
            // Without a tokenizer, only the first entry is shown and the rest are ignored. An
            // empty list clears the text.
            setText(chips.isEmpty() ? null : chips.get(0));
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (CharSequence chip : chips) {
                builder.append(tokenizer.terminateToken(chip));
            }
            // Chips are built before setText so that the watcher is not needed. It is detached
            // during setText so it does not reprocess or re-terminate the text.
            addChipSpans(builder, 0, builder.length());
            removeTextChangedListener(tokenWatcher);
            setText(builder);
            addTextChangedListener(tokenWatcher);
        }
    }

    /**
     * Character span that we use to track the position of the last, automatically
     * terminated token.
     */
    private static final class PositionSpan extends ForegroundColorSpan {
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator<PositionSpan>() {
            @Override
            public PositionSpan createFromParcel(Parcel source) {
                //noinspection unchecked
                return createSpan(source);
            }

            @Override
            public PositionSpan[] newArray(int size) {
                return createArray(size);
            }

            public PositionSpan createSpan(Parcel source) {
                return new PositionSpan(source);
            }

            public PositionSpan[] createArray(int size) {
                return new PositionSpan[size];
            }

        };

        final int terminatorLength;

        PositionSpan(TextView view, int terminatorLength) {
            // The terminator that was added automatically is tinted with the hint color so that it
            // reads as provisional.
            super(view.getHintTextColors().getDefaultColor());
            this.terminatorLength = terminatorLength;
        }

        public PositionSpan(Parcel source) {
            super(source);
            terminatorLength = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(terminatorLength);
        }
    }

    /**
     * Image span that we use to represent the chip, including text. This span
     * also knows the bounds of its remove button, so that touch events on it
     * can be detected.
     */
    private static final class ChipSpan extends ImageSpan {
        /**
         * Paint object that we use to render the chip background.
         */
        private static final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Text paint object that we use to render the text.
         */
        private static final TextPaint textPaint = new TextPaint();
        /**
         * Rectangle instance used to draw the content.
         */
        private static final RectF chipRect = new RectF();
        /**
         * The text of the chip.
         */
        final String text;
        /**
         * The height of the chip.
         */
        final int height;
        /**
         * The bounds of the remove button, used for click handling.
         */
        final Rect bounds;

        /**
         * Creates and initializes a chip span for {@code charChip}, within the
         * view specified by {@code view}.
         *
         * @param view
         *         the view that the chip is shown in
         * @param charChip
         *         the text that the chip is for
         * @return the object representing the chip
         */
        static ChipSpan create(ChipEditText view, CharSequence charChip) {
            // The paints and rectangle are shared statics, reconfigured on every call. Chip
            // creation therefore has to stay on one thread.
            backgroundPaint.setColor(view.chipBackgroundColor);

            // Create the text paint based on the view's paint.
            textPaint.set(view.getPaint());
            textPaint.setColor(view.chipTextColor);
            textPaint.setTextSize(view.chipTextSize);
            textPaint.setTextAlign(Paint.Align.LEFT);

            // Determine the space between chips. We will include this in the width of the bitmap
            // but never draw it.
            final float spaceWidth = textPaint.measureText(" ") / 2;

            // Determine the width of the chip.
            Drawable drawable = Preconditions.requireNonNull(ResourcesCompat.getDrawable(view
                            .getResources(),
                    R.drawable.ic_chip_remove, null));
            // The content width is half a space on each side, the start padding, the icon, and the
            // end padding counted twice. For example, with a space width of 4, start 8, end 6 and
            // a 24px icon, that gives 8+8+12+24=52.
            float contentWidth = spaceWidth * 2 + view.chipPaddingStart + view.chipPaddingEnd * 2 +
                    drawable.getIntrinsicWidth();
            // The width is rounded up to whole pixels so the text is never clipped.
            int width = (int) Math.ceil(textPaint.measureText(charChip, 0, charChip.length()) +
                    contentWidth);

            // Determine the maximum width of the chip based on the available view width.
            final int maxWidth = view.getWidth() - view.getTotalPaddingLeft() - view
                    .getTotalPaddingRight();

            // If the chip is bigger than the available view width, shorten the chip to fit.
            final CharSequence chip = maxWidth <= 0 || width <= maxWidth ? charChip : TextUtils
                    .ellipsize(charChip, textPaint, maxWidth - contentWidth, TextUtils.TruncateAt
                            .MIDDLE);
            // The width is measured again after ellipsizing, so the bitmap fits the shortened
            // text.
            width = (int) Math.ceil(textPaint.measureText(chip, 0, chip.length()) + contentWidth);

            // Calculate the height of the text.
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textTop = -fontMetrics.top;
            float textHeight = textTop + fontMetrics.bottom;

            // Determine the height of the chip.
            final float contentHeight;
            // A requested chip height is honored only when it exceeds the text plus the vertical
            // padding. The leftover space is then split evenly above and below.
            if (view.chipPaddingVertical * 2 + textHeight < view.chipHeight) {
                contentHeight = (view.chipHeight - textHeight) / 2;
            } else {
                contentHeight = view.chipPaddingVertical;
            }
            float spaceHeightTop = fontMetrics.ascent - fontMetrics.top;
            float spaceHeightBottom = fontMetrics.bottom - fontMetrics.descent;
            // The extra space between top and ascent, and between descent and bottom, is included
            // in the height but left outside the drawn background.
            final int height = (int) Math.ceil(textHeight + contentHeight * 2 + spaceHeightTop +
                    spaceHeightBottom);

            // Create the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw the background.
            chipRect.left = spaceWidth;
            chipRect.top = spaceHeightTop;
            chipRect.right = bitmap.getWidth() - spaceWidth;
            chipRect.bottom = bitmap.getHeight() - spaceHeightBottom;
            // The corner radius is half the bitmap height, which gives pill-shaped ends.
            canvas.drawRoundRect(chipRect, bitmap.getHeight() / 2.0f, bitmap.getHeight() / 2.0f,
                    backgroundPaint);

            // Draw the text.
            canvas.drawText(chip, 0, chip.length(), chipRect.left + view.chipPaddingStart, bitmap
                    .getHeight() - spaceHeightBottom - contentHeight - fontMetrics.bottom,
                    textPaint);

            // Draw the drawable.
            float contentBottom = height - spaceHeightTop - spaceHeightBottom;
            // The remove icon is right-aligned inside the end padding and vertically centered in
            // the content area. Its bounds are later used for hit testing.
            drawable.setBounds(
                    (int) chipRect.right - view.chipPaddingEnd - drawable.getIntrinsicWidth(),
                    (int) Math.floor((contentBottom - drawable.getIntrinsicHeight()) / 2 +
                            spaceHeightTop),
                    (int) chipRect.right - view.chipPaddingEnd,
                    (int) Math.floor((contentBottom + drawable.getIntrinsicHeight()) / 2 +
                            spaceHeightTop));
            drawable.draw(canvas);

            // Create the span.
            // The span keeps the full original text, not the ellipsized version, so getChips
            // returns what was entered.
            return new ChipSpan(view.getContext(), bitmap, charChip.toString(), drawable.getBounds());
        }

        /**
         * Creates and initializes the chip span.
         *
         * @param context
         *         the context to use
         * @param chipBitmap
         *         the bitmap to render for the chip
         * @param text
         *         the text of the chip
         * @param bounds
         *         the bounds of the remove button
         */
        private ChipSpan(Context context, Bitmap chipBitmap, String text, Rect bounds) {
            super(context, chipBitmap);
            this.text = text;
            this.height = chipBitmap.getHeight();
            // The bounds are copied because the drawable's rectangle may change later.
            this.bounds = new Rect(bounds);
        }

        /**
         * Returns whether or not the given point is contained by the remove button.
         *
         * @param x
         *         the x-coordinate, relative to the chip
         * @param y
         *         the y-coordinate, relative to the chip
         * @return {@code true} if the remove button contains the given point
         */
        boolean containsPoint(float x, float y) {
            return bounds.contains(Math.round(x), Math.round(y));
        }
    }
}
