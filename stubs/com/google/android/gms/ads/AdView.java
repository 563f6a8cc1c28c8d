/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no reachable registry serves.
 * Only the members the app calls. It contacts no ad service: loadAd shows a blank placeholder ad,
 * a solid grey banner, and reports it loaded on the main thread; a click on it opens the ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/** Stand-in: a banner view that shows a placeholder ad. */
public class AdView extends FrameLayout {
    private static final int BANNER_HEIGHT_DP = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private View ad;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad != null && adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The SDK's loadAd throws IllegalStateException unless an ad size and ad unit ID were set;
     * this stub needs neither and ignores the request.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    ad = new View(getContext());
                    ad.setBackgroundColor(Color.LTGRAY);
                    final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            BANNER_HEIGHT_DP, getResources().getDisplayMetrics());
                    addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
