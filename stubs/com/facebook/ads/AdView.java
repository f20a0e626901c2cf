// Stand-in for the Audience Network banner view, which no registry serves: an empty view whose
// loadAd() fetches no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize size) {
        // Placement ID and size are ignored, unlike Audience Network's AdView, which uses them
        // when loading.
        super(context);
    }

    public void loadAd() {
    }
}
