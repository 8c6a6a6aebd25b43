/*
 * Plain stand-in for Google's ad SDK banner view: a view that shows its background and loads no
 * ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // no ads are loaded by the stand-in
    }
}
