// Stand-in for the ad library's banner view: a plain frame that, once loaded, shows the text "Ad"
// at the banner's height. It fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        TextView text = new TextView(getContext());
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        // An unset size only wraps the text here, while the library's loadAd throws.
        int height = adSize == null ? LayoutParams.WRAP_CONTENT : (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, adSize.height, getResources().getDisplayMetrics());
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void destroy() {
    }
}
