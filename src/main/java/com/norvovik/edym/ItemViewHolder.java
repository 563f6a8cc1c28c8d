/*
 * Holds the icon, text lines and divider of one list row and updates them, optionally with
 * animation. A text change either applies at once or runs a shrink-then-grow animation on that
 * view. The text is swapped when the view is flat, and the animation set for each TextView is
 * built once and kept in a weak map. A hideEmpty mode hides text views whose text is empty, and
 * clear resets a row for reuse. The first and second text views and the divider are used without
 * null checks, while the icon, side text and third text view may be absent from the layout.
 */
package com.norvovik.edym;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Allows views from an item to be kept as a ViewHolder for quick access while
 * maintaining animation state.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Keys are the TextViews; the weak map lets an entry go once its view is no longer referenced
     * elsewhere.
     */
    private final Map<View, AnimatorSet> animators = new WeakHashMap<>();

    private final ImageView icon;
    private final TextView line1Text;
    private final TextView line1SideText;
    private final TextView line2Text;
    private final TextView line3Text;
    private final View divider;

    /**
     * Read on each text update, so changing it affects only later updates.
     */
    private boolean animate;
    private boolean hideEmpty;

    public ItemViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView)itemView.findViewById(R.id.item_icon);
        line1Text = (TextView)itemView.findViewById(R.id.item_line_1);
        line1SideText = (TextView)itemView.findViewById(R.id.item_line_1_side);
        line2Text = (TextView)itemView.findViewById(R.id.item_line_2);
        line3Text = (TextView)itemView.findViewById(R.id.item_line_3);
        divider = itemView.findViewById(R.id.item_divider);
    }

    /**
     * Clears any set texts and images, cancels any animation that should be
     * applied to those views and updates their visibility.
     */
    public void clear() {
        if (icon != null) {
            icon.setImageBitmap(null);
        }
        for (TextView textView : Arrays.asList(line1Text, line1SideText,
                line2Text, line3Text)) {
            if (textView != null) {
                // Cancelling fires ScaleResetListener, so a view shrunk mid-animation is restored
                // to full height before reuse. It also ends a running shrink, which writes its
                // pending text, so the text is cleared after it.
                AnimatorSet set = this.animators.get(textView);
                if (set != null) {
                    set.cancel();
                }
                textView.setText(null);
            }
        }
        updateVisibilities();
    }

    public void setIconResource(int resId) {
        if (icon != null) {
            icon.setImageResource(resId);
        }
    }

    public void setIcon(Bitmap bitmap, int badgeRes, boolean animated) {
        if (icon != null) {
            android.support.v4.graphics.drawable.RoundedBitmapDrawable rounded =
                    android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(
                            itemView.getResources(), bitmap);
            rounded.setCircular(true);
            rounded.setAntiAlias(true);
            Drawable drawable;
            // A badge resource id above zero is drawn on top of the circular bitmap as the second
            // layer of a LayerDrawable.
            if (badgeRes > 0) {
                Drawable badge = android.support.v4.content.res.ResourcesCompat.getDrawable(
                        icon.getResources(), badgeRes, null);
                drawable = new LayerDrawable(new Drawable[] { rounded, badge });
            } else {
                drawable = rounded;
            }
            // Cross-fading needs a current drawable to fade from; with none, or when not animated,
            // the new drawable is set directly.
            if (animated && icon.getDrawable() != null) {
                TransitionDrawable transition = new TransitionDrawable(
                        new Drawable[] { icon.getDrawable(), drawable });
                transition.setCrossFadeEnabled(true);
                icon.setImageDrawable(transition);
                // The crossfade length comes from an integer resource and is passed to
                // startTransition as milliseconds.
                int duration = itemView.getContext().getResources().getInteger(
                        R.integer.duration_icon_crossfade);
                transition.startTransition(duration);
            } else {
                icon.setImageDrawable(drawable);
            }
        }
    }

    public void setLine1(CharSequence text) {
        setTextAnimated(line1Text, text);
    }

    public void setLine1Side(CharSequence text) {
        if (line1SideText != null) {
            setTextAnimated(line1SideText, text);
        }
    }

    public void setLine2(CharSequence text) {
        setTextAnimated(line2Text, text);
    }

    public void setLine3(CharSequence text) {
        if (line3Text != null) {
            setTextAnimated(line3Text, text);
        }
    }

    private void setTextAnimated(TextView view, CharSequence text) {
        // Without animation, visibility follows the same hideEmpty rule as updateVisibilities, and
        // the text is set immediately.
        if (!animate) {
            view.setVisibility(hideEmpty && TextUtils.isEmpty(text) ?
                    View.GONE : View.VISIBLE);
            view.setText(text);
        } else {
            AnimatorSet set = this.animators.get(view);
            // The set is built on the first animated update of a view and reused afterwards.
            // setDuration on an AnimatorSet applies to each child, so the shrink and the grow each
            // take the full resource duration, making the whole change twice as long.
            if (set == null) {
                ObjectAnimator shrinkAnimator =
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 0);
                // hideEmpty is copied into the listener here, so the visibility applied after the
                // shrink uses the value held when the set was built.
                shrinkAnimator.addListener(new TextUpdateListener(view,
                        hideEmpty));
                ObjectAnimator growAnimator =
                        ObjectAnimator.ofFloat(view, View.SCALE_Y, 1);
                int duration = itemView.getContext().getResources().getInteger(
                        R.integer.duration_text_view_update);
                set = new AnimatorSet();
                set.setDuration(duration);
                set.playSequentially(shrinkAnimator, growAnimator);
                set.addListener(new ScaleResetListener(view));
                this.animators.put(view, set);
            }
            ((TextUpdateListener)set.getChildAnimations().get(0)
                    .getListeners().get(0)).pendingText = text;
            // Just before starting, the pending text is stored on the shrink animator's listener.
            // This relies on that animator being the first child and TextUpdateListener being its
            // first listener, as built above. The text is written only when the shrink ends.
            set.start();
        }
    }

    /**
     * Applies the stored text and its visibility when the shrink finishes, so the change happens
     * while the view is scaled to zero height.
     */
    private static class TextUpdateListener extends AnimatorListenerAdapter {
        private final TextView view;
        private final boolean hideEmpty;
        CharSequence pendingText;

        TextUpdateListener(TextView view, boolean hideEmpty) {
            this.view = view;
            this.hideEmpty = hideEmpty;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            view.setVisibility(hideEmpty && TextUtils.isEmpty(pendingText) ?
                    View.GONE : View.VISIBLE);
            view.setText(pendingText);
        }
    }

    /**
     * Cancelling leaves scaleY wherever the animation stopped, for example 0.5 halfway through the
     * shrink; this listener restores it to 1 so the view is drawn at full height.
     */
    private static class ScaleResetListener extends AnimatorListenerAdapter {
        private final TextView view;

        ScaleResetListener(TextView view) {
            this.view = view;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            view.setScaleY(1);
        }
    }

    /**
     * Each text view is GONE only when hideEmpty is on and its text is null or empty; optional
     * views are skipped when absent.
     */
    private void updateVisibilities() {
        line1Text.setVisibility(hideEmpty && TextUtils.isEmpty(
                line1Text.getText()) ? View.GONE : View.VISIBLE);
        if (line1SideText != null) {
            line1SideText.setVisibility(hideEmpty && TextUtils.isEmpty(
                    line1SideText.getText()) ? View.GONE : View.VISIBLE);
        }
        line2Text.setVisibility(hideEmpty && TextUtils.isEmpty(
                line2Text.getText()) ? View.GONE : View.VISIBLE);
        if (line3Text != null) {
            line3Text.setVisibility(hideEmpty && TextUtils.isEmpty(
                    line3Text.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    public void setDividerVisible(boolean visible) {
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Sets whether views with empty or null text are hidden.
     *
     * @param hideEmpty true to hide views that have empty or null text
     */
    public void setHideEmpty(boolean hideEmpty) {
        // Visibilities are recomputed only when the setting actually changes.
        if (this.hideEmpty != hideEmpty) {
            this.hideEmpty = hideEmpty;
            updateVisibilities();
        }
    }

    /**
     * The third text view and the icon are optional in the layout; this method and hasIcon report
     * whether they were found.
     */
    public boolean hasLine3() {
        return line3Text != null;
    }

    public boolean hasIcon() {
        return icon != null;
    }
}
