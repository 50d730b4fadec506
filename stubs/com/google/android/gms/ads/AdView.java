// Stand-in for AdMob's banner AdView (AdMob is not served here): a loaded banner shows a plain
// "Anúncio" label in place of an ad, and each load writes a log line.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        Log.d("Ads", "banner loaded");
        setText("Anúncio");
    }
}
