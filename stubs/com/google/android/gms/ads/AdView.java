// Stand-in for Google's ad SDK, which the registries here do not serve: a plain grey banner
// place that shows no ad. Only the members that Memory calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing here, unlike the SDK, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
