// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final AdListener mListener;

    private AdLoader(AdListener listener) {
        mListener = listener;
    }

    /** There is no ad network here, so every load fails. */
    public void loadAd(AdRequest request) {
        if (mListener != null) mListener.onAdFailedToLoad(new LoadAdError());
    }

    public static class Builder {

        private AdListener mListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mListener);
        }
    }
}
