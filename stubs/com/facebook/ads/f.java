// Stand-in for the Audience Network banner view, which no registry serves: an empty view whose
// a() (load) fetches no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class f extends View {

    public f(Context context, String placementId, e size) {
        super(context);
    }

    public void a() {
    }
}
