// Stand-in for the ads SDK: shows nothing and fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  public AdView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
  }

  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String id) {
  }

  public void loadAd(AdRequest request) {
  }
}
