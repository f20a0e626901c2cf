package com.prilato.anss.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.prilato.anss.R;

/**
 * The type Ad loader.
 */
public class AdLoader {
    /**
     * The Container.
     */
    View container;
    /**
     * The Context.
     */
    Context context;

    /**
     * Instantiates a new Ad loader.
     *
     * @param context the context
     * @param view    the view
     */
    public AdLoader(Context context,View view) {
        container = view;
        this.context = context;
    }

    /**
     * Load ad.
     *
     * @param placementId the placement id
     */
    public void loadAd (String placementId) {
        // findViewById gives null if the slot is absent; the resulting exception, like any thrown
        // while creating or adding the ad, is swallowed by the empty catch.
        RelativeLayout adViewContainer = (RelativeLayout) container.findViewById(R.id.adViewContainer);
        try {
            AdView ad = new AdView(context, placementId,
                    AdSize.BANNER_HEIGHT_50);

            adViewContainer.addView(ad);

            ad.loadAd();
        } catch (Exception ex) {

        }


    }

}
