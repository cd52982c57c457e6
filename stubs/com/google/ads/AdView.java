// Stand-in for the old ad SDK's AdView: a plain banner of the ad size that shows how many ads it
// has loaded. It fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {
    private int loads = 0;

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.width, getResources().getDisplayMetrics());
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.height, getResources().getDisplayMetrics());
        setLayoutParams(new LinearLayout.LayoutParams(w, h));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(40, 40, 40));
        setTextColor(Color.WHITE);
        setText("Ad banner");
    }

    public void loadAd(AdRequest request) {
        loads++;
        setText("Ad banner #" + loads);
    }

    public void destroy() {
        setText("");
    }
}
