/*
 * Provides a fast-scroll handle beside a RecyclerView. A child view of fixed height moves
 * vertically to mirror the list's scroll offset, and touching or dragging along the track scrolls
 * the list to the proportional item. The view slides in from the right when the list starts
 * scrolling with long content, and slides back out after a resource-defined delay through a
 * Handler that holds the view weakly. setScrollableView wires the scroll listener, adapter
 * observer and handler; until then touches fall through to FrameLayout and no retract is
 * scheduled. The background is drawn inset by the padding and rebuilt whenever layout finds the
 * padding changed.
 */
package com.norvovik.edym;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public final class ScrollHandleView extends FrameLayout {
    
    /**
     * Content counts as long when the visible extent is under 10% of the total scroll range, that
     * is, more than ten screens of content.
     */
    private static final float LONG_CONTENT_MAX_EXTENT_RATIO = 0.1f;
    
    private final View handleView;

    /**
     * The background as passed in, without the inset, kept so the inset wrapper can be rebuilt
     * when the padding changes.
     */
    private Drawable backgroundDrawable;
    private Drawable handleDrawable;
    
    private RecyclerView scrollableView;
    /**
     * Created on the first setScrollableView call; while it is null, scheduleRetract and
     * cancelRetract do nothing.
     */
    private Handler retractHandler;
    /**
     * Ensures the initial off-screen offset is applied once, at the first layout that has a
     * non-zero width.
     */
    private boolean layoutInitialized;

    /**
     * Padding seen at the last layout; a difference triggers rebuilding the inset background.
     */
    private int paddingLeftCache;
    private int paddingTopCache; 
    private int paddingRightCache;
    private int paddingBottomCache;

    public ScrollHandleView(Context context) {
        this(context, null);
    }

    public ScrollHandleView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.scrollHandleView);
    }

    public ScrollHandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrollHandleView,
                defStyle,
                R.style.Widget_ScrollHandleView);
        
        handleDrawable = a.getDrawable(R.styleable.ScrollHandleView_handleDrawable);
        // The handle height is 0 when the attribute is absent.
        final int handleSize = a.getDimensionPixelSize(R.styleable.ScrollHandleView_handleHeight, 0);

        a.recycle();
        
        handleView = new View(context);
        addView(handleView, FrameLayout.LayoutParams.MATCH_PARENT, handleSize);
        
        // Must run after handleView exists, because it sets that view's background and position.
        setHandleDrawable(handleDrawable);
    }

    /**
     * Every background passes through applyInsetBackground, so it is drawn inside the padding.
     */
    @Override
    public void setBackground(Drawable background) {
        
        this.backgroundDrawable = background;
        applyInsetBackground();
    }

    private void applyInsetBackground() {
        
        super.setBackground(backgroundDrawable == null ?
                null :
                    new InsetDrawable(
                            backgroundDrawable,
                            getPaddingLeft(),
                            getPaddingTop(),
                            getPaddingRight(),
                            getPaddingBottom()));
    }
            
    @Override
    protected void drawableStateChanged() {
        
        super.drawableStateChanged();

        if (handleDrawable != null) {
            
            // The handle drawable follows the view's pressed state, which onTouchEvent sets while
            // the handle is being dragged.
            handleDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        
        super.onLayout(changed, left, top, right, bottom);

        final int width = getWidth();
        
        if (!layoutInitialized && width > 0) {
            
            layoutInitialized = true;

            // start hidden off screen to the right
            setTranslationX(width);
        }

        if (paddingLeftCache != getPaddingLeft() ||
                paddingTopCache != getPaddingTop() ||
                paddingRightCache != getPaddingRight() ||
                paddingBottomCache != getPaddingBottom()) {

            paddingLeftCache = getPaddingLeft();
            paddingTopCache = getPaddingTop();
            paddingRightCache = getPaddingRight();
            paddingBottomCache = getPaddingBottom();

            applyInsetBackground();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        final int action = event.getAction();

        boolean consumed = false;
        final RecyclerView.Adapter adapter;
        
        // Touches are handled only once a list with an adapter is attached; from then on every
        // touch event is consumed, including actions the switch ignores.
        if (scrollableView != null && (adapter = scrollableView.getAdapter()) != null) {
            
            consumed = true;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    // The handle centre tracks the finger; the ratio is clamped to 0..1 and scaled
                    // by the item count, capped at the last item. With 100 items and a ratio of
                    // 0.5 it scrolls to item 50; with a ratio of 1 to item 99.
                    final int inset = getPaddedHeight() - handleView.getHeight();
                    final float y = event.getY();
                    // Subtracting half the handle height and the top padding gives a ratio of 0
                    // when the finger is at the handle centre's highest position, and 1 at its
                    // lowest.
                    final float offsetRatio = Math.min(1, Math.max(0,
                            (y - handleView.getHeight() / 2 - getPaddingTop()) / inset));
                    final int offset = Math.min(adapter.getItemCount() - 1,
                            (int) (adapter.getItemCount() * offsetRatio));
                    
                    scrollableView.getLayoutManager().scrollToPosition(offset);

                    // While the finger is down, any pending retract is cancelled so the handle
                    // stays on screen.
                    cancelRetract();
                    setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    scheduleRetract();
                    setPressed(false);
                    break;
            }
        }
        
        // Without a list or adapter, the event goes to FrameLayout after clearing the pressed
        // state; the retract call does nothing before setScrollableView.
        if (!consumed) {
            
            scheduleRetract();
            setPressed(false);
            return super.onTouchEvent(event);
        }

        return true;
    }

    public void setHandleDrawable(Drawable drawable) {
        
        this.handleDrawable = drawable;
        handleView.setBackground(drawable);
        updateHandlePosition();
    }

    public void setScrollableView(RecyclerView scrollableView) {
        
        this.scrollableView = scrollableView;
        
        if (scrollableView != null) {
            
            // Scrolling slides the handle in only for long content. Going idle schedules its
            // retract, and each scroll step moves the handle.
            scrollableView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            
                            scheduleRetract();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            
                            if (isContentLong()) {
                            
                                cancelRetract();
                                animate().translationX(0).start();
                            }
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int d_x, int d_y) {
                    updateHandlePosition();
                }
            });
            // The list must already have an adapter, since getAdapter() is dereferenced here. Only
            // onChanged is overridden, so the other item-level notifications do not reach this
            // observer.
            scrollableView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                
                @Override
                public void onChanged() {

                    // When a full data change leaves the content short, the handle is moved off
                    // screen at once, without animation.
                    if (!isContentLong()) {
                        
                        cancelRetract();
                        setTranslationX(getWidth());
                    }

                    updateHandlePosition();
                }
            });
        }
        
        // Created once and reused if a different list is set later.
        if (retractHandler == null) {

            retractHandler = new RetractHandler(this);
        }
    }

    private void updateHandlePosition() {
        
        if (scrollableView != null) {
            
            final int inset = getPaddedHeight() - handleView.getHeight();
            final int totalRange = scrollableView.computeVerticalScrollRange();
            final int visibleRange = scrollableView.computeVerticalScrollExtent();
            final int hiddenRange = totalRange - visibleRange;
            // Fraction of the hidden content already scrolled past. With range 5000, extent 1000
            // and offset 2000 this is 2000 / 4000 = 0.5, placing the handle halfway down its
            // track. With no hidden content the handle stays at the top.
            final float scrollFraction = hiddenRange <= 0 ? 0 : (float) scrollableView.computeVerticalScrollOffset() / hiddenRange;
            
            handleView.setTranslationY(getPaddingTop() + inset * scrollFraction);
        }
    }

    private boolean isContentLong() {

        // A zero range counts as short, which also avoids dividing by zero. With range 10000,
        // extent 500 gives 0.05 and counts as long, while extent 1000 gives exactly 0.1 and does
        // not.
        return scrollableView != null &&
                scrollableView.computeVerticalScrollRange() != 0 &&
                (((float) scrollableView.computeVerticalScrollExtent() /
                        (float) scrollableView.computeVerticalScrollRange()) <
                        LONG_CONTENT_MAX_EXTENT_RATIO);

    }    

    private void scheduleRetract() {

        if (retractHandler != null) {

            // The delay comes from a resource and is read on each call; what = 0 is the only
            // message used, so cancelRetract can remove it.
            final int retractDelay = getResources().getInteger(R.integer.duration_handle_retract_delay);
            retractHandler.sendEmptyMessageDelayed(0, retractDelay);
        }
    }

    private void cancelRetract() {

        if (retractHandler != null) {

            retractHandler.removeMessages(0);
        }
    }

    private int getPaddedHeight() {
        
        // Height of the track inside the vertical padding, which the handle's position and the
        // touch mapping both use.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
            
    // slides the view off screen to the right
    private static final class RetractHandler extends Handler {

        /**
         * A weak reference lets a delayed message outlive the view without keeping it in memory;
         * if the view has been collected, the message does nothing.
         */
        private final WeakReference<View> viewRef;

        private RetractHandler(View view) {
            
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {

            final View view = viewRef.get();
            
            if (view != null) {
                
                // Slides the whole view right by its own width, the same off-screen offset applied
                // at the first layout.
                view.animate().translationX(view.getWidth()).start();
            }
        }
    }
}
