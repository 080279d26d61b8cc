// Stand-in for the ads SDK: shows nothing and fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  public AdView(Context context) {
    super(context);
  }

  // No ad is ever loaded, so the banner takes no height (a plain View would fill a wrap_content slot).
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String id) {
  }

  /**
   * This loads nothing, unlike the SDK, which requests an ad.
   */
  public void loadAd(AdRequest request) {
  }
}
